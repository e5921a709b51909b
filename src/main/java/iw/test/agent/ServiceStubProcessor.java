package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.ServerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

/**
 * A chain processor that replaces invocations of stubbed services by
 * another service, a fixed pipeline, an exception or dynamic stub data.
 */
public final class ServiceStubProcessor implements InvokeChainProcessor {
    // identifies instances of this class in equals and hashCode
    private int hashSeed = 67199;
    
    // the service stubs
    private static Hashtable stubsByScope = new Hashtable();
    
    /**
     * Creates a new instance of this class. 
     *
     * @param hashSeed not used
     */
    public ServiceStubProcessor(int hashSeed) {
    }

    /**
     * Allows comparison of this object to other objects.
     *
     * @param object The object to check
     * @return true if this object is the same as the other object, otherwise
     *         false
     */
    public final boolean equals(Object object) {
        boolean isEqual = false;
        if (object instanceof ServiceStubProcessor) {
            ServiceStubProcessor otherObject = (ServiceStubProcessor)object;
            isEqual = otherObject.hashSeed == this.hashSeed;
        }
    
        return isEqual;
    }
    
    /**
     * Allows using objects of this type in HashMaps
     * 
     * @return hash code of this object (for this class: just the hash seed value) 
     */
    public final int hashCode() {
        return hashSeed;
    }
    
    
    /**
     * Registers a service stub for the current scope.
     * 
     * @param serviceName    the name of the service to register
     * @param stub           the stub to register
     * @param scope          the scope
     */
    public static synchronized void register(String serviceName, ServiceStub stub, StubScope scope) {
      // The server scope is the default, and the USER case below replaces it with the user name
      // before falling through.
      String scopeName = "__server__";
      Session session;
      Hashtable scopedStubs;
      
      switch(scope) {
        case SESSION:
          session = InvokeState.getCurrentSession();
          // Session stubs live in the session object, so they vanish when the session ends.
          scopedStubs = (Hashtable)session.get("__session_stubbed_services__");
          if (scopedStubs == null) {
            scopedStubs = new Hashtable();
            session.put("__session_stubbed_services__", scopedStubs);
          }
          
          scopedStubs.put(serviceName, stub);
          break;
        
        case USER:
          scopeName = InvokeState.getCurrentUser().getName();
        
        case SERVER:
          scopedStubs = (Hashtable)stubsByScope.get(scopeName);
          if (scopedStubs == null) {
            scopedStubs = new Hashtable();
            stubsByScope.put(scopeName, scopedStubs);
          }
          
          scopedStubs.put(serviceName, stub);
          break;
      }
    }    
    
    
    /**
     * Unregisters a service stub for the current scope.
     * 
     * @param serviceName    the name of the service to unregister
     * @param scope          the scope
     */
    public static synchronized void unregister(String serviceName, StubScope scope) {
      String scopeName = "__server__";
      Session session;
      Hashtable scopedStubs;
      
      switch(scope) {
        case SESSION:
          session = InvokeState.getCurrentSession();
          scopedStubs = (Hashtable)session.get("__session_stubbed_services__");
          
          if (scopedStubs != null) {
            scopedStubs.remove(serviceName);
          }
          break;
        
        case USER:
          scopeName = InvokeState.getCurrentUser().getName();
        
        case SERVER:
          scopedStubs = (Hashtable)stubsByScope.get(scopeName);
          
          if (scopedStubs != null) {
            scopedStubs.remove(serviceName);
          }
          break;
      }
    }
    
    
    /**
     * Clears all current stubs of every scope
     */
    @SuppressWarnings("deprecation")
    public static synchronized void clear() {
      try {
        Enumeration sessionIDs = SessionManager.create().getSessionIDs();
        while(sessionIDs.hasMoreElements()) {
          // Every session's stubs are removed, not just the caller's; a failure here is logged and
          // the other sessions and the server and user tables are still cleared.
          try {
            SessionManager.create().getSession((String)sessionIDs.nextElement()).remove("__session_stubbed_services__");
          } catch (Exception e) {
            stub.log(Level.ERROR, String.format(logging.getMessage("st23"), e.getClass().getName(), e.getMessage()));
          }
        }
      } catch (Exception e) {
        stub.log(Level.ERROR, String.format(logging.getMessage("st23"), e.getClass().getName(), e.getMessage()));
      }
      stubsByScope.clear();
    }

    
    /**
     * Calls services present in the stubs table and populates the service status object.
     * 
     * @param chainIterator       The invocation chain iterator
     * @param serviceInstance     The instance of the service
     * @param input               The pipeline
     * @param status              The current service status
     */
    public final void process(Iterator chainIterator, 
                              BaseService serviceInstance, 
                              IData input,
                              ServiceStatus status) throws ServerException {
      // Once stubbing is disabled, every call goes straight on through the chain.
      if (stub.enabled) {
        String serviceName = serviceInstance.getNSName().getFullName();
        Hashtable scopedStubs;
        Session session = InvokeState.getCurrentSession();
        ServiceStub serviceStub = null;

        // first lookup in the session scope
        if (session != null && session.containsKey("__session_stubbed_services__")) {
          scopedStubs = (Hashtable)session.get("__session_stubbed_services__");
          serviceStub = (ServiceStub)scopedStubs.get(serviceName);
        }

        if (serviceStub == null) {
          // second try is for the user scope
          User user = InvokeState.getCurrentUser();
          if (user != null) {
            Hashtable stubs = (Hashtable)stubsByScope.get(user.getName());
            if (stubs != null) {
              serviceStub = (ServiceStub)stubs.get(serviceName);
            }
          }
          
          if (serviceStub == null) {
            // third try will be for the global scope
            Hashtable stubs = (Hashtable)stubsByScope.get("__server__");
            if (stubs != null) {
              serviceStub = (ServiceStub)stubs.get(serviceName);
            }
          }
        }
       
        if (serviceStub != null) {
          switch (serviceStub.type) {
            case SERVICE:
              // When the stubbed service is already running lower in the call stack, the original
              // runs, so a replacement that calls the original does not loop.
              if (isInCallStack(serviceName)) {
                stub.log(Level.DEBUG, String.format(logging.getMessage("st26"), serviceName));
              } else {
                String replacementServiceName = serviceStub.getServiceName();
                if (replacementServiceName != null) {
                  IData replacementServiceData = serviceStub.getData();
                  if (replacementServiceData != null) {
                    // Stub data is merged into the live pipeline before the replacement service
                    // runs.
                    IDataUtil.merge(replacementServiceData, input);
                  }
                  stub.log(Level.DEBUG, String.format(logging.getMessage("st27"), serviceName, replacementServiceName));
                  BaseService replacementService = Namespace.getService(NSName.create(replacementServiceName));
                  if (replacementService != null) {
                    // Only the service handed to the rest of the chain changes; the lookup keeps
                    // the original name.
                    serviceInstance = replacementService;
                  } else {
                    throw new ServiceException(String.format(logging.getMessage("st28"),
                                                        serviceName, replacementServiceName));
                  }
                }
              }
              break;
            case PIPELINE:
              stub.log(Level.DEBUG, String.format(logging.getMessage("st24"), serviceName));
              // A pipeline stub skips the rest of the chain, so the real service never runs.
              IDataUtil.merge(serviceStub.getData(), input);
              status.setReturnValue(input);
              return;

            case EXCEPTION:
              Exception exception = serviceStub.getException();
              
              stub.log(Level.DEBUG, String.format(logging.getMessage("st25"), serviceName, exception.getClass().getName()));
              // Runtime exceptions of the server are thrown as they are; anything else is wrapped
              // in a ServerException.
              if (exception instanceof ISRuntimeException) {
                throw ((ISRuntimeException)exception);
              } else {
                throw new ServerException(exception);
              }

            case DYNAMIC:
              if (serviceStub.getData() == null) {
                throw new ServiceException(String.format(logging.getMessage("st30"), serviceName));
              }
              stub.log(Level.DEBUG, String.format(logging.getMessage("st31"), serviceName)); 

              stub.log(Level.TRACE, serviceStub.getData().toString());
              // Dynamic stubs need their script data nested under "$dynamic-stub-data" inside the
              // stub data.
              IData dynamicData = new IDataMap(serviceStub.getData()).getAsIData("$dynamic-stub-data");
              if (dynamicData == null) {
                throw new ServiceException(String.format(logging.getMessage("st32"), "$dynamic-stub-data"));
              }

              // The matching entry's output is merged back into the same pipeline, which then
              // becomes the return value.
              IDataUtil.merge(stub.findDynamicStubOutput(input, dynamicData), input);
              stub.log(Level.TRACE, String.format(logging.getMessage("st34"), input.toString()));
              status.setReturnValue(input);
              return;
              
            default:
              throw new ServerException(String.format(logging.getMessage("st35"), serviceStub.getClass().getName()));
          }
        }
      }
      
      // Reached with no stub or after a SERVICE stub, which may have changed serviceInstance.
      if (chainIterator.hasNext()) {
        ((InvokeChainProcessor)chainIterator.next()).process(chainIterator, 
                                                             serviceInstance, 
                                                             input,
                                                             status);
      }
    }
    
    
    /**
     * Returns the names of the stubbed services of the server, user and session scope
     * 
     * @return the stub names as server, user and session arrays
     */
    public static Object[] listStubNames() {
      Session session;
      Hashtable scopedStubs;
      String[] sessionStubs = null;
      String[] userStubs = null;
      String[] serverStubs = null;
      
      session = InvokeState.getCurrentSession();
      if (session != null && session.containsKey("__session_stubbed_services__")) {
        scopedStubs = (Hashtable)session.get("__session_stubbed_services__");
        if (scopedStubs != null) {
          sessionStubs = (String [])scopedStubs.keySet().toArray(new String[0]);        
        }
      }
      
      User user = InvokeState.getCurrentUser();
      if (user != null) {
        scopedStubs = (Hashtable)stubsByScope.get(user.getName());
        if (scopedStubs != null) {
          userStubs = (String [])scopedStubs.keySet().toArray(new String[0]);        
        }
      }
          
      // third try is for the global scope
      scopedStubs = (Hashtable)stubsByScope.get("__server__");
      if (scopedStubs != null) {
        serverStubs = (String [])scopedStubs.keySet().toArray(new String[0]);        
      }
      
      // The order is server, user, session, and any scope with no stubs yields null, not an empty
      // array.
      return new Object[] { serverStubs, userStubs, sessionStubs };
    }
    
    
    /**
     * Returns true if the service is called as part of an existing call stack
     * 
     * @param serviceName  the service to check for as a string with the form "<namespace>:<serviceName>"
     * @return true if the service is present in the call stack below its top entry
     */
    private static boolean isInCallStack(String serviceName) {
      Stack stack =  InvokeState.getCurrentState().getCallStack();
      int match = -1;
      
      for(int i=0; i<stack.size(); i++) {
        NSService service = (NSService)stack.elementAt(i);
        if (service.getNSName().getFullName().equals(serviceName)) {
          match = i;
          break;
        }
      }
      
      // A match counts only below the top of the stack, since the top entry is assumed to be the
      // service being checked.
      if (match>=0 && match<stack.size()-1) {
        return true;
      } else {
        return false;
      }
    }
}
