/*
 * Acts as a simulated reply server: it takes request messages from a source queue and answers each
 * one on the request's reply-to queue, with the reply's correlation id set to the request's
 * message id. The reply body is a fixed text, the whole content of a file, or every message in a
 * store, and the constructor picks the store kind from the file extension. process() is the single
 * driver: it checks the license, loads the optional MQMD settings, prepares the payload or reader,
 * connects, loops over gets, and finally closes the queue, disconnects and closes the reader. The
 * running flag is shared between the get loop, the batch send loops and stopRunning(), and the
 * counters and elapsed time are read back through the getters once process() ends.
 */
package com.calvovia.mqbt.reader2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.archive.ArchiveReader;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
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

public class SimServer extends QueueManagerThread {
    private GetOptions getOptions;
    private String 	   mqmdIniFile 	   = null;
    private MessageFileStore veqReader = null;
    private ArchiveReader mqsdbReader = null;
    private MqmdIni        simConfig       = null;
	private boolean        running 		   = true;
	private String 		   simName 		   = null;
	/**
	 * Absolute deadline in epoch milliseconds, compared against the clock by isExpired().
	 */
	private long 		   endTime 		   = 0;
    private long           elapsedTime     = 0;
	private boolean        noResponseWarned= false;
	private int            receivedCount   = 0;
	private int            sentCount 	   = 0;
	/**
	 * Upper bound on requests taken by the get loop; a value of 0 means the loop never runs.
	 */
	private int            maxMessages     = 0;
    /**
     * Number of records in the chosen store, filled in by process() and used as the loop bound by
     * both batch senders.
     */
    private int            messageCount    = 0;
	private long 		   timeoutMillis   = 0;
    /**
     * Reply body for the fixed-text and whole-file cases; the store cases leave it null and read
     * per message instead.
     */
    private byte[]  payload = null;
    /**
     * 'V' selects the .veq store, 'S' the .mqsdb archive, and 'P' a single payload from the text
     * or the whole file.
     */
    private char type = 'P';
    private String text;
	private String path;
	private String format;
	private String usrFolder;
	
	public SimServer(CommProfile commProfile, GetOptions getOptions, String veqFileName, String mqmdIniFile, int maxMessages, long timeoutMillis, String dummyMessageText, String format, String usrFolder, String simName) {
		super(commProfile);
		this.getOptions     	 = getOptions;
		this.path = veqFileName;
		this.mqmdIniFile     	 = mqmdIniFile;
		this.maxMessages    	 = maxMessages;
		this.timeoutMillis  	 = timeoutMillis;
		this.text                = dummyMessageText;
		this.format              = format;
		this.usrFolder           = usrFolder;
		this.simName 		 = simName;

		Date date = new Date();
		// The deadline is fixed when the object is built, not when process starts. A timeoutMillis
		// of 0 disables the check in the get loop.
		endTime = date.getTime() + this.timeoutMillis;
		// A text wins over any file, so the store types are set only without one.
		if (veqFileName != null && dummyMessageText == null) {
			// Lower-casing makes the extension test case-insensitive, so "DATA.VEQ" selects 'V'
			// just as "data.veq" does.
			String toCheck = veqFileName.toLowerCase();

			if (toCheck.endsWith(".veq")) {
				type = 'V';
			}
			else if (toCheck.endsWith(".mqsdb")) {
				type = 'S';
			}
			else {
				// Any other extension means the file is sent as one raw payload.
				type = 'P';
			}
		}

	}

	public void process() {
		MQQueue        sourceQueue    = null;
		long startTime = (new Date()).getTime();

		// Shared input lets other readers use the same queue while the simulator runs.
		int  options = CMQC.MQOO_INPUT_SHARED + CMQC.MQOO_INQUIRE + CMQC.MQOO_FAIL_IF_QUIESCING;
		
		// Any failing license result ends the JVM through System.exit before any queue work
		// starts.
		checkLicense();

		if (this.mqmdIniFile != null) {
			simConfig = new MqmdIni();
			// Settings are read from the "SIMServer" section of the given file; without a file
			// every reply is built from defaults or an RFH header.
			simConfig.loadValues2("SIMServer", this.mqmdIniFile);
		}
		try {
			if (this.text != null) {
				// Converts with the platform default charset, so the reply bytes depend on the
				// JVM's encoding.
				this.payload = this.text.getBytes();
			}
			else if (this.type == 'V') {
				this.veqReader = new MessageFileStore();
				// Only the record count is read here; sendVeqMessages rereads the store from the
				// start for every reply.
				this.messageCount = this.veqReader.readMessageCount(this.path);
			}
			else if (this.type == 'S') {
				// The archive is opened, counted and prepared once here, then read by index for
				// every reply.
				this.mqsdbReader = new ArchiveReader(this.path, this.simName);
				this.mqsdbReader.open();
				this.messageCount = this.mqsdbReader.getMessageCount();
				this.mqsdbReader.prepare();
			}
			else {
				this.veqReader = new MessageFileStore();
				// The whole file becomes one payload that is reused for every reply.
				payload = this.veqReader.readAllBytes(this.path);				
			}

			//
			// connect to the queue manager
			//
			if (!connect()) {
				return;
			}
			//
			// open the Source queue
			//
			sourceQueue = queueManager.accessQueue(getOptions.getQueueName(),
					                              options,
					                              null,           // default q manager
					                              null,           // no dynamic q name
					                              null);          // no alternate user id

			// Accepting truncation together with a 1-byte buffer means only the descriptor is
			// kept; the request body is thrown away but the message is still taken off the queue.
			MQGetMessageOptions gmo = new MQGetMessageOptions();       // get message options
			gmo.options             = CMQC.MQGMO_WAIT + 
					                  CMQC.MQGMO_ACCEPT_TRUNCATED_MSG + 
						              CMQC.MQGMO_FAIL_IF_QUIESCING;

			// The 2-second wait bounds how long stopRunning() or the timeout can go unnoticed while
			// the queue is empty.
			gmo.waitInterval = 2000; // 2 seconds

			// Counters restart at zero on each process() call.
			sentCount = 0;
			receivedCount = 0;

			/******************************************************/
			/*                                                    */
			/*   Read messages from the queue                     */
			/*                                                    */
			/******************************************************/

			while ((running) && (receivedCount < maxMessages)) {
				//
				// create a message object
				//
				MQMessage inCommingMsg = new MQMessage();
				// Resetting both ids to NONE means the get takes the next available message
				// instead of matching a specific one.
				inCommingMsg.correlationId = CMQC.MQCI_NONE;
				inCommingMsg.messageId     = CMQC.MQMI_NONE;

				try {
			        //
			        //  Get message from source queue
			        //
			        sourceQueue.get(inCommingMsg,     // message buffer
			                        gmo,              // get message options
			    					1);               // message length

			        // Reached only when the request body fits in the 1-byte buffer, such as an
			        // empty message.
			        receivedCount++;

                    //  dispatch the reply
                    dispatchReply(inCommingMsg.replyToQueueManagerName, inCommingMsg.replyToQueueName, inCommingMsg.messageId, inCommingMsg.messageType);
			    }
				catch (MQException ex) {
					// The MQ Java classes report a warning through an MQException, so a truncated
					// get lands here and still counts as a received request.
					if ((ex.completionCode == CMQC.MQCC_WARNING) &&
					    (ex.reasonCode     == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED)) {
						/******************************************************/
						/*                                                    */
						/*   The message was truncated. The message          */
						/*   descriptor is still usable, so reply anyway.     */
						/*                                                    */
						/******************************************************/
						receivedCount++;

                        //  dispatch the reply
                        dispatchReply(inCommingMsg.replyToQueueManagerName, inCommingMsg.replyToQueueName, inCommingMsg.messageId, inCommingMsg.messageType);
                    }
				    else if ((ex.completionCode == CMQC.MQCC_FAILED) &&
				    		 (ex.reasonCode     == CMQC.MQRC_NO_MSG_AVAILABLE)) {
				    	// ignore - assume it timed out 
				    }					
					else {
						// Any other MQ error ends the loop after the current pass.
						running = false;
						logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
						logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
								     ex.completionCode + " " +  
								     resourceBundle.getString("pane.reasoncode") + " = " + 
								     ex.reasonCode +
								     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
					}
				}

				// Checked after every get attempt, including empty 2-second waits, so a run can go
				// on up to one wait plus reply time past the deadline.
				if (this.timeoutMillis != 0) {
					if (isExpired()) {
						running = false;
					}
				}
				
			} // end of while more msgs
		}
		catch (MQException ex) {
			// Errors from opening the source queue or from setup outside the per-message try end
			// up here.
			running = false;
			logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
			logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
					     ex.completionCode      + " " + 
					     resourceBundle.getString("pane.reasoncode") + " = " + 
					     ex.reasonCode          + 
					     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
		}
		catch (java.io.IOException ex) {
			running = false;
			logger.error(simName + " : MQSIMServer : IOException: " + ex.getLocalizedMessage());
		}
		catch (Exception ex) {
			// Catches runtime failures from the readers or reply handling, so the finally block
			// still releases the connection.
			logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
			running = false;
		}
		finally {
			// Source queue is closed before the connection is dropped; each step has its own try
			// so one failure does not skip the other.
			try {
			    if (sourceQueue != null)
			        sourceQueue.close();
			}
			catch (MQException ex) {
				logger.error(simName + " : MQBackupQueue : MQException: " + ex.getLocalizedMessage());
                logger.error(simName + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + 
                		     ex.completionCode  + " " + 
                		     resourceBundle.getString("pane.reasoncode") + " = " + 
                		     ex.reasonCode + 
                		     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
			}
			try {
				if (queueManager != null)
					queueManager.disconnect();
			}
			catch (MQException ex) {
				logger.error(simName + " : MQBackupQueue : MQException: " + ex.getLocalizedMessage());
                logger.error(simName + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + 
                		     ex.completionCode  + " " + 
                		     resourceBundle.getString("pane.reasoncode") + " = " + 
                		     ex.reasonCode + 
                		     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
			}
            // Only the store readers are closed here, chosen by the same type that decided which
            // reader was made.
            if (this.type == 'V') {
                try {
                    if (this.veqReader != null) {
                        this.veqReader.close();
                    }
                }
                catch (IOException ioe) {
                    logger.error(simName + " : MQSIMServer : IOException: " + ioe.getLocalizedMessage());
                }
            }
            else if (this.type == 'S') {
                if (this.mqsdbReader != null) {
                    this.mqsdbReader.close();
                }
            }
		}

        // When connect() fails, the early return leaves after the finally block and skips this, so
        // elapsedTime keeps its earlier value.
        Date d = new Date();
        this.elapsedTime = d.getTime() - startTime;			
    }

    /**
     * Chooses how to answer one request; messageID is the request's message id and becomes the
     * correlation id on every reply.
     */
    private void dispatchReply(String replyQueueManager, String replyQueueName, byte[] messageID, int messageType) {
        //
        //  if nothing in the replyTo queue name - return
        //
        if ((replyQueueName == null) ||
                ("".equals(replyQueueName.trim()))) {
            //
            // need to check against QLocal w/blanks
            //
            logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("popup.blankreplytoqname"));
            // The request is already counted as received, but nothing is sent for it.
            return;
        }

        // A datagram expects no answer, so it gets a warning instead of a reply; noResponseWarned
        // is only read here, so the warning repeats for each datagram.
        if ((messageType == CMQC.MQMT_DATAGRAM)  &&
                (this.noResponseWarned == false)) {
            logger.warn(simName + " : MQSIMServer : " + resourceBundle.getString("popup.noresponsesent"));
        }
        else {
            // The same type set in the constructor picks the sender, so every request gets a reply
            // built from the same source.
            if (this.type == 'V') {
                sendVeqMessages(replyQueueManager, replyQueueName, messageID);
            }
            else if (this.type == 'S') {
                sendMqsdbMessages(replyQueueManager, replyQueueName, messageID);
            }
            else {
                sendMessage(replyQueueManager, replyQueueName, messageID);
            }
        }
    }

    /**
     * Returns true only on a grace result. process ignores the return value, so the System.exit
     * calls are what actually stop a run.
     */
    private boolean checkLicense() {
        /********************************************************/
        /*                                                      */
        /* Check the license to the key file                    */
        /*                                                      */
        /********************************************************/
        boolean isValid = false;
        // The license checker's result is compared with this character to detect a grace result.
        char grace = 'G';

        LicenseChecker checker = new LicenseChecker();
        // The queue manager and default queue from the properties for this simName decide whether
        // a full license check applies.
        PropertiesIni propertiesIni = new PropertiesIni(this.simName);
        if ( !("".equals(propertiesIni.getQueueManagerName())) &&
                !("".equals(propertiesIni.getDefaultQueue())) ) {
            // With both values set, any result other than grace exits the JVM.
            if (checker.validateLicense("MQBT", propertiesIni.getQueueManagerName(), propertiesIni.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId()) == grace) {
                return true;
            }
            System.exit(0);
        }

        // Without both values, the trial check decides; a passing trial falls through and returns
        // false.
        if (!checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
            System.exit(0);
        }

        return isValid;
    }

	/**
	 * Sends one reply built from payload, opening and closing the reply queue for this single put.
	 */
	public void sendMessage(String replyQueueManager, String replyQueueName, byte[] correlationID) {
		//
		// open the reply queue
		//
		int openOptions = CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING;
		// Application fields take precedence, since setting all context also covers the identity
		// fields; buildMessage adds the matching put flag.
		if (simConfig != null) {
			if (simConfig.hasApplicationFields()) {
				openOptions += CMQC.MQOO_SET_ALL_CONTEXT;
			}
			else if (simConfig.hasIdentifiers()) {
				openOptions += CMQC.MQOO_SET_IDENTITY_CONTEXT;
			}
		}
		        
		MQQueue replyQ = null;
		try {
			//
			// open the reply queue for output
			//
			replyQ = queueManager.accessQueue(replyQueueName,
					                                  openOptions,
					                                  replyQueueManager,  // remote q manager name
					                                  null,               // dynamic q name
					                                  null);              // alternate user id			
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options        = CMQC.MQPMO_FAIL_IF_QUIESCING;
			
			// pmo is passed in so buildMessage can add the context flag and, on the RFH path, the
			// factory can change it.
			MQMessage outgoingMsg = buildMessage(pmo, payload, replyQueueName);
			// Set after building, so it replaces any correlation id from the settings or the
			// header factory.
			outgoingMsg.correlationId = correlationID;

			replyQ.put(outgoingMsg, pmo);
			// Counts only puts that returned without an exception.
			this.sentCount++;
		}
		catch (MQException ex) {
	        logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
	        logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
			     ex.completionCode      + " " + 
			     resourceBundle.getString("pane.reasoncode") + " = " + 
			     ex.reasonCode          + 
			     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
		}
        catch (IOException ioe) {
            // Raised when writing the payload into the message fails.
            logger.error(simName + " : MQSIMServer : " + ioe.getLocalizedMessage());
        }
		finally {
			try {
			    if (replyQ != null) {
			        replyQ.close();
			    }
			}
			catch (MQException ex) {
				logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * With a config, the MQMD comes from it, with blank reply-to queue manager and user id
	 * fallbacks. The put options gain the same context flag that sendMessage chose for the open
	 * options.
	 */
	private MQMessage buildMessage(MQPutMessageOptions mpmo, byte[] msgText, String replyQueueName) throws IOException {
		MQMessage msg;

		if (simConfig != null) {
			msg = simConfig.buildMessage("", "");			
			if (simConfig.hasApplicationFields()) {
				mpmo.options += CMQC.MQPMO_SET_ALL_CONTEXT;
			}
			else if (simConfig.hasIdentifiers()) {				
				mpmo.options += CMQC.MQPMO_SET_IDENTITY_CONTEXT;
			}			
		}
		// -P and -R put an RFH or RFH2 header, with the user folder, before the payload.
		else if (CMQC.MQFMT_RF_HEADER.equals(format) || CMQC.MQFMT_RF_HEADER_2.equals(format)) {
			// Trailing blanks are trimmed from the reply queue name before it goes into the
			// header; this path returns early because the factory already holds the payload.
			msg = RfhMessageFactory.newMessage(usrFolder, msgText, format, replyQueueName.trim(), null, mpmo);
			msg.messageType = CMQC.MQMT_REPLY;
			return msg;
		}
		else {
			// Plain path: the later assignments win, so the message ends up as a string-format
			// reply with no message or correlation id.
			msg = new MQMessage();

			msg.messageId = CMQC.MQMI_NONE;
			msg.correlationId = CMQC.MQCI_NONE;
			msg.messageType  = CMQC.MQMT_REQUEST;
			msg.format        = CMQC.MQFMT_STRING;
			msg.messageId     = CMQC.MQMI_NONE;
			msg.messageType   = CMQC.MQMT_REPLY;
		}

		// Appended after the descriptor is set, for both the settings path and the plain path.
		msg.write(msgText);

		return msg;
	}

	/**
	 * Answers one request with every record in the .veq store, each put on the same reply queue
	 * handle.
	 */
	public void sendVeqMessages(String replyQueueManager, String replyQueueName, byte[] correlationID) {

		//
		// open the reply queue
		//
		int openOptions = CMQC.MQOO_OUTPUT + CMQC.MQOO_SET_ALL_CONTEXT + CMQC.MQOO_FAIL_IF_QUIESCING;
		//
		// put options
		//
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// Setting all context on both open and put keeps the context fields stored with each
		// record instead of letting the queue manager fill them in.
		pmo.options        = CMQC.MQPMO_SET_ALL_CONTEXT + CMQC.MQPMO_FAIL_IF_QUIESCING;
		
		MQQueue replyQ  = null;
		
		try {
			//
			// open the reply queue for output
			//
			replyQ = queueManager.accessQueue(replyQueueName,
					                          openOptions,
					                          replyQueueManager,  // remote q manager name
					                          null,               // dynamic q name
					                          null);              // alternate user id
			
			//
			// read messages from file store, from its first record on each pass
			//
			this.veqReader.close();
			// Reopens the store at its first record; the returned count is ignored and
			// messageCount from process() stays the bound.
			this.veqReader.readMessageCount(this.path);
			// A store of 3 records sends 3 replies per request, so sentCount can run well ahead of
			// receivedCount.
			for (int i = 0; i < this.messageCount; ++i) {

				try {
					MQMessage veqMessage = this.veqReader.readMessage(i);

					// Checked after the read, so a stopRunning() during a batch drops the message
					// just read and sends nothing more.
					if (!this.running) {
						break;
					}

					// Every record in the batch carries the same correlation id, so the requester
					// can match all of them to its request.
					veqMessage.correlationId = correlationID;
					replyQ.put(veqMessage, pmo);
					this.sentCount++;
				}
				catch (MQException ex) {
					logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
					logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
							     ex.completionCode      + " " + 
							     resourceBundle.getString("pane.reasoncode") + " = " + 
							     ex.reasonCode          + 
							     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
				}
				catch (IOException ioe) {
					logger.error(simName + " : MQSIMServer : " + ioe.getLocalizedMessage());
				}
			}
		}
		catch (MQException ex) {
			logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
			logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
					     ex.completionCode      + " " + 
					     resourceBundle.getString("pane.reasoncode") + " = " + 
					     ex.reasonCode          + 
					     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
		}
		catch (IOException ioe) {
			logger.error(simName + " : MQSIMServer : IOException: " + ioe.getLocalizedMessage());
		}
		finally {
			try {
			    if (replyQ != null) {
			        replyQ.close();
			    }
			}
			catch (MQException ex) {
				logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
   				logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " + 
   						     ex.completionCode      + " " + 
   						     resourceBundle.getString("pane.reasoncode") + " = " + 
   						     ex.reasonCode          + 
   						     " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
			}
		}
	}

    /**
     * Answers one request with every record in the archive; unlike the .veq path there is no
     * reopen, because records are read by index.
     */
    public void sendMqsdbMessages(String replyQueueManager, String replyQueueName, byte[] correlationID) {

        //
        // open the reply queue
        //
        int openOptions = CMQC.MQOO_OUTPUT + CMQC.MQOO_SET_ALL_CONTEXT + CMQC.MQOO_FAIL_IF_QUIESCING;
        //
        // put options
        //
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        pmo.options        = CMQC.MQPMO_SET_ALL_CONTEXT + CMQC.MQPMO_FAIL_IF_QUIESCING;

        MQQueue replyQ  = null;

        try {
            //
            // open the reply queue for output
            //
            replyQ = queueManager.accessQueue(replyQueueName,
                    openOptions,
                    replyQueueManager,  // remote q manager name
                    null,               // dynamic q name
                    null);              // alternate user id

            //
            // read messages from file store
            //
            for (int i = 0; i < this.messageCount; ++i) {

                try {
                    // Reads from the archive opened and prepared in process(), which stays open
                    // until the finally block there.
                    MQMessage mqsdbMessage = this.mqsdbReader.readMessage(i);

                    // Checked after the read, so a stopRunning() ends the batch early.
                    if (!this.running) {
                        break;
                    }

                    // The stored correlation id is replaced so each reply matches the request.
                    mqsdbMessage.correlationId = correlationID;
                    replyQ.put(mqsdbMessage, pmo);
                    this.sentCount++;
                }
                catch (MQException ex) {
                    logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
                    logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " +
                            ex.completionCode      + " " +
                            resourceBundle.getString("pane.reasoncode") + " = " +
                            ex.reasonCode          +
                            " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
                }
            }
        }
        catch (MQException ex) {
            logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
            logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " +
                    ex.completionCode      + " " +
                    resourceBundle.getString("pane.reasoncode") + " = " +
                    ex.reasonCode          +
                    " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
        }
        finally {
            try {
                if (replyQ != null) {
                    replyQ.close();
                }
            }
            catch (MQException ex) {
                logger.error(simName + " : MQSIMServer : " + ex.getLocalizedMessage());
                logger.error(simName + " : MQSIMServer : " + resourceBundle.getString("pane.compcode") + " = " +
                        ex.completionCode      + " " +
                        resourceBundle.getString("pane.reasoncode") + " = " +
                        ex.reasonCode          +
                        " - " + MQConstants.lookup(ex.reasonCode,"MQRC_.*"));
            }
        }
    }

	/**
	 * True only once the clock is strictly past endTime: with endTime 10000, a time of 10000 is
	 * not expired and 10001 is.
	 */
	private boolean isExpired() {
		boolean isExpired = false;
		Date date = new Date();
		long currentTime = date.getTime();
		
		if (currentTime > this.endTime) {
			isExpired = true;
		}
		return isExpired;
	}

	/**
	 * Counts requests taken from the queue, including truncated ones and ones that got no reply.
	 */
	public int getReadCount() {
		return receivedCount;
	}

    /**
     * Counts successful puts, so a single request can add many when a store is used.
     */
    public int getWrittenCount() {
        return sentCount;
    }

	/**
	 * Picked up at the next loop check, which can be up to one 2-second wait later, or at the next
	 * record in a batch.
	 */
	public void stopRunning() {
		running = false;
	}

    /**
     * Elapsed time in whole seconds, rounded down with a floor of 1: 2500 ms gives 2 and 400 ms
     * gives 1.
     */
    public int getElapsedTime() {
        long balance = this.elapsedTime / 1000;

        if (balance < 1) {
            balance = 1;
        }
        return (int) balance;
    }

}
