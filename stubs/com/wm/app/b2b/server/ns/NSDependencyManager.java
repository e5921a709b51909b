// Stand-in for Integration Server's NSDependencyManager: the services that a flow service's INVOKE
// steps call, each with the services it calls in turn.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSDependencyManager implements DependencyManager {
    private static final NSDependencyManager manager = new NSDependencyManager();

    public static NSDependencyManager current() {
        return manager;
    }

    /** A document whose "reference" array lists what the service calls, or null where it calls nothing. */
    public IData getReferenced(NSName name, NSDependencyManager$NSFilter filter) {
        return referenced(name, new HashSet<>());
    }

    private IData referenced(NSName name, Set<String> callers) {
        BaseService service = Namespace.getService(name);
        if (service == null || service.getFlow() == null || !callers.add(name.getFullName())) {
            return null;
        }
        List<IData> references = new ArrayList<>();
        collect(service.getFlow(), references, callers);
        callers.remove(name.getFullName());
        return references.isEmpty() ? null : IDataFactory.create(new Object[][] {{"reference", references.toArray(new IData[0])}});
    }

    private void collect(FlowElement step, List<IData> references, Set<String> callers) {
        if (step instanceof FlowInvoke) {
            String called = (String) step.get("service");
            BaseService service = Namespace.getService(NSName.create(called));
            IData reference = IDataFactory.create(new Object[][] {
                {"name", service == null ? called : service.getPackageName() + "/" + called},
                {"type", service == null ? new NSServiceType("unknown") : service.getServiceType()}});
            IData beneath = referenced(NSName.create(called), callers);
            if (beneath != null) {
                IDataUtil.put(reference.getCursor(), "reference", IDataUtil.get(beneath.getCursor(), "reference"));
            }
            references.add(reference);
        }
        for (FlowElement node : step.getNodes()) {
            collect(node, references, callers);
        }
    }
}
