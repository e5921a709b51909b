/*
 * Lists and deletes the per-service folders under the configured record storage location. list
 * turns each folder name into a service name through listServiceNames, and remove resolves a
 * service's folder through record_ and removes it with deleteRecursively.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import iw.test.agent.config;
import iw.test.agent.record_;

import java.io.File;
import java.io.IOException;

public final class service
{

	// ---( internal utility methods )---

	final static service _instance = new service();

	// ---( server methods )---




	public static final void list (IData pipeline)
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String[] names = listServiceNames();
		pipelineIn.put("service-names", names);
		pipelineIn.put("count", names.length);
                
	}



	public static final void remove (IData pipeline) throws ServiceException
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String serviceName = pipelineIn.getAsString("service-name");
		
		// Without a service-name the call does nothing; a folder that is absent or not a directory
		// is reported as an error rather than treated as already removed.
		if (serviceName != null)
		{
			String path = record_.getServiceDirectory(serviceName);
			File location = new File(path);
			if (!location.exists() || !location.isDirectory())
				throw new ServiceException("Could not delete all runs for service '" +
					serviceName +
					"' because its corresponding directory '" +
					location.getPath() + "' it doesn't exist");
			try
			{
				deleteRecursively(location);
				pipelineIn.put("$message",
					"Successfully deleted all runs for service '" + serviceName +
					"'");
			}
			catch (IOException ioe)
			{
				throw new ServiceException("Could not delete all runs for service '" +
					serviceName +
					": " +
					ioe.getMessage() +
					": " +
					ioe.getMessage());
			}
			
			
		}
                
	}

	private static String[] listServiceNames()
	{
		// Starts empty so a missing storage folder, or one with no matching entries, yields a zero
		// count instead of null.
		String[] names = new String[0];
		File testRecordsDir = new File(config.getSettings().
			getProperty("record.storage.location"));
		File[] serviceDirs = testRecordsDir.listFiles(new PackageDirFilter());
		if (serviceDirs != null && serviceDirs.length > 0)
		{
			names = new String[serviceDirs.length];
			for (int i=0; i<serviceDirs.length; i++)
			{
				// The last dot separates the namespace folder part from the service, so folder
				// a.b.c becomes a.b:c.
				int beginIndex = serviceDirs[i].getName().lastIndexOf(".");
				names[i] = serviceDirs[i].getName().substring(0, beginIndex) +
					":" + serviceDirs[i].getName().substring(beginIndex+1);
			}
		}
		return names;
	}
	
	private static void deleteRecursively(File file) throws IOException
	{
		// Children go first because a directory can only be deleted once empty; the first failure
		// stops the walk and propagates as an IOException.
		if (file.isDirectory())
			for (File child : file.listFiles())
				deleteRecursively(child);
		if (!file.delete())
			throw new IOException("Could not delete file: " + file.getName()
				+ " Is it in use perhaps?");
	}
}
