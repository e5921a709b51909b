package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to store information about recorded services during testing
 * 
 */
public final class record_
{
	/**
	 * The disable service recording service.
	 * 
	 * @param pipeline
	 */
	public static final void disable(IData pipeline)
	{
		enabled = false;
		status(pipeline);
	}

	/**
	 * The enable service recording service.
	 * 
	 * @param pipeline
	 */
	public static final void enable(IData pipeline)
	{
		enabled = true;
		status(pipeline);
	}

	/**
	 * List any current service stub recording.
	 * 
	 * @param pipeline
	 * @outputs pipeline
	 */
	public static final synchronized void list(IData pipeline)
	{
		IDataMap map = new IDataMap(pipeline);
		
		Set<Map.Entry<String, String[]>> recordingSet = recordings.entrySet();
		// Sized from the map before iterating; the methods that put or remove hold the same lock.
		IData[] recordingData = new IData[recordings.size()];
		
		int i = 0;
		Iterator<Map.Entry<String, String[]>>  iterator = recordingSet.iterator();
		while(iterator.hasNext())
		{
			IDataMap recordingMap = new IDataMap();
			Map.Entry<String, String[]> recordingEntry = iterator.next();
			recordingMap.put("service", recordingEntry.getKey());
			recordingMap.put("stubs" , recordingEntry.getValue());
			recordingData[i] = recordingMap.getIData();
			i++;
		}
		
		map.put("recordingConfig", recordingData);
	}

	/**
	 * Stop the recording of the target services.
	 * 
	 * @param pipeline
	 * @outputs pipeline
	 */
	public static final void off(IData pipeline)
	{
		/**
		 * The specified service pipeline.
		 */
		IDataMap map = new IDataMap(pipeline);
		String serviceName = map.getAsString("service");
		stopRecording(serviceName);
		// The message is set even when the service was not being recorded.
		map.put("$message", String.format(logging.getMessage("rc20"), serviceName));
	}

	/**
	 * Start the recording of the target services.
	 * 
	 * @param pipeline
	 * @outputs pipeline
	 */
	public static final void on(IData pipeline) throws ServiceException
	{
		IDataMap map = new IDataMap(pipeline);
		String serviceName = map.getAsString("service");
		String[] stubs = map.getAsStringArray("stubs");
		startRecording(serviceName, stubs);
		map.put("$message", String.format(logging.getMessage("rc7"), serviceName));
	}

	/**
	 * Remove all recordings.
	 * 
	 * @param pipeline
	 * @outputs pipeline
	 */
	public static final void removeAll(IData pipeline)
	{
		clearRecordings();
	}

	/**
	 * The shutdown client service.
	 * 
	 * @param pipeline
	 */
	public static final void shutdown(IData pipeline)
	{
		int returnValue = stopProcessor();
		
		IDataMap map = new IDataMap(pipeline);
		
		if(returnValue == 0)
		{
			map.put("$message",logging.getMessage("rc22"));
		}
		else
		{
			map.put("$message",logging.getMessage("rc23"));
		}
	}

	/**
	 * The startup client service.
	 * 
	 * @param pipeline
	 */
	public static final void startup(IData pipeline)
	{
		int returnValue = startProcessor();
		
		IDataMap map = new IDataMap(pipeline);
		
		if(returnValue == 1)
		{
			map.put("$message",logging.getMessage("rc24"));
		}
		else
		{
			map.put("$message",logging.getMessage("rc25"));
		}
	}
	
	/**
	 * The status client service.
	 * 
	 * @param pipeline
	 */
	public static final void status(IData pipeline)
	{
		// Built in a separate map and merged in, so these keys overwrite any same-named keys
		// already in the caller's pipeline.
		IDataMap map = new IDataMap();
		map.put("running", String.valueOf(processor != null));
		map.put("enabled", String.valueOf(enabled));
		
		if(enabled)
		{
			map.put("$message",logging.getMessage("rc26"));
		}
		else
		{
			map.put("$message",logging.getMessage("rc27"));
		}
		
		IDataUtil.merge(map.getIData(), pipeline);
	}
	
	// --- << Recording methods >> ---
	
	/**
	 * The indicator of that the service is currently recoring.
	 */
	private static ThreadLocal recording = new BooleanThreadLocal();
	
	/**
	 * The service currently being recorded.
	 */
	private static ThreadLocal currentService = new ThreadLocal();
	
	/**
	 * The current directory in which to store files.
	 */
	private static ThreadLocal currentDirectory = new ThreadLocal();
	
	/**
	 * Whether the server is running or not.
	 */
	private static InvokeChainProcessor processor = null;
	
	/**
	 * The flag that indicates whether stubs are being recorded or not.
	 */
	private static boolean enabled = false;
	
	/**
	 * An unused set of services.
	 */
	private static Set recordedServices = new HashSet();

	/**
	 * The list of services to record.
	 */
	private static Map recordings = new Hashtable();
	
	/**
	 * The last record time.
	 */
	private static Map lastRecordTime = new Hashtable();
	
	/**
	 * The file separator.
	 */
	private static final String fileSeparator = File.separator;
	
	/**
	 * Start recording on a particular service.
	 * 
	 * @param serviceName
	 * 			The service name to record the stubbed invocations of.
	 * @param stubservices
	 * 			The stubbed services to record.
	 */
	private static synchronized void startRecording(String serviceName, String[] stubservices) throws ServiceException
	{
		//Scrub the null stubbed services.
		String[] stubbedServices = stubservices == null ? new String[] {} : stubservices;
		
		// Both the target service and every stub must exist before anything is stored, so a bad
		// name leaves the existing recordings unchanged.
		BaseService service = Namespace.getService(NSName.create(serviceName));
		
		if(service == null)
		{
			throw new ServiceException(String.format(logging.getMessage("rc1"), serviceName));
		}
		
		for(String stubbedService : stubbedServices)
		{
			if(Namespace.getService(NSName.create(stubbedService)) == null)
			{
				throw new ServiceException(String.format(logging.getMessage("rc2"), stubbedService));
			}
		}
		
		// The storage location must already exist and be writable; only the per-service folder
		// directly beneath it is created.
		File recordingDirectory = new File(config.getSettings().getProperty("record.storage.location"));
		if(!recordingDirectory.exists())
		{
			throw new ServiceException(String.format(logging.getMessage("rc3"), serviceName, recordingDirectory.getPath()));
		}
		
		if(!recordingDirectory.canWrite())
		{
			throw new ServiceException(String.format(logging.getMessage("rc4"), serviceName, recordingDirectory.getPath()));
		}
		
		
		File serviceDirectory = new File(getServiceDirectory(serviceName));
		if(!serviceDirectory.exists())
		{
			if(!serviceDirectory.mkdir())
			{
				throw new ServiceException(String.format(logging.getMessage("rc6"), serviceName, serviceDirectory));
			}
			
			logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc5"), serviceDirectory.getName()));
		}
		
		// Calling this again for the same service replaces its stub list.
		recordings.put(serviceName, stubbedServices);
		
		logging.writeLog("iw.test.agent.recorder", Level.INFO, String.format(logging.getMessage("rc7"), serviceName));
	}
	
	/**
	 * Clear all recordings.
	 */
	private static synchronized void clearRecordings()
	{
		recordings.clear();
	}

	/**
	 * Stoprecording on a particular service.
	 * 
	 * @param serviceName
	 * 			The service to stop the recording of.
	 */
	private static synchronized void stopRecording(String serviceName)
	{
		recordings.remove(serviceName);
		logging.writeLog("iw.test.agent.recorder", Level.INFO, String.format(logging.getMessage("rc20"), serviceName));
	}
	
	/**
	 * Get the stubs associated the with the specified service.
	 * 
	 * @param serviceName The compound service name ([folder].service:name) .
	 */
	public static String[] getStubs(String serviceName)
	{
		return (String[])recordings.get(serviceName);
	}
	
	/**
	 * Get the names of services that are currently being recorded.
	 */
	public static String[] getServiceNames()
	{
		Set recordingKeys = recordings.keySet();
		return (String[])recordingKeys.toArray(new String[recordingKeys.size()]);
	}
	
	/**
	 * Start the recording invoke chain processor.
	 */
	private static synchronized int startProcessor()
	{
		int returnValue = 1;
		
		if(processor == null)
		{
			// Registered with the default invoke manager, so this processor sees every service
			// invocation on the server. Starting it also enables recording.
			processor = new RecordingChainProcessor(300293403);
			InvokeManager.getDefault().registerProcessor(processor);
			enabled = true;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, logging.getMessage("rc8"));
		}
		else
		{
			logging.writeLog("iw.test.agent.recorder", Level.INFO, logging.getMessage("rc9"));
			// Returns 1 if the processor was started and 2 if it was already running; startup
			// tests for 1.
			returnValue = 2;
		}
		
		
		return returnValue;
	}
	
	/**
	 * Stop the processor that is running.
	 */
	private static synchronized int stopProcessor()
	{
		int returnValue = 0;
		
		if(processor != null)
		{
			// Stopping drops all configured recordings, so after a restart each service has to be
			// switched on again.
			recordings.clear();
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			enabled = false;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, logging.getMessage("rc10"));
		}
		else
		{
			enabled = false;
			logging.writeLog("iw.test.agent.recorder", Level.INFO, logging.getMessage("rc11"));
			// Returns 0 if the processor was stopped and -1 if none was running; shutdown tests
			// for 0.
			returnValue = -1;
		}
		
		return returnValue;
	}

	public static void recordService(BaseService baseService, String stage,
			String runId, IData data)
	{
		recordInvocation(baseService, stage, runId, data, null);
	}
	
	
	/**
	 * Log the input and output docs for the service that we are configuring here.
	 * 
	 * Write them to disk.
	 * 
	 * @param baseService
	 * 		The invoked service.
	 * @param stage 
	 * 		The invoke chain stage.
	 * @param runId
	 * 		The id of the recorded run.
	 * @param data 
	 * 		The IData representing the information passed.
	 * @param exception
	 * 		The error raised by the invocation, if any.
	 */
	public static void recordInvocation(BaseService baseService, String stage, String runId, IData data, Exception exception)
	{
		// Checked before anything else, so when recording is disabled the invoke chain does no
		// further work here.
		if(!enabled)
		{
			return;
		}
		
		try
		{
			String serviceName = baseService.getNSName().toString();
			//First check to see if we are recoding this service.
			{
				// Matches the full namespace name exactly, as it was stored by startRecording.
				if(recordings.containsKey(serviceName))
				{
					//Check to see when we recorded the last invocation. Only "start" is skipped; the
					// end stages follow the recording flag that their start set.
					Long lastRecordedTime = (Long)lastRecordTime.get(serviceName);
					if(lastRecordedTime != null && "start".equals(stage))
					{
						long elapsed = System.currentTimeMillis() - lastRecordedTime;
						
						//Check to see if we are supposed to throttle our throughput.
						int sampleInterval  = Integer.parseInt(config.getSettings().getProperty("record.sample.interval.ms"));
						// The interval is read on every call and parsed with Integer.parseInt; a
						// missing or non-numeric "record.sample.interval.ms" throws and is logged
						// by the catch below. With an interval of 5000 ms, an invocation 3200 ms
						// after the last completed one is skipped.
						if(elapsed < sampleInterval)
						{
							logging.writeLog("iw.test.agent.recorder", Level.TRACE, String.format(logging.getMessage("rc12"), elapsed, sampleInterval));
							return;
						}
					}
					
					//Scrub the pipeline.
					if(config.getSettings().getProperty("record.services.use.service.signature").equals("true"))
					{
						//IData Scrubbing
						if(stage.equals("start") || stage.equals("success"))
						{
							if(stage.equals("start"))
							{
								logging.writeLog("iw.test.agent.recorder", Level.DEBUG, "[record] Using input service signature of " + baseService);
							}
							
							if(stage.equals("success"))
							{
								logging.writeLog("iw.test.agent.recorder", Level.DEBUG, "[record] Using output service signature of " + baseService);
							}
							
							IDataMap newPipeline = new IDataMap();
							IDataMap oldPipeline = new IDataMap(data);
							
							// Keeps only the pipeline fields named in the signature. At "start"
							// that is the inputs; at "success" the outputs are added to the
							// inputs. "error" is left alone here, because it is replaced by an
							// error document below.
							for(NSField field : baseService.getSignature().getInput().getFields())
							{
								if(oldPipeline.containsKey(field.getName()))
								{
									newPipeline.put(field.getName(), oldPipeline.get(field.getName()));
								}
							}
							
							if(stage.equals("success"))
							{
								for(NSField field : baseService.getSignature().getOutput().getFields())
								{
									if(oldPipeline.containsKey(field.getName()))
									{
										newPipeline.put(field.getName(), oldPipeline.get(field.getName()));
									}
								}
							}
							
							data = newPipeline.getIData();
						}
					}
					else
					{
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG, "[record] Logging complete pipeline for " + baseService);
					}
					
					// Only "start" opens a recording; the thread-locals set here tell later stages
					// and nested stub invocations on the same thread where to write.
					if("start".equals(stage))
					{
						//Set the ThreadLocals.
						recording.set(true);
						currentService.set(serviceName);
						
						//Create the Directory.
						String currentDirectoryName = getStubDirectory(serviceName, runId);
						currentDirectory.set(currentDirectoryName);
						// mkdirs returns false when the directory already exists, so a second
						// start for the same service and run id logs an error and records
						// nothing.
						if(!new File(currentDirectoryName).mkdirs())
						{
							logging.writeLog("iw.test.agent.recorder", Level.ERROR, String.format(logging.getMessage("rc13"), currentDirectoryName));
							// Cleared so the end stages and any stub calls on this thread are not
							// written into a directory that was never set up.
							recording.set(false);
							return;
						}
					}
					else
					{
							// Reached only for "success" or "error" after a "start" on this
							// thread; the flag is cleared here, so a second end stage for the same
							// start writes nothing more.
							if(!(Boolean) recording.get())
							{
								return;
							}
							
							recording.set(false);
							
							//Set the last recorded time.
							lastRecordTime.put(serviceName, System.currentTimeMillis());
					}
					
					//Catch any errors.
					if(stage.equals("error") )
					{
						
						IDataMap errors = new IDataMap();
						
						//Grab the error info.
						String className = exception.getClass().getName();
						String message = exception.getMessage();
						
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc14"), className, message));
						
						//Special handling for InvokeExceptions.
						if(exception instanceof InvokeException)
						{
							// The cause's class and message are recorded in place of the
							// wrapper's.
							className = ((InvokeException)exception).getCause().getClass().getName();
							message = ((InvokeException)exception).getCause().getMessage();
							
							logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc15"), className, message));
						}
						
						errors.put("class-name", className);
						errors.put("message", message);
						data = errors.getIData();
					}
					
					String currentDirectoryName = (String) currentDirectory.get();
					// The file name follows the stage: "start" gives test-input.xml, "error" gives
					// test-error.xml, and any other stage gives test-output.xml.
					String currentFileName = currentDirectoryName 
						+ fileSeparator
						+ "test-"
						+ (stage.equals("start") ? "input" : stage.equals("error") ? "error" : "output")
						+ ".xml";
					
					IDataXMLCoder coder = new IDataXMLCoder();
					
					coder.writeToFile(new File(currentFileName), data);
					
					logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc16"), currentFileName));
				}
				else
				//Then we just need to check to see if this is a service we're stubbing.
				{
					// Stub invocations are written only while this thread is between the start and
					// the end of a recorded service.
					if(recording.get().equals(true) && isStubbedService(baseService.getNSName().toString()))
					{
						//Scrub the pipeline.
						if(config.getSettings().getProperty("record.stubs.use.service.signature").equals("true"))
						{
							if(stage.equals("start"))
							{
								logging.writeLog("iw.test.agent.recorder", Level.DEBUG, "[record] Using input service signature of " + baseService);
							}
							
							if(stage.equals("success"))
							{
								logging.writeLog("iw.test.agent.recorder", Level.DEBUG, "[record] Using output service signature of " + baseService);
							}
							
							if(stage.equals("start") || stage.equals("success"))
							{
								IDataMap newPipeline = new IDataMap();
								IDataMap oldPipeline = new IDataMap(data);
								
								for(NSField field : baseService.getSignature().getInput().getFields())
								{
									if(oldPipeline.containsKey(field.getName()))
									{
										newPipeline.put(field.getName(), oldPipeline.get(field.getName()));
									}
								}
								
								if(stage.equals("success"))
								{
									for(NSField field : baseService.getSignature().getOutput().getFields())
									{
										if(oldPipeline.containsKey(field.getName()))
										{
											newPipeline.put(field.getName(), oldPipeline.get(field.getName()));
										}
									}
								}
								
								data = newPipeline.getIData();
							}
						}
						
						IDataXMLCoder coder = new IDataXMLCoder();
						
						//Catch any errors.
						if(stage.equals("error") )
						{
							IDataMap errors = new IDataMap();
							
							//Grab the error info.
							String className = exception.getClass().getName();
							String message = exception.getMessage();
							
							logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc14"), className, message));
							
							//Special handling for InvokeExceptions.
							if(exception instanceof InvokeException)
							{
								className = ((InvokeException)exception).getCause().getClass().getName();
								message = ((InvokeException)exception).getCause().getMessage();
								
								logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc15"), className, message));
							}
							
							errors.put("class-name", className);
							errors.put("message", message);
							data = errors.getIData();
						}
						
						String currentDirectoryName = (String) currentDirectory.get();
						String currentFileName = currentDirectoryName 
							+ fileSeparator
							+ baseService.getNSName().toString().replace(":", ".")
							+ fileSeparator
							+ runId
							+ fileSeparator
							+ "stub-"
							+ (stage.equals("start") ? "input" : stage.equals("error") ? "error" : "output")
							+ ".xml";
						
						File stubFile = new File(currentFileName);
						// Stub files sit in per-stub, per-run subfolders under the recording
						// directory, so the parent folders are created on demand.
						stubFile.getParentFile().mkdirs();
						
						coder.writeToFile(stubFile, data);
						
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc16"), currentFileName));
					}
				}
			}
		}
		catch(Exception exception2)
		{
			logging.writeLog("iw.test.agent.recorder", Level.ERROR, String.format(logging.getMessage("rc18"),
					baseService.getNSName().toString(), exception2.getClass().getName(), exception2.getMessage()));
			final StackTraceElement[] stackTrace = exception2.getStackTrace();
			for(int i = 0; i < stackTrace.length; i++)
			{
				logging.writeLog("iw.test.agent.recorder", Level.ERROR, stackTrace[i].toString());
				// Logs at most five stack frames, indexes 0 through 4.
				if(i > 3)
				{
					break;
				}
			}
		}
	}

	/**
	 * Determine whether a specified service is a stubbed service.
	 * 
	 * @param serviceName
	 * 			The service to check.
	 * @return
	 * 			True if the service does match a stubbed service, false if it doesn't
	 */
	private static boolean isStubbedService(String serviceName)
	{
		boolean returnValue = false;
		
		
		// With no current service on this thread, the stub lookup returns null and the result is
		// false.
		if(recording.get().equals(true))
		{
			String baseService = (String) currentService.get();
			String[] stubbedServices =(String[]) recordings.get(baseService);
			if(stubbedServices != null)
			{
				for(String stubbedService : stubbedServices)
				{
					if(serviceName.equals(stubbedService))
					{
						returnValue = true;
						logging.writeLog("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc19"), serviceName));
						break;
					}
				}
			}
		}
		
		return returnValue;
	}
	
	public static String getServiceDirectory(String serviceName)
	{
			// Colons become dots, so "folder.sub:svc" is stored under the directory
			// "folder.sub.svc" inside the storage location.
			return	config.getSettings().getProperty("record.storage.location") 
			+ fileSeparator 
			+ serviceName.replace(":", ".");
	}
	
	/**
	 * Get the directory for the recordings for a particular run.
	 * 
	 * @param serviceName
	 * 			The name of the service to find the stub directories for, in the format [folder].service:name.
	 * @param runId
	 * 			The id of the recorded run.
	 * @return
	 * 			The hierarchical file system location of the recording directory for the specified service at hand.
	 */
	public static String getStubDirectory(String serviceName, String runId)
	{
		// Each run gets its own subdirectory, so different runs of the same service do not
		// overwrite each other's files.
		return getServiceDirectory(serviceName)
				+ fileSeparator
				+ runId;
	}
	
}
