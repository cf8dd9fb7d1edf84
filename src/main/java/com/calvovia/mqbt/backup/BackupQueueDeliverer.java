/*
 * Copies or moves messages from a source queue to a backup queue through IBM MQ.
 * deliverBackedUpMessages opens both queues and reads the source one message at a time, either by
 * browsing or by destructive gets, depending on settings.isDefaultQueue and deliveryMode. Each
 * message from position deliveryMode on goes to putMessage, which picks context and syncpoint put
 * options, may rebuild a header-format message without its header through convertMessage, puts it,
 * and commits for a non-default queue. processedCount is shared state: it is reset at the start of
 * each run, raised on each successful put, compared with maxMessages, and read through
 * getProcessedCount. checkLicense runs before connecting and can end the process; connect,
 * queueManager and highCommandLevel come from QueueManagerThread.
 */
package com.calvovia.mqbt.backup;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.header.DeadLetterHeader;
import com.calvovia.mqbt.header.EventMessageHeader;
import com.calvovia.mqbt.header.GenericHeaderReader;
import com.calvovia.mqbt.header.ImsBridgeHeader;
import com.calvovia.mqbt.header.MessageHeader;
import com.calvovia.mqbt.header.Rfh2Message;
import com.calvovia.mqbt.header.SapHeaderReader;
import com.calvovia.mqbt.header.TriggerHeader;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

import org.apache.log4j.Logger;

/** 
 * The BackupQueueDeliverer will pull messages from the source queue and 
 * deliver them to the backup queue.
 */
public class BackupQueueDeliverer extends QueueManagerThread
{
	/**
	 * Supplies the source queue name, and its isDefaultQueue flag decides between browse-and-copy
	 * with context set on the put, and the removing paths that commit after each put.
	 */
	private GetOptions	settings		= null;
	
	/**
	 * Target of every put; when it equals the source queue name, the run caps its count by the
	 * starting depth and puts under syncpoint, committing once at the end.
	 */
	private String		backupQueueName	= null;

	/**
	 * Set only by the second constructor and false with the first; when true, messages in one of
	 * eight header formats are rebuilt without their header before the put.
	 */
	private boolean		convertFormats	= false;
	
	/**
	 * Acts both as a 1-based start position and as a switch. Messages read before index
	 * deliveryMode are browsed past and not put, so 3 skips the first two. The value 1 on a
	 * non-default queue also selects destructive syncpoint gets with passed context.
	 */
	private int			deliveryMode	= 0;
	
	/**
	 * 0 means no limit; otherwise the loop stops once processedCount reaches it. The same-queue
	 * cap overwrites this field, so the capped value stays for later runs on this object.
	 */
	private int			maxMessages		= 0;
	
	/**
	 * Count of messages put during the current run; failed puts and skipped positions do not add
	 * to it.
	 */
	private int			processedCount	= 0;
	
	/**
	 * Prefix of every log line, and the name handed to PropertiesIni in checkLicense.
	 */
	private String		deliveryName	= null;
	/**
	 * Logger obtained for the MQBT class, so all output lands under that class's logger category.
	 */
	private Logger      log             = Logger.getLogger(MQBT.class);
	

	/** 
	 * This constructor takes the settings, delivery mode, max messages, backup queue name,
	 * and aka-name of the delivery as parameters. 
	 * 
	 * @param commProfile
	 * @param settings
	 * @param deliveryMode
	 * @param maxMessages
	 * @param backupQueueName
	 * @param deliveryName
	 */
	public BackupQueueDeliverer(CommProfile commProfile, GetOptions settings, int deliveryMode, 
								int maxMessages, String backupQueueName, String deliveryName)
	{
		// Passes the connection profile to QueueManagerThread; convertFormats keeps its default
		// false with this constructor.
		super(commProfile);
		this.settings = settings;
		this.backupQueueName = backupQueueName;
		this.deliveryMode = deliveryMode;
		this.maxMessages = maxMessages;
		this.deliveryName = deliveryName;
	}

	/** 
	 * This constructor takes the settings, delivery mode, max messages, backup queue name,
	 * convert formats flag, and aka-name of the delivery as parameters. 
	 * 
	 * @param commProfile
	 * @param settings
	 * @param deliveryMode
	 * @param maxMessages
	 * @param backupQueueName
	 * @param convertFormats
	 * @param deliveryName
	 */
	public BackupQueueDeliverer(CommProfile commProfile, GetOptions settings, int deliveryMode, 
			                    int maxMessages, String backupQueueName, boolean convertFormats, 
			                    String deliveryName)
	{
		// Same setup as the other constructor, plus the convertFormats flag.
		super(commProfile);
		this.settings = settings;
		this.backupQueueName = backupQueueName;
		this.deliveryMode = deliveryMode;
		this.maxMessages = maxMessages;
		this.convertFormats = convertFormats;
		this.deliveryName = deliveryName;
	}


	/** 
	 * This method will read the MQ messages from the source queue and save
	 * them to the configured backup queue.  
	 */
	public void deliverBackedUpMessages()
	{
		MQQueue backupQueue	= null;
		int		 oo			= 0;
		int		 boo		= 0;
		
		boolean	keepGoing	= true;
		MQQueue  queue		= null;
		
		// Default open options: the source allows browse and shared input, so a browsed message
		// can later be removed under the cursor. The backup queue allows SET_ALL_CONTEXT, so a
		// browsed copy can carry the original context fields.
		oo  = MQConstants.MQOO_INQUIRE | MQConstants.MQOO_BROWSE | MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_FAIL_IF_QUIESCING;
		boo = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_SET_ALL_CONTEXT | MQConstants.MQOO_FAIL_IF_QUIESCING;		
		// delivery mode 1 on a non-default queue removes the messages and passes their context on
		if (!settings.isDefaultQueue() && deliveryMode == 1)
		{
			// No browse here because every read is destructive; SAVE_ALL_CONTEXT keeps each
			// message's context on this handle, so putMessage can pass it on through
			// contextReference.
			oo  = MQConstants.MQOO_INQUIRE |
  				  MQConstants.MQOO_INPUT_SHARED |
				  MQConstants.MQOO_SAVE_ALL_CONTEXT |
				  MQConstants.MQOO_FAIL_IF_QUIESCING;
			boo = MQConstants.MQOO_OUTPUT |
				  MQConstants.MQOO_PASS_ALL_CONTEXT |
		          MQConstants.MQOO_FAIL_IF_QUIESCING;	
		}

		// Reset here so getProcessedCount reports only the latest run.
		processedCount = 0;
		
		// May end the JVM through System.exit before any connection is made.
		checkLicense();
		
		try 
		{
            // Returning here still runs the finally block, which finds both queues null and only
            // disconnects queueManager if it is set.
            if (!connect()) return;
		
			// Both queues are opened before the loop and closed in the finally block, whatever way
			// the run ends.
			queue	    = queueManager.accessQueue(settings.getQueueName(), oo, null, null, null); // source queue aka get queue
			backupQueue	= queueManager.accessQueue(backupQueueName, boo, null, null, null);
			
			if (backupQueueName.equals(settings.getQueueName()))
			{
				int currDepth = queue.getCurrentDepth() - (deliveryMode > 1 ? deliveryMode - 1 : 0);
				// When the backup queue is the source queue, every put adds to the same queue, so
				// the count is capped at the messages found on opening from the start position on.
				// With maxMessages 0 or 50, a depth of 12 and start 3, the run stops after 10
				// messages rather than running on into the messages it has just put.
				if (currDepth <= 0)
				{
					keepGoing = false;
				}
				else if (maxMessages == 0 || maxMessages > currDepth)
				{
					maxMessages = currDepth;
				}
			}
			
			// The first read either browses from the start or does a syncpoint get; the options
			// are rebuilt for every later read at the end of each pass.
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			
			gmo.options	= CMQC.MQGMO_FAIL_IF_QUIESCING;
			
			// For a default queue, or any mode other than 1, reading starts with a browse. Mode 1
			// on a non-default queue removes messages under syncpoint, so the get and the put in
			// putMessage are committed together.
			if (settings.isDefaultQueue() || (deliveryMode != 1))
			{
				gmo.options	+= CMQC.MQGMO_BROWSE_FIRST;
			}
			else
			{
				gmo.options	+= CMQC.MQGMO_SYNCPOINT;
			}
			
			// With a high command level, message properties come back as an MQRFH2 header in the
			// data; every get in this class adds the same option.
			if (highCommandLevel)
			{
				gmo.options	+= CMQC.MQGMO_PROPERTIES_FORCE_MQRFH2;
			}
			
			// 1-based position of the message read in the current pass, compared with deliveryMode
			// to decide skip or deliver.
			int index	= 1;

			while (keepGoing)
			{
				// A fresh message each pass, with both ids set to NONE, so the get matches any
				// message instead of the ids left by the previous read.
				MQMessage msg = new MQMessage();
	
				msg.correlationId = CMQC.MQCI_NONE;
				msg.messageId     = CMQC.MQMI_NONE;
				
				try
				{
					queue.get(msg, gmo); // obtain the source (get queue) message
					
					// For a non-default queue in any mode other than 1, the browsed message is
					// then removed under the cursor, and the removed copy replaces msg. With mode
					// 3, the first two messages are browsed and stay on the queue; with mode 0,
					// every message is removed.
					if (!settings.isDefaultQueue() && index >= deliveryMode && deliveryMode != 1)
					{
						msg = getNextMessage(queue); // remove the browsed message from the source queue
					}

					// Positions below deliveryMode are read but not put. A failed put, already
					// logged by putMessage, ends the loop.
					if (index >= deliveryMode)
					{
						if (putMessage(queue, msg, backupQueue)) processedCount++;
						else keepGoing = false;
					}
				}
				catch (MQException mqex)
				{
					// These three warning codes are handled like a successful get: msg is treated
					// as holding the returned data, and it is removed and put as on the normal
					// path.
					if ((mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_FORMAT_ERROR) ||
						(mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED)   ||
						(mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_DBCS_ERROR))
					{
						if (!settings.isDefaultQueue() && index >= deliveryMode && deliveryMode != 1)
						{
							msg = getNextMessage(queue);
						}

						if (index >= deliveryMode)
						{
							if (putMessage(queue, msg, backupQueue)) processedCount++;
							else keepGoing = false;
						}
					}
					else if (mqex.completionCode == CMQC.MQCC_FAILED && mqex.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
					{
						// An empty queue, or the end of the browse, is the normal way the loop
						// ends.
						keepGoing = false;
					}
					else
					{
						// Any other failure is logged and the loop ends.
						keepGoing = false;
						log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
						log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                                Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                                MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
					}
				}
				
				// Checked after every pass, skipped positions included, so the run stops exactly
				// when the maxMessages-th put succeeds.
				if (maxMessages != 0)
				{
					if (maxMessages == processedCount)
					{
						keepGoing = false;
					}
				}

				// Since index starts at 1, index >= deliveryMode is always true when deliveryMode
				// is 1, so mode 1 on a non-default queue keeps doing syncpoint gets. Every other
				// case moves the browse cursor on. The options are assigned rather than added to,
				// so BROWSE_FIRST from the first read does not carry over.
				if (!settings.isDefaultQueue() && index >= deliveryMode && deliveryMode == 1)
				{
					gmo.options	= CMQC.MQGMO_FAIL_IF_QUIESCING + CMQC.MQGMO_SYNCPOINT;
				}
				else
				{
					gmo.options	= CMQC.MQGMO_FAIL_IF_QUIESCING + CMQC.MQGMO_BROWSE_NEXT;
				}
				
				if (highCommandLevel)
				{
					gmo.options += CMQC.MQGMO_PROPERTIES_FORCE_MQRFH2;
				}
				
				// Advances the position whether or not the message was put or skipped.
				index++;
			}
			
			// In the same-queue case the puts were made under syncpoint, so the copies become
			// visible to the queue only at this commit.
			if (backupQueueName.equals(settings.getQueueName()))
			{
				queueManager.commit();
			}
			log.info(deliveryName + " : MQMessageDeliverer : " + Messages.getString("popup.backedupmessagessaved") + " " + backupQueueName);
		}
		catch(MQException mqex)
		{
			// Catches failures outside the per-message loop, such as opening a queue, reading the
			// depth or the final commit; the run ends here.
			log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
			log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                    Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                    MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
		}
		finally
		{
			// Each close and the disconnect sit in their own try, so a failure in one still lets
			// the others run.
			try
			{
				if (queue != null)
				{
					queue.close();
				}
			}
			catch (MQException mqex)
			{
				log.error(deliveryName + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
				log.error(deliveryName + " : MQBackupQueue : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
						  Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
						  MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}
			
			try
			{
				if (backupQueue != null)
				{
					backupQueue.close();
				}
			}
			catch (MQException mqex)
			{
				log.error(deliveryName + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
				log.error(deliveryName + " : MQBackupQueue : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
						  Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
						  MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}
			
			try 
			{
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException mqex)
			{
				log.error(deliveryName + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
				log.error(deliveryName + " : MQBackupQueue : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
						  Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
						  MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}
		}
	}
	
	/**
	 * This method destructively gets the message under the browse cursor from the source queue.
	 * 
	 * @param queue		: MQQueue
	 * @return message	: MQMessage
	 */
	public MQMessage getNextMessage(MQQueue queue) throws MQException
	{
		// Removes the message the browse cursor of this same queue handle last stopped on, so it
		// must follow a browse on that handle.
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		// ACCEPT_TRUNCATED_MSG lets the removal complete even when the data does not fit whole; no
		// syncpoint option is set here.
		gmo.options	= CMQC.MQGMO_MSG_UNDER_CURSOR +
		              CMQC.MQGMO_ACCEPT_TRUNCATED_MSG + 
		              CMQC.MQGMO_FAIL_IF_QUIESCING;
		if (highCommandLevel)
		{
			gmo.options += CMQC.MQGMO_PROPERTIES_FORCE_MQRFH2;
		}
		
		MQMessage msg = new MQMessage();
		msg.correlationId = CMQC.MQCI_NONE;
		msg.messageId     = CMQC.MQMI_NONE;

		// Any MQException goes back to deliverBackedUpMessages and is handled by its per-message
		// catch.
		queue.get(msg, gmo);
		return msg;
	}
	
	/**
	 * This method puts a MQMessage to the backup queue and commits the transaction.
	 * 
	 * @param inputQueue 	: MQQueue - source queue used as context reference
	 * @param msg 			: MQMessage
	 * @param backupQueue 	: MQQueue - back up Queue
	 * @return true when the message was put, false when the put failed and was logged
	 */
	private boolean putMessage(MQQueue inputQueue, MQMessage msg, MQQueue backupQueue)
	{
		try 
		{
			// Options start from FAIL_IF_QUIESCING, then gain context and syncpoint flags
			// according to the queue settings.
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;
			
			// A browsed copy keeps the context of the original; the backup queue is opened with
			// SET_ALL_CONTEXT for it.
			if (settings.isDefaultQueue())
			{
				pmo.options += CMQC.MQPMO_SET_ALL_CONTEXT;
			}
			
			// Replaces the options entirely, so SET_ALL_CONTEXT is never combined with
			// PASS_ALL_CONTEXT. The context comes from the source handle, which was opened with
			// SAVE_ALL_CONTEXT in this mode.
			if (!settings.isDefaultQueue() && deliveryMode == 1)
			{		
				pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING + CMQC.MQPMO_PASS_ALL_CONTEXT;
				pmo.contextReference = inputQueue;
			}
			
			// A copy put back on its own queue stays out of the browse until the run commits;
			// else a copy of higher priority than the messages after it would be browsed again.
			if (backupQueueName.equals(settings.getQueueName()))
			{
				pmo.options |= CMQC.MQPMO_SYNCPOINT;
			}
			
			// Without conversion, the message as read is put unchanged.
			MQMessage sendMsg = msg;
			
			if (convertFormats)
			{
				if (MQConstants.MQFMT_DEAD_LETTER_HEADER.equals(msg.format) ||
					MQConstants.MQFMT_RF_HEADER.equals(msg.format) ||
					MQConstants.MQFMT_RF_HEADER_2.equals(msg.format) ||
					MQConstants.MQFMT_XMIT_Q_HEADER.equals(msg.format) ||
					MQConstants.MQFMT_IMS.equals(msg.format) ||
					MQConstants.MQFMT_CICS.equals(msg.format) ||
					"MQHSAP  ".equals(msg.format) ||
					"SMQBAD  ".equals(msg.format))
				{
					// convertMessage builds a copy whose body is the data after the header. The
					// branches below then set the copy's character set, encoding, format and, for
					// some formats, put application fields again from the matching header reader.
					MQMessage newMsg = convertMessage(msg);
					
					byte[] b = null; // set this by instantiating the corresponding class below
					
					if (MQConstants.MQFMT_DEAD_LETTER_HEADER.equals(msg.format))
					{
						DeadLetterHeader dlh = new DeadLetterHeader(msg);
						newMsg.characterSet = dlh.getCodedCharSetId();
						newMsg.encoding = dlh.getEncoding();
						newMsg.format = dlh.getFormat();
						newMsg.putApplicationName = dlh.getPutApplName();
						newMsg.putApplicationType = dlh.getPutApplType();
						b = dlh.getRawData();  
					}
					else if (MQConstants.MQFMT_RF_HEADER.equals(msg.format))
					{
						GenericHeaderReader ghr = new GenericHeaderReader(msg);
						newMsg.characterSet = ghr.getCodedCharSetId();
						newMsg.encoding = ghr.getEncoding();
						newMsg.format = ghr.getFormat();
						b = ghr.getPayload();  
					}
					else if (MQConstants.MQFMT_RF_HEADER_2.equals(msg.format))
					{
						Rfh2Message rfh = new Rfh2Message(msg);
						newMsg.characterSet = rfh.getRfhCodedCharSetId();
						newMsg.encoding = rfh.getRfhEncoding();
						newMsg.format = rfh.getRfhFormat();
						b = rfh.getPayload();
					}
					else if (MQConstants.MQFMT_XMIT_Q_HEADER.equals(msg.format))
					{
						MessageHeader mh = new MessageHeader(msg);
						newMsg.characterSet = mh.getCodedCharSetId();
						newMsg.encoding = mh.getEncoding();
						newMsg.format = mh.getFormat();
				    	newMsg.putApplicationName = mh.getPutApplicationName();
				    	newMsg.putApplicationType = mh.getPutApplicationType();
						b = mh.getBodyBytes();
					}
					else if (MQConstants.MQFMT_IMS.equals(msg.format))
					{
						ImsBridgeHeader ibh = new ImsBridgeHeader(msg);
						newMsg.characterSet = ibh.getCodedCharSetId();
						newMsg.encoding = ibh.getEncoding();
						newMsg.format = ibh.getFormat();
						b = ibh.getPayload();
					}
					else if (MQConstants.MQFMT_CICS.equals(msg.format))
					{
						TriggerHeader th = new TriggerHeader(msg);
						newMsg.characterSet = th.getCodedCharSetId();
						newMsg.encoding = th.getEncoding();
						newMsg.format = th.getFormat();
						b = th.getRawData();
					}
					else if ("MQHSAP  ".equals(msg.format))
					{
						SapHeaderReader sapHeader = new SapHeaderReader(msg);
						newMsg.characterSet = sapHeader.getCodedCharSetId();
						newMsg.encoding = sapHeader.getEncoding();
						newMsg.format = sapHeader.getFormat();
						b = sapHeader.getPayload();
					}
					else if ("SMQBAD  ".equals(msg.format))
					{
						EventMessageHeader emh = new EventMessageHeader(msg);
						newMsg.characterSet = emh.getCodedCharSetId();
						newMsg.encoding = emh.getEncoding();
						newMsg.format = emh.getFormat();
				    	newMsg.putApplicationName = emh.getPutApplName();
				    	newMsg.putApplicationType = emh.getPutApplType();
						b = emh.getMessageBytes();                  
					}
					
					sendMsg = newMsg;
				}
			}
	        // Puts with the options chosen above; the copy or the original goes out depending on
	        // convertFormats and the format.
	        backupQueue.put(sendMsg, pmo); 
	        // For a non-default queue, this commit also covers the syncpoint get of mode 1, so
	        // removal and backup take effect together. A default queue is not committed here; its
	        // same-queue syncpoint puts are committed at the end of deliverBackedUpMessages.
	        if (!settings.isDefaultQueue())
	        {
	        	// if the settings are not for the default queue, then commit the transaction
	        	queueManager.commit();
	        }
	        return true;
		}
		catch (IOException ioex)
		{
			// An IOException raised while reading the message data ends up here. Uncommitted work
			// is backed out for a non-default queue, and false is returned, which stops the
			// caller's loop.
			log.error(deliveryName + " : MQMessageDeliverer : " + ioex.getLocalizedMessage());
			try
			{
				if (!settings.isDefaultQueue())
				{
					queueManager.backout();
				}
			}
			catch (MQException mqex)
			{
				log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
				log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                        Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                        MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}			
		}
		catch (MQException mqex)
		{
			log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
			log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                    Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                    MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			try
			{
				if (!settings.isDefaultQueue())
				{
					queueManager.backout();
				}
			}
			catch (MQException ex)
			{
				log.error(deliveryName + " : MQMessageDeliverer : MQException: " + ex.getLocalizedMessage());
				log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + ex.completionCode + " " +
                        Messages.getString("pane.reasoncode")  + " = " + ex.reasonCode + " - " + 
                        MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
			}			
		}
		// Reached only after one of the catches, so the caller counts this message as not
		// delivered.
		return false;
	}
	
	/**
	 * Copy the message descriptor and the data (without the header when converting formats)
	 * of the supplied message 'message' into a new message. 
	 *  
	 * @param message 	: MQMessage
	 * @return			: MQMessage
	 */
	 private MQMessage convertMessage(MQMessage message)
	 {
		 // Builds a separate message so its body can differ from the source while the descriptor
		 // fields stay the same.
		 MQMessage fromMessage = message;
	    MQMessage newMQM      = new MQMessage();

	    try
		{
	    	byte[] b = null; // set this by instantiating the corresponding class below

	    	// Total data length. readFully below reads that many bytes from the current data
	    	// position, which is the start of the data right after a get.
	    	int messageLength = fromMessage.getMessageLength();
			
			// The descriptor fields are copied one by one; the body is written separately at the
			// end.
			newMQM.setVersion(fromMessage.getVersion());

			newMQM.accountingToken = fromMessage.accountingToken;
			newMQM.applicationIdData = fromMessage.applicationIdData;
			newMQM.applicationOriginData = fromMessage.applicationOriginData;
			newMQM.backoutCount = fromMessage.backoutCount;
			newMQM.characterSet = fromMessage.characterSet;
			newMQM.correlationId = fromMessage.correlationId;
			newMQM.encoding = fromMessage.encoding;
			newMQM.expiry = fromMessage.expiry;
			newMQM.feedback = fromMessage.feedback;
			newMQM.format = fromMessage.format;
			newMQM.groupId = fromMessage.groupId;
			newMQM.messageFlags = fromMessage.messageFlags;
			newMQM.messageId = fromMessage.messageId;
			newMQM.messageSequenceNumber = fromMessage.messageSequenceNumber;
			newMQM.messageType = fromMessage.messageType;
			newMQM.offset = fromMessage.offset;
			newMQM.originalLength = fromMessage.originalLength;
			newMQM.persistence = fromMessage.persistence;
			newMQM.priority = fromMessage.priority;
			newMQM.putApplicationName = fromMessage.putApplicationName;
			newMQM.putApplicationType = fromMessage.putApplicationType;
			newMQM.putDateTime = fromMessage.putDateTime;
			newMQM.replyToQueueManagerName = fromMessage.replyToQueueManagerName;
			newMQM.replyToQueueName = fromMessage.replyToQueueName;
			newMQM.report = fromMessage.report;
			newMQM.userId = fromMessage.userId;
			
			// For the listed header formats, the header's character set, encoding and format
			// describe the data after it, so the copy takes those and carries only that data. Any
			// other format is copied whole with the source's descriptor values.
			if (convertFormats)
			{
				if (MQConstants.MQFMT_DEAD_LETTER_HEADER.equals(fromMessage.format) ||
					MQConstants.MQFMT_RF_HEADER.equals(fromMessage.format) ||
					MQConstants.MQFMT_RF_HEADER_2.equals(fromMessage.format) ||
					MQConstants.MQFMT_XMIT_Q_HEADER.equals(fromMessage.format) ||
					MQConstants.MQFMT_IMS.equals(fromMessage.format) ||
					MQConstants.MQFMT_CICS.equals(fromMessage.format) ||
					"MQHSAP  ".equals(fromMessage.format) ||
					"SMQBAD  ".equals(fromMessage.format))
				{			
					// The dead-letter, transmission-queue and SMQBAD branches also take the put
					// application name and type carried inside the header; the other branches keep
					// the values copied above.
					if (MQConstants.MQFMT_DEAD_LETTER_HEADER.equals(fromMessage.format))
					{
						DeadLetterHeader dlh = new DeadLetterHeader(fromMessage);
						newMQM.characterSet = dlh.getCodedCharSetId();
						newMQM.encoding = dlh.getEncoding();
						newMQM.format = dlh.getFormat();
				    	newMQM.putApplicationName = dlh.getPutApplName();
				    	newMQM.putApplicationType = dlh.getPutApplType();
						b = dlh.getRawData();  
					}
					else if (MQConstants.MQFMT_RF_HEADER.equals(fromMessage.format))
					{
						GenericHeaderReader ghr = new GenericHeaderReader(fromMessage);
						newMQM.characterSet = ghr.getCodedCharSetId();
						newMQM.encoding = ghr.getEncoding();
						newMQM.format = ghr.getFormat();
						b = ghr.getPayload();
					}
					else if (MQConstants.MQFMT_RF_HEADER_2.equals(fromMessage.format))
					{
						Rfh2Message rfh = new Rfh2Message(fromMessage);
						newMQM.characterSet = rfh.getRfhCodedCharSetId();
						newMQM.encoding = rfh.getRfhEncoding();
						newMQM.format = rfh.getRfhFormat();
						b = rfh.getPayload();
					}
					else if (MQConstants.MQFMT_XMIT_Q_HEADER.equals(fromMessage.format))
					{
						MessageHeader mh = new MessageHeader(fromMessage);
						newMQM.characterSet = mh.getCodedCharSetId();
						newMQM.encoding = mh.getEncoding();
						newMQM.format = mh.getFormat();
				    	newMQM.putApplicationName = mh.getPutApplicationName();
				    	newMQM.putApplicationType = mh.getPutApplicationType();
						b = mh.getBodyBytes();
					}
					else if (MQConstants.MQFMT_IMS.equals(fromMessage.format))
					{
						ImsBridgeHeader ibh = new ImsBridgeHeader(fromMessage);
						newMQM.characterSet = ibh.getCodedCharSetId();
						newMQM.encoding = ibh.getEncoding();
						newMQM.format = ibh.getFormat();
						b = ibh.getPayload();
					}
					else if (MQConstants.MQFMT_CICS.equals(fromMessage.format))
					{
						TriggerHeader th = new TriggerHeader(fromMessage);
						newMQM.characterSet = th.getCodedCharSetId();
						newMQM.encoding = th.getEncoding();
						newMQM.format = th.getFormat();
						b = th.getRawData();
					}
					else if ("MQHSAP  ".equals(fromMessage.format))
					{
						SapHeaderReader sapHeader = new SapHeaderReader(fromMessage);
						newMQM.characterSet = sapHeader.getCodedCharSetId();
						newMQM.encoding = sapHeader.getEncoding();
						newMQM.format = sapHeader.getFormat();
						b = sapHeader.getPayload();
					}
					else if ("SMQBAD  ".equals(fromMessage.format))
					{
						EventMessageHeader emh = new EventMessageHeader(fromMessage);
						newMQM.characterSet = emh.getCodedCharSetId();
						newMQM.encoding = emh.getEncoding();
						newMQM.format = emh.getFormat();
				    	newMQM.putApplicationName = emh.getPutApplName();
				    	newMQM.putApplicationType = emh.getPutApplType();
						b = emh.getMessageBytes();                  
					}
				}
				else
				{
					// A format outside the list is copied byte for byte.
					b = new byte[messageLength];
					fromMessage.readFully(b);
				}
			}
			else
			{
				b = new byte[messageLength];
				fromMessage.readFully(b);
			}
			
			// Writes the chosen body to the new message, whose data starts empty.
			newMQM.write(b);
		}
		catch (IOException ioex)
		{
			// On a read failure, the error is logged and the transaction is backed out for a
			// non-default queue. newMQM is still returned, holding whatever was filled in before
			// the failure.
			log.error(deliveryName + " : MQMessageDeliverer : " + ioex.getLocalizedMessage());
			try
			{
				if (!settings.isDefaultQueue())
				{
					queueManager.backout();
				}
			}
			catch (MQException mqex)
			{
				log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
				log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                        Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                        MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}			
		}
	    catch (MQException mqex)
	    {
			log.error(deliveryName + " : MQMessageDeliverer : MQException: " + mqex.getLocalizedMessage());
			log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + mqex.completionCode + " " +
                    Messages.getString("pane.reasoncode")  + " = " + mqex.reasonCode + " - " + 
                    MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			try
			{
				if (!settings.isDefaultQueue())
				{
					queueManager.backout();
				}
			}
			catch (MQException ex)
			{
				log.error(deliveryName + " : MQMessageDeliverer : MQException: " + ex.getLocalizedMessage());
				log.error(deliveryName + " : MQMessageDeliverer : " + Messages.getString("pane.compcode")   + " = " + ex.completionCode + " " +
                        Messages.getString("pane.reasoncode")  + " = " + ex.reasonCode + " - " + 
                        MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
			}			
	    }
	     	    
	    // The caller puts this message as returned.
	    return newMQM;
	}
	
	/**
	 * This method will check the license key assigned to the running MQBT.
	 * The program exits when the license is not valid.
	 * 
	 * @return true when the license for the configured queue manager is valid, otherwise false
	 */
	private boolean checkLicense()
	{
		boolean retval = false;

		LicenseChecker lc    = new LicenseChecker();
		// Reads the queue manager name and default queue configured under deliveryName; these two
		// values choose the check below.
		PropertiesIni props = new PropertiesIni(deliveryName);
		// If either value is empty, only the trial check runs; otherwise the license is validated
		// against that queue manager and queue.
		if ("".equals(props.getQueueManagerName()) || "".equals(props.getDefaultQueue()))
		{
			// A failing trial check ends the JVM with exit code 0.
			if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class) == false)
			{
				retval = false;
			    System.exit(0);
			}
		}
		else
		{
			// Only the code 'G' returns true; any other code exits the JVM.
			char rc = lc.validateLicense("MQBT", props.getQueueManagerName(), props.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == rc)
			{
				return true;
			}
			
			retval = false;
		    System.exit(0);
		}
		
		// Reached only after a passing trial check, with retval still false.
		return retval;
	}


	/**
	 * This method returns the number of processed messages.
	 * 
	 * @return processCount	: int 
	 */
	public int getProcessedCount()
	{
		// Number of messages put to the backup queue during the latest run.
		return processedCount;
	}

}
