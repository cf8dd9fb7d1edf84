/*
 * Polls an IBM MQ queue manager for topic status at a fixed interval until a deadline, and appends
 * one CSV line per topic to a file in an output directory. monitor connects through the inherited
 * connect, checks the command input queue and runs monitorTopics. monitorTopics loops on
 * collectData, which sends an inquire-topic-status PCF request through the shared agent, turns
 * each good response into eight values with parseRecord and appends them with writeRecord. An
 * MQException during collection makes reconnect tear down agent and queueManager, wait and connect
 * again. headerWritten and appendMode together decide whether a header line goes before the first
 * records.
 */
package com.calvovia.mqbt.monitor;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.util.StarTopicFilter;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TopicMonitor extends QueueManagerThread {
	/**
	 * Only a fallback; the constructor always replaces it with the localized column header line.
	 */
	private String header = "" + System.getProperty("line.separator");
	private String topicString = "*";
	/**
	 * Absolute end time in epoch milliseconds, fixed at construction, not when monitor is called.
	 */
	private long deadline;
	private boolean includeSystem;
	private boolean appendMode;
	private String outputDir;
	private boolean headerWritten = false;
	/**
	 * lastStart and lastEnd bracket one collection cycle so waitInterval can subtract its duration
	 * from the interval.
	 */
	private long lastStart;
	private long lastEnd;
	private int intervalSeconds;
	private String label;

	/**
	 * A null agent means no usable connection: monitorTopics then calls reconnect before
	 * collecting.
	 */
	private PCFMessageAgent agent = null;
	/**
	 * Built from the same topic string, but only its pattern is used, as the name shown in error
	 * reports.
	 */
	private StarTopicFilter target = null;

	private Logger log = Logger.getLogger(MQBT.class);

	/**
	 * timelimit is in milliseconds because it is added to epoch milliseconds; for example, 60000
	 * puts the deadline one minute after construction. seconds is the polling interval.
	 */
	public TopicMonitor(CommProfile cs,String topicString,long timelimit,int seconds, boolean includeSystem, boolean appendMode, String outputDir, String label) {
		super(cs);
		this.topicString = topicString;
		this.deadline = (timelimit + currentTime());
		this.intervalSeconds = seconds;
		this.label = label;
		this.includeSystem = includeSystem;
		this.appendMode = appendMode;
		this.outputDir = outputDir;
		
		// The nine columns match the order writeRecord uses: the time, then the eight values from
		// parseRecord.
		header = resourceBundle.getString("lbl.cvs.time")  	            + "," +
				 resourceBundle.getString("lbl.cvs.topicstring")        + "," +
				 resourceBundle.getString("lbl.cvs.topicname")          + "," +
		         resourceBundle.getString("lbl.cvs.durable")            + "," +
		         resourceBundle.getString("lbl.cvs.persistence")        + "," +
		         resourceBundle.getString("lbl.cvs.publications")       + "," +
		         resourceBundle.getString("lbl.cvs.subscriptions")      + "," +
		         resourceBundle.getString("lbl.cvs.publicationcount")   + "," +
		         resourceBundle.getString("lbl.cvs.subscriptioncount")  + 
		         System.getProperty("line.separator");
		target    = new StarTopicFilter(topicString);  // init the topic filter
	}

	/**
	 * Connect to the queue manager, run the monitoring session and disconnect again.
	 */
	public void monitor() {
    	// Reset so that a repeated monitor call in non-append mode writes headers again in its
    	// first cycle.
    	headerWritten   = false;
    	try {
    		if (this.connect()) {
        		// Check that command input queue is open for input
        		if (!this.hasOpenCommandInputQueue()) {
        			log.error(this.label + " : MQTopicMonitor : " + this.resourceBundle.getString("lbl.cmdservernotrunning"));
        		} else {
    				monitorTopics();
        		}
    		}	    
    	} catch(MQException mqex) {
			log.error(this.label + " : MQTopicMonitor : " + mqex.getLocalizedMessage());
			log.error(this.label + " : MQTopicMonitor : " +                            
                              resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
                              resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " +
                              MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
        } finally {
            // Runs even after a failed connect or an exception; a disconnect error is only logged.
            try {
            	if (queueManager != null) {
            		queueManager.disconnect();
            	}
            } catch(MQException mqex) {
                log.error(this.label + " : MQBackupQueue : MQException: " + mqex.getLocalizedMessage());
                log.error(this.label + " : MQBackupQueue : " +                            
                                  resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
                                  resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " +
                                  MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
            }
		}			
	}

	/**
	 * Monitor topics of the connected queue manager
	 */
	private boolean monitorTopics() {
		// Ends up holding the result of the last collectData call, or false if an exception
		// escaped the loop.
		boolean result = true;
		boolean monitoring=true;
		try {
			this.agent = new PCFMessageAgent(queueManager);
			// Every pass through the loop is one cycle: optionally reconnect, collect, then either
			// wait for the next interval or stop.
			while (deadline>currentTime() && monitoring == true) {
				lastStart = currentTime();
				// A failed reconnect in an earlier cycle leaves agent null, so each later cycle
				// retries reconnect until it succeeds or the deadline passes.
				if(agent == null){
					reconnect();
				}
				if(agent != null){
					result = this.collectData();
				}
				lastEnd   = currentTime();
				// Example: with a 60-second interval, 100 seconds left gives another wait and
				// cycle, while 30 seconds left ends the loop at once instead of sleeping past the
				// deadline.
				if (deadline > currentTime() + intervalSeconds*1000L) { 
					// another interval fits before the deadline, so wait for it
					waitInterval();
				} else { 
					monitoring = false;
				}				
			}
		} catch (ArrayIndexOutOfBoundsException aioobx) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : ArrayIndexOutOfBoundsException: Error: " + aioobx.getLocalizedMessage());
		} catch (NumberFormatException nfx) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : NumberFormatException: Error: " + nfx.getLocalizedMessage());
		} catch (PCFException pcfx) {
			result = false;
			this.reportException(pcfx,target.getPattern());
		}  catch (MQException mqex) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : " +                            
                               resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
                               resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " +
                               MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));			
		} catch (Exception x) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : Exception: Error: " + x.getLocalizedMessage());
		} 	
		// this disconnect may throw an exception.
		try{
			if(agent != null){
				agent.disconnect(); //disconnect this too							
			}
		}catch(MQException mqex){
		}
		agent=null; // null the agent on exit.
		return result;
	}

	/**
	 * Send a PCF message to the command queue to collect monitor data.
	 */
	private boolean collectData() {
		boolean result = true;
		PCFMessage send;
		PCFMessage[]    responses = null;
		// Only the time of day is recorded, so rows from different days cannot be told apart.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		
		log.info("MQTopicMonitor : " + resourceBundle.getString("lbl.getmonitoringdata"));
    	try {
	    		// Asks for the status of topicString with all status attributes (MQIACF_ALL).
	    		send = new PCFMessage(MQConstants.MQCMD_INQUIRE_TOPIC_STATUS);
	    		send.addParameter(MQConstants.MQCA_TOPIC_STRING,            topicString);
	    		send.addParameter(MQConstants.MQIACF_TOPIC_STATUS_TYPE,     MQConstants.MQIACF_TOPIC_STATUS);
	    		int[] attribs = {MQConstants.MQIACF_ALL};
	    		send.addParameter(MQConstants.MQIACF_TOPIC_STATUS_ATTRS,attribs);
	    		responses = agent.send(send);
	    		// Proceeds when there are more than two responses or the first one is OK. A lone
	    		// failed response is turned into a PCFException carrying all responses, so
	    		// reportException can inspect them. An empty array would raise
	    		// ArrayIndexOutOfBoundsException, which is caught below.
	    		if ((responses.length > 2) || (responses[0].getCompCode() == MQConstants.MQCC_OK)) {
		    		// One timestamp is taken per cycle, so all rows of the same poll share the
		    		// same time.
		    		String time = format.format(new Date());
		    		for (int i = 0; i < responses.length; i++) {
		    			// only successful responses that carry a topic string are recorded
		    			if((responses[i].getCompCode() == MQConstants.MQCC_OK) && (responses[i].getParameterValue(MQConstants.MQCA_TOPIC_STRING) != null)){
		    				Object[] data = this.parseRecord(responses[i]);
			    			if(data != null){
			    				writeRecord(time,data);
			    			}
			    			data = null;
		    			}
		    		}
		    		// After the first processed cycle, no further headers are written in
		    		// non-append mode, even if that cycle wrote no rows.
		    		if (!appendMode && !headerWritten) headerWritten=true;
	    		}else{
	    			throw new PCFException(responses[0].getCompCode(),responses[0].getReason(),responses);
	    		}
	    		send = null;
	    		responses = null;
		} catch (ArrayIndexOutOfBoundsException aioobx) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : ArrayIndexOutOfBoundsException: Error: " + aioobx.getLocalizedMessage());
		} catch (NumberFormatException nfx) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : NumberFormatException: Error: " + nfx.getLocalizedMessage());
		} catch (PCFException pcfx) {
			result = false;
			this.reportException(pcfx,target.getPattern());
		} catch (MQException mqex) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : " +                            
                               resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " +
                               resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " +
                               MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			// reconnect blocks for at least 30 seconds and replaces agent; monitorTopics picks up
			// the new agent, or a null agent, in its next cycle.
			this.reconnect();
		} catch (IOException iox) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : [1]IOException: Error: \n" + iox.getLocalizedMessage());
		} catch (Exception x) {
			result = false;
			log.error(this.label + " : MQTopicMonitor : Exception: Error: \n" + x.getLocalizedMessage());
		} 		
		return result;
	}	
	
	/**
	 * Disconnects both objects ignoring errors, sleeps 30 seconds, then connects and builds a new
	 * agent.
	 */
	private void reconnect(){
		log.info(this.label + " : MQTopicMonitor : attempting to reconnect.");
		// ensure everything disconnected
		try{
			if(agent != null){
				agent.disconnect(); //disconnect this too				
			}
		}catch(MQException mqe){}
		try{
			if(queueManager != null){
				queueManager.disconnect(); //disconnect this                
			}
		}catch(MQException mqe){}
		
		// Nulled before reconnecting, so a failed connect leaves agent null and the next cycle
		// tries again.
		agent = null;
		queueManager = null;
		// wait a bit before trying to reconnect
		try {
			// This sleep falls inside the measured cycle, so waitInterval shortens or skips the
			// next wait to make up for it.
			Thread.sleep(30000); //30 seconds
		} catch (InterruptedException e) {}
		// attempt to reconnect queue manager
		try{
			// When connect returns false, no agent is created and agent stays null.
			if (this.connect()) this.agent = new PCFMessageAgent(queueManager);			
			log.info(this.label + " : MQTopicMonitor : reconnect to " + this.connectionSettings.name);
		}catch(MQException mqe){
			log.error(this.label + " : MQTopicMonitor : reconnect: " + mqe.getLocalizedMessage());
			log.error(this.label + " : MQTopicMonitor : reconnect: " +                            
                    resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " +
                    resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                    MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
		}
	}

	/**
	 * Returns eight display values, or null when the record is a SYSTEM. topic and system topics
	 * are excluded.
	 */
	private Object[] parseRecord(PCFMessage record){
		Object[] data=new Object[8];
		String topic = "";
		String name="";
		String durable="";
		String persist="";
		String pub="";
		String sub="";
		int pubcount=0,subcount=0;
		// The values are read in order; if one is missing, the exception is printed and that field
		// and every later one keep their defaults of empty string or zero.
		try {
			topic = record.getStringParameterValue(MQConstants.MQCA_TOPIC_STRING);
			name  = record.getStringParameterValue(MQConstants.MQCA_ADMIN_TOPIC_NAME);
			int durability = record.getIntParameterValue(MQConstants.MQIA_DURABLE_SUB);			
			int persistence = record.getIntParameterValue(MQConstants.MQIA_TOPIC_DEF_PERSISTENCE);
			int pubEnabled = record.getIntParameterValue(MQConstants.MQIA_INHIBIT_PUB);
			int subEnabled = record.getIntParameterValue(MQConstants.MQIA_INHIBIT_SUB);
			pubcount = record.getIntParameterValue(MQConstants.MQIA_PUB_COUNT);
			subcount = record.getIntParameterValue(MQConstants.MQIA_SUB_COUNT);
			// Known codes map to localized words; any other code is shown as its number.
			switch (durability) {
		        case MQConstants.MQSUB_DURABLE_ALLOWED: durable = resourceBundle.getString("button.yes"); break;
		        case MQConstants.MQSUB_DURABLE_INHIBITED: durable = resourceBundle.getString("button.no"); break;
		        default:                                        durable = durability + "";
		    }
			switch (persistence) {
		        case MQConstants.MQPER_NOT_PERSISTENT:      persist = resourceBundle.getString("button.no"); break;
		        case MQConstants.MQPER_PERSISTENT:      persist = resourceBundle.getString("button.yes"); break;
		        default:   persist = persistence + "";
		    }
			switch (pubEnabled) {
		        case MQConstants.MQTA_PUB_INHIBITED: pub = resourceBundle.getString("dialog.inhibit"); break;
		        case MQConstants.MQTA_PUB_ALLOWED: pub = resourceBundle.getString("dialog.allowed"); break;
		        default:                      pub = pubEnabled + "";
		    }
			switch (subEnabled) {
		        case MQConstants.MQTA_SUB_INHIBITED: sub = resourceBundle.getString("dialog.inhibit"); break;
		        case MQConstants.MQTA_SUB_ALLOWED: sub = resourceBundle.getString("dialog.allowed"); break;
		        default:                      sub = subEnabled + "";
		    }
		} catch (PCFException e1) {e1.printStackTrace();
		}
		// Surrounding blanks are removed from the two name strings.
		data[0]=topic.trim();
		data[1]=name.trim();
		data[2]=durable;
		data[3]=persist;
		data[4]=pub;
		data[5]=sub;
		data[6]=new Integer(pubcount);
		data[7]=new Integer(subcount);
		// The filter runs after the array is built; a topic string or admin name starting with
		// SYSTEM. causes the record to be dropped.
		if (!includeSystem) {
			if (topic.startsWith("SYSTEM.") || name.startsWith("SYSTEM.")) return null;
		}	
		return data;
	}
	
	/**
	 * Logs the whole response list unless a response has an unknown-object or not-authorized
	 * reason; the first such match replaces the text with a short message.
	 */
	private void reportException(PCFException pcf, String name) {
		boolean unknownObjectFound = false;
    	boolean notAuthorizedFound   = false;		
    	StringBuffer errorText = new StringBuffer(24*1024);
		
        errorText.append("PCFException: \n");
        errorText.append(                              // start of a new message		
				        resourceBundle.getString("popup.error") + ": " +
				        resourceBundle.getString("dialog.mask") + ": " +
				        "'" + name    + "'\n"
		);
		
    	// The cast relies on exceptionSource holding a PCFMessage array, as the throw in
    	// collectData supplies.
    	PCFMessage[] rm = (PCFMessage[])pcf.exceptionSource;
		// The scan stops at the first matching reason, so responses after it are not added to the
		// text.
		for (int i = 0; i < rm.length; i++) {
			errorText.append(rm[i] + "\n");  // add the details to the text pane
			if ((rm[i].getReason()) == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
				 unknownObjectFound = true;
				 break;
			} else if ((rm[i].getReason()) == MQConstants.MQRC_NOT_AUTHORIZED) {
				 notAuthorizedFound = true;
				 break;
			}
        }
     	if (unknownObjectFound) {
     		errorText = new StringBuffer(resourceBundle.getString("popup.invalidqueuename") + " (" + resourceBundle.getString("dialog.mask") + ")\n" +
				                           ">>> " + name + " <<<\n");
		} else if (notAuthorizedFound) {  
     		errorText = new StringBuffer("" + resourceBundle.getString("pane.compcode") + " = " + MQConstants.MQCC_FAILED + "\n" + 
		                                 "Reason Code = " + MQConstants.MQRC_NOT_AUTHORIZED + "\n" +			                                                                  
					                      MQConstants.lookup(MQConstants.MQRC_NOT_AUTHORIZED, "MQRC_.*") + "\n" +
					                      ">>> " + name + " <<<\n"
 			);									
		}
     	log.error(this.label + " : MQTopicMonitor : " + errorText);
	}
	
	private void writeRecord(String time,Object[] params) {
		// Records with a null or empty topic string are never written.
		if(params[0] != null && !"".equals(params[0])){ 
		    try {
		    	// Each topic string and admin name pair gets its own file, named topic_name.csv.
		    	String fileName = StringUtil.toFileName((String)params[0]) + "_" + StringUtil.toFileName((String)params[1]) + ".csv";
		    	// Whitespace still left after StringUtil.toFileName becomes underscores; for
		    	// example, "a b" becomes "a_b".
		    	fileName = fileName.replaceAll("\\s+", "_"); // replace whitespace in the file name
		    	// A name longer than 200 characters is cut to 200 and given ".csv" again, so the
		    	// name is at most 204 characters. Two long names that share those first 200
		    	// characters end up in the same file.
		    	if (fileName.length() > 200) {
		        	fileName = fileName.substring(0, 200) + ".csv";
		        }
		    	String fileToOpen = this.outputDir + System.getProperty("file.separator") + fileName;
		        // Mode "rw" creates the file if it is missing, and seeking to its length makes
		        // every write an append.
		        RandomAccessFile raf = new RandomAccessFile(fileToOpen, "rw");
		        try {
		        raf.seek(raf.length());
		        // In append mode no header is ever written. Otherwise one is written in the first
		        // cycle, even if the file already has content.
		        if (!appendMode && !headerWritten) {
		        	raf.writeBytes(header);
		        }
		        // writeBytes keeps only the low eight bits of each character, so characters beyond
		        // Latin-1 are not stored intact.
		        raf.writeBytes(time                 + "," +
			       params[0] + "," +
			       params[1] + "," +
			       params[2] + "," +
			       params[3] + "," +
			       params[4] + "," +
			       params[5] + "," +
			       params[6] + "," +
			       params[7] + 
		          System.getProperty("line.separator"));
		        } finally {
		        	raf.close();
		        }
		    } catch (FileNotFoundException e) {
		        log.error(this.label + " : MQTopicMonitor : FileNotFoundException : " + e.getLocalizedMessage());
		    } catch (IOException e) {
		    	log.error(this.label + " : MQTopicMonitor : IOException : " + e.getLocalizedMessage());
		    }
		}
	}

	/**
	 * Wall-clock time in epoch milliseconds, used for both the deadline and the cycle timing.
	 */
	private long currentTime() {
		Date now = new Date();
		return now.getTime();
	}
	
	private void waitInterval() {
		// Example: with a 60-second interval, a 5-second cycle sleeps 55000 ms, while a 65-second
		// cycle (for instance one that included a reconnect) gives a negative value and falls back
		// to 20 ms.
		long duration = (intervalSeconds * 1000L) - (lastEnd - lastStart);
		if (duration <= 0) duration = 20;
		// wait - next measure due in seconds
		try { Thread.sleep(duration); } catch (InterruptedException e) {}
	}
}
