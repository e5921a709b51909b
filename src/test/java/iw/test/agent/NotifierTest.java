package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.fails;
import static iw.test.agent.Agent.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Creates notifier services through notifier:create and checks the generated names, the service
 * each flow calls and the refusals. The AfterEach removeAll deletes every generated service, so
 * each test starts with none and a duplicate uuid from one test can't fail another.
 */
class NotifierTest {
    private static final String CREATE = "iw.test.agent.notifier:create";

    @AfterEach
    void removeAll() throws Exception {
        call("iw.test.agent.notifier:removeAll");
    }

    /**
     * Gives the first flat reference of the service's flow, which for a notifier is the service it
     * calls.
     */
    private static IDataMap reference(String service) throws Exception {
        return new IDataMap(call("iw.test.agent.manage.ns:getReferencedServices", "service-name", service).getAsIDataArray("references")[0]);
    }

    @Test
    void createRegistersALocalNotifierOnce() throws Exception {
        // The generated name is the uuid without its dash; creating the same uuid again fails with
        // a message starting like nt5.
        IDataMap created = call(CREATE, "uuid", "1234-abcd");
        assertEquals("1234-abcd", created.get("uuid"));
        assertEquals("iw.test.agent.notifier.generated:1234abcd", created.get("service"));
        assertEquals("IwTestAgent", created.get("package"));
        assertTrue(fails(CREATE, "uuid", "1234-abcd").getMessage().startsWith(message("nt5", "")));
    }

    @Test
    void removeAllDeletesEveryGeneratedService() throws Exception {
        // Without a uuid each create gets its own service, and removeAll returns the removed names
        // sorted.
        String first = call(CREATE).getAsString("service");
        String second = call(CREATE).getAsString("service");
        IDataMap removed = call("iw.test.agent.notifier:removeAll");
        assertEquals(Arrays.asList(first, second).stream().sorted().toList(), Arrays.asList(removed.getAsStringArray("removedServices")));
        assertEquals(0, call("iw.test.agent.manage.ns:listServices", "serviceNamePart", "generated").getAsIDataArray("services").length);
        // With nothing left removeAll answers nt9, and it still does after the generated folder
        // itself is removed from the namespace.
        assertEquals(message("nt9"), call("iw.test.agent.notifier:removeAll").get("$message"));
        Namespace.current().removeNode("iw.test.agent.notifier.generated");
        assertEquals(message("nt9"), call("iw.test.agent.notifier:removeAll").get("$message"));
    }

    @Test
    void remoteNotifierNeedsAValidCentralAlias() throws Exception {
        // An alias alone fails with nt10, a wrong instance key fails with nt5 wrapping ca11, and
        // the key admin.info reports gives a flow that calls pub.remote:invoke of WmPublic.
        assertEquals(message("nt10"), fails(CREATE, "$alias", "central").getMessage());
        assertEquals(message("nt5", message("ca11", "central")),
            fails(CREATE, "$alias", "central", "central-alias", "central", "central-instance-key", "another").getMessage());
        IDataMap created = call(CREATE, "$alias", "central", "central-alias", "central", "central-instance-key", iw.test.admin.INSTANCE_KEY);
        IDataMap reference = reference(created.getAsString("service"));
        assertEquals("pub.remote:invoke", reference.get("name"));
        assertEquals("WmPublic", reference.get("package"));
    }
}
