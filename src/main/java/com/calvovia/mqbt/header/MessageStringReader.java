/*
 * Splits an RFH2-style message into its fixed 36-byte header fields and a list of strings. The
 * list holds each length-prefixed string inside the header, followed by the message body as the
 * final string. The constructor reads everything starting from offset zero. readStrings has to run
 * after the fixed fields, because it depends on the current read position and on the length field.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

/**
 * MessageStringReader is used to read MQ messages containing RFH2 headers.
 *
 */
public class MessageStringReader {
  private MQMessage message;
  
  private String structId;
  private int    version;
  private int    length;
  private int    encoding;
  private int    codedCharSetId;
  private String format;
  private int    flags;
  private int    nameValueCcsid;
  
  private int    stringCount;
  /**
   * Always 50 slots, and unused slots stay null. getStringCount, not the array length, tells how
   * many slots are filled, and that count includes the body.
   */
  private String[] strings; // <= 50 strings

  public MessageStringReader(MQMessage message) throws IOException {
    super();
    
    this.message = message;
    
    message.seek(0);
    
    int totalMessageLength = message.getMessageLength();
    structId      = message.readString(4);  // MQCHAR4
    version       = message.readInt();      // MQLONG
    length        = message.readInt();      // MQLONG
    encoding      = message.readInt();      // MQLONG
    codedCharSetId= message.readInt();      // MQLONG
    format        = message.readString(8);  // MQCHAR8
    flags         = message.readInt();      // MQLONG
    nameValueCcsid= message.readInt();      // MQLONG
    stringCount = 0;
    strings = new String[50]; // <= 50 strings
    
    // 36 is the size of the fixed fields just read, so only a larger length means that strings
    // follow.
    if (length > 36) {
      readStrings();
    }

    // Whatever follows the last accepted string becomes the final entry, and an empty body still
    // takes a slot as "". For a 120-byte message whose strings end at offset 100, the body is read
    // with a count of 20.
    int dataOffset = message.getDataOffset();
    if (dataOffset < totalMessageLength) {
      strings[stringCount] = message.readString(totalMessageLength - dataOffset);
      stringCount++;
    } else {
      strings[stringCount] = "";
      stringCount++;
    }
  }

  /**
   * For each string, reads an int length and then that many characters. It stops when the read
   * position reaches the header length or 49 strings are stored. A negative length, or one larger
   * than the bytes left, stops it early; those four length bytes are already consumed, so the body
   * starts after them.
   */
  private void readStrings() throws IOException {
    boolean willKeepRunning = true;
    int counter = 0;
    
    while (willKeepRunning) {
      int stringLength = message.readInt();      
      int remaining = message.getMessageLength() - message.getDataOffset();
      if (stringLength < 0 || stringLength > remaining) {
        break;
      }
      strings[counter] = message.readString(stringLength);
      counter++;
      
      // one slot is kept free for the message body
      if ((message.getDataOffset() >= this.length) || (counter >= 49)) {
        willKeepRunning = false;
      }
    }

    stringCount = counter;
  }
  
  public String getString(int index) {
    return strings[index];
  }
  
  public String[] getStrings() {
    return strings;
  }

  public int getCodedCharSetId() {
    return codedCharSetId;
  }

  public int getEncoding() {
    return encoding;
  }

  public int getFlags() {
    return flags;
  }

  public int getStringCount() {
    return stringCount;
  }

  public String getFormat() {
    return format;
  }

  public int getNameValueCcsid() {
    return nameValueCcsid;
  }

  public String getStructId() {
    return structId;
  }

  public int getLength() {
    return length;
  }

  public int getVersion() {
    return version;
  }

  public MQMessage getMessage() {
    return message;
  }

  public void setStrings(String[] strings) {
    this.strings = strings;
  }

  public void setCodedCharSetId(int codedCharSetId) {
    this.codedCharSetId = codedCharSetId;
  }

  public void setEncoding(int encoding) {
    this.encoding = encoding;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setStringCount(int stringCount) {
    this.stringCount = stringCount;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setNameValueCcsid(int nameValueCcsid) {
    this.nameValueCcsid = nameValueCcsid;
  }

  public void setStructId(String structId) {
    this.structId = structId;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setMessage(MQMessage message) {
    this.message = message;
  }
}
