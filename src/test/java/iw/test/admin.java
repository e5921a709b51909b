package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/** A central test server's info service, which config.validateAlias asks for its instance key. */
public final class admin {
    /**
     * Tests pass this as central-instance-key to make the central alias check succeed.
     */
    public static final String INSTANCE_KEY = "central-instance";

    public static final void info(IData pipeline) {
        // The key sits under product as instance-key.
        new IDataMap(pipeline).put("product", IDataFactory.create(new Object[][] {{"instance-key", INSTANCE_KEY}}));
    }
}
