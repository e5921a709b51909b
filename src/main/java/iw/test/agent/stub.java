package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The <b><code>stub</code></b> class provides services for managing service stubs.
 * Similar to JUnit's Mock Objects testing allows to replace existing or non-existent
 * services temporarily with Service Stubs.<br>
 * Applications would then only need to invoke an instance of this class in order to
 * use service stubs globally or to unregister all or a single service stub.
 * Service Stubs can be registered for the following triggers:
 * <p><ul>
 *	<li>Service</li>
 *	<li>Pipeline</li>
 *	<li>Exception</li>
 *	<li>Dynamic</li>
 * </ul></p>
 * Furthermore, it is possible for a service stub to operate in three different scopes:
 * <p><ul>
 *	<li>Server</li>
 *	<li>User</li>
 *	<li>Session</li>
 * </ul></p>
 */
public final class stub {

	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------

	private static InvokeChainProcessor processor = null;
	public static boolean enabled = false;

	// -----------------------------------------------------------------------
	// Public niladic service methods
	// -----------------------------------------------------------------------

	/**
	 * Switch off service stubs.
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>$message: system message (type String).</li>
	 * <li>running: flag indicating if service stubbing is running (type String).</li>
	 * <li>enabled: flag indicating current state of service stubs. Value = 'false' (type String).</li>
	 * </ul>
	*/
	public static final void disable(IData pipeline) {
		// Only the flag changes. A registered processor stays registered, so running still reports
		// true.
		enabled = false;
		stub.status(pipeline);
	}

	/**
	 * Switch on service stubs.
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>$message: system message (type String).</li>
	 * <li>running: flag indicating if service stubbing is running (type String).</li>
	 * <li>enabled: flag indicating current state of service stubs. Value = 'true' (type String).</li>
	 * </ul>
	 */
	public static final void enable(IData pipeline) {
		// Only the flag changes. No processor is registered here; that takes startup.
		enabled = true;
		stub.status(pipeline);
	}

	/**
	 * List the map of currently stubbed services.
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>stubbedServices: document holding information about currently stubbed
	 * services per scope (session, user, server) (type Document).
	 * </ul>
	 */
	public static final void list(IData pipeline) {

		// pipeline
		IDataMap map = new IDataMap(pipeline);

		// Index 0 is reported as server, 1 as user and 2 as session.
		Object[] registeredStubs = ServiceStubProcessor.listStubNames();
		map.put("stubbedServices", 
			IDataFactory.create(
				new Object[][] {
					{"session", registeredStubs[2]},
					{"user",    registeredStubs[1]},
					{"server",  registeredStubs[0]}
				}
			));

	}

	/**
	 * Switch off a service stub.
	 * Input parameters:
	 * <ul>
	 * <li>service-to-stub: service name to remove the service stub for (type String).</li>
	 * <li>scope: indicates if stub is only be used server, session or user wide. Valid values are [ <b>server, session, user</b> ]
	 * defaults to <b>session</b> (type String).</li>
	 * </ul>
	 * Output parameters: none.
	 */
	public static final void off(IData pipeline) throws ServiceException {

		// pipeline
		IDataMap pipelineMap = new IDataMap(pipeline);
		String serviceToStub = pipelineMap.getAsNonEmptyString("service-to-stub");
		String scopeName = pipelineMap.getAsNonEmptyString("scope");

		// Same default as on, so leaving scope out of both calls addresses the same scope.
		StubScope scope = StubScope.SESSION; // Default

		if (serviceToStub == null) {
			throw new ServiceException(String.format(logging.getMessage("st43"))); 
		}

		if (scopeName != null) {
			scope = StubScope.fromLabel(scopeName);
		}

		// Delete the stub
		ServiceStubProcessor.unregister(serviceToStub, scope);

		logging.writeLog(
			"iw.test.agent.stubber",
			Level.DEBUG, 
			String.format(logging.getMessage("st42"), serviceToStub, scope.getLabel()));
	}

	/**
	 * Switch on a service stub.
	 * <p>An exception to throw can be constructed from a class name and an optional message.</p>
	 * Input parameters:
	 * <ul>
	 * <li>service: name of the service for which a service stub is to be set (type String).</li>
	 * <li>scope: indicates if stub is only used server, session or user wide. Valid values are [<b>server, session</b> (default) <b>user</b>] (type String).</li>
	 * <li>stub: document holding the information about how to stub the service. This document looks as follows:
	 *			<ul>
	 *			<li>type: stub type (type String). Required.</li>
	 *			<li>service: name of the stub service to set (type String). Required if type is "<b>service</b>".</li>
	 *			<li>exception: exception to throw (Document). Required if type is <b>exception</b>.</li>
	 *				<ul>
	 *				<li>class-name: class name of the Java exception ("<i>com.wm.util.ServerException</i>") (type String). Required.</li>
	 *				<li>message: message to pass to the exception (type String). Optional.</li>
	 *				</ul>
	 *			<li>data: IData structure to return or pipeline to use (this depends on the stub type) (type IData). Required if type is <b>pipeline</b>.</li>
	 *			</ul>
	 * </ul>
	 * <p>Output parameters: none.</p>
	 */
	public static final void on(IData pipeline) throws ServiceException {

		// pipeline
		IDataMap map = new IDataMap(pipeline);
		String serviceToStub = map.getAsNonEmptyString("service");

		String scopeName = map.getAsNonEmptyString("scope");
		IData stub = map.getAsIData("stub");

		if (serviceToStub == null || serviceToStub.length() == 0) {
			throw new ServiceException(logging.getMessage("st1"));
		}

		if (stub == null) {
			throw new ServiceException(logging.getMessage("st2"));
		}

		// Session scope unless a scope label is given.
		StubScope scope = StubScope.SESSION; // Default

		if (scopeName != null) {
			scope = StubScope.fromLabel(scopeName);
		}

		IDataMap stubMap = new IDataMap(stub);
		TriggerKind triggerKind = TriggerKind.fromValue(stubMap.getAsNonEmptyString("type"));

		ServiceStub serviceStub = null;
		IData stubData = stubMap.getAsIData("data");

		switch (triggerKind) {
		case SERVICE:
			String serviceName = stubMap.getAsNonEmptyString("service");
			if (serviceName == null) {
				throw new ServiceException(String.format(logging.getMessage("st3"), serviceToStub));
			}
			// The data document is optional for service stubs and is passed on as given.
			serviceStub = new ServiceStub(serviceName, stubData);
			break;
		case PIPELINE:
			if (stubData == null) {
				throw new ServiceException(String.format(logging.getMessage("st4"), serviceToStub));
			}
			serviceStub = new ServiceStub(stubData);
			break;
		case EXCEPTION:
			IData exceptionData = stubMap.getAsIData("exception");
			if (exceptionData == null) {
				throw new ServiceException(String.format(logging.getMessage("st5"), serviceToStub));
			}

			IDataMap exceptionMap = new IDataMap(exceptionData);
			String message = exceptionMap.getAsNonEmptyString("message");
			String className = exceptionMap.getAsNonEmptyString("class-name");
			
			// The exception is built at registration, so an unknown class name or a missing String
			// constructor fails this call instead of a later invocation of the stubbed service.
			Exception exception = createException(className, message);
			serviceStub = new ServiceStub(exception);
			break;
		case DYNAMIC:
			serviceStub = new ServiceStub(stubData, triggerKind);
			break;
		default:
			break;
		}

		// Register the stub
		ServiceStubProcessor.register(serviceToStub, serviceStub, scope);

		logging.writeLog(
			"iw.test.agent.stubber",
			Level.DEBUG,
			String.format(logging.getMessage("st6"), serviceToStub, scope.getLabel(), serviceStub));
	}

	/**
	 * Unregister all service stubs.
	 * <p>Takes no input parameters</p>
	 * <p>Output parameters: none.</p>
	 */
	public static final void removeAll(IData pipeline) {
		ServiceStubProcessor.clear();
	}

	/**
	 * Unregister the service stub processor.
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>$message: system message (type String).</li>
	 * </ul>
	 */
	public static final void shutdown(IData pipeline) {

		// shutdown handler
		int state = stub.unregisterStub();

		IDataMap map = new IDataMap(pipeline);
		if (state == 0) {
			// state 0 = registered and removed
			map.put("$message", logging.getMessage("st38"));
		} else {
			map.put("$message", logging.getMessage("st39"));
		}
	}

	/**
	 * Register the service stub processor.
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>$message: system message (type String).</li>
	 * </ul>
	 */
	public static final void startup(IData pipeline) {

		// register handler
		int state = stub.registerStub();

		IDataMap map = new IDataMap(pipeline);
		// A result of 2 means a processor was already registered, and it gets its own message.
		if (state == 1) {
			// state 1 = registered
			map.put("$message", logging.getMessage("st36"));
		} else {
			map.put("$message", logging.getMessage("st37"));
		}
	}

	/**
	 * Obtains current service stub status. Note that these can be simply checked in code by the boolean value
	 * iw.test.agent.stub.enabled
	 * Takes no input parameters.
	 * Output parameters:
	 * <ul>
	 * <li>$message: system message (type String)
	 * <li>running: flag indicating if service stubbing is running (type String).</li>
	 * <li>enabled: flag indicating if service stubbing is enabled (type String).</li>
	 * </ul>
	 */
	public static final void status(IData pipeline) {
		// Values are built in a separate document and then merged, so pipeline keys other than
		// these three remain.
		IDataMap map = new IDataMap();
		// "running" reports whether a processor is registered, while "enabled" is only the flag,
		// so enabled can be true while running is false.
		map.put("running", String.valueOf(processor != null));
		map.put("enabled", String.valueOf(enabled));

		if (enabled) {
			map.put("$message", logging.getMessage("st40"));
		} else {
			map.put("$message", logging.getMessage("st41"));
		}

		IDataUtil.merge(map.getIData(), pipeline);
	}

	// ---------------------------------------------------------------
	// Utility methods
	// ---------------------------------------------------------------

	static Exception createException(String className, String message) throws ServiceException {
		Exception result = null;
		try {
			// Any failure, including a null or unknown class name, becomes a ServiceException
			// through the catch below.
			Class clazz = Class.forName(className);
	
			if (message != null) {
				Constructor constructor = null;
				// Only a constructor taking exactly one String is used for the message, and
				// declared constructors include non-public ones. If none exists, constructor stays
				// null and the call below fails, which surfaces as the same ServiceException.
				Constructor[] constructors = clazz.getDeclaredConstructors();
				for (int i = 0; i < constructors.length; i++) {
					if (constructors[i].getParameterTypes().length == 1  
								&& constructors[i].getParameterTypes()[0].getName().equals("java.lang.String")) {
						constructor = constructors[i];
						break;
					}
				}
				result = (Exception)constructor.newInstance(message);
			} else {
				// Without a message the class needs a no-argument constructor that
				// Class.newInstance can reach.
				result = (Exception)clazz.newInstance();
			}
		} catch (Exception e) {
			throw new ServiceException(String.format(logging.getMessage("st10"), e.getClass().getName(), e.getMessage()));
		}
		return result;
	}

	/**
	 * Compare two data structures
	 * @param actualCursor	Cursor on the actual data
	 * @param expectedCursor	Cursor on the expected data
	 * @param parent	Parent key path separated by /
	 * @param ignoreUnexpectedKeys	Whether to skip reporting keys that occur in the actual data but not in the expected data
	 * @param ignoreDataType	Whether or not to ignore comparison data type and always convert to String before comparison
	 * @param msgErrors	List of error messages
	 * @param msgSuccess	List of success messages
	 * @return true if the list of error messages is empty
	 */
	static boolean compareData(IDataCursor actualCursor, IDataCursor expectedCursor, String parent,
			Boolean ignoreUnexpectedKeys, boolean ignoreDataType, List<String> msgErrors, List<String> msgSuccess) {		
		// Walks the expected keys only. Keys present only in the actual data are handled by the
		// second pass below, and only when ignoreUnexpectedKeys is false. Recursive calls add to the
		// same msgErrors list, so the return value covers the whole list, including entries the
		// caller put there before.
		if (expectedCursor.first()) {
			do {
				Object expectedObject = expectedCursor.getValue();
				String keyName = expectedCursor.getKey();
				
				// The value is fetched before the key check because a key holding null and a
				// missing key both give null here. first(keyName) is what tells them apart.
				Object actualObject = IDataUtil.get(actualCursor, keyName);
				
				// The null cases are settled right after this check and before any type test, so
				// later branches can call methods on both values.
				if (actualCursor.first(keyName) == false) {
					if (expectedObject instanceof IData) {
						msgErrors.add("[IW.TST.0001]: Expected element '" + parent + "/" + keyName + "' not found");	
					} else if (expectedObject instanceof IData[]) {
						msgErrors.add("[IW.TST.0001]: Expected element array '" + parent + "/" + keyName + "' not found");
					} else if (expectedObject instanceof Object[]) {
						msgErrors.add("[IW.TST.0001]: Expected array '" + parent + "/" + keyName + "' not found");
					} else {
						msgErrors.add("[IW.TST.0001]: Expected value '" + expectedObject 
							+ "' at '" + parent + "/" + keyName + "' not found");
					}
				} else if (actualObject == null && expectedObject == null){ 
					if (msgSuccess != null)
						msgSuccess.add("Value at '" + parent + "/" + keyName + " is null");
				} else if (actualObject != null && expectedObject == null) {
					msgErrors.add("[IW.TST.0008]: element at '" + parent + "/" + keyName 
							+ "' has value '" + actualObject + "', where 'null' is expected");
				} else if (actualObject == null && expectedObject != null) {
					msgErrors.add("[IW.TST.0009]: element at '" + parent + "/" + keyName 
							+ "' is null. Expected: " + expectedObject);
				} else if (actualObject instanceof IData && expectedObject instanceof IData) {
					// Nested documents recurse with the key appended to the path. With parent ""
					// and key "a" the path is "/a", and one level down it is "/a/b".
					compareData(((IData)actualObject).getCursor(), ((IData)expectedObject).getCursor(), 
							parent + "/" + keyName, ignoreUnexpectedKeys, ignoreDataType, msgErrors, msgSuccess);
				} else if (actualObject instanceof IData[] && expectedObject instanceof IData[]) {
					IData[] actual = (IData[])actualObject;
					IData[] expected = (IData[])expectedObject;
					
					// A length mismatch is reported, but the loop below still compares the common
					// prefix. Three actual items against two expected give one size error plus
					// results for indexes 0 and 1.
					if (actual.length != expected.length) 
						msgErrors.add("[IW.TST.0004]: IData arrays at " + parent 
							+ "/" + keyName + " are of different lengths. Expected: " + expected.length 
							+ " but got " + actual.length);
					
					for (int i = 0; i < Math.min(actual.length, expected.length); i++) {
						if (actual[i] == null && expected[i] == null){
							if (msgSuccess != null)
								msgSuccess.add("Value at '" + parent + "/" + keyName + "' is null");
						} else if (expected[i] == null) {
							msgErrors.add("[IW.TST.0008]: element at '" + parent + "/" + keyName 
								+ "' has value '" + actual[i] + "', where 'null' is expected");
						} else if (actual[i] == null) {
							msgErrors.add("[IW.TST.0009]: element at '" + parent + "/" + keyName 
								+ "' is null. Expected: " + expected[i]);
						} else {
							// Array members get an index in the path, e.g. "/items[0]".
							compareData(actual[i].getCursor(), expected[i].getCursor(), 
								parent + "/" + keyName + "[" + i + "]", ignoreUnexpectedKeys, ignoreDataType, msgErrors, msgSuccess);
						}
					}
				} else if (expectedObject instanceof String) {
					// Expected strings written as /pattern/ are regular expressions with the
					// slashes stripped. String.matches needs the whole value to match, so "/ab/"
					// accepts "ab" but not "xab". The actual value goes through toString, so a
					// non-string actual can match a pattern too.
					String expected = (String)expectedObject;
					// Check whether it's a regular expression
					if (isRegex(expected)) {
						String actual = actualObject.toString();
						// Remove the leading and trailing slash
						if (actual.matches(expected.substring(1, expected.length() - 1))) {
							if (msgSuccess != null)
								msgSuccess.add("Value at '" + parent + "/" + keyName + "': '" + actual 
									+ "'  matches '" + expected + "'");							
						} else { 
							msgErrors.add("[IW.TST.0006]: Regular expression mismatch at '" + parent 
								+ "/" + keyName + "': '" + actual + "' does not match '" + expected 
								+ "'");
						}
					} else {
						// Check for escaped regular expression: \/...../
						if (expected.startsWith("\\/") && expected.endsWith("/") && expected.length() > 3) {
							// A leading backslash escapes the pattern form, so "\/abc/" is
							// compared literally against "/abc/". The length test leaves "\//"
							// unchanged.
							expected = expected.substring(1);
						}
						if (actualObject instanceof String) {
							if (((String)actualObject).equals(expected)) {
								if (msgSuccess != null)
									msgSuccess.add("Value at '" + parent + "/" + keyName + "' equals '" 
											+ expected + "'");
							} else {
								msgErrors.add("[IW.TST.0005]: String mismatch at '" + parent + "/" 
										+ keyName + "'. Expected '" + expected + "' but got: '" 
										+ actualObject + "'");
							}
						} else if (ignoreDataType) {
							// With ignoreDataType a non-string actual is compared by its text, so
							// Integer 5 matches expected "5". Without it a type error is reported.
							if (actualObject.toString().equals(expected)) {
								if (msgSuccess != null)
									msgSuccess.add("Value at '" + parent + "/" + keyName + "' equals '" 
										+ expected + "' (ignoring data type)");
							} else {
								msgErrors.add("[IW.TST.0005]: Value mismatch at '" + parent + "/" 
										+ keyName + "'. Expected '" + expected + "' but got: '" 
										+ actualObject.toString() + "'");
							}
						} else {
							msgErrors.add("[IW.TST.0002]: Elements at '" + parent + "/" + keyName 
								+ "' are not of the same type. Expected: '" 
								+ expectedObject.getClass().getName() + "' but got: '" 
								+ actualObject.getClass().getName() + "'; " + "actual: '" + actualObject 
								+ "'; expected: '" + expectedObject + "'");							
						}
					}
				} else if (actualObject instanceof String[] && expectedObject instanceof String[]) {
					String[] actual = (String[])actualObject;
					// A copy, so unescaping a value below leaves the caller's expected data as it is.
					String[] expected = ((String[])expectedObject).clone();
					
					if (actual.length != expected.length) 
						msgErrors.add("[IW.TST.0007]: String array at '" + parent + "/" + keyName 
							+ "' has an unexpected size. Expected: " + expected.length + " but got '" 
							+ actual.length + "'");
					
					// Per element, both null counts as success and exactly one null as a mismatch.
					// Non-null strings follow the same pattern and escape rules as single strings.
					for (int i = 0; i < Math.min(actual.length, expected.length); i++) {
						if (actual[i] == null && expected[i] == null) {
							if (msgSuccess != null)
								msgSuccess.add("Value at '" + parent + "/" + keyName + "[" + i + "]' is null");
						} else if (actual[i] != null && expected[i] != null) {
							if (isRegex(expected[i])) {
								String regex = expected[i].substring(1, expected[i].length() - 1);
								if (actual[i].matches(regex)) {
									if (msgSuccess != null)
										msgSuccess.add("Value at '" + parent + "/" + keyName 
											+ "[" + i + "]': '" + actual[i] + 
											"' matches '" + expected[i] + "'");
								} else {
									msgErrors.add("[IW.TST.0006]: Regular expression mismatch at '" + parent 
											+ "/" + keyName + "[" + i + "]' '" 
											+ actual[i] + "' does not match '" + expected[i] + "'");
								}
							} else {
								if (expected[i] != null) {
									// Check for escaped regular expression: \/...../
									if (expected[i].startsWith("\\/") && expected[i].endsWith("/") && expected[i].length() > 3) {
										expected[i] = expected[i].substring(1);
									}
								}
								
								if (actual[i].equals(expected[i])) {	
									if (msgSuccess != null)
										msgSuccess.add("Value at '" + parent + "/" + keyName + "[" + i 
											+ "]' equals '" + expected[i] + "'");
								} else {
									msgErrors.add("[IW.TST.0005]: String mismatch at '" + parent + "/" 
										+ keyName + "[" + i + "]'. Expected '" + expected[i] + "' but got: '" 
										+ actual[i] + "'");
								}
							}
						} else {
							msgErrors.add("IW.TST.0005: String mismatch at '" + parent + "/" 
									+ keyName + "[" + i + "]'. Expected '" + expected[i] + "' but got: '" 
									+ actual[i] + "'");
						}
					}					
				} else if (actualObject instanceof String[][] && expectedObject instanceof String[][]) {
					String[][] actual = (String[][])actualObject;
					// A copy, and a copy of each compared row below, so unescaping a cell leaves the
					// caller's expected data as it is.
					String[][] expected = ((String[][])expectedObject).clone();
					
					if (actual.length != expected.length) 
						msgErrors.add("[IW.TST.0015]: String table at '" + parent + "/" + keyName 
							+ "' has an unexpected base size. Expected: " + expected.length + " but got '" 
							+ actual.length + "'");
					
					// String tables check the outer length, then each row's length, and compare
					// only the overlapping cells, as with other arrays.
					for (int i = 0; i < Math.min(actual.length, expected.length); i++) {
						if (actual[i] == null && expected[i] == null) {
							if (msgSuccess != null)
								msgSuccess.add("Value at '" + parent + "/" + keyName + "[" + i + "]' is null");
						} else if (expected[i] == null) {
							msgErrors.add("[IW.TST.0008]: element at '" + parent + "/" + keyName + 
								"[" + i + "]' has value '" + actual[i] + "', where 'null' is expected");
						} else if (actual[i] == null) {
							msgErrors.add("[IW.TST.0009]: element at '" + parent + "/" + keyName 
								+ "[" + i + "]' is null. Expected: " + expected[i]);
						} else {
							expected[i] = expected[i].clone();
							if (actual[i].length != expected[i].length) 
								msgErrors.add("[IW.TST.0016]: String table entry at '" + parent 
									+ "/" + keyName + "[" + i + "]' has an unexpected size. Expected: " 
									+ expected[i].length + " but got '" 
									+ actual[i].length + "'");
							
							for (int j = 0; j < Math.min(actual[i].length, expected[i].length); j++) {
								if (actual[i][j] == null && expected[i][j] == null){
									if (msgSuccess != null)
										msgSuccess.add("Value at '" + parent + "/" + keyName + 
												"[" + i + "]['" + j + "] ' is null");
								} else if (actual[i][j] != null && expected[i][j] != null) {
									if (isRegex(expected[i][j])) {
										String regex = expected[i][j].substring(1, expected[i][j].length() - 1);
										if (actual[i][j].matches(regex)) {
											if (msgSuccess != null)
												msgSuccess.add("Value at '" + parent + "/" + keyName + 
													"[" + i +"]['" + j + "] '" + actual[i][j] + "' matches '" 
													+ expected[i][j] + "'");
										} else {
											msgErrors.add("[IW.TST.0006]: Regular expression mismatch at '"
												+ parent + "/" + keyName + "[" + i + "]['" + j + "]: '" 
												+ actual[i][j] + "' does not match '" + expected[i][j] + "'");
										}
									} else {
										// Check for escaped regular expression: \/...../
										if (expected[i][j].startsWith("\\/") && expected[i][j].endsWith("/") && expected[i][j].length() > 3) {
											expected[i][j] = expected[i][j].substring(1);
										}

										if (actual[i][j].equals(expected[i][j])) {	
											if (msgSuccess != null)
												msgSuccess.add("Value at '" + parent + "/" + keyName 
													+ "[" + i + "]['" + j + "]' equals '" 
													+ expected[i][j] + "'");
										} else {
											msgErrors.add("[IW.TST.0005]: String mismatch at '" 
												+ parent + "/" + keyName + "[" + i + "][" + j + "]'. Expected '" 
												+ expected[i][j] + "' but got: '" + actual[i][j] + "'");
										}
									}
								} else {
									msgErrors.add("[IW.TST.0005]: String mismatch at '" + parent 
										+ "/" + keyName + "[" + i + "][" + j + "]'. Expected '" 
										+ expected[i][j] + "' but got: '" + actual[i][j] + "'");
								}
							}
						}
					}
				} else if (actualObject.getClass().equals(expectedObject.getClass())) {
					// Values of the same class are compared with equals first. For byte arrays
					// that is identity, so arrays with equal content fall through to the
					// element-wise check below.
					if (actualObject.equals(expectedObject)) {
						if (msgSuccess != null)
							msgSuccess.add("Value at '" + parent + "/" + keyName + "' equals '" + 
									expectedObject + "'");
					} else if (actualObject instanceof byte[] && expectedObject instanceof byte[]) {
						boolean same = true;
						int idx = 0;
						
						byte[] actual = (byte[])actualObject;
						byte[] expected = (byte[])expectedObject;
						
						// The check stops at the first differing byte. {1,2,3} against {1,9,3}
						// reports position 1.
						if (actual.length == expected.length) {
							for (int i = 0; i < actual.length; i++) {
								if (actual[i] != expected[i]) {
									same = false;
									idx = i;	
									break;
								}
							}
						} else {
							msgErrors.add("[IW.TST.0017]: Byte array at '" + parent + "/" + keyName 
								+ " has an unexpected size. Expected: " + expected.length + " but got " 
								+ actual.length);
							// Inside the do-while, continue jumps to the next() condition, so only
							// the current key is skipped after the size error.
							continue;
						}
						
						if (same) {
							if (msgSuccess != null)
								msgSuccess.add("Byte array at '" + parent + "/" + keyName + "' matches expected array. Length: " + actual.length);
						} else {
							msgErrors.add("[IW.TST.0018]: Byte array at '" + parent + "/" + keyName + "' started to deviate from expected array at position " + idx);
						} 
					} else {
						msgErrors.add("[IW.TST.0003]: Expected at '" + parent + "/" + keyName 
							+"': '" + expectedObject.toString() + "' but got '" 
							+ actualObject.toString() + "'");
					}
				} else if (ignoreDataType) {
					// Values of different classes match only when ignoreDataType is set and their
					// toString forms agree, e.g. Long 7 against Integer 7.
					if (actualObject.toString().equals(expectedObject.toString())) {
						if (msgSuccess != null)
							msgSuccess.add("Value at '" + parent + "/" + keyName + "' equals '" 
								+ expectedObject + "' (ignoring data type)");
					} else {
						msgErrors.add("[IW.TST.0003]: Expected at '" + parent + "/" + keyName 
								+ "': '" + expectedObject.toString() + "' but got '" 
								+ actualObject.toString() + "' (ignoring data type)");
					}
				} else {
					msgErrors.add("[IW.TST.0002]: Elements at '" + parent + "/" + keyName + 
						"' are not of the same type. Expected: '" + 
						expectedObject.getClass().getName() + "' but got: '" + 
						actualObject.getClass().getName() + "'; " + "actual: '" + actualObject + 
						"'; expected: '" + expectedObject + "'");
				}
			} while (expectedCursor.next());
		}
	
		// This pass reports actual keys with no counterpart in the expected data. first(keyName)
		// repositions the expected cursor, which is why this runs only after the first pass has
		// finished.
		if (ignoreUnexpectedKeys == false && actualCursor.first()) {
			do {
				String keyName = actualCursor.getKey();
				if (expectedCursor.first(keyName) == false) {
					Object actual = actualCursor.getValue();
					if (actual instanceof String) {
						msgErrors.add("[IW.TST.0010]: Unexpected string at '" + parent + "/" + keyName
							+"' with value '" + actual + "' found");
					} else if (actual instanceof String[]) {
						String[] stringArray = (String[])actual;
						
						StringBuilder builder = new StringBuilder();
						builder.append("[");

						for (int i = 0; i < stringArray.length; i++) {
							builder.append(stringArray[i]);
							if (i < stringArray.length - 1){ 
								builder.append(", ");
							}
						}
						builder.append("]");
						
						msgErrors.add("[IW.TST.0011]: Unexpected string array '" + parent + "/" + keyName
							+"' with value '" + builder.toString() + "' found");
					} else if (actual instanceof IData) {
						msgErrors.add("[IW.TST.0012]: Unexpected structure at '" + parent + "/" + keyName 
							+ "' found");
					} else if (actual == null) {
						msgErrors.add("[IW.TST.0013]: Unexpected null object at '" 
							+ parent + "/" + keyName + "' found");
					} else {
						msgErrors.add("[IW.TST.0014]: Unexpected object at '" + parent 
							+ "/" + keyName + "' of type " + actual.getClass().getName() + " found");
					}
				}
			} while (actualCursor.next());
		}
	
		return msgErrors.isEmpty();
	}

	/**
	 * Verifies whether a string value is a regular expression.
	 * @param input	The string to test	
	 * @return boolean indicating whether it is a regular expression
	 */
	private static boolean isRegex(String input) {
		// A lone "/" or "//" is not a pattern. At least one character must sit between the
		// slashes.
		if (input != null && input.startsWith("/") && input.endsWith("/") && input.length() > 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes a message to the stubber log channel.
	 */
	static void log(Level level, String message) {
		logging.writeLog("iw.test.agent.stubber", level, message);
	}

	/**
	 * Finds the first dynamic stub entry whose "input" matches the pipeline and returns its "output".
	 * If the matching entry has no output, the exception described by its "error" document is thrown.
	 */
	static IData findDynamicStubOutput(IData pipeline, IData stubEntries)
			throws ServiceException, ServerException, InvokeException {
		logging.writeLog(
			"iw.test.agent.stubber",
			Level.TRACE,
			String.format(logging.getMessage("st7"), pipeline, stubEntries));

		IData matchingEntry = null;
		IDataCursor entriesCursor = stubEntries.getCursor();
		// Entries are tried in cursor order and the first match wins, so more specific inputs
		// belong before general ones. Entries that are not documents or lack "input" are skipped
		// with a warning.
		while (entriesCursor.hasMoreData()) {
			entriesCursor.next();
			String key = entriesCursor.getKey();
			IData entry = IDataUtil.getIData(entriesCursor, key);
			if (entry == null) {
				logging.writeLog(
					"iw.test.agent.stubber",
					Level.WARN,
					String.format(logging.getMessage("st14"), key));
				continue;
			}
			IData input = IDataUtil.getIData(entry.getCursor(), "input");
			if (input == null) {
				logging.writeLog(
					"iw.test.agent.stubber",
					Level.WARN,
					String.format(logging.getMessage("st13"), key));
				continue;
			}
			ArrayList<String> errors = new ArrayList<>();
			// With ignoreUnexpectedKeys, pipeline keys that the entry's input does not mention are
			// ignored, so input works as a subset match. Types are not relaxed, and no success
			// messages are collected.
			if (compareData(pipeline.getCursor(), input.getCursor(), "", Boolean.valueOf(true), false, errors, null)) {
				logging.writeLog(
					"iw.test.agent.stubber",
					Level.DEBUG,
					String.format(logging.getMessage("st11"), key));
				matchingEntry = entry;
				break;
			}
			logging.writeLog(
				"iw.test.agent.stubber",
				Level.DEBUG,
				String.format(logging.getMessage("st12"), key));
		}

		// If no entry matches, the call fails with a ServiceException.
		if (matchingEntry == null) {
			throw new ServiceException(logging.getMessage("st8"));
		}

		IDataCursor entryCursor = matchingEntry.getCursor();
		IData output = IDataUtil.getIData(entryCursor, "output");
		// An entry without "output" is an error entry. A message alone raises a ServiceException
		// with that text, and a class name builds that exception type with or without the message.
		// Having neither is itself an error.
		if (output == null) {
			IData error = IDataUtil.getIData(entryCursor, "error");
			IDataMap errorMap = new IDataMap(error);
			String message = errorMap.getAsNonEmptyString("message");
			String className = errorMap.getAsNonEmptyString("class-name");
			Exception exception;
			if (message != null) {
				if (className == null) {
					throw new ServiceException(message);
				}
				exception = createException(className, message);
			} else {
				if (className == null) {
					throw new ServiceException(logging.getMessage("st9"));
				}
				exception = createException(className, message);
			}
			// ServerException and unchecked exceptions are thrown as they are. Any other checked
			// exception is wrapped in InvokeException to fit this method's throws clause.
			if (exception instanceof ServerException) {
				throw (ServerException) exception;
			}
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new InvokeException(exception);
		}
		return output;
	}

	// ---------------------------------------------------------------
	// Other utility methods (synchronized)
	// ---------------------------------------------------------------

	/**
	 * Register a <code>ServiceStubProcessor</code>.
	 */
	private synchronized static int registerStub() {
		// Returns 1 when this call registered a processor and 2 when one already existed; startup
		// depends on these codes. Being synchronized, concurrent calls register at most one
		// processor.
		int result = 1;

		if (processor == null) {
			processor = new ServiceStubProcessor(67199);

			InvokeManager.getDefault().registerProcessor(processor);

			// Registering also switches stubbing on.
			enabled = true;

			logging.writeLog(
				"iw.test.agent.stubber",
				Level.INFO, 
				logging.getMessage("st15"));
		} else {
			result = 2;

			logging.writeLog(
				"iw.test.agent.stubber",
				Level.INFO,
				logging.getMessage("st16"));
		}
		return result;
	}

	/**
	 * Unregister a <code>ServiceStubProcessor</code>.
	 */
	private synchronized static int unregisterStub() {
		// Returns 0 when a processor was removed and -1 when none was registered; shutdown depends
		// on these codes. enabled ends up false either way.
		int result = 0;

		if (processor != null) {
			// Stubs are cleared before the processor is removed, so a later startup begins with no
			// stubs.
			ServiceStubProcessor.clear();

			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			enabled = false;

			logging.writeLog(
				"iw.test.agent.stubber",
				Level.INFO,
				logging.getMessage("st17"));
		} else {
			enabled = false;
			result = -1;
			logging.writeLog(
				"iw.test.agent.stubber",
				Level.INFO,
				logging.getMessage("st18"));
		}
		return result;
	}

}
