/*
 * Reads a 108-byte SAP header from the start of an MQ message and keeps its fields plus the bytes
 * that follow as the payload. The constructor does all the reading once, from offset zero. Getters
 * and setters then work on this object only. The static header length is shared by every instance
 * and every caller, and the constructor does not use it.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

/**
 * SapHeaderReader is used to read MQ messages containing SAP header information.
 */
public class SapHeaderReader {
  private String structId;             // MQCHAR4,    default "SAPH"
  private int    version;              // MQLONG,     default 1
  private int    structLength;         // MQLONG,     108
  private int    encoding;             // MQLONG,     default 273
  private int    codedCharSetId;                // MQLONG,     default 0
  private String format;	   //NOSONAR // MQCHAR8,    
  private int    flags;            // MQLONG,     default 0
  private String client;     // MQCHAR3,    default ''
  private String language;     // MQCHAR1,    default ''
  private String hostName;       // MQCHAR48,   
  private String userId;       // MQCHAR12,
  private String password;     // MQCHAR8,
  private String systemNumber;      // MQCHAR2,
  private byte[] reserved = new byte[2];
  /**
   * Stay empty when the message holds only the header.
   */
  private String payloadText = "";
  private byte[] payload = new byte[0];

  /**
   * Static and mutable, so setHeaderLength changes the value for all callers. The default 108
   * equals the bytes the constructor consumes.
   */
  private static int headerLength = 108;
  
  public SapHeaderReader(MQMessage message) throws IOException {
    super();
    
    // Rewinds so the header is read from the start of the message.
    message.seek(0);
    int totalMessageLength = message.getMessageLength();
    
    // The fields read here take 4 + 4 + 4 + 4 + 4 + 8 + 4 + 3 + 1 + 48 + 12 + 8 + 2 = 106 bytes,
    // and the two reserved bytes bring the total to 108.
    structId      = message.readString(4);;  // MQCHAR4
    version       = message.readInt();       // MQLONG
    structLength  = message.readInt();       // MQLONG
    encoding      = message.readInt();       // MQLONG
    codedCharSetId         = message.readInt();       // MQLONG
    format   = message.readString(8);   // MQCHAR8
    flags     = message.readInt();       // MQLONG
    // Strings are stored exactly as read, padding included, because nothing trims them.
    client   = message.readString(3);   // MQCHAR3
    language   = message.readString(1);   // MQCHAR1
    hostName     = message.readString(48);  // MQCHAR48
    userId     = message.readString(12);  // MQCHAR12
    password   = message.readString(8);   // MQCHAR8
    systemNumber    = message.readString(2);   // MQCHAR2
    
    message.readFully(reserved);

    // The payload is whatever follows the 108 bytes read, whatever structLength says. A 150-byte
    // message gives a 42-byte payload, and a 108-byte message keeps the empty defaults.
    int dataOffset = message.getDataOffset();
    if (dataOffset < totalMessageLength) {
      payload = new byte[(totalMessageLength - dataOffset)];
      message.readFully(payload);
      // Decoded with the platform default charset, not with codedCharSetId.
      payloadText = new String(payload);
    }
  }
  
  /**
   * Returns the total length of the header.
   * 
   * For a full SAP header, this is 108 bytes by default.
   * 
   * @return The header length.
   */
  public static int getHeaderLength() {
    return headerLength;
  }

  /**
   * Set the header length to the specified value.
   * 
   * @param headerLength
   */
  public static void setHeaderLength(int headerLength) {
    // Changes the shared static only; existing instances and the constructor's reading are
    // unaffected.
    SapHeaderReader.headerLength = headerLength;
  }

  public int getCodedCharSetId() {
    return codedCharSetId;
  }

  public void setCodedCharSetId(int codedCharSetId) {
    this.codedCharSetId = codedCharSetId;
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  public String getPayloadText() {
    return payloadText;
  }

  public byte[] getPayload() {
    return payload;
  }
  
  public void setPayloadText(String payloadText) {
    this.payloadText = payloadText;
  }

  public int getEncoding() {
    return encoding;
  }

  public void setEncoding(int encoding) {
    this.encoding = encoding;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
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

  public String getSystemNumber() {
    return systemNumber;
  }

  public void setSystemNumber(String systemNumber) {
    this.systemNumber = systemNumber;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }  
}
