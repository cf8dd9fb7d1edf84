/*
 * Runs a request/reply load test against a queue manager. execute checks the license, connects,
 * opens the request queue for output and a reply queue for input, then calls one of three send
 * loops. Each loop puts a request and waits for its reply, until messageCount puts are done or
 * running is cleared. The loop is chosen in the constructor from the payload file extension: plain
 * messages built from text or a file, records replayed from a message file store, or messages read
 * through an archive reader. The loops share the messagesSent, repliesReceived and running fields,
 * which the getters and stopRunning expose once execute has started.
 */
package com.calvovia.mqbt.reader2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.archive.ArchiveReader;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.settings.MqmdIni;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The MQBT SimClient class.
 *
 */
public class SimClient extends QueueManagerThread
{
	/**
	 * Passed to PropertiesIni and the archive reader, and used as the prefix of every log line.
	 */
	private String           programName;
	/**
	 * Names the queue that requests are put on; execute opens it as in_queue, despite that name.
	 */
	private GetOptions       sourceQueueDef = null;
	/**
	 * Names the reply queue; when null, execute creates a temporary dynamic queue from the model
	 * queue instead.
	 */
	private GetOptions       targetQueueDef   = null;
	/**
	 * When null, payloadText is sent instead; its extension also selects queueMode in the
	 * constructor.
	 */
	private String           payloadPath    = null;
	private String           payloadText    = null;
	/**
	 * MQMD format; the two RF header values make putPlainMessages build messages through
	 * RfhMessageFactory instead of buildMessage.
	 */
	private String           messageFormat  = null;
	private String           usrFolder   = null;
	private String           mqmdIniFile    = null;
	/**
	 * Loaded only when mqmdIniFile is given; execute and buildMessage check it for null before
	 * using it.
	 */
	private MqmdIni          clientConfig   = null;
	/**
	 * Every send loop tests this before each put; it is cleared by stopRunning, by MQ or file
	 * failures, and when messageCount is reached.
	 */
	private volatile boolean running        = true;
	/**
	 * Reset to 0 at the start of each send loop and counted after each successful put, across all
	 * passes over a file.
	 */
	private int              messagesSent   = 0;
	private int              repliesReceived= 0;
	/**
	 * Total puts wanted; with 0 no send loop runs, because each compares messagesSent <
	 * messageCount first.
	 */
	private int              messageCount   = 0;
	/**
	 * Pause after each reply wait; 0 means requests follow each other with no pause.
	 */
	private int              intervalMillis = 0;
	private long             elapsedMillis  = 0;
	/**
	 * When true, awaitReply only accepts a reply whose correlation id equals the request's message
	 * id.
	 */
	private boolean useCorrelation=false;
	/**
	 * 'P' for plain payloads, 'V' for message store files, 'S' for archive files; set once in the
	 * constructor.
	 */
	private char queueMode = 'P';
	
	private Logger log = Logger.getLogger(MQBT.class);

	/**
     * Constructor
     *
     */
    public SimClient(CommProfile   connSettings
    			   , GetOptions     sourceQDef
    			   , GetOptions     targetQDef
    			   , String         filePath
    			   , String         mqmdIniFile
    			   , int            messageCount
    			   , int            millis
				   , String         payloadText
				   , String         msgFormat
				   , String         usrFolder
				   , boolean useCorrelation
    			   , String         programName)
    {
    	// connect(), queueManager and resourceBundle, used below but not declared here, come from
    	// the superclass.
    	super(connSettings);
    	
        this.sourceQueueDef = sourceQDef;
        this.targetQueueDef   = targetQDef;
        this.payloadPath    = filePath;
        this.mqmdIniFile    = mqmdIniFile;
        this.messageCount   = messageCount;
        this.intervalMillis = millis;
        this.payloadText    = payloadText;
        this.messageFormat  = msgFormat;
        this.usrFolder   = usrFolder;
        this.useCorrelation=useCorrelation;
        this.programName     = programName;
        
        // without a file the payload text is sent as a plain message
        String tmpPath = (payloadPath == null) ? "" : payloadPath.toLowerCase();
        // The test is case-insensitive because of toLowerCase: "Orders.VEQ" selects 'V', "x.mqsdb"
        // selects 'S', and any other name or no file selects 'P'.
        if (tmpPath.endsWith(".veq"))
        {
        	this.queueMode = 'V';
        }
        else if (tmpPath.endsWith(".mqsdb"))
        {
        	this.queueMode = 'S';
        }
        else
        {
        	this.queueMode = 'P';
        }
    } // -- SimClient

    public void execute()
    {    	
	    MQQueue   in_queue          = null;
	    MQQueue   out_queue         = null;
	    // Timing starts before the license check and connect, so elapsedMillis includes both.
	    long 	  start_time	 = (new Date()).getTime();
	    String    default_model_q	= "SYSTEM.DEFAULT.MODEL.QUEUE";
	    PropertiesIni props = new PropertiesIni(this.programName);
	    // The prefix followed by ".*" is passed as the dynamic queue name, so the queue manager
	    // completes the name of the temporary reply queue.
	    String    out_q_name        = props.getQueueManagerPrefix()+".*";
	    // The requests are put on in_queue and the replies are read from out_queue. So these flags
	    // open out_queue for input and inquire, and requestQueueOpenOptions opens in_queue for output.
	    int 	  replyQueueOpenOptions      = CMQC.MQOO_INPUT_SHARED + CMQC.MQOO_INQUIRE + CMQC.MQOO_FAIL_IF_QUIESCING;
		int       requestQueueOpenOptions      = CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING;
	    
	    // Runs before any connection; a rejected license ends the whole JVM here.
	    verifyLicense();
	    
	    if (this.mqmdIniFile != null)
	    {
	    	this.clientConfig = new MqmdIni();
	    	
	    	this.clientConfig.loadValues2("SIMClient", this.mqmdIniFile);
	    	
	    	// Application fields take precedence: all-context authority already covers the
	    	// identity fields, so identity context alone is asked for only when no application
	    	// fields are set.
	    	if (this.clientConfig.hasApplicationFields())
	    	{
	    		// MQOO_SET_ALL_CONTEXT is needed to propagate the MQMD Application fields
	    		requestQueueOpenOptions |= CMQC.MQOO_SET_ALL_CONTEXT;
	    	}
	    	else if (this.clientConfig.hasIdentifiers())
	    	{
	    		// MQOO_SET_IDENTITY_CONTEXT is needed to propagate the MQMD ID fields
	    		requestQueueOpenOptions |= CMQC.MQOO_SET_IDENTITY_CONTEXT;
	    	}
	    }
	    
	    // Replayed messages are put with MQPMO_SET_ALL_CONTEXT in both file loops, and that put
	    // option needs this open option.
	    if ((this.queueMode == 'V') || (this.queueMode == 'S'))
	    {
	    	requestQueueOpenOptions |= CMQC.MQOO_SET_ALL_CONTEXT;
	    }
	        
    	try
    	{
    		// When connect fails the method returns, and the finally block still disconnects if
    		// queueManager is set; lines after the try are skipped, so elapsedMillis stays 0.
    		if (connect())
    		{
    			in_queue = this.queueManager.accessQueue(this.sourceQueueDef.getQueueName(), requestQueueOpenOptions, null, null, null);
    			
    			if (this.targetQueueDef == null)
    			{
    				// Opening the model queue with a dynamic name creates a temporary queue; its
    				// generated name, read later through getName, becomes each request's reply-to
    				// queue.
    				out_queue = this.queueManager.accessQueue(default_model_q, replyQueueOpenOptions, null, out_q_name, null);
    			}
    			else
    			{
    				out_queue = this.queueManager.accessQueue(this.targetQueueDef.getQueueName(), replyQueueOpenOptions, null, null, null);
    			}
    			
    			if (this.queueMode == 'V')
    			{
    				putStructuredMessages(in_queue, out_queue);
    			}
    			else if (this.queueMode == 'S')
    			{
    				putStoredMessages(in_queue, out_queue);
    			}
    			else
    			{
    				putPlainMessages(in_queue, out_queue);
    			}
    		}
    		else
    		{
    			return;
    		}
    	}
		catch (MQException e)
		{
			// A failure opening either queue lands here, and the sent count is then reported as
			// zero.
			this.messagesSent = 0;
			this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());			
			this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
		}
		finally
		{		    
		    // Each close has its own try, so a failure closing one queue still lets the other
		    // queue close and the connection end.
		    try
			{
				if (in_queue != null) in_queue.close();
			}
		    catch (MQException e)
			{
				this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
				this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			}		    
		    try
			{
				if (out_queue != null) out_queue.close();
			}
		    catch (MQException e)
			{
				this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
				this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			}	
			try
			{
				if (this.queueManager != null) this.queueManager.disconnect();
			}
		    catch (MQException e)
			{
				this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
				this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			}		    
			
		} // -- try
		long end_time = (new Date()).getTime();
		
		// Measured after disconnect, so the value covers the whole run including cleanup.
		this.elapsedMillis = end_time - start_time;		
    } // -- execute

    /**
     * Sends messageCount requests carrying the same payload, waiting for a reply after each.
     * Returns true in every case; failures are only logged and end the loop.
     */
    private boolean putPlainMessages(MQQueue in_queue, MQQueue out_queue)
    {
    	// Stays empty if the file read fails; running is then cleared, so the while loop does not
    	// run.
    	byte[] payloadBytes = new byte[0];
    	
	    MQPutMessageOptions pmo = new MQPutMessageOptions();
	    pmo.options = MQConstants.MQPMO_FAIL_IF_QUIESCING;
	    
	    try
	    {
	    	if (this.payloadPath == null)
	    	{
	    		// Converted with the platform default charset.
	    		payloadBytes = this.payloadText.getBytes();
	    	}
	    	else
	    	{
	    		MessageFileStore mfStore = new MessageFileStore();
	    		
	    		payloadBytes = mfStore.readAllBytes(this.payloadPath);	    	
	    	}
	    }
	    catch (IOException io)
	    {
	    	this.running = false;
	    	this.log.error(this.programName + " : MQSIMClient : IOException: " + io.getLocalizedMessage());
	    }
	    
    	try
    	{
			MQMessage mqMsg = new MQMessage();
		   	mqMsg.messageType     = CMQC.MQMT_REQUEST;
		   	mqMsg.replyToQueueName= out_queue.getName();
		   	
	        // A new message object is built on each pass below, so the message id set by the put
	        // belongs to that request alone.
	        this.messagesSent   = 0;
	        
	        while ((this.running == true) && (this.messagesSent < this.messageCount))
	        {
		        if (CMQC.MQFMT_RF_HEADER.equals(this.messageFormat))
		        {
			        mqMsg = RfhMessageFactory.newRfh1Message(this.usrFolder
			        		                          , payloadBytes
			        		                          , this.messageFormat
			        		                          , out_queue.getName());
		        }
		        else if (CMQC.MQFMT_RF_HEADER_2.equals(this.messageFormat))
		        {
			        mqMsg = RfhMessageFactory.newRfh2JmsMessage(this.usrFolder
			        		                              , payloadBytes
						                                  , this.messageFormat
						                                  , this.sourceQueueDef.getQueueName()
						                                  , out_queue.getName());
		        }
		        else
		        {
		        	// build the message
		        	mqMsg = buildMessage(pmo, payloadBytes, out_queue.getName());
		        }
	        	
	        	// After the put, mqMsg.messageId holds the id given to this request, which
	        	// awaitReply uses as the correlation value.
	        	in_queue.put(mqMsg, pmo);
	        	
	        	this.messagesSent++;
	        	
	        	// Requests are strictly sequential, with one outstanding at a time: 10 requests
	        	// with no replies take about 10 minutes, since each wait lasts up to one minute.
	        	boolean got_reply = awaitReply(out_queue, mqMsg.messageId);
	        	
	        	if (got_reply)
	        	{
	        		this.repliesReceived++;
	        	}
	        	
				// The pause comes after the reply wait, so each request takes its reply time plus
				// intervalMillis.
				if (this.intervalMillis != 0)
				{
					Thread.sleep(this.intervalMillis); // sleep or wait for milliseconds
				}	    	
	        }
    	}
	    catch (MQException e)
	    {
	    	this.running = false;
			this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
			this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
	    }
	    catch (Exception e)
	    {
	    	// Other failures, such as an interrupted sleep, leave the while loop because the loop
	    	// sits inside this try.
	    	this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
	    }
    	
    	return true;
    } // -- putPlainMessages

    
    /**
     * Replays every record of a message store file, repeating the whole file until messageCount
     * puts are done. Example: a file of 3 records with messageCount 7 puts 3, 3 and then 1, and
     * running is cleared at the seventh. Returns true in every case.
     */
    private boolean putStructuredMessages(MQQueue in_queue,  MQQueue out_queue)
    {	    
	    MQPutMessageOptions pmo = new MQPutMessageOptions();
	    // Stored records carry their own context fields, which MQPMO_SET_ALL_CONTEXT lets through
	    // unchanged.
	    pmo.options = MQConstants.MQPMO_FAIL_IF_QUIESCING + MQConstants.MQPMO_SET_ALL_CONTEXT;
	    MessageFileStore mfStore = null;
	    int archiveMsgCount=0;
	    
	    try
	    {
	    	mfStore = new MessageFileStore();
    		
    		// A count of 0, or a failure here, leaves archiveMsgCount at 0, so the while loop
    		// never starts.
    		archiveMsgCount = mfStore.readMessageCount(this.payloadPath);
    	}
	    catch (IOException io)
	    {
	    	this.log.error(this.programName + " : MQSIMClient : " + io.getLocalizedMessage());
	    	this.messagesSent = -1;
	    	this.running = false;
	    }
	    catch (Exception e)
	    {
	    	this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
	    	this.messagesSent = -1;
	    	this.running = false;
	    }
	    
    	// Whatever a setup failure set, counting starts from zero here; running and
    	// archiveMsgCount decide whether the loop runs.
    	this.messagesSent   = 0;
        
        while ((this.running == true) && (this.messagesSent < this.messageCount) && (archiveMsgCount > 0))
        {        	
        	try
        	{
        		// each pass replays the file from its first record
        		mfStore.close();
        		mfStore.readMessageCount(this.payloadPath);
        	}
        	catch (IOException io)
        	{
        		this.log.error(this.programName + " : MQSIMClient : IOException: " + io.getLocalizedMessage());
        		// Leaves the outer while, skipping all remaining passes; the store is still closed
        		// below.
        		break;
        	}
        	for (int i=0; (i < archiveMsgCount) && (this.running == true); i++)
        	{
		        try
		        {
		        	MQMessage mqMsg = mfStore.readMessage(i);
			        in_queue.put(mqMsg, pmo);
			        this.messagesSent++;
			        
			        boolean got_reply = awaitReply(out_queue, mqMsg.messageId);
		        	
		        	if (got_reply)
		        	{
		        		this.repliesReceived++;
		        	}
			        
			        try
					{
						/*
						 * We check messagesSent and messageCount because there is the
						 * possibility to skip over the inner loop if messagesSent > 0
						 * when simClient is launched with messageCount that > 1
						 */
						if ((this.messagesSent >= this.messageCount) 
						  || ((this.intervalMillis != 0) && (this.messagesSent < this.messageCount)))
						{
							// Reaching the count clears running as well as breaking, so the outer
							// while also stops instead of starting another pass. With
							// intervalMillis 0 and the count not reached, neither branch runs and
							// the next record follows at once.
							if (this.messagesSent >= this.messageCount)
							{
								this.running = false;
								
								break;
							}
							else
							{
								Thread.sleep(this.intervalMillis); // sleep or wait for milliseconds
							}
						}	    	
					}
					catch (InterruptedException e)
					{
						// An interrupted sleep ends sending and keeps the interrupt status
						this.running = false;
						Thread.currentThread().interrupt();
					}
		        }
			    catch (MQException e)
			    {
			    	// An MQ failure clears running, which ends both the for and the while loops.
			    	this.running = false;
					this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
					this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			    }
				catch (IOException io)
				{
					this.running = false;
					this.log.error(this.programName + " : MQSIMClient : IOException: " + io.getLocalizedMessage());
				}
        	} // -- for
        } // -- while
        
		try
		{
			// mfStore is null only when its constructor threw during setup.
			if (mfStore != null) mfStore.close();
		}
	    catch (IOException e)
	    {
			this.log.error(this.programName + " : MQSIMClient : IOException: " + e.getLocalizedMessage());
	    }
    	
    	return true;
    } // -- putStructuredMessages
    
    /**
     * Works like putStructuredMessages, but reads records by index from an archive reader that
     * must be opened, counted and prepared in that order before any readMessage call. Returns true
     * in every case.
     */
    private boolean putStoredMessages(MQQueue in_queue,  MQQueue out_queue)
    {	    
	    MQPutMessageOptions pmo = new MQPutMessageOptions();
	    pmo.options = MQConstants.MQPMO_FAIL_IF_QUIESCING + MQConstants.MQPMO_SET_ALL_CONTEXT;
	    ArchiveReader storeReader = null;
	    int msgCount = 0;
	    
	    try
	    {
	    	storeReader = new ArchiveReader(this.payloadPath, this.programName);
	    	storeReader.open();
	    	// The count is read before the messages are loaded, and readMessage(i) is then called
	    	// for indexes 0 to msgCount - 1.
	    	msgCount = storeReader.getMessageCount();
	    	storeReader.prepare();
	    }
	    catch (Exception e)
	    {
	    	this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
	    	this.messagesSent = -1;
	    	this.running = false;
	    }
	    
    	this.messagesSent   = 0;
        
        while ((this.running == true) && (this.messagesSent < this.messageCount) && (msgCount > 0))
        {        	
        	for (int i=0; (i < msgCount) && (this.running == true); i++)
        	{
		        try
		        {
		        	MQMessage mqMsg = storeReader.readMessage(i);
			        in_queue.put(mqMsg, pmo);
			        this.messagesSent++;
			        
			        boolean got_reply = awaitReply(out_queue, mqMsg.messageId);
		        	
		        	if (got_reply)
		        	{
		        		this.repliesReceived++;
		        	}
			        
			        try
					{
						/*
						 * We check messagesSent and messageCount because there is the
						 * possibility to skip over the inner loop if messagesSent > 0
						 * when simClient is launched with messageCount that > 1
						 */
						if ((this.messagesSent >= this.messageCount) 
						  || ((this.intervalMillis != 0) && (this.messagesSent < this.messageCount)))
						{
							// Clearing running here stops the outer while as well, so a partial
							// pass ends the run exactly at messageCount.
							if (this.messagesSent >= this.messageCount)
							{
								this.running = false;
								
								break;
							}
							else
							{
								Thread.sleep(this.intervalMillis); // sleep or wait for milliseconds
							}
						}	    	
					}
					catch (InterruptedException e)
					{
						// An interrupted sleep ends sending and keeps the interrupt status
						this.running = false;
						Thread.currentThread().interrupt();
					}
		        }
			    catch (MQException e)
			    {
			    	// An MQ failure clears running and ends both loops; the reader is still closed
			    	// below.
			    	this.running = false;
					this.log.error(this.programName + " : MQSIMClient : " + e.getLocalizedMessage());
					this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			    }
        	} // -- for
        } // -- while
        
		// storeReader is null only when its constructor threw.
		if (storeReader != null) storeReader.close();
		
    	return true;
    } // -- putStoredMessages
    
    
    /**
     * Waits up to one minute for a reply on out_queue. It returns true when a message is taken,
     * truncated or not, and false on a timeout or any other MQ error, which is logged.
     */
    private boolean awaitReply(MQQueue out_queue, byte[] correlation_id)
    {
    	boolean got_reply = false;
    	
    	MQGetMessageOptions gmo = new MQGetMessageOptions();
    	gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING 
					+ MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG
					+ MQConstants.MQGMO_WAIT;
    	
    	// 1 * 60000 = 60000 ms, the longest a single request waits for its reply.
    	gmo.waitInterval = 1 * 60000; // 1 minute in milliseconds
    	
    	// A fresh message has empty message and correlation ids, so without correlation matching
    	// any message on the queue counts as the reply.
    	MQMessage  mq_msg = new MQMessage();

    	if (this.useCorrelation)
    	{
    		// Only the correlation id is matched, so the reply must carry the request's message id
    		// as its correlation id.
    		gmo.matchOptions  = MQConstants.MQMO_MATCH_CORREL_ID;
    		mq_msg.correlationId = correlation_id;
    	}
    	
    	try
    	{
    		// only the arrival of the reply matters, so its body is accepted truncated to one byte
    		out_queue.get(mq_msg, gmo, 1);
    		got_reply = true;
    	}
    	catch (MQException mqe)
    	{
    		// A reply longer than one byte raises this warning, yet the message has been taken off
    		// the queue, so it counts as received.
    		if ((mqe.completionCode == MQConstants.MQCC_WARNING) && (mqe.reasonCode == MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED))
    		{
        		got_reply = true;
    		}
    		else
    		{
				this.log.error(this.programName + " : MQSIMClient : " + mqe.getLocalizedMessage());
				this.log.error(this.programName + " : MQSIMClient : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
    		}
    	}
    	
    	return got_reply;
    } // -- awaitReply
    
    /**
     * Builds one plain request message. pmo is changed in place and reused on every pass, but the
     * options are only OR-ed, so repeating this adds nothing after the first call.
     */
    private MQMessage buildMessage(MQPutMessageOptions pmo, byte[] payloadBytes, String replyQueueName) throws IOException
    {
    	MQMessage mqMsg = null;
    	
        // A client configuration replaces the default MQMD, with blank reply-to queue manager and
        // user id fallbacks.
        if (this.clientConfig != null)
        {
        	mqMsg = this.clientConfig.buildMessage("", "");
        	
        	// A configuration that names no reply-to queue cannot name the temporary one, so the
        	// request goes out with this client's reply queue.
        	if ("".equals(mqMsg.replyToQueueName.trim()))
        	{
        		// The message type is forced to request only in this case; otherwise the
        		// configured type is kept.
        		mqMsg.messageType      = CMQC.MQMT_REQUEST;
        		mqMsg.replyToQueueName = replyQueueName;
        	}
        	
        	// The context put options mirror the open options chosen in execute from the same
        	// configuration.
        	if (this.clientConfig.hasApplicationFields())
        	{
        		pmo.options |= MQConstants.MQPMO_SET_ALL_CONTEXT;
        	}
        	else if (this.clientConfig.hasIdentifiers())
        	{
        		pmo.options |= MQConstants.MQPMO_SET_IDENTITY_CONTEXT;
        	}
        }
        else
        {	
        	mqMsg = new MQMessage();
        	
			// MQMI_NONE lets the queue manager generate a new message id at each put.
			mqMsg.messageId  = CMQC.MQMI_NONE;
			mqMsg.correlationId = CMQC.MQCI_NONE;
			mqMsg.format     = this.messageFormat;
			mqMsg.messageType = CMQC.MQMT_REQUEST;
			mqMsg.replyToQueueName= replyQueueName;
        }
        
        // The payload is written after the descriptor fields are set, and becomes the message
        // body.
        mqMsg.write(payloadBytes);
        
        return mqMsg;
    } // -- buildMessage
    
    /**
     * Checks the license and exits the program when it is not valid.
     *
     * @return true when a registered key of type 'G' was accepted
     */
    private boolean verifyLicense()
    {
    	// Stays false on the trial path; true is returned only after a key of type 'G' is
    	// accepted.
    	boolean status = false;
        LicenseChecker lc = new LicenseChecker();
        
        PropertiesIni pp = new PropertiesIni(this.programName);
        char key_type;
        // An empty queue manager name or an empty default queue in the properties selects the
        // trial check instead of full validation.
        if (("".equals(pp.getQueueManagerName())) || ("".equals(pp.getDefaultQueue())))
        {
        	// evaluation version
	    	if (lc.checkTrial("MQBT"
        			,      LicenseKeys.getKey()
        			,      SystemInfo.getSystemId()
        			,      MQBT.class) == false)
	    	{
	    		// Exits the whole JVM with status 0, ending every thread, not just this client.
	    		System.exit(0);
	    	}
        }
        else
        {
        	key_type = lc.validateLicense("MQBT"
                      ,      pp.getQueueManagerName()
                      ,      pp.getDefaultQueue()
                      ,      LicenseKeys.getKey()
                      ,      SystemInfo.getSystemId());
            
			// Any key type other than 'G' ends the program here.
			if (key_type != 'G')
			{
				System.exit(0);
			}
			else
			{
				status = true;
			}	
        }
        
        return status;
    } // -- verifyLicense
    
    /**
     * Takes effect at the next loop test; a put or a reply wait already under way finishes first,
     * which can take up to one minute.
     */
    public void stopRunning()
    {
    	this.running = false;
    }
    
	/**
	 * @return the messagesSent
	 */
	public int getMessagesSent() 
	{
		return this.messagesSent;
	}
	
	/**
	 * @return the repliesReceived
	 */
	public int getRepliesReceived() 
	{
		return this.repliesReceived;
	}

	/**
	 * Integer division rounds down, and the floor of 1 means the result is never 0: 0 ms or 1999
	 * ms give 1, and 61500 ms gives 61.
	 */
	public int getElapsedSeconds() 
	{
		long seconds = this.elapsedMillis / 1000;
		
		if (seconds < 1)
		{
			seconds = 1;
		}
		
		return (int)seconds;
	}
}
