/*
 * Holds a copy of every MQ message-descriptor field and fills it from an MQMessage, from an MQMD1
 * header or from defaults. It either copies the values back onto an MQMessage's descriptor fields
 * or serialises them as a binary descriptor into a message body or any DataOutput. The write path
 * first pads character fields to fixed widths and derives putDate and putTime from putDateTime
 * when those are still null, so the serialised length depends on every field and byte array having
 * its expected size. putDate and putTime are also filled lazily by their getters, which share that
 * derivation.
 */
package com.calvovia.mqbt.header;

import com.calvovia.common.util.StringUtil;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.headers.MQMD1;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class MessageDescriptor {

	private static final String defaultStrucId = "MD  ";
	/**
	 * Written in place of the strucId field by both writeTo methods; strucId itself is only
	 * reported back by getStrucId.
	 */
	private static final byte defaultStrucIdBytes[] = {0x4D, 0x44, 0x20, 0x20};
	
	private String strucId;                  
	private int version;                     
	private byte accountingToken[];          
	private String applicationIdData;     
	private String applicationOriginData;    
	private int backoutCount; 				
	private int characterSet;                
	private byte correlationId[];            
	private int messageLength; 				
	private int totalMessageLength;
	private int encoding;                    
	private int expiry;                      
	private int feedback;                   
	private String format;                   
	private byte groupId[];                  
	private int messageFlags;                
	private byte messageId[];                
	private int messageSequenceNumber;       
	private int messageType;                 
	private int offset;                      
	private int originalLength;              
	private int persistence;                 
	private int priority;                    
	private String putApplicationName;        
	private int putApplicationType;          
	/**
	 * Source for putDate and putTime only while those are null; once the string forms are set they
	 * win, so changing putDateTime later does not update an already filled putDate or putTime.
	 */
	private GregorianCalendar putDateTime; 
	private String putDate;
	private String putTime;
	private String replyToQueueManagerName;   
	private String replyToQueueName;          
	private int report;                      
	private String userId;       
	
	/**
	 * Only read and written through isReady and setReady; nothing else in this class sets or
	 * checks it.
	 */
	private boolean ready;
	
	/**
	 * Defaults give a version-2 descriptor with zeroed message id, correlation id, group id and
	 * accounting token at the widths the binary layout uses (24, 24, 24 and 32 bytes). putDate,
	 * putTime and putDateTime stay null, so at write time the date and time go through
	 * StringUtil.pad with a null input.
	 */
	public MessageDescriptor() {
		strucId = defaultStrucId;
		version = CMQC.MQMD_VERSION_2;
		accountingToken = new byte[32];
		applicationIdData = "";
		applicationOriginData = "";
		backoutCount = 0;
		characterSet = 0;
		correlationId = new byte[24];
		encoding = CMQC.MQENC_NATIVE;;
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
		putDateTime = null;
		replyToQueueManagerName = "";
		replyToQueueName = "";
		report = CMQC.MQRO_NONE;
		userId = "";
		messageLength = 0;
		totalMessageLength = 0;
	}
	
	/**
	 * Takes a snapshot of the message's descriptor fields; the byte arrays and the calendar are
	 * the message's own objects assigned by reference, so later changes made to those objects
	 * through the message show up here.
	 */
	public MessageDescriptor(MQMessage message) {
		try {
			// An EOFException from rewinding is printed and ignored, and construction goes on,
			// since the descriptor fields read below are public fields and not read from the data.
			message.seek(0);
		} catch (EOFException e) {
			e.printStackTrace();
		}
		// strucId is always reset to the default rather than taken from the message.
		strucId = defaultStrucId;
		version = message.getVersion();
		accountingToken = message.accountingToken;
		applicationIdData = message.applicationIdData;
		applicationOriginData = message.applicationOriginData;
		backoutCount = message.backoutCount;
		characterSet = message.characterSet;
		correlationId = message.correlationId;
		encoding = message.encoding;;
		expiry = message.expiry;
		feedback = message.feedback;
		format = message.format;
		groupId = message.groupId;
		messageFlags = message.messageFlags;
		messageId = message.messageId;
		messageSequenceNumber = message.messageSequenceNumber;
		messageType = message.messageType;
		offset = message.offset;
		originalLength = message.originalLength;
		persistence = message.persistence;
		priority = message.priority;
		putApplicationName = message.putApplicationName;
		putApplicationType = message.putApplicationType;
		putDateTime = message.putDateTime;
		replyToQueueManagerName = message.replyToQueueManagerName;
		replyToQueueName = message.replyToQueueName;
		report = message.report;
		userId = message.userId;
		try {
			// getMessageLength can throw IOException; in that case the total message length is
			// used instead.
			messageLength = message.getMessageLength();
		} catch (IOException e) {
			messageLength = message.getTotalMessageLength();
		}
		totalMessageLength = message.getTotalMessageLength();
	}

	/**
	 * groupId, messageFlags, messageSequenceNumber, offset, originalLength, messageLength and
	 * totalMessageLength are not assigned here, so they keep Java defaults: groupId is null and
	 * the ints are 0.
	 */
	public MessageDescriptor(MQMD1 md) {
		strucId = defaultStrucId;
		version = md.getVersion();
		accountingToken = md.getAccountingToken();
		applicationIdData = md.getApplIdentityData();
		applicationOriginData = md.getApplOriginData();
		backoutCount = md.getBackoutCount();
		characterSet = md.getCodedCharSetId();
		correlationId = md.getCorrelId();
		encoding = md.getEncoding();;
		expiry = md.getExpiry();
		feedback = md.getFeedback();
		format = md.getFormat();
		messageId = md.getMsgId();
		messageType = md.getMsgType();
		persistence = md.getPersistence();
		priority = md.getPriority();
		putApplicationName = md.getPutApplName();
		putApplicationType = md.getPutApplType();
		// The header's put time is taken as epoch milliseconds and wrapped in a calendar in the
		// JVM default zone; putDate and putTime stay null and are derived from this calendar when
		// first needed.
		GregorianCalendar putDateTime = new GregorianCalendar();
		putDateTime.setTimeInMillis(md.getPutDateTime());
		this.putDateTime = putDateTime;
		replyToQueueManagerName = md.getReplyToQMgr();
		replyToQueueName = md.getReplyToQ();
		report = md.getReport();
		userId = md.getUserIdentifier();
	}

	/**
	 * Repeats the MQMessage constructor's field-by-field load so an existing instance can be
	 * refilled; a field added to one must be added to the other.
	 */
	public void loadFrom(MQMessage message) {
		try {
			message.seek(0);
		} catch (EOFException e) {
			e.printStackTrace();
		}
		strucId = defaultStrucId;
		version = message.getVersion();
		accountingToken = message.accountingToken;
		applicationIdData = message.applicationIdData;
		applicationOriginData = message.applicationOriginData;
		backoutCount = message.backoutCount;
		characterSet = message.characterSet;
		correlationId = message.correlationId;
		encoding = message.encoding;;
		expiry = message.expiry;
		feedback = message.feedback;
		format = message.format;
		groupId = message.groupId;
		messageFlags = message.messageFlags;
		messageId = message.messageId;
		messageSequenceNumber = message.messageSequenceNumber;
		messageType = message.messageType;
		offset = message.offset;
		originalLength = message.originalLength;
		persistence = message.persistence;
		priority = message.priority;
		putApplicationName = message.putApplicationName;
		putApplicationType = message.putApplicationType;
		putDateTime = message.putDateTime;
		replyToQueueManagerName = message.replyToQueueManagerName;
		replyToQueueName = message.replyToQueueName;
		report = message.report;
		userId = message.userId;
		try {
			messageLength = message.getMessageLength();
		} catch (IOException e) {
			messageLength = message.getTotalMessageLength();
		}
		totalMessageLength = message.getTotalMessageLength();
	}

	/**
	 * Pushes the held values onto the message's descriptor fields, not its body. strucId,
	 * messageLength and totalMessageLength are not copied, and putDate and putTime play no part
	 * here, since only putDateTime is set.
	 */
	public void copyTo(MQMessage message) {
		try {
			// If the message rejects the held version it is set to version 2 instead; a failure
			// there too is swallowed, leaving the message's version as it was.
			message.setVersion(this.version);
		} catch (MQException e) {
			try {
				message.setVersion(CMQC.MQMD_VERSION_2);
			} catch (MQException e1) {
			}
		}
		message.accountingToken = this.accountingToken;
		message.applicationIdData = this.applicationIdData;
		message.applicationOriginData = this.applicationOriginData;
		message.backoutCount = this.backoutCount;
		message.characterSet = this.characterSet;
		message.messageId = this.messageId;
		message.correlationId = this.correlationId;
		message.encoding = this.encoding;;
		message.expiry = this.expiry;
		message.feedback = this.feedback;
		message.format = this.format;
		message.groupId = this.groupId;
		message.messageFlags = this.messageFlags;
		message.messageSequenceNumber = this.messageSequenceNumber;
		message.messageType = this.messageType;
		message.offset = this.offset;
		message.originalLength = this.originalLength;
		message.persistence = this.persistence;
		message.priority = this.priority;
		message.putApplicationName = this.putApplicationName;
		message.putApplicationType = this.putApplicationType;
		message.putDateTime = this.putDateTime;
		message.replyToQueueManagerName = this.replyToQueueManagerName;
		message.replyToQueueName = this.replyToQueueName;
		message.report = this.report;
		message.userId = this.userId;
	}
	
    /**
     * Serialises the descriptor into the message body at its current position, in descriptor field
     * order. With every field at its expected width this writes 324 bytes for version 1: 4 of id,
     * 7 ints, 8 of format, 2 ints, two 24-byte ids, 1 int, 48+48+12 characters, a 32-byte token,
     * 32 characters, 1 int, 28+8+8+4 characters. Later versions add a 24-byte group id and 4 ints,
     * giving 364.
     */
    public void writeTo(MQMessage message) throws IOException {
    	// Must run first: it fills putDate and putTime and pads the strings, and the writes below
    	// rely on those widths for a fixed layout.
    	padFields();
		// The constant id bytes are written, never the strucId field, so setStrucId has no effect
		// on the output.
		message.write(defaultStrucIdBytes);
    	message.writeInt(version);                
    	message.writeInt(report);                 
    	message.writeInt(messageType);            
    	message.writeInt(expiry);                 
    	message.writeInt(feedback);                  
    	message.writeInt(encoding);               
    	message.writeInt(characterSet);           
    	// writeString converts through the message's character set, so the bytes a padded field
    	// takes follow that set.
    	message.writeString(format);              
    	message.writeInt(priority);               
    	message.writeInt(persistence);                 
        // Byte arrays are written at whatever length they have; ids of other than 24 bytes or a
        // token of other than 32 shift every later field.
        message.write(messageId);    
        message.write(correlationId);
        message.writeInt(backoutCount); 			
        message.writeString(replyToQueueName);	      
        message.writeString(replyToQueueManagerName); 
        message.writeString(userId);       
        message.write(accountingToken);          
        message.writeString(applicationIdData);  	
        message.writeInt(putApplicationType);         	
        message.writeString(putApplicationName); 
        formatDateTimeFields();
        formatDateTimeFieldsAlt();
        message.writeString(putDate);
        message.writeString(putTime);
        message.writeString(applicationOriginData);   	
        // Version 2 fields
        if (version > CMQC.MQMD_VERSION_1) {
            message.write(groupId);                  
        	message.writeInt(messageSequenceNumber);  
        	message.writeInt(offset);                 
        	message.writeInt(messageFlags);           
        	message.writeInt(originalLength);          
        }
     
	}
    
    /**
     * Same layout as the MQMessage overload, but characters go through DataOutput.writeBytes,
     * which keeps only the low eight bits of each char, so each character becomes exactly one byte
     * with no character-set conversion. Ints are written big-endian regardless of the encoding
     * field.
     */
    public void writeTo(DataOutput dos) throws IOException {
    	padFields();
    	dos.write(defaultStrucIdBytes);
    	dos.writeInt(version);                
    	dos.writeInt(report);                 
    	dos.writeInt(messageType);            
    	dos.writeInt(expiry);                 
    	dos.writeInt(feedback);                  
    	dos.writeInt(encoding);               
    	dos.writeInt(characterSet);           
    	dos.writeBytes(format);              
    	dos.writeInt(priority);               
    	dos.writeInt(persistence);                 
        dos.write(messageId);    
        dos.write(correlationId);
        dos.writeInt(backoutCount); 			
        dos.writeBytes(replyToQueueName);	      
        dos.writeBytes(replyToQueueManagerName); 
        dos.writeBytes(userId);       
        dos.write(accountingToken);          
        dos.writeBytes(applicationIdData);  	
        dos.writeInt(putApplicationType);         	
        dos.writeBytes(putApplicationName); 
        formatDateTimeFields();
        formatDateTimeFieldsAlt();
        dos.writeBytes(putDate);
        dos.writeBytes(putTime);
        dos.writeBytes(applicationOriginData);   	
        // Version 2 fields
        if (version > CMQC.MQMD_VERSION_1) {
            dos.write(groupId);                  
            dos.writeInt(messageSequenceNumber);  
            dos.writeInt(offset);                 
            dos.writeInt(messageFlags);           
            dos.writeInt(originalLength);          
        }
	}

	// Fills putDate and putTime from putDateTime when they are not set yet
	private void formatDateTimeFields() {
        // The formatters use the JVM default time zone, so the hour written can differ from the
        // calendar's own zone; the hundredths come from the calendar's millisecond field and are
        // unaffected.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
        if (putDate == null) {
            if (putDateTime != null) {
                putDate = sdf.format(putDateTime.getTime());
            }
            else {
                // With no calendar, the null value is handed to StringUtil.pad with an 8-character
                // width.
                putDate = StringUtil.pad(putDate, " ", 8);
            }
        }
        if (putTime == null) {
            if (putDateTime != null) {
                // Eight characters: HHmmss plus the hundredths from milliseconds / 10. For
                // example, 14:05:09.437 gives 140509 and 43, written as 14050943.
                putTime = stf.format(putDateTime.getTime())
                        + String.format("%02d", putDateTime.get(GregorianCalendar.MILLISECOND) / 10);
            }
            else {
                putTime = StringUtil.pad(putTime, " ", 8);
            }
        }
	}
	
	/**
	 * Performs the same derivation as formatDateTimeFields and fills only fields that are still
	 * null; getPutTime calls this one and getPutDate calls the other.
	 */
	private void formatDateTimeFieldsAlt() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
        if (putDate == null) {
            if (putDateTime != null) {
                putDate = sdf.format(putDateTime.getTime());
            }
            else {
                putDate = StringUtil.pad(putDate, " ", 8);
            }
        }
        if (putTime == null) {
            if (putDateTime != null) {
                putTime = stf.format(putDateTime.getTime())
                        + String.format("%02d", putDateTime.get(GregorianCalendar.MILLISECOND) / 10);
            }
            else {
                putTime = StringUtil.pad(putTime, " ", 8);
            }
        }
	}
	
	// Pads the character fields to their fixed header widths
	private void padFields() {
		// Fills putDate and putTime before they are padded below, so their padding works on the
		// derived values.
		formatDateTimeFields();
		// Widths match the binary layout: 8 for format, 48 for each reply-to name, 12 for userId,
		// 32 for applicationIdData, 28 for the put application name, 8 each for date and time, and
		// 4 for origin data. These assignments overwrite the fields, so the getters return padded
		// values after any write.
		format = StringUtil.pad(format, " ", 8);
		replyToQueueName = StringUtil.pad(replyToQueueName, " ", 48);
		replyToQueueManagerName = StringUtil.pad(replyToQueueManagerName, " ", 48);
		userId = StringUtil.pad(userId, " ", 12);
		applicationIdData = StringUtil.pad(applicationIdData, " ", 32);
		putApplicationName = StringUtil.pad(putApplicationName, " ", 28);
		putDate = StringUtil.pad(putDate, " ", 8);
		putTime = StringUtil.pad(putTime, " ", 8);
		applicationOriginData = StringUtil.pad(applicationOriginData, " ", 4);
	}

	public byte[] getAccountingToken() {
		return accountingToken;
	}

	public String getApplicationIdData() {
		return applicationIdData;
	}

	public String getApplicationOriginData() {
		return applicationOriginData;
	}

	public int getBackoutCount() {
		return backoutCount;
	}

	public int getCharacterSet() {
		return characterSet;
	}

	public byte[] getCorrelationId() {
		return correlationId;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public int getTotalMessageLength() {
		return totalMessageLength;
	}

	public int getEncoding() {
		return encoding;
	}

	public int getExpiry() {
		return expiry;
	}

	public int getFeedback() {
		return feedback;
	}

	public String getFormat() {
		return format;
	}

	public byte[] getGroupId() {
		return groupId;
	}

	public int getMessageFlags() {
		return messageFlags;
	}

	public byte[] getMessageId() {
		return messageId;
	}

	public int getMessageSequenceNumber() {
		return messageSequenceNumber;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getOffset() {
		return offset;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public int getPersistence() {
		return persistence;
	}

	public int getPriority() {
		return priority;
	}

	public String getPutApplicationName() {
		return putApplicationName;
	}

	public int getPutApplicationType() {
		return putApplicationType;
	}

	/**
	 * Fills putDate on first read when it is still null, so this getter can change the object's
	 * state.
	 */
	public String getPutDate() {
		formatDateTimeFields();
		return putDate;
	}

	public GregorianCalendar getPutDateTime() {
		return putDateTime;
	}

	/**
	 * Likewise fills putTime lazily, through the alternate helper.
	 */
	public String getPutTime() {
		formatDateTimeFieldsAlt();
		return putTime;
	}

	public String getReplyToQueueManagerName() {
		return replyToQueueManagerName;
	}

	public String getReplyToQueueName() {
		return replyToQueueName;
	}

	public int getReport() {
		return report;
	}

	public String getStrucId() {
		return strucId;
	}

	public String getUserId() {
		return userId;
	}

	public int getVersion() {
		return version;
	}

	public boolean isReady() {
		return ready;
	}

	public void setAccountingToken(byte[] accountingToken) {
		this.accountingToken = accountingToken;
	}

	public void setApplicationIdData(String applicationIdData) {
		this.applicationIdData = applicationIdData;
	}

	public void setApplicationOriginData(String applicationOriginData) {
		this.applicationOriginData = applicationOriginData;
	}

	public void setBackoutCount(int backoutCount) {
		this.backoutCount = backoutCount;
	}

	public void setCharacterSet(int characterSet) {
		this.characterSet = characterSet;
	}

	public void setCorrelationId(byte[] correlationId) {
		this.correlationId = correlationId;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}

	public void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setGroupId(byte[] groupId) {
		this.groupId = groupId;
	}

	public void setMessageFlags(int messageFlags) {
		this.messageFlags = messageFlags;
	}

	public void setMessageId(byte[] messageId) {
		this.messageId = messageId;
	}

	public void setMessageSequenceNumber(int messageSequenceNumber) {
		this.messageSequenceNumber = messageSequenceNumber;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

	public void setPersistence(int persistence) {
		this.persistence = persistence;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPutApplicationName(String putApplicationName) {
		this.putApplicationName = putApplicationName;
	}

	public void setPutApplicationType(int putApplicationType) {
		this.putApplicationType = putApplicationType;
	}

	/**
	 * A non-null value here takes priority over putDateTime when writing and when reading through
	 * getPutDate.
	 */
	public void setPutDate(String putDate) {
		this.putDate = putDate;
	}

	public void setPutDateTime(GregorianCalendar putDateTime) {
		this.putDateTime = putDateTime;
	}

	public void setPutTime(String putTime) {
		this.putTime = putTime;
	}

	public void setReplyToQueueManagerName(String replyToQueueManagerName) {
		this.replyToQueueManagerName = replyToQueueManagerName;
	}

	public void setReplyToQueueName(String replyToQueueName) {
		this.replyToQueueName = replyToQueueName;
	}

	public void setReport(int report) {
		this.report = report;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Decides whether writeTo emits the version-2 fields and what version copyTo first asks the
	 * message to accept.
	 */
	public void setVersion(int version) {
		this.version = version;
	}   
	
	public void setReady(boolean is_ready) {
		this.ready = is_ready;
	}
}
