/*
 * Drains messages from a topic subscription on an IBM MQ queue manager and prints each one to
 * standard output, optionally with its message descriptor or as a hex or EBCDIC dump. readMessages
 * checks the license, connects through the inherited QueueManagerThread, opens the topic as a
 * subscription and loops on waiting gets. Each accepted message goes to printMessage, which picks
 * one renderer by the display flags and then by the eight-character MQMD format name. The
 * renderers share the hex helpers and the constant-to-name lookups at the end, and every label
 * comes from the inherited resourceBundle. messageCount is reset per run, numbers the printed
 * messages and is read back through getMessageCount.
 */
package com.calvovia.mqbt.reader;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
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
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * Runs one read pass per readMessages call; the constructor only stores options, while the
 * connection, topic handle and counters are used only during that call. queueManager,
 * highCommandLevel, resourceBundle and connect come from QueueManagerThread, so connect must
 * succeed before any of the MQ objects are touched.
 */
public class QueueMessageReader extends QueueManagerThread {

    /**
     * Nibble lookup table for every hex helper below: a value from 0 to 15 indexes straight to its
     * digit, so 0xA gives 'A' and 0xF gives 'F'.
     */
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Supplies the topic string to subscribe to and isTextMessage, which decides whether bodies
     * are decoded by MQ or read as raw bytes.
     */
    private ConnectionSettings settings = null;
    /**
     * Messages whose 1-based arrival index is below this value are received and discarded without
     * printing; 0 and 1 both print from the first message, and 3 drops the first two.
     */
    private int skipCount = 0;
    /**
     * Stop after this many printed messages; 0 means no limit, because the loop only compares when
     * the value is non-zero. Skipped messages do not count toward it.
     */
    private int maxMessages = 0;
    /**
     * Count of messages handed to printMessage in the current run. It is increased before printing
     * so the banner shows 1, 2, 3 and so on, and it is reset each time readMessages starts.
     */
    private int messageCount = 0;
    private boolean showDescriptor = false;
    /**
     * The hex dump is tested first in printMessage, so it wins over the EBCDIC dump and over every
     * format-specific header view.
     */
    private boolean showHexData = false;
    /**
     * Used only when the hex flag is off; when set it also replaces the format-specific header
     * views with a plain EBCDIC dump.
     */
    private boolean showEbcdicData = false;
    /**
     * Logs under the MQBT class's logger rather than one named after this class.
     */
    private Logger logger = Logger.getLogger(MQBT.class);
    /**
     * Prefix on every log line written here, and the key passed to PropertiesIni when checkLicense
     * loads its settings.
     */
    private String label = null;

    /**
     * Only stores the arguments, mapping displayHeader to showDescriptor and propertiesFileLabel
     * to label; no connection or license check happens until readMessages runs.
     */
    public QueueMessageReader(CommProfile profile,
                              ConnectionSettings connectionSettings, 
                              int skipCount,
                              int maxMessages,
                              boolean displayHeader,
                              boolean displayHex,
                              boolean displayEbcdic,
                              String propertiesFileLabel) {
        super(profile);

        this.settings = connectionSettings;
        this.skipCount = skipCount;
        this.maxMessages = maxMessages;
        this.showDescriptor = displayHeader;
        this.showHexData = displayHex;
        this.showEbcdicData = displayEbcdic;
        this.label = propertiesFileLabel;
    }
    
    /**
     * Runs one complete pass and returns when the subscription stays empty for a full wait, when
     * maxMessages printed messages are reached, or when a get fails outright. Everything opened
     * here is released in the finally block, which also runs when connect reports failure or the
     * open throws.
     */
    public void readMessages()
    {    	
    	MQTopic 				reader = null;
        MQGetMessageOptions gmo;
        MQMessage               rcvMessage;
        int						openOptions;
        boolean					keepProcessing = true;
        
    	// Reset so that getMessageCount reflects only this run when the same object is used more
    	// than once.
    	messageCount = 0;
        
		// May end the whole JVM through System.exit before any connection is made; see
		// checkLicense for which settings lead to which check.
		checkLicense();

		try
		{
			try 
			{
				// An early return here still passes through the finally block, which disconnects
				// queueManager if connect had already set it.
				if (connect() == false)
				{
					return;
				}

				// Stays null unless the settings hold a non-empty topic string, so accessTopic
				// never receives an empty string.
				String topic = null;

				if (settings.getTopicString() != null && !"".equals(settings.getTopicString()))
				{
					topic = settings.getTopicString();
				}

				// Fail-if-quiescing makes the open fail while the queue manager is shutting down
				// instead of holding it up; shared input and inquire are requested together in one
				// bit mask.
				openOptions = CMQC.MQOO_INQUIRE |
					CMQC.MQOO_FAIL_IF_QUIESCING |
					CMQC.MQOO_INPUT_SHARED;

				// Opened as a subscription, so each get below removes the next message delivered
				// to that subscription; the null second argument leaves the topic object name
				// unset.
				reader = queueManager.accessTopic(topic, null,
					CMQC.MQTOPIC_OPEN_AS_SUBSCRIPTION,
					openOptions);

				rcvMessage = null;
				// 1-based arrival counter compared with skipCount. It advances on every pass of
				// the loop, even when the get threw, so a failed get also uses up an index.
				int currentMessageIndex = 1;

				while (keepProcessing)
				{
					// A new MQMessage on each pass, so no body, descriptor field or read position
					// carries over from the previous message.
					rcvMessage = new MQMessage();
		            // MQCI_NONE and MQMI_NONE clear both ids so the get takes the next available
		            // message instead of matching a particular correlation or message id.
		            rcvMessage.correlationId = CMQC.MQCI_NONE;
		            rcvMessage.messageId = CMQC.MQMI_NONE;

		            // Options are rebuilt every pass, which is what keeps the += below from adding
		            // the properties flag twice.
		            gmo = new MQGetMessageOptions();
		            gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING;
		            // Each get waits up to 30 000 ms; MQRC_NO_MSG_AVAILABLE after that wait is the
		            // normal way the loop ends.
		            gmo.waitInterval = 30 * 1000; // 30 seconds
					
		    		// With a high command level, properties are returned in a message handle
		    		// rather than as an MQRFH2 header in the body. The += behaves as a bitwise OR
		    		// only because the options were just set without this flag.
		    		if (highCommandLevel)
		    		{
			            gmo.options += CMQC.MQGMO_PROPERTIES_IN_HANDLE;
		    		}
					
					try
					{
						// Removes the message from the subscription whether or not it is printed,
						// so skipped messages are gone once the run ends.
						reader.get(rcvMessage, gmo);

						// messages before the skip count are consumed but not printed
			            if (currentMessageIndex >= skipCount)
			            {
			                messageCount++;
			            	// printMessage prints messageCount in its banner, which is why the
			            	// count is increased first.
			            	printMessage(rcvMessage);
			            }
					}
					catch (MQException mqex)
					{
						// These three warning reasons still hand back a message (left unconverted,
						// cut to the buffer, or with DBCS conversion problems), so it is printed
						// exactly as a clean get would be, with the same skip rule.
						if ((mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_FORMAT_ERROR) ||
				    		(mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED) || 
				    		(mqex.completionCode == CMQC.MQCC_WARNING && mqex.reasonCode == CMQC.MQRC_DBCS_ERROR))
						{
				            try
				            {
				                if (currentMessageIndex >= skipCount)
				                {
				                    messageCount++;
					            	printMessage(rcvMessage);		                	
				                }
				            }
				            catch (Exception ex)
				            {
			            		// A printing failure for a warned message is logged and the loop
			            		// carries on with the next get; messageCount already includes that
			            		// message.
			            		logger.error(label + " : MQReadMessages : " + ex.getLocalizedMessage());
				            }
						}
				    	else if (mqex.completionCode == CMQC.MQCC_FAILED && mqex.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
				    	{
				    		keepProcessing = false;
				    	}
				    	else
				    	{
		    				// Any other MQ error is logged. A failed get ends the loop, since later
		    				// gets would fail the same way; a warning goes on with the next get.
		    				if (mqex.completionCode == CMQC.MQCC_FAILED)
		    				{
		    					keepProcessing = false;
		    				}
		    				logger.error(label + " : MQReadMessages : MQException: " + mqex.getLocalizedMessage());
		    				// Logs the numeric completion and reason codes plus the symbolic
		    				// reason name that MQConstants.lookup finds among the MQRC_ constants.
		    				logger.error(label + " : MQReadMessages : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
		    						resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + 
		    						MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));                	   						
				    	}
					}
					catch (Exception e)
					{
			            // Non-MQ errors, such as an IOException or runtime exception from a
			            // renderer, are logged and the loop goes on with the next get.
			            logger.error(label + " : MQReadMessages : " + e.getLocalizedMessage());                
					}
					// Checked after every pass, failed ones included. With maxMessages 5 and
					// skipCount 3 and every get succeeding, indexes 1 and 2 are dropped, 3 to 7
					// are printed as messages 1 to 5, and the loop ends after the seventh get.
					if (maxMessages != 0 && maxMessages == messageCount)
					{
						keepProcessing = false;
					}

					currentMessageIndex++;            	
				}
			}
			catch (MQException e)
			{
				// Reached, for example, when opening the topic throws; no message is read in that
				// case and the finally block still runs.
				logger.error(label + " : MQReadMessages : MQException: " + e.getLocalizedMessage());
				logger.error(label + " : MQReadMessages : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " +
		    						resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + 
		    						MQConstants.lookup(e.reasonCode, "MQRC_.*"));                	
			}
		}
		finally
		{
			try
			{
				// The topic is closed before disconnecting, and each step has its own try, so a
				// failed close still lets the disconnect run.
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (MQException mqex)
			{
				// Close and disconnect failures are logged but not rethrown, so readMessages never
				// passes an MQException to its caller.
				logger.error(label + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
				logger.error(label + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
    						resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + 
    						MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));                	
			}

			try
			{
				// queueManager is only non-null once connect has set it; otherwise there is
				// nothing to disconnect.
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException mqex)
			{
				logger.error(label + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
				logger.error(label + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
    						resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + 
    						MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));                	
			}
		}
    }

    /**
     * Reads the whole body as one String for the plain-text view. Text messages are decoded by
     * readStringOfByteLength using the message's character set, while other messages are read as
     * raw bytes and decoded afterwards. On IOException it logs and returns the empty string it
     * started with.
     */
    private String readMessageText(MQMessage message)
    {
    	String result = "";
        
        try
        {
        	if (settings.isTextMessage())
        	{
        		result = message.readStringOfByteLength(message.getMessageLength());
        	}
        	else
        	{
        		byte[] byteBuf = new byte[message.getMessageLength()];
        		message.readFully(byteBuf);
        		
        		// new String without a charset uses the JVM's default charset, so the same bytes
        		// can print differently on another machine.
        		result = new String(byteBuf);
        	}
        }
        catch (IOException e)
        {
        	logger.error(label + " : MQReadMessages : " + e.getLocalizedMessage());
        }
        
        return result;
    }

    /**
     * Builds a buffer for the two dump views. Binary bodies are turned into one char per byte with
     * no charset, so the buffer length equals the byte count; on IOException the result is an
     * empty buffer.
     */
    private StringBuffer readMessageBuffer(MQMessage message)
    {
    	StringBuffer buffer = new StringBuffer (0);
        
        try
        {
        	if (settings.isTextMessage())
        	{
        		// Text bodies are decoded first, so a character spanning several bytes becomes one
        		// buffer entry and the dump no longer shows one entry per byte.
        		buffer.append(message.readStringOfByteLength(message.getMessageLength()));
        	}
        	else
        	{
        		byte[] byteBuf = new byte[message.getMessageLength()];
        		message.readFully(byteBuf);
        		
				int len = byteBuf.length;
				
				// Sized to the byte count so appending never has to grow it.
				buffer = new StringBuffer (len);
		        
				for (int i=0; i < len; i++)
				{
					// The cast sign-extends bytes above 0x7F, so 0xC1 becomes U+FFC1; only the low
					// eight bits of each char hold the byte value.
					buffer.append((char) byteBuf[i]);
				}		        		
        	}
        }
        catch (IOException e)
        {
        	logger.error(label + " : MQReadMessages : " + e.getLocalizedMessage());
        }
        
        return buffer;
    }

    /**
     * Prints a numbered banner, the optional descriptor, then exactly one body view chosen by the
     * first test that matches. The compared names are the MQMD format field, eight characters with
     * trailing blanks, so the literals keep their padding and matching is exact and
     * case-sensitive. Any other format falls back to plain text. It always returns true;
     * IOExceptions from the header readers go back to readMessages.
     */
    private boolean printMessage(MQMessage message) throws IOException
    {
        boolean result = true;

        System.out.println("------------------------------ " + resourceBundle.getString("lbl.message") +
        		" # " + messageCount + " ------------------------------");

        if (showDescriptor)
        {
            printMessageDescriptor(message);
        }

        // Hex is tested first, so with both dump flags set only the hex dump prints.
        if (showHexData)
        {
        	printHexData(message);
        }
        else if (showEbcdicData)
        {
        	printEbcdicData(message);
        }
        else if ("MQDEAD  ".equals(message.format))
        {
            // A format written without its trailing blanks does not match here and falls through
            // to the raw text view.
            printDeadLetterHeader(message);
        }
        else if ("MQHRF   ".equals(message.format))
        {
        	printRfhHeader(message);
        }
        else if ("MQHRF2  ".equals(message.format))
        {
        	printRfh2Header(message);
        }
        else if ("MQXMIT  ".equals(message.format))
        {
        	printXmitHeader(message);
        }
        else if ("MQIMS   ".equals(message.format))
        {
        	printIimsHeader(message);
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
        	printSmqbadHeader(message);
        }
        else
        {
            // Fallback view: the body is read through readMessageText, so settings.isTextMessage
            // decides how it is decoded.
            System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
            System.out.println(readMessageText(message));
        }

        return result;
    }

    /**
     * Prints MQMD fields in labelled sections, mostly as two columns: the left part goes through
     * StringUtil.pad with width 30 so the second value lines up. Numeric codes go through the name
     * helpers and byte fields are printed as hex. It makes no read calls on the body, so the view
     * printed after it still reads the full body.
     */
    private void printMessageDescriptor(MQMessage message)
    {
    	System.out.println(resourceBundle.getString("dialog.messagedescriptortitle") + ":");
        
    	System.out.println("*" + resourceBundle.getString("tp.tabs.general")+ ":");
    	
    	String line = StringUtil.pad("  " + resourceBundle.getString("lbl.version")+ ": " + message.getVersion(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.messagetype")+ " " + messageTypeName(message.messageType));

    	line = StringUtil.pad("  " + resourceBundle.getString("tp.messagepriority")+ " " + message.priority, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.messagepersistence")+ " " + persistenceName(message.persistence));

    	// A one-space value is printed when putDateTime is null, which keeps the line shape the
    	// same.
    	String putDate = " ";
        // Date and time are formatted separately from the same Calendar, using the JVM's default
        // time zone because none is set on the formatter.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        
        if (message.putDateTime != null)
        {
            putDate = formatter.format(message.putDateTime.getTime());
        }
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putdate") + " " + putDate, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.expiryinterval")+ " " + message.expiry);
    	
        String putTime = " ";
        formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        
        if (message.putDateTime != null)
        {
        	putTime = formatter.format(message.putDateTime.getTime());
        }
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.puttime") + " " + putTime, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.backoutcount")+ " " + message.backoutCount);
    	
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.replytoq"), " ", 30);
    	System.out.println(line + " " + message.replyToQueueName);
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.replytoqmgr"), " ", 30);
    	System.out.println(line + " " + message.replyToQueueManagerName);

    	System.out.println("*" + resourceBundle.getString("tp.tabs.report")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.report") + " " + message.report, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.originallength")+ " " + message.originalLength);
    	System.out.println("  " + resourceBundle.getString("tp.feedbackcode")+ " " + feedbackName(message.feedback));

    	System.out.println("*" + resourceBundle.getString("tp.tabs.context")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.userid"), " ", 30);
    	System.out.println(line + " '" + message.userId + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putappltype"), " ", 30);
    	System.out.println(line + " " + putApplicationTypeName(message.putApplicationType));
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putapplname"), " ", 30);
    	System.out.println(line + " '" + message.putApplicationName + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.appliddata"), " ", 30);
    	System.out.println(line + " '" + message.applicationIdData + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.applorigindata"), " ", 30);
    	System.out.println(line + " '" + message.applicationOriginData + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.accountingtoken"), " ", 30);
    	// The accounting token is 32 bytes, so it prints as 64 hex digits with no separators.
    	System.out.println(line + " X'" + toHexBytes(message.accountingToken, 32) + "'");

    	System.out.println("*" + resourceBundle.getString("tp.tabs.identifiers")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.messageid") +":", " ", 30);
    	// Message, correlation and group ids are 24 bytes each, giving 48 hex digits per line.
    	System.out.println(line + " X'" + toHexBytes(message.messageId, 24) + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.correlid") +":", " ", 30);
    	System.out.println(line + " X'" + toHexBytes(message.correlationId, 24) + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.groupid") +":", " ", 30);
    	System.out.println(line + " X'" + toHexBytes(message.groupId, 24) + "'");
    	
    	System.out.println("*" + resourceBundle.getString("tp.tabs.segmentation")+ ":");
    	System.out.println("  " + resourceBundle.getString("tp.logicalsequencenumber")+ " " + message.messageSequenceNumber);
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.offset")+ " " + message.offset, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.messageflags")+ " " + message.messageFlags);

    	System.out.println("*" + resourceBundle.getString("tp.tabs.attributes")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.format") + " " + message.format, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.messagedatalength")+ " " + message.getTotalMessageLength());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + message.characterSet, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + message.encoding);

        System.out.println("");
    }

	/**
	 * Dumps the body in rows produced by BlockBuffer: an eight-digit offset, the hex bytes and a
	 * text column. The offset is i * 16 and the columns are padded to 48 and 16 characters, so the
	 * layout assumes rows of up to 16 bytes, each shown as two digits and a space.
	 */
	private void printHexData(MQMessage message)
	{
		StringBuffer msgBuf = readMessageBuffer(message);		
		
		BlockBuffer buffer = new BlockBuffer(msgBuf);
		
	    System.out.println(resourceBundle.getString("tp.tabs.hexdata") + ":");

		int blocks = buffer.getBlockCount();
        byte[] block = null; 

		for (int i=0; i < blocks; i++)
		{
            block = buffer.getBlock(i);

            StringBuffer hexBuf = new StringBuffer();
            StringBuffer strBuf = new StringBuffer();

            // A short last row is padded out so its text column lines up with the full rows above
            // it.
            int len = block.length;

            for (int j=0; j < len; j++)
            {
                // toHexChar keeps only the low eight bits of the sign-extended char, so byte -1
                // prints as FF: 0xFFFF & 0xF0 shifted right 4 is 15, and 0xFFFF & 0x0F is 15.
                hexBuf.append(toHexChar((char) block[j]) + " ");
                // Chars not above 0x20 (control characters and the space) print as a space; bytes
                // above 0x7F sign-extend to chars above U+FF00, which are printed as they are.
                strBuf.append((char) block[j] > ' ' ? (char) block[j] : ' ');
            }
            
            String temp = StringUtil.pad(hexBuf.toString(), " ", 48);
            // Row 2 starts at offset 2 * 16 = 32, which toHexInt prints as 00000020.
            System.out.println("  " + toHexInt(i * 16) + "  " + temp + " '" + StringUtil.pad(strBuf.toString(), " ", 16) + "'");            
        }		
	}

	/**
	 * Same row layout as printHexData, but rows come from EbcdicBlockBuffer and the text column
	 * prints each byte cast to char without replacing control characters.
	 */
	private void printEbcdicData(MQMessage message)
	{
		StringBuffer msgBuf = readMessageBuffer(message);		
		
		EbcdicBlockBuffer buffer = new EbcdicBlockBuffer(msgBuf);
		
	    System.out.println(resourceBundle.getString("tp.tabs.ebcdicdata") + ":");

		int blocks = buffer.getBlockCount();
        byte[] block = null; 

		for (int i=0; i < blocks; i++)
		{
            block = buffer.getBlock(i);

            StringBuffer hexBuf = new StringBuffer();
            StringBuffer strBuf = new StringBuffer();

            int len = block.length;

            for (int j=0; j < len; j++)
            {
                hexBuf.append(toHexChar((char) block[j]) + " ");
                strBuf.append((char) block[j]);
            }
            
            String temp = StringUtil.pad(hexBuf.toString(), " ", 48);
            System.out.println("  " + toHexInt(i * 16) + "  " + temp + " '" + StringUtil.pad(strBuf.toString(), " ", 16) + "'");            
        }		
	}

	/**
	 * Prints the fields parsed by DeadLetterHeader, then the text it returns. The put date and
	 * time shown come from the message descriptor's putDateTime, not from the dead-letter header.
	 */
	private void printDeadLetterHeader(MQMessage message) throws IOException
	{
        DeadLetterHeader dlh = new DeadLetterHeader(message);
        String            meaning = " ";
        String            line = null;

        System.out.println(resourceBundle.getString("pane.mqdlhtitle") + ":");

        // Reasons above 2000 are looked up among MQRC_ names and 1 to 1999 among MQFB_ names; 0,
        // exactly 2000 and negative values keep the blank meaning. A reason of 2053 takes the
        // first branch.
        if (dlh.getReason() > 2000)
        {
        	meaning = MQConstants.lookup(dlh.getReason(), "MQRC_.*");
        }
        else if (dlh.getReason() > 0 && dlh.getReason() < 2000)
        {
        	meaning = MQConstants.lookup(dlh.getReason(), "MQFB_.*");
        }            
        
        // The left column holds the label and number, the right column the symbolic meaning, or a
        // single space when none was looked up.
        line = StringUtil.pad("  " + resourceBundle.getString("pane.reasoncode")+ " " + String.valueOf(dlh.getReason()), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.reasontext") + " " + meaning);

        line = StringUtil.pad("  " + resourceBundle.getString("pane.destqname"), " ", 30);
        System.out.println(line + " " + dlh.getDestQueueName());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.destqmgrname"), " ", 30);
        System.out.println(line + " " + dlh.getDestQmgrName());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(dlh.getCodedCharSetId()));


        line = StringUtil.pad("  " + resourceBundle.getString("tp.encoding"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(dlh.getEncoding()));

        line = StringUtil.pad("  " + resourceBundle.getString("pane.format"), " ", 30);
        System.out.println(line + " " + dlh.getFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.putappltype"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(dlh.getPutApplType()));

        line = StringUtil.pad("  " + resourceBundle.getString("pane.putapplname"), " ", 30);
        System.out.println(line + " '" + dlh.getPutApplName() + "'");

        String putDate = " ";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        
        if (message.putDateTime != null)
        {
            putDate = formatter.format(message.putDateTime.getTime());
        }
        line = StringUtil.pad("  " + resourceBundle.getString("pane.putdate"), " ", 30);
        System.out.println(line + " " + putDate);

        String putTime = " ";
        formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        
        if (message.putDateTime != null)
        {
        	putTime = formatter.format(message.putDateTime.getTime());
        }
        line = StringUtil.pad("  " + resourceBundle.getString("pane.puttime"), " ", 30);
        System.out.println(line + " " + putTime);
        
        System.out.println();
        
        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(dlh.getText());	}

    /**
     * Prints a transmission-queue header as parsed by MessageHeader: remote queue and queue
     * manager names, the embedded descriptor fields, then the body. The embedded descriptor's
     * version decides whether the group, sequence, offset, flags and original length fields are
     * added.
     */
    private void printXmitHeader(MQMessage message) throws IOException
    {
        MessageHeader            mqhxqh = new MessageHeader(message);
        String            line = null;

        System.out.println(resourceBundle.getString("pane.mqxqhtitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.remoteqname"), " ", 30);
        System.out.println(line + " " + mqhxqh.getQueueName());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.remoteqmgrname"), " ", 30);
        System.out.println(line + " " + mqhxqh.getQueueManagerName());

        System.out.println(resourceBundle.getString("dialog.messagedescriptortitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " +
        		mqhxqh.getHeaderStructId(), " ", 30);
        System.out.println(line + " " + 
        		resourceBundle.getString("pane.mqmd.version") + " " + mqhxqh.getHeaderVersion());

    	System.out.println("*" + resourceBundle.getString("tp.tabs.general")+ ":");
    	
    	System.out.println("  " + resourceBundle.getString("tp.messagetype")+ " " + 
    			messageTypeName(mqhxqh.getMessageType()));

    	line = StringUtil.pad("  " + resourceBundle.getString("tp.messagepriority")+ " " + 
    			mqhxqh.getPriority(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.messagepersistence")+ " " + 
    			persistenceName(mqhxqh.getPersistence()));

    	String putDate = mqhxqh.getPutDate();
    	// getPutDate is split as YYYYMMDD into YYYY-MM-DD; fewer than 6 characters makes substring
    	// throw StringIndexOutOfBoundsException, which readMessages logs as a general error.
    	putDate = putDate.substring(0, 4) + "-" + putDate.substring(4, 6) + "-" + putDate.substring(6);
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putdate") + " " + putDate, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.expiryinterval")+ " " + mqhxqh.getExpiry());
    	
    	String putTime = mqhxqh.getPutTime();
    	// getPutTime is split as HHMMSSTH into HH:MM:SS.TH; everything after the sixth character
    	// becomes the fraction, and fewer than 6 characters makes substring throw.
    	putTime = putTime.substring(0, 2) + ":" + putTime.substring(2, 4) + ":" + putTime.substring(4, 6) + "." + putTime.substring(6);
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.puttime") + " " + putTime, " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.backoutcount")+ " " + mqhxqh.getBackoutCount());
    	
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.replytoq"), " ", 30);
    	System.out.println(line + " " + mqhxqh.getReplyToQueue());
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.replytoqmgr"), " ", 30);
    	System.out.println(line + " " + mqhxqh.getReplyToQmgr());

    	System.out.println("*" + resourceBundle.getString("tp.tabs.report")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.report") + " " + mqhxqh.getReport(), " ", 30);
    	System.out.println(line);
    	System.out.println("  " + resourceBundle.getString("tp.feedbackcode")+ " " + 
    			feedbackName(mqhxqh.getFeedback()));

    	System.out.println("*" + resourceBundle.getString("tp.tabs.context")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.userid"), " ", 30);
    	System.out.println(line + " '" + mqhxqh.getUserId() + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putappltype"), " ", 30);
    	System.out.println(line + " " + putApplicationTypeName(mqhxqh.getPutApplicationType()));
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.putapplname"), " ", 30);
    	System.out.println(line + " '" + mqhxqh.getPutApplicationName() + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.appliddata"), " ", 30);
    	System.out.println(line + " '" + mqhxqh.getApplicationIdData() + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.applorigindata"), " ", 30);
    	System.out.println(line + " '" + mqhxqh.getApplicationOriginData() + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.accountingtoken"), " ", 30);
    	System.out.println(line + " X'" + toHexBytes(mqhxqh.getAccountingToken(), 32) + "'");

    	System.out.println("*" + resourceBundle.getString("tp.tabs.identifiers")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.messageid"), " ", 30);
    	System.out.println(line + " X'" + toHexBytes(mqhxqh.getMessageId(), 24) + "'");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.correlid"), " ", 30);
    	System.out.println(line + " X'" + toHexBytes(mqhxqh.getCorrelationId(), 24) + "'");

    	System.out.println("*" + resourceBundle.getString("tp.tabs.attributes")+ ":");
    	line = StringUtil.pad("  " + resourceBundle.getString("tp.format") + " " + mqhxqh.getFormat(), " ", 30);
    	System.out.println(line);
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + mqhxqh.getCodedCharSetId(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + mqhxqh.getEncoding());

    	// The extra fields print for any version other than 1, unexpected values included.
    	if (mqhxqh.getHeaderVersion() != 1)
    	{
        	System.out.println("*" + resourceBundle.getString("dialog.messagedescriptortitle") + ": " +
        	        		resourceBundle.getString("lbl.version") + ": " + mqhxqh.getHeaderVersion());

        	line = StringUtil.pad("  " + resourceBundle.getString("tp.groupid"), " ", 30);
        	System.out.println(line + " X'" + toHexBytes(mqhxqh.getGroupId(), 24) + "'");
        	System.out.println("  " + resourceBundle.getString("tp.logicalsequencenumber")+ " " + mqhxqh.getSequenceNumber());
        	line = StringUtil.pad("  " + resourceBundle.getString("tp.offset")+ " " + mqhxqh.getOffset(), " ", 30);
        	System.out.println(line + " " + resourceBundle.getString("tp.messageflags")+ " " + mqhxqh.getMessageFlags());
        	System.out.println("  " + resourceBundle.getString("tp.originallength")+ " " + mqhxqh.getOriginalLength());
    	}

        System.out.println("");

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
    	
    	System.out.println(mqhxqh.getBody());
    }

	/**
	 * Prints the fixed fields that GenericHeaderReader reads for the MQHRF format, then its
	 * payload text; unlike the RFH2 view, no name/value folders are listed.
	 */
	private void printRfhHeader(MQMessage message) throws IOException
	{
        GenericHeaderReader rfh = new GenericHeaderReader(message);
    	String            line = null;

    	System.out.println(resourceBundle.getString("pane.mqrfhtitle") + ":");

    	line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " + rfh.getStructId(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + rfh.getVersion());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + rfh.getLength(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + rfh.getFormat());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + rfh.getCodedCharSetId(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.encoding") + " " + rfh.getEncoding());
    	System.out.println("  " + resourceBundle.getString("pane.flags") + " " + rfh.getFlags());

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(rfh.getPayloadText());
    }

    /**
     * MessageStringReader splits the RFH2 into strings: every one but the last is printed as a
     * folder and the last as the raw data.
     */
    private void printRfh2Header(MQMessage message) throws IOException
    {
        MessageStringReader rfh2 = new MessageStringReader(message);
    	String               line = null;

    	System.out.println(resourceBundle.getString("pane.mqrfh2title") + ":");

    	line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " +
    			rfh2.getStructId(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + 
    			rfh2.getVersion());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + 
    			rfh2.getLength(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + 
    			rfh2.getFormat());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + 
    			rfh2.getCodedCharSetId(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("tp.encoding") + " " + 
    			rfh2.getEncoding());
    	line = StringUtil.pad("  " + resourceBundle.getString("pane.namevalueccsid") + " " + 
    			rfh2.getNameValueCcsid(), " ", 30);
    	System.out.println(line + " " + resourceBundle.getString("pane.flags") + " " + 
    			rfh2.getFlags());

    	int stringCount = rfh2.getStringCount();

    	// With stringCount 3, strings 0 and 1 print as folders and string 2 as the body; with
    	// stringCount 1 only the body is printed.
    	if (stringCount > 1)
    	{
    		for (int i=0; i < stringCount - 1; i++)
    		{
    	        System.out.println(resourceBundle.getString("lbl.folder") + ":");
    	        
    			System.out.println(rfh2.getString(i));
    		}
    	}
    	
        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(rfh2.getString(stringCount - 1));
    }

    /**
     * Prints the IMS bridge header from ImsBridgeHeader in two-column lines. Single-character
     * fields are shown as two hex digits through toHexChar, and the transaction instance id as 16
     * bytes through toHexBytes, before the payload text.
     */
    private void printIimsHeader(MQMessage message) throws IOException
    {
        ImsBridgeHeader iih = new ImsBridgeHeader(message);
        String            line = null;

        System.out.println(resourceBundle.getString("pane.mqiihtitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " + 
        		iih.getStructId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + 
        		iih.getVersion());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + 
        		String.valueOf(iih.getStructLength()), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + 
        		iih.getFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + 
        		iih.getCodedCharSetId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + 
        		iih.getEncoding());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.flags") + " " + 
        		iih.getFlags(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.ltermoverride") + " " + 
        		iih.getLtermName());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mfsmapname")+ " " + 
        		iih.getMfsMapName(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.replytoformat") + " " + 
        		iih.getReplyToFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.authenticator") + " " + 
        		iih.getAuthenticator(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.transtate") + " X'" + 
        		toHexChar(iih.getCommitMode()) + "'");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.commitmode")+ " X'" + 
        		toHexChar(iih.getSecurityScope()) + "'", " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.securityscope")+ " X'" + 
        		toHexChar(iih.getResponseFlag()) + "'");

        // getBytes encodes with the default charset, and toHexBytes then reads exactly 16 bytes of
        // the result.
        System.out.println("  " + resourceBundle.getString("pane.traninstanceid") + " X'" + 
        		toHexBytes(iih.getTransactionInstanceId().getBytes(), 16) + "'");

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(iih.getPayloadText());
    }

    /**
     * Prints the CICS bridge header fields from TriggerHeader in two-column lines, then its text.
     * Only the facility token is converted, to 8 bytes of hex; every other field goes out as its
     * getter returns it.
     */
    private void printCicsHeader(MQMessage message) throws IOException
    {
        TriggerHeader cih = new TriggerHeader(message);
        String          line = null;

        System.out.println(resourceBundle.getString("pane.mqcihtitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " + 
        		cih.getStrucId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + 
        		cih.getVersion());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + 
        		cih.getStrucLength(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + 
        		cih.getFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + 
        		cih.getCodedCharSetId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + 
        		cih.getEncoding());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.flags") + " " + cih.getFlags(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.returncode") + " " + 
        		cih.getReturnCode());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.compcode") + " " + 
        		cih.getCompCode(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.reason") + ": " + 
        		cih.getReason());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.uowcontrol")+ " " + 
        		cih.getUowControl(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.getwaitinterval") + " " + 
        		cih.getGetWaitInterval());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.linktype")+ " " + 
        		cih.getLinkType(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.outputdatalength") + " " + 
        		cih.getOutputDataLength());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.facilitykeeptime") + " " + 
        		cih.getFacilityKeepTime(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.adsdescriptor") + " " + 
        		cih.getAdsDescriptor());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.conversationaltask") + " " + 
        		cih.getConversationalTask(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.taskendstatus") + " " + 
        		cih.getTaskEndStatus());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.function") + " " + 
        		cih.getFunction(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.facility") + " X'" + 
        		toHexBytes(cih.getFacility(), 8) + "'");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.abendcode")+ " " + 
        		cih.getAbendCode(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.authenticator") + " " + 
        		cih.getAuthenticator());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.replytoFormat")+ " " + 
        		cih.getReplyToFormat(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.remotesysid") + " " + 
        		cih.getRemoteSysId());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.remotetransid")+ " " + 
        		cih.getRemoteTransId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.transactionid") + " " + 
        		cih.getTransactionId());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.facilitylike")+ " " + 
        		cih.getFacilityLike(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.attentionid") + " " + 
        		cih.getAttentionId());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.startcode")+ " " + 
        		cih.getStartCode(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.cancelcode") + " " + 
        		cih.getCancelCode());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.nexttransactionid")+ " " + 
        		cih.getNextTransactionId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.cursorposition") + " " + 
        		cih.getCursorPosition());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.erroroffset") + " " + 
        		cih.getErrorOffset(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.inputitem") + " " + 
        		cih.getInputItem());

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(cih.getText());
    }

    /**
     * Prints the SAP header read by SapHeaderReader, then its payload text; values go out as the
     * reader returns them, with no hex or name translation.
     */
    private void printHsapHeader(MQMessage message) throws IOException
    {
        SapHeaderReader hsap = new SapHeaderReader(message);
        String            line = null;

        System.out.println(resourceBundle.getString("pane.mqhsaptitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " + 
        		hsap.getStructId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + 
        		hsap.getVersion());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + 
        		hsap.getStructLength(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + 
        		hsap.getFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + 
        		hsap.getCodedCharSetId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + 
        		hsap.getEncoding());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.flags") + " " + 
        		hsap.getFlags(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.client")+ ": " + 
        		hsap.getClient());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.language")+ ": " + 
        		hsap.getLanguage(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.hostname") + ": " + 
        		hsap.getHostName());

        line = StringUtil.pad("  " + resourceBundle.getString("tp.userid") + " " + 
        		hsap.getUserId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.password")+ ": " + 
        		hsap.getPassword());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.systemnumber") + ": " + 
        		hsap.getSystemNumber(), " ", 30);
        System.out.println(line);

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(hsap.getPayloadText());
    }

    /**
     * Prints an EventMessageHeader in three parts: the error fields with a symbolic reason, an
     * embedded SAP block from the getSap getters, then the message text. Unlike the dead-letter
     * view, put date and time come from the header as strings, not from the descriptor.
     */
    private void printSmqbadHeader(MQMessage message) throws IOException
    {
        EventMessageHeader smqbad = new EventMessageHeader(message);
        String           line = null;
        String           meaning = " ";

        System.out.println(resourceBundle.getString("pane.smqbad") + ":");

        // Same reason classification as the dead-letter view: above 2000 MQRC_, 1 to 1999 MQFB_,
        // anything else stays blank.
        if (smqbad.getReason() > 2000)
        {
        	meaning = MQConstants.lookup(smqbad.getReason(), "MQRC_.*");
        }
        else if (smqbad.getReason() > 0 && smqbad.getReason() < 2000)
        {
        	meaning = MQConstants.lookup(smqbad.getReason(), "MQFB_.*");
        }            
        
        line = StringUtil.pad("  " + resourceBundle.getString("pane.reasoncode")+ " " + 
        		String.valueOf(smqbad.getReason()), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.reasontext") + " " + 
        		meaning);

        line = StringUtil.pad("  " + resourceBundle.getString("pane.errortype"), " ", 30);
        System.out.println(line + " " + smqbad.getErrorType());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(smqbad.getCodedCharSetId()));

        line = StringUtil.pad("  " + resourceBundle.getString("tp.encoding"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(smqbad.getEncoding()));

        line = StringUtil.pad("  " + resourceBundle.getString("pane.format"), " ", 30);
        System.out.println(line + " " + smqbad.getFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.putappltype"), " ", 30);
        System.out.println(line + " " + putApplicationTypeName(smqbad.getPutApplType()));

        line = StringUtil.pad("  " + resourceBundle.getString("pane.putapplname"), " ", 30);
        System.out.println(line + " '" + smqbad.getPutApplName() + "'");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.putdate"), " ", 30);
        System.out.println(line + " " + smqbad.getPutDate());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.puttime"), " ", 30);
        System.out.println(line + " " + smqbad.getPutTime());
        
        System.out.println();

        // The embedded SAP block reuses the MQHSAP title label so it reads like the standalone SAP
        // view.
        System.out.println(resourceBundle.getString("pane.mqhsaptitle") + ":");

        line = StringUtil.pad("  " + resourceBundle.getString("pane.mqmd.structid") + " " + 
        		smqbad.getSapStrucId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.mqmd.version") + " " + 
        		smqbad.getSapVersion());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.headerlength") + " " + 
        		smqbad.getSapStrucLength(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.format") + " " + 
        		smqbad.getSapFormat());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.ccsid") + " " + 
        		smqbad.getSapCodedCharSetId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("tp.encoding")+ " " + 
        		smqbad.getSapEncoding());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.flags") + " " + 
        		smqbad.getSapFlags(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.client")+ ": " + 
        		smqbad.getSapClient());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.language")+ ": " + 
        		smqbad.getSapLanguage(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.hostname") + ": " + 
        		smqbad.getSapHostName());

        line = StringUtil.pad("  " + resourceBundle.getString("tp.userid") + " " + 
        		smqbad.getSapUserId(), " ", 30);
        System.out.println(line + " " + resourceBundle.getString("pane.password")+ ": " + 
        		smqbad.getSapPassword());

        line = StringUtil.pad("  " + resourceBundle.getString("pane.systemnumber") + ": " + 
        		smqbad.getSapSystemNumber(), " ", 30);
        System.out.println(line);

        System.out.println();

        System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
        
        System.out.println(smqbad.getMessageText());
    }

    /**
     * Formats an int as eight hex digits, most significant byte first. The arithmetic shift keeps
     * sign bits for negative values, but toHexByte masks to the low byte, so 32 gives 00000020 and
     * -1 gives FFFFFFFF.
     */
    private String toHexInt(int data)
    {
        return   toHexByte((data & 0xff000000) >> 24) +
                 toHexByte((data & 0x00ff0000) >> 16) +
                 toHexByte((data & 0x0000ff00) >>  8) +
                 toHexByte((data & 0x000000ff));
    }

    /**
     * Returns two hex digits for the low eight bits of data; higher bits are ignored, so 0x1AB
     * gives AB.
     */
    private String toHexByte(int data)
    {
        return   "" + HEX_DIGITS.charAt((data & 0xf0) >> 4) +
                      HEX_DIGITS.charAt((data & 0x0f));
    }

    /**
     * Concatenates two hex digits per byte for the first len bytes, with no separator, so len 24
     * yields 48 characters; len must not exceed bytes.length.
     */
    private String toHexBytes(byte[] bytes, int len)
    {
        StringBuffer buffer = new StringBuffer();

        for (int i=0; i < len; i++)
        {
            buffer.append(toHexChar((char) bytes[i]));
        }

        return buffer.toString();
    }

    /**
     * Same as toHexByte for a char: only the low eight bits count, which lets sign-extended bytes
     * such as (char) -1, U+FFFF, print as FF.
     */
    private String toHexChar(char data)
    {
        return   "" + HEX_DIGITS.charAt((data & 0xf0) >> 4) +
                      HEX_DIGITS.charAt((data & 0x0f));
    }

    /**
     * Maps a message type to its MQMT_ name, falling back to the decimal number for any other
     * value. Tests run in order, so if two constants shared a value the earlier name would be
     * printed.
     */
    private String messageTypeName(int messageType)
    {
        String result = messageType + "";

        if (messageType == MQConstants.MQMT_DATAGRAM)
        {
            result = "MQMT_DATAGRAM";
        }
        else if (messageType == MQConstants.MQMT_REQUEST)
        {
            result = "MQMT_REQUEST";
        }
        else if (messageType == MQConstants.MQMT_REPLY)
        {
            result = "MQMT_REPLY";
        }
        else if (messageType == MQConstants.MQMT_REPORT)
        {
            result = "MQMT_REPORT";
        }
        else if (messageType == MQConstants.MQMT_MQE_FIELDS_FROM_MQE)
        {
			result = "MQMT_MQE_FIELDS_FROM_MQE";
        }
        else if (messageType == MQConstants.MQMT_MQE_FIELDS)
        {
			result = "MQMT_MQE_FIELDS";
        }
        else if (messageType == MQConstants.MQMT_SYSTEM_LAST)
        {
            result = "MQMT_SYSTEM_LAST";
        }
        else if (messageType == MQConstants.MQMT_APPL_FIRST)
        {
            result = "MQMT_APPL_FIRST";
        }
        else if (messageType == MQConstants.MQMT_APPL_LAST)
        {
            result = "MQMT_APPL_LAST";
        }

        return result;
    }

    /**
     * Only the two explicit values are recognised; every other value, unknown ones included, is
     * reported as MQPER_PERSISTENCE_AS_Q_DEF.
     */
    private String persistenceName(int persistence)
    {
        String result = "MQPER_PERSISTENCE_AS_Q_DEF";

        if (persistence ==  MQConstants.MQPER_PERSISTENT)
        {
            result = "MQPER_PERSISTENT";
        }
        else if (persistence ==  MQConstants.MQPER_NOT_PERSISTENT)
        {
            result = "MQPER_NOT_PERSISTENT";
        }

        return result;
    }

    /**
     * Maps a feedback code to its MQFB_ name by testing constants in order and returns the decimal
     * value when none matches. Range markers such as MQFB_SYSTEM_FIRST or MQFB_APPL_LAST are named
     * only when the code equals them exactly; a code inside a range prints as a number.
     */
    private String feedbackName(int feedback)
    {
        String result = feedback + "";

        if (feedback == MQConstants.MQFB_NONE)
        {
            result = "MQFB_NONE";
        }
        else if (feedback == MQConstants.MQFB_SYSTEM_FIRST)
        {
            result = "MQFB_SYSTEM_FIRST";
        }
        else if (feedback == MQConstants.MQFB_QUIT)
        {
            result = "MQFB_QUIT";
        }
        else if (feedback == MQConstants.MQFB_EXPIRATION)
        {
            result = "MQFB_EXPIRATION";
        }
        else if (feedback == MQConstants.MQFB_COA)
        {
            result = "MQFB_COA";
        }
        else if (feedback == MQConstants.MQFB_COD)
        {
            result = "MQFB_COD";
        }
        else if (feedback == MQConstants.MQFB_CHANNEL_COMPLETED)
        {
            result = "MQFB_CHANNEL_COMPLETED";
        }
        else if (feedback == MQConstants.MQFB_CHANNEL_FAIL_RETRY)
        {
            result = "MQFB_CHANNEL_FAIL_RETRY";
        }
        else if (feedback == MQConstants.MQFB_CHANNEL_FAIL)
        {
            result = "MQFB_CHANNEL_FAIL";
        }
        else if (feedback == MQConstants.MQFB_APPL_CANNOT_BE_STARTED)
        {
            result = "MQFB_APPL_CANNOT_BE_STARTED";
        }
        else if (feedback == MQConstants.MQFB_TM_ERROR)
        {
            result = "MQFB_TM_ERROR";
        }
        else if (feedback == MQConstants.MQFB_APPL_TYPE_ERROR)
        {
            result = "MQFB_APPL_TYPE_ERROR";
        }
        else if (feedback == MQConstants.MQFB_STOPPED_BY_MSG_EXIT)
        {
            result = "MQFB_STOPPED_BY_MSG_EXIT";
        }
        else if (feedback == MQConstants.MQFB_XMIT_Q_MSG_ERROR)
        {
            result = "MQFB_XMIT_Q_MSG_ERROR";
        }
        else if (feedback == MQConstants.MQFB_PAN)
        {
            result = "MQFB_PAN";
        }
        else if (feedback == MQConstants.MQFB_NAN)
        {
            result = "MQFB_NAN";
        }
        else if (feedback == MQConstants.MQFB_STOPPED_BY_CHAD_EXIT)
        {
            result = "MQFB_STOPPED_BY_CHAD_EXIT";
        }
        else if (feedback == MQConstants.MQFB_STOPPED_BY_PUBSUB_EXIT)
        {
            result = "MQFB_STOPPED_BY_PUBSUB_EXIT";
        }
        else if (feedback == MQConstants.MQFB_NOT_A_REPOSITORY_MSG)
        {
            result = "MQFB_NOT_A_REPOSITORY_MSG";
        }
        else if (feedback == MQConstants.MQFB_BIND_OPEN_CLUSRCVR_DEL)
        {
            result = "MQFB_BIND_OPEN_CLUSRCVR_DEL";
        }
        else if (feedback == MQConstants.MQFB_DATA_LENGTH_ZERO)
        {
            result = "MQFB_DATA_LENGTH_ZERO";
        }
        else if (feedback == MQConstants.MQFB_DATA_LENGTH_NEGATIVE)
        {
            result = "MQFB_DATA_LENGTH_NEGATIVE";
        }
        else if (feedback == MQConstants.MQFB_DATA_LENGTH_TOO_BIG)
        {
            result = "MQFB_DATA_LENGTH_TOO_BIG";
        }
        else if (feedback == MQConstants.MQFB_BUFFER_OVERFLOW)
        {
            result = "MQFB_BUFFER_OVERFLOW";
        }
        else if (feedback == MQConstants.MQFB_LENGTH_OFF_BY_ONE)
        {
            result = "MQFB_LENGTH_OFF_BY_ONE";
        }
        else if (feedback == MQConstants.MQFB_IIH_ERROR)
        {
            result = "MQFB_IIH_ERROR";
        }
        else if (feedback == MQConstants.MQFB_NOT_AUTHORIZED_FOR_IMS)
        {
            result = "MQFB_NOT_AUTHORIZED_FOR_IMS";
        }
        else if (feedback == MQConstants.MQFB_IMS_ERROR)
        {
            result = "MQFB_IMS_ERROR";
        }
        else if (feedback == MQConstants.MQFB_IMS_FIRST)
        {
            result = "MQFB_IMS_FIRST";
        }
        else if (feedback == MQConstants.MQFB_IMS_LAST)
        {
            result = "MQFB_IMS_LAST";
        }
        else if (feedback == MQConstants.MQFB_CICS_INTERNAL_ERROR)
        {
            result = "MQFB_CICS_INTERNAL_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_NOT_AUTHORIZED)
        {
            result = "MQFB_CICS_NOT_AUTHORIZED";
        }
        else if (feedback == MQConstants.MQFB_CICS_BRIDGE_FAILURE)
        {
            result = "MQFB_CICS_BRIDGE_FAILURE";
        }
        else if (feedback == MQConstants.MQFB_CICS_CORREL_ID_ERROR)
        {
            result = "MQFB_CICS_CORREL_ID_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_CCSID_ERROR)
        {
            result = "MQFB_CICS_CCSID_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_ENCODING_ERROR)
        {
            result = "MQFB_CICS_ENCODING_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_CIH_ERROR)
        {
            result = "MQFB_CICS_CIH_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_UOW_ERROR)
        {
            result = "MQFB_CICS_UOW_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_COMMAREA_ERROR)
        {
            result = "MQFB_CICS_COMMAREA_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_APPL_NOT_STARTED)
        {
            result = "MQFB_CICS_APPL_NOT_STARTED";
        }
        else if (feedback == MQConstants.MQFB_CICS_APPL_ABENDED)
        {
            result = "MQFB_CICS_APPL_ABENDED";
        }
        else if (feedback == MQConstants.MQFB_CICS_DLQ_ERROR)
        {
            result = "MQFB_CICS_DLQ_ERROR";
        }
        else if (feedback == MQConstants.MQFB_CICS_UOW_BACKED_OUT)
        {
            result = "MQFB_CICS_UOW_BACKED_OUT";
        }
        else if (feedback == MQConstants.MQFB_SYSTEM_LAST)
        {
            result = "MQFB_SYSTEM_LAST";
        }
        else if (feedback == MQConstants.MQFB_APPL_FIRST)
        {
            result = "MQFB_APPL_FIRST";
        }
        else if (feedback == MQConstants.MQFB_APPL_LAST)
        {
            result = "MQFB_APPL_LAST";
        }

        return result;
    }

    /**
     * Maps a put-application type to its MQAT_ name, first match winning, and otherwise returns
     * the decimal value, so an unlisted type such as a user-defined one prints as a plain number.
     */
    private String putApplicationTypeName(int putApplicationType)
    {
        String result = putApplicationType + "";

        if (putApplicationType == MQConstants.MQAT_NO_CONTEXT)
        {
            result = "MQAT_NO_CONTEXT";
        }
        else if (putApplicationType == MQConstants.MQAT_CICS)
        {
            result = "MQAT_CICS";
        }
        else if (putApplicationType == MQConstants.MQAT_OS390)
        {
            result = "MQAT_OS390";
        }
        else if (putApplicationType == MQConstants.MQAT_IMS)
        {
            result = "MQAT_IMS";
        }
        else if (putApplicationType == MQConstants.MQAT_OS2)
        {
            result = "MQAT_OS2";
        }
        else if (putApplicationType == MQConstants.MQAT_DOS)
        {
            result = "MQAT_DOS";
        }
        else if (putApplicationType == MQConstants.MQAT_UNIX)
        {
            result = "MQAT_UNIX";
        }
        else if (putApplicationType == MQConstants.MQAT_QMGR)
        {
            result = "MQAT_QMGR";
        }
        else if (putApplicationType == MQConstants.MQAT_OS400)
        {
            result = "MQAT_OS400";
        }
        else if (putApplicationType == MQConstants.MQAT_WINDOWS)
        {
            result = "MQAT_WINDOWS";
        }
        else if (putApplicationType == MQConstants.MQAT_CICS_VSE)
        {
            result = "MQAT_CICS_VSE";
        }
        else if (putApplicationType == MQConstants.MQAT_WINDOWS_NT)
        {
            result = "MQAT_WINDOWS_NT";
        }
        else if (putApplicationType == MQConstants.MQAT_VMS)
        {
            result = "MQAT_VMS";
        }
        else if (putApplicationType == MQConstants.MQAT_NSK)
        {
            result = "MQAT_NSK";
        }
        else if (putApplicationType == MQConstants.MQAT_VOS)
        {
            result = "MQAT_VOS";
        }
        else if (putApplicationType == MQConstants.MQAT_IMS_BRIDGE)
        {
            result = "MQAT_IMS_BRIDGE";
        }
        else if (putApplicationType == MQConstants.MQAT_XCF)
        {
            result = "MQAT_XCF";
        }
        else if (putApplicationType == MQConstants.MQAT_CICS_BRIDGE)
        {
            result = "MQAT_CICS_BRIDGE";
        }
        else if (putApplicationType == MQConstants.MQAT_NOTES_AGENT)
        {
            result = "MQAT_NOTES_AGENT";
        }
        else if (putApplicationType == MQConstants.MQAT_USER)
        {
            result = "MQAT_USER";
        }
        else if (putApplicationType == MQConstants.MQAT_BROKER)
        {
            result = "MQAT_BROKER";
        }
        else if (putApplicationType == MQConstants.MQAT_JAVA)
        {
            result = "MQAT_JAVA";
        }
        else if (putApplicationType == MQConstants.MQAT_DQM)
        {
            result = "MQAT_DQM";
        }
        else if (putApplicationType == MQConstants.MQAT_CHANNEL_INITIATOR)
        {
            result = "MQAT_CHANNEL_INITIATOR";
        }
        else if (putApplicationType == MQConstants.MQAT_DEFAULT)
        {
            result = "MQAT_DEFAULT";
        }
        else if (putApplicationType == MQConstants.MQAT_USER_FIRST)
        {
            result = "MQAT_USER_FIRST";
        }
        else if (putApplicationType == MQConstants.MQAT_USER_LAST)
        {
            result = "MQAT_USER_LAST";
        }
        else if (putApplicationType == MQConstants.MQAT_UNKNOWN)
        {
            result = "MQAT_UNKNOWN";
        }
        return result;
    }

    /**
     * When the PropertiesIni for label names both a queue manager and a default queue, the license
     * is validated against them, the key and the system id; only a result of 'G' returns true.
     * Otherwise a trial check runs. Every failing path exits the JVM with status 0 rather than
     * returning.
     */
    private boolean checkLicense() 
    {
		LicenseChecker checker = new LicenseChecker();
		PropertiesIni  ini = new PropertiesIni(label);

		// Both values must be non-empty; if either is empty, control goes straight to the trial
		// check.
		if (!"".equals(ini.getQueueManagerName()) && !"".equals(ini.getDefaultQueue()))
    	{
    		char result = checker.validateLicense("MQBT", ini.getQueueManagerName(), ini.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
    		
    		if (result == 'G')
    		{
    			return true;
    		}
    		// Any other result ends the JVM here, so the trial path below runs only when the
    		// properties lack a queue manager or default queue.
    		System.exit(0);
    	}
    	// A passing trial falls through to return false; a failing one exits with status 0.
    	if (!checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
    	{
    		System.exit(0);
    	}
    	return false;
    }

    /**
     * @return the messageCount
     */
    public int getMessageCount()
    {
        // Counts messages that reached printMessage in the latest run, including any whose
        // printing then threw; skipped messages are never included.
        return messageCount;
    }

}
