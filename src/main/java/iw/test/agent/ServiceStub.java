package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.wm.data.IData;

import java.io.Serializable;

/**
 * A service stub offers replacement execution for a service by either invoking another service or simply modifying the
 * output pipeline and not invoking any other service. 
 */
public final class ServiceStub implements Serializable {	
	private String serviceName;
	private Exception exception;
	private IData data;

	/**
	 * SERVICE is the default, so the service-name constructor keeps it.
	 */
	TriggerKind type = TriggerKind.SERVICE;

	/**
	 * Creates a new short-circuited service stub, with the specified output pipeline, but no error situation to trigger.
	 * 
	 * @param data  the replacement data to use for the service
	 */
	public ServiceStub(IData data) {
		// Without a type argument, data alone makes a pipeline stub that short-circuits the call.
		this.type = TriggerKind.PIPELINE;
		this.data = data;
	}
	
	/**
	 * Creates a new service stub of the given type with the specified data.
	 * 
	 * @param data  the replacement data to use for the service
	 * @param type  the type to use for the service
	 */
	public ServiceStub(IData data, TriggerKind type) {
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Creates a new (long-circuited) service stub, with the specified service name and input pipeline and no error situation to trigger.
	 * 
	 * @param serviceName  the replacement service to invoke
	 * @param data         the replacement data to use for the service
	 */
	public ServiceStub(String serviceName, IData data) {
		this.serviceName = serviceName;
		this.data = data;
		
		// Logs the type, which is always SERVICE for this constructor.
		stub.log(Level.DEBUG, String.format(logging.getMessage("st21"), this.serviceName, this.type));
	}

	/**
	 * Creates a exception stub, to simulate an error situation.
	 * 
	 * @param exception  an exception to be thrown
	 */
	public ServiceStub(Exception exception) {
		// Only the exception is set; data and service name stay null for this kind.
		this.type = TriggerKind.EXCEPTION;
		this.exception = exception;
	}
	
	/**
	 * Returns the stubbed exception
	 * 
	 * @return the exception (if set)
	 */
	public final Exception getException() {
		return exception;
	}

	/**
	 * Returns the stubbed data
	 * 
	 * @return the data (if set)
	 */
	public final IData getData() {
		return data;
	}
	
	/**
	 * Returns the stubbed service name
	 * 
	 * @return the service name (if set)
	 */
	public final String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Returns the object's friendly description
	 * 
	 * @return the friendly description
	 */
	public final String toString() {
	  String desc = "";
	  switch(type) {
	    case SERVICE:
	      desc = "[service]: " + serviceName;
	      break;
	    case PIPELINE:
	      desc = "[pipeline]";
	      break;
	    case EXCEPTION:
	      // This assumes the exception is set, as it is for stubs built by the exception
	      // constructor.
	      desc = "[exception]: " + exception.getClass().getName() + ": " + exception.getMessage();
	      break;
	    case DYNAMIC:
	      desc = "[dynamic]";
	      break;
	  }
	  
	  return desc;
	}
}
