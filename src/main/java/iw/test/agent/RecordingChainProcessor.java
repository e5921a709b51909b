package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.text.UUID;

import java.util.Iterator;

/**
 * A simple chain implementation that records inbound and
 * outbound request data for any invoked service. 
 */
public final class RecordingChainProcessor implements InvokeChainProcessor {
    // identifies instances of this class in equals and hashCode
    private int hashSeed = 300293403;

    /**
     * Creates a new instance of this class. 
     *
     * @param hashSeed not used
     */
    public RecordingChainProcessor(int hashSeed) {
    }

    /**
     * Allows comparison of this object to other objects.
     *
     * @param object The object to check
     * @return true if this object is the same as the other object, otherwise
     *         false
     */
    public final boolean equals(Object object) {
    // Every instance holds the same seed, so any two processors of this class compare equal and
    // only one counts in a hashed set.
    boolean isEqual = false;
    if (object instanceof RecordingChainProcessor) {
        RecordingChainProcessor otherObject = (RecordingChainProcessor)object;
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
    // Kept consistent with equals: all instances return the same fixed value.
    return hashSeed;
    }
    
    /**
     * Records a service.
     * 
     * @param chain                    The invocation chain iterator
     * @param serviceInstance          The instance of the service being invoked
     * @param serviceInputPipeline     The service input pipeline
     * @param serviceStatus            The current service status
     * @throws ServerException   Thrown if an exception occurred running the service
     */
    public final void process(Iterator chain,
                              BaseService serviceInstance, 
                              IData serviceInputPipeline,
                              ServiceStatus serviceStatus) throws ServerException {
        // The UUID without dashes ties the start record to the matching success or error record of
        // this call.
        String invocationId = UUID.generate().replace("-", "");
        try { 
            // A failure to record the start aborts the invocation before the rest of the chain
            // runs.
            record_.recordService(serviceInstance, "start", invocationId, serviceInputPipeline);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
        // With no further processor in the chain the service is not run here, and only the start
        // record is written.
        if (chain.hasNext()) {
            try {
                ((InvokeChainProcessor)chain.next()).process(chain, serviceInstance, serviceInputPipeline, serviceStatus);
                // The success record is written after the remaining chain returns, so it sees the
                // pipeline as the service left it.
                record_.recordService(serviceInstance, "success", invocationId, serviceInputPipeline);
            } catch (ServerException e) {
                // Errors are recorded and then rethrown unchanged, so callers see the same
                // exception as without recording.
                record_.recordInvocation(serviceInstance, "error", invocationId, serviceInputPipeline, e);
                throw e;
            } catch (RuntimeException e) {
                record_.recordInvocation(serviceInstance, "error", invocationId, serviceInputPipeline, e);            
                throw e;
            }
        }
    }
}
