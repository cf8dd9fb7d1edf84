package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;

import java.io.IOException;

/**
 * Parses a header of fixed-width fields from the start of an MQMessage and keeps any bytes after
 * it as rawData and text. Nothing in this class writes the header back.
 */
public class TriggerHeader
{
    private String strucId;
    private int version;
    private int flags;
    private int dataLength;
    private int encoding;
    private String objectName;
    private int ccsid;
    private int reserved;
    private int priority;
    private int expiry;
    private int count;
    private int length;
    private int feedback;
    private int sequence;
    private int messageFlags;
    private int persistence;
    private int messageType;
    private int reason;
    private byte msgId[];
    private String applicationName;
    private String applicationId;
    private String applicationOrigin;
    private String format;
    private String putApplicationName;
    private String replyToQueue;
    private String replyToQueueManager;
    private String comment;
    private String userIdentifier;
    private String applId;
    private String replyTo;
    private String channelName;
    private String triggerData;
    private String environment;
    private String userData;
    private int headerFlags;
    private int lengthOffset;
    private int trailer;
    private int trailerLength;
    private String text = "";
    private byte[] rawData = new byte[0];
    /**
     * Not derived from the message. It is shared by all instances, and setSize changes it for
     * every one. It equals the bytes the constructor reads for a version other than 1, assuming
     * one byte per character in readString.
     */
    private static int size = 180;

    /**
     * Reading starts at offset 0 whatever the message's current position. A message shorter than
     * the header fails inside a read with an IOException that the constructor passes on, so no
     * object results.
     */
    public TriggerHeader(final MQMessage mq) throws IOException
    {
        mq.seek(0);
        // The whole message length, header included, used below to size what remains after the
        // header.
        final int mixedLength = mq.getMessageLength();
        this.strucId = mq.readString(4);
        this.version = mq.readInt();
        this.flags = mq.readInt();
        this.dataLength = mq.readInt();
        this.encoding = mq.readInt();
        this.objectName = mq.readString(8);
        this.ccsid = mq.readInt();
        this.reserved = mq.readInt();
        this.priority = mq.readInt();
        this.expiry = mq.readInt();
        this.count = mq.readInt();
        this.length = mq.readInt();
        this.feedback = mq.readInt();
        this.sequence = mq.readInt();
        this.messageFlags = mq.readInt();
        this.persistence = mq.readInt();
        this.messageType = mq.readInt();
        this.reason = mq.readInt();
        // msgId is only 8 bytes here and is read raw, with no character conversion.
        mq.readFully(this.msgId = new byte[8]);
        // readString reads characters in the message's characterSet. At one byte per character
        // these strings total 80 bytes, so the version 1 header ends at byte 164.
        this.applicationName = mq.readString(4);
        this.applicationId = mq.readString(4);
        this.applicationOrigin = mq.readString(8);
        this.format = mq.readString(8);
        this.putApplicationName = mq.readString(8);
        this.replyToQueue = mq.readString(4);
        this.replyToQueueManager = mq.readString(4);
        this.comment = mq.readString(4);
        this.userIdentifier = mq.readString(4);
        this.applId = mq.readString(4);
        this.replyTo = mq.readString(4);
        this.channelName = mq.readString(4);
        this.triggerData = mq.readString(4);
        this.environment = mq.readString(8);
        this.userData = mq.readString(8);
        // Any version except exactly 1, including 0, reads four more ints (16 bytes), which brings
        // the header to 180.
        if (this.version != 1)
        {
            this.headerFlags = mq.readInt();
            this.lengthOffset = mq.readInt();
            this.trailer = mq.readInt();
            this.trailerLength = mq.readInt();
        }
        // Whatever follows the header is kept as the message body
        final int currentOffset = mq.getDataOffset();
        // With nothing past the header, rawData stays an empty array and text stays empty.
        // Example: a 200-byte message with a 180-byte header leaves 20 bytes here.
        if (currentOffset < mixedLength)
        {
        	this.rawData = new byte[mixedLength -  currentOffset];
        	mq.readFully(this.rawData);
            // Decoded with the platform default charset, not the message's characterSet, so text
            // can differ from what readString would return.
            this.text = (new String(this.rawData));
        }
    }

    public static int getSize()
    {
        return size;
    }

    public String getApplicationId()
    {
        return this.applicationId;
    }

    public int getPersistence()
    {
        return this.persistence;
    }

    public String getApplId()
    {
        return this.applId;
    }

    public String getApplicationOrigin()
    {
        return this.applicationOrigin;
    }

    public String getChannelName()
    {
        return this.channelName;
    }

    public int getEncoding()
    {
        return this.encoding;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public int getMessageType()
    {
        return this.messageType;
    }

    public int getHeaderFlags()
    {
        return this.headerFlags;
    }

    public String getText()
    {
        return this.text;
    }

    public byte[] getRawData()
    {
        return this.rawData;
    }

    public int getDataLength()
    {
        return this.dataLength;
    }

    public int getLengthOffset()
    {
        return this.lengthOffset;
    }

    public byte[] getMsgId()
    {
        return this.msgId;
    }

    public int getMessageFlags()
    {
        return this.messageFlags;
    }

    public String getUserIdentifier()
    {
        return this.userIdentifier;
    }

    public int getCcsid()
    {
        return this.ccsid;
    }

    public String getObjectName()
    {
        return this.objectName;
    }

    public String getApplicationName()
    {
        return this.applicationName;
    }

    public int getLength()
    {
        return this.length;
    }

    public int getTrailer()
    {
        return this.trailer;
    }

    public int getFeedback()
    {
        return this.feedback;
    }

    public String getTriggerData()
    {
        return this.triggerData;
    }

    public int getSequence()
    {
        return this.sequence;
    }

    public int getExpiry()
    {
        return this.expiry;
    }

    public String getReplyToQueue()
    {
        return this.replyToQueue;
    }

    public String getReplyToQueueManager()
    {
        return this.replyToQueueManager;
    }

    public String getPutApplicationName()
    {
        return this.putApplicationName;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getEnvironment()
    {
        return this.environment;
    }

    public String getUserData()
    {
        return this.userData;
    }

    public int getTrailerLength()
    {
        return this.trailerLength;
    }

    public int getReserved()
    {
        return this.reserved;
    }

    public String getReplyTo()
    {
        return this.replyTo;
    }

    public String getStrucId()
    {
        return this.strucId;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public int getReason()
    {
        return this.reason;
    }

    public String getComment()
    {
        return this.comment;
    }

    public int getCount()
    {
        return this.count;
    }

    public int getVersion()
    {
        return this.version;
    }

    public static void setSize(final int size)
    {
        TriggerHeader.size = size;
    }

    public void setApplicationId(final String applicationId)
    {
        this.applicationId = applicationId;
    }

    public void setMsgId(final byte[] msgId)
    {
        this.msgId = msgId;
    }

    public void setApplId(final String applId)
    {
        this.applId = applId;
    }

    public void setPersistence(final int persistence)
    {
        this.persistence = persistence;
    }

    public void setApplicationOrigin(final String applicationOrigin)
    {
        this.applicationOrigin = applicationOrigin;
    }

    public void setEncoding(final int encoding)
    {
        this.encoding = encoding;
    }

    public void setChannelName(final String channelName)
    {
        this.channelName = channelName;
    }

    public void setPriority(final int priority)
    {
        this.priority = priority;
    }

    public void setMessageType(final int messageType)
    {
        this.messageType = messageType;
    }

    /**
     * Changes text only; rawData keeps the bytes read from the message.
     */
    public void setText(final String text)
    {
        this.text = text;
    }

    public void setHeaderFlags(final int headerFlags)
    {
        this.headerFlags = headerFlags;
    }

    public void setUserIdentifier(final String userIdentifier)
    {
        this.userIdentifier = userIdentifier;
    }

    public void setDataLength(final int dataLength)
    {
        this.dataLength = dataLength;
    }

    public void setObjectName(final String objectName)
    {
        this.objectName = objectName;
    }

    public void setLengthOffset(final int lengthOffset)
    {
        this.lengthOffset = lengthOffset;
    }

    public void setApplicationName(final String applicationName)
    {
        this.applicationName = applicationName;
    }

    public void setTriggerData(final String triggerData)
    {
        this.triggerData = triggerData;
    }

    public void setMessageFlags(final int messageFlags)
    {
        this.messageFlags = messageFlags;
    }

    public void setCcsid(final int ccsid)
    {
        this.ccsid = ccsid;
    }

    public void setReplyToQueue(final String replyToQueue)
    {
        this.replyToQueue = replyToQueue;
    }

    public void setLength(final int length)
    {
        this.length = length;
    }

    public void setReplyToQueueManager(final String replyToQueueManager)
    {
        this.replyToQueueManager = replyToQueueManager;
    }

    public void setTrailer(final int trailer)
    {
        this.trailer = trailer;
    }

    public void setPutApplicationName(final String putApplicationName)
    {
        this.putApplicationName = putApplicationName;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public void setFeedback(final int feedback)
    {
        this.feedback = feedback;
    }

    public void setSequence(final int sequence)
    {
        this.sequence = sequence;
    }

    public void setEnvironment(final String environment)
    {
        this.environment = environment;
    }

    public void setExpiry(final int expiry)
    {
        this.expiry = expiry;
    }

    public void setUserData(final String userData)
    {
        this.userData = userData;
    }

    public void setTrailerLength(final int trailerLength)
    {
        this.trailerLength = trailerLength;
    }

    public void setReplyTo(final String replyTo)
    {
        this.replyTo = replyTo;
    }

    public void setReserved(final int reserved)
    {
        this.reserved = reserved;
    }

    public void setStrucId(final String strucId)
    {
        this.strucId = strucId;
    }

    public void setFlags(final int flags)
    {
        this.flags = flags;
    }

    public void setComment(final String comment)
    {
        this.comment = comment;
    }

    public void setReason(final int reason)
    {
        this.reason = reason;
    }

    public void setCount(final int count)
    {
        this.count = count;
    }

    public void setVersion(final int version)
    {
        this.version = version;
    }
}
