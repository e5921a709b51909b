package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.log;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Drives the logging services and reads logs/iw-test-agent.log to see what reached it: log writes
 * a line, setLevel changes one named logger, and shutdown with setup takes logging down and brings
 * it back.
 */
class LoggingTest {
    private static final String LOG = "iw.test.agent.logging:log";

    @Test
    void logWritesALineToTheLogFile() throws Exception {
        String message = "line " + UUID.randomUUID();
        call(LOG, "logger", "iw.test.agent.test", "level", "INFO", "message", message);
        // The expected line shows the layout: level padded to five characters, thread, logger
        // name, then the message.
        assertTrue(log().contains("INFO  [main] iw.test.agent.test - " + message));
        // Without a level the line is still written at INFO.
        call(LOG, "logger", "iw.test.agent.test", "message", "no level " + message);
        assertTrue(log().contains("INFO  [main] iw.test.agent.test - no level " + message));
    }

    @Test
    void setLevelLetsDebugLinesThrough() throws Exception {
        String before = "before " + UUID.randomUUID();
        String after = "after " + UUID.randomUUID();
        // Before setLevel the levels logger drops DEBUG lines, so the first message never reaches
        // the file.
        call(LOG, "logger", "iw.test.agent.levels", "level", "DEBUG", "message", before);
        call("iw.test.agent.logging:setLevel", "logger", "iw.test.agent.levels", "level", "DEBUG");
        call(LOG, "logger", "iw.test.agent.levels", "level", "DEBUG", "message", after);
        assertFalse(log().contains(before));
        assertTrue(log().contains(after));
    }

    @Test
    void shutdownStopsLoggingUntilSetupRunsAgain() throws Exception {
        String message = "again " + UUID.randomUUID();
        call("iw.test.agent.logging:shutdown");
        try {
            // While logging is shut down, log throws NullPointerException; setup runs in finally
            // so a failing assert can't leave logging off for the tests after it.
            assertThrows(NullPointerException.class, () -> call(LOG, "message", "lost", "level", "INFO"));
        } finally {
            call("iw.test.agent.logging:setup");
        }
        call(LOG, "message", message, "level", "INFO");
        assertTrue(log().contains(message));
    }
}
