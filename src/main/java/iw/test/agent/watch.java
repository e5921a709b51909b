package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * webMethods Event Loop implementation.
 */

public final class watch {

	/**
	 * Logger name under which every event loop message of this class is written.
	 */
	private final static String LOGGER_NAME = "iw.test.agent.async";

	/**
	 * Toggled here and reported by status; startup sets it true and shutdown sets it false,
	 * and emit calls no callback while it is false.
	 */
	private static boolean enabled;
	
	/** IS service invocation processor */
	private static InvokeChainProcessor processor;

	/** All emitters and their event listeners */
	private static HashMap emitters;
	
	/**
	 * Disable event loop.
	 */
	
	public static final void disable(IData pipeline)
	{
		//	Change status.
		
		enabled = false;

		//	Return status.

		status(pipeline);
	}
	
	/**
	 * Enable event loop.
	 */

	public static final void enable(IData pipeline)
	{
		//	Change status.

		enabled = true;

		//	Return status.

		status(pipeline);
	}

	/**
	 * List service emitters and their events and event handlers (callbacks) currently being monitored
	 * by the event loop.
	 */

	public static final synchronized void list(IData pipeline)
	{
		// Cursor on the caller's pipeline; the emitters array is appended after whatever it
		// already holds.
		IDataCursor idc = pipeline.getCursor();

		//	Get snapshot of emitters being monitored.

		Set set = emitters.entrySet();
		// Sized from the entry set, so the loop below fills every slot exactly once; on, off and
		// the other writers hold the same lock, so the map does not change during the walk.
		IData[] emitterDocs = new IData[set.size()];
		Iterator it = set.iterator();

		int i = 0;

		while (it.hasNext())
			{
				//	Create output document for the emitter.

				emitterDocs[i] = IDataFactory.create();

				IDataCursor edc = emitterDocs[i].getCursor();

				//	1.  Key in the map is the service name.

				Map.Entry entry = (Map.Entry)it.next();

				// The emitter key is the service name string as given to on, without any
				// normalisation.
				edc.insertAfter("name", entry.getKey());

				//	2.  Value in the map is a map keyed on event names and containing a list of callback service names.
				//	Iterate over each event and the corresponding callback services.

				HashMap map = (HashMap)entry.getValue();	//  map: event name -> ArrayList of callback service names
				Set set2 = map.keySet();

				IData[] documents = new IData[set2.size()];

				int j = 0;

				Iterator it2 = set2.iterator();

				while (it2.hasNext())
					{
						//	Get event and callback.

						String event = (String)it2.next();
						// Never null here: off and on only keep event keys that own a list.
						ArrayList callbacks = (ArrayList)map.get(event);

						//	Create output listener document for the event and callbacks.

						documents[j] = IDataFactory.create();

						IDataCursor idc2 = documents[j].getCursor();

						idc2.insertAfter("when", event);	
						// An empty list is possible only if a caller mutates it outside off, which
						// removes empty lists itself.
						idc2.insertAfter("services", callbacks.toArray(new String[0]));	

						//	Destroy listener cursor.

						idc2.destroy();

						j++;
					}

				edc.insertAfter("listeners", documents);

				//	Destroy emitter cursor.

				edc.destroy();

				i++;
			}

		//	Return document containing all service emitters and their event listeners.

		idc.insertAfter("emitters", emitterDocs);

		//	Destroy pipeline cursor.

		idc.destroy();
	}
	
	/**
	 * Remove (off) a previously registered listener (callback service) for a supported event.  If event is not
	 * supplied, all subscribed events for this emitter are removed.  If callback is not supplied, all event handlers
	 * (callback) for this emitter/event combination are removed.
	 * 
	 * @param pipeline IData containing the following input attributes:
	 * 
	 * <ul>
	 *  <li><b>service</b> - name of the emitter service to remove.</li>
	 *  <li><b>event</b> - name of the supported event for which to remove the handler.</li>
	 *  <li><b>callback</b> - name of the handler service to remove.  This service will no longer receive event notifications
	 *  from the supplied emitter service for the supplied event.</li>
	 *  </ul>
	 */

	public static final synchronized void off(IData pipeline)
	{
		//	Get input parameters.

		IDataCursor pipelineCursor = pipeline.getCursor();

		String service = (String)IDataUtil.get(pipelineCursor, "service");
		String event = (String)IDataUtil.get(pipelineCursor, "event");
		String callback = (String)IDataUtil.get(pipelineCursor, "callback");
		pipelineCursor.destroy();

		//	If no event is supplied, remove all events subscribed for the supplied service name (including all
		//	callbacks for each event).

		if (event == null || event.isEmpty())
			{
				// Dropping the whole emitter entry removes every event and callback; a missing
				// service is a no-op.
				emitters.remove(service);

				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa20"), service));

				return;
			}

		//	Does service have all of its events removed?

		HashMap map;

		// Emitter already gone, so there is nothing to narrow down further.
		if ((map = (HashMap)emitters.get(service)) == null)
			{
				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa21"), service));

				return;
			}

		//	If no callback is supplied, remove all callbacks for the supplied service/event combination.

		if (callback == null || callback.isEmpty())
			{
				map.remove(event);

				// An emitter left without events is dropped, as when its last callback goes below.
				if (map.size() == 0)
					emitters.remove(service);

				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa22"), service));

				return;
			}
		
		//	Has this callback already been removed for this service/event combination?
		
		ArrayList callbacks;
		
		// Event already gone for this emitter; log and stop.
		if ((callbacks = (ArrayList)map.get(event)) == null)
			{
				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa23"), service));

				return;
			}

		//	Remove callback.
		
		if (callbacks.contains(callback))
			{
				//	Remove from ArrayList.
				
				callbacks.remove(callback);
				
				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa24"), callback, service));
			}
			
		//	Were all callbacks for this event removed for this service?
			
		if (callbacks.size() == 0)
			{
				// Empty lists and empty emitter maps are pruned so list and emit never see hollow
				// entries.
				map.remove(event);
			
				//	Were all callbacks for all events removed for this service?
		
				if (map.size() == 0)
					emitters.remove(service);
			}
	}

	/**
	 * Register an event listener (callback service) for a supported event.  Callbacks registered for the
	 * <em>end</em> event are also notified when either an <em>error</em> or <em>success</em> event is raised.
	 * The <em>service</em> and <em>callback</em> inputs cannot be <em>null</em>.
	 * 
	 * @param pipeline IData containing the following input attributes:
	 * 
	 * <ul>
	 *  <li><b>service</b> - name of the service to register.</li>
	 *  <li><b>event</b> - name of the supported event for which to register the handler.</li>
	 *  <li><b>callback</b> - name of the handler service.  This service will be invoked when the emitting service raises the
	 *  supported event to which it subscribes.</li>
	 *  </ul>
	 */

	public static final synchronized void on(IData pipeline) throws ServiceException
	{
		//	Get input parameters.

		IDataCursor pipelineCursor = pipeline.getCursor();

		String service = (String)IDataUtil.get(pipelineCursor, "service");	//  event emitter service
		String event = (String)IDataUtil.get(pipelineCursor, "event");	//  event emitted
		String callback = (String)IDataUtil.get(pipelineCursor, "callback");	//  event receiver (i.e., callback) service
		pipelineCursor.destroy();

		//	Check emitter service and callback service names.

		Namespace ns = Namespace.current();
		// NSName.create on a null name is followed by the null check below, which rejects a
		// missing emitter.
		NSName serviceNameNS = NSName.create(service);
		NSName callbackNameNS = NSName.create(callback);

		//	Is an emitter service name available?

		if (serviceNameNS == null)
			throw new ServiceException(logging.getMessage("wa9"));

		// Results are discarded, so an unknown service name is not rejected here.
		ns.nodeExists(serviceNameNS);
		ns.getNode(serviceNameNS);

		//	Is a callback service name available?

		if (callbackNameNS == null)
			throw new ServiceException(String.format(logging.getMessage("wa12"), event, service));

		ns.nodeExists(callbackNameNS);
		ns.getNode(callbackNameNS);

		//	Ensure event is supported by the event loop.

		try 
		{
			// Only names of the WatchEvent enum are accepted; valueOf is case sensitive and a null
			// event fails with NullPointerException instead of this message.
			WatchEvent.valueOf(event);
		} 
		catch (IllegalArgumentException ex) 
		{
			throw new ServiceException(String.format(logging.getMessage("wa15"), callback, event, service, event));
		}

		//	Find entry in the emitters table and retrieve its event/callback list.  Create a new entry if necessary.
	
		HashMap map;
		
		// Check then put under the class lock, so concurrent registrations for one new service
		// share one map.
		if ((map = (HashMap)emitters.get(service)) == null)
			{
				//	Create new entry.
				
				map = new HashMap();
								
				emitters.put(service, map);
			}

		//	Now retrieve the event/callback list.

		ArrayList handlers;
		
		if ((handlers = (ArrayList)map.get(event)) == null)
			{
				//	Create a new list for this event and add it to the map.
				
				handlers = new ArrayList();
				
				map.put(event, handlers);
			}
			
		//	Add the callback for this event.  Callback names are unique per service/event combination.
			
		if (!handlers.contains(callback))
			handlers.add(callback);

		// Also logged when the callback was already registered, because duplicates are silently
		// ignored.
		logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa16"), callback, event, service));
	}

	/**
	 * Remove all registered emitters.
	 */

	public static final void removeAll(IData pipeline)
	{
		// Synchronised clear; the running processor keeps firing, but with no registered emitters.
		clearEmitters();
	}

	/**
	 * Stop event loop.
	 */

	public static final void shutdown(IData pipeline)
	{
		int result = stopProcessor();
		IDataMap pm = new IDataMap(pipeline);

		// 0 means the processor was stopped; -1 means none was running.
		if (result == 0)
			pm.put("$message", logging.getMessage("wa3"));
		else
			pm.put("$message", logging.getMessage("wa4"));
	}

	/**
	 * Start event loop.
	 */

	public static final void startup(IData pipeline)
	{
		int result = startProcessor();
		IDataMap pm = new IDataMap(pipeline);

		// 1 means a new processor was registered; 2 means one was already running.
		if (result == 1)
			pm.put("$message", logging.getMessage("wa1"));
		else
			pm.put("$message", logging.getMessage("wa2"));
	}

	/**
	 * Check event loop status.
	 */

	public static final void status(IData pipeline)
	{
		// Built separately and merged, so only these three keys overwrite pipeline values.
		IDataMap pm = new IDataMap();

		// Running reflects whether a processor is registered, independent of the enabled flag.
		pm.put("running", String.valueOf(processor != null));
		pm.put("enabled", String.valueOf(enabled));

		if (enabled)
			pm.put("$message", logging.getMessage("wa26"));
		else
			pm.put("$message", logging.getMessage("wa27"));
		
		IDataUtil.merge(pm.getIData(), pipeline);
	}

	private watch()
	{
	}

	/** Remove all watchers. */

	private synchronized static void clearEmitters()
	{
		emitters.clear();

		logging.writeLog(LOGGER_NAME, Level.DEBUG, logging.getMessage("wa25"));
	}

	/** Start invocation processor. */

	private synchronized static int startProcessor()
	{
		// Return codes are read by startup: 1 started, 2 already running.
		int result = 1;

		if (processor == null)
			{
				// The constructor argument is passed through as shown; its meaning lives in
				// TimingChainProcessor.
				processor = new TimingChainProcessor(229310);
				
				InvokeManager.getDefault().registerProcessor(processor);

				// Starting always re-enables, even after a prior disable.
				enabled = true;

				logging.writeLog(LOGGER_NAME, Level.INFO, logging.getMessage("wa5"));
			}
		else
			{
				logging.writeLog(LOGGER_NAME, Level.INFO, logging.getMessage("wa6"));

				result = 2;
			}

		return result;
	}

	/** Stop invocation processor. */

	private synchronized static int stopProcessor()
	{
		// Return codes are read by shutdown: 0 stopped, -1 was not running.
		int result = 0;

		if (processor != null)
			{
				//	First clear all watchers.

				emitters.clear();

				//	Remove invoke processor.

				InvokeManager.getDefault().unregisterProcessor(processor);

				// Cleared after unregistering so status reports not running and a later startup
				// registers afresh.
				processor = null;

				enabled = false;

				logging.writeLog(LOGGER_NAME, Level.INFO, logging.getMessage("wa7"));
			}
		else
			{
				enabled = false;

				logging.writeLog(LOGGER_NAME, Level.INFO, logging.getMessage("wa8"));

				result = -1;
			}
		
		return result;
	}

	/**
	 * Fresh empty registry and disabled state at class load, before any service can call in.
	 */
	static
	{
		new watch();

		//	Initialize state variables.

		enabled = false;
		emitters = new HashMap();
	}

	/**
	 * Emit event w/o exception.
	 */

	public static void emit(String service, String event, IData input)
	{
		// Delegates with a null exception, so no exception keys are added to the notification.
		emitWithException(service, event, input, null);
	}
	
	/**
	 * Emit event for service.  Include specified exception.
	 */

	public static void emitWithException(String service, String event, IData input, Exception ex)
	{
		//	Any registered watchers for this service?

		HashMap map;
		
		// Fast path: a disabled loop or a service without watchers costs one map lookup at most.
		if (!enabled || (map = (HashMap)emitters.get(service)) == null)
			return;
		
		//	Retrieve callbacks for this event.

		ArrayList callbacks = (ArrayList)map.get(event);
		ArrayList endCallbacks = null;

		// End listeners also fire for success and error, so a callback subscribed to both end and
		// success runs twice.
		if ("success".equals(event) || "error".equals(event))
			endCallbacks = (ArrayList)map.get("end");

		//	No subscribers for this service/event combination.

		if (callbacks == null && endCallbacks == null)
			return;

		//	Collect all callbacks.

		ArrayList allCallbacks = new ArrayList();

		// Specific event callbacks run first, then end callbacks, in registration order; copied
		// under the lock that on and off hold while they change the lists.
		synchronized (watch.class)
			{
				if (callbacks != null)
					allCallbacks.addAll(callbacks);

				if (endCallbacks != null)
					allCallbacks.addAll(endCallbacks);
			}

		//	Create a document containing the event emitter, event noted, and associated event data.

		for (int i = 0; i < allCallbacks.size(); i++)
			{
				String callback = (String)allCallbacks.get(i);

				logging.writeLog(LOGGER_NAME, Level.DEBUG, String.format(logging.getMessage("wa17"), service, event, callback));

				//	Each callback receives its own deep clone of the event data.

				IData deepClone;

				try 
				{
					// A clone per callback keeps one handler's changes from leaking into the next.
					deepClone = IDataUtil.deepClone(input);
				} 
				catch (IOException ioex) 
				{
					logging.writeLog(LOGGER_NAME, Level.ERROR, String.format(logging.getMessage("wa18"), service, event, callback, ioex.getClass().getName(), ioex.getMessage()));

					// A clone failure abandons all remaining callbacks for this event, not only
					// the current one.
					return;
				}

				IData notificationInput = IDataFactory.create(new Object[][]{
					{"emitter", service},
					{"event", event},
					{"data", deepClone}
				});

				if (ex != null)
					{
						logging.writeLog(LOGGER_NAME, Level.DEBUG, "exceptionMessage: " + ex.getClass().getName() + ": " + ex.getMessage());

						IDataCursor cc = notificationInput.getCursor();

						IDataUtil.put(cc, "exception", ex.getClass().getName());
						IDataUtil.put(cc, "exceptionMessage", ex.getMessage());

						cc.destroy();
					}

				try
					{
						//	Invoke callback handler.

						invokeService(callback, notificationInput);
					} 
				catch (Throwable tex) 
					{
						logging.writeLog(LOGGER_NAME, Level.ERROR, String.format(logging.getMessage("wa19"), service, event, callback, tex.getClass().getName(), tex.getMessage()));
						
						// The error is logged, not rethrown, and the later callbacks still run.
						continue;
					}
			}
	}
	
	/**
	 * Invoke the specified service.
	 */
	
	private static void invokeService(String service, IData input) throws Exception
	{
		if (service.startsWith("wmi://"))
			{
				//	Split service name into pieces.
				//	wmi://<alias>/invoke/<fqservice>[?key=value&key=value]
				
				String[] wmiCallback = service.split("/");

				if (wmiCallback.length != 5)
					throw new ServiceException(String.format(logging.getMessage("wa28"), wmiCallback.length - 1));

				String remoteAlias = wmiCallback[2];
				String jolt = wmiCallback[3];
				String callbackService = wmiCallback[4];
				
				IDataMap wmiInput = new IDataMap();
				
				//	Is it a JOLT service invocation.

				if (! jolt.equals("invoke"))
					throw new ServiceException(String.format(logging.getMessage("wa29"), "invoke", jolt));
				
				//	Split service name into service and query string.
				
				String[] callbackTokens, keyValues;
				String serviceName;
				String[] keyValue;

				// At most one question mark is allowed; a second one produces three tokens and is
				// rejected.
				callbackTokens = callbackService.split("\\?");
				serviceName = callbackTokens[0];

				if (callbackTokens.length > 2)
					throw new ServiceException(String.format(logging.getMessage("wa30"), callbackService));
				
				//	Has query string been provided?
				
				if (callbackTokens.length == 2)
					{
						//	Split query string into key value combinations.
						
						keyValues = callbackTokens[1].split("&");
						
						// Each pair is split on every equals sign, so "k=a=b" keeps only "a" as
						// the value.
						for (String key : keyValues)
							{
								//	Split into key and value.
								
								keyValue = key.split("=");
								
								//	A key without a value is added with a null value.
								
								if (keyValue.length < 2)
									{
										// "k" alone or "k=" both give a one element split, stored
										// with a null value.
										wmiInput.put(keyValue[0], null);
										
										logging.writeLog(LOGGER_NAME, Level.TRACE, "key: " + keyValue[0] + ", value: " + null);
										
										continue;
									}

								//	Add key/value item to current pipeline.
								
								wmiInput.put(keyValue[0], keyValue[1]);
								
								// Values are stored as raw strings without URL decoding.
								logging.writeLog(LOGGER_NAME, Level.TRACE, "key: " + keyValue[0] + ", value: " + keyValue[1]);
							}
					}
				
				//	Add input to request pipeline.

				if ("pub.sync:notify".equals(serviceName))
					{
						//	If callback is a synchronization service, we must add it as the value node.

						wmiInput.put("value", input);
					}
				else
					{
						//	Add input data directly to pipeline.

						IDataUtil.merge(input, wmiInput.getIData());
					}

				//	Finalize request.
			
				if (remoteAlias != null && !remoteAlias.equals("") && !remoteAlias.equals("local"))
					{
						//	Invoke JOLT service.

						wmiInput.put("$alias", remoteAlias);
						// pub.remote:invoke reads the target from $service; the alias becomes the
						// remote server alias.
						wmiInput.put("$service", serviceName);
						wmiInput.put("$scope", "GLOBAL");

						// Uses the current thread's session, so this must run inside an
						// Integration Server invocation.
						Service.doThreadInvoke(NSName.create("pub.remote:invoke"), InvokeState.getCurrentState().getSession(), wmiInput.getIData());
					}
				else
					{
						//	Invoke local service.

						Service.doThreadInvoke(NSName.create(serviceName), InvokeState.getCurrentState().getSession(), wmiInput.getIData());
					}
			}
		else
			{
				//	Invoke local service.

				Service.doThreadInvoke(NSName.create(service), InvokeState.getCurrentState().getSession(), input);
			}
	}
}
