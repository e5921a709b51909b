package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.fails;
import static iw.test.agent.Agent.message;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Turns recording on for sample services, calls them, and reads the recorded runs back through
 * testrun:list and testrun:get. Before each test, settings resets the sample interval, storage
 * location and both signature modes, since tests here change them; after each test, removeAll
 * drops every recording config and then every recorded service, so counts start at zero. listed
 * finds one service's entry in the list, and run fetches one of its runs by position.
 */
class RecordTest {
    private static final String WELCOME = "acme.sample:welcome";
    private static final String GREET = "acme.sample:greet";
    private static final String ON = "iw.test.agent.record_:on";

    @BeforeEach
    void settings() throws Exception {
        // A zero interval records every call; sampleIntervalSkipsRepeatedInvocations raises it to
        // see calls skipped.
        call("iw.test.agent.config:set", "record.sample.interval.ms", "0", "record.storage.location", "pipeline",
            "record.services.use.service.signature", "true", "record.stubs.use.service.signature", "true");
    }

    @AfterEach
    void removeAll() throws Exception {
        // The configs go first, so no recording runs while the stored services are being removed.
        call("iw.test.agent.record_:removeAll");
        for (String service : call("iw.test.agent.manage.service:list").getAsStringArray("service-names")) {
            call("iw.test.agent.manage.service:remove", "service-name", service);
        }
    }

    /** The recorded service of testrun:list by name. */
    private static IDataMap listed(String service) throws Exception {
        // Null when the service has no entry, which makes the callers' next get throw
        // NullPointerException.
        return Agent.find(call("iw.test.agent.manage.testrun:list").getAsIDataArray("services"), "name", service);
    }

    private static IDataMap run(String service, int index) throws Exception {
        // index counts runs in listed order, oldest first; the id found there is fetched with
        // testrun:get and its service-run returned.
        String id = new IDataMap(listed(service).getAsIDataArray("runs")[index]).getAsString("id");
        return new IDataMap(call("iw.test.agent.manage.testrun:get", "service-name", service, "service-run-id", id).getAsIData("service-run"));
    }

    @Test
    void recordsEachRunWithItsStubInstances() throws Exception {
        call(ON, "service", WELCOME, "stubs", new String[] {GREET});
        call(WELCOME, "name", "Ann");
        Thread.sleep(20); // runs are listed oldest first, by time
        call(WELCOME, "name", "Bob");

        IDataMap service = listed(WELCOME);
        // Two calls give count 2; the entry also shows the recording is active, its package, and
        // greet as its one stub.
        assertEquals(2, service.get("count"));
        assertEquals(true, service.get("active"));
        assertEquals("IwTestAgentSamples", service.get("package"));
        assertArrayEquals(new String[] {GREET}, service.getAsStringArray("stubs"));

        IDataMap run = run(WELCOME, 0);
        // Run ids are 32 characters long.
        assertEquals(32, run.getAsString("id").length());
        assertEquals("Ann", new IDataMap(run.getAsIData("input")).get("name"));
        assertEquals("Hello, Ann!", new IDataMap(run.getAsIData("output")).get("message"));
        // Each recorded stub holds its service and one instance per call, with the input greet got
        // and the output it gave during that run.
        IDataMap stub = new IDataMap(run.getAsIDataArray("stubs")[0]);
        assertEquals(GREET, stub.get("service"));
        IDataMap instance = new IDataMap(stub.getAsIDataArray("instances")[0]);
        assertEquals("Ann", new IDataMap(instance.getAsIData("input")).get("name"));
        assertEquals("Hello, Ann", new IDataMap(instance.getAsIData("output")).get("greeting"));
        // Makes a notes folder inside greet's stub directory of the run; the count staying 1 shows
        // that folder is not read as another instance.
        new File(record_.getStubDirectory(WELCOME, run.getAsString("id")), "acme.sample.greet/notes").mkdirs();
        assertEquals(1, new IDataMap(run(WELCOME, 0).getAsIDataArray("stubs")[0]).getAsIDataArray("instances").length);
        // The second run, index 1, is Bob's call, which the sleep keeps after Ann's in time.
        assertEquals("Bob", new IDataMap(run(WELCOME, 1).getAsIData("input")).get("name"));
    }

    @Test
    void signatureModeKeepsTheSignatureFieldsAndTheOtherModeTheWholePipeline() throws Exception {
        // The first call is recorded in signature mode, so extra, which welcome's signature lacks,
        // is dropped from the input.
        call(ON, "service", WELCOME);
        call(WELCOME, "name", "Ann", "extra", "x");
        Thread.sleep(20);
        call("iw.test.agent.config:set", "record.services.use.service.signature", "false");
        call(WELCOME, "name", "Ann", "extra", "x");
        assertFalse(new IDataMap(run(WELCOME, 0).getAsIData("input")).containsKey("extra"));
        // After the switch the second run keeps the whole pipeline, so extra is still there in its
        // output.
        assertEquals("x", new IDataMap(run(WELCOME, 1).getAsIData("output")).get("extra"));
    }

    @Test
    void failureIsRecordedAsError() throws Exception {
        call(ON, "service", "acme.sample:fail");
        fails("acme.sample:fail");
        // A failed run keeps an error document with the exception's class name and message instead
        // of an output.
        IDataMap error = new IDataMap(run("acme.sample:fail", 0).getAsIData("error"));
        assertEquals(ServiceException.class.getName(), error.get("class-name"));
        assertEquals("failed on purpose", error.get("message"));
    }

    @Test
    void sampleIntervalSkipsRepeatedInvocations() throws Exception {
        call(ON, "service", GREET);
        call(GREET, "name", "Ann");
        // With a 60 second interval Bob's call comes within it after Ann's and is not recorded.
        call("iw.test.agent.config:set", "record.sample.interval.ms", "60000");
        call(GREET, "name", "Bob");
        assertEquals(1, listed(GREET).get("count"));
    }

    @Test
    void aRunEndingAfterAnotherRunOfTheServiceKeepsItsOutput() throws Exception {
        call(ON, "service", GREET);
        BaseService greet = Namespace.getService(NSName.create(GREET));
        String id = "0123456789abcdef0123456789abcdef";
        // Starts run id by hand, then lets another thread call greet to completion before this run
        // ends.
        record_.recordService(greet, "start", id, Agent.doc("name", "Ann"));
        Thread other = new Thread(() -> assertDoesNotThrow(() -> call(GREET, "name", "Bob")));
        other.start();
        other.join();
        call("iw.test.agent.config:set", "record.sample.interval.ms", "60000");
        // The interval is raised first, yet the success is still stored: an end that belongs to a
        // started run is kept, so the count is 2 and run id has Ann's output.
        record_.recordService(greet, "success", id, Agent.doc("name", "Ann", "greeting", "Hello, Ann"));
        assertEquals(2, listed(GREET).get("count"));
        IDataMap run = new IDataMap(call("iw.test.agent.manage.testrun:get", "service-name", GREET, "service-run-id", id).getAsIData("service-run"));
        assertEquals("Hello, Ann", new IDataMap(run.getAsIData("output")).get("greeting"));
    }

    @Test
    void listOffAndRemoveAllChangeWhatIsRecorded() throws Exception {
        call(ON, "service", WELCOME, "stubs", new String[] {GREET});
        call(ON, "service", GREET);
        assertEquals(2, call("iw.test.agent.record_:list").getAsIDataArray("recordingConfig").length);
        // off answers rc20 naming the service and leaves welcome's config in place.
        assertEquals(message("rc20", GREET), call("iw.test.agent.record_:off", "service", GREET).get("$message"));
        IDataMap config = new IDataMap(call("iw.test.agent.record_:list").getAsIDataArray("recordingConfig")[0]);
        assertEquals(WELCOME, config.get("service"));
        IDataMap pending = listed(WELCOME);
        // welcome is listed with count 0 as soon as its recording is on, before any call.
        assertEquals(0, pending.get("count"));
        call("iw.test.agent.record_:removeAll");
        assertEquals(0, call("iw.test.agent.record_:list").getAsIDataArray("recordingConfig").length);
        call(WELCOME, "name", "Ann");
        // After removeAll a call to welcome is no longer recorded.
        assertEquals(0, listed(WELCOME).get("count"));
    }

    @Test
    void disableStopsRecordingAndShutdownDropsTheProcessor() throws Exception {
        call(ON, "service", GREET);
        // disable answers rc27 and records nothing until enable turns recording back on.
        assertEquals(message("rc27"), call("iw.test.agent.record_:disable").get("$message"));
        call(GREET, "name", "Ann");
        assertEquals(0, listed(GREET).get("count"));
        assertEquals("true", call("iw.test.agent.record_:enable").get("enabled"));
        call(GREET, "name", "Ann");
        assertEquals(1, listed(GREET).get("count"));

        // shutdown answers rc22, stops the processor and drops the configs; a second shutdown
        // answers rc23, and startup answers rc24 then rc25 when repeated.
        assertEquals(message("rc22"), call("iw.test.agent.record_:shutdown").get("$message"));
        assertEquals("false", call("iw.test.agent.record_:status").get("running"));
        assertEquals(0, call("iw.test.agent.record_:list").getAsIDataArray("recordingConfig").length);
        assertEquals(message("rc23"), call("iw.test.agent.record_:shutdown").get("$message"));
        assertEquals(message("rc24"), call("iw.test.agent.record_:startup").get("$message"));
        assertEquals(message("rc25"), call("iw.test.agent.record_:startup").get("$message"));
    }

    @Test
    void recordedServicesAndRunsAreListedAndRemoved() throws Exception {
        call(ON, "service", GREET);
        call(GREET, "name", "Ann");
        call(GREET, "name", "Bob");
        IDataMap services = call("iw.test.agent.manage.service:list");
        assertTrue(Arrays.asList(services.getAsStringArray("service-names")).contains(GREET));

        String id = run(GREET, 0).getAsString("id");
        // A run id holding a path part is refused with an Invalid run message before anything is
        // removed.
        assertTrue(fails("iw.test.agent.manage.testrun:remove", "service-name", GREET, "service-run-id", "../x").getMessage().startsWith("Invalid run"));
        call("iw.test.agent.manage.testrun:remove", "service-name", GREET, "service-run-id", id);
        assertEquals(1, listed(GREET).get("count"));
        // Without a run id, remove deletes every run of the service together with its folder under
        // pipeline.
        call("iw.test.agent.manage.testrun:remove", "service-name", GREET);
        assertFalse(new File("pipeline/acme.sample.greet").exists());

        call(ON, "service", GREET);
        call(GREET, "name", "Ann");
        call("iw.test.agent.manage.service:remove", "service-name", GREET);
        assertFalse(Arrays.asList(call("iw.test.agent.manage.service:list").getAsStringArray("service-names")).contains(GREET));
        // Removing a service that is already gone fails with a Could not delete message.
        assertTrue(fails("iw.test.agent.manage.service:remove", "service-name", GREET).getMessage().startsWith("Could not delete"));

        // A run folder for a service the namespace doesn't know is still read, and its package
        // comes back empty.
        new File(record_.getStubDirectory("acme.gone:svc", id)).mkdirs();
        IDataMap gone = new IDataMap(call("iw.test.agent.manage.testrun:get", "service-name", "acme.gone:svc", "service-run-id", id).getAsIData("service-run"));
        assertEquals("", gone.get("package"));
    }

    @Test
    void invalidRecordingsAndRunsAreRefused() throws Exception {
        // An unknown service gives rc1 and an unknown stub rc2; with storage set to missing, rc3
        // names both service and location; none of these leaves a config behind.
        assertEquals(message("rc1", "no.such:service"), fails(ON, "service", "no.such:service").getMessage());
        assertEquals(message("rc2", "no.such:stub"), fails(ON, "service", GREET, "stubs", new String[] {"no.such:stub"}).getMessage());
        call("iw.test.agent.config:set", "record.storage.location", "missing");
        assertEquals(message("rc3", GREET, "missing"), fails(ON, "service", GREET).getMessage());
        assertEquals(0, call("iw.test.agent.record_:list").getAsIDataArray("recordingConfig").length);

        String get = "iw.test.agent.manage.testrun:get";
        // testrun:get needs both names, each refused by its own message, and an unknown run id
        // fails with No recorded test case found.
        assertEquals("'service-name' is a required parameter", fails(get, "service-run-id", "x").getMessage());
        assertEquals("'service-run-id' is a required parameter", fails(get, "service-name", GREET).getMessage());
        assertTrue(fails(get, "service-name", GREET, "service-run-id", "x").getMessage().startsWith("No recorded test case found"));
    }
}
