package acme;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The services of the sample package that the tests stub, record and watch. */
public final class sample {
    /** What capture was called with. */
    public static final BlockingQueue<IData> captured = new LinkedBlockingQueue<>();

    /**
     * Sets greeting to "Hello, " plus name, so name Ann gives "Hello, Ann".
     */
    public static final void greet(IData pipeline) {
        IDataMap map = new IDataMap(pipeline);
        map.put("greeting", "Hello, " + map.getAsString("name"));
    }

    /** Calls greet. */
    public static final void welcome(IData pipeline) throws Exception {
        IDataMap map = new IDataMap(pipeline);
        // greet gets a pipeline of its own holding only name, so nothing else from the caller
        // reaches it.
        IDataMap greet = new IDataMap();
        greet.put("name", map.get("name"));
        // The "!" is added to greet's output, so a stubbed greeting "stubbed" gives "stubbed!".
        map.put("message", new IDataMap(Service.doInvoke(NSName.create("acme.sample:greet"), greet.getIData())).get("greeting") + "!");
    }

    /** Calls greet and shouts its greeting: a replacement of greet that reaches the original. */
    public static final void shout(IData pipeline) throws Exception {
        // Passes the caller's own pipeline, so values a stub puts there (name Bob) reach greet.
        // "Hello, Bob" becomes "HELLO, BOB".
        IDataMap map = new IDataMap(Service.doInvoke(NSName.create("acme.sample:greet"), pipeline));
        map.put("greeting", map.getAsString("greeting").toUpperCase());
    }

    public static final void fail(IData pipeline) throws ServiceException {
        throw new ServiceException("failed on purpose");
    }

    /** Keeps the pipeline it gets, and prints it. */
    public static final void capture(IData pipeline) throws IOException {
        // A deep copy is queued, so later changes to the pipeline leave what the queue holds
        // unchanged.
        captured.add(IDataUtil.deepClone(pipeline));
        System.out.println("capture got:");
        new IDataXMLCoder().encode(System.out, pipeline);
    }
}
