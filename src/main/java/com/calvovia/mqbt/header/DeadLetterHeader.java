/*
 * Parses a dead-letter header from the start of an MQ message and keeps whatever bytes follow it
 * as the body. The constructor does all the reading, field by field in wire order, so the getters
 * only expose what was decoded and the setters only change this object, never the message. Text
 * fields are read with MQMessage.readString, which decodes using the message's character set. The
 * trailing body is decoded with the JVM default charset.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;

import java.io.IOException;

public class DeadLetterHeader
{
    private String strucId;
    private int version;
    private int reason;
    private String destQueueName;
    private String destQmgrName;
    private int encoding;
    private int codedCharSetId;
    private String format;
    private int putApplType;
    private String putApplName;
    private String putDate;
    private String putTime;
    private String text = "";
    private byte[] rawData = new byte[0];
    /**
     * Byte count of the fields read in the constructor: 4+4+4+48+48+4+4+8+4+28+8+8 = 172. It is a
     * fixed number and is not recomputed from the message.
     */
    private static int size = 172;

    public DeadLetterHeader(final MQMessage mq) throws IOException
    {
        // Rewinds so that parsing always starts at byte 0, whatever read position the caller left
        // the message at; the header is expected to sit first in the data.
        mq.seek(0);
        // Captured before any read so the body size can be worked out from the offset reached
        // afterwards; a message shorter than the 172 header bytes makes one of the reads below run
        // past the end of the data.
        final int mixedLength = mq.getMessageLength();
        this.strucId = mq.readString(4);
        this.version = mq.readInt();
        this.reason = mq.readInt();
        this.destQueueName = mq.readString(48);
        this.destQmgrName = mq.readString(48);
        this.encoding = mq.readInt();
        this.codedCharSetId = mq.readInt();
        this.format = mq.readString(8);
        this.putApplType = mq.readInt();
        this.putApplName = mq.readString(28);
        this.putDate = mq.readString(8);
        this.putTime = mq.readString(8);
        // Whatever follows the header is kept as the message body
        final int currentOffset = mq.getDataOffset();
        // After the header the offset is 172, so a 200-byte message leaves a 28-byte body; when
        // nothing follows, rawData stays an empty array and text stays empty rather than null.
        if (currentOffset < mixedLength)
        {
        	this.rawData = new byte[mixedLength -  currentOffset];
        	mq.readFully(this.rawData);
            // Uses the platform default charset, not the codedCharSetId read above.
            this.text = (new String(this.rawData));
        }
    }

    /**
     * Returns the shared static 172 for every instance, whatever the message held.
     */
    public int getSize()
    {
        return DeadLetterHeader.size;
    }

    public int getCodedCharSetId()
    {
        return this.codedCharSetId;
    }

    public String getText()
    {
        return this.text;
    }

    public byte[] getRawData()
    {
        return this.rawData;
    }

    public String getDestQmgrName()
    {
        return this.destQmgrName;
    }

    public String getDestQueueName()
    {
        return this.destQueueName;
    }

    public int getEncoding()
    {
        return this.encoding;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getPutApplName()
    {
        return this.putApplName;
    }

    public int getPutApplType()
    {
        return this.putApplType;
    }

    public String getPutDate()
    {
        return this.putDate;
    }

    public String getPutTime()
    {
        return this.putTime;
    }

    public int getReason()
    {
        return this.reason;
    }

    public String getStrucId()
    {
        return this.strucId;
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setCodedCharSetId(final int codedCharSetId)
    {
        this.codedCharSetId = codedCharSetId;
    }

    /**
     * Changes only text; rawData keeps the bytes read from the message, so the two can differ
     * afterwards.
     */
    public void setText(final String text)
    {
        this.text = text;
    }

    public void setDestQmgrName(final String destQmgrName)
    {
        this.destQmgrName = destQmgrName;
    }

    public void setDestQueueName(final String destQueueName)
    {
        this.destQueueName = destQueueName;
    }

    public void setEncoding(final int encoding)
    {
        this.encoding = encoding;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public void setPutApplName(final String putApplName)
    {
        this.putApplName = putApplName;
    }

    public void setPutApplType(final int putApplType)
    {
        this.putApplType = putApplType;
    }

    public void setPutDate(final String putDate)
    {
        this.putDate = putDate;
    }

    public void setPutTime(final String putTime)
    {
        this.putTime = putTime;
    }

    public void setReason(final int reason)
    {
        this.reason = reason;
    }

    public void setStrucId(final String strucId)
    {
        this.strucId = strucId;
    }

    public void setVersion(final int version)
    {
        this.version = version;
    }
}
