/*
 * Reads and writes a fixed 108-byte SAP header that has no payload of its own. An instance comes
 * either from the no-arg constructor, with defaults, or from a message read at its current
 * position. writeToMessage and writeToStream pad the string fields and then write the same field
 * order, to an MQ message or to a DataOutput. Both writers store the padded strings back into the
 * fields, so getters return the padded values afterwards.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.constants.CMQC;
import com.calvovia.common.util.StringUtil;
import com.ibm.mq.MQMessage;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The SapHeader is used to read and write SAP headers.
 */
public class SapHeader {
  private String structId;             // MQCHAR4,    default "SAPH"
  private int    version;              // MQLONG,     default 1
  private int    structLength;         // MQLONG,     108
  private int    encoding;             // MQLONG,     default 273
  private int    flags;                // MQLONG,     default 0
  private String sapSystemId = "";	   // MQCHAR8,    
  private int    sapNumber;            // MQLONG,     default 0
  private String sapLanguage = "";     // MQCHAR3,    default ''
  private String sapCharFlag = "";     // MQCHAR1,    default ''
  private String sapTarget = "";       // MQCHAR48,   
  private String sapSender = "";       // MQCHAR12,
  private String sapIdocType = "";     // MQCHAR8,
  private String sapSubType = "";      // MQCHAR2,
  private byte[] reserved = new byte[2];
  
  public SapHeader() {
    super();
    structId = "SAPH";
    version = 1;
    // 108 = five ints (20) + system id 8 + number 4 + language 3 + char flag 1 + target 48 +
    // sender 12 + IDoc type 8 + subtype 2 + reserved 2.
    structLength = 108;
    // Defaults to the platform-native MQ encoding constant.
    encoding = CMQC.MQENC_NATIVE;
    flags = 0;
    // Each empty default goes through StringUtil.pad with a space and the field's width, the same
    // call the writers use.
    sapSystemId = StringUtil.pad(sapSystemId, " ", 8);
    sapNumber = 0;
    sapLanguage = StringUtil.pad(sapLanguage, " ", 3);
    sapCharFlag = " ";
    sapTarget = StringUtil.pad(sapTarget, " ", 48);
    sapSender = StringUtil.pad(sapSender, " ", 12);
    sapIdocType = StringUtil.pad(sapIdocType, " ", 8);
    sapSubType = StringUtil.pad(sapSubType, " ", 2);
    reserved = new byte[2];
  }
  
  /**
   * Unlike the reader classes, this does not seek: reading starts at the message's current
   * position, so a caller can place it after a preceding header. Exactly 108 bytes are consumed,
   * and anything after them is left unread.
   */
  public SapHeader(MQMessage message) throws IOException {
    super();
    
    structId      = message.readString(4);;  // MQCHAR4
    version       = message.readInt();       // MQLONG
    structLength  = message.readInt();       // MQLONG
    encoding      = message.readInt();       // MQLONG
    flags         = message.readInt();       // MQLONG
    sapSystemId   = message.readString(8);   // MQCHAR8
    sapNumber     = message.readInt();       // MQLONG
    sapLanguage   = message.readString(3);   // MQCHAR3
    sapCharFlag   = message.readString(1);   // MQCHAR1
    sapTarget     = message.readString(48);  // MQCHAR48
    sapSender     = message.readString(12);  // MQCHAR12
    sapIdocType   = message.readString(8);   // MQCHAR8
    sapSubType    = message.readString(2);   // MQCHAR2
    
    // Fills the existing 2-byte reserved array in place.
    message.readFully(reserved);             // byte[2]
  }
  
  public void writeToMessage(MQMessage message) throws IOException {
    // Padding is applied and stored back before writing, so the next write and the getters see the
    // same padded values.
    sapSystemId = StringUtil.pad(sapSystemId, " ", 8);
    sapLanguage = StringUtil.pad(sapLanguage, " ", 3);
    sapCharFlag = StringUtil.pad(sapCharFlag, " ", 1);
    sapTarget   = StringUtil.pad(sapTarget, " ", 48);
    sapSender   = StringUtil.pad(sapSender, " ", 12);
    sapIdocType = StringUtil.pad(sapIdocType, " ", 8);
    sapSubType  = StringUtil.pad(sapSubType, " ", 2);

    // Constants are written here in place of structId, version and structLength, so values set
    // through their setters or read from a message do not reach the output.
    message.writeString("SAPH");     // MQCHAR4.
    message.writeInt(1);             // MQLONG
    message.writeInt(108);           // MQLONG
    message.writeInt(encoding);      // MQLONG
    message.writeInt(flags);         // MQLONG
    message.writeString(sapSystemId);// MQCHAR8
    message.writeInt(sapNumber);     // MQLONG
    message.writeString(sapLanguage);// MQCHAR3
    message.writeString(sapCharFlag);// MQCHAR1
    message.writeString(sapTarget);  // MQCHAR48
    message.writeString(sapSender);  // MQCHAR12
    message.writeString(sapIdocType);// MQCHAR8
    message.writeString(sapSubType); // MQCHAR2
    // Two NUL characters fill the reserved bytes; the content of the reserved field is not
    // written.
    message.write("\000\000".getBytes());      // byte[]
  }
  
  /**
   * Write the SAP header information to a output stream.
   * 
   * @param stream
   * @throws IOException
   */
  public void writeToStream(DataOutput stream) throws IOException {
    // Uses the same padding and field order as writeToMessage.
    sapSystemId = StringUtil.pad(sapSystemId, " ", 8);
    sapLanguage = StringUtil.pad(sapLanguage, " ", 3);
    sapCharFlag = StringUtil.pad(sapCharFlag, " ", 1);
    sapTarget   = StringUtil.pad(sapTarget, " ", 48);
    sapSender   = StringUtil.pad(sapSender, " ", 12);
    sapIdocType = StringUtil.pad(sapIdocType, " ", 8);
    sapSubType  = StringUtil.pad(sapSubType, " ", 2);

    // DataOutput.writeBytes keeps only the low byte of each char, and writeInt writes big-endian,
    // so the encoding field here is only written out as a value and does not change how the ints
    // are laid out.
    stream.writeBytes("SAPH");        // MQCHAR4.
    stream.writeInt(1);               // MQLONG
    stream.writeInt(108);             // MQLONG
    stream.writeInt(encoding);        // MQLONG
    stream.writeInt(flags);           // MQLONG
    stream.writeBytes(sapSystemId);   // MQCHAR8
    stream.writeInt(sapNumber);       // MQLONG
    stream.writeBytes(sapLanguage);   // MQCHAR3
    stream.writeBytes(sapCharFlag);   // MQCHAR1
    stream.writeBytes(sapTarget);     // MQCHAR48
    stream.writeBytes(sapSender);     // MQCHAR12
    stream.writeBytes(sapIdocType);   // MQCHAR8
    stream.writeBytes(sapSubType);    // MQCHAR2
    stream.write("\000\000".getBytes());// byte[]    
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public String getSapLanguage() {
    return sapLanguage;
  }

  public void setSapLanguage(String sapLanguage) {
    this.sapLanguage = sapLanguage;
  }

  public int getEncoding() {
    return encoding;
  }

  public void setEncoding(int encoding) {
    this.encoding = encoding;
  }

  public int getSapNumber() {
    return sapNumber;
  }

  public void setSapNumber(int sapNumber) {
    this.sapNumber = sapNumber;
  }

  public String getSapSystemId() {
    return sapSystemId;
  }

  public void setSapSystemId(String sapSystemId) {
    this.sapSystemId = sapSystemId;
  }

  public String getSapTarget() {
    return sapTarget;
  }

  public void setSapTarget(String sapTarget) {
    this.sapTarget = sapTarget;
  }

  public String getSapCharFlag() {
    return sapCharFlag;
  }

  public void setSapCharFlag(String sapCharFlag) {
    this.sapCharFlag = sapCharFlag;
  }

  public String getSapIdocType() {
    return sapIdocType;
  }

  public void setSapIdocType(String sapIdocType) {
    this.sapIdocType = sapIdocType;
  }

  public byte[] getReserved() {
    return reserved;
  }

  public void setReserved(byte[] reserved) {
    this.reserved = reserved;
  }

  public String getStructId() {
    return structId;
  }

  public void setStructId(String structId) {
    this.structId = structId;
  }

  public int getStructLength() {
    return structLength;
  }

  public void setStructLength(int structLength) {
    this.structLength = structLength;
  }

  public String getSapSubType() {
    return sapSubType;
  }

  public void setSapSubType(String sapSubType) {
    this.sapSubType = sapSubType;
  }

  public String getSapSender() {
    return sapSender;
  }

  public void setSapSender(String sapSender) {
    this.sapSender = sapSender;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }  
}
