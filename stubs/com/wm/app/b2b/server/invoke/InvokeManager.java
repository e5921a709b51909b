// Stand-in for Integration Server's InvokeManager: runs each invocation through the registered
// processors, in registration order, and then through a last step that runs the service.
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvokeManager {
    private static final InvokeManager manager = new InvokeManager();

    /** The last step: runs the service handed to it and returns its pipeline. */
    private static final InvokeChainProcessor runService = (chain, service, input, status) -> {
        try {
            service.run(input);
        } catch (ServerException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        status.setReturnValue(input);
    };

    private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<>();

    public static InvokeManager getDefault() {
        return manager;
    }

    public synchronized void registerProcessor(InvokeChainProcessor processor) {
        if (!processors.contains(processor)) {
            processors.add(processor);
        }
    }

    public void unregisterProcessor(InvokeChainProcessor processor) {
        processors.remove(processor);
    }

    /** Host part: invokes the service on the current thread with the service on top of its call stack. */
    public IData invoke(BaseService service, IData input) throws ServerException {
        List<InvokeChainProcessor> chain = new ArrayList<>(processors);
        chain.add(runService);
        Iterator<InvokeChainProcessor> steps = chain.iterator();
        ServiceStatus status = new ServiceStatus();
        InvokeState.getCurrentState().getCallStack().push(service);
        try {
            steps.next().process(steps, service, input, status);
        } finally {
            InvokeState.getCurrentState().getCallStack().pop();
        }
        return status.getReturnValue();
    }
}
