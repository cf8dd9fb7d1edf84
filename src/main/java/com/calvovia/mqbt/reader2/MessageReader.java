/*
 * Reads messages from one configured queue and prints each body to standard output. For the
 * default queue it browses, so messages stay on the queue; otherwise each get removes one.
 * readMessages runs the license check, connects, opens the queue, and loops on waiting gets until
 * a message limit, a deadline or an unexpected MQ error stops it, then closes everything in
 * finally. The counters reset on each call, and the getters report the latest run.
 */
package com.calvovia.mqbt.reader2;

import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class MessageReader extends QueueManagerThread {
	
	private Logger log = Logger.getLogger(MQBT.class);
	private GetOptions settings;
	private String name;
	/**
	 * Zero means no count limit; the loop stops when messagesRead equals this value.
	 */
	private int maxMessages = 0;
	private int messagesRead = 0;
	/**
	 * Zero means no time limit; otherwise readMessages turns it into the absolute deadline below.
	 */
	private long timeoutMillis = 0;
	private long deadline = 0;
	private long elapsedMillis = 0;

	public MessageReader(CommProfile commProfile, 
					    GetOptions settings, 
					    int maxMessages, 
					    long timeoutMillis,
					    String name) {
		super(commProfile);
		this.settings = settings;
		this.maxMessages = maxMessages;
		this.timeoutMillis = timeoutMillis;
		this.name = name;
	}

	public void readMessages() {
		long startTime = new Date().getTime(); 
		// Shared input lets other readers open the queue at the same time, and fail-if-quiescing
		// stops the open during queue manager shutdown.
		int openOptions = CMQC.MQOO_INQUIRE | CMQC.MQOO_FAIL_IF_QUIESCING | CMQC.MQOO_INPUT_SHARED;
        boolean doItAgain = true;
    	MQQueue queue = null;
    	this.messagesRead = 0;
    	// The deadline counts from the start of each readMessages call.
    	this.deadline = startTime + timeoutMillis;
    	// Browsing leaves each message on the queue and moves a cursor past it.
    	if (settings.isDefaultQueue()) {
    		openOptions |= CMQC.MQOO_BROWSE;
    	}
    	
    	// The returned flag is not needed: every failing path in authorize calls System.exit, so
    	// connect is reached only after a passing check.
    	authorize();
		
	    try {   		
	    	if (connect()) {

				queue = queueManager.accessQueue(settings.getQueueName(), openOptions, null, null, null);

		  	    MQGetMessageOptions mgmo = new MQGetMessageOptions();                                                              
		  	    // With MQGMO_WAIT each get blocks up to waitInterval milliseconds for a message
		  	    // instead of failing at once on an empty queue.
		  	    mgmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT;      
		  	    if (settings.isDefaultQueue()) {
		  	    	mgmo.options |= CMQC.MQGMO_BROWSE_NEXT;
		  	    }
		  	    // The wait bounds how late the limits below are checked on an idle queue: with
		  	    // timeoutMillis 5000 and no messages, about six empty gets pass before the
		  	    // deadline is exceeded.
		  	    mgmo.waitInterval = 1000; 
		  	  	                            
		  	  	log.info(this.name + " : " + "MQGetServer : " + "Starting to get messages.");
				while (doItAgain) {  
				    // A fresh message with no message or correlation id makes the get match any
				    // message, not the ids set by the previous get.
				    MQMessage getMessage = new MQMessage();                                                      
				    getMessage.correlationId = CMQC.MQCI_NONE;                                    
				    getMessage.messageId = CMQC.MQMI_NONE;
				    			    
				    try {					    		                  
					    queue.get(getMessage, mgmo);
			            messagesRead++;
						System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");	
						System.out.println(extractText(getMessage));
												    																
					} catch (MQException mqe) {                                      
						// These three warnings still return a message, so it is counted, but its
						// body is not printed.
						if (mqe.completionCode == CMQC.MQCC_WARNING && mqe.reasonCode == CMQC.MQRC_FORMAT_ERROR) {                                 
				            messagesRead++;
						}                         
						else if (mqe.completionCode == CMQC.MQCC_WARNING && mqe.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED) {                                 
				            messagesRead++;
						}                         
						else if (mqe.completionCode == CMQC.MQCC_WARNING && mqe.reasonCode == CMQC.MQRC_DBCS_ERROR) {                                 
				            messagesRead++;
						}                         
        				else if (mqe.completionCode == CMQC.MQCC_FAILED && mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {         
				        	// do nothing - normal case                         
				        } else {                      
							// Any other reason ends the loop after logging the completion and
							// reason codes, with the reason's symbolic name looked up from the
							// MQRC constants.
							log.error(this.name + " : " + "MQGetServer : " + "MQException: " + mqe.getLocalizedMessage());
				            log.error(this.name + " : " + "MQGetServer : " + resourceBundle.getString("pane.compcode") + 
				            		  " = " + mqe.completionCode + 
				            		  " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));			    
				            doItAgain = false;
				        }					    
				    }
				    
				    // Equality works because the count rises by at most one per pass: with
				    // maxMessages 3 the loop ends right after the third counted message, and a
				    // negative limit is never met.
				    if (maxMessages != 0) {
				    	if (maxMessages == this.messagesRead) {
				    		doItAgain = false;
				    	}
				    }
				    
				    if (timeoutMillis != 0) {
				    	if (isTimedOut()) {
				    		doItAgain = false;
				    	}
				    }
		    	}
			} else {
				// no connection: leave without recording the elapsed time
				return;
			}
		} catch (MQException mqe) {
			log.error(this.name + " : " + "MQGetServer : " + "MQException: " + mqe.getLocalizedMessage());
            log.error(this.name + " : " + "MQGetServer : " + resourceBundle.getString("pane.compcode") + 
            		  " = " + mqe.completionCode + 
            		  " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
		} finally {
			// The queue is closed before disconnecting, each in its own try, so a failed close
			// still lets disconnect run; finally also runs on the no-connection return.
			try {
				if (queue != null) {
					queue.close();
				}
			} catch (MQException mqe) {
				log.error(this.name + " : " + "MQGetServer : " + "MQException: " + mqe.getLocalizedMessage());
	            log.error(this.name + " : " + "MQGetServer : " + resourceBundle.getString("pane.compcode") + 
	            		  " = " + mqe.completionCode + 
	            		  " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
			}
			try {
				if (queueManager != null) {
					queueManager.disconnect();
				}
			} catch (MQException mqe) {
				log.error(this.name + " : " + "MQGetServer : " + "MQException: " + mqe.getLocalizedMessage());
	            log.error(this.name + " : " + "MQGetServer : " + resourceBundle.getString("pane.compcode") + 
	            		  " = " + mqe.completionCode + 
	            		  " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
			}
		}
	    long endTime = new Date().getTime();
	    elapsedMillis = (endTime - startTime); 
	}
	
	/**
	 * Reads the whole message length from the read position, which is the body start right after a
	 * get. Conversion decodes with the message's character set; otherwise the platform default
	 * charset is used. An IOException yields an empty string.
	 */
	private String extractText(MQMessage getMessage) {
		String text = "";
		try {
			if (settings.isConvertText()) {
				text = getMessage.readStringOfByteLength(getMessage.getMessageLength());
			} else {										
				byte[] data = new byte[getMessage.getMessageLength()];				    
				getMessage.readFully(data);
				text = new String(data);
			}
		} catch (IOException ioe) {
			log.error(this.name + " : " + "MQClearQByString : " + ioe.getLocalizedMessage());							
		}
		
		return text;
	}
	
	private boolean isTimedOut() {
		boolean is = false;
		long lRightNow = new Date().getTime();
		if (lRightNow > deadline) {
			is = true;
		}
		return is;
	}
	
	// exits the program when the license check fails
	private boolean authorize() {
		boolean bOK = false;
		LicenseChecker checker = new LicenseChecker();
		PropertiesIni ini = new PropertiesIni(this.name);
		if ("".equals(ini.getQueueManagerName()) || "".equals(ini.getDefaultQueue())) {
			bOK = checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);
			if (bOK == false) {
				System.exit(0);
			}
		} else {
			char ucLicenseType = checker.validateLicense("MQBT", ini.getQueueManagerName(), ini.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			if (ucLicenseType == 'G') {
				return true;
			}
			int exitCode = 0;
			System.exit(0);
		}
		
		return false;
	}
	
	public int getMessagesRead() {
		return this.messagesRead;
	}
	
	/**
	 * Integer division truncates and the result is floored at one: 2500 ms gives 2, while 400 ms
	 * or 0 ms gives 1.
	 */
	public int getElapsedSeconds() {
		long seconds = elapsedMillis / 1000;
		if (seconds < 1) {
			seconds = 1;
		}
		return (int)seconds;
	}
}
