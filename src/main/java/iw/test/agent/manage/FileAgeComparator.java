package iw.test.agent.manage;

import java.io.File;
import java.util.Comparator;

/**
 * Sort files by least recently modified.
 */

final class FileAgeComparator implements Comparator {

	/**
	 * Equal timestamps compare as 0.
	 */
	@Override
	public final int compare(Object a, Object b)
	{	
		File f1 = (File)a;
		File f2 = (File)b;
		
		// Oldest first: a smaller lastModified sorts earlier.
		return Long.compare(f1.lastModified(), f2.lastModified());
	}
	
}
