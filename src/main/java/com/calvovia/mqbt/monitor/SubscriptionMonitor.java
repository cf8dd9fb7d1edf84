package com.calvovia.mqbt.monitor;

import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.TextUtil;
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

/**
 * This class provides the functionality to monitor either one or many
 * subscriptions on a WebSphere MQ queue manager.
 * 
 */
public class SubscriptionMonitor extends QueueManagerThread
{
	/**
	 * Placeholder only. The constructor always replaces it with the localized header.
	 */
	private String              csvHeader = "" +
                                        	// could also be "\n", "\r" or "\r\n" depending on system.
                                            System.getProperty("line.separator");
	private String              subscriptionName = "*";
	private long                deadline;
	private boolean             includeSystem;
	private boolean			    appendMode;
	private String              outputDirectory;
	private boolean             headerWritten = false;
	private long        	    lastStart;
	private long        	    lastEnd;
	private int                 intervalSeconds;
	private String              logPrefix;
	private PCFMessageAgent 	pcfAgent = null;
	private StarTopicFilter     errorFormatter = null;
	
    /**
     * Constructor
     * 
     * @param profile CommProfile object
     * @param subscriptionMask the subscription mask
     * @param howLongInMilliseconds the number of milliseconds to execute
     * @param secondsToSleep the number of seconds to sleep
     * @param includeSys an indicator for including system subscriptions or not
     * @param append an indicator for appending to or replacing the CSV file
     * @param path the path for where to place the CSV file
     * @param logPrefix the log prefix
     */
	public SubscriptionMonitor(CommProfile profile
			                 , String subscriptionMask
			                 , long howLongInMilliseconds
			                 , int secondsToSleep
			                 , boolean includeSys
			                 , boolean append
			                 , String path
			                 , String logPrefix)
	{
		super(profile);
		
		subscriptionName = subscriptionMask;
		// absolute end time of the monitoring
		deadline = howLongInMilliseconds + currentTimeMillis();
        intervalSeconds = secondsToSleep;
        this.logPrefix = logPrefix;
        includeSystem = includeSys;
        appendMode = append;
        outputDirectory = path;
	
        csvHeader =
           resourceBundle.getString("lbl.cvs.time") + "," +
           resourceBundle.getString("lbl.cvs.subscriptionname") + "," +
           resourceBundle.getString("lbl.cvs.topicstring") + "," +
           resourceBundle.getString("lbl.cvs.subscriptionuser") + "," +
           resourceBundle.getString("lbl.cvs.durable") + "," +
           resourceBundle.getString("lbl.cvs.type") + "," +
           resourceBundle.getString("lbl.cvs.messagecount") + "," +
           resourceBundle.getString("lbl.cvs.lastmessagedate") + "," +
           resourceBundle.getString("lbl.cvs.lastmessagetime") +
           // could also be "\n", "\r" or "\r\n" depending on system.
           System.getProperty("line.separator");
        
        // Used only to recover the mask for error messages.
        errorFormatter = new StarTopicFilter(subscriptionMask);
	}

	/**
	 * A method that will connect to the queue manager and run
	 * the subscription monitoring.
	 */
	public void monitorSubscription()
	{
		// Reset so each run writes the header again in non-append mode.
		headerWritten = false;
		
		try
		{		
			if (connect())
			{
				if (hasOpenCommandInputQueue())
				{
					// The loop's success flag is not used here. Errors are only logged.
					runMonitorLoop();
				}
				else
				{
					logger.error(logPrefix + " : MQSubscriptionMonitor : " + resourceBundle.getString("lbl.cmdservernotrunning"));
				}
			}
		}
		catch(MQException e1)
		{
			logger.error(logPrefix + " : MQSubscriptionMonitor : " + e1.getLocalizedMessage());
           	logger.error(logPrefix + " : MQSubscriptionMonitor : " + resourceBundle.getString("pane.compcode") + " = " + e1.completionCode + " " + 
               		  resourceBundle.getString("pane.reasoncode") + " = " + e1.reasonCode + " - " + MQConstants.lookup(e1.reasonCode, "MQRC_.*"));
		}
		finally
		{
			try
			{
				// The queue manager is disconnected even when connect() returned false or the
				// command server check failed.
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException e)
			{
				logger.error(logPrefix + " : MQBackupQueue : MQException: " + e.getLocalizedMessage());
		    	logger.error(logPrefix + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " + 
		    				  resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
			}
		}
	}
	
    /**
     * A method that implements the main monitoring loop that invokes the PCF and
     * then delegates the writing of the CSV file.
     * 
     * @return a boolean value to indicate success (true) or failure (false)
     */
    private boolean runMonitorLoop()
    {
    	boolean success = true;
        boolean       again = true;
    	
		try
		{
			pcfAgent = new PCFMessageAgent(queueManager);
		
			while ((deadline > currentTimeMillis()) && again)
			{
				lastStart = currentTimeMillis();
				// pcfAgent is null here only after a failed reconnect in an earlier cycle.
				if (pcfAgent == null)
				{
					reconnect();
				}
	            
				if (null != pcfAgent)
				{
					// success reflects only the most recent cycle.
					success = collectMonitoringData();
				}
				lastEnd = currentTimeMillis();
	            
				// Stop when the next cycle would start after the deadline, rather than sleeping
				// past it. For example, with 30 seconds left and a 60 second interval, the loop
				// ends now. So the last sample is taken while less than one interval remains.
				if (deadline <= (currentTimeMillis() + (intervalSeconds*1000L)))
				{
	                again = false;
				}
				else
				{
					waitInterval();
				}
	    	}// end while loop
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			success = false;
			logger.error(logPrefix + " : MQSubscriptionMonitor : ArrayIndexOutOfBoundsException: Error: " + e.getLocalizedMessage());
		}
		catch (NumberFormatException e)
		{
			success = false;
			logger.error(logPrefix + " : MQSubscriptionMonitor : NumberFormatException: Error: " + e.getLocalizedMessage());
		}
		catch (PCFException e)
		{
			success = false;
			logPcfException(e, errorFormatter.getPattern());
		}
		catch (MQException e)
		{
			success = false;
	    	logger.error(logPrefix + " : MQSubscriptionMonitor : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " +
	    			  resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
		}
        catch (Exception e)
        {
        	success = false;
            logger.error(logPrefix + " : MQSubscriptionMonitor : Exception: Error: " + e.getLocalizedMessage());
        }
		try 
		{
			// Disconnect failures are ignored and the field is cleared, so the agent is never
			// reused after the loop ends.
			if (pcfAgent != null)
			{
				pcfAgent.disconnect();
			}
		}
		catch (MQException e) 
		{
			// DO NOTHING!
		}
		
		pcfAgent = null;
        
        return success;
    }

     /**
      * A method that collects the subscription data using a PCF.
      * 
      * @return a boolean value to indicate success (true) or failure (false)
      */
     private boolean collectMonitoringData()
     {
    	 boolean success = true;
    	 // Time of day only, without a date. One stamp is taken per cycle and shared by all of its
    	 // rows.
    	 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    	 
	     logger.info("MQSubscriptionMonitor : " + resourceBundle.getString("lbl.getmonitoringdata"));
	        
		 try
		 {
		   PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_SUB_STATUS);
		   // The mask may contain wildcards such as the default "*", so one request can return
		   // many subscriptions.
		   request.addParameter(MQConstants.MQCACF_SUB_NAME, subscriptionName);
	
		   PCFMessage responses[] = pcfAgent.send(request);
		          
		   // Only short replies are checked up front. A failing first response in a reply of one
		   // or two messages becomes a PCFException. Longer replies fall through to the
		   // per-response filter below.
		   if (responses.length <= 2)
		   {
		     if (responses[0].getCompCode() != MQConstants.MQCC_OK)
		     {
		        throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
		     }
		   }
		         
		   String dateTimeStamp = sdf.format(new Date());
		        
		   for (int i = 0; i < responses.length; i++)
		   {
		        // Only successful responses that carry the parameter parsed below as the topic
		        // string become rows. Others are silently skipped.
		        if ( (responses[i].getCompCode() == MQConstants.MQCC_OK) && 
		             (responses[i].getParameterValue(MQConstants.MQCA_TOPIC_STRING) != null))
		        {
		           Object[] row = parseMessage(responses[i]);
		           
		           if (row != null) writeCsvData(dateTimeStamp, row);
		           
		           row = null;
		        }
		    }//end-for
		
	        // The header goes into every file written during the first cycle of a run, and never
	        // afterwards. In append mode no header is ever written.
	        if (!appendMode)
	        {
	           if (headerWritten == false)
	           {
	                headerWritten = true;
	           }
	        }
	           
	        responses = null;
	        request = null;
		    
		 }
		 catch (ArrayIndexOutOfBoundsException e)
		 {
			 success = false;
			 logger.error(logPrefix + " : MQSubscriptionMonitor : ArrayIndexOutOfBoundsException: Error: " + e.getLocalizedMessage());
		 }
		 catch (NumberFormatException e)
		 {
			 success = false;
			 logger.error(logPrefix + " : MQSubscriptionMonitor : NumberFormatException: Error: " + e.getLocalizedMessage());
		 }
		 catch (PCFException e)
		 {
			success = false;
		 	logPcfException(e, errorFormatter.getPattern());
		 }
		 catch (MQException e)
		 {
			 success = false;
		   	 logger.error(logPrefix + " : MQSubscriptionMonitor : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " +
		   			      resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
		   	 // Reconnect inside the cycle. If that fails, pcfAgent stays null and the main loop
		   	 // retries on its next cycle.
		   	 reconnect();
		 }
		 catch (IOException e)
		 {
			 success = false;
			 logger.error(logPrefix + " : MQSubscriptionMonitor : [1]IOException: Error: \n" + e.getLocalizedMessage());
		 }
		 catch (Exception e)
		 {
			 success = false;
		  	 logger.error(logPrefix + " : MQSubscriptionMonitor : Exception: Error: \n" + e.getLocalizedMessage());
		 }
		 
		 return success;
	} 

     /**
      * This method attempts to reconnect with the queue manager following
      * an MQException.
      */
     private void reconnect()
     {
    	 // Both connections are torn down, ignoring errors, before a fixed 30 second back-off. An
    	 // interrupt only shortens the wait.
    	 logger.info(logPrefix + " : MQSubscriptionMonitor : attempting to reconnect.");
         try 
         {
             if (pcfAgent != null)
            	 pcfAgent.disconnect();
         }
         catch (MQException e)
         {
        	 // DO NOTHING!
         }
         try 
         {
             if (queueManager != null)
                 queueManager.disconnect();
         }
         catch (MQException e)
         {
        	 // DO NOTHING!
         }
        
         pcfAgent = null;
         queueManager= null;
        
         try { Thread.sleep(30000); }
         catch(InterruptedException e) {};
        
         try
         {
        	 // A failed connect leaves pcfAgent null, so the next cycle tries again. Only an
        	 // MQException is reported as a failed reconnect.
        	 // get a PCF Agent
        	 if (connect()) pcfAgent = new PCFMessageAgent(queueManager);    	 
        	    	 
             logger.info(logPrefix + " : MQSubscriptionMonitor : reconnect to " + connectionSettings.name);
         }
         catch (MQException e)
         {
        	 logger.error(logPrefix + " : MQSubscriptionMonitor : reconnect: " + e.getLocalizedMessage());
           	 logger.error(logPrefix + " : MQSubscriptionMonitor : reconnect: " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode + " " +
           			 			  resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
         }
    }

     /**
      * A method that parses the MQ PCF response message and
      * retrieves the information of interest.
      * 
      * @param msg the response message from the PCF command
      * @return an array of Objects that represent the information of interest
      */
    private Object[] parseMessage(PCFMessage msg)
    {
        Object[] row = new Object [9];
        
        String  subname = "";
        String  topicstr = "";
        String  subuser = "";
        int     msgcnt = 0;
        String  lmsgdate = "";
        String  lmsgtime = "";
        byte[]  bsubid = new byte[0];
        String  durable = "";
        String  suborigin = "";
        int     idurable = 0;
        int     isuborigin = 0;
 
        try
        {
        		// Parse the raw PCF message
    		try
    		{
    			subname = msg.getStringParameterValue(MQConstants.MQCACF_SUB_NAME);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			topicstr = msg.getStringParameterValue(MQConstants.MQCA_TOPIC_STRING);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			subuser = msg.getStringParameterValue(MQConstants.MQCACF_SUB_USER_ID);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			idurable = msg.getIntParameterValue(MQConstants.MQIACF_DURABLE_SUBSCRIPTION);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			isuborigin = msg.getIntParameterValue(MQConstants.MQIACF_SUB_TYPE);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			msgcnt = msg.getIntParameterValue(MQConstants.MQIACF_MESSAGE_COUNT);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			lmsgdate = msg.getStringParameterValue(MQConstants.MQCACF_LAST_MSG_DATE);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			lmsgtime = msg.getStringParameterValue(MQConstants.MQCACF_LAST_MSG_TIME);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
    		try
    		{
    			bsubid = msg.getBytesParameterValue(MQConstants.MQBACF_SUB_ID);
    		}
    		catch(PCFException pcfe)
    		{
    			pcfe.printStackTrace();
    		}
        	            	
            // Unknown codes, including 0 when the parameter was absent, are shown as the raw
            // number.
            switch (idurable)
            {
        	   case MQConstants.MQSUB_DURABLE_YES: 
        		   durable = resourceBundle.getString("button.yes");
        		   break;
        	   case MQConstants.MQSUB_DURABLE_NO:
        		   durable = resourceBundle.getString("button.no");
        		   break;
        	   default: 
        		   durable = idurable + ""; 
        		   break;
            }
            
            switch (isuborigin)
            {
        	   case MQConstants.MQSUBTYPE_API:
        		   suborigin = resourceBundle.getString("dialog.api");
        		   break;
        	   case MQConstants.MQSUBTYPE_ADMIN: 
        		   suborigin = resourceBundle.getString("dialog.administration");
        		   break;
        	   case MQConstants.MQSUBTYPE_PROXY: 
        		   suborigin = resourceBundle.getString("dialog.proxy");
        		   break;
        	   default: 
        		   suborigin = isuborigin + ""; 
        		   break;
            }
           
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        row[0] = subname.trim();
        row[1] = topicstr.trim();
        row[2] = subuser.trim();
        row[3] = durable;
        row[4] = suborigin;
        row[5] = new Integer(msgcnt); 
        row[6] = lmsgdate.trim();
        row[7] = lmsgtime.trim(); 
        // The id is not written to the CSV. It is only used in the file name.
        row[8] = bsubid;
        
        // The row is built before this filter, but system subscriptions are dropped here. The
        // prefix test uses the untrimmed values.
        if (!includeSystem)
        	if ( topicstr.startsWith("SYSTEM.") || subname.startsWith("SYSTEM.") )
        		return null;
           
        return row;
    }

    /**
     * This method formats the PCFException.
     * @param e the PCFException object
     * @param mask the subscription mask used to query data from the
     *             queue manager
     */
    private void logPcfException(PCFException e, String mask)
    {
    	StringBuffer buff = new StringBuffer(24576);
    	String       errMsg = "";
    	int reason = 0;
        
        buff.append("PCFException: \n");
        buff.append(resourceBundle.getString("popup.error") + ": " + resourceBundle.getString("dialog.mask") + ": '" + mask + "'\n");
        
        // The exception is assumed to carry the response array. collectMonitoringData always
        // throws it that way.
        PCFMessage[] pcfMsgs = (PCFMessage[])e.exceptionSource;
        for (int i=0; i < pcfMsgs.length; i++)
        {
          buff.append(pcfMsgs[i] + "\n");
          // Only the first response with one of these two reasons is used. Otherwise every
          // response is dumped in full.
          if ((pcfMsgs[i].getReason() == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) ||
              (pcfMsgs[i].getReason() == MQConstants.MQRC_NOT_AUTHORIZED))
          {
        	  reason = pcfMsgs[i].getReason();
        	  break;
          }
        }

        if (reason == MQConstants.MQRC_UNKNOWN_OBJECT_NAME)
        {
          errMsg = resourceBundle.getString("popup.invalidqueuename") + " (" + resourceBundle.getString("dialog.mask") + ")\n"; 
          errMsg += ">>> " + mask + " <<<" + "\n";
          
          // For these two reasons the full dump is replaced by a short message naming the mask.
          buff = new StringBuffer(errMsg);
        }
        else if (reason == MQConstants.MQRC_NOT_AUTHORIZED)
        {
          errMsg = resourceBundle.getString("pane.compcode") + " = 2" + "\n" +
        		  "Reason Code = " + reason + "\n" +
        		  MQConstants.lookup(reason, "MQRC_.*") + "\n";
          errMsg += ">>> " + mask + " <<<" + "\n";
          
          buff = new StringBuffer(errMsg);
        }
        logger.error(logPrefix + " : MQSubscriptionMonitor : " + buff);
    }
    
    /**
     * This method writes the data array of values to the file path
     * specified using the timestamp, unique subscription name and 
     * subscription id.
     * @param timestamp the time value to be used within the CSV file
     * @param row the data array that holds the values to be used the CSV file
     */
    private void writeCsvData(String timestamp, Object[] row)
    {
        RandomAccessFile raf = null;

        // Rows without a subscription name have no usable file name and are dropped.
        if (null == row[0]) return;
        if ("".equals((String)row[0])) return;

        // One file per subscription, keyed by name, topic and subscription id, so each
        // subscription accumulates its own history across cycles.
        String fname = StringUtil.toFileName((String)row[0]) + "_" + StringUtil.toFileName((String)row[1]) + "_" + TextUtil.bytesToString((byte[])row[8]) + ".csv";
        // Runs of whitespace and runs of colons each collapse to a single underscore.
        fname = fname.replaceAll("\\s+","_");
        fname = fname.replaceAll(":+","_");

        // Names are cut to 200 characters plus ".csv", at most 204. Subscriptions whose names
        // share the first 200 characters write to the same file.
        if (fname.length() > 200)
        	fname = fname.substring(0, 200) + ".csv";
        
        logger.info("writeCSVData Sub Name=" + (String)row[0]);
        logger.info("writeCSVData TopicStr=" + (String)row[1]);
        logger.info("writeCSVData Sub Id  =" + TextUtil.bytesToString((byte[])row[8]));
        logger.info("writeCSVData fileName=" + fname);
        
        String sFilename = outputDirectory + System.getProperty("file.separator") + fname;
        
        try
        {
            raf = new RandomAccessFile(sFilename, "rw");
            // The file is opened read-write and positioned at its end, so existing content is
            // always kept. appendMode only decides whether a header line is added.
            raf.seek(raf.length()); // to end of file
            
            if (!appendMode)
            {
               if (headerWritten == false)
               {
	                // write header row
	                raf.writeBytes(csvHeader);
               }
            }
            // write data row
            raf.writeBytes(timestamp + "," + 
			               row[0] + "," +  // subscription name
			               row[1] + "," +  // topic string
			               row[2] + "," +  // subscription user id
			               row[3] + "," +  // durable
			               row[4] + "," +  // subscription type
			               row[5] + "," +  // message count
			               row[6] + "," +  // last message date
			               row[7] +        // last message time
                           // could also be "\n", "\r" or "\r\n" depending on system.
			               System.getProperty("line.separator"));

            raf.close();
            raf = null;
        }
        catch (FileNotFoundException e)
        {
            logger.error(logPrefix + " : MQSubscriptionMonitor : FileNotFoundException : " + e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            logger.error(logPrefix + " : MQSubscriptionMonitor : IOException : " + e.getLocalizedMessage());
        }
        finally
        {
            if (raf != null)
            {
                try { raf.close(); }
                catch (IOException e) {}
            }
        }
    }
    
    /**
     * Method to obtain the current time in epoch milliseconds.
     * @return epoch milliseconds
     */
    private long currentTimeMillis()
    {
		Date d = new Date();
		return d.getTime();
    }
    
    /**
     * Method to wait the desired interval
     */
	private void waitInterval()
	{
	  // in case of abnormal operation (user set values) set sleepMills 
	  //   and safe exit.
	  long sleepMills = ((intervalSeconds*1000L) - (lastEnd-lastStart));
	  
	  // If collection took as long as the interval or longer, or the interval is zero or negative,
	  // pause for 20 ms instead of skipping the sleep.
	  if (sleepMills <= 0) sleepMills = 20;
	  try { Thread.sleep(sleepMills); }
	  catch(InterruptedException e) {};
	}

}// end class definition
