/*
 * Holds an RFH version 2 header and message body, and can rebuild itself as a new RFH2 message.
 * The constructor reads the 36-byte fixed header, sorts the name/value folders into mcd, jms, usr
 * and other, and keeps the remaining bytes as the payload. The source message is only read, never
 * written. prepareForQueue then clears this object's own buffer and writes a fresh header, the
 * three known folders and the payload, so each call rebuilds the output from the current fields.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.calvovia.common.util.StringUtil;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;

/**
 * RFH2 Message class is used to build a MQ RFH version 2 message.
 */
public class Rfh2Message extends MQMessage {
  private String rfhStructId = "RFH ";
  private int    rfhVersion = CMQC.MQRFH_VERSION_2;
  private int    rfhLength = 36;
  private int    rfhEncoding = CMQC.MQENC_NATIVE;
  private int    rfhCodedCharSetId = CMQC.MQCCSI_INHERIT; // -2;
  private String rfhFormat = "MQSTR   ";
  private int    rfhFlags = CMQC.MQRFH_NONE;
  private String nameValueFormat;
  private byte[] payload = new byte[0];

  private int    nameValueCcsid = 1208;
  
  /**
   * Each holds the raw bytes of one folder, including its "<mcd>"-style opening tag, or null when
   * the message had none. A null makes prepareForQueue write a default folder for mcd and jms, and
   * leave the folder out for usr.
   */
  private byte[] mcdFolder;
  private byte[] jmsFolder;
  private byte[] usrFolder;
  /**
   * Raw list of byte[] folders that matched none of the three known tags, kept in message order.
   * prepareForQueue does not write them.
   */
  private ArrayList otherFolders;

  public Rfh2Message(MQMessage message) throws IOException {
    // super() gives this object an empty MQMessage of its own. The argument is read from and its
    // position moves, but nothing goes into this buffer until prepareForQueue.
    super();
    
    message.seek(0);

    int totalMessageLength = message.getMessageLength();
    rfhStructId       = message.readString(4);
    rfhVersion        = message.readInt();
    rfhLength         = message.readInt();
    rfhEncoding       = message.readInt();
    rfhCodedCharSetId = message.readInt();
    rfhFormat         = message.readString(8);
    rfhFlags          = message.readInt();
    nameValueCcsid    = message.readInt();
    otherFolders      = new ArrayList();
    
    // The fixed fields take 36 bytes, so a larger StrucLength means folders follow.
    if (rfhLength > 36) {
      parseFolders(message);      
    }

    // The payload is everything after the last folder read, not an amount computed from rfhLength.
    int dataOffset = message.getDataOffset();
    if (dataOffset < totalMessageLength) {
      
      payload = new byte[(totalMessageLength - dataOffset)];
      message.readFully(payload);
      
    } else {
      payload = new byte[0];
    }
  }
  
  /**
   * For each folder, reads an int length and then that many bytes, until the read position reaches
   * rfhLength. A negative length, or one longer than the bytes left, ends the loop with those four
   * bytes already consumed. Folders shorter than five bytes go straight to otherFolders.
   */
  private void parseFolders(MQMessage message) throws IOException {
    boolean willKeepRunning = true; 
    
    while (willKeepRunning) {
      int folderLength = message.readInt();
      int remaining = message.getMessageLength() - message.getDataOffset();
      if (folderLength < 0 || folderLength > remaining) {
        break;
      }
      
      byte[] folderArray = new byte[folderLength];
      message.readFully(folderArray);
      if (folderArray.length < 5) {
        otherFolders.add(folderArray);
        
      } else {
        // The three inner bytes are compared without regard to case and the angle brackets
        // exactly, so "<JMS>" also counts as jms. A later folder with the same tag replaces an
        // earlier one.
        String folder1 = "" + (char) folderArray[1];
        folder1 = folder1.toLowerCase();

        String folder2 = "" + (char) folderArray[2];
        folder2 = folder2.toLowerCase();

        String folder3 = "" + (char) folderArray[3];
        folder3 = folder3.toLowerCase();
        
        if (folderArray[0] == '<' && "m".equals(folder1) && "c".equals(folder2) && "d".equals(folder3) && folderArray[4] == '>') {
          mcdFolder = folderArray;
          
        } else if (folderArray[0] == '<' && "j".equals(folder1) && "m".equals(folder2) && "s".equals(folder3) && folderArray[4] == '>') {
          jmsFolder = folderArray;
          
        } else if (folderArray[0] == '<' && "u".equals(folder1) && "s".equals(folder2) && "r".equals(folder3) && folderArray[4] == '>') {
          usrFolder = folderArray;
          
        } else {
          otherFolders.add(folderArray);
        }
      }

      // rfhLength counts from the start of the message, which matches the read position only
      // because the constructor seeked to zero.
      if (message.getDataOffset() >= this.rfhLength) {
        willKeepRunning = false;
      }
    }
  }

  public MQMessage prepareForQueue(String queuename) throws IOException {
    // Discards anything written by an earlier call, so the output is rebuilt from the fields.
    this.clearMessage();
    
    String mcdStr = "";
    int mcdStrLength = 0;
    if (mcdFolder == null) {
      // This default is 32 characters, a multiple of four, so it needs no padding. A parsed mcd
      // folder is written at its own length.
      mcdStr = "<mcd><Msd>jms_text</Msd></mcd>  ";
      mcdStrLength = mcdStr.length();      
    } else {
      mcdStr = new String(mcdFolder);
      mcdStrLength = mcdStr.length();
    }

    String jmsStr = "";
    int jmsStrLength = 0;
    if (jmsFolder == null) {
      // The default jms folder names the given queue. With the queue name "Q1" it is 45 characters
      // long.
      jmsStr = "<jms><Dst>queue:///" + queuename + "</Dst><Pri>0</Pri></jms>";
      jmsStrLength = jmsStr.length();      
    } else {
      jmsStr = new String(jmsFolder);
      jmsStrLength = jmsStr.length();
    }
    
    // folder lengths are rounded up to a multiple of 4
    int blocks = ((jmsStrLength + 3) / 4) * 4;
    // For example, 45 characters round up to blocks = 48, so three spaces are appended.
    String jmsStrPad = StringUtil.pad(jmsStr, " ", blocks);
    
    String usrStr = "";
    int usrStrPadLength = 0;
    if (usrFolder == null) {      
    } else {
      String temp = new String(usrFolder);
      // The usr folder is rounded up the same way. usrStr stays "" when there is no usr folder,
      // and that folder is then left out.
      usrStr = StringUtil.pad(temp, " ", ((temp.length() + 3) / 4) * 4);
    }

    // Lengths are counted in chars, so they match the bytes written only when each char is written
    // as one byte. With the default mcd folder and queue "Q1": 36 + 4 + 32 + 4 + 48 = 124. This
    // local shadows the field, which keeps the parsed value.
    int rfhLength = 4 +             // MQCHAR4      rfh.StrucId
                    4 +             // MQLONG       rfh.Version
                    4 +             // MQLONG       rfg.StrucLength
                    4 +             // MQLONG       rfh.Encoding
                    4 +             // MQLONG       rfh.CodedCharSetId
                    8 +             // MQCHAR8      rfh.Format
                    4 +             // MQLONG       rfh.Flags
                    4 +             // MQLONG       rfh.NameValueCCSID
                    4 + mcdStrLength + // MDCF Folder Length  mcd
                    4 + blocks;        // JMS Folder Length   jms (padded)

    if (usrFolder != null) {
      rfhLength += 4 + usrStr.length();  // USR Folder Length  usr
    }
    
    writeString("RFH ");         // MQCHAR4.       rfh.StructId
    // The StrucId and version are always written as constants; rfhStructId and rfhVersion are
    // ignored here.
    writeInt(CMQC.MQRFH_VERSION_2);                 // MQLONG         rfh.Version
    writeInt(rfhLength);         // MQLONG         rfh.StructLength
    writeInt(rfhEncoding);       // MQLONG         rfh.Encoding
    writeInt(rfhCodedCharSetId); // MQLONG         rfh.CodedCharSetId
    writeString(rfhFormat);      // MQCHAR8        rfh.Format
    writeInt(rfhFlags);          // MQLONG         rfh.Flags
    writeInt(nameValueCcsid);    // MQLONG         rfh.NameValueCCSID

    writeInt(mcdStrLength);          // mcd folder length
    writeString(mcdStr);             // mcd folder string
    
    writeInt(jmsStrPad.length());    // jms folder length
    writeString(jmsStrPad);          // jms folder string
    
    if (usrFolder != null) {
      writeInt(usrStr.length());       // usr folder length
      writeString(usrStr);             // usr folder string
    }
    
    // The payload bytes follow the folders unchanged.
    write(payload);   // message
    
    // MQMI_NONE lets the queue manager generate a new message ID on put, and MQCI_NONE carries no
    // correlation over. The format marks the body as starting with an RFH2 header.
    this.messageId = CMQC.MQMI_NONE;
    this.correlationId = CMQC.MQCI_NONE;
    this.format = CMQC.MQFMT_RF_HEADER_2;
    
    // Returns this same object, ready for the caller to put.
    return this;
  }
  
  /**
   * Returns ArrayList containing folders which are not processed (not MCD, JMS and USR)
   */
  public ArrayList getOtherFolders() {
    return otherFolders;
  }

  public int getRfhCodedCharSetId() {
    return rfhCodedCharSetId;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getRfhEncoding() {
    return rfhEncoding;
  }

  public int getRfhFlags() {
    return rfhFlags;
  }

  public String getRfhFormat() {
    return rfhFormat;
  }

  public String getNameValueFormat() {
    return nameValueFormat;
  }

  public int getNameValueCcsid() {
    return nameValueCcsid;
  }

  public String getRfhStructId() {
    return rfhStructId;
  }

  public int getRfhLength() {
    return rfhLength;
  }

  public int getRfhVersion() {
    return rfhVersion;
  }

  public void setOtherFolders(ArrayList otherFolders) {
    this.otherFolders = otherFolders;
  }

  public void setRfhCodedCharSetId(int rfhCodedCharSetId) {
    this.rfhCodedCharSetId = rfhCodedCharSetId;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public void setRfhEncoding(int rfhEncoding) {
    this.rfhEncoding = rfhEncoding;
  }

  public void setRfhFlags(int rfhFlags) {
    this.rfhFlags = rfhFlags;
  }

  public void setRfhFormat(String rfhFormat) {
    this.rfhFormat = rfhFormat;
  }

  public void setNameValueFormat(String nameValueFormat) {
    this.nameValueFormat = nameValueFormat;
  }

  public void setNameValueCcsid(int nameValueCcsid) {
    this.nameValueCcsid = nameValueCcsid;
  }

  public void setRfhStructId(String rfhStructId) {
    this.rfhStructId = rfhStructId;
  }

  public void setRfhLength(int rfhLength) {
    this.rfhLength = rfhLength;
  }

  public void setRfhVersion(int rfhVersion) {
    this.rfhVersion = rfhVersion;
  }  
}
