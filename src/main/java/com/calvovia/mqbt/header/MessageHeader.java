/*
 * Parses a message whose data starts with a fixed prefix (struct id, version, queue name and queue
 * manager name) followed by an embedded message descriptor, and keeps the bytes after it as the
 * body. All parsing happens in the constructor, which rewinds the message and reads field by
 * field. After construction the object is a plain holder whose getters and setters neither read
 * nor write the message. The descriptor's own version decides whether a trailing group and segment
 * block is read, which moves the start of the body by 40 bytes.
 */
package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

import java.util.GregorianCalendar;

public class MessageHeader
{
	private String structId;              /*      4 = MQCHAR4         */
	private int version;                  /*      4 = MQLONG          */
	private String queueName;             /*     48 = MQCHAR48        */
	private String queueManagerName;      /*     48 = MQCHAR48        */
	private String headerStructId;           /*      4 = MQCHAR4         */
	private int headerVersion;            /*      4 = MQLONG          */
	private int report;                 /*      4 = MQLONG          */
	private int messageType;           /*      4 = MQLONG          */
	private int expiry;                   /*      4 = MQLONG          */
	private int feedback;                 /*      4 = MQLONG          */
	private int encoding;                   /*      4 = MQLONG          */
	private int codedCharSetId;           /*      4 = MQLONG          */
	private String format;                /*      8 = MQCHAR8         */
	private int priority;                 /*      4 = MQLONG          */
	private int persistence;              /*      4 = MQLONG          */
	private byte[] messageId;       /*     24 = MQBYTE24        */
	private byte[] correlationId;	          /*     24 = MQBYTE24        */
	private int backoutCount;           /*      4 = MQLONG          */
	private String replyToQueue;          /*     48 = MQCHAR48        */
	private String replyToQmgr;           /*     48 = MQCHAR48        */
	private String userId;     /*     12 = MQCHAR12        */
	private byte[] accountingToken;         /*     32 = MQBYTE32        */
	private String applicationIdData;
	private int putApplicationType;                   /*      4 = MQLONG          */
	private String putApplicationName;    /*     28 = MQCHAR28        */
	/**
	 * The constructor never fills this field; it reads the put time only as the putDate and
	 * putTime strings, so this stays null until setPutDateTime is called.
	 */
	private GregorianCalendar putDateTime;    
	private String putDate;                /*      8 = MQCHAR8         */
	private String putTime;        /*      8 = MQCHAR8         */
	private String applicationOriginData;            /*      4 = MQCHAR4         */
	private byte[] groupId;     /*     24 = MQBYTE24        */
	private int sequenceNumber;        
	private int offset;        
	private int messageFlags;        
	private int originalLength;        
	/**
	 * Both default to empty, so a message with no data after the header gives an empty body and a
	 * zero-length array rather than nulls.
	 */
	private String body = ""; 
	private byte[] bodyBytes = new byte[0];        

	public MessageHeader(MQMessage mqm) throws IOException
	{
		// Rewinding makes the parse independent of any earlier reads on the same message; without
		// it the fields would be taken from wherever the cursor was left.
		mqm.seek(0);
		// The total data length is captured before any reads and later bounds the size of the
		// body.
		int messageLength = mqm.getMessageLength();
		
		structId          = mqm.readString(4);     	    /*      4 = MQCHAR4         */
		version           = mqm.readInt();     	        /*      4 = MQLONG          */
		
		// The prefix is 4 + 4 + 48 + 48 = 104 bytes, so the descriptor fields start at byte 104.
		queueName         = mqm.readString(48);         /*     48 = MQCHAR48        */
		queueManagerName  = mqm.readString(48);         /*     48 = MQCHAR48        */
		
		// From here the fields follow an MQ message descriptor. readInt decodes with the message's
		// encoding and readString converts with its characterSet, so both must match how the data
		// was written.
		headerStructId       = mqm.readString(4);         /*      4 = MQCHAR4         */
		headerVersion     = mqm.readInt();             /*      4 = MQLONG          */
		report          = mqm.readInt();             /*      4 = MQLONG          */
		messageType    = mqm.readInt();             /*      4 = MQLONG          */
		expiry            = mqm.readInt();             /*      4 = MQLONG          */
		feedback          = mqm.readInt();             /*      4 = MQLONG          */
		encoding            = mqm.readInt();             /*      4 = MQLONG          */
		codedCharSetId    = mqm.readInt();             /*      4 = MQLONG          */
		format            = mqm.readString(8);         /*      8 = MQCHAR8         */
		priority          = mqm.readInt();             /*      4 = MQLONG          */
		persistence       = mqm.readInt();             /*      4 = MQLONG          */
		// The binary ids are copied as raw bytes with readFully, so, unlike the character fields,
		// no character conversion touches them.
		messageId   = new byte[24];
		mqm.readFully(messageId);                        /*     24 = MQBYTE24        */
		
		correlationId         = new byte[24];
		mqm.readFully(correlationId);                        /*     24 = MQBYTE24        */
		backoutCount    = mqm.readInt();             /*      4 = MQLONG          */
		replyToQueue      = mqm.readString(48);        /*     48 = MQCHAR48        */
		replyToQmgr       = mqm.readString(48);        /*     48 = MQCHAR48        */
		userId = mqm.readString(12);        /*     12 = MQCHAR12        */
		accountingToken     = new byte[32];
		mqm.readFully(accountingToken);                        /*     32 = MQBYTE32        */
		applicationIdData    = mqm.readString(32);        /*     32 = MQCHAR32        */
		
		putApplicationType            = mqm.readInt();             /*      4 = MQLONG          */
		putApplicationName= mqm.readString(28);        /*     28 = MQCHAR28        */
		putDate            = mqm.readString(8);         /*      8 = MQCHAR8         */
		putTime    = mqm.readString(8);         /*      8 = MQCHAR8         */
		// Through this field the descriptor part is 324 bytes, so a version 1 header is 104 + 324
		// = 428 bytes. The extra block adds 24 + 4×4 = 40 bytes, giving 468.
		applicationOriginData        = mqm.readString(4);         /*      4 = MQCHAR4         */

		// Any header version other than exactly 1, including 0, carries the extra block. For
		// version 1, groupId stays null and the four group and segment counts stay 0.
		if (headerVersion != 1)
		{
			groupId = new byte[24];
			mqm.readFully(groupId);                /*     24 = MQBYTE24        */
			sequenceNumber     = mqm.readInt();         /*      4 = MQLONG          */
			offset     = mqm.readInt();         /*      4 = MQLONG          */
			messageFlags     = mqm.readInt();         /*      4 = MQLONG          */
			originalLength     = mqm.readInt();         /*      4 = MQLONG          */
		}
		
		// The read position just after the header.
		int dataOffset = mqm.getDataOffset();
		// If the header used up all the data, the body keeps its empty defaults. For example, a
		// 500-byte message with header version 1 has dataOffset 428, so 72 body bytes are read;
		// with version 2 the offset is 468 and 32 bytes are read. A message shorter than its
		// header fails earlier with an IOException from one of the reads.
		if (dataOffset < messageLength)
		{
			bodyBytes = new byte[messageLength - dataOffset];
			mqm.readFully(bodyBytes);
			
			// new String without a charset decodes with the JVM default charset, not the message's
			// characterSet, so body can differ from bodyBytes for non-ASCII data.
			body = new String(bodyBytes);
		}
	}
	
	/**
	 * Returns the array held in this object, so changing its contents changes this header; the
	 * same holds for the other byte-array getters.
	 */
	public byte[] getAccountingToken() 
	{
		return accountingToken;
	}


	public String getApplicationIdData() 
	{
		return applicationIdData;
	}


	public String getApplicationOriginData()
	{
		return applicationOriginData;
	}
	
	public int getBackoutCount()
	{
		return backoutCount;
	}


	public int getCodedCharSetId() 
	{
		return codedCharSetId;
	}


	public byte[] getCorrelationId() 
	{
		return correlationId;
	}


	public int getEncoding() 
	{
		return encoding;
	}


	public int getExpiry() 
	{
		return expiry;
	}


	public int getFeedback() 
	{
		return feedback;
	}


	public String getFormat() 
	{
		return format;
	}


	/**
	 * Null for header version 1, since the block that fills it is only read for other versions.
	 */
	public byte[] getGroupId() 
	{
		return groupId;
	}


	public int getMessageFlags() 
	{
		return messageFlags;
	}


	public byte[] getMessageId() 
	{
		return messageId;
	}


	public int getSequenceNumber() 
	{
		return sequenceNumber;
	}


	public int getMessageType()
	{
		return messageType;
	}


	public int getOffset() 
	{
		return offset;
	}


	public int getOriginalLength() 
	{
		return originalLength;
	}


	public int getPersistence() 
	{
		return persistence;
	}


	public int getPriority() 
	{
		return priority;
	}


	public String getPutApplicationName() 
	{
		return putApplicationName;
	}


	public int getPutApplicationType() 
	{
		return putApplicationType;
	}


	/**
	 * The put date and time are the raw 8-character strings from the descriptor, with no parsing.
	 */
	public String getPutDate() 
	{
		return putDate;
	}


	public GregorianCalendar getPutDateTime() 
	{
		return putDateTime;
	}


	public String getPutTime() 
	{
		return putTime;
	}


	public String getReplyToQmgr() 
	{
		return replyToQmgr;
	}


	public String getReplyToQueue() 
	{
		return replyToQueue;
	}


	public int getReport() 
	{
		return report;
	}


	public String getHeaderStructId() 
	{
		return headerStructId;
	}


	public String getUserId() 
	{
		return userId;
	}


	public int getHeaderVersion() 
	{
		return headerVersion;
	}


	public String getBody() 
	{
		return body;
	}


	/**
	 * Holds only the bytes read in the constructor; setBody does not change it.
	 */
	public byte[] getBodyBytes() 
	{
		return bodyBytes;
	}


	public String getQueueManagerName() 
	{
		return queueManagerName;
	}


	public String getQueueName() 
	{
		return queueName;
	}


	public String getStructId() 
	{
		return structId;
	}
	

	public int getVersion() 
	{
		return version;
	}


	public void setAccountingToken(byte[] accountingToken) 
	{
		this.accountingToken = accountingToken;
	}

	
	public void setApplicationIdData(String applicationIdData) 
	{
		this.applicationIdData = applicationIdData;
	}

	
	public void setApplicationOriginData(String applicationOriginData) 
	{
		this.applicationOriginData = applicationOriginData;
	}
	
	
	public void setBackoutCount(int backoutCount) 
	{
		this.backoutCount = backoutCount;
	}

	
	public void setCodedCharSetId(int codedCharSetId) 
	{
		this.codedCharSetId = codedCharSetId;
	}

	
	public void setCorrelationId(byte[] correlationId) 
	{
		this.correlationId = correlationId;
	}


	public void setEncoding(int encoding) 
	{
		this.encoding = encoding;
	}


	public void setExpiry(int expiry) 
	{
		this.expiry = expiry;
	}


	public void setFeedback(int feedback) 
	{
		this.feedback = feedback;
	}


	public void setFormat(String format) 
	{
		this.format = format;
	}


	public void setGroupId(byte[] groupId) 
	{
		this.groupId = groupId;
	}


	public void setMessageFlags(int messageFlags) 
	{
		this.messageFlags = messageFlags;
	}


	public void setMessageId(byte[] messageId) 
	{
		this.messageId = messageId;
	}


	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}


	public void setMessageType(int messageType) 
	{
		this.messageType = messageType;
	}


	public void setOffset(int offset) 
	{
		this.offset = offset;
	}


	public void setOriginalLength(int originalLength) 
	{
		this.originalLength = originalLength;
	}


	public void setPersistence(int persistence) 
	{
		this.persistence = persistence;
	}


	public void setPriority(int priority) 
	{
		this.priority = priority;
	}


	public void setPutApplicationName(String putApplicationName) 
	{
		this.putApplicationName = putApplicationName;
	}


	public void setPutApplicationType(int putApplicationType) 
	{
		this.putApplicationType = putApplicationType;
	}


	public void setPutDate(String putDate) 
	{
		this.putDate = putDate;
	}


	public void setPutDateTime(GregorianCalendar putDateTime) 
	{
		this.putDateTime = putDateTime;
	}


	public void setPutTime(String putTime) 
	{
		this.putTime = putTime;
	}


	public void setReplyToQmgr(String replyToQmgr) 
	{
		this.replyToQmgr = replyToQmgr;
	}


	public void setReplyToQueue(String replyToQueue) 
	{
		this.replyToQueue = replyToQueue;
	}


	public void setReport(int report) 
	{
		this.report = report;
	}


	public void setHeaderStructId(String headerStructId) 
	{
		this.headerStructId = headerStructId;
	}


	public void setUserId(String userId) 
	{
		this.userId = userId;
	}


	/**
	 * Changing the version after construction does not re-read anything, so groupId and the four
	 * group and segment counts keep whatever the constructor left.
	 */
	public void setHeaderVersion(int headerVersion) 
	{
		this.headerVersion = headerVersion;
	}


	/**
	 * Updates only the string form; getBodyBytes still returns the bytes read from the message.
	 */
	public void setBody(String body) 
	{
		this.body = body;
	}


	public void setQueueManagerName(String queueManagerName) 
	{
		this.queueManagerName = queueManagerName;
	}


	public void setQueueName(String queueName) 
	{
		this.queueName = queueName;
	}


	public void setStructId(String structId) 
	{
		this.structId = structId;
	}
	

	public void setVersion(int version) 
	{
		this.version = version;
	}
}
