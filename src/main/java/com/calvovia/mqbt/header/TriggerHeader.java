/*
 * Parses a fixed-layout trigger header from the start of an MQ message and keeps the rest of the
 * data as a body. All parsing happens once in the constructor, in wire order; the getters expose
 * the decoded values and the setters only change this object. Four trailing ints are read only
 * when the version is not 1. The bytes after the header are decoded as text with the JVM default
 * charset.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;

import java.io.IOException;

public class TriggerHeader
{
    private String strucId;
    private int version;
    private int strucLength;
    private int encoding;
    private int codedCharSetId;
    private String format;
    private int flags;
    private int returnCode;
    private int compCode;
    private int reason;
    private int uowControl;
    private int getWaitInterval;
    private int linkType;
    private int outputDataLength;
    private int facilityKeepTime;
    private int adsDescriptor;
    private int conversationalTask;
    private int taskEndStatus;
    private byte facility[];
    private String function;
    private String abendCode;
    private String authenticator;
    private String reserved1;
    private String replyToFormat;
    private String remoteSysId;
    private String remoteTransId;
    private String transactionId;
    private String facilityLike;
    private String attentionId;
    private String startCode;
    private String cancelCode;
    private String nextTransactionId;
    private String reserved2;
    private String reserved3;
    private int cursorPosition;
    private int errorOffset;
    private int inputItem;
    private int reserved4;
    private String text = "";
    private byte[] rawData = new byte[0];
    /**
     * Byte count of the longer layout: the fields up to reserved3 take 164 bytes, and the four
     * ints read for versions other than 1 add 16, giving 180. It is static, so setSize changes it
     * for every instance.
     */
    private static int size = 180;

    public TriggerHeader(final MQMessage mq) throws IOException
    {
        // Parsing always starts at byte 0, whatever read position the caller left.
        mq.seek(0);
        // Captured before reading so the body length can be computed from the offset reached once
        // the header is consumed.
        final int mixedLength = mq.getMessageLength();
        // String fields go through MQMessage.readString, which decodes with the message's
        // character set, and ints through readInt, which follows the message's encoding.
        this.strucId = mq.readString(4);
        this.version = mq.readInt();
        // strucLength is only stored; it does not decide how many bytes are read.
        this.strucLength = mq.readInt();
        this.encoding = mq.readInt();
        this.codedCharSetId = mq.readInt();
        this.format = mq.readString(8);
        this.flags = mq.readInt();
        this.returnCode = mq.readInt();
        this.compCode = mq.readInt();
        this.reason = mq.readInt();
        this.uowControl = mq.readInt();
        this.getWaitInterval = mq.readInt();
        this.linkType = mq.readInt();
        this.outputDataLength = mq.readInt();
        this.facilityKeepTime = mq.readInt();
        this.adsDescriptor = mq.readInt();
        this.conversationalTask = mq.readInt();
        this.taskEndStatus = mq.readInt();
        // facility is only 8 bytes here and is read raw, with no character conversion.
        mq.readFully(this.facility = new byte[8]);
        this.function = mq.readString(4);
        this.abendCode = mq.readString(4);
        this.authenticator = mq.readString(8);
        this.reserved1 = mq.readString(8);
        this.replyToFormat = mq.readString(8);
        this.remoteSysId = mq.readString(4);
        this.remoteTransId = mq.readString(4);
        this.transactionId = mq.readString(4);
        this.facilityLike = mq.readString(4);
        this.attentionId = mq.readString(4);
        this.startCode = mq.readString(4);
        this.cancelCode = mq.readString(4);
        this.nextTransactionId = mq.readString(4);
        this.reserved2 = mq.readString(8);
        this.reserved3 = mq.readString(8);
        // Any version other than 1, including 0 or unexpected values, is treated as having the
        // four extra ints; a version-1 header leaves them at 0.
        if (this.version != 1)
        {
            this.cursorPosition = mq.readInt();
            this.errorOffset = mq.readInt();
            this.inputItem = mq.readInt();
            this.reserved4 = mq.readInt();
        }
        // Whatever follows the header is kept as the message body
        final int currentOffset = mq.getDataOffset();
        // The offset here is 164 for version 1 and 180 otherwise, so a 200-byte version-2 message
        // gives a 20-byte body. When nothing is left, rawData and text stay empty, not null.
        if (currentOffset < mixedLength)
        {
        	this.rawData = new byte[mixedLength -  currentOffset];
        	mq.readFully(this.rawData);
            // Uses the platform default charset, not codedCharSetId.
            this.text = (new String(this.rawData));
        }
    }

    /**
     * Static, unlike DeadLetterHeader's getSize; it returns 180 for both layouts unless setSize
     * has changed it.
     */
    public static int getSize()
    {
        return size;
    }

    public String getAbendCode()
    {
        return this.abendCode;
    }

    public int getAdsDescriptor()
    {
        return this.adsDescriptor;
    }

    public String getAttentionId()
    {
        return this.attentionId;
    }

    public String getAuthenticator()
    {
        return this.authenticator;
    }

    public String getCancelCode()
    {
        return this.cancelCode;
    }

    public int getCodedCharSetId()
    {
        return this.codedCharSetId;
    }

    public int getCompCode()
    {
        return this.compCode;
    }

    public int getConversationalTask()
    {
        return this.conversationalTask;
    }

    public int getCursorPosition()
    {
        return this.cursorPosition;
    }

    public String getText()
    {
        return this.text;
    }

    /**
     * Returns the array held by this header; text was decoded from it once and is not refreshed if
     * the caller changes it.
     */
    public byte[] getRawData()
    {
        return this.rawData;
    }

    public int getEncoding()
    {
        return this.encoding;
    }

    public int getErrorOffset()
    {
        return this.errorOffset;
    }

    /**
     * Returns the array itself, so changes made by the caller alter this header's facility bytes.
     */
    public byte[] getFacility()
    {
        return this.facility;
    }

    public int getFacilityKeepTime()
    {
        return this.facilityKeepTime;
    }

    public String getFacilityLike()
    {
        return this.facilityLike;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getFunction()
    {
        return this.function;
    }

    public int getGetWaitInterval()
    {
        return this.getWaitInterval;
    }

    public int getInputItem()
    {
        return this.inputItem;
    }

    public int getLinkType()
    {
        return this.linkType;
    }

    public String getNextTransactionId()
    {
        return this.nextTransactionId;
    }

    public int getOutputDataLength()
    {
        return this.outputDataLength;
    }

    public int getReason()
    {
        return this.reason;
    }

    public String getRemoteSysId()
    {
        return this.remoteSysId;
    }

    public String getRemoteTransId()
    {
        return this.remoteTransId;
    }

    public String getReplyToFormat()
    {
        return this.replyToFormat;
    }

    public String getReserved1()
    {
        return this.reserved1;
    }

    public String getReserved2()
    {
        return this.reserved2;
    }

    public String getReserved3()
    {
        return this.reserved3;
    }

    public int getReserved4()
    {
        return this.reserved4;
    }

    public int getReturnCode()
    {
        return this.returnCode;
    }

    public String getStartCode()
    {
        return this.startCode;
    }

    public String getStrucId()
    {
        return this.strucId;
    }

    public int getStrucLength()
    {
        return this.strucLength;
    }

    public int getTaskEndStatus()
    {
        return this.taskEndStatus;
    }

    public String getTransactionId()
    {
        return this.transactionId;
    }

    public int getUowControl()
    {
        return this.uowControl;
    }

    public int getVersion()
    {
        return this.version;
    }

    /**
     * Changes the shared size for all instances, including those already built.
     */
    public static void setSize(final int size)
    {
        TriggerHeader.size = size;
    }

    public void setAbendCode(final String abendCode)
    {
        this.abendCode = abendCode;
    }

    public void setFacility(final byte[] facility)
    {
        this.facility = facility;
    }

    public void setAttentionId(final String attentionId)
    {
        this.attentionId = attentionId;
    }

    public void setAdsDescriptor(final int adsDescriptor)
    {
        this.adsDescriptor = adsDescriptor;
    }

    public void setAuthenticator(final String authenticator)
    {
        this.authenticator = authenticator;
    }

    public void setCodedCharSetId(final int codedCharSetId)
    {
        this.codedCharSetId = codedCharSetId;
    }

    public void setCancelCode(final String cancelCode)
    {
        this.cancelCode = cancelCode;
    }

    public void setCompCode(final int compCode)
    {
        this.compCode = compCode;
    }

    public void setConversationalTask(final int conversationalTask)
    {
        this.conversationalTask = conversationalTask;
    }

    /**
     * Updates only text; rawData keeps the original bytes.
     */
    public void setText(final String text)
    {
        this.text = text;
    }

    public void setCursorPosition(final int cursorPosition)
    {
        this.cursorPosition = cursorPosition;
    }

    public void setFacilityLike(final String facilityLike)
    {
        this.facilityLike = facilityLike;
    }

    public void setEncoding(final int encoding)
    {
        this.encoding = encoding;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public void setErrorOffset(final int errorOffset)
    {
        this.errorOffset = errorOffset;
    }

    public void setFunction(final String function)
    {
        this.function = function;
    }

    public void setNextTransactionId(final String nextTransactionId)
    {
        this.nextTransactionId = nextTransactionId;
    }

    public void setFacilityKeepTime(final int facilityKeepTime)
    {
        this.facilityKeepTime = facilityKeepTime;
    }

    public void setFlags(final int flags)
    {
        this.flags = flags;
    }

    public void setRemoteSysId(final String remoteSysId)
    {
        this.remoteSysId = remoteSysId;
    }

    public void setGetWaitInterval(final int getWaitInterval)
    {
        this.getWaitInterval = getWaitInterval;
    }

    public void setRemoteTransId(final String remoteTransId)
    {
        this.remoteTransId = remoteTransId;
    }

    public void setInputItem(final int inputItem)
    {
        this.inputItem = inputItem;
    }

    public void setReplyToFormat(final String replyToFormat)
    {
        this.replyToFormat = replyToFormat;
    }

    public void setReserved1(final String reserved1)
    {
        this.reserved1 = reserved1;
    }

    public void setLinkType(final int linkType)
    {
        this.linkType = linkType;
    }

    public void setOutputDataLength(final int outputDataLength)
    {
        this.outputDataLength = outputDataLength;
    }

    public void setReserved2(final String reserved2)
    {
        this.reserved2 = reserved2;
    }

    public void setReason(final int reason)
    {
        this.reason = reason;
    }

    public void setReserved3(final String reserved3)
    {
        this.reserved3 = reserved3;
    }

    public void setReserved4(final int reserved4)
    {
        this.reserved4 = reserved4;
    }

    public void setStartCode(final String startCode)
    {
        this.startCode = startCode;
    }

    public void setReturnCode(final int returnCode)
    {
        this.returnCode = returnCode;
    }

    public void setStrucId(final String strucId)
    {
        this.strucId = strucId;
    }

    public void setStrucLength(final int strucLength)
    {
        this.strucLength = strucLength;
    }

    public void setTransactionId(final String transactionId)
    {
        this.transactionId = transactionId;
    }

    public void setTaskEndStatus(final int taskEndStatus)
    {
        this.taskEndStatus = taskEndStatus;
    }

    public void setUowControl(final int uowControl)
    {
        this.uowControl = uowControl;
    }

    /**
     * Changing version afterwards neither re-reads nor clears the four trailing ints.
     */
    public void setVersion(final int version)
    {
        this.version = version;
    }
}
