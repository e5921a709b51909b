/*
 * Exercises the watch services, which call back a chosen service when another service starts, ends
 * or fails. Each test registers callbacks with watch:on for acme.sample services and runs them
 * through Agent.call. It then reads the inputs that reach sample.captured, a queue that it polls
 * with a timeout instead of assuming the callback has run by the time the watched call returns.
 * Registrations and the queue are shared across tests, so the cleanup after each test keeps one
 * test's callbacks from being read by the next.
 */
package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.fails;
import static iw.test.agent.Agent.log;
import static iw.test.agent.Agent.message;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import acme.sample;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WatchTest {
    private static final String GREET = "acme.sample:greet";
    /**
     * fail throws a ServiceException with the message "failed on purpose", which the error test
     * expects in the callback input.
     */
    private static final String FAIL = "acme.sample:fail";
    private static final String CAPTURE = "acme.sample:capture";
    private static final String ON = "iw.test.agent.watch:on";

    /**
     * Clears every registration and drains the queue, so a late callback from one test cannot
     * satisfy captured() in the next.
     */
    @AfterEach
    void removeAll() throws Exception {
        call("iw.test.agent.watch:removeAll");
        sample.captured.clear();
    }

    /** The next input that capture was called with, waited for up to five seconds. */
    private static IDataMap captured() throws Exception {
        // poll gives null on timeout, and the assertion turns that into a "no callback" failure.
        IData input = sample.captured.poll(5, TimeUnit.SECONDS);
        assertNotNull(input, "no callback");
        return new IDataMap(input);
    }

    private static void waitForLog(String text) throws Exception {
        // Polls the log up to 50 times at 100 ms, about five seconds, because the message may be
        // written after the call that caused it has returned.
        for (int i = 0; i < 50 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        // Checked once more after the loop so that a timeout fails and names the missing text.
        assertTrue(log().contains(text), text);
    }

    @Test
    void endCallbackGetsEmitterEventAndData() throws Exception {
        call(ON, "service", GREET, "event", "end", "callback", CAPTURE);
        call(GREET, "name", "Ann");
        IDataMap event = captured();
        assertEquals(GREET, event.get("emitter"));
        // A successful run reports its event as "success", not "end", and the service output
        // arrives under data: name Ann gives greeting "Hello, Ann".
        assertEquals("success", event.get("event"));
        assertEquals("Hello, Ann", new IDataMap(event.getAsIData("data")).get("greeting"));
    }

    @Test
    void errorCallbacksAndEndCallbacksGetTheException() throws Exception {
        call(ON, "service", FAIL, "event", "error", "callback", CAPTURE);
        // Both an error and an end callback are registered, so the one failure below must produce
        // two callbacks; each reports event "error" along with the exception class and message.
        call(ON, "service", FAIL, "event", "end", "callback", CAPTURE);
        fails(FAIL);
        for (int i = 0; i < 2; i++) {
            IDataMap event = captured();
            assertEquals("error", event.get("event"));
            assertEquals(ServiceException.class.getName(), event.get("exception"));
            assertEquals("failed on purpose", event.get("exceptionMessage"));
        }
    }

    @Test
    void wmiCallbacksGetTheEventAndTheQueryValues() throws Exception {
        // The wmi form names an alias and a service, with query values merged into the callback
        // input: k=v gives k "v", and flag, which has no value, is still present as a key.
        call(ON, "service", GREET, "event", "start", "callback", "wmi://local/invoke/" + CAPTURE + "?k=v&flag");
        call(GREET, "name", "Ann");
        IDataMap local = captured();
        assertEquals("v", local.get("k"));
        assertTrue(local.containsKey("flag"));
        assertEquals(GREET, local.get("emitter"));
        assertEquals("start", local.get("event"));
        assertEquals("Ann", new IDataMap(local.getAsIData("data")).get("name"));

        // The local callback is removed first; otherwise both would fire and the next poll could
        // return the local one instead of the one through central.
        call("iw.test.agent.watch:off", "service", GREET);
        call(ON, "service", GREET, "event", "start", "callback", "wmi://central/invoke/" + CAPTURE + "?via=central");
        call(GREET, "name", "Ann");
        IDataMap remote = captured();
        assertEquals("central", remote.get("via"));
        assertEquals(GREET, remote.get("emitter"));
    }

    @Test
    void malformedCallbacksAreLogged() throws Exception {
        // Each row holds a malformed callback and the log message expected for it: a path without
        // a verb, the verb call instead of invoke, and a query with two question marks.
        String[][] callbacks = {
            {"wmi://local/" + CAPTURE, message("wa28", 3)},
            {"wmi://local/call/" + CAPTURE, message("wa29", "invoke", "call")},
            {"wmi://local/invoke/" + CAPTURE + "?a=1?b=2", message("wa30", CAPTURE + "?a=1?b=2")}};
        for (String[] callback : callbacks) {
            call(ON, "service", GREET, "event", "start", "callback", callback[0]);
            // A valid callback sits beside the malformed one, showing that the watched service and
            // its other listeners still run.
            call(ON, "service", GREET, "event", "start", "callback", CAPTURE);
            call(GREET, "name", "Ann");
            assertEquals(GREET, captured().get("emitter"));
            // Removing the watch before waiting lets the next row start with no listeners on
            // greet.
            call("iw.test.agent.watch:off", "service", GREET);
            waitForLog(callback[1]);
        }
    }

    @Test
    void onRefusesUnsupportedEventsAndMissingNames() throws Exception {
        // fails returns the thrown exception, whose message is compared: an unsupported event, a
        // missing service and a missing callback are each refused.
        assertEquals(message("wa15", CAPTURE, "finish", GREET, "finish"),
            fails(ON, "service", GREET, "event", "finish", "callback", CAPTURE).getMessage());
        assertEquals(message("wa9"), fails(ON, "event", "end", "callback", CAPTURE).getMessage());
        assertEquals(message("wa12", "end", GREET), fails(ON, "service", GREET, "event", "end").getMessage());
    }

    @Test
    void offRemovesOneCallbackOneEventOrTheWholeService() throws Exception {
        call(ON, "service", GREET, "event", "start", "callback", CAPTURE);
        call(ON, "service", GREET, "event", "start", "callback", "acme.sample:shout");
        call(ON, "service", GREET, "event", "end", "callback", CAPTURE);
        call(ON, "service", FAIL, "event", "error", "callback", CAPTURE);
        // Four registrations on two services give two emitters, greet and fail.
        assertEquals(2, call("iw.test.agent.watch:list").getAsIDataArray("emitters").length);

        // Only shout is removed from start, leaving greet with start and end listeners that both
        // call capture alone.
        call("iw.test.agent.watch:off", "service", GREET, "event", "start", "callback", "acme.sample:shout");
        IDataMap greet = emitter(GREET);
        assertEquals(2, greet.getAsIDataArray("listeners").length);
        for (IData listener : greet.getAsIDataArray("listeners")) {
            assertArrayEquals(new String[] {CAPTURE}, new IDataMap(listener).getAsStringArray("services"));
        }
        // Removing the end event leaves start as greet's only listener.
        call("iw.test.agent.watch:off", "service", GREET, "event", "end");
        IDataMap listener = new IDataMap(emitter(GREET).getAsIDataArray("listeners")[0]);
        assertEquals("start", listener.get("when"));
        call("iw.test.agent.watch:off", "service", GREET);
        assertEquals(FAIL, new IDataMap(call("iw.test.agent.watch:list").getAsIDataArray("emitters")[0]).get("name"));
        // Removing fail's only event removes the emitter too, so the list becomes empty.
        call("iw.test.agent.watch:off", "service", FAIL, "event", "error");
        assertEquals(0, call("iw.test.agent.watch:list").getAsIDataArray("emitters").length);
        call(ON, "service", FAIL, "event", "error", "callback", CAPTURE);
        // removeAll clears registrations made after a watch has emptied out, too.
        call("iw.test.agent.watch:removeAll");
        assertEquals(0, call("iw.test.agent.watch:list").getAsIDataArray("emitters").length);
    }

    private static IDataMap emitter(String name) throws Exception {
        // Looks up the entry whose name matches in the emitters that list returns.
        return Agent.find(call("iw.test.agent.watch:list").getAsIDataArray("emitters"), "name", name);
    }

    @Test
    void statusEnableDisableStartupAndShutdown() throws Exception {
        call(ON, "service", GREET, "event", "end", "callback", CAPTURE);
        assertEquals(message("wa27"), call("iw.test.agent.watch:disable").get("$message"));
        call(GREET, "name", "Ada");
        // While disabled, the registration stays but no callback arrives within one second.
        assertNull(sample.captured.poll(1, TimeUnit.SECONDS), "callback while disabled");
        // enable returns the status, with enabled and running both "true".
        IDataMap status = call("iw.test.agent.watch:enable");
        assertEquals("true", status.get("enabled"));
        assertEquals("true", status.get("running"));
        assertEquals(message("wa26"), call("iw.test.agent.watch:status").get("$message"));
        call(GREET, "name", "Ada");
        assertEquals(GREET, captured().get("emitter"));

        assertEquals(message("wa3"), call("iw.test.agent.watch:shutdown").get("$message"));
        assertEquals("false", call("iw.test.agent.watch:status").get("running"));
        // Shutdown stops the watch and drops its registrations.
        assertEquals(0, call("iw.test.agent.watch:list").getAsIDataArray("emitters").length);
        // A second shutdown, and startup called twice in a row, each return a different message
        // from the first call.
        assertEquals(message("wa4"), call("iw.test.agent.watch:shutdown").get("$message"));
        assertEquals(message("wa1"), call("iw.test.agent.watch:startup").get("$message"));
        assertEquals(message("wa2"), call("iw.test.agent.watch:startup").get("$message"));
    }
}
