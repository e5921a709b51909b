package iw.test.agent;

import static iw.test.agent.Agent.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks the namespace services: listPackages, listServices with its filters, and
 * getReferencedServices on a Java service, a flow of the sample package and a generated notifier
 * flow. names turns each document array into a list of one field's values in array order, so the
 * asserts compare both contents and order.
 */
class NamespaceTest {
    private static List<String> names(IData[] docs, String key) {
        List<String> names = new ArrayList<>();
        for (IData doc : docs) {
            names.add(new IDataMap(doc).getAsString(key));
        }
        return names;
    }

    private static List<String> services(Object... input) throws Exception {
        // Each listed service is a document whose nsname field holds the full service name.
        return names(call("iw.test.agent.manage.ns:listServices", input).getAsIDataArray("services"), "nsname");
    }

    @Test
    void listPackagesGivesNameEnabledAndSystemPackage() throws Exception {
        IData[] packages = call("iw.test.agent.manage.ns:listPackages").getAsIDataArray("packages");
        // Packages come in name order; WmPublic and WmRoot are marked as system packages and all
        // four are enabled.
        assertEquals(List.of("IwTestAgent", "IwTestAgentSamples", "WmPublic", "WmRoot"), names(packages, "name"));
        assertEquals(List.of("false", "false", "true", "true"), names(packages, "system-package"));
        assertEquals(List.of("true", "true", "true", "true"), names(packages, "enabled"));
    }

    @Test
    void listServicesFiltersByNamePartAndPackage() throws Exception {
        // GREE finds greet, so the name part is matched without regard to case.
        assertEquals(List.of("acme.sample:greet"), services("serviceNamePart", "GREE"));
        assertEquals(List.of("acme.flows:line", "acme.flows:order", "acme.sample:capture", "acme.sample:describe",
            "acme.sample:fail", "acme.sample:greet", "acme.sample:shout", "acme.sample:welcome", "iw.test.admin:info"),
            services("package", "IwTestAgentSamples"));
        assertEquals(List.of("acme.sample:shout"), services("package", "IwTestAgentSamples", "serviceNamePart", "sh"));
        // A one-letter part, no filter at all and the part server each give an empty list, while
        // remote finds pub.remote:invoke.
        assertEquals(List.of(), services("serviceNamePart", "g"));
        assertEquals(List.of(), services());
        assertEquals(List.of(), services("serviceNamePart", "server"));
        assertEquals(List.of("pub.remote:invoke"), services("serviceNamePart", "remote"));
    }

    @Test
    void javaServiceReferencesNothing() throws Exception {
        // Though welcome invokes greet from its Java code, both lists come back empty.
        IDataMap references = call("iw.test.agent.manage.ns:getReferencedServices", "service-name", "acme.sample:welcome");
        assertEquals(0, references.getAsIDataArray("references").length);
        assertEquals(0, references.getAsIDataArray("filtered-references").length);
    }

    @Test
    void flowServiceReferencesAreUniqueAndFiltered() throws Exception {
        IDataMap references = call("iw.test.agent.manage.ns:getReferencedServices", "service-name", "acme.flows:order");
        IData[] unique = references.getAsIDataArray("references");
        // references holds each called service once, in order of first call, with its package and
        // type.
        assertEquals(List.of("acme.sample:greet", "acme.flows:line", "acme.sample:shout"), names(unique, "name"));
        assertEquals(List.of("IwTestAgentSamples", "IwTestAgentSamples", "IwTestAgentSamples"), names(unique, "package"));
        assertEquals(List.of("java", "flow", "java"), names(unique, "type"));
        IData[] tree = references.getAsIDataArray("filtered-references");
        // filtered-references keeps every call, so greet appears twice, and nests under line the
        // services that line calls in turn.
        assertEquals(List.of("acme.sample:greet", "acme.sample:greet", "acme.flows:line"), names(tree, "service"));
        IData[] beneath = new IDataMap(tree[2]).getAsIDataArray("references");
        assertEquals(List.of("acme.sample:shout"), names(beneath, "service"));
        assertEquals(List.of("java"), names(beneath, "type"));
    }

    @Test
    void notifierFlowCallsAServiceOfNoKnownPackage() throws Exception {
        // create without input makes a notifier flow whose one reference is pub.sync:notify,
        // reported with package and type unknown; removeAll runs in finally so the generated
        // service goes away even when an assert fails.
        String service = call("iw.test.agent.notifier:create").getAsString("service");
        try {
            IDataMap references = call("iw.test.agent.manage.ns:getReferencedServices", "service-name", service);
            IDataMap flat = new IDataMap(references.getAsIDataArray("references")[0]);
            assertEquals("pub.sync:notify", flat.get("name"));
            assertEquals("unknown", flat.get("package"));
            IDataMap filtered = new IDataMap(references.getAsIDataArray("filtered-references")[0]);
            assertEquals("pub.sync:notify", filtered.get("service"));
            assertEquals("unknown", filtered.get("type"));
        } finally {
            call("iw.test.agent.notifier:removeAll");
        }
    }
}
