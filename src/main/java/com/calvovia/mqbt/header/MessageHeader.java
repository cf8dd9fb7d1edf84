package com.calvovia.mqbt.header;

import java.io.IOException;
import com.ibm.mq.MQMessage;

import java.util.GregorianCalendar;

/**
 * Parsed view of a fixed-layout header at the very start of the message data, followed by the
 * remaining bytes as the body. The trailing field comments give the read widths: strings in
 * characters, arrays in bytes.
 */
public class MessageHeader
{
	private String structId;              /*      4 = MQCHAR4         */
	private int version;                  /*      4 = MQLONG          */
	private String queueName;             /*     48 = MQCHAR48        */
	private String queueManagerName;      /*     48 = MQCHAR48        */
	private String messageType;           /*      4 = MQCHAR4         */
	private int headerVersion;            /*      4 = MQLONG          */
	private int encoding;                 /*      4 = MQLONG          */
	private int codedCharSetId;           /*      4 = MQLONG          */
	private int expiry;                   /*      4 = MQLONG          */
	private int feedback;                 /*      4 = MQLONG          */
	private int reason;                   /*      4 = MQLONG          */
	private int completionCode;           /*      4 = MQLONG          */
	private String format;                /*      8 = MQCHAR8         */
	private int priority;                 /*      4 = MQLONG          */
	private int persistence;              /*      4 = MQLONG          */
	private byte[] accountingToken;       /*     24 = MQBYTE24        */
	private byte[] messageId;	          /*     24 = MQBYTE24        */
	private int sequenceNumber;           /*      4 = MQLONG          */
	private String replyToQueue;          /*     48 = MQCHAR48        */
	private String replyToQmgr;           /*     48 = MQCHAR48        */
	private String applicationIdData;     /*     12 = MQCHAR12        */
	private byte[] correlationId;         /*     32 = MQBYTE32        */
	private String correlationTag;
	private int offset;                   /*      4 = MQLONG          */
	private String putApplicationName;    /*     28 = MQCHAR28        */
	private GregorianCalendar putDateTime;    
	private String userId;                /*      8 = MQCHAR8         */
	private String accountingData;        /*      8 = MQCHAR8         */
	private String dataFormat;            /*      4 = MQCHAR4         */
	private byte[] originalMessageId;     /*     24 = MQBYTE24        */
	private int groupSequence;        
	private int segmentOffset;        
	private int segmentLength;        
	private int totalSegments;        
	private String body = ""; 
	private byte[] bodyBytes = new byte[0];        

	/**
	 * Reads every field from mqm in strict field order. Each read advances the cursor, so
	 * reordering, adding or dropping a read shifts every later field. At one byte per character
	 * the version-1 part is 432 bytes, and the group block adds 40 to end at 472.
	 */
	public MessageHeader(MQMessage mqm) throws IOException
	{
		// The header is always read from position 0, wherever the caller left the cursor.
		mqm.seek(0);
		int messageLength = mqm.getMessageLength();
		
		structId          = mqm.readString(4);     	    /*      4 = MQCHAR4         */
		version           = mqm.readInt();     	        /*      4 = MQLONG          */
		
		queueName         = mqm.readString(48);         /*     48 = MQCHAR48        */
		queueManagerName  = mqm.readString(48);         /*     48 = MQCHAR48        */
		
		messageType       = mqm.readString(4);         /*      4 = MQCHAR4         */
		headerVersion     = mqm.readInt();             /*      4 = MQLONG          */
		encoding          = mqm.readInt();             /*      4 = MQLONG          */
		codedCharSetId    = mqm.readInt();             /*      4 = MQLONG          */
		expiry            = mqm.readInt();             /*      4 = MQLONG          */
		feedback          = mqm.readInt();             /*      4 = MQLONG          */
		reason            = mqm.readInt();             /*      4 = MQLONG          */
		completionCode    = mqm.readInt();             /*      4 = MQLONG          */
		format            = mqm.readString(8);         /*      8 = MQCHAR8         */
		priority          = mqm.readInt();             /*      4 = MQLONG          */
		persistence       = mqm.readInt();             /*      4 = MQLONG          */
		accountingToken   = new byte[24];
		mqm.readFully(accountingToken);                        /*     24 = MQBYTE24        */
		
		messageId         = new byte[24];
		mqm.readFully(messageId);                        /*     24 = MQBYTE24        */
		sequenceNumber    = mqm.readInt();             /*      4 = MQLONG          */
		replyToQueue      = mqm.readString(48);        /*     48 = MQCHAR48        */
		replyToQmgr       = mqm.readString(48);        /*     48 = MQCHAR48        */
		applicationIdData = mqm.readString(12);        /*     12 = MQCHAR12        */
		correlationId     = new byte[32];
		mqm.readFully(correlationId);                        /*     32 = MQBYTE32        */
		correlationTag    = mqm.readString(32);        /*     32 = MQCHAR32        */
		
		offset            = mqm.readInt();             /*      4 = MQLONG          */
		putApplicationName= mqm.readString(28);        /*     28 = MQCHAR28        */
		userId            = mqm.readString(8);         /*      8 = MQCHAR8         */
		accountingData    = mqm.readString(8);         /*      8 = MQCHAR8         */
		dataFormat        = mqm.readString(4);         /*      4 = MQCHAR4         */

		// Any header version other than exactly 1, including 0, carries the extra block. For
		// version 1, originalMessageId stays null and the four group and segment counts stay 0.
		if (headerVersion != 1)
		{
			originalMessageId = new byte[24];
			mqm.readFully(originalMessageId);                /*     24 = MQBYTE24        */
			groupSequence     = mqm.readInt();         /*      4 = MQLONG          */
			segmentOffset     = mqm.readInt();         /*      4 = MQLONG          */
			segmentLength     = mqm.readInt();         /*      4 = MQLONG          */
			totalSegments     = mqm.readInt();         /*      4 = MQLONG          */
		}
		
		// This local is the read position just after the header and hides the field read above.
		// getOffset still returns the field, not this value.
		int offset = mqm.getDataOffset();
		// The body is everything from the cursor to the end of the message. When nothing is left,
		// body stays "" and bodyBytes stays an empty array, never null. Example: a 500-byte
		// message read up to position 472 gives a 28-byte body.
		if (offset < messageLength)
		{
			bodyBytes = new byte[messageLength - offset];
			mqm.readFully(bodyBytes);
			
			// Decoded with the platform default charset; codedCharSetId is not consulted.
			body = new String(bodyBytes);
		}
	}
	
	/**
	 * Array getters return the stored array itself, and array setters keep the caller's array
	 * without copying. Edits made on either side show through.
	 */
	public byte[] getCorrelationId() 
	{
		return correlationId;
	}


	public String getCorrelationTag() 
	{
		return correlationTag;
	}


	public String getDataFormat()
	{
		return dataFormat;
	}
	
	public int getSequenceNumber()
	{
		return sequenceNumber;
	}


	public int getCompletionCode() 
	{
		return completionCode;
	}


	public byte[] getMessageId() 
	{
		return messageId;
	}


	public int getReason() 
	{
		return reason;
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
	 * Null when the header version was 1.
	 */
	public byte[] getOriginalMessageId() 
	{
		return originalMessageId;
	}


	public int getSegmentLength() 
	{
		return segmentLength;
	}


	public byte[] getAccountingToken() 
	{
		return accountingToken;
	}


	public int getGroupSequence() 
	{
		return groupSequence;
	}


	public int getCodedCharSetId()
	{
		return codedCharSetId;
	}


	public int getSegmentOffset() 
	{
		return segmentOffset;
	}


	public int getTotalSegments() 
	{
		return totalSegments;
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


	public int getOffset() 
	{
		return offset;
	}


	public String getUserId() 
	{
		return userId;
	}


	/**
	 * Null unless setPutDateTime was called; the constructor never fills it.
	 */
	public GregorianCalendar getPutDateTime() 
	{
		return putDateTime;
	}


	public String getAccountingData() 
	{
		return accountingData;
	}


	public String getReplyToQmgr() 
	{
		return replyToQmgr;
	}


	public String getReplyToQueue() 
	{
		return replyToQueue;
	}


	public int getEncoding() 
	{
		return encoding;
	}


	public String getMessageType() 
	{
		return messageType;
	}


	public String getApplicationIdData() 
	{
		return applicationIdData;
	}


	public int getHeaderVersion() 
	{
		return headerVersion;
	}


	public String getBody() 
	{
		return body;
	}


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


	public void setCorrelationId(byte[] correlationId) 
	{
		this.correlationId = correlationId;
	}

	
	public void setCorrelationTag(String correlationTag) 
	{
		this.correlationTag = correlationTag;
	}

	
	public void setDataFormat(String dataFormat) 
	{
		this.dataFormat = dataFormat;
	}
	
	
	public void setSequenceNumber(int sequenceNumber) 
	{
		this.sequenceNumber = sequenceNumber;
	}

	
	public void setCompletionCode(int completionCode) 
	{
		this.completionCode = completionCode;
	}

	
	public void setMessageId(byte[] messageId) 
	{
		this.messageId = messageId;
	}


	public void setReason(int reason) 
	{
		this.reason = reason;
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


	public void setOriginalMessageId(byte[] originalMessageId) 
	{
		this.originalMessageId = originalMessageId;
	}


	public void setSegmentLength(int segmentLength) 
	{
		this.segmentLength = segmentLength;
	}


	public void setAccountingToken(byte[] accountingToken) 
	{
		this.accountingToken = accountingToken;
	}


	public void setGroupSequence(int groupSequence)
	{
		this.groupSequence = groupSequence;
	}


	public void setCodedCharSetId(int codedCharSetId) 
	{
		this.codedCharSetId = codedCharSetId;
	}


	public void setSegmentOffset(int segmentOffset) 
	{
		this.segmentOffset = segmentOffset;
	}


	public void setTotalSegments(int totalSegments) 
	{
		this.totalSegments = totalSegments;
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


	public void setOffset(int offset) 
	{
		this.offset = offset;
	}


	public void setUserId(String userId) 
	{
		this.userId = userId;
	}


	public void setPutDateTime(GregorianCalendar putDateTime) 
	{
		this.putDateTime = putDateTime;
	}


	public void setAccountingData(String accountingData) 
	{
		this.accountingData = accountingData;
	}


	public void setReplyToQmgr(String replyToQmgr) 
	{
		this.replyToQmgr = replyToQmgr;
	}


	public void setReplyToQueue(String replyToQueue) 
	{
		this.replyToQueue = replyToQueue;
	}


	public void setEncoding(int encoding) 
	{
		this.encoding = encoding;
	}


	public void setMessageType(String messageType) 
	{
		this.messageType = messageType;
	}


	public void setApplicationIdData(String applicationIdData) 
	{
		this.applicationIdData = applicationIdData;
	}


	public void setHeaderVersion(int headerVersion) 
	{
		this.headerVersion = headerVersion;
	}


	/**
	 * Changes only the text; bodyBytes keeps the bytes read from the message.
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
