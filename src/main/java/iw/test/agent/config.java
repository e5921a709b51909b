package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Provides access to the agent settings.
 */
public final class config {
/**
 * static member used to store the agent's current configuration settings 
 * after the Properties object is loaded from disk. 
 */
  private static Properties settings = null;

  static {
    // Settings start empty, and a failed load is only logged, so later reads fall back to the
    // defaults.
    new config();
    settings = new Properties();
    
    try {
      loadSettings();
      
    } catch (Exception e) {
      logging.writeLog("iw.test.agent.config", Level.ERROR, "Could not load configuration: " + e.getClass().getName() + ": " + e.getMessage());
    }  
  }

  
/**
 * Gets the agent settings.
 *
 * @param input The pipeline that receives the setting values of the agent 
 */
  public static final void get(IData input) {
    IDataMap pipeline = new IDataMap(input);
    String centralAlias = pipeline.getAsNonEmptyString("central-alias");
    String centralInstanceKey = pipeline.getAsNonEmptyString("central-instance-key");
    // getSettings fills in defaults and drops central.alias, so the copied keys never include that
    // entry.
    Properties settings = config.getSettings();
    
    Enumeration iter = settings.keys();
    while (iter.hasMoreElements()) {
    	String key = (String)iter.nextElement();
    	pipeline.put(key, config.settings.getProperty(key) );
    }
    
    // Status values are merged into the caller's pipeline after the settings, overwriting any
    // settings key of the same name.
    IDataUtil.merge(buildStatus(centralAlias, centralInstanceKey), input);
  }

  
  /**
   * Sets the agent settings.
   * 
   * @param input The pipeline with the agent settings.
   */
  public static final void set(IData input) throws com.wm.app.b2b.server.ServiceException {
    IDataMap pipeline = new IDataMap(input);
    String storageLocation = pipeline.getAsNonEmptyString("record.storage.location");
    String servicesUseSignature = pipeline.getAsNonEmptyString("record.services.use.service.signature");
    String stubsUseSignature = pipeline.getAsNonEmptyString("record.stubs.use.service.signature");
    String interval       = pipeline.getAsNonEmptyString("record.sample.interval.ms");
    String logLevel       = pipeline.getAsNonEmptyString("logger.level");
    String retentionDays  = pipeline.getAsNonEmptyString("logger.retention.days");
    String centralAlias   = pipeline.getAsNonEmptyString("central.alias");
    
    if (storageLocation != null) {
      config.settings.put("record.storage.location", storageLocation);
    }
    
    if (servicesUseSignature != null) {
      config.settings.put("record.services.use.service.signature", servicesUseSignature);
    }
    
    if (stubsUseSignature != null) {
      config.settings.put("record.stubs.use.service.signature", stubsUseSignature);
    }
    
    // The interval is stored only when it parses as an int, for example "2000"; text such as "2s"
    // is ignored without a message.
    if (interval != null) {
      try {
        Integer.parseInt(interval);
        config.settings.put("record.sample.interval.ms", interval);
      } catch (NumberFormatException e) {
      }      
    }

    if (logLevel != null) {
      config.settings.put("logger.level", logLevel);
      // The change is logged only when setDefaultLevel reports success, yet the value is stored
      // either way.
      if (logging.setDefaultLevel(logLevel)) {
        logging.writeLog("iw.test.agent.config", Level.INFO, String.format(logging.getMessage("m12"), logLevel));        
      }
    }

    if (retentionDays != null) {
      try {
        Integer.parseInt(retentionDays);
        config.settings.put("logger.retention.days", retentionDays);
      } catch (NumberFormatException e) {
      }
    }
    
    // Saving also removes central.alias, so it never survives this call; a failed save fails the
    // call.
    saveSettings();
  }


  /**
   * Returns the status of the agent.
   * 
   * @param centralAlias     alias of the central alias that 
   * 						             initiated the logical server aliases
   * @param centralInstanceKey the instance key of the central server
   * 
   * @return the status information of the agent
   */
  private static IData buildStatus(String centralAlias, String centralInstanceKey) {
  	IDataMap pipeline = new IDataMap();
    // This assumes the IwTestAgent package is installed, since a missing package fails before any
    // status is built.
    pipeline.put("agent.version", PackageManager.getPackage("IwTestAgent").getProperty("version"));
    
    if (centralAlias != null) {
      String error = validateAlias(centralAlias, centralInstanceKey);
      if (error == null) {
        pipeline.put("central.alias.valid", "true");
      } else {
        pipeline.put("central.alias.valid", "false");
        pipeline.put("central.alias.message", error);
      }
    }

    try {
      IDataMap serverList = new IDataMap(Service.doInvoke(NSName.create("wm.server.remote:getServerAliases"), IDataFactory.create()));
      String[] servers = serverList.getAsStringArray("servers");
      ArrayList filteredServers = new ArrayList();
      // Aliases containing "local" anywhere in their name are left out of the returned list.
      for (String server : servers) {
        if (server.indexOf("local") < 0) {
          filteredServers.add(server);
        }
      }  
      pipeline.put("system.aliases", filteredServers.toArray(new String[filteredServers.size()]));
    } catch (Exception e) {
      // A failed alias lookup is reported in the status under "error" instead of being thrown.
      pipeline.put("error", e.getMessage());
    }
    
    IDataMap hostData = new IDataMap();

    // This expects a listener value such as "HTTPS@5555", where the part after "@" becomes the
    // port; a missing property or one without "@" throws.
    String primaryListener = System.getProperty("watt.net.primaryListener");
    String protocol = primaryListener.startsWith("HTTPS") ? "https" : "http";
    String[] listenerElements = primaryListener.split("@");

    hostData.put("server", getHostname());
    hostData.put("port", listenerElements[1]);
    hostData.put("protocol", protocol);
    
    pipeline.put("host", hostData.getIData());
    
    return pipeline.getIData();
  }
  
  
  /**
   * Returns the hostname of the agent, as reported by the hostname command.
   * 
   * @return the hostname
   */
  private static String getHostname() {
    String hostname = "unknown";

    try {
      Process p = Runtime.getRuntime().exec("hostname");
      // Waiting for the process to end before reading assumes the command's short output fits in
      // the pipe buffer.
      p.waitFor();
      BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
      hostname = b.readLine();
      b.close();
    } catch (Exception e) {
      logging.writeLog("iw.test.agent.config", Level.ERROR, "Could not establish hostname: " + e.getClass().getName() + ": " + e.getMessage());
    }
    
    return hostname;
  }  

  
  /**
   * Determines if an alias does exist and, if it does, checks whether it points to
   * the correct System instance.
   *
   * @param alias        Either null (in which case iw.test local will be checked)
   *                     or any other alias (in which case the instance is expected
   *                     to be a central instance)                    
   * @param centralInstanceKey The instance key of the central instance in order to compare
   *                     with the instance identifier returned by a remote call of
   *                     iw.test.admin:info
   * @return an error message, if an error occurred; otherwise returns null
   */
  public static String validateAlias(String alias, String centralInstanceKey) {
    String error = null;
    
    // A null or empty alias checks the local IwTest package instead of making a remote call.
    if (alias == null || "".equals(alias)) {
      com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("IwTest");
      if (pkg == null) {
        error = logging.getMessage("ca6");
      } else {
        if (!pkg.isEnabled()) {
          error = logging.getMessage("ca7");
        }
      }
    } else {
      IDataMap pipeline = new IDataMap();
      pipeline.put("$alias", alias);
      pipeline.put("$service", "iw.test.admin:info");
      pipeline.put("$scope", "GLOBAL");

      try {
        IData output = Service.doInvoke(NSName.create("pub.remote:invoke"), pipeline.getIData());
        IDataMap result = new IDataMap(output);
        IData info = result.getAsIData("product");

        if (info != null) {
          IDataMap map = new IDataMap(info);
          String instanceKey = map.getAsNonEmptyString("instance-key");
          logging.writeLog("iw.test.agent.config", Level.DEBUG, "Comparing instance keys: requested key: " + centralInstanceKey + "; key of central.alias '" + alias + "': " + instanceKey);
          // A mismatch is reported only when both keys are present; if either is missing the alias
          // counts as valid.
          if (centralInstanceKey != null && instanceKey != null && !centralInstanceKey.equals(instanceKey)) {
            error = String.format(logging.getMessage("ca11"), alias);
          }
        }
      } catch (Exception e) {
        if (e instanceof ServiceException) {
          // An unknown-service error means the remote server lacks iw.test.admin:info and gets its
          // own message.
          if ("com.wm.app.b2b.server.UnknownServiceException".equals(((ServiceException)e).getErrorType())) {
            error = String.format(logging.getMessage("ca9"), alias);
          } else {
            error = String.format(logging.getMessage("ca8"), alias, e.getMessage() + ": " + e.getClass().getName());
          }              
        } else {
          error = String.format(logging.getMessage("ca8"), alias, e.getMessage() + ": " + e.getClass().getName());
        }
        logging.writeLog("iw.test.agent.config", Level.ERROR, "Error when calling iw.test.admin:info: " + e.getMessage() + ": " + e.getClass().getName());
      }
    }
    
    return error;
  }
  
  
  /**
   * Stores the settings on disk.
   */
  private static void saveSettings() throws com.wm.app.b2b.server.ServiceException {
    OutputStream os = null;
    
    try {
      // central.alias is never persisted
      settings.remove("central.alias");

      // The path is relative, so it resolves against the server's working directory.
      os = new FileOutputStream("config/iw-test-agent.cnf");
      settings.store(os, "utf-8");
      os.close();
      
      Set<String> keySet = settings.stringPropertyNames();
      for (String key : keySet) {
        logging.writeLog("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca2"), key, settings.getProperty(key)) );
      }
      
      logging.writeLog("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca3")) );
    } catch (IOException e) {
      throw new com.wm.app.b2b.server.ServiceException(e);
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
      }
    }
  }
  
  
  /**
   * Returns current settings, filling in defaults where necessary.
   * 
   * @return the settings
   */
  public static Properties getSettings() {
    // An empty table triggers a reload, so the disk file is read again only while nothing is held
    // in memory.
    if (settings.size() == 0) {
      loadSettings();
    }
    applyDefaults();
    // do not expose this entry here
    settings.remove("central.alias");
    return settings;
  }


  /**
   * Loads stored settings.
   */
  private static void loadSettings() {
    File settingsFile = new File("config/iw-test-agent.cnf");
    if (settingsFile.exists()) {
      Properties diskProperties = new Properties();
      
      try {
        try (InputStream is = new FileInputStream(settingsFile)) {
          diskProperties.load(is);
        }

        // now update runtime properties with disk properties
        Set<String> keySet = diskProperties.stringPropertyNames();
        for (String key : keySet) {
          // Disk values overwrite the runtime keys of the same name, while keys absent on disk are
          // kept.
          settings.put(key, diskProperties.getProperty(key));
        }
        logging.writeLog("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca4")) );
      } catch (Exception e) {
        logging.writeLog("iw.test.agent.config", Level.ERROR, String.format(logging.getMessage("ca5"), e.getMessage()));
        // A file that fails to read still leaves usable defaults, though keys read before the
        // failure may remain.
        applyDefaults();
        return;
      }
    } else {
      applyDefaults();
      logging.writeLog("iw.test.agent.config", Level.INFO, String.format(logging.getMessage("ca1")));
    }
  }
  
  /**
   * Applies default settings.
   */
  private static void applyDefaults() {
    // Only missing keys get a default, so stored or explicitly set values always win.
    if (!settings.containsKey("record.sample.interval.ms")) {
      settings.put("record.sample.interval.ms", "2000");
    }
    if (!settings.containsKey("record.storage.location")) {
      settings.put("record.storage.location", "pipeline");
    }
    if (!settings.containsKey("record.services.use.service.signature")) {
      settings.put("record.services.use.service.signature", "true");
    }
    if (!settings.containsKey("record.stubs.use.service.signature")) {
      settings.put("record.stubs.use.service.signature", "true");
    }
    if (!settings.containsKey("logger.level")) {
      settings.put("logger.level", "info");
    }
    if (!settings.containsKey("logger.retention.days")) {
      settings.put("logger.retention.days", "30");
    }
  }
}
