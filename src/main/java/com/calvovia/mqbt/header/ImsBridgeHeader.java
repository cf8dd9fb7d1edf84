/*
 * Reads an IMS bridge header from the start of an MQ message and keeps its fields plus the bytes
 * that follow them. The constructor reads the fixed fields in order from offset zero, then takes
 * everything after them as the payload. Getters and setters only touch this object's copies. The
 * static header length is shared by every instance and every caller, and the constructor never
 * consults it.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

/**
 * The IMS Bridge Header is used to read MQ messages
 * containing IMS Bridge Header information.
 * 
 */
public class ImsBridgeHeader {
  private String structId;            //MQCHAR4
  private int    version;             //MQLONG
  private int    structLength;        //MQLONG
  private int    encoding;            //MQLONG
  private int    codedCharSetId;      //MQLONG
  private String format;              //MQCHAR8
  private int    flags;               //MQLONG
  private String ltermName;           //MQCHAR8
  private String mfsMapName;          //MQCHAR8
  private String replyToFormat;       //MQCHAR8
  private String authenticator;       //MQCHAR8
  private String transactionInstanceId; //MQCHAR16
  /**
   * Each of these four single-character fields is the first char of a one-byte string read from
   * the message.
   */
  private char commitMode;            //MQCHAR
  private char securityScope;         //MQCHAR
  private char responseFlag;          //MQCHAR
  private char lastFlag;              //MQCHAR
  
  /**
   * Stay empty when no bytes follow the fixed fields.
   */
  private String payloadText = "";
  private byte[] payload = new byte[0];

  /**
   * Static and mutable, so setHeaderLength changes the value for all callers. The default 84
   * equals the fixed fields the constructor reads: 4 + 4×4 + 8 + 4 + 4×8 + 16 + 4×1 = 84.
   */
  private static int headerLength = 84;
  
  public ImsBridgeHeader(MQMessage message) throws IOException {
    super();
    
    // Rewinds so reading begins at the header, whatever the caller's position was.
    message.seek(0);
    int totalMessageLength = message.getMessageLength();
    
    structId            = message.readString(4);    // MQCHAR4
    version             = message.readInt();        // MQLONG
    structLength        = message.readInt();        // MQLONG
    encoding            = message.readInt();        // MQLONG
    codedCharSetId      = message.readInt();        // MQLONG
    format              = message.readString(8);    // MQCHAR8
    flags               = message.readInt();        // MQLONG
    ltermName           = message.readString(8);    // MQCHAR8
    mfsMapName          = message.readString(8);    // MQCHAR8
    replyToFormat       = message.readString(8);    // MQCHAR8
    authenticator       = message.readString(8);    // MQCHAR8
    transactionInstanceId = message.readString(16); // MQCHAR16
    commitMode          = message.readString(1).charAt(0); // MQCHAR
    securityScope       = message.readString(1).charAt(0); // MQCHAR
    responseFlag        = message.readString(1).charAt(0); // MQCHAR
    lastFlag            = message.readString(1).charAt(0); // MQCHAR
    
    // Once the 84 bytes are read, getDataOffset is the current read position, so the payload is
    // whatever follows the fixed fields. structLength is not used to skip any further. A 100-byte
    // message yields a 16-byte payload, and an 84-byte message keeps the empty defaults.
    int dataOffset = message.getDataOffset();
    if (dataOffset < totalMessageLength) {
      payload = new byte[(totalMessageLength - dataOffset)];
      message.readFully(payload);
      // Decoded with the platform default charset rather than codedCharSetId.
      payloadText = new String(payload);      
    }  
  }

  /**
   * Returns the total length of the header.
   * 
   * For a full IMS header, this is 84 bytes by default.
   * 
   * @return The header length.
   */
  public static int getHeaderLength() {
    return headerLength;
  }

  public String getAuthenticator() {
    return authenticator;
  }

  public int getCodedCharSetId() {
    return codedCharSetId;
  }

  public char getSecurityScope() {
    return securityScope;
  }

  public String getPayloadText() {
    return payloadText;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getEncoding() {
    return encoding;
  }

  public int getFlags() {
    return flags;
  }

  public String getFormat() {
    return format;
  }

  public String getLtermName() {
    return ltermName;
  }

  public String getMfsMapName() {
    return mfsMapName;
  }

  public String getReplyToFormat() {
    return replyToFormat;
  }

  public char getLastFlag() {
    return lastFlag;
  }

  public char getResponseFlag() {
    return responseFlag;
  }

  public String getStructId() {
    return structId;
  }

  public int getStructLength() {
    return structLength;
  }

  public String getTransactionInstanceId() {
    return transactionInstanceId;
  }

  public char getCommitMode() {
    return commitMode;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Set the header length to the specified value.
   * 
   * @param headerLength
   */
  public static void setHeaderLength(int headerLength) {
    // Only the shared static changes; instances already built and the constructor's reading are
    // unaffected.
    ImsBridgeHeader.headerLength = headerLength;
  }

  public void setAuthenticator(String authenticator) {
    this.authenticator = authenticator;
  }

  public void setCodedCharSetId(int codedCharSetId) {
    this.codedCharSetId = codedCharSetId;
  }

  public void setSecurityScope(char securityScope) {
    this.securityScope = securityScope;
  }

  public void setPayloadText(String payloadText) {
    this.payloadText = payloadText;
  }

  public void setEncoding(int encoding) {
    this.encoding = encoding;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setLtermName(String ltermName) {
    this.ltermName = ltermName;
  }

  public void setMfsMapName(String mfsMapName) {
    this.mfsMapName = mfsMapName;
  }

  public void setReplyToFormat(String replyToFormat) {
    this.replyToFormat = replyToFormat;
  }

  public void setLastFlag(char lastFlag) {
    this.lastFlag = lastFlag;
  }

  public void setResponseFlag(char responseFlag) {
    this.responseFlag = responseFlag;
  }

  public void setStructId(String structId) {
    this.structId = structId;
  }

  public void setStructLength(int structLength) {
    this.structLength = structLength;
  }

  public void setTransactionInstanceId(String transactionInstanceId) {
    this.transactionInstanceId = transactionInstanceId;
  }

  public void setCommitMode(char commitMode) {
    this.commitMode = commitMode;
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
