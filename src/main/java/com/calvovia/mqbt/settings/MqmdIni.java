/*
 * Reads the MQMD section of an ini file as raw strings and turns them into an IBM MQ MQMessage.
 * loadValues2 fills the fields. Each getter converts its field and returns a CMQC default or a
 * fixed value when that field is null. buildMessage calls the getters to populate a new message,
 * so calling it without loading first yields a message built only from defaults. Two checks report
 * whether any identity or origin fields were configured.
 */
package com.calvovia.mqbt.settings;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.constants.Constants;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;

import java.io.FileNotFoundException;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class MqmdIni
{
  private Logger logger = Logger.getLogger(MQBT.class);
  private String accountingToken;
  private String applicationIdData;
  private String applicationOriginData;
  private String characterSet;
  private String correlationId;
  private String encoding;
  private String expiry;
  private String feedback;
  private String format;
  private String groupId;
  private String messageId;
  private String messageType;
  private String persistence;
  private String priority;
  private String putApplicationName;
  private String putApplicationType;
  private String replyToQueueManagerName;
  private String replyToQueueName;
  private String report;
  private String userIdentifier;

  /**
   * Null means not configured; each getter tests for null to choose its default.
   */
  public MqmdIni()
  {
    this.accountingToken = null;
    this.applicationIdData = null;
    this.applicationOriginData = null;
    this.characterSet = null;
    this.correlationId = null;
    this.encoding = null;
    this.expiry = null;
    this.feedback = null;
    this.format = null;
    this.groupId = null;
    this.messageId = null;
    this.messageType = null;
    this.persistence = null;
    this.priority = null;
    this.putApplicationName = null;
    this.putApplicationType = null;
    this.replyToQueueManagerName = null;
    this.replyToQueueName = null;
    this.report = null;
    this.userIdentifier = null;
  }

  /**
   * A missing section leaves the fields as they were. When the section exists, each absent key
   * resets its field to null.
   */
  public void loadValues2(String logLabel, String settingsFile) {
    try {
      IniFile inif = new IniFile(settingsFile);

      IniSection section = inif.getSection(Constants.MQMD_SECTION);
      if (section != null) {
        this.accountingToken = section.getValue(Constants.MQMD_ACCOUNTING_TOKEN);
        this.applicationIdData = section.getValue(Constants.MQMD_APPL_ID_DATA);
        this.applicationOriginData = section.getValue(Constants.MQMD_APPL_ORIGIN_DATA);
        this.characterSet = section.getValue(Constants.MQMD_CHARACTER_SET);
        this.correlationId = section.getValue(Constants.MQMD_CORREL_ID);
        this.encoding = section.getValue(Constants.MQMD_ENCODING);
        this.expiry = section.getValue(Constants.MQMD_EXPIRY);
        this.feedback = section.getValue(Constants.MQMD_FEEDBACK);
        this.format = section.getValue(Constants.MQMD_FORMAT);
        this.groupId = section.getValue(Constants.MQMD_GROUP_ID);
        this.messageId = section.getValue(Constants.MQMD_MSG_ID);
        this.messageType = section.getValue(Constants.MQMD_MSG_TYPE);
        this.persistence = section.getValue(Constants.MQMD_PERSISTENCE);
        this.priority = section.getValue(Constants.MQMD_PRIORITY);
        this.putApplicationName = section.getValue(Constants.MQMD_PUT_APPL_NAME);
        this.putApplicationType = section.getValue(Constants.MQMD_PUT_APPL_TYPE);
        this.replyToQueueManagerName = section.getValue(Constants.MQMD_REPLY_TO_QMGR);
        this.replyToQueueName = section.getValue(Constants.MQMD_REPLY_TO_Q);
        this.report = section.getValue(Constants.MQMD_REPORT);
        this.userIdentifier = section.getValue(Constants.MQMD_USER_ID);
      }
    }
    catch (FileNotFoundException fnf) {
      this.logger.error(logLabel + " : Mqmd_Ini: loadValues(): " + fnf.getLocalizedMessage());
    }
    catch (Exception ex) {
      this.logger.error(logLabel + " : Mqmd_Ini: loadValues(): " + ex.getLocalizedMessage());
    }
  }

  /**
   * True if any of the three was set in the file, even to an empty value, since only null counts
   * as unset.
   */
  public boolean hasIdentifiers()
  {
    boolean result = false;

    if ((this.accountingToken != null) || (this.applicationIdData != null) || (this.userIdentifier != null)) {
      result = true;
    }
    return result;
  }

  /**
   * Same null test, applied to the three origin fields.
   */
  public boolean hasApplicationFields() {
    boolean result = false;

    if ((this.putApplicationName != null) || (this.applicationOriginData != null) || (this.putApplicationType != null)) {
      result = true;
    }
    return result;
  }

  /**
   * Builds a new message on each call; MQCsqcQmgr and userId are used only when the file sets no
   * reply-to queue manager or user identifier.
   */
  public MQMessage buildMessage(String MQCsqcQmgr, String userId) {
    MQMessage msg = new MQMessage();
    msg.characterSet = getCharacterSet();
    msg.correlationId = getCorrelationId();
    msg.encoding = getEncoding();
    msg.expiry = getExpiry();
    msg.feedback = getFeedback();
    msg.format = getFormat();
    msg.groupId = getGroupId();
    msg.messageId = getMessageId();
    msg.messageType = getMessageType();
    msg.persistence = getPersistence();
    msg.priority = getPriority();
    msg.putApplicationType = getPutApplicationType();
    // The put time is the moment of building, not a configured value.
    msg.putDateTime = getPutDateTime();
    msg.report = getReport();

    msg.accountingToken = getAccountingToken();
    msg.applicationIdData = getApplicationIdData();
    msg.applicationOriginData = getApplicationOriginData();
    msg.putApplicationName = getPutApplicationName();
    msg.replyToQueueManagerName = getReplyToQueueManagerName(MQCsqcQmgr);
    msg.replyToQueueName = getReplyToQueueName();
    msg.userId = getUserId(userId);
    return msg;
  }

  /**
   * Null gives 32 zero bytes, the MQMD accounting token length; configured text goes through
   * StringUtil.toFixedBytes at that length.
   */
  public byte[] getAccountingToken() {
    byte[] rc = null;

    if (this.accountingToken == null) {
      rc = new byte[32];
    }
    else {
      rc = StringUtil.toFixedBytes(this.accountingToken, 32);
    }
    return rc;
  }

  public String getApplicationIdData() {
    if (this.applicationIdData == null) {
      return "";
    }

    return this.applicationIdData;
  }

  public String getApplicationOriginData()
  {
    if (this.applicationOriginData == null) {
      return "";
    }

    return this.applicationOriginData;
  }

  public int getCharacterSet()
  {
    // Passes the raw text and MQCCSI_INHERIT to StringUtil.toInt; encoding, expiry, feedback,
    // message type, persistence, priority, application type and report follow the same pattern,
    // each with its own CMQC constant.
    return StringUtil.toInt(this.characterSet, CMQC.MQCCSI_INHERIT);
  }

  public byte[] getCorrelationId()
  {
    byte[] rc = null;

    if (this.correlationId == null) {
      // MQCI_NONE is the library's no-correlation value; configured IDs are sized to 24 bytes, the
      // MQMD identifier length, as are the group and message IDs below.
      rc = CMQC.MQCI_NONE;
    }
    else {
      rc = StringUtil.toFixedBytes(this.correlationId, 24);
    }
    return rc;
  }

  public int getEncoding()
  {
    return StringUtil.toInt(this.encoding, CMQC.MQENC_NATIVE);
  }

  public int getExpiry()
  {
    return StringUtil.toInt(this.expiry, CMQC.MQEI_UNLIMITED);
  }

  public int getFeedback()
  {
    return StringUtil.toInt(this.feedback, CMQC.MQFB_NONE);
  }

  public String getFormat()
  {
    if (this.format == null) {
      // Eight blanks fill the 8-character MQMD format field when no format is configured.
      return "        ";
    }

    return this.format;
  }

  public byte[] getGroupId()
  {
    byte[] rc = null;

    if (this.groupId == null) {
      rc = CMQC.MQGI_NONE;
    }
    else {
      rc = StringUtil.toFixedBytes(this.groupId, 24);
    }
    return rc;
  }

  public byte[] getMessageId()
  {
    byte[] rc = null;

    if (this.messageId == null) {
      rc = CMQC.MQMI_NONE;
    }
    else {
      rc = StringUtil.toFixedBytes(this.messageId, 24);
    }
    return rc;
  }

  public int getMessageType()
  {
    return StringUtil.toInt(this.messageType, CMQC.MQMT_DATAGRAM);
  }

  public int getPersistence()
  {
    return StringUtil.toInt(this.persistence, CMQC.MQPER_PERSISTENCE_AS_Q_DEF);
  }

  public int getPriority()
  {
    return StringUtil.toInt(this.priority, CMQC.MQPRI_PRIORITY_AS_Q_DEF);
  }

  public String getPutApplicationName()
  {
    if (this.putApplicationName == null) {
      return "WebSphere MQ Client for Java";
    }

    return this.putApplicationName;
  }

  public int getPutApplicationType()
  {
    return StringUtil.toInt(this.putApplicationType, CMQC.MQAT_JAVA);
  }

  public GregorianCalendar getPutDateTime()
  {
    // A fresh calendar on each call, holding the current time.
    return new GregorianCalendar();
  }

  /**
   * Without a configured name, the caller's MQCsqcQmgr argument is returned as given.
   */
  public String getReplyToQueueManagerName(String MQCsqcQmgr)
  {
    if (this.replyToQueueManagerName == null) {
      return MQCsqcQmgr;
    }

    return this.replyToQueueManagerName;
  }

  public String getReplyToQueueName()
  {
    if (this.replyToQueueName == null) {
      return "";
    }

    return this.replyToQueueName;
  }

  public int getReport()
  {
    return StringUtil.toInt(this.report, CMQC.MQRO_NONE);
  }

  public String getUserId(String userId) {
    if (this.userIdentifier == null) {
      return userId;
    }

    return this.userIdentifier;
  }
}
