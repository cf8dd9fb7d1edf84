package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;

import java.io.IOException;

/**
 * Parses a header from the start of an MQMessage with one layout for every version, since no
 * branch depends on version. Any remaining bytes become rawData and text.
 */
public class DeadLetterHeader
{
    private String strucId;
    private int version;
    private int flags;
    private String destQueueName;
    private String destQmgrName;
    private int reason;
    private int offset;
    private String format;
    private int encoding;
    private String putApplName;
    private String applIdentity;
    private String applOrigin;
    private String text = "";
    private byte[] rawData = new byte[0];
    /**
     * Shared static value, not derived from the message. It matches the reads below at one byte
     * per character: 4+4+4+48+48+4+4+8+4+28+8+8 = 172.
     */
    private static int size = 172;

    public DeadLetterHeader(final MQMessage mq) throws IOException
    {
        mq.seek(0);
        final int mixedLength = mq.getMessageLength();
        this.strucId = mq.readString(4);
        this.version = mq.readInt();
        this.flags = mq.readInt();
        this.destQueueName = mq.readString(48);
        this.destQmgrName = mq.readString(48);
        this.reason = mq.readInt();
        this.offset = mq.readInt();
        this.format = mq.readString(8);
        this.encoding = mq.readInt();
        this.putApplName = mq.readString(28);
        this.applIdentity = mq.readString(8);
        this.applOrigin = mq.readString(8);
        // Whatever follows the header is kept as the message body
        final int currentOffset = mq.getDataOffset();
        if (currentOffset < mixedLength)
        {
        	// Only reached when bytes follow the header; otherwise rawData stays empty and text
        	// stays "". text uses the platform default charset.
        	this.rawData = new byte[mixedLength -  currentOffset];
        	mq.readFully(this.rawData);
            this.text = (new String(this.rawData));
        }
    }

    public int getSize()
    {
        return DeadLetterHeader.size;
    }

    public int getOffset()
    {
        return this.offset;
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

    public int getReason()
    {
        return this.reason;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getPutApplName()
    {
        return this.putApplName;
    }

    public int getEncoding()
    {
        return this.encoding;
    }

    public String getApplIdentity()
    {
        return this.applIdentity;
    }

    public String getApplOrigin()
    {
        return this.applOrigin;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public String getStrucId()
    {
        return this.strucId;
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setOffset(final int offset)
    {
        this.offset = offset;
    }

    /**
     * Changes text only; rawData keeps the bytes read from the message.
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

    public void setReason(final int reason)
    {
        this.reason = reason;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public void setPutApplName(final String putApplName)
    {
        this.putApplName = putApplName;
    }

    public void setEncoding(final int encoding)
    {
        this.encoding = encoding;
    }

    public void setApplIdentity(final String applIdentity)
    {
        this.applIdentity = applIdentity;
    }

    public void setApplOrigin(final String applOrigin)
    {
        this.applOrigin = applOrigin;
    }

    public void setFlags(final int flags)
    {
        this.flags = flags;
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
