/*
 * Serves recorded test runs kept as folders under the record storage location: one folder per
 * service, run folders inside it, and in each run the pipeline XML files plus a folder per stubbed
 * service holding its recorded invocations. list builds a summary per service through
 * describeService, get loads a whole run through getRun and readPipeline, and remove deletes one
 * run or all runs of a service after isWithinDirectory confirms the target stays inside the
 * service folder. Folder names use the last dot where service names use a colon.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.agent.config;
import iw.test.agent.record_;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class testrun
{

	// ---( internal utility methods )---

	final static testrun _instance = new testrun();

	// ---( server methods )---




	public static final void get (IData pipeline) throws ServiceException
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String serviceName = pipelineIn.getAsString("service-name");
		String runId = pipelineIn.getAsString("service-run-id");
		// Both parameters must be present and non-empty; service-name is checked first, so when
		// both are missing only its error is raised.
		if (serviceName == null || "".equals(serviceName)) {
			throw new ServiceException("'service-name' is a required parameter");
		} else if (runId == null || "".equals(runId)) {
			throw new ServiceException("'service-run-id' is a required parameter");
		} else {
			pipelineIn.put("service-run", getRun(serviceName, runId));
		}
                
	}



	public static final void list (IData pipeline)
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String serviceName = pipelineIn.getAsNonEmptyString("service-name");
		// An absent or empty service-name makes listServices also include every service known to
		// record_, not only those with stored runs.
		IData[] services = listServices(serviceName);
		pipelineIn.put("services", services);
                
	}



	public static final void remove (IData pipeline) throws ServiceException
        {
		IDataMap pipelineIn = new IDataMap(pipeline);
		String serviceName = pipelineIn.getAsString("service-name");
		String runId = pipelineIn.getAsString("service-run-id");
		
		
		if (serviceName != null)
		{
			String path = record_.getServiceDirectory(serviceName);
			File serviceDirectory = new File(path);
			// With no run id the location is the service folder itself, so all of its runs are
			// deleted.
			if (runId != null)
				path += "/" + runId;
			File location = new File(path);
			try
			{
				// Comparing canonical paths stops a run id such as ../other from reaching outside
				// the service folder before anything is deleted.
				if (!isWithinDirectory(serviceDirectory, location))
					throw new ServiceException("Invalid run '" + runId +
						"' for service '" + serviceName + "'");
			}
			catch (IOException ioe)
			{
				throw new ServiceException("Could not resolve run '" +
					runId +
					"' for service '" +
					serviceName +
					"': " +
					ioe.getClass().getName() +
					": " +
					ioe.getMessage());
			}
			// A missing target is not an error here; the message reports the runs as already
			// removed even when a single run id was given.
			if (!location.exists() || !location.isDirectory())
			{
				pipelineIn.put("$message",
					"Test runs for service '" +
					serviceName +
					"' were already removed");
			}
			else
			{
				try
				{
					deleteRecursively(location);
					if (runId != null) {
						pipelineIn.put("$message",
							"Successfully deleted run '" +
							runId +
							"' for service '" +
							serviceName + "'");
					} else {
						pipelineIn.put("$message",
						"Successfully deleted all runs for service '" + serviceName +
						"'");
					}
				}
				catch (IOException ioe)
				{
					if (runId != null) {
						throw new ServiceException("Could not delete run '" +
							runId +
							"' for service '" +
							serviceName +
							"': " +
							ioe.getClass().getName() +
							": " +
							ioe.getMessage());
					} else {
						throw new ServiceException("Could not delete runs for service '" +
							serviceName +
							"': " +
							ioe.getClass().getName() +
							": " +
							ioe.getMessage());
					}
				}
			}
		}
                
	}

	private static IData[] listServices(String serviceName)
	{
		File testRecordsDir = new File(config.getSettings().
			getProperty("record.storage.location"));
		// Only folders accepted by the name filter are described, each under its service name,
		// e.g. folder a.b.c becomes key a.b:c.
		File[] serviceDirs = testRecordsDir.listFiles(new NamedDirFilter(serviceName));
		IDataMap services = new IDataMap();
		if (serviceDirs != null && serviceDirs.length > 0)
		{
			for (int i=0; i<serviceDirs.length; i++)
			{
				int beginIndex = serviceDirs[i].getName().lastIndexOf(".");
				String serviceKey = serviceDirs[i].getName().substring(0, beginIndex) +
					":" + serviceDirs[i].getName().substring(beginIndex+1);
				services.put(serviceKey, describeService(serviceKey));
			}
		}
		// With no name filter, services known to record_ that have no stored folder are added as
		// active entries with zero runs, using the stubs record_ reports or an empty list.
		if (serviceName == null || serviceName.equals(""))
			for (String serviceKey : record_.getServiceNames())
				if (!services.containsKey(serviceKey))
				{
					IDataMap serviceMap = new IDataMap();
					serviceMap.put("name", serviceKey);
					BaseService svc =
						Namespace.getService(NSName.create(serviceKey));
					if (svc == null)
						serviceMap.put("package", "?");
					else
						serviceMap.put("package", svc.getPackageName());
					serviceMap.put("active", true);
					serviceMap.put("exists", true);
					serviceMap.put("runs", new IData[0]);
					serviceMap.put("count", 0);
					String[] stubs = record_.getStubs(serviceKey);
					if (stubs == null)
						serviceMap.put("stubs", new String[0]);
					else
						serviceMap.put("stubs", stubs);
					services.put(serviceKey, serviceMap.getIData());
				}
		// The map is flattened into an array sized to its entry count.
		IData[] allServices = new IData[services.size()];
		int count = 0;
		for (String key : services.keySet())
		{
			allServices[count] = services.getAsIData(key);
			count++;
		}
		return allServices;
	}
	
	private static IData describeService(String serviceName)
	{
		IDataMap serviceMap = new IDataMap();
		BaseService svc = Namespace.getService(NSName.create(serviceName));
		serviceMap.put("name", serviceName);
		// A recorded service no longer in the namespace is still listed, flagged exists false with
		// package ?.
		if (svc == null) {
			serviceMap.put("exists", false);
			serviceMap.put("package", "?");
		} else {
			serviceMap.put("exists", true);
			serviceMap.put("package", svc.getPackageName());
		}
		File serviceDir = new File(record_.getServiceDirectory(serviceName));
		IData[] runs = new IData[0];
		if (serviceDir.exists()) {
			File[] runFiles = serviceDir.listFiles(new IdDirFilter());
			if (runFiles != null) {
				// Run folders are sorted with FileAgeComparator before ids and dates are written,
				// so the runs array follows that order.
				Arrays.sort(runFiles, new FileAgeComparator());
				String[] stubNames = record_.getStubs(serviceName);
				boolean active = true;
				// No stubs from record_ marks the service inactive with an empty stubs list;
				// active and stubs are only set when the service folder exists and can be listed.
				if (stubNames == null) {
					stubNames = new String[0];
					active = false;
				}
				serviceMap.put("active", active);
				serviceMap.put("stubs", stubNames);
				runs = new IData[runFiles.length];
				SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				for (int i=0; i<runFiles.length; i++) {
					IDataMap runMap = new IDataMap();
					runMap.put("id", runFiles[i].getName());
					// The recording date is the folder's last-modified time, formatted in the
					// JVM's default time zone with no offset.
					runMap.put("date-recorded", isoDate.format(new Date(runFiles[i].lastModified())));
					runs[i] = runMap.getIData();
				}
			}
		}
		serviceMap.put("runs", runs);
		serviceMap.put("count", runs.length);
		return serviceMap.getIData();
	}
	
	private static IData getRun(String serviceName, String runId) throws ServiceException
	{
		IDataMap runDetails = new IDataMap();
		String runDir = record_.getStubDirectory(serviceName, runId);
		runDetails.put("id", runId);
		runDetails.put("service", serviceName);
		runDetails.put("package", "");
		File runDirectory = new File(runDir);
		// A run id with no folder is an error rather than an empty result.
		if (!runDirectory.exists())
			throw new ServiceException("No recorded test case found. Service: " +
				serviceName + "; case: " + runId);
		// A service no longer in the namespace keeps the empty package name.
		BaseService svc = Namespace.getService(NSName.create(serviceName));
		if (svc != null)
			runDetails.put("package", svc.getPackageName());
	
		// gets the outer IS service input, output and error, if any
		for (File runDataFile : new File(runDir).listFiles(new TestResultFileFilter()))
		{
			if (isInputFile(runDataFile))
				runDetails.put("input", readPipeline(runDataFile));
			if (isOutputFile(runDataFile))
				runDetails.put("output", readPipeline(runDataFile));
			if (isErrorFile(runDataFile))
				runDetails.put("error", readPipeline(runDataFile));
		}
	
		// loop over stubs
		File[] stubs = new File(runDir).listFiles(new QualifiedNameDirFilter());
		if (stubs != null)
		{
			IData[] flattenedStubs = new IData[stubs.length];
			for (int i=0; i<flattenedStubs.length; i++)
			{
				IDataMap flatStub = new IDataMap();
				// The stub folder name maps to its service the same way as service folders, so
				// a.b.c is reported as a.b:c.
				String shortName = stubs[i].getName();
				int beginIndex = shortName.lastIndexOf(".");
				flatStub.put("service", shortName.substring(0, beginIndex) + ":" +
					shortName.substring(beginIndex+1));
				flattenedStubs[i] = flatStub.getIData();
			
				// loop over instances
				File[] instances = stubs[i].listFiles(new ShortIdDirFilter());
				// Stubs without instance folders get no instances key.
				if (instances != null && instances.length > 0)
				{
					IData[] flatInstances = new IData[instances.length];
					for (int j=0; j<instances.length; j++)
					{
						IDataMap flatInstance = new IDataMap();
						flatInstance.put("id", instances[j].getName());
						for (File instanceData : instances[j].listFiles())
						{
							// Input and output are exclusive by suffix, but the error file is
							// checked separately so an instance can carry it alongside the others.
							if (isInputFile(instanceData))
								flatInstance.put("input", readPipeline(instanceData));
							else if (isOutputFile(instanceData))
								flatInstance.put("output", readPipeline(instanceData));
							if (isErrorFile(instanceData))
								flatInstance.put("error", readPipeline(instanceData));
						}
						flatInstances[j] = flatInstance.getIData();
					}
					flatStub.put("instances", flatInstances);
				}
			}
			runDetails.put("stubs", flattenedStubs);
		}
		return runDetails.getIData();
	}
	
	private static boolean isInputFile(File file)
	{
		return file.getName().endsWith("-input.xml");
	}
	
	
	private static boolean isOutputFile(File file)
	{
		return file.getName().endsWith("-output.xml");
	}
	
	private static boolean isErrorFile(File file)
	{
		return file.getName().endsWith("-error.xml");
	}
	
	private static IData readPipeline(File pipelineFile) throws ServiceException
	{
		IData output = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(pipelineFile);
			output = new IDataXMLCoder().decode(fis);
			// An empty decoded pipeline is parsed again with SAX so malformed XML fails instead of
			// coming back as an empty pipeline; that error is wrapped again by the catch below.
			if (!output.getCursor().hasMoreData()) {
				validateXml(pipelineFile);
			}
		} catch (Exception e) {
			// Any decoding or validation failure is reported with the file path and the exception
			// class.
			throw new ServiceException("Cannot restore pipeline: '" +
				pipelineFile.getPath() + "': " +
				e.getClass().getName() +	": " + e.getMessage());
		} finally {
			// Close errors are swallowed so they cannot replace the result or the original
			// failure.
			if (fis != null)
				try { fis.close(); } catch (IOException ioe) {}
		}
		return output;
	}
	
	private static boolean validateXml(File xmlFile) throws ServiceException
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(xmlFile);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader reader = factory.
				newSAXParser().getXMLReader();
			reader.parse(new InputSource(fis));
		} catch (Exception e) {
			throw new ServiceException(xmlFile.getPath() +
				" does not contain valid XML: " + e.getClass().getName() +
				": " + e.getMessage());
		} finally {
			if (fis != null)
				try { fis.close(); } catch (IOException ioe) {}
		}
		// Only reached when the parse succeeds, so the result is always true and failure is
		// signalled by the exception.
		return true;
	}
	
	private static boolean isWithinDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Adding the separator before the prefix test keeps sibling folders out: with base
		// /data/svc, /data/svc2 fails while /data/svc/run1 passes, and the base itself also counts
		// as within.
		return filePath.equals(basePath) ||
			filePath.startsWith(basePath.endsWith(File.separator) ?
				basePath : basePath + File.separator);
	}
	
	private static void deleteRecursively(File file) throws IOException
	{
		// Deletes depth first; the first file that cannot be deleted aborts the walk with an
		// IOException naming it.
		if (file.isDirectory())
			for (File child : file.listFiles())
				deleteRecursively(child);
		if (!file.delete())
			throw new IOException("Could not delete file: " + file.getName()
				+ " Is it in use perhaps?");
	}
}
