/*
 * Parses an MQ message that begins with the common MQ header prefix, and keeps the prefix fields
 * plus the bytes that follow the header. The constructor does all the reading once, starting at
 * offset zero. It uses the header's own length field to find where the payload starts. Getters
 * then return the stored values, and setters change only this object, never the message.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

/**
 * GenericHeaderReader is used to read MQ messages containing some MQ header.
 *
 */
public class GenericHeaderReader {
  private String structId;
  private int    version;
  private int    length;
  private int    encoding;
  private int    codedCharSetId;
  private String format;
  private int    flags;

  /**
   * Stays empty when the header length covers the whole message.
   */
  private String payloadText = "";
  private byte[] payload = new byte[0];
  
  public GenericHeaderReader(MQMessage message) throws IOException {
    super();
    
    // Rewinds so the fields are read from the start of the message, wherever the caller left the
    // position.
    message.seek(0);
    
    int totalMessageLength = message.getMessageLength();
    structId      = message.readString(4);  // MQCHAR4
    version       = message.readInt();      // MQLONG
    length        = message.readInt();      // MQLONG
    encoding      = message.readInt();      // MQLONG
    codedCharSetId= message.readInt();      // MQLONG
    format        = message.readString(8);  // MQCHAR8
    flags         = message.readInt();      // MQLONG
    
    // The payload is the data after the header, which ends at length.
    int len = totalMessageLength - length;
    
    // Any bytes between the 32 read above and the declared length are skipped without being
    // parsed. For example, a 200-byte message with length 36 gives a 164-byte payload read from
    // offset 36. A length of 200 or more keeps the empty defaults.
    if (len > 0) {
      message.seek(length);
      payload = new byte[len];
      message.readFully(payload);
      // Decoded with the platform default charset, not with codedCharSetId.
      payloadText = new String(payload);
    }
  }

  public int getCodedCharSetId() {
    return codedCharSetId;
  }

  public String getPayloadText() {
    return payloadText;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getLength() {
    return length;
  }

  public int getFlags() {
    return flags;
  }

  public String getFormat() {
    return format;
  }

  public String getStructId() {
    return structId;
  }

  public int getEncoding() {
    return encoding;
  }

  public int getVersion() {
    return version;
  }

  public void setPayloadText(String payloadText) {
    this.payloadText = payloadText;
  }

  public void setCodedCharSetId(int codedCharSetId) {
    this.codedCharSetId = codedCharSetId;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setEncoding(int encoding) {
    this.encoding = encoding;
  }

  public void setStructId(String structId) {
    this.structId = structId;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
