/*
 * Reads a fixed sequence of header fields from the start of an MQ message and keeps whatever bytes
 * follow them as the message data. The constructor does all of the reading in one pass, in buffer
 * order; after that, the getters and setters only read or replace the values held in this object
 * and never touch the message again. The two static values are shared by every instance.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;

import java.io.IOException;

/**
 * Fields read from the start of an MQ message, followed by the message data.
 * 
 */
public class EventMessageHeader
{
    private static int headerLength = 108;
    private static int maxLength = 80;
    
	public static int getMaxLength()
    {
        return maxLength;
    }
    /**
     * Static, so a new value applies to every instance at once.
     */
    public static void setMaxLength(int maxLength)
    {
        EventMessageHeader.maxLength = maxLength;
    }

    private String strucId;
    private int version;
    private int errorType;
    private int reason;
    private int encoding;
    private String format;
    private String putDate;
    private String putTime;
    private String sapStrucId;
    private int putApplType;
    private String putApplName;
    private int codedCharSetId;
    private int sapVersion;
    private int sapStrucLength;
    private int sapEncoding;
    private int sapCodedCharSetId;
    private String sapFormat;
    private int sapFlags;
    private String sapClient;
    private String sapLanguage;
    private String sapHostName;
    private String sapUserId;
    private String sapPassword;
    private String sapSystemNumber;
    /**
     * Sized to 2, so the constructor's readFully consumes exactly two bytes after the last named
     * field.
     */
    private byte[] headerBytes = new byte[2];
	
    /**
     * Defaults kept when nothing follows the header: empty text and a zero-length array, never
     * null.
     */
    private String messageText = "";
    private byte[] messageBytes = new byte[0];
    private String extraInfo;
    
    /**
     * Each readInt takes four bytes in the message's encoding and each readString(n) takes n
     * characters, so the reads cover 186 units plus the two header bytes, 188 bytes with
     * single-byte characters. A message too short for these reads makes the constructor throw an
     * IOException.
     */
    public EventMessageHeader(MQMessage iBuffer) throws IOException
    {
        // Starts at offset 0 however far the cursor was moved before, and leaves it at the end of
        // whatever was read.
        iBuffer.seek(0);
        int messageLength = iBuffer.getMessageLength();
        
        strucId = iBuffer.readString(4);
        version = iBuffer.readInt();
        errorType = iBuffer.readInt();
        reason = iBuffer.readInt();
        encoding = iBuffer.readInt();
        codedCharSetId = iBuffer.readInt();
        format = iBuffer.readString(8);

        putApplType = iBuffer.readInt();
        putApplName = iBuffer.readString(28);
        putDate = iBuffer.readString(8);
        putTime = iBuffer.readString(8);
        sapStrucId = iBuffer.readString(4);
        sapVersion = iBuffer.readInt();
        sapStrucLength = iBuffer.readInt();
        sapEncoding = iBuffer.readInt();
        sapCodedCharSetId = iBuffer.readInt();
        sapFormat = iBuffer.readString(8);
        sapFlags = iBuffer.readInt();
        sapClient = iBuffer.readString(3);
        sapLanguage = iBuffer.readString(1);
        sapHostName = iBuffer.readString(48);
        sapUserId = iBuffer.readString(12);
        sapPassword = iBuffer.readString(8);
        sapSystemNumber = iBuffer.readString(2);
        iBuffer.readFully(headerBytes);
        
        // getDataOffset is the current read position, so it marks the end of the header just read.
        int dataOffset = iBuffer.getDataOffset();
        
        // Only a message longer than the header has data: length 200 with the cursor at 188 copies
        // 12 bytes, while equal values keep the empty defaults.
        if (dataOffset < messageLength)
        {
            messageBytes = new byte[messageLength - dataOffset];
            iBuffer.readFully(messageBytes);
            // Decoded with the JVM's default charset, not with codedCharSetId.
            messageText = new String(messageBytes);
        }
    }

    public int getCodedCharSetId()
    {
        return codedCharSetId;
    }

    /**
     * Setters change only the value held here; the message is neither re-read nor written.
     */
    public void setCodedCharSetId(int codedCharSetId)
    {
        this.codedCharSetId = codedCharSetId;
    }

    public String getMessageText()
    {
        return messageText;
    }

    /**
     * Returns the field itself, so changes made to the array are seen by this object.
     */
    public byte[] getMessageBytes()
    {
        return messageBytes;
    }

    /**
     * Replaces only the text; messageBytes still holds the original data.
     */
    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public int getEncoding()
    {
        return encoding;
    }


    public void setEncoding(int encoding)
    {
        this.encoding = encoding;
    }


    public int getErrorType()
    {
        return errorType;
    }


    public void setErrorType(int errorType)
    {
        this.errorType = errorType;
    }


    public String getFormat()
    {
        return format;
    }


    public void setFormat(String format)
    {
        this.format = format;
    }


    public int getPutApplType()
    {
        return putApplType;
    }


    public void setPutApplType(int putApplType)
    {
        this.putApplType = putApplType;
    }


    public String getPutApplName()
    {
        return putApplName;
    }


    public void setPutApplName(String putApplName)
    {
        this.putApplName = putApplName;
    }


    public String getPutDate()
    {
        return putDate;
    }


    public void setPutDate(String putDate)
    {
        this.putDate = putDate;
    }


    public String getPutTime()
    {
        return putTime;
    }


    public void setPutTime(String putTime)
    {
        this.putTime = putTime;
    }


    public int getReason()
    {
        return reason;
    }


    public void setReason(int reason)
    {
        this.reason = reason;
    }


    public String getStrucId()
    {
        return strucId;
    }


    public void setStrucId(String strucId)
    {
        this.strucId = strucId;
    }


    public int getVersion()
    {
        return version;
    }


    public void setVersion(int version)
    {
        this.version = version;
    }


    public int getSapCodedCharSetId()
    {
        return sapCodedCharSetId;
    }


    public void setSapCodedCharSetId(int sapCodedCharSetId)
    {
        this.sapCodedCharSetId = sapCodedCharSetId;
    }


    public String getSapClient()
    {
        return sapClient;
    }


    public void setSapClient(String sapClient)
    {
        this.sapClient = sapClient;
    }


    public String getExtraInfo()
    {
        return extraInfo;
    }


    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
    }


    public int getSapEncoding()
    {
        return sapEncoding;
    }


    public void setSapEncoding(int sapEncoding)
    {
        this.sapEncoding = sapEncoding;
    }


    public int getSapFlags()
    {
        return sapFlags;
    }


    public void setSapFlags(int sapFlags)
    {
        this.sapFlags = sapFlags;
    }


    public String getSapFormat()
    {
        return sapFormat;
    }


    public void setSapFormat(String sapFormat)
    {
        this.sapFormat = sapFormat;
    }


    public String getSapHostName()
    {
        return sapHostName;
    }


    public void setSapHostName(String sapHostName)
    {
        this.sapHostName = sapHostName;
    }


    public String getSapLanguage()
    {
        return sapLanguage;
    }


    public void setSapLanguage(String sapLanguage)
    {
        this.sapLanguage = sapLanguage;
    }


    public String getSapPassword()
    {
        return sapPassword;
    }


    public void setSapPassword(String sapPassword)
    {
        this.sapPassword = sapPassword;
    }


    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }


    public void setHeaderBytes(byte[] headerBytes)
    {
        this.headerBytes = headerBytes;
    }


    public String getSapStrucId()
    {
        return sapStrucId;
    }


    public void setSapStrucId(String sapStrucId)
    {
        this.sapStrucId = sapStrucId;
    }


    public int getSapStrucLength()
    {
        return sapStrucLength;
    }


    public void setSapStrucLength(int sapStrucLength)
    {
        this.sapStrucLength = sapStrucLength;
    }


    public String getSapSystemNumber()
    {
        return sapSystemNumber;
    }


    public void setSapSystemNumber(String sapSystemNumber)
    {
        this.sapSystemNumber = sapSystemNumber;
    }


    public String getSapUserId()
    {
        return sapUserId;
    }


    public void setSapUserId(String sapUserId)
    {
        this.sapUserId = sapUserId;
    }
    
    public int getSapVersion()
    {
        return sapVersion;
    }

    public void setSapVersion(int sapVersion)
    {
        this.sapVersion = sapVersion;
    }
}
