// Stand-in for Integration Server's Service: invokes services by name through the invoke chain.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

public class Service {
    public static IData doInvoke(NSName name, IData input) throws Exception {
        BaseService service = Namespace.getService(name);
        if (service == null) {
            throw new UnknownServiceException("Unknown service: " + name);
        }
        return InvokeManager.getDefault().invoke(service, input == null ? IDataFactory.create() : input);
    }

    /** Invokes the service on a new thread in the session; a failure goes to the journal. */
    public static void doThreadInvoke(NSName name, Session session, IData input) {
        new Thread(() -> {
            try {
                invokeAs(session, name, input);
            } catch (Exception e) {
                JournalLogger.log(3, 90, 1, "Thread invocation of " + name + " failed: " + e);
            }
        }).start();
    }

    /** Host part: invokes the service on this thread, in the session. */
    public static IData invokeAs(Session session, NSName name, IData input) throws Exception {
        InvokeState.setCurrentSession(session);
        return doInvoke(name, input);
    }
}
