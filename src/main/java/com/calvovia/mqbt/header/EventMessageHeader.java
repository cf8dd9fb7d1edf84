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
     * The field is static, so a new value applies to every instance at once.
     */
    public static void setMaxLength(int maxLength)
    {
        EventMessageHeader.maxLength = maxLength;
    }

    private String strucId;
    private int version;
    private int strucLength;
    private int encoding;
    private int codedCharSetId;
    private String format;
    private String putDate;
    private String putTime;
    private String applOriginData;
    private int putApplType;
    private String putApplName;
    private int flags;
    private int eventType;
    private int eventCount;
    private int recordCount;
    private int sequenceNumber;
    private String queueName;
    private int queueType;
    private String reservedA;
    private String reservedB;
    private String reservedC;
    private String reservedF;
    private String reservedD;
    private String reservedE;
    /**
     * Two bytes, filled by readFully as the last fixed field.
     */
    private byte[] headerBytes = new byte[2];
	
    private String messageText = "";
    private byte[] messageBytes = new byte[0];
    private String extraInfo;
    
    /**
     * Reads the fixed fields in the exact order they lie in the message, then takes the rest as
     * the body. Each readInt takes 4 bytes and readString(n) takes n characters; with one byte per
     * character the fields span 188 bytes. Reordering or resizing any read shifts every field
     * after it. A message shorter than the fields throws IOException and no object is built.
     */
    public EventMessageHeader(MQMessage iBuffer) throws IOException
    {
        // Reading always starts at byte 0, so a message whose cursor was moved by earlier reads is
        // still parsed from its beginning.
        iBuffer.seek(0);
        int messageLength = iBuffer.getMessageLength();
        
        strucId = iBuffer.readString(4);
        version = iBuffer.readInt();
        strucLength = iBuffer.readInt();
        encoding = iBuffer.readInt();        // Encoding
        codedCharSetId = iBuffer.readInt();  // Coded Character Set Id
        flags = iBuffer.readInt();
        format = iBuffer.readString(8);

        putApplType = iBuffer.readInt();
        putApplName = iBuffer.readString(28);
        putDate = iBuffer.readString(8);
        putTime = iBuffer.readString(8);
        applOriginData = iBuffer.readString(4);
        eventType = iBuffer.readInt();
        eventCount = iBuffer.readInt();
        recordCount = iBuffer.readInt();
        sequenceNumber = iBuffer.readInt();
        queueName = iBuffer.readString(8);
        queueType = iBuffer.readInt();
        reservedA = iBuffer.readString(3);
        reservedB = iBuffer.readString(1);
        reservedC = iBuffer.readString(48);
        reservedF = iBuffer.readString(12);
        reservedD = iBuffer.readString(8);
        reservedE = iBuffer.readString(2);
        iBuffer.readFully(headerBytes);
        
        // The cursor now sits just after the fixed fields, so everything from here to the end is
        // body. For a 300-byte message and an offset of 188, 112 body bytes are read.
        int dataOffset = iBuffer.getDataOffset();
        
        // When the fixed fields reach the end of the message, the body stays an empty array and
        // the text stays empty.
        if (dataOffset < messageLength)
        {
            messageBytes = new byte[messageLength - dataOffset];
            iBuffer.readFully(messageBytes);
            // Decoded with the platform default charset, not with the coded character set id read
            // above.
            messageText = new String(messageBytes);
        }
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public String getMessageText()
    {
        return messageText;
    }

    /**
     * Returns the internal array itself, so changes made by a caller show in this object.
     */
    public byte[] getMessageBytes()
    {
        return messageBytes;
    }

    /**
     * Only the text changes; messageBytes keeps the bytes read from the message.
     */
    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public int getCodedCharSetId()
    {
        return codedCharSetId;
    }


    public void setCodedCharSetId(int codedCharSetId)
    {
        this.codedCharSetId = codedCharSetId;
    }


    public int getStrucLength()
    {
        return strucLength;
    }


    public void setStrucLength(int strucLength)
    {
        this.strucLength = strucLength;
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


    public int getEncoding()
    {
        return encoding;
    }


    public void setEncoding(int encoding)
    {
        this.encoding = encoding;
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


    public int getSequenceNumber()
    {
        return sequenceNumber;
    }


    public void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }


    public String getReservedA()
    {
        return reservedA;
    }


    public void setReservedA(String reserved)
    {
        this.reservedA = reserved;
    }


    public String getExtraInfo()
    {
        return extraInfo;
    }


    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
    }


    public int getRecordCount()
    {
        return recordCount;
    }


    public void setRecordCount(int recordCount)
    {
        this.recordCount = recordCount;
    }


    public int getQueueType()
    {
        return queueType;
    }


    public void setQueueType(int queueType)
    {
        this.queueType = queueType;
    }


    public String getQueueName()
    {
        return queueName;
    }


    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }


    public String getReservedC()
    {
        return reservedC;
    }


    public void setReservedC(String reservedC)
    {
        this.reservedC = reservedC;
    }


    public String getReservedB()
    {
        return reservedB;
    }


    public void setReservedB(String reservedB)
    {
        this.reservedB = reservedB;
    }


    public String getReservedD()
    {
        return reservedD;
    }


    public void setReservedD(String reservedD)
    {
        this.reservedD = reservedD;
    }


    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }


    public void setHeaderBytes(byte[] headerBytes)
    {
        this.headerBytes = headerBytes;
    }


    public String getApplOriginData()
    {
        return applOriginData;
    }


    public void setApplOriginData(String reserved)
    {
        this.applOriginData = reserved;
    }


    public int getEventCount()
    {
        return eventCount;
    }


    public void setEventCount(int qMgrDefinitionType)
    {
        this.eventCount = qMgrDefinitionType;
    }


    public String getReservedE()
    {
        return reservedE;
    }


    public void setReservedE(String reservedE)
    {
        this.reservedE = reservedE;
    }


    public String getReservedF()
    {
        return reservedF;
    }


    public void setReservedF(String reservedF)
    {
        this.reservedF = reservedF;
    }
    
    public int getEventType()
    {
        return eventType;
    }

    public void setEventType(int eventType)
    {
        this.eventType = eventType;
    }
}
