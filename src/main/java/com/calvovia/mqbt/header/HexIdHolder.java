/*
 * Keeps a message ID and a correlation ID both as hex text and as 24-byte arrays decoded from that
 * text, with flags that tell whether each one was set. Until a setter runs, the arrays hold the MQ
 * "none" constants and the hex strings are null.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.constants.CMQC;

/**
 * The HexIdHolder class will simplify the storage and retrieval
 * of Correlation IDs and Message IDs represented in hex notation.
 *
 */
public class HexIdHolder {
  private String   correlationIdHex;
  private byte[]   correlationId = CMQC.MQCI_NONE;
  private String   messageIdHex;
  private byte[]   messageId = CMQC.MQMI_NONE;
  
  private boolean correlationIdSet = false;
  private boolean messageIdSet = false;
  
	public void setCorrelationIdHex(String correlationIdHex) {
    this.correlationIdHex = correlationIdHex;
    // If parsing throws, the hex text is already stored but the array and the flag keep their old
    // values.
    this.correlationId = parseHex(correlationIdHex, 48);
    correlationIdSet = true;
  }

  public void setMessageIdHex(String messageIdHex) {
    this.messageIdHex = messageIdHex;
    this.messageId = parseHex(messageIdHex, 48);
    messageIdSet = true;
  }

  public byte[] getCorrelationId() {
    return correlationId;
  }

  public String getCorrelationIdHex() {
    return correlationIdHex;
  }

  public byte[] getMessageId() {
    return messageId;
  }
 
  public String getMessageIdHex() {
    return messageIdHex;
  }

  public boolean isCorrelationIdSet() {
    return correlationIdSet;
  }

  public boolean isMessageIdSet() {
    return messageIdSet;
  }

  /**
   * Decodes pairs of hex digits into an array of maxLen/2 bytes. Input beyond maxLen is dropped,
   * an odd final digit is ignored, and short input leaves trailing zeros, so "0A1B" gives 0x0A,
   * 0x1B and then 22 zero bytes. A pair that is not hex makes Integer.parseInt throw
   * NumberFormatException.
   */
  private byte[] parseHex(String str, int maxLen) {
    byte[] bytes = new byte[maxLen/2];
    
    if (str.length() > maxLen) {
      str = str.substring(0, maxLen);
    }
    
    int pos = 0;
    for (int i = 0; i < str.length() - 1; i += 2) {
      String ha = str.substring(i, i + 2);
      int b = Integer.parseInt(ha.trim(), 16);
      if (b < 0) {
        b += 256;
      }

      bytes[pos] = (byte)b;
      pos++;
    }
    
    return bytes;
  }  
}
