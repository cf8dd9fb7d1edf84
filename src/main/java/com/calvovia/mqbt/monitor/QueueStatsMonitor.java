/*
 * Samples per-queue statistics from a queue manager at a fixed interval until a deadline and
 * appends one CSV row per matching queue to a file named after that queue. runMonitor connects,
 * fills the maxDepths table once (through a PCF inquire or an MQSC DISPLAY text command, depending
 * on the platform code), then calls monitorLoop. Each cycle, collectStatistics sends a
 * reset-statistics PCF request, extractRow turns each reply into a row, and writeCsvRow appends
 * it. The shared agent field is the live PCF connection; reconnect rebuilds it after an MQ
 * failure, and monitorLoop retries on the next cycle while it is null.
 */
package com.calvovia.mqbt.monitor;

import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.TextUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.util.StarTopicFilter;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * This Monitor collects queue statistics and appends them to a CSV file per queue.
 *
 */
public class QueueStatsMonitor extends QueueManagerThread {
    /**
     * Replaced in the constructor by the localized column labels; only that version is written to
     * files.
     */
    private String        csvHeader             = "" + System.getProperty("line.separator");
    /**
     * Absolute deadline in epoch milliseconds; the loop stops once the next interval would pass
     * it.
     */
    private long          endTime;
    private boolean       showSystemQueues;
    /**
     * Only local queues are asked for their maximum depth in loadMaxDepths.
     */
    private int           queueType             = CMQC.MQQT_LOCAL;
    private boolean       continuous;
    private String        outputDir;
    /**
     * False during the first collection cycle, so in non-continuous mode each file written in that
     * cycle gets the header line; collectStatistics then sets it true for the rest of the run.
     */
    private boolean       headerWritten         = false;
    /**
     * sampleStart and sampleEnd bracket one collection so sleepRemainder can subtract its duration
     * from the interval.
     */
    private long          sampleStart;
    private long          sampleEnd;
    private int           intervalSeconds;
    private String        monitorName;
    /**
     * Maps trimmed queue name to its maximum depth as an Integer; filled once before the loop and
     * read by extractRow on every row.
     */
    private Hashtable     maxDepths;
    /**
     * Shared by monitorLoop, collectStatistics and reconnect; null means no usable connection, and
     * monitorLoop reconnects before sampling.
     */
    private PCFMessageAgent agent         = null;
    /**
     * The same mask is sent to the queue manager in each request and is also matched locally
     * against every reply's queue name.
     */
    private StarTopicFilter queueFilter = null;
    
    public QueueStatsMonitor(CommProfile props, String mask, long durationMillis, int interval
                            , boolean showSystemQ, boolean doContinuous, String dirPath, String name) {
        super(props);
        
        // For example, a duration of 3600000 started at time T gives a deadline of T plus one
        // hour.
        this.endTime = durationMillis + currentTimeMillis();
        this.intervalSeconds = interval;
        this.monitorName = name;
        this.showSystemQueues = showSystemQ;
        this.continuous = doContinuous;
        this.outputDir = dirPath;
        
        // The column order here must match the value order written by writeCsvRow: time, put
        // count, get count, high depth, max depth.
        this.csvHeader = resourceBundle.getString("lbl.cvs.time") + "," +
                         resourceBundle.getString("lbl.cvs.putrate") + "," +
                         resourceBundle.getString("lbl.cvs.getrate") + "," +
                         resourceBundle.getString("lbl.cvs.highqdepth") + "," +
                         resourceBundle.getString("lbl.cvs.maxdepth") + System.getProperty("line.separator");
        
        // Filter for the queue name mask
        this.queueFilter = new StarTopicFilter(mask);
        // Raw Hashtable with room for many queues before rehashing.
        this.maxDepths = new Hashtable(1000);
    }

    /**
     * Connects, loads the max depths and then runs the monitor loop
     */
    public void runMonitor() {
        // Cleared so that a second call on the same object writes headers again.
        this.headerWritten = false;
        
        try {
            boolean rc = connect();
            if (rc) {
                if (this.hasOpenCommandInputQueue()) {
                	// Platform codes 'A' and 'D' get max depths through a PCF inquire; every other
                	// platform gets them by parsing replies to an MQSC DISPLAY command.
                	if (connectionSettings.platform == 'A' || connectionSettings.platform == 'D') {
            	        rc = loadMaxDepths();
                	} else {
                        rc = sendDisplayQueueCommand();
                	}
                    // Monitoring starts only if the max depths were loaded without error.
                    if (rc) {
                	    monitorLoop();
                    }
                } else {
        			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("lbl.cmdservernotrunning"));
                }
            }
        } catch (MQException mqex) {
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + mqex.getLocalizedMessage());
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
						  resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));	
        } finally {
        	// This code should run regardless of what happens above...
        	if (queueManager != null) {
        		// Runs after monitorLoop has already closed its agent, so only the queue manager
        		// connection is left to release.
        		try {
        			queueManager.disconnect();
        		} catch (MQException mqex1) {
        			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + mqex1.getLocalizedMessage());
        			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex1.completionCode + " " + 
        						  resourceBundle.getString("pane.reasoncode") + " = " + mqex1.reasonCode + " - " + MQConstants.lookup(mqex1.reasonCode, "MQRC_.*"));
        		}
        	}
        }
    }

    /**
     * This method is called by the stats monitor to gather stats and write them to CSV files.
     */
    private boolean monitorLoop() {
        boolean                   rc = true;
        boolean                   keepGoing = true;

        try {
    	    // The field, not a local, so collectStatistics and reconnect work on the same agent.
    	    agent = new PCFMessageAgent(queueManager);
            
            // Repeat until the end time is reached
            while (this.endTime > currentTimeMillis() && keepGoing) {
                // Time the statistics interval
                sampleStart = currentTimeMillis();
                
                // Reconnect if necessary
                if (agent == null) {
                    // reconnect leaves the agent null if the connect fails, so sampling is skipped
                    // this cycle and tried again on the next one.
                    reconnect();
                }
                
                // Sample only if connected (the reconnect may have failed)
                if (agent != null) {
                    // Only the outcome of the last cycle reaches the caller; earlier failures are
                    // logged inside collectStatistics.
                    rc = collectStatistics();
                }
                
                // Time the statistics interval
                sampleEnd = currentTimeMillis();

                // Now we need to sleep until it is time to collect again (if not, then we know we've finished)
                if (this.endTime > (currentTimeMillis() + (this.intervalSeconds * 1000L))) {
                    // Sleeps only if a full interval still fits before the deadline. For example,
                    // with a 60 s interval and 90 s left it sleeps; with 40 s left the loop ends
                    // after this sample.
                    sleepRemainder();
                } else {
                    keepGoing = false;
                }
                
            }
            
        } catch (java.lang.ArrayIndexOutOfBoundsException oob) {
            // These handlers cover failures outside collectStatistics, such as creating the agent,
            // since collectStatistics catches its own exceptions.
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "ArrayIndexOutOfBoundsException: Error: " + 
        					oob.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "NumberFormatException: Error: " + 
        					nfe.getLocalizedMessage());
        } catch (PCFException pcfex) {
            rc = false;
            logPcfError(pcfex, this.queueFilter.getPattern());
        } catch (MQException mqex) {
            rc = false;
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + mqex.getLocalizedMessage());
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
						  resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));        	
        } catch (Exception e) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + e.getLocalizedMessage());
        }
        
        // Make sure agent is disconnected
        try {
            // Always attempted, whether the loop ended normally or through an exception.
            if (agent != null) {
            	agent.disconnect();
            }
        } catch (MQException e) {
           // Swallow this - it doesn't matter if this fails
        }
        
        // Cleared so a later runMonitor starts with a fresh agent instead of a closed one.
        agent = null;
        return rc;
    }

    private boolean collectStatistics() {
        boolean                   rc = true;
        PCFMessage[]              responses      = null;
        PCFMessage                request        = null;
        // Rows carry only the time of day, so rows from different days can only be told apart by
        // their order in the file.
        SimpleDateFormat          sdf = new SimpleDateFormat("HH:mm:ss");

        logger.info("MQQueueStatisticsMonitor : " + resourceBundle.getString("lbl.getmonitoringdata"));
        try {
            // First we send the PCF command
            request = new PCFMessage(MQConstants.MQCMD_RESET_Q_STATS);
            // Reset Queue Statistics returns each queue's counts since the previous reset and then
            // zeroes them, so every row covers roughly one interval.
            request.addParameter(MQConstants.MQCA_Q_NAME, this.queueFilter.getPattern());

            // Send and receive messages until the end
            responses = agent.send(request);
            // With at most two replies, a failed first reply means the whole command failed, so it
            // is raised as a PCFException and logged. With more replies, failed ones are skipped
            // one by one below.
            if (responses.length <= 2) {
                if (responses[0].getCompCode() != MQConstants.MQCC_OK) {
                    // The command failed, so report it as a PCFException
                    throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
                }
            }

            // One timestamp is shared by every row of this cycle, so the files can be lined up by
            // time.
            String time = sdf.format(new Date());
            
            for (int i = 0; i < responses.length; i++) {
                // Replies for single queues that did not complete OK are silently dropped.
                if (responses[i].getCompCode() == MQConstants.MQCC_OK) {
                    Object[] values = extractRow(responses[i]);
                    if (values != null) {
                        writeCsvRow(time, values);
                    }
                    values = null;
                }
            }
            // The flag flips only after every file of the first cycle has been written, so each
            // one got its header.
            if (!continuous && !headerWritten) {
                headerWritten = true;
            }
    		responses = null;
            request   = null;
        } catch (java.lang.ArrayIndexOutOfBoundsException oob) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "ArrayIndexOutOfBoundsException: Error: " + 
        					oob.getLocalizedMessage());
        } catch (java.lang.NumberFormatException nfe) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "NumberFormatException: Error: " + 
        					nfe.getLocalizedMessage());
        } catch (PCFException pcfex) {
            rc = false;
            logPcfError(pcfex, this.queueFilter.getPattern());
        } catch (MQException mqex) {
            rc = false;
			// An MQ error is taken as a lost connection: after logging, reconnect tears both
			// connections down and tries to rebuild them.
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + mqex.getLocalizedMessage());
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
					   resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
        	
        	// We lost the connection so lets kill off the current one and attempt to re-establish it
        	reconnect();
        } catch (IOException e) {
            rc = false;
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "[1]IOException: Error: " + e);       
			System.err.println("[1]IOException: Error: " + e);
        } catch (Exception e) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "1. Exception: Error: " + e);
        }
        	                
        return rc;
    }
    
    private void reconnect() {
		// Closes the agent before its queue manager, then nulls both so no stale handle is reused
		// if the connect below fails.
		logger.info(monitorName + " : MQQueueStatisticsMonitor : attempting to reconnect.");
		
    	try {
    		if (agent != null) {
    			agent.disconnect();
    		}
    	} catch (MQException mqex1) {
    		// Swallow the exception
    	}
    	
    	try {
    		if (queueManager != null) {
    			queueManager.disconnect();
    		}
    	} catch (MQException mqex1) {
    		// Swallow the exception
    	}
    	
    	agent = null;
    	queueManager = null;
    	
    	try {
    		// Waits 30 s before connecting again; because the wait is blocking, this delay adds to
    		// the cycle timing.
    		Thread.sleep(30000);
    	} catch (InterruptedException ie) {
    		// Swallow this error
    	}
    	
        try {
     	    // A new agent is needed because the old one belonged to the queue manager connection
     	    // just closed. A failed connect leaves it null, so the next cycle tries again.
     	    if (this.connect()) agent = new PCFMessageAgent(queueManager);
	        // Logged whether or not connect returned true; only an MQException reports the
	        // failure.
	        logger.info(monitorName + " : MQQueueMonitor : reconnect to " + connectionSettings.queueManagerName);
		} catch (MQException mqex) {
			logger.error(monitorName + " : MQQueueStatisticsMonitor : reconnect: " + mqex.getLocalizedMessage());
			logger.error(monitorName + " : MQQueueStatisticsMonitor : reconnect: " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
					   resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
		}
    }
    
    /**
     * This method is called by the stats monitor to get max depths for queues.
     */
    private boolean loadMaxDepths() {
        PCFMessageAgent           agent          = null;
        PCFMessage[]              responses      = null;
        PCFMessage                request        = null;
        boolean                   rc = true;
        
        try {
            // A local agent that hides the field, used only for this one inquiry and disconnected
            // below.
            agent = new PCFMessageAgent(queueManager);
            
            // First we send the PCF command
            request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q);
            request.addParameter(CMQC.MQCA_Q_NAME, this.queueFilter.getPattern());
            // Limits the reply to local queues, since queueType is fixed to local.
            request.addParameter(CMQC.MQIA_Q_TYPE, this.queueType);
            // Asks only for name and maximum depth, which keeps each reply small.
            int[] attrs = { CMQC.MQCA_Q_NAME, CMQC.MQIA_MAX_Q_DEPTH };
            request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);

            // Send and receive messages until the end
            responses = agent.send(request);
            if (responses.length <= 2) {
                if (responses[0].getCompCode() != MQConstants.MQCC_OK) {
                    // The command failed, so report it as a PCFException
                    throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
                }
            }
            for (int i = 0; i < responses.length; i++) {
            	// Replies without a queue name, such as trailing summary replies, are skipped.
            	if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(CMQC.MQCA_Q_NAME) != null) {
            		try {
            				String qName = responses[i].getStringParameterValue(CMQC.MQCA_Q_NAME).trim();
            				int temp = responses[i].getIntParameterValue(CMQC.MQIA_MAX_Q_DEPTH);
            				// Keys are trimmed because PCF pads names with blanks, and extractRow
            				// looks them up by trimmed name.
            				maxDepths.put(qName, new Integer(temp));
            		} catch (PCFException pcfex) {
            		}
            	}
            }
            attrs = null;
    		responses = null;
            request   = null;
        } catch (java.lang.ArrayIndexOutOfBoundsException oob) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "ArrayIndexOutOfBoundsException: Error: " + 
        					oob.getLocalizedMessage());
        } catch (java.lang.NumberFormatException nfe) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "NumberFormatException: Error: " + 
        					nfe.getLocalizedMessage());
        } catch (PCFException pcfex) {
            rc = false;
            logPcfError(pcfex, this.queueFilter.getPattern());
        } catch (MQException mqex) {
            rc = false;
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
					   resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
        } catch (Exception e) {
            rc = false;
            logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "2. Exception: Error: " + e.getLocalizedMessage());
        }
        
        // Make sure agent is disconnected
        try {
            if (agent != null) {
            	agent.disconnect();
            }
        } catch (MQException e) {
           // Swallow this - it doesn't matter if this fails
        }
        agent = null;
        
        return rc;
    }
    
    /**
     * This method extracts the data we want from the statistics reply
     */
    private Object[] extractRow(PCFMessage event) {
        int                  queueDepth = 0;
        String               qName      = "";
        Object[]             values     = new Object[5];
        
        try {
            // The name is stored before the filter check, but a non-matching name still returns
            // null, so no row is written.
            qName = event.getStringParameterValue(CMQC.MQCA_Q_NAME).trim();
            // Check queue name matches filter
            values[0] = qName;
            if (!this.queueFilter.matches(qName)) {
                return null;
            }
        } catch (com.ibm.mq.pcf.PCFException pcfex) {
            return null;
        }
            
        // Put rate
        try {
            // Each counter is read on its own; if one is missing, its column becomes an empty
            // field and the others are kept.
            int data = event.getIntParameterValue(MQConstants.MQIA_MSG_ENQ_COUNT);
            values[1] = new Integer(data);
        } catch (Exception e) {
            values[1] = "";
        }       
        
        // Get rate
        try {
            int data = event.getIntParameterValue(MQConstants.MQIA_MSG_DEQ_COUNT);
            values[2] = new Integer(data);
        } catch (Exception e) {
            values[2] = "";
        }
        
        // High queue depth
        try {
            int data = event.getIntParameterValue(MQConstants.MQIA_HIGH_Q_DEPTH);
            values[3] = new Integer(data);
        } catch (Exception e) {
            values[3] = "";
        }
        
        // Max depth - loaded before monitoring started
        Object maxData = maxDepths.get(qName);
        if (maxData == null) {
            // Value not present in hashtable, so look for default
            maxData = maxDepths.get("SYSTEM.DEFAULT.LOCAL.QUEUE");
            if (maxData == null) {
                // But still not found, so use this
                maxData = new Integer(5000);
            }
        }
        values[4] = maxData;   
        
        // Unless system queues are to be shown, filter them out
        if (!this.showSystemQueues) {
            if (values[1] == null) {
                // No put rate
                return null;
            } else {
                // Then we have to filter any system queues
                if (qName.startsWith("SYSTEM.")) {
                    return null;
                }
            }
        }           
        
        return values;
    }
    
    /**
     * Logs a PCF exception for the given queue mask
     */
    private void logPcfError(PCFException e, String mask) {
        // Allocates a large initial capacity, since every reply in the exception source may be
        // appended.
        StringBuffer errorMsgBuf = new StringBuffer(24 * 1024);    // 24K buffer
        int reason = 0;
        errorMsgBuf.append("PCFException: " + "\n");
        errorMsgBuf.append(resourceBundle.getString("popup.error") + ": " + resourceBundle.getString("dialog.mask") + ": '" + mask + "'\n");

        // The exception source is the reply array passed when the exception was built in
        // collectStatistics or loadMaxDepths.
        PCFMessage exceptionSource[] = (PCFMessage[]) e.exceptionSource;
        for ( int i = 0; i < exceptionSource.length; i++) {
            errorMsgBuf.append(exceptionSource[i] + "\n");
            // Scanning stops at the first reply with an unknown object name or not authorized
            // reason; for other reasons every reply is appended.
            if (exceptionSource[i].getReason() == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
                reason = MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
                break;
            }
            else if (exceptionSource[i].getReason() == MQConstants.MQRC_NOT_AUTHORIZED) {
                reason = MQConstants.MQRC_NOT_AUTHORIZED;
                break;
            }
        }
        String errMsg = null;
        
        // For the two recognised reasons, the full reply dump is replaced by a short message
        // naming the mask.
        if (reason == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
            errMsg = resourceBundle.getString("popup.invalidqueuename") + " (" + resourceBundle.getString("dialog.mask") + ")\n" +
                    ">>> " + mask + " <<<\n";
        	errorMsgBuf = new StringBuffer(errMsg);
        }
        else if (reason == MQConstants.MQRC_NOT_AUTHORIZED) {
            errMsg = resourceBundle.getString("pane.compcode") + " = 2\n" +
            "Reason Code = " + reason + "\n" + MQConstants.lookup(reason, "MQRC_.*") + 
            "\n>>> " + mask + " <<<\n";
        	errorMsgBuf = new StringBuffer(errMsg);
        }
        
		logger.error(monitorName + " : MQQueueStatisticsMonitor : " + errorMsgBuf);       
        return;
    }
    
    /**
     * This method sends a DISPLAY QL command to the command input queue
     * and reads the max depths from the replies
     * 
     */
    private boolean sendDisplayQueueCommand() {
        MQQueue  cmdQueue   = null;
        String   cmdQName;
        MQQueue  replyQueue = null;
        String   replyQName;
        boolean  rc = true;
        
        String   modelQName   = "SYSTEM.DEFAULT.MODEL.QUEUE";
        String   qname        = "";
        String   cfilter      = "";
        // The reply queue is opened for shared input and inquiry; the command queue is opened only
        // for output. Both fail if the queue manager is quiescing.
        int      oo_input_ctx = CMQC.MQOO_INPUT_SHARED + CMQC.MQOO_INQUIRE + CMQC.MQOO_FAIL_IF_QUIESCING;
        int      oo_output    = CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING;
        String   command      = null;
        
        PropertiesIni propsIni = new PropertiesIni(monitorName);
        // Dynamic reply queue names start with the queue manager prefix read from PropertiesIni
        // for this monitor name.
        String replyQFilter = propsIni.getQueueManagerPrefix() + ".*";
        
        try {
            cmdQName = queueManager.getCommandInputQueueName();
            // Opening the model queue creates a temporary dynamic queue; its generated name is
            // read back and used as the reply-to queue.
            replyQueue = queueManager.accessQueue(modelQName, oo_input_ctx, null, replyQFilter, null); // dynamic queue    		   

            replyQName  = replyQueue.getName();
            cmdQueue    = queueManager.accessQueue(cmdQName,   oo_output, null, null, null);
            
            MQMessage cmdMsg = new MQMessage();
            MQPutMessageOptions pmo = new MQPutMessageOptions();
            
            cmdMsg.format = CMQC.MQFMT_STRING;
            cmdMsg.feedback = CMQC.MQFB_NONE;
            cmdMsg.messageType = CMQC.MQMT_REQUEST;
            cmdMsg.replyToQueueName = replyQName;
            // Replies are routed to the dynamic queue on the connected queue manager.
            cmdMsg.replyToQueueManagerName = connectionSettings.queueManagerName;
            
            // MQSC text command that asks for the maximum depth of local queues matching the mask.
            command = "DISPLAY QL(" + this.queueFilter.getPattern() + ") MAXDEPTH";
            
            // No message or correlation id is set, so the queue manager assigns a new message id
            // on put.
            cmdMsg.messageId = CMQC.MQMI_NONE;
            cmdMsg.correlationId = CMQC.MQCI_NONE;
            cmdMsg.writeString(command);
            
            cmdQueue.put(cmdMsg, pmo);
            cmdMsg.clearMessage();
    		
    		// Blocks until the replies stop arriving; the max depths are stored into maxDepths as
    		// a side effect.
    		drainReplies(replyQueue);
    		
            replyQueue.close();
            cmdQueue.close();
            
            modelQName   = null;
            qname        = null;
            cfilter      = null;
            command      = null;
    		propsIni     = null;
    		replyQFilter = null;
            cmdMsg       = null;
            pmo          = null;
            cmdQName     = null;
            replyQName   = null;
        } catch (MQException mqex) {
            rc = false;
  	   	    cmdQueue = null;
  	   	    replyQueue = null;
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
					   resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
        } catch (IOException e) {
   	   	    // Although in theory possible, it's hard to see how this could happen here
            rc = false;
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "[2]IOException : " + e);
        }

        return rc;
    }
    
    private void drainReplies(MQQueue replyQueue) {
    	MQMessage                 respMsg;
        byte[]                    msgData;
        String                    data;
        MQGetMessageOptions       gmo = new MQGetMessageOptions();
        String                    qName = null;
		int                       loop = 1;

		// CONVERT turns reply text into the local code page before it is read; WAIT makes each get
		// block up to waitInterval.
		gmo.options = CMQC.MQGMO_CONVERT | CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING;
		// The first reply may take time while the command server processes the request, so the
		// first get waits up to 5 s.
		gmo.waitInterval = 5000;
		
        while (loop == 1) {
        	data = null;
        	respMsg = new MQMessage();
        	try {
        		replyQueue.get(respMsg, gmo);
        		msgData = new byte[respMsg.getMessageLength()];
        		respMsg.readFully(msgData);
        		data = new String(msgData);
            	respMsg.clearMessage();
            	// After the first reply, the rest normally follow quickly, so later gets wait only
            	// 250 ms before the loop ends.
            	gmo.waitInterval = 250;
        	} catch (IOException ioe) {
        		logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "[3]IOException : " + ioe);
        		loop = 0;
        		break;
        	} catch (MQException mqex) {
        		// No message available is the normal end of the replies; any other MQ error is
        		// logged. Either way the loop stops.
        		if (mqex.completionCode == MQConstants.MQCC_FAILED && mqex.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
        			// All messages read
        		} else {
        			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
        					resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));	
        		}
        		loop = 0;
        		break;
        	}
        	
            // The first eight characters of each reply are taken as its message identifier and
            // compared with the known codes below.
            String msgId = data.substring(0, 8);
        	
        	// Replies that carry queue attributes
            if (msgId.equals("CSQM401I") || msgId.equals("CSQM403I") ||
            		msgId.equals("CSQM431I") || msgId.equals("CSQM406I")) {
        		// Replies with these identifiers are parsed for the queue name and MAXDEPTH.
        		Hashtable extractedData = parseCommandReply(data);
        		qName = (String)extractedData.get("QUEUE");
        		// Names outside the mask are discarded, so only matching queues enter maxDepths.
        		if (qName != null && !this.queueFilter.matches(qName)) qName = null;
        		Object maxDepthData = extractedData.get("MAXDEPTH");
        		if (qName != null && maxDepthData != null) {
        			maxDepths.put(qName, maxDepthData);
        		}        		
            } 
        	
        	// Other known replies carry no queue data
            else if (msgId.equals("CSQM402I") || msgId.equals("CSQN205I") || msgId.equals("CSQ9022I")) {                    
        	} 
        	msgId = null;
        }
    	gmo = null;
    	qName = null;
    }
        
    /**
     * This method parses a reply to a MQSC command
     * 
     * @param  reply   the string to parse
     * 
     */
    private Hashtable parseCommandReply(String reply) {
        // Builds a table with QUEUE, TYPE and MAXDEPTH taken from the reply text.
        Hashtable ht = new Hashtable();
        String v     = "";
        
        v = TextUtil.getAttribute("QUEUE",    reply);
        ht.put("QUEUE",    v);

        v = TextUtil.getAttribute("TYPE",    reply);
        ht.put("TYPE",    v);

        v = TextUtil.getAttribute("MAXDEPTH",    reply);
        // An empty MAXDEPTH becomes 0. A non-numeric one throws NumberFormatException, which
        // neither drainReplies nor sendDisplayQueueCommand catches.
        if ("".equals(v)) {
        	ht.put("MAXDEPTH", new Integer(0));
        } else {
        	ht.put("MAXDEPTH", new Integer(v.trim()));
        }
        
        return ht;
    }
    
    /**
     * This method appends a line to the csv file with the provided rows.
     */
    private void writeCsvRow(String time, Object[] values) {
    
    	// A row without a queue name is skipped, since the file name comes from it.
    	if (values[0] == null || "".equals(values[0])) {
    		// We don't want one without a queue name
    		return;
        }
    	// One file per queue, named from the queue name via StringUtil.toFileName plus ".csv", under
    	// outputDir.
    	String csvFileName  = StringUtil.toFileName((String)values[0]) + ".csv";
        // For example, an output directory of /tmp and queue APP.IN give /tmp/ plus the toFileName
        // result plus ".csv".
        String csvPath = outputDir + File.separator + csvFileName;      
        RandomAccessFile fileStream = null;
        
        try {
            // Mode "rw" creates the file if it is missing, and seeking to its length makes every
            // write an append.
            fileStream = new RandomAccessFile(csvPath, "rw");
            fileStream.seek(fileStream.length());
            // The header goes out only in non-continuous mode during the first cycle. In
            // continuous mode, files never get a header.
            if (! this.continuous && ! this.headerWritten) {
                fileStream.writeBytes(csvHeader);
            }
            // Writes one line such as 10:15:00,12,9,40,5000, where an unread counter leaves an
            // empty field.
            fileStream.writeBytes(time + ","                + 
                                  values[1] + ","   + 
                                  values[2]    + ","   + 
                                  values[3]      + "," + 
                                  values[4]       +
                                  System.getProperty("line.separator"));
            fileStream.close();
        } catch (FileNotFoundException fne) {
            // Log and carry on
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "FileNotFoundException : " + fne.getLocalizedMessage());
        } catch (IOException io) {
            // Log and carry on
			logger.error(monitorName + " : MQQueueStatisticsMonitor : " + "IOException : " + io.getLocalizedMessage());        
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ioe) {
                    // Swallow this - it doesn't matter if this fails
                }
            }
        }

    }
    
    
    /**
     * @return the current time in milliseconds
     */
    private long currentTimeMillis() {
        // Wall-clock milliseconds, so a system clock change moves both the deadline check and the
        // interval timing.
        Date d = new Date();
        return d.getTime();
    }
    
    /**
     * This method takes the difference between the interval (ms) and how long it took to sample.
     */
    private void sleepRemainder() {
        // For example, with a 60 s interval and a 1500 ms sample it sleeps 58500 ms; if the sample
        // took longer than the interval, it sleeps only 20 ms.
        long sleepFor = (this.intervalSeconds * 1000L) - (sampleEnd - sampleStart);
        if (sleepFor <= 0) {
            // Then the sampling took longer than the interval, so just wait for a token 20ms
            sleepFor = 20;
        }
        
        try {
            Thread.sleep(sleepFor);
        } catch (InterruptedException ie) {
            // Swallow this instead of propagating it
        }
    }
    
}
