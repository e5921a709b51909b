package iw.test.agent.manage;

import java.io.File;
import java.util.Comparator;

/**
 * Sort files by least recently modified.
 */

final class FileAgeComparator implements Comparator {

	/**
	 * Never returns 0, so equal timestamps order by argument position and the contract is not
	 * symmetric.
	 */
	@Override
	public final int compare(Object a, Object b)
	{	
		File f1 = (File)a;
		File f2 = (File)b;
		
		// Oldest first: a smaller lastModified sorts earlier.
		if (f1.lastModified() < f2.lastModified())
			return -1;
		else
			return 1;
	}
	
}
