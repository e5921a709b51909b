package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for webMethods platform directories named with a long
 * alphanumeric identifier.
 * 
 * <ul>
 * <li>5f636a398fb1a98a77ae8f1f410263b1</li>
 * <li>564c8aee5ad61328256a507a15e97974</li>
 * <li>....</li>
 * </ul>
 */

final class ShortIdDirFilter implements FileFilter {

	/**
	 *  Accept all directories that match this pattern.
	 */

	@Override
	public final boolean accept(File path)
	{
		if (path.isDirectory() && path.getName().matches("^\\w{32}$"))
			return true;
		
		return false;
	}
	
}
