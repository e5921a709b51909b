package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for package directories.
 * 
 * <ul>
 * <li>wm.server</li>
 * <li>wm.tn.doc</li>
 * <li>....</li>
 * </ul>
 */

final class PackageDirFilter implements FileFilter {

	/**
	 *  Accept all directories that match this pattern&mdash;substitute a period for each package step.
	 */

	@Override
	public final boolean accept(File path)
	{
		// Requires at least one period, e.g. wm.server matches but WmRoot does not.
		if (path.isDirectory() && path.getName().matches("^(\\w+\\.)*(\\w+)\\.(\\w+)$"))
			return true;
		
		return false;
	}
	
}
