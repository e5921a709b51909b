// Stand-in for Integration Server's BaseService: a service of a package, with its signature and
// either Java code that runs it or a flow, which the stand-in does not run.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;

public class BaseService extends NSService {
    /** Host part: the Java code of a service. */
    public interface Body {
        void run(IData pipeline) throws Exception;
    }

    private final String packageName;
    private final NSSignature signature;
    private final Body body;
    private final FlowRoot flow;

    public BaseService(NSName name, String packageName, NSSignature signature, Body body, FlowRoot flow) {
        super(name);
        this.packageName = packageName;
        this.signature = signature;
        this.body = body;
        this.flow = flow;
    }

    public String getPackageName() {
        return packageName;
    }

    public NSSignature getSignature() {
        return signature;
    }

    /** Host part: the flow of a flow service, else null. */
    public FlowRoot getFlow() {
        return flow;
    }

    /** Host part. */
    public NSServiceType getServiceType() {
        return new NSServiceType(body == null ? "flow" : "java");
    }

    /** Host part: runs the service on the pipeline. */
    public void run(IData pipeline) throws Exception {
        if (body == null) {
            throw new ServiceException("The stand-in does not run flow services: " + this);
        }
        body.run(pipeline);
    }

    public String toString() {
        return getNSName().getFullName();
    }
}
