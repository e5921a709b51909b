package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for a named directory.
 */

final class NamedDirFilter implements FileFilter {

	/**
	 * Name with colons as separators; accept swaps them for periods before comparing.
	 */
	private String packageNamePattern;
		
	NamedDirFilter(String pkgDirname)
	{
		this.packageNamePattern = pkgDirname;
	}
	
	/**
	 *  Accept all directories that match this pattern&mdash;substitute a period for each package step.
	 */

	@Override
	public final boolean accept(File path)
	{
		//	No name supplied: accept any package directory.
		
		if (packageNamePattern == null || packageNamePattern.equals(""))
			{
				// Same pattern as PackageDirFilter: word parts joined by at least one period.
				if (path.isDirectory() && path.getName().matches("^(\\w+\\.)*(\\w+)\\.(\\w+)$"))
					return true;
				
				return false;
			}
		
		// Exact, case sensitive match, e.g. pattern wm:tn:doc accepts only directory wm.tn.doc.
		if (path.isDirectory() && path.getName().equals(packageNamePattern.replace(":", ".")))
			return true;
		
		return false;
	}
	
}
