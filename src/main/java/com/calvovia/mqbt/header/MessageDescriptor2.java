package com.calvovia.mqbt.header;

import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * IBM WebSphere MQ MQMD v2
 *
 */
public class MessageDescriptor2 
{
	/**
	 * Both identifiers are eight characters including trailing blanks. The blanks are part of the
	 * value, so compare them against the untrimmed 8-character field.
	 */
	public static final String HEADER_ID_MQHSAP = "MQHSAP  ";
	public static final String HEADER_ID_SMQBAD = "SMQBAD  ";
	
	private String structId;
	private int version;
	private byte[] accountingToken;            /*     32 = MQBYTE32        */
	private String applicationIdData;          /*     32 = MQCHAR32        */
	private String applicationOriginData;      /*      4 = MQCHAR4         */
	private int backoutCount;                  /*      4 = MQLONG          */
	private int characterSet;                  /*      4 = MQLONG          */
	private byte[] correlationId;              /*     24 = MQBYTE24        */
	private int encoding;                      /*      4 = MQLONG          */
	private int expiry;                        /*      4 = MQLONG          */
	private int feedback;                      /*      4 = MQLONG          */
	private String format;                     /*      8 = MQCHAR8         */
	private byte[] groupId;                    /*     24 = MQBYTE24        */
	private int messageFlags;                  /*      4 = MQLONG          */
	private byte[] messageId;				   /*     24 = MQBYTE24        */
	private int messageSequenceNumber;         /*      4 = MQLONG          */
	private int messageType;                   /*      4 = MQLONG          */
	private int offset;                        /*      4 = MQLONG          */
	private int originalLength;                /*      4 = MQLONG          */
	private int persistence;                   /*      4 = MQLONG          */
	private int priority;                      /*      4 = MQLONG          */
	private String putApplicationName;         /*     28 = MQCHAR28        */
	private int putApplicationType;            /*      4 = MQLONG          */
	private GregorianCalendar putDateTime;    
	private String accountingData;             /*      8 = MQCHAR8         */
	private String traceData;
	private String replyToQueueManagerName;    /*     48 = MQCHAR48        */
	private String replyToQueueName;           /*     48 = MQCHAR48        */
	private int report;                        /*      4 = MQLONG          */
	private String userId;                     /*     12 = MQCHAR12        */
	private int totalMessageLength;
	private Object cachedObject;
    /**
     * Four characters with two trailing blanks. Both constructors use it as the struct id.
     */
    private String defaultStructId = "MD  ";
	protected ResourceBundle bundle;

	/**
	 * getBundle throws MissingResourceException when the bundle cannot be found, so each
	 * constructor fails before any field is set.
	 */
	private void loadBundle(Locale locale)
	{
		bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * Default Constructor
	 */
	public MessageDescriptor2()
	{
		// Builds a descriptor from CMQC defaults. Ids and tokens are zero-filled arrays sized as
		// the field comments give: 32 bytes for the accounting token, 24 for the others.
		// accountingData and traceData are left null.
		loadBundle(Locale.getDefault());
		structId = defaultStructId;
		version = CMQC.MQMD_VERSION_1;
		accountingToken = new byte[32];
		applicationIdData = "";
		applicationOriginData = "";
		backoutCount = 0;
		characterSet = 0;
		correlationId = new byte[24];
		encoding = CMQC.MQENC_NATIVE;
		expiry = CMQC.MQEI_UNLIMITED;
		feedback = CMQC.MQFB_NONE;
		format = CMQC.MQFMT_STRING;
		groupId = new byte[24];
		messageFlags = CMQC.MQMF_NONE;
		messageId = new byte[24];
		messageSequenceNumber = 1;
		messageType = CMQC.MQMT_DATAGRAM;
		offset = 0;
		originalLength = CMQC.MQOL_UNDEFINED;
		persistence = CMQC.MQPER_PERSISTENCE_AS_Q_DEF;
		priority = CMQC.MQPRI_PRIORITY_AS_Q_DEF;
		putApplicationName = "";
		putApplicationType = CMQC.MQAT_UNKNOWN;  
		// This is the moment the object was built, not a time any message was put.
		putDateTime = new GregorianCalendar(); 
		replyToQueueManagerName = "";
		replyToQueueName = "";
		report = CMQC.MQRO_NONE;
		userId = "";
		totalMessageLength = 0;
		cachedObject = null;
	}

	/**
	 * Constructor based on an MQMessage
	 * @param mqm message
	 */
	public MessageDescriptor2(MQMessage mqm)
	{
		// Copies the descriptor fields of mqm. Arrays and the calendar are taken by reference, not
		// copied, so changing their contents also changes what mqm holds. accountingData and
		// traceData are not copied and stay null.
		loadBundle(Locale.getDefault());
		// Always "MD  "; the struct id of mqm is not read.
		structId = defaultStructId;
		// The version comes through getVersion(), while the other fields come from public fields
		// of mqm.
		version = mqm.getVersion();
		accountingToken = mqm.accountingToken;
		applicationIdData = mqm.applicationIdData;
		applicationOriginData = mqm.applicationOriginData;
		backoutCount = mqm.backoutCount;
		characterSet = mqm.characterSet;
		correlationId = mqm.correlationId;
		encoding = mqm.encoding;
		expiry = mqm.expiry;
		feedback = mqm.feedback;
		format = mqm.format;
		groupId = mqm.groupId;
		messageFlags = mqm.messageFlags;
		messageId = mqm.messageId;
		messageSequenceNumber = mqm.messageSequenceNumber;
		messageType = mqm.messageType;
		offset = mqm.offset;
		originalLength = mqm.originalLength;
		persistence = mqm.persistence;
		priority = mqm.priority;
		putApplicationName = mqm.putApplicationName;
		putApplicationType = mqm.putApplicationType;
		putDateTime = mqm.putDateTime;
		replyToQueueManagerName = mqm.replyToQueueManagerName;
		replyToQueueName = mqm.replyToQueueName;
		report = mqm.report;
		userId = mqm.userId;
		totalMessageLength = mqm.getTotalMessageLength();
		// A free slot for callers; nothing in this class reads or fills it beyond resetting it
		// here.
		cachedObject = null;
	}
	
	/**
	 * @return the accountingToken
	 */
	public byte[] getAccountingToken()
	{
		// Returns the stored array; editing it changes this descriptor.
		return accountingToken;
	}

	/**
	 * @return the applicationIdData
	 */
	public String getApplicationIdData()
	{
		return applicationIdData;
	}

	/**
	 * @return the applicationOriginData
	 */
	public String getApplicationOriginData()
	{
		return applicationOriginData;
	}

	/**
	 * @return the backoutCount
	 */
	public int getBackoutCount()
	{
		return backoutCount;
	}

	/**
	 * @return the characterSet
	 */
	public int getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * @return the correlationId
	 */
	public byte[] getCorrelationId()
	{
		return correlationId;
	}

	/**
	 * @return the totalMessageLength
	 */
	public int getTotalMessageLength()
	{
		return totalMessageLength;
	}

	/**
	 * @return the encoding
	 */
	public int getEncoding()
	{
		return encoding;
	}

	/**
	 * @return the expiry
	 */
	public int getExpiry()
	{
		return expiry;
	}

	/**
	 * @return the feedback
	 */
	public int getFeedback()
	{
		return feedback;
	}

	/**
	 * @return the format
	 */
	public String getFormat()
	{
		return format;
	}

	/**
	 * @return the groupId
	 */
	public byte[] getGroupId()
	{
		return groupId;
	}

	/**
	 * @return the messageFlags
	 */
	public int getMessageFlags()
	{
		return messageFlags;
	}

	/**
	 * @return the messageId
	 */
	public byte[] getMessageId()
	{
		return messageId;
	}

	/**
	 * @return the messageSequenceNumber
	 */
	public int getMessageSequenceNumber()
	{
		return messageSequenceNumber;
	}

	/**
	 * @return the messageType
	 */
	public int getMessageType()
	{
		return messageType;
	}

	/**
	 * @return the offset
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	 * @return the originalLength
	 */
	public int getOriginalLength()
	{
		return originalLength;
	}

	/**
	 * @return the cachedObject
	 */
	public Object getCachedObject()
	{
		// Null until setCachedObject is called.
		return cachedObject;
	}

	/**
	 * @return the persistence
	 */
	public int getPersistence()
	{
		return persistence;
	}

	/**
	 * @return the priority
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * @return the putApplicationName
	 */
	public String getPutApplicationName()
	{
		return putApplicationName;
	}

	/**
	 * @return the putApplicationType
	 */
	public int getPutApplicationType()
	{
		return putApplicationType;
	}

	/**
	 * @return the accountingData
	 */
	public String getAccountingData()
	{
		// Null unless setAccountingData was called; neither constructor fills it.
		return accountingData;
	}

	/**
	 * @return the putDateTime
	 */
	public GregorianCalendar getPutDateTime()
	{
		return putDateTime;
	}

	/**
	 * @return the traceData
	 */
	public String getTraceData()
	{
		// Null unless setTraceData was called; neither constructor fills it.
		return traceData;
	}
	
	/**
	 * @return the replyToQueueManagerName
	 */
	public String getReplyToQueueManagerName()
	{
		return replyToQueueManagerName;
	}

	/**
	 * @return the replyToQueueName
	 */
	public String getReplyToQueueName()
	{
		return replyToQueueName;
	}

	/**
	 * @return the report
	 */
	public int getReport()
	{
		return report;
	}

	/**
	 * @return the structId
	 */
	public String getStructId()
	{
		return structId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}

	/** 
	 * @return the bundle
	 */
	public ResourceBundle getBundle()
	{
		// Chosen from the default locale at construction; a later change of default locale does
		// not reload it.
		return bundle;
	}

	/**
	 * @param accountingToken the accountingToken to set
	 */
	public void setAccountingToken(byte[] accountingToken)
	{
		this.accountingToken = accountingToken;
	}

	/**
	 * @param applicationIdData the applicationIdData to set
	 */
	public void setApplicationIdData(String applicationIdData)
	{
		this.applicationIdData = applicationIdData;
	}

	/**
	 * @param applicationOriginData the applicationOriginData to set
	 */
	public void setApplicationOriginData(String applicationOriginData)
	{
		this.applicationOriginData = applicationOriginData;
	}

	/**
	 * @param backoutCount the backoutCount to set
	 */
	public void setBackoutCount(int backoutCount)
	{
		this.backoutCount = backoutCount;
	}

	/**
	 * @param characterSet the characterSet to set
	 */
	public void setCharacterSet(int characterSet)
	{
		this.characterSet = characterSet;
	}

	/**
	 * @param correlationId the correlationId to set
	 */
	public void setCorrelationId(byte[] correlationId)
	{
		this.correlationId = correlationId;
	}

	/**
	 * @param totalMessageLength the totalMessageLength to set
	 */
	public void setTotalMessageLength(int totalMessageLength)
	{
		this.totalMessageLength = totalMessageLength;
	}

	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(int encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * @param expiry the expiry to set
	 */
	public void setExpiry(int expiry)
	{
		this.expiry = expiry;
	}

	/**
	 * @param feedback the feedback to set
	 */
	public void setFeedback(int feedback)
	{
		this.feedback = feedback;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(byte[] groupId)
	{
		this.groupId = groupId;
	}

	/**
	 * @param messageFlags the messageFlags to set
	 */
	public void setMessageFlags(int messageFlags)
	{
		this.messageFlags = messageFlags;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(byte[] messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * @param messageSequenceNumber the messageSequenceNumber to set
	 */
	public void setMessageSequenceNumber(int messageSequenceNumber)
	{
		this.messageSequenceNumber = messageSequenceNumber;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	/**
	 * @param originalLength the originalLength to set
	 */
	public void setOriginalLength(int originalLength)
	{
		this.originalLength = originalLength;
	}

	/**
	 * @param cachedObject the cachedObject to set
	 */
	public void setCachedObject(Object cachedObject)
	{
		this.cachedObject = cachedObject;
	}

	/**
	 * @param persistence the persistence to set
	 */
	public void setPersistence(int persistence)
	{
		this.persistence = persistence;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * @param putApplicationName the putApplicationName to set
	 */
	public void setPutApplicationName(String putApplicationName)
	{
		this.putApplicationName = putApplicationName;
	}

	/**
	 * @param putApplicationType the putApplicationType to set
	 */
	public void setPutApplicationType(int putApplicationType)
	{
		this.putApplicationType = putApplicationType;
	}

	/**
	 * @param accountingData the accountingData to set
	 */
	public void setAccountingData(String accountingData)
	{
		this.accountingData = accountingData;
	}

	/**
	 * @param putDateTime the putDateTime to set
	 */
	public void setPutDateTime(GregorianCalendar putDateTime)
	{
		this.putDateTime = putDateTime;
	}

	/**
	 * @param traceData the traceData to set
	 */
	public void setTraceData(String traceData)
	{
		this.traceData = traceData;
	}

	/**
	 * @param replyToQueueManagerName the replyToQueueManagerName to set
	 */
	public void setReplyToQueueManagerName(String replyToQueueManagerName)
	{
		this.replyToQueueManagerName = replyToQueueManagerName;
	}

	/**
	 * @param replyToQueueName the replyToQueueName to set
	 */
	public void setReplyToQueueName(String replyToQueueName)
	{
		this.replyToQueueName = replyToQueueName;
	}

	/**
	 * @param report the report to set
	 */
	public void setReport(int report)
	{
		this.report = report;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}
}
