/*
 * Starts the server once, when the class is first used, and gives the tests short helpers around
 * it. doc builds a pipeline from key and value pairs, which call runs in the server's own session
 * and callIn runs in a given session, each wrapping the result in an IDataMap. fails expects a
 * call to throw, find picks one document out of an array, message formats a message text by id,
 * and log reads the whole agent log file.
 */
package iw.test.agent;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the server started once, with the package and the sample package loaded. */
final class Agent {
    static {
        // The aliases are set before Server.start so the starting server sees them; a failed start
        // becomes an IllegalStateException, which fails the class's initialization and with it
        // every test that uses these helpers.
        System.setProperty("remote.aliases", "central,devlocal");
        try {
            Server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the arguments as key, value, key, value: each key must be a String, and an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    static IData doc(Object... keysAndValues) {
        IData doc = IDataFactory.create();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            IDataUtil.put(doc.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return doc;
    }

    /** Invokes a service in the server's session. */
    static IDataMap call(String service, Object... keysAndValues) throws Exception {
        return new IDataMap(Server.invoke(service, doc(keysAndValues)));
    }

    /** Invokes a service in another session. */
    static IDataMap callIn(Session session, String service, Object... keysAndValues) throws Exception {
        return new IDataMap(Service.invokeAs(session, NSName.create(service), doc(keysAndValues)));
    }

    /**
     * Returns what the call threw, so tests can check its class and message; the test fails here
     * if the call returns normally.
     */
    static Exception fails(String service, Object... keysAndValues) {
        return assertThrows(Exception.class, () -> call(service, keysAndValues));
    }

    /** The document of the array whose key has that value, or null. */
    static IDataMap find(IData[] docs, String key, String value) {
        // Returns the first document that matches; a null value throws NullPointerException on the
        // first document.
        for (IData doc : docs) {
            if (value.equals(new IDataMap(doc).get(key))) {
                return new IDataMap(doc);
            }
        }
        return null;
    }

    static String message(String id, Object... values) {
        return String.format(logging.getMessage(id), values);
    }

    /**
     * The path is relative to the working directory, and the whole file is read on each call.
     */
    static String log() throws Exception {
        return Files.readString(Path.of("logs/iw-test-agent.log"));
    }
}
