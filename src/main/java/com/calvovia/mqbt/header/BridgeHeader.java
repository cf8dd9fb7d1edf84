/*
 * Holds one fixed-width header of character and integer fields, reads it from an MQMessage at the
 * message's current position, and writes it into either an MQMessage or any DataOutput. The
 * getters and setters pass values through unchanged. The character fields are padded only in the
 * constructors and at the start of each writeTo, which stores the padded strings back into the
 * fields. Both writers emit the same field order and use fixed literals for the leading tag,
 * version and length.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.constants.CMQC;
import com.calvovia.common.util.StringUtil;
import com.ibm.mq.MQMessage;

import java.io.DataOutput;
import java.io.IOException;

public class BridgeHeader 
{
    /**
     * The trailing comments give each field's width in bytes and its MQ type. If a character field
     * is not at that width when written, every field after it shifts.
     */
    private String structId;                     /*      4 = MQCHAR4         */
    private int structLength;                    /*      4 = MQLONG          */
    private int version;                         /*      4 = MQLONG          */
    private int dataType;                        /*      4 = MQLONG          */
    private int messageFlags;                    /*      4 = MQLONG          */
    private int encoding;                        /*      4 = MQLONG          */
    private int formatFlags;                     /*      4 = MQLONG          */
    private String format = "";                  /*      8 = MQCHAR8         */
    private int reserved;                        /*      4 = MQLONG          */
    private String applicationName = "";         /*     28 = MQCHAR28        */
    private String userId = "";                  /*      8 = MQCHAR8         */
    private String replyToQueue = "";            /*      8 = MQCHAR8         */

	/**
	 * Default Constructor
	 */
	public BridgeHeader()
	{
		super();
		// A new instance starts with tag SAPH, version 1, length 80 and native encoding, but
		// writeTo emits its own literals in place of these three values.
		structId = "SAPH"; 
		version = 1; 
		structLength = 80; 
		dataType = 0; 
		messageFlags = 0; 
		encoding = CMQC.MQENC_NATIVE;
		formatFlags = 0; 
		// Because the empty defaults go through StringUtil.pad here, getFormat and
		// getApplicationName on a new instance return the padded result, not an empty string.
		format = StringUtil.pad(format, " ", 8); 
		reserved = 0; 
		applicationName = StringUtil.pad(applicationName, " ", 28); 
		userId = StringUtil.pad(applicationName, " ", 8); 
		replyToQueue = StringUtil.pad(applicationName, " ", 8);
	}

	/**
	 * Reads from the message's current position without seeking, so the caller must first place
	 * the cursor at the header start. It consumes 4 + 5×4 + 8 + 4 + 28 + 8 + 8 = 80 bytes, and
	 * structLength is not read, so it stays 0. readInt follows the message's encoding and
	 * readString its characterSet; too few bytes left ends in an IOException.
	 */
	public BridgeHeader(MQMessage mqm) throws IOException
	{
		structId          = mqm.readString(4);     	    /*      4 = MQCHAR4         */
		version           = mqm.readInt();     	        /*      4 = MQLONG          */
		dataType          = mqm.readInt();              /*      4 = MQLONG          */
		messageFlags      = mqm.readInt();              /*      4 = MQLONG          */
		encoding          = mqm.readInt();              /*      4 = MQLONG          */
		formatFlags       = mqm.readInt();              /*      4 = MQLONG          */
		format            = mqm.readString(8);          /*      8 = MQCHAR8         */
		reserved          = mqm.readInt();              /*      4 = MQLONG          */
		applicationName   = mqm.readString(28);     	/*     28 = MQCHAR28        */
		userId            = mqm.readString(8);     	    /*      8 = MQCHAR8         */
		replyToQueue      = mqm.readString(8);     	    /*      8 = MQCHAR8         */
	}

	/**
	 * Pads the character fields with StringUtil.pad to the widths beside them, then writes at the
	 * message's current write position. The padded values stay in the fields afterwards, so a
	 * later getter returns them.
	 */
	public void writeTo(MQMessage mqm) throws IOException
	{
		format = StringUtil.pad(format, " ", 8); 
		applicationName = StringUtil.pad(applicationName, " ", 28); 
		userId = StringUtil.pad(userId, " ", 8); 
		replyToQueue = StringUtil.pad(replyToQueue, " ", 8);
		// The tag, version 1 and length 84 are literals, so setStructId, setVersion and
		// setStructLength do not change the output. 84 is the byte count of this writer: 4 + 6×4 +
		// 8 + 4 + 28 + 8 + 8.
		mqm.writeString("BMH ");     	    /*    4 = MQCHAR4         */
		mqm.writeInt(1);                    /*    4 = MQLONG          */
		mqm.writeInt(84);                   /*    4 = MQLONG          */
		mqm.writeInt(dataType);             /*    4 = MQLONG          */
		mqm.writeInt(messageFlags);         /*    4 = MQLONG          */
		// MQMessage.writeInt lays out each integer by the message's own encoding field; the
		// encoding stored here is only written as data.
		mqm.writeInt(encoding);       /*    4 = MQLONG          */
		mqm.writeInt(formatFlags);          /*    4 = MQLONG          */
		mqm.writeString(format);          /*    8 = MQCHAR8         */
		mqm.writeInt(reserved);             /*    4 = MQLONG          */
		mqm.writeString(applicationName);   /*    28 = MQCHAR28 */
		mqm.writeString(userId);            /*    8 = MQCHAR8 */
		mqm.writeString(replyToQueue);      /*    8 = MQCHAR8 */
	}

	/**
	 * Uses the same field order as the MQMessage writer. Integers go out big-endian per
	 * DataOutput.writeInt whatever the encoding field holds. Strings go through writeBytes, which
	 * keeps only the low eight bits of each char, so a character above 255 comes out as a
	 * different byte.
	 */
	public void writeTo(DataOutput mqm) throws IOException
	{
		format = StringUtil.pad(format, " ", 8); 
		applicationName = StringUtil.pad(applicationName, " ", 28); 
		userId = StringUtil.pad(userId, " ", 8); 
		replyToQueue = StringUtil.pad(replyToQueue, " ", 8);
		mqm.writeBytes("BMH ");     	    /*    4 = MQCHAR4         */
		mqm.writeInt(1);                    /*    4 = MQLONG          */
		mqm.writeInt(84);                   /*    4 = MQLONG          */
		mqm.writeInt(dataType);             /*    4 = MQLONG          */
		mqm.writeInt(messageFlags);         /*    4 = MQLONG          */
		mqm.writeInt(encoding);       /*    4 = MQLONG          */
		mqm.writeInt(formatFlags);          /*    4 = MQLONG          */
		mqm.writeBytes(format);             /*    8 = MQCHAR8         */
		mqm.writeInt(reserved);             /*    4 = MQLONG          */
		mqm.writeBytes(applicationName);    /*    28 = MQCHAR28         */
		mqm.writeBytes(userId);             /*    8 = MQCHAR8         */
		mqm.writeBytes(replyToQueue);       /*    8 = MQCHAR8         */
	}


	public int getFormatFlags()
	{
		return formatFlags;
	}


	public void setFormatFlags(int formatFlags)
	{
		this.formatFlags = formatFlags;
	}

	public int getEncoding()
	{
		return encoding;
	}


	public void setEncoding(int encoding)
	{
		this.encoding = encoding;
	}


	public int getDataType()
	{
		return dataType;
	}


	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}


	public String getFormat()
	{
		return format;
	}


	public void setFormat(String format)
	{
		this.format = format;
	}


	public String getApplicationName()
	{
		return applicationName;
	}


	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}


	public int getReserved()
	{
		return reserved;
	}


	public void setReserved(int reserved)
	{
		this.reserved = reserved;
	}


	public String getUserId()
	{
		return userId;
	}


	public void setUserId(String userId)
	{
		this.userId = userId;
	}


	public String getReplyToQueue()
	{
		return replyToQueue;
	}


	public void setReplyToQueue(String replyToQueue)
	{
		this.replyToQueue = replyToQueue;
	}

	public int getMessageFlags()
	{
		return messageFlags;
	}

	public void setMessageFlags(int messageFlags)
	{
		this.messageFlags = messageFlags;
	}

	/**
	 * Returns the value read or set; neither writer consults it.
	 */
	public String getStructId()
	{
		return structId;
	}

	public void setStructId(String structId)
	{
		this.structId = structId;
	}

	public int getStructLength()
	{
		return structLength;
	}

	public void setStructLength(int structLength)
	{
		this.structLength = structLength;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
