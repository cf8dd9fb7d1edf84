/*
 * Loads MQBT.ini settings for one named section plus the global section, and falls back to
 * built-in values when the file is absent or unreadable. The constructor runs the whole load. The
 * named section supplies the profile file, queue-manager prefix and log file first. The global
 * section then fills whichever of those are still empty and sets the connection fields, and
 * defaults fill what remains. A configured log file redirects the mqbt appender, and
 * getCommProfileFile adjusts its value for the platform on the way out.
 */
package com.calvovia.mqbt.settings;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.constants.Constants;
import com.calvovia.mqbt.store.RegistrationRecord;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class PropertiesIni
{
  private Logger logger = Logger.getLogger(MQBT.class);

  private String sectionName = null;

  private String commProfileFile = null;
  private String queueManagerPrefix = null;
  private String logFile = null;
  private String hostName;
  private String userId;
  private String queueManagerName;
  private String defaultQueue;
  private String listenAddress;
  private String httpPort;
  private boolean debug;
  /**
   * Field initializers run before the constructor body, so this is set by the time loadIni reads
   * it.
   */
  private String userDir = System.getProperty("user.dir");

  public PropertiesIni(String sectionName)
  {
    this.debug = false;
    this.sectionName = sectionName;

    loadIni();
  }

  private void loadIni()
  {
    // The copy in user.dir is tried first; if it is absent, the bare name is passed to IniFile as
    // a relative path.
    String inputFileName = this.userDir + System.getProperty("file.separator") + "MQBT.ini";

    File file = new File(inputFileName);
    if (!(file.exists())) {
      inputFileName = "MQBT.ini";
    }
    this.logger.debug(this.sectionName + " : Properties_Ini : LoadPref(): inputFileName=" + inputFileName);
    try
    {
      IniFile inif = new IniFile(inputFileName);

      // Lowercasing matches IniFile's stored header names; a null or empty name skips straight to
      // the global section.
      if ((!("".equals(this.sectionName))) && (this.sectionName != null)) {
        loadSection(inif, this.sectionName.toLowerCase());
      }
      // Runs second, so values from the named section win for the fields that loadSection fills
      // only while empty.
      loadGlobalSection(inif);

      if (("".equals(this.commProfileFile)) || (this.commProfileFile == null)) {
        this.commProfileFile = "CommProfileDB.properties";
      }
      if (("".equals(this.queueManagerPrefix)) || (this.queueManagerPrefix == null)) {
        this.queueManagerPrefix = "CSQ";
      }
      if ((!("".equals(this.logFile))) && (this.logFile != null)) {
        // Cast to FileAppender to retarget it; activateOptions then reopens it on the new path,
        // e.g. "run.log" becomes log/run.log with the platform separator.
        Appender appender = this.logger.getAppender("mqbt");
        // a bare file name is placed in the log directory
        if (this.logFile.indexOf(File.separator) == -1)
          ((FileAppender)appender).setFile("log" + File.separator + this.logFile);
        else {
          ((FileAppender)appender).setFile(this.logFile);
        }
        ((FileAppender)appender).activateOptions();
      }
    }
    catch (FileNotFoundException fnf)
    {
      // A missing file is not logged; the fields simply take defaults.
      applyDefaults();
    }
    catch (Exception ex) {
      // Other failures, such as an ini syntax error, are logged and then also replaced by
      // defaults, overwriting anything already read into the fields that applyDefaults sets.
      this.logger.error(this.sectionName + " : Properties_Ini : loadValues(): " + ex.getLocalizedMessage());

      applyDefaults();
    }
  }

  /**
   * Fills the three file fields only while they are still empty, so the first section that
   * supplies a value keeps it.
   */
  private void loadSection(IniFile inif, String qmgrName) {
    IniSection section = inif.getSection(qmgrName);
    if (section != null) {
      if (("".equals(this.commProfileFile)) || (this.commProfileFile == null)) {
        this.commProfileFile = section.getValue(Constants.COMM_PROFILE_FILE);
      }
      if (("".equals(this.queueManagerPrefix)) || (this.queueManagerPrefix == null)) {
        this.queueManagerPrefix = section.getValue(Constants.QMGR_PREFIX);
      }
      if (("".equals(this.logFile)) || (this.logFile == null)) {
        this.logFile = section.getValue(Constants.LOG_FILE);
      }
      // "yes" or "true", in any case, enable debug; anything else, including a missing key,
      // disables it.
      String temp = section.getValue(Constants.DEBUG);
      if (("yes".equalsIgnoreCase(temp)) || ("true".equalsIgnoreCase(temp)))
        this.debug = true;
      else
        this.debug = false;
    }
  }

  private void loadGlobalSection(IniFile inif)
  {
    loadSection(inif, Constants.GLOBAL_SECTION);

    IniSection section = inif.getSection(Constants.GLOBAL_SECTION);
    if (section != null) {
      this.hostName = section.getValue(Constants.HOSTNAME);
      if (this.hostName == null) {
        this.hostName = "";
      }
      this.userId = section.getValue(Constants.USER_ID);
      if (this.userId == null) {
        this.userId = "";
      }
      this.queueManagerName = section.getValue(Constants.QMGR_NAME);
      if (this.queueManagerName == null) {
        this.queueManagerName = "";
      }
      else {
        // Normalized: " qm-01 " becomes "QM01".
        this.queueManagerName = this.queueManagerName.trim().toUpperCase();
        this.queueManagerName = this.queueManagerName.replaceAll("-", "");
      }

      this.defaultQueue = section.getValue(Constants.DEFAULT_QUEUE);
      if (this.defaultQueue == null) {
        this.defaultQueue = "";
      }

      this.listenAddress = section.getValue(Constants.LISTEN_ADDRESS);
      if (this.listenAddress == null) {
        this.listenAddress = "";
      }
      else {
        this.listenAddress = this.listenAddress.trim();
      }

      this.httpPort = section.getValue(Constants.HTTP_PORT);
      if (this.httpPort == null) {
        // The default applies only when the key is missing; "http_port =" with no value stays
        // empty.
        this.httpPort = "8080";
      }

      String temp = section.getValue(Constants.DEBUG);
      if (("yes".equalsIgnoreCase(temp)) || ("true".equalsIgnoreCase(temp)))
        this.debug = true;
      else
        this.debug = false;
      // Continues only when a queue manager is named and no default queue was set; only then is
      // the queue taken from a RegistrationRecord for this section name.
      if (("".equals(this.queueManagerName)) || 
        (!("".equals(this.defaultQueue)))) return;
      this.defaultQueue = new RegistrationRecord(this.sectionName).getDefaultQueue();
    }
  }

  /**
   * Resets every loaded field except logFile.
   */
  private void applyDefaults()
  {
    this.hostName = "";
    this.userId = "";
    this.queueManagerName = "";
    this.defaultQueue = "";
    this.listenAddress = "";
    this.httpPort = "8080";

    this.commProfileFile = "CommProfileDB.properties";
    this.queueManagerPrefix = "CSQ";
    this.debug = false;
  }

  public String getHostName()
  {
    return this.hostName;
  }
  public String getUserId() {
    return this.userId;
  }
  public String getQueueManagerName() {
    return this.queueManagerName;
  }
  public String getDefaultQueue() {
    return this.defaultQueue;
  }
  public String getListenAddress() {
    return this.listenAddress;
  }
  public String getHttpPort() {
    return this.httpPort;
  }
  /**
   * Where the separator is a backslash, forward slashes are swapped via StringUtil.replace, e.g.
   * "cfg/CommProfileDB.properties" becomes "cfg\CommProfileDB.properties"; elsewhere the stored
   * value is returned as is.
   */
  public String getCommProfileFile() {
    String result = this.commProfileFile;
    String separator = System.getProperty("file.separator");
    if ("\\".equals(separator)) {
      result = StringUtil.replace(result, "/", "\\");
    }

    return result;
  }
  public String getQueueManagerPrefix() {
    return this.queueManagerPrefix;
  }
  public boolean isDebug() {
    return this.debug;
  }
}
