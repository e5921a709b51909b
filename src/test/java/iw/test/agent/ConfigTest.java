package iw.test.agent;

import static iw.test.agent.Agent.call;
import static iw.test.agent.Agent.log;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Drives config:get and config:set through the server and checks the values get returns, the file
 * config/iw-test-agent.cnf that set writes, and the log that the logger level filters. All tests
 * share one stored configuration, so a test that changes a value the others read puts it back at
 * its end.
 */
class ConfigTest {
    private static final String GET = "iw.test.agent.config:get";
    private static final String SET = "iw.test.agent.config:set";

    @Test
    void getReturnsSettingsVersionAliasesAndHost() throws Exception {
        IDataMap out = call(GET);
        assertEquals("30", out.get("logger.retention.days"));
        assertEquals("1.0", out.get("agent.version"));
        assertArrayEquals(new String[] {"central"}, out.getAsStringArray("system.aliases"));
        IDataMap host = new IDataMap(out.getAsIData("host"));
        assertEquals("5555", host.get("port"));
        assertEquals("http", host.get("protocol"));
        // Without a central-alias input, get adds no check result at all.
        assertFalse(out.containsKey("central.alias.valid"));
    }

    @Test
    void getChecksTheCentralAlias() throws Exception {
        // The check passes only when the given key equals the one admin.info reports; another key
        // fails with message ca11 naming the alias, and an alias outside remote.aliases fails with
        // a could not check message.
        IDataMap valid = call(GET, "central-alias", "central", "central-instance-key", iw.test.admin.INSTANCE_KEY);
        assertEquals("true", valid.get("central.alias.valid"));

        IDataMap otherKey = call(GET, "central-alias", "central", "central-instance-key", "another");
        assertEquals("false", otherKey.get("central.alias.valid"));
        assertEquals(Agent.message("ca11", "central"), otherKey.get("central.alias.message"));

        IDataMap unknown = call(GET, "central-alias", "nowhere");
        assertEquals("false", unknown.get("central.alias.valid"));
        assertTrue(unknown.getAsString("central.alias.message").startsWith("Could not check the central alias 'nowhere'"));
    }

    @Test
    void setStoresNumbersAndIgnoresOtherValues() throws Exception {
        call(SET, "record.sample.interval.ms", "1500", "logger.retention.days", "7");
        // Neither value is a whole number; the asserts show both are dropped and the numbers of
        // the first call stay stored.
        call(SET, "record.sample.interval.ms", "2s", "logger.retention.days", "a week");
        Properties stored = new Properties();
        try (InputStream is = new FileInputStream("config/iw-test-agent.cnf")) {
            stored.load(is);
        }
        assertEquals("1500", stored.getProperty("record.sample.interval.ms"));
        assertEquals("7", stored.getProperty("logger.retention.days"));
        assertEquals("1500", call(GET).get("record.sample.interval.ms"));
        // Puts retention back to 30, which getReturnsSettingsVersionAliasesAndHost expects, since
        // the stored file outlives this test.
        call(SET, "logger.retention.days", "30");
    }

    @Test
    void setAppliesTheLoggerLevel() throws Exception {
        // Random suffixes keep these lines apart from lines that earlier runs left in the same log
        // file.
        String hidden = "hidden " + UUID.randomUUID();
        String shown = "shown " + UUID.randomUUID();
        call(SET, "logger.level", "warn");
        call("iw.test.agent.logging:log", "level", "INFO", "message", hidden);
        call(SET, "logger.level", "info");
        call("iw.test.agent.logging:log", "level", "INFO", "message", shown);
        // The INFO line logged while the level was warn is missing, the one logged after info is
        // present.
        assertFalse(log().contains(hidden));
        assertTrue(log().contains(shown));
    }
}
