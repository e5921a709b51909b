/*
 * Keeps the package's Logback context and message table in static fields and offers static methods
 * over them. setup loads messages.properties and logback.xml and applies the configured level. log
 * and setLevel write to, or adjust, named loggers from pipeline values, and shutdown stops the
 * context. setup must run first, because getMessage, setLoggerLevel and writeLog read the fields
 * it fills without null checks.
 */
package iw.test.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.Properties;

public final class logging
{

    private static logging instance;

    private static logging defaultInstance = instance = new logging();

    /**
     * Message templates keyed by id, such as m12 or st20; null until setup runs.
     */
    private static Properties messages;

    private static LoggerContext loggerContext;


    /**
     * Runs once at class load. It gives WmPrivate read and write access to the package's own
     * namespace and Default access to the generated notifier namespace.
     */
    static
    {
        ACLManager.setReadAclGroup("iw.test.agent", "WmPrivate");
        ACLManager.setWriteAclGroup("iw.test.agent", "WmPrivate");
        ACLManager.setReadAclGroup("iw.test.agent.notifier.generated", "Default");
        ACLManager.setWriteAclGroup("iw.test.agent.notifier.generated", "Default");
    }

    public static final void log(IData pipeline)
    {
        IDataMap pipelineMap = new IDataMap(pipeline);
        String loggerName = pipelineMap.getAsNonEmptyString("logger");
        String level = pipelineMap.getAsNonEmptyString("level");
        String message = pipelineMap.getAsNonEmptyString("message");

        // Level.toLevel with a null default yields null for an unknown or missing level, which
        // writeLog then turns into INFO.
        writeLog(loggerName, Level.toLevel(level, null), message);
    }

    public static final void setLevel(IData pipeline)
    {
        IDataMap pipelineMap = new IDataMap(pipeline);
        String level = pipelineMap.getAsNonEmptyString("level");
        String loggerName = pipelineMap.getAsNonEmptyString("logger", "iw.test.agent");

        // Only an actual change is announced, with template m12 at INFO on the logger just
        // changed.
        boolean changed = setLoggerLevel(loggerName, level);
        if (changed)
        {
            writeLog(loggerName,
                    Level.INFO,
                    String.format(
                            messages.getProperty("m12"),
                            level));
        }

    }

    public static final void setup(IData pipeline)
    {
        try
        {
            try (java.io.Reader r = new java.io.InputStreamReader(
                    new java.io.FileInputStream("packages/IwTestAgent/resources/messages.properties"), "UTF-8"))
            {
                messages = new Properties();
                messages.load(r);
            }

            // On repeat calls the existing context is reset and reused rather than replaced.
            if (loggerContext != null)
            {
                loggerContext.reset();
            }
            else
            {
                loggerContext = new LoggerContext();
                // A context made here, not by SLF4J, has no MDC adapter, and Logback 1.5 cannot log without one.
                loggerContext.setMDCAdapter(new ch.qos.logback.classic.util.LogbackMDCAdapter());
            }

            ch.qos.logback.classic.joran.JoranConfigurator configurator = new ch.qos.logback.classic.joran.JoranConfigurator();
            configurator.setContext(loggerContext);
            configurator.doConfigure("packages/IwTestAgent/config/logback.xml");

            Properties settings = config.getSettings();
            loggerContext.getLogger("iw.test.agent.logger");

            String level = settings.getProperty("logger.level");

            // A missing logger.level leaves the package logger as logback.xml set it, since
            // setLoggerLevel returns false for null.
            boolean changed = setLoggerLevel(null, level);
            if (changed)
            {
                writeLog("iw.test.agent",
                        Level.DEBUG,
                        String.format(
                                messages.getProperty("m12"),
                                level));
            }

        }
        catch (Exception ex) {
            // Any failure, such as a missing file, is only journaled. On a first run messages or
            // the configuration may then be left unset.
            JournalLogger.log(3, 90, 1, "[iw.test.agent.logger] Could not set up logging: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    public static final void shutdown(IData pipeline) {
        if (loggerContext != null)
        {

            // Clearing the field makes the next setup build a fresh context instead of resetting a
            // stopped one.
            loggerContext.stop();
            loggerContext = null;
        }
    }

    public static boolean setDefaultLevel(String level) {
        return setLoggerLevel(null, level);
    }

    /**
     * Returns false and changes nothing when level is null. Logback's one-argument toLevel falls
     * back to DEBUG for unrecognized text, so "verbose" sets DEBUG. A logger with no level of its
     * own reports null, so any level then counts as a change.
     */
    private static boolean setLoggerLevel(String loggerName, String level)
    {
        if (level == null)
        {
            return false;
        }
        if (loggerName == null) {
            loggerName = "iw.test.agent";
        }
        Level newLevel = Level.toLevel(level);
        Level currentLevel = loggerContext.getLogger(loggerName).getLevel();

        boolean changed = !newLevel.equals(currentLevel);
        if (changed) {
            loggerContext.getLogger(loggerName).setLevel(newLevel);
        }
        return changed;
    }

    public static String getMessage(String messageId)
    {
        // Returns null for an unknown id, and the String.format calls that use it then throw.
        return messages.getProperty(messageId);
    }

    /**
     * A null logger or level defaults to the package logger or INFO, and a null message is
     * dropped. Only the five levels from TRACE to ERROR reach a logger, so ALL or OFF write
     * nothing.
     */
    public static void writeLog(String loggerName, ch.qos.logback.classic.Level level, String message)
    {
        if (loggerName == null) {
            loggerName = "iw.test.agent";
        }
        if (level ==null) {
            level = Level.INFO;
        }
        if (message == null) { return ; }

        if (level == Level.TRACE) {
            loggerContext.getLogger(loggerName).trace(message);
        }
        if (level == Level.DEBUG) {
            loggerContext.getLogger(loggerName).debug(message);
        }
        if (level == Level.INFO) {
            loggerContext.getLogger(loggerName).info(message);
        }
        if (level == Level.WARN) {
            loggerContext.getLogger(loggerName).warn(message);
        }
        if (level == Level.ERROR) {
            loggerContext.getLogger(loggerName).error(message);
        }
    }

}
