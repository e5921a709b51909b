package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.callIn;
import static iw.test.agent.Agent.doc;
import static iw.test.agent.Agent.fails;
import static iw.test.agent.Agent.message;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.util.ServerException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Stubs greet and other sample services with pipeline, service, exception and dynamic stubs, in
 * session, user and server scope, and checks what calls return. greet(null) calls through the
 * server's own session and greet(session) through another one, which is how scopes are told apart.
 * The AfterEach removeAll clears every stub so later tests reach the real services.
 */
class StubTest {
    private static final String GREET = "acme.sample:greet";
    private static final String ON = "iw.test.agent.stub:on";

    @AfterEach
    void removeAll() throws Exception {
        call("iw.test.agent.stub:removeAll");
    }

    private static Object greet(Session session) throws Exception {
        return session == null ? call(GREET, "name", "Ann").get("greeting") : callIn(session, GREET, "name", "Ann").get("greeting");
    }

    /**
     * Builds a pipeline stub whose data becomes the output, here a single greeting.
     */
    private static IData pipelineStub(String greeting) {
        return doc("type", "pipeline", "data", doc("greeting", greeting));
    }

    @Test
    void pipelineStubReplacesTheOutputUntilItIsOff() throws Exception {
        // Without a scope, on stubs for the calling session only, as
        // scopesReachTheirSessionsUsersOrEveryone shows.
        call(ON, "service", GREET, "stub", pipelineStub("stubbed"));
        assertEquals("stubbed", greet(null));
        // off names the service as service-to-stub, not as service like on does.
        call("iw.test.agent.stub:off", "service-to-stub", GREET);
        assertEquals("Hello, Ann", greet(null));
    }

    @Test
    void serviceStubRunsTheReplacementWithItsDataAndReachesTheOriginal() throws Exception {
        // shout runs with the stub's data, name Bob, and its own call to greet gets through to the
        // real greet, giving HELLO, BOB rather than looping into the stub.
        call(ON, "service", GREET, "stub", doc("type", "service", "service", "acme.sample:shout", "data", doc("name", "Bob")));
        assertEquals("HELLO, BOB", greet(null));
    }

    @Test
    void exceptionStubFailsTheCall() throws Exception {
        call(ON, "service", GREET, "stub", doc("type", "exception",
            "exception", doc("class-name", "java.lang.IllegalStateException", "message", "stubbed failure")));
        // A plain IllegalStateException reaches the caller as a ServerException carrying its
        // message, while an ISRuntimeException is thrown as itself.
        Exception wrapped = fails(GREET);
        assertEquals(ServerException.class, wrapped.getClass());
        assertEquals("stubbed failure", wrapped.getMessage());

        call(ON, "service", GREET, "stub", doc("type", "exception",
            "exception", doc("class-name", ISRuntimeException.class.getName(), "message", "as it is")));
        assertEquals(ISRuntimeException.class, fails(GREET).getClass());
    }

    @Test
    void dynamicStubAnswersWithTheFirstMatchingEntry() throws Exception {
        IData entries = doc(
            "ann", doc("input", doc("name", "Ann"), "output", doc("greeting", "Hi Ann")),
            "b", doc("input", doc("name", "/B.*/"), "output", doc("greeting", "Hi B")),
            "eve", doc("input", doc("name", "Eve"), "error", doc("class-name", ServiceException.class.getName(), "message", "not Eve")));
        call(ON, "service", GREET, "stub", doc("type", "dynamic", "data", doc("$dynamic-stub-data", entries)));
        assertEquals("Hi Ann", greet(null));
        assertEquals("Hi B", call(GREET, "name", "Bob").get("greeting"));
        Exception error = fails(GREET, "name", "Eve");
        assertEquals(ServiceException.class, error.getClass());
        assertEquals("not Eve", error.getMessage());
        assertEquals(message("st8"), fails(GREET, "name", "Zed").getMessage());
    }

    @Test
    void dynamicStubEntriesWithNullsAndEscapedPatternsMatchOnEveryCall() throws Exception {
        // The nick entry comes first, yet the escaped entry answers; a backslash before the
        // slashes makes /x/ and /y/ plain text, matched inside arrays and tables too.
        IData entries = doc(
            "nick", doc("input", doc("name", "Ann", "nick", null), "output", doc("greeting", "Hi nick")),
            "escaped", doc("input", doc("tags", new String[] {"\\/x/"}, "table", new String[][] {{"\\/y/"}}),
                "output", doc("greeting", "Hi escaped")));
        call(ON, "service", GREET, "stub", doc("type", "dynamic", "data", doc("$dynamic-stub-data", entries)));
        // Two rounds check that a repeat call gets the same answer as the first.
        for (int i = 0; i < 2; i++) {
            assertEquals("Hi escaped", call(GREET, "name", "Ann", "tags", new String[] {"/x/"}, "table", new String[][] {{"/y/"}}).get("greeting"));
        }
    }

    @Test
    void scopesReachTheirSessionsUsersOrEveryone() throws Exception {
        // call's session belongs to Administrator, so sameUser shares its user but not its
        // session, and otherUser shares neither.
        Session sameUser = SessionManager.create().createSession(new User("Administrator"));
        Session otherUser = SessionManager.create().createSession(new User("guest"));

        call(ON, "service", GREET, "stub", pipelineStub("session"));
        assertEquals("session", greet(null));
        // A session stub reaches only the session that set it.
        assertEquals("Hello, Ann", greet(sameUser));

        call(ON, "service", GREET, "scope", "user", "stub", pipelineStub("user"));
        assertEquals("user", greet(sameUser));
        assertEquals("Hello, Ann", greet(otherUser));

        call(ON, "service", GREET, "scope", "server", "stub", pipelineStub("server"));
        assertEquals("server", greet(otherUser));
        // For its own session the session stub still answers before the later server stub.
        assertEquals("session", greet(null));
    }

    @Test
    void listOffAndRemoveAllWorkPerScope() throws Exception {
        Session other = SessionManager.create().createSession(new User("Administrator"));
        // This stub lives in the other session, so this session's list shows only its own session
        // stub.
        callIn(other, ON, "service", "acme.sample:welcome", "stub", pipelineStub("other"));
        call(ON, "service", GREET, "stub", pipelineStub("session"));
        call(ON, "service", "acme.sample:shout", "scope", "user", "stub", pipelineStub("user"));
        call(ON, "service", "acme.sample:fail", "scope", "server", "stub", pipelineStub("server"));

        IDataMap list = new IDataMap(call("iw.test.agent.stub:list").getAsIData("stubbedServices"));
        assertArrayEquals(new String[] {GREET}, list.getAsStringArray("session"));
        assertArrayEquals(new String[] {"acme.sample:shout"}, list.getAsStringArray("user"));
        assertArrayEquals(new String[] {"acme.sample:fail"}, list.getAsStringArray("server"));

        call("iw.test.agent.stub:off", "service-to-stub", "acme.sample:fail", "scope", "server");
        list = new IDataMap(call("iw.test.agent.stub:list").getAsIData("stubbedServices"));
        // After off, server lists an empty array, while after removeAll session has no entry at
        // all.
        assertEquals(0, list.getAsStringArray("server").length);

        call("iw.test.agent.stub:removeAll");
        list = new IDataMap(call("iw.test.agent.stub:list").getAsIData("stubbedServices"));
        assertNull(list.get("session"));
        // removeAll also clears the stub set in the other session, so welcome gets the real
        // greeting.
        assertEquals("Hello, Ann!", callIn(other, "acme.sample:welcome", "name", "Ann").get("message"));
    }

    @Test
    void disableLetsCallsThroughAndEnableStubsAgain() throws Exception {
        call(ON, "service", GREET, "stub", pipelineStub("stubbed"));
        // disable answers st41 and keeps the processor running, letting calls through until
        // enable; status then answers st40.
        IDataMap status = call("iw.test.agent.stub:disable");
        assertEquals("false", status.get("enabled"));
        assertEquals("true", status.get("running"));
        assertEquals(message("st41"), status.get("$message"));
        assertEquals("Hello, Ann", greet(null));
        assertEquals("true", call("iw.test.agent.stub:enable").get("enabled"));
        assertEquals("stubbed", greet(null));
        assertEquals(message("st40"), call("iw.test.agent.stub:status").get("$message"));
    }

    @Test
    void shutdownRemovesTheProcessorAndItsStubsAndStartupRegistersItAgain() throws Exception {
        call(ON, "service", GREET, "scope", "server", "stub", pipelineStub("stubbed"));
        // shutdown drops even the server-scope stub, so after startup greet stays real until a new
        // stub is set; a second shutdown answers st39 and a second startup st37.
        assertEquals(message("st38"), call("iw.test.agent.stub:shutdown").get("$message"));
        assertEquals("false", call("iw.test.agent.stub:status").get("running"));
        assertEquals("Hello, Ann", greet(null));
        assertEquals(message("st39"), call("iw.test.agent.stub:shutdown").get("$message"));

        assertEquals(message("st36"), call("iw.test.agent.stub:startup").get("$message"));
        assertEquals(message("st37"), call("iw.test.agent.stub:startup").get("$message"));
        assertEquals("Hello, Ann", greet(null));
        call(ON, "service", GREET, "stub", pipelineStub("stubbed"));
        assertEquals("stubbed", greet(null));
    }

    @Test
    void invalidStubsAreRefusedWithTheirMessages() throws Exception {
        // No service gives st1, no stub st2, an unknown type st20, an unknown scope st19; a known
        // type without its own field gives st3, st4 or st5 naming the service, and a class that
        // can't be loaded gives st10 with ClassNotFoundException.
        assertEquals(message("st1"), fails(ON, "stub", pipelineStub("x")).getMessage());
        assertEquals(message("st2"), fails(ON, "service", GREET).getMessage());
        assertEquals(message("st20", "mock"), fails(ON, "service", GREET, "stub", doc("type", "mock")).getMessage());
        assertEquals(message("st19", "galaxy"), fails(ON, "service", GREET, "scope", "galaxy", "stub", pipelineStub("x")).getMessage());
        assertEquals(message("st3", GREET), fails(ON, "service", GREET, "stub", doc("type", "service")).getMessage());
        assertEquals(message("st4", GREET), fails(ON, "service", GREET, "stub", doc("type", "pipeline")).getMessage());
        assertEquals(message("st5", GREET), fails(ON, "service", GREET, "stub", doc("type", "exception")).getMessage());
        assertEquals(message("st10", "java.lang.ClassNotFoundException", "no.Such"),
            fails(ON, "service", GREET, "stub", doc("type", "exception", "exception", doc("class-name", "no.Such"))).getMessage());

        // A dynamic stub is accepted without data; the problem shows only on a call: st30 when
        // data is missing, st32 when data lacks $dynamic-stub-data.
        call(ON, "service", GREET, "stub", doc("type", "dynamic"));
        assertEquals(message("st30", GREET), fails(GREET).getMessage());
        call(ON, "service", GREET, "stub", doc("type", "dynamic", "data", doc("entries", doc())));
        assertEquals(message("st32", "$dynamic-stub-data"), fails(GREET).getMessage());
    }
}
