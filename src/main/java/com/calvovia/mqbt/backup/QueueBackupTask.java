package com.calvovia.mqbt.backup;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.header.DeadLetterHeader;
import com.calvovia.mqbt.header.EventMessageHeader;
import com.calvovia.mqbt.header.GenericHeaderReader;
import com.calvovia.mqbt.header.ImsBridgeHeader;
import com.calvovia.mqbt.header.MessageHeader;
import com.calvovia.mqbt.header.MessageStringReader;
import com.calvovia.mqbt.header.SapHeaderReader;
import com.calvovia.mqbt.header.TriggerHeader;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.BlockBuffer;
import com.calvovia.mqbt.util.EbcdicBlockBuffer;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

/**
 * QueueBackupTask reads the messages of a queue and prints them to the console.
 * 
 */
public class QueueBackupTask extends QueueManagerThread 
{
    // hex digits used for formatting
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private String  taskName     = null;
    private GetOptions settings  = null;
    private int     skipCount	 = 0;               // the number of messages to skip
    private int     maxMessages  = 0;               // the maximum message count to display
    private int     messageCount = 0;               // the count of messages displayed
    private boolean showDescriptor = false;
    private boolean hexMode      = false;
    private boolean ebcdicMode   = false;
    private boolean syncPoint    = false;

    /**
     * Constructor
	 * @param commProfile CommProfile Instance
	 * @param settings GetOptions instance
	 * @param skipCount int
	 * @param maxMessages int
	 * @param showDescriptor boolean
	 * @param hexMode boolean
	 * @param ebcdicMode boolean
	 * @param syncPoint boolean
	 * @param taskName String
	 */
	public QueueBackupTask(CommProfile commProfile, GetOptions settings, int skipCount, int maxMessages, 
						   boolean showDescriptor, boolean hexMode, boolean ebcdicMode, boolean syncPoint, String taskName)
    {
        super(commProfile);
        this.settings = settings;
        this.skipCount = skipCount;
        this.maxMessages = maxMessages;
        this.showDescriptor = showDescriptor;
        this.hexMode = hexMode;
        this.ebcdicMode = ebcdicMode;
        this.syncPoint = syncPoint;
        this.taskName = taskName;
    }

    /**
     * Read the messages of the selected queue and print them to the console.
     */ 
    public void backup()
    {
        MQQueue queue = null;
        MQGetMessageOptions gmo = null;
        int openOptions = MQConstants.MQOO_INPUT_SHARED |
        				  MQConstants.MQOO_BROWSE |
        				  MQConstants.MQOO_INQUIRE |
        				  MQConstants.MQOO_FAIL_IF_QUIESCING ;
        boolean anotherMessage = true;
        
        messageCount = 0;

        verifyLicense();
        
        try
        {
            if ( true == connect() ) 
            {
            	// open the queue used to get messages
            	queue = queueManager.accessQueue(settings.getQueueName(), openOptions, null, null, null); 
    
            	// define a MQGetMessageOptions instance to control how messages are obtained from the queue
            	gmo = new MQGetMessageOptions();
            	gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING;
    
            	// browse when only browsing or when messages must be skipped
            	if (settings.isDefaultQueue() || (skipCount != 1))
            	{
            		gmo.options = gmo.options | MQConstants.MQGMO_BROWSE_FIRST;
            	}
            	// check to see how message properties should be returned
            	if (highCommandLevel)
            	{
            		if (syncPoint)
            		{
            			gmo.options = gmo.options + MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2;
            		}
            		else
            		{
            			gmo.options = gmo.options + MQConstants.MQGMO_PROPERTIES_IN_HANDLE;            			
            		}
            	}
    
            	int i = 1;
            	while (anotherMessage)
            	{
            		// create a new message object to read-in the incoming messages
            		MQMessage message = new MQMessage ();
                
            		// assign the queue's defaults for MessageId and CorrelId to the message object used to get messages
            		message.messageId = MQConstants.MQMI_NONE;
            		message.correlationId = MQConstants.MQCI_NONE;

            		// read an incoming message
            		try
            		{
            			// read the message into the message object
            			queue.get (message, gmo);
	            		
            			if ((settings.isDefaultQueue() == false) && (i >= skipCount) && (skipCount != 1))
            			{
            				// remove the browsed message from the queue
            				message = getNextMessage(queue);
            			}
	            		
            			if ((i >= skipCount) && (message != null))
            			{
            				++messageCount;
            				// print the message to the console
            				displayMessage (message);
            			}
            		}
            		// handle the MQException
            		catch (MQException ex)
            		{
            			// check to see if we got a warning for a truncated message or a data conversion problem
            			if ((ex.completionCode == MQConstants.MQCC_WARNING) && (ex.reasonCode == MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED) ||
            					(ex.completionCode == MQConstants.MQCC_WARNING) && (ex.reasonCode == MQConstants.MQRC_FORMAT_ERROR) ||
            					(ex.completionCode == MQConstants.MQCC_WARNING) && (ex.reasonCode == MQConstants.MQRC_DBCS_ERROR))
            			{
            				try
            				{
     		                   if ((settings.isDefaultQueue() == false) && (i >= skipCount) && (skipCount != 1))
    		                   {
    		                	   // remove the browsed message from the queue
    		                	   message = getNextMessage(queue);
    		                   }
                    
            					if ((i >= skipCount) && (message != null))
                                {
                                	++messageCount;
                                    // print the message to the console
                            		displayMessage (message);
                                }
            				}
            				catch (java.lang.Exception exc)
            				{
         	            	   // write the exception info to the logger and console
         	            	   this.logger.error(taskName + " : MQReadMessages : " + exc.getLocalizedMessage());
            				}
            			}
            			// if the completion code is 2 & the reason code is 2033,
            			// then there are no messages left to read in the queue
            			else if ((ex.completionCode == MQConstants.MQCC_FAILED) && (ex.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE))
            			{
            				anotherMessage = false;
            			}
            			else
            			{
	                	    // write the exception info to the logger and console
	                	    this.logger.error(taskName + " : MQReadMessages : MQException: " + ex.getLocalizedMessage());
	                	    this.logger.error(taskName + " : MQReadMessages : " + Messages.getString("pane.compcode") + " = " + ex.completionCode + " " + Messages.getString("pane.reasoncode") + " = " + ex.reasonCode + " - " + MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
	                	    anotherMessage = false;
            			}
            		}
            		catch (java.lang.Exception exc2)
            		{
	            	   // write the exception info to the logger and console
	            	   this.logger.error(taskName + " : MQReadMessages : " + exc2.getLocalizedMessage());
            		}

            		// check to see if anotherMessage is still true
            		if (anotherMessage == true)
            		{
            			// check to see if our maxMessages is > 0
            			if (maxMessages != 0)
            			{
            				// check to see if the entered 'max message count' has been reached
            				if (maxMessages == messageCount)
            				{
            					// yes, we have reached the maximum # of messages 
            					// to return as requested by the user
            					anotherMessage = false;
            				}
            			}
            		}
                    
            		// remove the next message from the queue, or browse it
            		if ((settings.isDefaultQueue() == false) && (i >= skipCount) && (skipCount == 1))
            		{
            			gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING;
            		}
            		else
            		{
            			gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING |
        				  	   	      MQConstants.MQGMO_BROWSE_NEXT;
            		}
            		// check to see how message properties should be returned
            		if (highCommandLevel)
            		{
            			if (syncPoint)
            			{
               				gmo.options = gmo.options + MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2;
            			}
               			else
            			{
            				gmo.options = gmo.options + MQConstants.MQGMO_PROPERTIES_IN_HANDLE;            			
            			}
            		}
            		i++;
            	}             
            }            
        }
        catch (MQException ex)
        {
    	   // write the exception info to the logger and console
    	   this.logger.error(taskName + " : MQReadMessages : MQException: " + ex.getLocalizedMessage());
    	   this.logger.error(taskName + " : MQReadMessages : " + Messages.getString("pane.compcode") + " = " + ex.completionCode + " " + Messages.getString("pane.reasoncode") + " = " + ex.reasonCode + " - " + MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
        }
        finally
        {
            try
            {
                if (queue != null)
                {
                    queue.close();
                }
            }
            catch (MQException ex2)
            {
        	   this.logger.error(taskName + " : MQBackupQueue : MQException: " + ex2.getLocalizedMessage());
        	   this.logger.error(taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + ex2.completionCode + " " + Messages.getString("pane.reasoncode") + " = " + ex2.reasonCode + " - " + MQConstants.lookup(ex2.reasonCode, "MQRC_.*"));
            }
            
            try
            {   
                if (queueManager != null)
                {
                    queueManager.disconnect();
                }
            }
            catch (MQException ex2)
            {
        	   this.logger.error(taskName + " : MQBackupQueue : MQException: " + ex2.getLocalizedMessage());
        	   this.logger.error(taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + ex2.completionCode + " " + Messages.getString("pane.reasoncode") + " = " + ex2.reasonCode + " - " + MQConstants.lookup(ex2.reasonCode, "MQRC_.*"));
            }
        }        
    }

    /**
     * Read the message from the MQMessage.
     * @param message MQMessage
     * @return String
     */ 
    private String readMessageText(MQMessage message)
    {
        String msgText = "";

        try
        {
        	if (settings.isConvertText())
        	{
	            msgText = message.readStringOfByteLength(message.getMessageLength());
        	}
        	else
        	{
	            byte[] msgBytes = null;
	            msgBytes = new byte[message.getMessageLength()];
	            message.readFully(msgBytes);
	            msgText = new String(msgBytes);
        	}
        }
        catch (java.io.IOException ex)
        {
     	   // write the exception info to the logger and console
     	   this.logger.error(taskName + " : MQReadMessages : " + ex.getLocalizedMessage());
        }
        return msgText;        
    }

    private StringBuffer readMessageData(MQMessage message)
    {
    	StringBuffer msgText = new StringBuffer(0);

        try
        {
        	if (settings.isConvertText())
        	{
            	msgText.append (message.readStringOfByteLength(message.getMessageLength()));
        	}
        	else
        	{
	            byte[] msgBytes = null;
	            msgBytes = new byte[message.getMessageLength()];
	            message.readFully(msgBytes);

	            final int msgBytesLen = msgBytes.length;

            	msgText = new StringBuffer (msgBytesLen);
	            
	            for (int i = 0; i < msgBytesLen; i++)
                {
                    msgText.append ((char)msgBytes[i]);
                }
        	}
        }
        catch (java.io.IOException ex)
        {
     	   // write the exception info to the logger and console
     	   this.logger.error(taskName + " : MQReadMessages : " + ex.getLocalizedMessage());
        }
        return msgText;
    }

    /**
     * Get the message under the browse cursor, accepting a truncated message.
     * @param queue MQQueue
     * @return MQMessage
     */
    private MQMessage getNextMessage(MQQueue queue)
    {
        MQMessage message;

        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | 
        			  MQConstants.MQGMO_MSG_UNDER_CURSOR |
        			  MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG;
        
        if (highCommandLevel)
        {
        	gmo.options = gmo.options + MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2;
        }
        
        // create a new message object to read-in the incoming messages
        message = new MQMessage ();

        // assign the queue's defaults for MessageId and CorrelId 
        // to the message object used to get messages
        message.messageId = MQConstants.MQMI_NONE;
        message.correlationId = MQConstants.MQCI_NONE;

        try
        {
            queue.get (message, gmo);
        }
        catch (MQException ex)
        {
        	if ((ex.completionCode == MQConstants.MQCC_WARNING) && (ex.reasonCode == MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED) ||
        		((ex.completionCode == MQConstants.MQCC_FAILED) && (ex.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE))) // Truncated Message or No More Messages
        	{
        		// do nothing
        	}
        	else
        	{
         	   this.logger.error(taskName + " MQReadMessages: MQException: " + ex.getLocalizedMessage());
         	   this.logger.error(taskName + " MQReadMessages: " + Messages.getString("pane.compcode") + " = " + ex.completionCode + " " + Messages.getString("pane.reasoncode") + " = " + ex.reasonCode + " - " + MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
        	}
        	if (ex.completionCode == MQConstants.MQCC_FAILED)
        	{
        		message = null;
        	}
        }
        
        return message;
    }

    /**
     * Print the message to the console based on the format of the message 
     * @param message MQMessage
     * @return boolean always true
     */ 
    private boolean displayMessage(MQMessage message) throws java.io.IOException
    {
        boolean ret_value = true;
        
        System.out.println("------------------------------ " + Messages.getString("lbl.message") + " # " + messageCount + " ------------------------------");
        
        // show descriptor - if we should
        if (showDescriptor == true)
        {
            printMessageDescriptor(message);
        }        

        if (hexMode == true)
        {
        	printHexData(message);
        }
        else if (ebcdicMode == true)
        {
        	printEbcdicData(message);
        }
        else if ("MQDEAD  ".equals(message.format))
        {
            printDeadLetterHeader(message);
        }
        else if ("MQHRF   ".equals(message.format))
        {
            printRfHeader(message);
        }
        else if ("MQHRF2  ".equals(message.format))
        {
            printRfh2Header(message);
        }
        else if ("MQXMIT  ".equals(message.format))
        {
        	printTransmissionHeader(message);
        }
        else if ("MQIMS   ".equals(message.format))
        {
        	printImsHeader(message);
        }
        else if ("MQCICS  ".equals(message.format))
        {
        	printCicsHeader(message);
        }
        else if ("MQHSAP  ".equals(message.format))
        {
        	printHsapHeader(message);
        }
        else if ("SMQBAD  ".equals(message.format))
        {
            printBadHeader(message);
        }
        else
        {
            System.out.println(Messages.getString("tp.tabs.rawdata") + ":");
            System.out.println(readMessageText(message));
        }
        
        return ret_value;
    }

    /**
     * Print the message's descriptor data to the console
     * @param m MQMessage
     * 
     */
    private void printMessageDescriptor(MQMessage m)
    {
        System.out.println (Messages.getString("dialog.messagedescriptortitle") + ":");

        System.out.println ("*" + Messages.getString("tp.tabs.general") + ":");
        String filler = "  " + Messages.getString("lbl.version") + ": " + m.getVersion();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.messagetype") + " " + messageTypeName(m.messageType));
        filler = "  " + Messages.getString("tp.messagepriority") + " " + m.priority;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.messagepersistence") + " " + persistenceName(m.persistence));
        
        String temp = " ";
        java.text.SimpleDateFormat dFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
        if (m.putDateTime != null)
        {
        	temp = dFormat.format(m.putDateTime.getTime());
        }
        filler = "  " + Messages.getString("tp.putdate") + " " + temp;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.expiryinterval") + " " + m.expiry);

        temp = " ";
        java.text.SimpleDateFormat tFormat = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
        if (m.putDateTime != null)
        {
        	temp = tFormat.format(m.putDateTime.getTime());
        }
        filler = "  " + Messages.getString("tp.puttime") + " " + temp;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.backoutcount") + " " + m.backoutCount);
        
        filler = "  " + Messages.getString("tp.replytoq");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + m.replyToQueueName);
        
        filler = "  " + Messages.getString("tp.replytoqmgr");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + m.replyToQueueManagerName);
        
        System.out.println ("*" + Messages.getString("tp.tabs.report") + ":");

        filler = "  " + Messages.getString("tp.report") + " " + m.report;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.originallength") + " " + m.originalLength);
        System.out.println ("  " + Messages.getString("tp.feedbackcode") + " " + feedbackName(m.feedback));
        
        System.out.println ("*" + Messages.getString("tp.tabs.context") + ":");
        filler = "  " + Messages.getString("tp.userid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + m.userId + "'");
        
        filler = "  " + Messages.getString("tp.putappltype");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(m.putApplicationType));
        
        filler = "  " + Messages.getString("tp.putapplname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + m.putApplicationName + "'");
        
        filler = "  " + Messages.getString("tp.appliddata");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + m.applicationIdData + "'");
        
        filler = "  " + Messages.getString("tp.applorigindata");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + m.applicationOriginData + "'");
        
        filler = "  " + Messages.getString("tp.accountingtoken");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(m.accountingToken, 32) + "'");
        
        System.out.println ("*" + Messages.getString("tp.tabs.identifiers") + ":");
        filler = "  " + Messages.getString("tp.messageid") + ":";
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(m.messageId, 24) + "'");
        
        filler = "  " + Messages.getString("tp.correlid") + ":";
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(m.correlationId, 24) + "'");
        
        filler = "  " + Messages.getString("tp.groupid") + ":";
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(m.groupId, 24) + "'");
        
        System.out.println ("*" + Messages.getString("tp.tabs.segmentation") + ":");
        System.out.println ("  " + Messages.getString("tp.logicalsequencenumber") + " " + m.messageSequenceNumber);
        
        filler = "  " + Messages.getString("tp.offset") + " " + m.offset;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.messageflags") + " " + m.messageFlags);
        
        System.out.println ("*" + Messages.getString("tp.tabs.attributes") + ":");
        filler = "  " + Messages.getString("tp.format") + " " + m.format;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.messagedatalength") + " " + m.getTotalMessageLength());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + m.characterSet;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + m.encoding);        
        
        System.out.println ("");        
    }

    private void printHexData(MQMessage message)
    {
    	BlockBuffer bBuffer = new BlockBuffer (readMessageData(message));

    	System.out.println (Messages.getString("tp.tabs.hexdata") + ":");
	    final int bBufferCount = bBuffer.getBlockCount();
	    for (int i = 0; i < bBufferCount; i++)
	    {
	        byte[] buff = bBuffer.getBlock(i);
	        StringBuffer strRow = new StringBuffer();
	        StringBuffer charRow = new StringBuffer();
	        int buffLen = buff.length;
	        // loop thru buffer - row by row
	        for (int x = 0; x < buffLen; x++)
	        {
	        	strRow.append(formatCharHex((char) buff[x]) + " ");
	        	charRow.append(((char)buff[x]) > ' ' ? ((char)buff[x]) : ' ');
	        }
	        String str = strRow.toString();
	        str = StringUtil.padRight(str, " ", 48);

	        String strCharRow = charRow.toString();
	        strCharRow = StringUtil.padRight(strCharRow, " ", 16);

	        System.out.println ("  " + formatIntHex(i * 16) + "  " + str + " '" + strCharRow + "'");
	    }
    }
    
    private void printEbcdicData(MQMessage message)
    {
    	EbcdicBlockBuffer bBuffer = new EbcdicBlockBuffer (readMessageData(message));

    	System.out.println (Messages.getString("tp.tabs.ebcdicdata") + ":");
	    final int bBufferCount = bBuffer.getBlockCount();
	    for (int i = 0; i < bBufferCount; i++)
	    {
	        byte[] buff = bBuffer.getBlock(i);
	        StringBuffer strRow = new StringBuffer();
	        StringBuffer charRow = new StringBuffer();
	        final int buffLen = buff.length;
	        // loop thru buffer - row by row
	        for (int x = 0; x < buffLen; x++)
	        {
	        	strRow.append(formatCharHex((char) bBuffer.getByte(i, x)) + " ");
	        	charRow.append((char)buff[x]);
	        }
	        String str = strRow.toString();
	        str = StringUtil.padRight(str, " ", 48);

	        String strCharRow = charRow.toString();
	        strCharRow = StringUtil.padRight(strCharRow, " ", 16);

	        System.out.println ("  " + formatIntHex(i * 16) + "  " + str + " '" + strCharRow + "'");
	    }
    }
    
    private void printDeadLetterHeader(MQMessage message) throws java.io.IOException
    {
    	DeadLetterHeader dlh = new DeadLetterHeader (message);
    	
        System.out.println (Messages.getString("pane.mqdlhtitle") + ":");
        String name_value = " ";

        if (dlh.getReason() > 2000)
        {
        	name_value = MQConstants.lookup(dlh.getReason(), "MQRC_.*");
        }
        else if ((dlh.getReason() > 0) && (dlh.getReason() < 2000))
        {
        	name_value = MQConstants.lookup(dlh.getReason(), "MQFB_.*");
        }
        
        String filler = "  " + Messages.getString("pane.reasoncode") + " " + dlh.getReason();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.reasontext") + " " + name_value);
        
        filler = "  " + Messages.getString("pane.destqname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + dlh.getDestQueueName());
        
        filler = "  " + Messages.getString("pane.destqmgrname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + dlh.getDestQmgrName());
        
        filler = "  " + Messages.getString("pane.ccsid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(dlh.getCodedCharSetId()));
        
        filler = "  " + Messages.getString("tp.encoding");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(dlh.getEncoding()));
        
        filler = "  " + Messages.getString("pane.format");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + dlh.getFormat());
        
        filler = "  " + Messages.getString("pane.putappltype");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(dlh.getPutApplType()));
        
        filler = "  " + Messages.getString("pane.putapplname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + dlh.getPutApplName() + "'");
        
        String temp = " ";

        java.text.SimpleDateFormat dFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
        if (message.putDateTime != null)
        {
        	temp = dFormat.format(message.putDateTime.getTime());
        }
        
        filler = "  " + Messages.getString("pane.putdate");
        filler = StringUtil.padRight(filler, " ", 30);
        
        System.out.println (filler + " " + temp);

        temp = " ";
        java.text.SimpleDateFormat tFormat = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
        if (message.putDateTime != null)
        {
        	temp = tFormat.format(message.putDateTime.getTime());
        }
        
        filler = "  " + Messages.getString("pane.puttime");
        filler = StringUtil.padRight(filler, " ", 30);
        
        System.out.println (filler + " " + temp);
        
        System.out.println ();
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (dlh.getText());        
    }

    private void printTransmissionHeader(MQMessage message) throws java.io.IOException
    {
    	MessageHeader mh = new MessageHeader(message);
    	
        System.out.println (Messages.getString("pane.mqxqhtitle") + ":");
        String filler = "  " + Messages.getString("pane.remoteqname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + mh.getQueueName());

        filler = "  " + Messages.getString("pane.remoteqmgrname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + mh.getQueueManagerName());
        
        System.out.println (Messages.getString("dialog.messagedescriptortitle") + ":");
        filler = "  " + Messages.getString("pane.mqmd.structid") + " " + mh.getHeaderStructId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + mh.getHeaderVersion());

        System.out.println ("*" + Messages.getString("tp.tabs.general") + ":");
        System.out.println ("  " + Messages.getString("tp.messagetype") + " " + messageTypeName(mh.getMessageType()));
        
        filler = "  " + Messages.getString("tp.messagepriority") + " " + mh.getPriority();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.messagepersistence") + " " + persistenceName(mh.getPersistence()));
        
        String temp = mh.getPutDate();
        String temp2 = temp.substring(0, 4) + "-" + temp.substring(4, 6) + "-" + temp.substring(6);
        filler = "  " + Messages.getString("tp.putdate") + " " + temp2;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.expiryinterval") + " " + mh.getExpiry());

        temp = mh.getPutTime();
        temp2 = temp.substring(0, 2) + ":" + temp.substring(2, 4) + ":" + temp.substring(4, 6) + "." + temp.substring(6);
        filler = "  " + Messages.getString("tp.puttime") + " " + temp2;
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.backoutcount") + " " + mh.getBackoutCount());
        
        filler = "  " + Messages.getString("tp.replytoq");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + mh.getReplyToQueue());
        
        filler = "  " + Messages.getString("tp.replytoqmgr");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + mh.getReplyToQmgr());
        
        System.out.println ("*" + Messages.getString("tp.tabs.report") + ":");
        filler = "  " + Messages.getString("tp.report") + " " + mh.getReport();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler);
        System.out.println ("  " + Messages.getString("tp.feedbackcode") + " " + feedbackName(mh.getFeedback()));
        
        System.out.println ("*" + Messages.getString("tp.tabs.context") + ":");
        filler = "  " + Messages.getString("tp.userid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + mh.getUserId() + "'");
        
        filler = "  " + Messages.getString("tp.putappltype");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(mh.getPutApplicationType()));
        
        filler = "  " + Messages.getString("tp.putapplname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + mh.getPutApplicationName() + "'");
        
        filler = "  " + Messages.getString("tp.appliddata");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + mh.getApplicationIdData() + "'");
        
        filler = "  " + Messages.getString("tp.applorigindata");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + mh.getApplicationOriginData() + "'");
        
        filler = "  " + Messages.getString("tp.accountingtoken");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(mh.getAccountingToken(), 32) + "'");
        
        System.out.println ("*" + Messages.getString("tp.tabs.identifiers") + ":");
        filler = "  " + Messages.getString("tp.messageid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(mh.getMessageId(), 24) + "'");
        
        filler = "  " + Messages.getString("tp.correlid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " X'" + formatBytesHex(mh.getCorrelationId(), 24) + "'");
        
        System.out.println ("*" + Messages.getString("tp.tabs.attributes") + ":");
        filler = "  " + Messages.getString("tp.format") + " " + mh.getFormat();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler);
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + mh.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + mh.getEncoding());
        
        if (mh.getHeaderVersion() != 1)
        {        	
        	System.out.println ("*" + Messages.getString("dialog.messagedescriptortitle") + ": " + Messages.getString("lbl.version") + ": " + mh.getHeaderVersion());        	
            
        	filler = "  " + Messages.getString("tp.groupid");
            filler = StringUtil.padRight(filler, " ", 30);
        	System.out.println (filler + " X'" + formatBytesHex(mh.getGroupId(), 24) + "'");
            
        	System.out.println ("  " + Messages.getString("tp.logicalsequencenumber") + " " + mh.getSequenceNumber());
        
        	filler = "  " + Messages.getString("tp.offset") + " " + mh.getOffset();
            filler = StringUtil.padRight(filler, " ", 30);
        	System.out.println (filler + " " + Messages.getString("tp.messageflags") + " " + mh.getMessageFlags());
        
        	System.out.println ("  " + Messages.getString("tp.originallength") + " " + mh.getOriginalLength());        	
        }
        
        System.out.println ("");        
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (mh.getBody()); 
    }

    private void printRfHeader(MQMessage message) throws java.io.IOException
    {
    	GenericHeaderReader ghr = new GenericHeaderReader(message);

    	System.out.println (Messages.getString("pane.mqrfhtitle") + ":");
        String filler = "  " + Messages.getString("pane.mqmd.structid") + " " + ghr.getStructId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + ghr.getVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + ghr.getLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + ghr.getFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + ghr.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + ghr.getEncoding());
        
        System.out.println ("  " + Messages.getString("pane.flags") + " " + ghr.getFlags());
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (ghr.getPayloadText());       
    }
    
    private void printRfh2Header(MQMessage message) throws java.io.IOException
    {
    	MessageStringReader rhr = new MessageStringReader(message);

    	System.out.println (Messages.getString("pane.mqrfh2title") + ":");
        String filler = "  " + Messages.getString("pane.mqmd.structid") + " " + rhr.getStructId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + rhr.getVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + rhr.getLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + rhr.getFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + rhr.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + rhr.getEncoding());
        
        filler = "  " + Messages.getString("pane.namevalueccsid") + " " + rhr.getNameValueCcsid();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.flags") + " " + rhr.getFlags());
        
	    final int iTemp = rhr.getStringCount();
        if (iTemp > 1)
        {
	        for (int i = 0; i < iTemp - 1; i++)
	        {
	        	System.out.println (Messages.getString("lbl.folder") + ":");
	            System.out.println (rhr.getString(i));
	        }
        }
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (rhr.getString(iTemp - 1));
    }
    
    private void printImsHeader(MQMessage message) throws java.io.IOException
    {
    	ImsBridgeHeader ibh = new ImsBridgeHeader (message);
    	
    	System.out.println (Messages.getString("pane.mqiihtitle") + ":");
        String filler = "  " + Messages.getString("pane.mqmd.structid") + " " + ibh.getStructId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + ibh.getVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + ibh.getStructLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + ibh.getFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + ibh.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + ibh.getEncoding());
        
        filler = "  " + Messages.getString("pane.flags") + " " + ibh.getFlags();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.ltermoverride") + " " + ibh.getLtermName());
        
        filler = "  " + Messages.getString("pane.mfsmapname") + " " + ibh.getMfsMapName();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.replytoformat") + " " + ibh.getReplyToFormat());
        
        filler = "  " + Messages.getString("pane.authenticator") + " " + ibh.getAuthenticator();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.transtate") + " X'" + formatIntHex(ibh.getCommitMode()) + "'");
        
        filler = "  " + Messages.getString("pane.commitmode") + " X'" + formatIntHex(ibh.getSecurityScope()) + "'";
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.securityscope") + " X'" + formatIntHex(ibh.getResponseFlag()) + "'");
        
        System.out.println ("  "+ Messages.getString("pane.traninstanceid") + " X'" + formatBytesHex(ibh.getTransactionInstanceId().getBytes(), 16) + "'");
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (ibh.getPayloadText());
    }

    private void printCicsHeader(MQMessage message) throws java.io.IOException
    {
    	TriggerHeader th = new TriggerHeader(message);
    	
    	System.out.println (Messages.getString("pane.mqcihtitle") + ":");
        String filler = "  " + Messages.getString("pane.mqmd.structid") + " " + th.getStrucId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + th.getVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + th.getStrucLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + th.getFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + th.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + th.getEncoding());
        
        filler = "  " + Messages.getString("pane.flags") + " " + th.getFlags();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.returncode") + " " + th.getReturnCode());
        
        filler = "  " + Messages.getString("pane.compcode") + " " + th.getCompCode();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.reason") + ": " + th.getReason());
        
        filler = "  " + Messages.getString("pane.uowcontrol") + " " + th.getUowControl();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.getwaitinterval") + " " + th.getGetWaitInterval());
        
        filler = "  " + Messages.getString("pane.linktype") + " " + th.getLinkType();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.outputdatalength") + " " + th.getOutputDataLength());
        
        filler = "  " + Messages.getString("pane.facilitykeeptime") + " " + th.getFacilityKeepTime();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.adsdescriptor") + " " + th.getAdsDescriptor());
        
        filler = "  " + Messages.getString("pane.conversationaltask") + " " + th.getConversationalTask();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.taskendstatus") + " " + th.getTaskEndStatus());
        
        filler = "  " + Messages.getString("pane.function") + " " + th.getFunction();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.facility") + " X'" + formatBytesHex(th.getFacility(), 8) + "'");
        
        filler = "  " + Messages.getString("pane.abendcode") + " " + th.getAbendCode();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.authenticator") + " " + th.getAuthenticator());
        
        filler = "  " + Messages.getString("pane.replytoFormat") + " " + th.getReplyToFormat();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.remotesysid") + " " + th.getRemoteSysId());
        
        filler = "  " + Messages.getString("pane.remotetransid") + " " + th.getRemoteTransId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.transactionid") + " " + th.getTransactionId());
        
        filler = "  " + Messages.getString("pane.facilitylike") + " " + th.getFacilityLike();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.attentionid") + " " + th.getAttentionId());
        
        filler = "  " + Messages.getString("pane.startcode") + " " + th.getStartCode();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.cancelcode") + " " + th.getCancelCode());
        
        filler = "  " + Messages.getString("pane.nexttransactionid") + " " + th.getNextTransactionId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.cursorposition") + " " + th.getCursorPosition());
        
        filler = "  " + Messages.getString("pane.erroroffset") + " " + th.getErrorOffset();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.inputitem") + " " + th.getInputItem());
        
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (th.getText());
    }

    private void printHsapHeader(MQMessage message) throws java.io.IOException
    {
    	SapHeaderReader shr = new SapHeaderReader(message);

    	System.out.println (Messages.getString("pane.mqhsaptitle") + ":");
        String filler = "  " + Messages.getString("pane.mqmd.structid") + " " + shr.getStructId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + shr.getVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + shr.getStructLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + shr.getFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + shr.getCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + shr.getEncoding());
        
        filler = "  " + Messages.getString("pane.flags") + " " + shr.getFlags();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.client") + ": " + shr.getClient());
        
        filler = "  " + Messages.getString("pane.language") + ": " + shr.getLanguage();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.hostname") + ": " + shr.getHostName());
        
        filler = "  " + Messages.getString("tp.userid") + " " + shr.getUserId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.password") + ": " + shr.getPassword());
        
        filler = "  " + Messages.getString("pane.systemnumber") + ": " + shr.getSystemNumber();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler);

        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (shr.getPayloadText());
    }

    private void printBadHeader(MQMessage message) throws java.io.IOException
    {
    	EventMessageHeader emh = new EventMessageHeader (message);
    	
    	System.out.println (Messages.getString("pane.smqbad") + ":");
        String name_value = " ";

        if (emh.getReason() > 2000)
        {
        	name_value = MQConstants.lookup(emh.getReason(), "MQRC_.*");
        }
        else if ((emh.getReason() > 0) && (emh.getReason() < 2000))
        {
        	name_value = MQConstants.lookup(emh.getReason(), "MQFB_.*");
        }
        
        String filler = "  " + Messages.getString("pane.reasoncode") + " " + emh.getReason();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.reasontext") + " " + name_value);
        
        filler = "  " + Messages.getString("pane.errortype");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + emh.getErrorType());
        
        filler = "  " + Messages.getString("pane.ccsid");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(emh.getCodedCharSetId()));
        
        filler = "  " + Messages.getString("tp.encoding");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(emh.getEncoding()));
        
        filler = "  " + Messages.getString("pane.format");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + emh.getFormat());
        
        filler = "  " + Messages.getString("pane.putappltype");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + putAppTypeName(emh.getPutApplType()));
        
        filler = "  " + Messages.getString("pane.putapplname");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " '" + emh.getPutApplName() + "'");
        
        filler = "  " + Messages.getString("pane.putdate");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + emh.getPutDate());
        
        filler = "  " + Messages.getString("pane.puttime");
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + emh.getPutTime());
        
        System.out.println ();
        System.out.println (Messages.getString("pane.mqhsaptitle") + ":");
        filler = "  " + Messages.getString("pane.mqmd.structid") + " " + emh.getSapStrucId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.mqmd.version") + " " + emh.getSapVersion());
        
        filler = "  " + Messages.getString("pane.headerlength") + " " + emh.getSapStrucLength();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.format") + " " + emh.getSapFormat());
        
        filler = "  " + Messages.getString("pane.ccsid") + " " + emh.getSapCodedCharSetId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("tp.encoding") + " " + emh.getSapEncoding());
        
        filler = "  " + Messages.getString("pane.flags") + " " + emh.getSapFlags();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.client") + ": " + emh.getSapClient());
        
        filler = "  " + Messages.getString("pane.language") + ": " + emh.getSapLanguage();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.hostname") + ": " + emh.getSapHostName());
        
        filler = "  " + Messages.getString("tp.userid") + " " + emh.getSapUserId();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler + " " + Messages.getString("pane.password") + ": " + emh.getSapPassword());
        
        filler = "  " + Messages.getString("pane.systemnumber") + ": " + emh.getSapSystemNumber();
        filler = StringUtil.padRight(filler, " ", 30);
        System.out.println (filler);
        
        System.out.println ();
        System.out.println (Messages.getString("tp.tabs.rawdata") + ":");
        System.out.println (emh.getMessageText());        
    }

    private String formatIntHex (int value)
    {
        return formatByteHex((value & 0xFF000000) >> 24) + formatByteHex((value & 0x00FF0000) >> 16) + formatByteHex((value & 0x0000FF00) >>  8) + formatByteHex((value & 0x000000FF));
    }

    private String formatByteHex (int value)
    {
        return QueueBackupTask.HEX_DIGITS.charAt((value & 0xF0) >> 4) + "" + QueueBackupTask.HEX_DIGITS.charAt(value & 0x0F);
    }

    private String formatBytesHex (byte[] bBuff, int length)
    {
        StringBuffer strHex = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            strHex.append(formatCharHex((char) bBuff[i]));
        }
        return (strHex.toString());
    }

    private String formatCharHex (char c)
    {
        return QueueBackupTask.HEX_DIGITS.charAt((c & 0xF0) >> 4) + "" + QueueBackupTask.HEX_DIGITS.charAt(c & 0x0F);
    }

    private String messageTypeName(int mt)
    {
        String name_value = mt + "";   // just in case didn't find it below
        
        if (mt == MQConstants.MQMT_DATAGRAM) 
        {
            name_value = "MQMT_DATAGRAM";
        }
        else if (mt == MQConstants.MQMT_REQUEST) 
        {
            name_value = "MQMT_REQUEST";
        }
        else if (mt == MQConstants.MQMT_REPLY)
        {
            name_value = "MQMT_REPLY";
        }
        else if (mt == MQConstants.MQMT_REPORT)
        {
            name_value = "MQMT_REPORT";
        }
        else if (mt == MQConstants.MQMT_MQE_FIELDS_FROM_MQE)
        {
            name_value = "MQMT_MQE_FIELDS_FROM_MQE";
        }
        else if (mt == MQConstants.MQMT_MQE_FIELDS)
        {
            name_value = "MQMT_MQE_FIELDS";
        }
        else if (mt == MQConstants.MQMT_SYSTEM_LAST)
        {
            name_value = "MQMT_SYSTEM_LAST";
        }
        else if (mt == MQConstants.MQMT_APPL_FIRST)
        {
            name_value = "MQMT_APPL_FIRST";
        }
        else if (mt == MQConstants.MQMT_APPL_LAST)
        {
            name_value = "MQMT_APPL_LAST";
        }        
        return name_value;
    }

    private String persistenceName(int ps)
    {
    	String name_value = "MQPER_PERSISTENCE_AS_Q_DEF";
    	
    	if (ps == MQConstants.MQPER_PERSISTENT)
        {
            name_value = "MQPER_PERSISTENT";
        }
        else if (ps == MQConstants.MQPER_NOT_PERSISTENT)
        {
            name_value = "MQPER_NOT_PERSISTENT";
        }        
        return name_value;
    }

    private String feedbackName(int fb)
    {
    	String name_value = fb + "";
    	
        if (fb == MQConstants.MQFB_NONE) 
        {
            name_value = "MQFB_NONE";
        }
        else if (fb == MQConstants.MQFB_SYSTEM_FIRST)
        {
            name_value = "MQFB_SYSTEM_FIRST";
        }
        else if (fb == MQConstants.MQFB_QUIT)
        {
            name_value = "MQFB_QUIT";
        }
        else if (fb == MQConstants.MQFB_EXPIRATION)
        {
            name_value = "MQFB_EXPIRATION";
        }
        else if (fb == MQConstants.MQFB_COA)
        {
            name_value = "MQFB_COA";
        }
        else if (fb == MQConstants.MQFB_COD)
        {
            name_value = "MQFB_COD";
        }
        else if (fb == MQConstants.MQFB_CHANNEL_COMPLETED)
        {
            name_value = "MQFB_CHANNEL_COMPLETED";
        }
        else if (fb == MQConstants.MQFB_CHANNEL_FAIL_RETRY)
        {
            name_value = "MQFB_CHANNEL_FAIL_RETRY";
        }
        else if (fb == MQConstants.MQFB_CHANNEL_FAIL)
        {
            name_value = "MQFB_CHANNEL_FAIL";
        }
        else if (fb == MQConstants.MQFB_APPL_CANNOT_BE_STARTED)
        {
            name_value = "MQFB_APPL_CANNOT_BE_STARTED";
        }
        else if (fb == MQConstants.MQFB_TM_ERROR)
        {
            name_value = "MQFB_TM_ERROR";
        }
        else if (fb == MQConstants.MQFB_APPL_TYPE_ERROR)
        {
            name_value = "MQFB_APPL_TYPE_ERROR";
        }
        else if (fb == MQConstants.MQFB_STOPPED_BY_MSG_EXIT)
        {
            name_value = "MQFB_STOPPED_BY_MSG_EXIT";
        }
        else if (fb == MQConstants.MQFB_XMIT_Q_MSG_ERROR)
        {
            name_value = "MQFB_XMIT_Q_MSG_ERROR";
        }
        else if (fb == MQConstants.MQFB_PAN)
        {
            name_value = "MQFB_PAN";
        }
        else if (fb == MQConstants.MQFB_NAN)
        {
            name_value = "MQFB_NAN";
        }
        else if (fb == MQConstants.MQFB_STOPPED_BY_CHAD_EXIT)
        {
            name_value = "MQFB_STOPPED_BY_CHAD_EXIT";
        }
        else if (fb == MQConstants.MQFB_STOPPED_BY_PUBSUB_EXIT)
        {
            name_value = "MQFB_STOPPED_BY_PUBSUB_EXIT";
        }
        else if (fb == MQConstants.MQFB_NOT_A_REPOSITORY_MSG)
        {
            name_value = "MQFB_NOT_A_REPOSITORY_MSG";
        }
        else if (fb == MQConstants.MQFB_BIND_OPEN_CLUSRCVR_DEL)
        {
            name_value = "MQFB_BIND_OPEN_CLUSRCVR_DEL";
        }
        else if (fb == MQConstants.MQFB_DATA_LENGTH_ZERO)
        {
            name_value = "MQFB_DATA_LENGTH_ZERO";
        }
        else if (fb == MQConstants.MQFB_DATA_LENGTH_NEGATIVE)
        {
            name_value = "MQFB_DATA_LENGTH_NEGATIVE";
        }
        else if (fb == MQConstants.MQFB_DATA_LENGTH_TOO_BIG)
        {
            name_value = "MQFB_DATA_LENGTH_TOO_BIG";
        }
        else if (fb == MQConstants.MQFB_BUFFER_OVERFLOW)
        {
            name_value = "MQFB_BUFFER_OVERFLOW";
        }
        else if (fb == MQConstants.MQFB_LENGTH_OFF_BY_ONE)
        {
            name_value = "MQFB_LENGTH_OFF_BY_ONE";
        }
        else if (fb == MQConstants.MQFB_IIH_ERROR)
        {
            name_value = "MQFB_IIH_ERROR";
        }
        else if (fb == MQConstants.MQFB_NOT_AUTHORIZED_FOR_IMS)
        {
            name_value = "MQFB_NOT_AUTHORIZED_FOR_IMS";
        }
        else if (fb == MQConstants.MQFB_IMS_ERROR)
        {
            name_value = "MQFB_IMS_ERROR";
        }
        else if (fb == MQConstants.MQFB_IMS_FIRST)
        {
            name_value = "MQFB_IMS_FIRST";
        }
        else if (fb == MQConstants.MQFB_IMS_LAST)
        {
            name_value = "MQFB_IMS_LAST";
        }
        else if (fb == MQConstants.MQFB_CICS_INTERNAL_ERROR)
        {
            name_value = "MQFB_CICS_INTERNAL_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_NOT_AUTHORIZED)
        {
            name_value = "MQFB_CICS_NOT_AUTHORIZED";
        }
        else if (fb == MQConstants.MQFB_CICS_BRIDGE_FAILURE)
        {
            name_value = "MQFB_CICS_BRIDGE_FAILURE";
        }
        else if (fb == MQConstants.MQFB_CICS_CORREL_ID_ERROR)
        {
            name_value = "MQFB_CICS_CORREL_ID_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_CCSID_ERROR)
        {
            name_value = "MQFB_CICS_CCSID_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_ENCODING_ERROR)
        {
            name_value = "MQFB_CICS_ENCODING_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_CIH_ERROR)
        {
            name_value = "MQFB_CICS_CIH_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_UOW_ERROR)
        {
            name_value = "MQFB_CICS_UOW_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_COMMAREA_ERROR)
        {
            name_value = "MQFB_CICS_COMMAREA_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_APPL_NOT_STARTED)
        {
            name_value = "MQFB_CICS_APPL_NOT_STARTED";
        }
        else if (fb == MQConstants.MQFB_CICS_APPL_ABENDED)
        {
            name_value = "MQFB_CICS_APPL_ABENDED";
        }
        else if (fb == MQConstants.MQFB_CICS_DLQ_ERROR)
        {
            name_value = "MQFB_CICS_DLQ_ERROR";
        }
        else if (fb == MQConstants.MQFB_CICS_UOW_BACKED_OUT)
        {
            name_value = "MQFB_CICS_UOW_BACKED_OUT";
        }
        else if (fb == MQConstants.MQFB_SYSTEM_LAST)
        {
            name_value = "MQFB_SYSTEM_LAST";
        }
        else if (fb == MQConstants.MQFB_APPL_FIRST)
        {
            name_value = "MQFB_APPL_FIRST";
        }
        else if (fb == MQConstants.MQFB_APPL_LAST)
        {
            name_value = "MQFB_APPL_LAST";
        }        
        return name_value;
    }

    private String putAppTypeName(int pat)
    {
    	String name_value = pat + "";
    	
        if (pat == MQConstants.MQAT_NO_CONTEXT)  
        {
            name_value = "MQAT_NO_CONTEXT";
        }
        else if (pat == MQConstants.MQAT_CICS) 
        {
            name_value = "MQAT_CICS";
        }
        else if (pat == MQConstants.MQAT_OS390) 
        {
            name_value = "MQAT_OS390";
        }
        else if (pat == MQConstants.MQAT_IMS) 
        {
            name_value = "MQAT_IMS";
        }
        else if (pat == MQConstants.MQAT_OS2) 
        {
            name_value = "MQAT_OS2";
        }
        else if (pat == MQConstants.MQAT_DOS) 
        {
            name_value = "MQAT_DOS";
        }
        else if (pat == MQConstants.MQAT_UNIX) 
        {
            name_value = "MQAT_UNIX";
        }
        else if (pat == MQConstants.MQAT_QMGR) 
        {
            name_value = "MQAT_QMGR";
        }
        else if (pat == MQConstants.MQAT_OS400) 
        {
            name_value = "MQAT_OS400";
        }
        else if (pat == MQConstants.MQAT_WINDOWS) 
        {
            name_value = "MQAT_WINDOWS";
        }
        else if (pat == MQConstants.MQAT_CICS_VSE) 
        {
            name_value = "MQAT_CICS_VSE";
        }
        else if (pat == MQConstants.MQAT_WINDOWS_NT) 
        {
            name_value = "MQAT_WINDOWS_NT";
        }
        else if (pat == MQConstants.MQAT_VMS) 
        {
            name_value = "MQAT_VMS";
        }
        else if (pat == MQConstants.MQAT_NSK) 
        {
            name_value = "MQAT_NSK";
        }
        else if (pat == MQConstants.MQAT_VOS) 
        {
            name_value = "MQAT_VOS";
        }
        else if (pat == MQConstants.MQAT_IMS_BRIDGE) 
        {
            name_value = "MQAT_IMS_BRIDGE";
        }
        else if (pat == MQConstants.MQAT_XCF) 
        {
            name_value = "MQAT_XCF";
        }
        else if (pat == MQConstants.MQAT_CICS_BRIDGE) 
        {
            name_value = "MQAT_CICS_BRIDGE";
        }
        else if (pat == MQConstants.MQAT_NOTES_AGENT) 
        {
            name_value = "MQAT_NOTES_AGENT";
        }
        else if (pat == MQConstants.MQAT_USER) 
        {
        	name_value = "MQAT_USER";
        }
        else if (pat == MQConstants.MQAT_BROKER) 
        {
        	name_value = "MQAT_BROKER";
        }
        else if (pat == MQConstants.MQAT_JAVA) 
        {
        	name_value = "MQAT_JAVA";
        }
        else if (pat == MQConstants.MQAT_DQM) 
        {
        	name_value = "MQAT_DQM";
        }
        else if (pat == MQConstants.MQAT_CHANNEL_INITIATOR) 
        {
        	name_value = "MQAT_CHANNEL_INITIATOR";
        }
        else if (pat == MQConstants.MQAT_DEFAULT) 
        { 
        	name_value = "MQAT_DEFAULT";
        }
        else if (pat == MQConstants.MQAT_USER_FIRST) 
        {
            name_value = "MQAT_USER_FIRST";
        }
        else if (pat == MQConstants.MQAT_USER_LAST) 
        {
        	name_value = "MQAT_USER_LAST";
        }
        else if (pat == MQConstants.MQAT_UNKNOWN) 
        {
            name_value = "MQAT_UNKNOWN";
        }        
        return name_value;
    }
    
    /**
     * Verify there is a valid license key; exits the program if there is none.
     * @return boolean true if a registered license key was validated
     */   
    private boolean verifyLicense()
    {
    	boolean retValue = false;

    	int succeeded = '\u0000';
    	
		// Get the license key
		LicenseChecker lc = new LicenseChecker();
		
		PropertiesIni props = new PropertiesIni(taskName);
		if (("".equals(props.getQueueManagerName())) || ("".equals(props.getDefaultQueue())))
		{
			if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
			{
				succeeded = 'G';
			}
			else
			{
				succeeded = '\000';
				System.exit(succeeded);
			}
		}
		else
		{
			succeeded = lc.validateLicense("MQBT", props.getQueueManagerName(), props.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			
			if (succeeded == 'G')
			{
				retValue = true;
			}
			else
			{
				succeeded = '\000';
				System.exit(succeeded);
			}
		}
		
		return retValue;
    }

	public int getCount()
	{
		return messageCount;
	}
}
