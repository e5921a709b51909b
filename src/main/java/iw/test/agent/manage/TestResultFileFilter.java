package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for test result files (e.g., <em>test-input.xml</em>,
 * <em>test-output.xml</em>, and/or <em>test-error.xml</em>).
 */

final class TestResultFileFilter implements FileFilter {

	/**
	 *  Accept all files with names that match this pattern.
	 */

	@Override
	public final boolean accept(File path)
	{
		// The unescaped period matches any character, and nothing follows the extension.
		if (! path.isDirectory() && path.getName().matches("^test-(input|output|error).xml"))
			return true;
		
		return false;
	}
	
}
