package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for directories named with a period-separated name, such as,
 * 
 * <ul>
 * <li>test.subtest.myWrapperTest</li>
 * <li>test.myOuterTest</li>
 * <li>....</li>
 * </ul>
 */

final class QualifiedNameDirFilter implements FileFilter {

	/**
	 *  Accept all directories that match this pattern.
	 */

	@Override
	public final boolean accept(File path)
	{
		// At least two word parts separated by periods; a bare name without a period is rejected.
		if (path.isDirectory() && path.getName().matches("^(\\w+\\.)+(\\w+)$"))
			return true;
		
		return false;
	}
	
}
