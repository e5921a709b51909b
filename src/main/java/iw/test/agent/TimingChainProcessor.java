/*
 * Wraps a service invocation on the invoke chain with watch events. It emits "start", hands
 * control to the next processor in the chain, then emits "success", or on a ServerException emits
 * "error" with the exception and rethrows it.
 */
package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

public final class TimingChainProcessor
implements InvokeChainProcessor
{
    /**
     * Equality and hashing both use this constant, so all instances compare equal and share one
     * hash.
     */
    private int identity = 229310;

    // The identity is fixed; the argument is not used.
    public TimingChainProcessor(int identity) {
    }

    @Override
    public final boolean equals(Object object) {
        boolean result = false;
        if (object instanceof TimingChainProcessor) {
            TimingChainProcessor obj = (TimingChainProcessor) object;
            result = obj.identity == identity;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return identity;
    }

    @Override
    public final void process(Iterator chain, BaseService service, IData input, ServiceStatus status) throws ServerException {
        try {
            watch.emit(service.toString(), "start", input);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
        // With no next processor nothing more runs here, and neither success nor error is emitted.
        if (chain.hasNext()) {
            try {
                ((InvokeChainProcessor)chain.next()).process(chain, service, input, status);
                watch.emit(service.toString(), "success", input);
            }
            catch (ServerException sExc) {
                watch.emitWithException(service.toString(), "error", input, sExc);
                throw sExc;
            }

        }
    }
}
