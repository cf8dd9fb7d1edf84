/*
 * Runs a one-pass consistency check over queue manager definitions already loaded into QueueSpec,
 * ChannelInfo, ProcessInfo and EntrySpec arrays, with all the work done inside the constructor. It
 * first rotates the report file, keeping one backup, then writes a timestamped header and runs
 * each check whose input arrays are non-null. Every finding becomes one text line appended to the
 * report through writeReportLine and is also logged at info level, prefixed with the queue manager
 * name. Lookups between the arrays are linear scans by exact, case-sensitive name, and a reported
 * finding does not stop the later checks.
 */
package com.calvovia.mqbt.check;

import com.ibm.mq.constants.MQConstants;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.spec.ChannelInfo;
import com.calvovia.mqbt.spec.EntrySpec;
import com.calvovia.mqbt.spec.OptionSpec;
import com.calvovia.mqbt.spec.ProcessInfo;
import com.calvovia.mqbt.spec.QueueSpec;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * An instance exists only to carry the constructor's run; the fields hold the queue manager name
 * for message prefixes, plus the writer and formatter used while producing the report.
 */
public class CheckUpRules 
{
    /**
     * Equals 4 × 1024 × 1024 bytes. Channel and transmission-queue lengths at or below this value
     * are never compared with the queue manager or dead-letter limits; only larger values trigger
     * those comparisons.
     */
    private static final int MAX_DEFAULT_MESSAGE_LENGTH = 4194304;

    private String queueManagerName;
    /**
     * Logs under the MQBT class's category rather than a CheckUpRules one, so these lines go
     * wherever that logger is configured.
     */
    private Logger logger = Logger.getLogger (MQBT.class);
    private MessageFileStore reportWriter;
    /**
     * Relative path, resolved against the working directory of the process; the constructor moves
     * any previous report aside before the first write.
     */
    private static final String REPORT_FILE_NAME = "MQBT_CheckUp_Report.txt";
    /**
     * Only one backup generation is kept: each run deletes this file and then renames the current
     * report to this name.
     */
    private static final String BACKUP_REPORT_FILE_NAME = REPORT_FILE_NAME + ".bk";
    /**
     * Used only to stamp the report's header line. SimpleDateFormat is not thread-safe, and this
     * instance is used only from the constructor.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Does all the work: rotates the report files, writes the header, then runs the checks in a
     * fixed order, which is the order the findings appear in the report. Any array may be null,
     * and a check is skipped when an array it scans is null. queueManager is dereferenced only by
     * checkChannels, and queueManagerName only labels messages.
     */
    public CheckUpRules(QueueSpec[] localQueues, QueueSpec[] aliasQueues, QueueSpec[] remoteQueues, QueueSpec[] modelQueues,
                        ChannelInfo[] channels, OptionSpec[] options, ProcessInfo[] processes, EntrySpec queueManager, String queueManagerName) 
    {
    	// Separator line, written to both the log and the report around the header.
    	String disclaimer = "----------------------------------------------------------------------";
    	String statusMsg;
    	
        this.queueManagerName = queueManagerName;
        try 
        {
			//
			// Delete the old backup report file.
			//
        	File backupReportFile = new File(BACKUP_REPORT_FILE_NAME);
        	// Deleting first frees the backup name so the rename below can use it; a failed delete
        	// is only logged and the run continues.
        	if (backupReportFile.exists())
        	{
        		if (! backupReportFile.delete())
        		{
                    String msg = queueManagerName + " : CheckUpRules : The deletion of '" + BACKUP_REPORT_FILE_NAME + "' failed.";
                    logger.error(msg);        			
        		}
        	}
        }
        catch (Exception e )
        {
        	// A failure here goes to standard error rather than the logger, and it does not stop
        	// the run.
        	System.err.println("Error: " + e.getLocalizedMessage());
        }
        
        try 
        {
			//
			// Rename the current report file for the backup.
			//
        	File reportFile = new File(REPORT_FILE_NAME);
        	if (reportFile.exists())
        	{
    	        // renameTo reports most failures by returning false rather than throwing, so this
    	        // boolean is the main failure signal; when it fails, the old report stays under
    	        // its current name.
    	        if (! reportFile.renameTo(new File(BACKUP_REPORT_FILE_NAME)))
    	        {
    	            String msg = queueManagerName + " : CheckUpRules : The renaming of '" + BACKUP_REPORT_FILE_NAME + "' failed.";
    	            logger.error(msg);        			
    	        }
        	}
        }
        catch (Exception e )
        {
            String msg = queueManagerName + " : CheckUpRules : " + e.getLocalizedMessage();
            logger.error(msg);        			        	
         }

        // Created only after the rotation, so the first write goes to the report name after the
        // old file has been moved aside.
        reportWriter = new MessageFileStore();        
    	
        statusMsg = "Searching for problems:";
        logger.info(queueManagerName + " : " + disclaimer);
        logger.info(queueManagerName + " : " + statusMsg);        
        logger.info(queueManagerName + " : " + disclaimer);		
		// Only the report copy of the status line carries the formatted timestamp; the log lines
		// above carry the status text alone.
		writeReportLine(dateFormat.format(new Date()) + " : " + statusMsg);
		writeReportLine(disclaimer);
		
		// check the channels
		if (channels != null && localQueues != null)
		{
		    // Needs localQueues to resolve each non-server-connection channel's transmission queue
		    // and to find the dead-letter queue length.
		    checkChannels(channels, localQueues, queueManager);
		}
		
		// Both alias-related checks need all three arrays, although checkLocalQueueBackout also
		// scans aliases as possible backout targets; if any of the three is null, neither check
		// runs.
		if (localQueues != null && aliasQueues != null && remoteQueues != null)
		{
		    checkAliasQueues(aliasQueues, localQueues, remoteQueues);
		}
		if (localQueues != null && aliasQueues != null && remoteQueues != null)
		{		
	        checkLocalQueueBackout(aliasQueues, localQueues, remoteQueues);
		}
        if (localQueues != null && remoteQueues != null)
        {
            checkRemoteQueues(remoteQueues, localQueues);
        }
		// The inhibit check runs separately over each queue kind, so its findings appear grouped
		// by kind in this order: local, alias, remote, model.
		if (localQueues != null)
		{
	        checkQueueInhibited(localQueues);		
		}
		if (aliasQueues != null)
		{
	        checkQueueInhibited(aliasQueues);		
		}
		if (remoteQueues != null)
		{
	        checkQueueInhibited(remoteQueues);
		}
		if (modelQueues != null)
		{		
	        checkQueueInhibited(modelQueues);
		}	        
        if (processes != null && localQueues != null)
        {
            // channels may be null here; channelExists then treats the list as empty, so every
            // channel name taken from TRIGDATA or USERDATA is reported as unknown.
            checkTriggering(localQueues, processes, channels);
        }
        if (processes != null)
        {        
            checkProcesses(processes);        
        }
	}
	
	/**
	 * Appends the text and then a newline as two separate appends, encoding with the platform
	 * default charset through getBytes(). An IOException is logged and swallowed, so a failed
	 * write loses that line but the checks continue; if the first append succeeds and the second
	 * fails, the line is left without its newline.
	 */
	private void writeReportLine(String msg)
	{
        try 
        {
        	reportWriter.appendBytes(REPORT_FILE_NAME, msg.getBytes(), true);
        	reportWriter.appendBytes(REPORT_FILE_NAME, "\n".getBytes(), true);
        } 
        catch (IOException e) 
        {
            logger.error(queueManagerName + " : CheckUpRules: writeRecordToReportFile:" + e.getLocalizedMessage());
        }	
	}
	
	/*
	 * GET DEAD.LETTER.QUEUE - Maximum Message Length
	 */
	private int findDeadLetterQueueMaxLength(QueueSpec[] localQueues, EntrySpec queueManager)
	{
	    // Finds the local queue whose name equals queueManager.getTitle(), the name the channel
	    // messages print as the dead-letter queue, and returns its getMinimum() value, which
	    // checkChannels compares as a maximum message length. The result stays 0 when no queue
	    // matches, so every channel or XMITQ length above 4194304 is then reported as larger than
	    // the dead-letter queue's.
	    int result = 0;
	    
	    int queueCount = localQueues.length;

	    for (int i=0; i < queueCount; i++)
	    {
	    	// The first match wins, and names compare exactly and case-sensitively.
	    	if (queueManager.getTitle().equals(localQueues[i].getName()))
	    	{
	    		result = localQueues[i].getMinimum();
	    		break;
	    	}
	    }
	    return result;
	}
	
	/*
	 * CHECK CHANNELS
	 */
	/**
	 * Check the channels for any errors / questionables conditions.
	 * 
	 * @param channels    Queue Manager's channels
	 * @param localQueues Queue Manager's local queues
	 * 
	 * @return false
	 */
	private boolean checkChannels(ChannelInfo[] channels, QueueSpec[] localQueues, EntrySpec queueManager)
	{
		boolean result = false;
	    String msg;
	    	    
	    boolean foundIt;
		int channelArrayLength = channels.length;
		int localQueuesArrayLength = localQueues.length;	
		// Computed once before the loop, since every channel compares against the same value.
		int deadLetterMaxMessageLength = findDeadLetterQueueMaxLength(localQueues, queueManager); 
		
		// Each channel takes one of two paths. Non-server-connection channels must have a local
		// transmission queue, while server-connection channels get security checks instead. Both
		// paths apply the same two comparisons to the channel's maximum message length.
		for (int i=0; i < channelArrayLength; i++)
		{
			if (channels[i].getType() != MQConstants.MQCHT_SVRCONN) // server-connection channels are checked in the else branch
			{
			    //
			    // Search the XMITQ name and check the USAGE attribute
			    //
			    foundIt = false;
			    for (int j=0; j < localQueuesArrayLength; j++)
			    {
			        // Only the first local queue with this name is checked; the break below then
			        // ends the search.
			        if (channels[i].getTransmissionQueue().equals(localQueues[j].getName()))
			        {
			        	foundIt = true;
				        // isRequired() is read as the XMITQ usage flag, so a matching queue
				        // without it is reported as having the wrong USAGE.
				        if (! localQueues[j].isRequired())
				        {
				        	msg = "Channel=" + channels[i].getName() + " XMITQ=" + channels[i].getTransmissionQueue() + " has incorrect USAGE value.";
				        	writeReportLine(msg);
				            logger.info(queueManagerName + " : " + msg);
				        }
				        int channelMaxMsgLen = channels[i].getMaxMessageLength();			         
				        int localQueuesMaxMsgLen = localQueues[j].getMinimum();
				        
				        // Worked example: a channel length of 104857600 exceeds 4194304, so it is
				        // compared. With a queue manager getPosition() of 104857600 the first test
				        // is false, and with a dead-letter length of 4194304 the second one
				        // reports. A channel length of exactly 4194304 reports nothing here.
				        if (channelMaxMsgLen > MAX_DEFAULT_MESSAGE_LENGTH) 
				        {
				        	// getPosition() is the value the messages print as the queue manager's
				        	// maximum message length.
				        	if (channelMaxMsgLen > queueManager.getPosition())
				        	{
					        	msg = "Channel=" + channels[i].getName() + " channel maximum message length (" + channelMaxMsgLen + 
					        			") is larger than Queue Manager's maximum message length (" + queueManager.getPosition() + ")";
				        		writeReportLine(msg);	        		
					            logger.info(queueManagerName + " : " + msg);				        	
				        	}
				        	if (channelMaxMsgLen > deadLetterMaxMessageLength)
				        	{
					        	msg = "Channel=" + channels[i].getName() + " channel maximum message length (" + channelMaxMsgLen + 
					        			") is larger than Dead Letter Queue's (" + queueManager.getTitle() + ") maximum message length (" + deadLetterMaxMessageLength + ")";
				        		writeReportLine(msg);	        		
					            logger.info(queueManagerName + " : " + msg);				        	
				        	}			        	
				        }
				        // The transmission queue's own length from getMinimum() gets the same two
				        // comparisons independently, so a single channel can yield up to four
				        // length lines.
				        if (localQueuesMaxMsgLen > MAX_DEFAULT_MESSAGE_LENGTH)
				        {
				        	if (localQueuesMaxMsgLen > queueManager.getPosition())
				        	{
					        	msg = "Channel=" + channels[i].getName() + " XMITQ (" + localQueues[j].getName() + ") maximum message length (" + localQueuesMaxMsgLen + 
					        	             ") is larger than Queue Manager's maximum message length (" + queueManager.getPosition() + ")";	
				        		writeReportLine(msg);	        		
					            logger.info(queueManagerName + " : " + msg);				        	
				        	}
				        	if (localQueuesMaxMsgLen > deadLetterMaxMessageLength)
				        	{
					        	msg = "Channel=" + channels[i].getName() + " XMITQ (" + localQueues[j].getName() + ") maximum message length (" + localQueuesMaxMsgLen + 
					        			") is larger than Dead Letter Queue's (" + queueManager.getTitle() + ") maximum message length (" + deadLetterMaxMessageLength + ")";
				        		writeReportLine(msg);	        		
					            logger.info(queueManagerName + " : " + msg);				        	
				        	}			        	
				        }
				        break;
			        }
			    }
			    // A channel with no local queue of that name is reported unless its name starts
			    // with SYSTEM.DEF., which exempts the default definitions; this prefix is shorter
			    // than the SYSTEM.DEFAULT. prefix used for queues.
			    if (! foundIt && ! channels[i].getName().startsWith("SYSTEM.DEF."))
			    {
		        	msg = "Channel=" + channels[i].getName() + " does NOT have a valid transmission queue (XMITQ).";
		        	writeReportLine(msg);
		            logger.info(queueManagerName + " : " + msg);		        				    	
			    }
			}
			else
			{
		        int channelMaxMsgLen = channels[i].getMaxMessageLength();			         
		        
		        // check to see if we have a blank security exit AND a blank SSLCIPHR -> a bad thing hence we warn the user.
		        if ("".equals(channels[i].getSecurityExit()) && "".equals(channels[i].getSslCipher()))
		        {
		        	// Reached only when both the security exit and the SSL cipher are empty; the
		        	// two messages differ only in whether the MCAUSER value is named.
		        	if ("".equals(channels[i].getMcaUser()))
		        	{
			        	msg = "Channel=" + channels[i].getName() + " has a blank MCAUSER and no security exit or SSLCipher. This is a security risk.";	        		
			            writeReportLine(msg);
			            logger.info(queueManagerName + " : " + msg);	
		        	}
		        	else
		        	{
			        	msg = "Channel=" + channels[i].getName() + " has a MCAUSER=" + channels[i].getMcaUser() + " and no security exit or SSLCipher. This is a security risk.";	        		
			            writeReportLine(msg);
			            logger.info(queueManagerName + " : " + msg);	
		        	}
		        }
		        
		        // Independent of the check above, so one channel can be reported twice. The first
		        // three IDs compare ignoring case, but the CHIN suffix test is case-sensitive:
		        // QM1CHIN matches and qm1chin does not. An empty MCAUSER matches none of them.
		        if ("mqm".equalsIgnoreCase(channels[i].getMcaUser()) || "QMQM".equalsIgnoreCase(channels[i].getMcaUser()) || 
		        		"MUSR_MQADMIN".equalsIgnoreCase(channels[i].getMcaUser()) || channels[i].getMcaUser().endsWith("CHIN"))	        	
		        {
		        	msg = "Channel=" + channels[i].getName() + " contains a UserID of '" + channels[i].getMcaUser() + "'. This is a security risk.";	        		
		            writeReportLine(msg);
		            logger.info(queueManagerName + " : " + msg);	      	
		        }
		        // Same channel-length comparisons as on the other path; a server-connection
		        // channel has no transmission queue, so no queue-length checks run here.
		        if (channelMaxMsgLen > MAX_DEFAULT_MESSAGE_LENGTH) 
		        {
		        	if (channelMaxMsgLen > queueManager.getPosition())
		        	{
			        	msg = "Channel=" + channels[i].getName() + " channel maximum message length (" + channelMaxMsgLen + 
			        			") is larger than Queue Manager's maximum message length (" + queueManager.getPosition() + ")";
		        		writeReportLine(msg);	        		
			            logger.info(queueManagerName + " : " + msg);				        	
		        	}
		        	if (channelMaxMsgLen > deadLetterMaxMessageLength)
		        	{
			        	msg = "Channel=" + channels[i].getName() + " channel maximum message length (" + channelMaxMsgLen + 
			        			") is larger than Dead Letter Queue's (" + queueManager.getTitle() + ") maximum message length (" + deadLetterMaxMessageLength + ")";
		        		writeReportLine(msg);	        		
			            logger.info(queueManagerName + " : " + msg);				        	
		        	}			        	
		        }        
			}
		}
		return result;
	}

    /*
	 * CHECK ALIAS QUEUES
	 */
	private boolean checkAliasQueues(QueueSpec[] aliasQueues, QueueSpec[] localQueues, QueueSpec[] remoteQueues)
	{
		boolean result = false;
		String msg;
		String modelName;
	    boolean foundIt;			
		int aliasQueuesArrayLength = aliasQueues.length;		
		int localQueuesArrayLength = localQueues.length;
		int remoteQueuesArrayLength = remoteQueues.length;
		
		// For each alias, the getDescription() value, which the report calls the BaseQueueName,
		// must name a local or remote queue; the remote array is scanned only when no local queue
		// matched. Other aliases and model queues are not accepted as targets. An alias with an
		// empty value is reported unless its name starts with SYSTEM.DEFAULT.
		for (int i=0; i < aliasQueuesArrayLength; i++)
		{
			if (! "".equals(aliasQueues[i].getDescription()))
			{
				modelName = aliasQueues[i].getDescription();
			    // check local and remote queues
			    foundIt = false;
			    for (int j=0; j < localQueuesArrayLength; j++)
			    {
			        if (modelName.equals(localQueues[j].getName()))
			        {
			        	foundIt = true;
			        	break;
			        }
			    }
			    if (! foundIt)
			    {			    	 
				    for (int j=0; j < remoteQueuesArrayLength; j++)
				    {
				        if (modelName.equals(remoteQueues[j].getName()))
				        {
				        	foundIt = true;
				        	break;
				        }
				    }	    
			    }
			    if (! foundIt)
			    {
					msg = "Alias Queue=" + aliasQueues[i].getName() + " has an invalid / unknown BaseQueueName=" + aliasQueues[i].getDescription();
		            writeReportLine(msg);			        	
		        	logger.info(queueManagerName + " : " + msg);    			    	
			    }
			}
			else
			{
				if (! aliasQueues[i].getName().startsWith("SYSTEM.DEFAULT."))
				{
					msg = "Alias Queue=" + aliasQueues[i].getName() + " has a blank BaseQueueName.";
		            writeReportLine(msg);	        		
		            logger.info(queueManagerName + " : " + msg);	    	
				}
			}
		}
		return result;		
	}
	
    /*
	 * CHECK LOCAL QUEUE BACKOUT ATTRIBUTE
	 */
	private boolean checkLocalQueueBackout(QueueSpec[] aliasQueues, QueueSpec[] localQueues, QueueSpec[] remoteQueues)
	{
		boolean result = false;
		    
		String msg;
		String modelName;
	    boolean foundIt;			
		int aliasQueuesArrayLength = aliasQueues.length;		
		int localQueuesArrayLength = localQueues.length;
		int remoteQueuesArrayLength = remoteQueues.length;
        
		// Each local queue with a non-empty getCategory(), which the report calls the
		// BackoutQueueName, must name a local, alias or remote queue, searched in that order and
		// stopping at the first hit. An empty value is not reported, unlike in the alias and
		// remote checks. A queue that names itself counts as found because it is in the local
		// array.
		for (int i=0; i < localQueuesArrayLength; i++)
		{
			if (! "".equals(localQueues[i].getCategory()))
			{
				modelName = localQueues[i].getCategory();
			    // check local, alias and remote queues
			    foundIt = false;
			    for (int j=0; j < localQueuesArrayLength; j++)
			    {
			        if (modelName.equals(localQueues[j].getName()))
			        {
			        	foundIt = true;
			        	break;
			        }
			    }
			    if (! foundIt)
			    {
				    for (int j=0; j < aliasQueuesArrayLength; j++)
				    {
				        if (modelName.equals(aliasQueues[j].getName()))
				        {
				        	foundIt = true;
				        	break;
				        }
				    }			    				    	
			    }
			    if (! foundIt)
			    {			    	 
				    for (int j=0; j < remoteQueuesArrayLength; j++)
				    {
				        if (modelName.equals(remoteQueues[j].getName()))
				        {
				        	foundIt = true;
				        	break;
				        }
				    }	    
			    }
			    if (! foundIt)
			    {
					msg = "Local Queue=" + localQueues[i].getName() + " has an invalid / unknown BackoutQueueName=" + localQueues[i].getCategory();
		            writeReportLine(msg);			        	
		        	logger.info(queueManagerName + " : " + msg);    			    	
			    }
			}
		}
		return result;		
	}
	
    /*
	 * CHECK REMOTE QUEUES
	 */
	private boolean checkRemoteQueues(QueueSpec[] remoteQueues, QueueSpec[] localQueues)
	{
		boolean result = false;
	    String msg;
		boolean foundIt;
    	String xmitqName;
				
		int localQueuesArrayLength = localQueues.length;		
		int remoteQueuesArrayLength = remoteQueues.length;
		
		// Two independent tests run for each remote queue: an empty getHint(), reported as a blank
		// RQMNAME, and the getExample() value, reported as the XmitQueueName, which must name a
		// local queue with the isRequired() usage flag. One queue can therefore produce two lines.
		for (int i=0; i < remoteQueuesArrayLength; i++)
		{
			// Queues whose names start with SYSTEM.DEFAULT. are exempt from the blank-RQMNAME
			// line.
			if ("".equals(remoteQueues[i].getHint()) && ! remoteQueues[i].getName().startsWith("SYSTEM.DEFAULT."))
			{
				msg = "Remote Queue=" + remoteQueues[i].getName() + " has a blank RQMNAME.";
	            writeReportLine(msg);	        		
	            logger.info(queueManagerName + " : " + msg);							
			}
			if (! "".equals(remoteQueues[i].getExample()))
			{
				xmitqName = remoteQueues[i].getExample();
			    // find the XMITQNAME in the local queues array
			    foundIt = false;
			    for (int j=0; j < localQueuesArrayLength; j++)
			    {
			        if (xmitqName.equals(localQueues[j].getName()))
			        {
			        	foundIt = true;				        	
			            // A found queue without the flag is reported as USAGE Normal, and the
			            // search still stops there, so a later local queue with the same name is
			            // never examined.
			            if (! localQueues[j].isRequired())
			            {
			            	msg = "Remote Queue=" + remoteQueues[i].getName() + " has an XmitQueueName=" + remoteQueues[i].getExample() + " with USAGE of Normal.";
			            	writeReportLine(msg);
			                logger.info(queueManagerName + " : " + msg);
			            }
			        	break;
			        }
			    }
			    // Reported only when the name matched no local queue at all; a match with the
			    // wrong usage gets the message above instead.
			    if (! foundIt)
			    {
					msg = "Remote Queue=" + remoteQueues[i].getName() + " has an invalid / unknown XmitQueueName=" + remoteQueues[i].getExample();
		            writeReportLine(msg);	        		
		            logger.info(queueManagerName + " : " + msg);					    
			    }
			}
			else
			{
				// A blank XmitQueueName is exempt only for names starting with SYSTEM.DEFAULT., as
				// in the RQMNAME test above.
				if (! remoteQueues[i].getName().startsWith("SYSTEM.DEFAULT."))
				{
					msg = "Remote Queue=" + remoteQueues[i].getName() + " has a blank XmitQueueName.";
		            writeReportLine(msg);	        		
		            logger.info(queueManagerName + " : " + msg);	    		    		    
				}
			}
		}
		return result;
	}
	
	/*
	 * CHECK QUEUE INHIBITED
	 */
	private boolean checkQueueInhibited(QueueSpec[] queues)
	{
		boolean result = false;
	    String msg;
	    
		int queuesArrayLength = queues.length;
		
		// isVisible() is reported as Get Inhibited and isDefaultOn() as Put Inhibited. Both are
		// tested, so a queue inhibited both ways gets two lines. The same method serves local,
		// alias, remote and model queues.
		for (int i=0; i < queuesArrayLength; i++)
		{
			if (queues[i].isVisible())
			{
				msg = "Queue=" + queues[i].getName() + " is Get Inhibited.";
				writeReportLine(msg);				
	            logger.info(queueManagerName + " : " + msg);
			}
			if (queues[i].isDefaultOn())
			{
				msg = "Queue=" + queues[i].getName() + " is Put Inhibited.";
				writeReportLine(msg);				
	            logger.info(queueManagerName + " : " + msg);
			}			
		}
        return result;
	}
	
	/*
	 * CHECK PROCESSES
	 */
	/**
	 * Scan the processes looking for common errors in the start commands.
	 * 
	 * @param processes array of processes to check
	 * 
	 * @return false
	 */
    private boolean checkProcesses(ProcessInfo[] processes)
    {
		boolean result = false;
	    String msg;
	    
		int processesArrayLength = processes.length;
        
		// A blank application ID is reported and ends that process's checks. Otherwise the
		// platform type selects the rules, and types other than Unix and the two Windows values
		// get no further checks.
		for (int i=0; i < processesArrayLength; i++)
		{
			if ("".equals(processes[i].getApplicationId()))
			{
		        msg = "Process=" + processes[i].getName() + " has a blank Application ID field.";
		        writeReportLine(msg);
		        logger.info(queueManagerName + " : " + msg);					
			}
			else
			{
				// On Unix three tests run independently: an ampersand anywhere in the application
				// ID, no ampersand in the environment data, and an application ID that begins with
				// a backslash. Example: the ID /opt/app/run & with empty environment data yields
				// the first two lines.
				if (processes[i].getType() == MQConstants.MQAT_UNIX) // Unix
		        {
					// Try to catch some common errors
					if (processes[i].getApplicationId().indexOf("&") != -1)
					{
				        msg = "Process=" + processes[i].getName() + " has the '&' in the Application ID field.  It is better to put the '&' in the Environment Data field to start the process in the background.";
				        writeReportLine(msg);
				        logger.info(queueManagerName + " : " + msg);
					}
					if (processes[i].getEnvironmentData().indexOf("&") == -1)
					{
				        msg = "Process=" + processes[i].getName() + " does not have a '&' in the Environment Data field to start the process in the background.";
				        writeReportLine(msg);
				        logger.info(queueManagerName + " : " + msg);
					}
					// Bad usage of the Unix/Linux Path Separator
					if (processes[i].getApplicationId().indexOf("\\") == 0)
					{
				        // The indexOf test above checks only the first character: an ID that
				        // begins with a backslash is reported, while one with a backslash later on
				        // is not.
				        msg = "Process=" + processes[i].getName() + " has the wrong path separator for Unix in the Application ID field (" + 
				        		processes[i].getApplicationId() + "). Use '/' rather than '\\'.";
				        writeReportLine(msg);
				        logger.info(queueManagerName + " : " + msg);
					}					
		        }
		        else if (processes[i].getType() == MQConstants.MQAT_WINDOWS || processes[i].getType() == MQConstants.MQAT_WINDOWS_NT)
		        {
		        	// Windows
		            StringTokenizer tokens = new StringTokenizer(processes[i].getApplicationId(), BLANK);          	              
		            // The first blank-separated token must be start, in any case. Example: start
		            // C:\app\run.exe passes, while C:\app\run.exe fails, and an ID made only of
		            // spaces has no token and also fails. Only BLANK splits tokens, so a tab after
		            // start fuses it to the next word and the test fails.
		            if (! tokens.hasMoreTokens() || ! "start".equalsIgnoreCase(tokens.nextToken()))
		            {
				        msg = "Process=" + processes[i].getName() + " does not have a START prefix in the Application ID field to start the process in the background.";
				        writeReportLine(msg);
				        logger.info(queueManagerName + " : " + msg);
		            }
					// As in the Unix test, only a leading forward slash is reported; a slash later
					// in the ID is not.
					if (processes[i].getApplicationId().indexOf("/") == 0)
					{
				        msg = "Process=" + processes[i].getName() + " has the wrong path separator for Windows in the Application ID field (" + 
				        		processes[i].getApplicationId() + "). Use '\\' rather than '/'.";					
				        writeReportLine(msg);
				        logger.info(queueManagerName + " : " + msg);
					}		            
		        }				
			}
		}
        return result;
	}
	
	/*
	 * CHECK TRIGGERING
	 */
	/**
	 * Check the local triggored queues processes, INITQ and TRIGDATA.
	 * 
	 * @param localQueues array of local queues to check
	 * @param processes array of processes to validate against
	 * @param chls array of channels to validate against
	 * 
	 * @return false
	 */    
	private boolean checkTriggering(QueueSpec[] localQueues, ProcessInfo[] processes, ChannelInfo[] chls)
	{
		boolean result = false;
		String msg;
	
		int queuesArrayLength = localQueues.length;
		
		// The rules depend first on the trigger flag and then on the usage flag. With triggering
		// on and XMITQ usage, the channel to start comes from TRIGDATA when set, otherwise from
		// the named process's USERDATA, and only a blank INITQ is reported. With normal usage, the
		// process must exist with an application ID, and INITQ must be a local queue with depth.
		// With triggering off, any PROCESS or INITQ that is set is reported.
		for (int i=0; i < queuesArrayLength; i++)
		{
			// trigger is ON
			if (localQueues[i].isMandatory())
			{
				// USAGE is XMITQ
				if (localQueues[i].isRequired())
				{
					if ("".equals(localQueues[i].getFormat())) // INITQ
					{
						msg = "Queue=" + localQueues[i].getName() + " has USAGE(XMITQ) with triggering set on but INITQ is blank.";
						writeReportLine(msg);
						logger.info(queueManagerName + " : " + msg);
					}
					// With no process, TRIGDATA is the only source of a channel name, so a blank
					// TRIGDATA is reported on its own.
					if ("".equals(localQueues[i].getGroup())) // PROCESS
					{
						if ("".equals(localQueues[i].getUnit())) // TRIGDATA - CHANNEL
						{
							msg = "Queue=" + localQueues[i].getName() + " has USAGE(XMITQ) with triggering set on but TRIGDATA is blank.";
							writeReportLine(msg);
							logger.info(queueManagerName + " : " + msg);
						}
						else
						{
							if (! channelExists(localQueues[i].getUnit(), chls))
							{
						        msg = "Queue=" + localQueues[i].getName() + " : TriggerData=" + localQueues[i].getUnit() + " is invalid / unknown channel name.";
						        writeReportLine(msg);
						        logger.info(queueManagerName + " : " + msg);
							}
						}
					}
					else
					{
						// PROCESS is NOT blank
						if (! "".equals(localQueues[i].getUnit())) // TRIGDATA - CHANNEL
						{
							if (! channelExists(localQueues[i].getUnit(), chls))
							{
								// trigger data is not blank, so it must be a channel name
						        msg = "Queue=" + localQueues[i].getName() + " : TriggerData=" + localQueues[i].getUnit() + " is invalid / unknown channel name.";
						        writeReportLine(msg);
						        logger.info(queueManagerName + " : " + msg);
							}
						} 
						else
						{
							// Reached with a process named and TRIGDATA blank: the process must
							// exist and its USERDATA must name a known channel.
							ProcessInfo tmpProcess;
							tmpProcess = findProcessByName(localQueues[i].getGroup(), processes);
							if (tmpProcess == null)
							{
								msg = "Queue=" + localQueues[i].getName() + " : Process=" + localQueues[i].getGroup() + " is invalid / unknown.";
								writeReportLine(msg);
								logger.info(queueManagerName + " : " + msg);								
							}
							else
							{
								// PROCESS is NOT blank, so we are dealing with a channel name thru the process's USERDATA field
								if ("".equals(tmpProcess.getUserData()))
								{
									msg = "Queue=" + localQueues[i].getName() + " has USAGE(XMITQ), Process=" + 
										   localQueues[i].getGroup() + " but the process's USERDATA is blank.";
									writeReportLine(msg);
									logger.info(queueManagerName + " : " + msg);									
								}
								else
								{
									// USERDATA is NOT blank
									if (! channelExists(tmpProcess.getUserData(), chls))
									{
										msg = "Queue=" + localQueues[i].getName() + " has USAGE(XMITQ), Process=" + 
										   localQueues[i].getGroup() + " but the process's USERDATA=" + 
										   tmpProcess.getUserData() + " is not a valid channel name.";
										writeReportLine(msg);
										logger.info(queueManagerName + " : " + msg);										
									}
								}
							}
						}
					}
				}
				else
				{
					// USAGE is NORMAL
					if ("".equals(localQueues[i].getGroup())) // PROCESS
					{
						if ("".equals(localQueues[i].getUnit())) // TRIGDATA
						{
						    msg = "Queue=" + localQueues[i].getName() + " has triggering set on but has a blank Process.";
					        writeReportLine(msg);
					        logger.info(queueManagerName + " : " + msg);						
						}
						else
						{
							// trigdata is NOT blank
							if (channelExists(localQueues[i].getUnit(), chls))
							{
						        // A normal-usage queue whose TRIGDATA names an existing channel is
						        // reported; an unknown name is not.
						        msg = "Queue=" + localQueues[i].getName() + " has USAGE(NORMAL), TriggerData=" + localQueues[i].getUnit() + 
						        		" points to a valid channel name.";
						        writeReportLine(msg);
						        logger.info(queueManagerName + " : " + msg);
							}							
						}
					}
					else
					{
						// process is NOT blank
						ProcessInfo tmpProcess;
						tmpProcess = findProcessByName(localQueues[i].getGroup(), processes);
						if (tmpProcess == null)
						{
							msg = "Queue=" + localQueues[i].getName() + " : Process=" + localQueues[i].getGroup() + " is invalid / unknown.";
							writeReportLine(msg);
							logger.info(queueManagerName + " : " + msg);								
						}
						else
						{
							if ("".equals(tmpProcess.getApplicationId()))
							{
								msg = "Queue=" + localQueues[i].getName() + " : Process=" + localQueues[i].getGroup() + " has a blank Application ID field.";
								writeReportLine(msg);
								logger.info(queueManagerName + " : " + msg);								
							}
						}						
					}
					// Runs whether or not the process checks above reported anything, so one queue
					// can yield both a process line and an INITQ line.
					if ("".equals(localQueues[i].getFormat())) // INITQ
					{
						msg = "Queue=" + localQueues[i].getName() + " has triggering set on but has a blank INITQ name.";
						writeReportLine(msg);
						logger.info(queueManagerName + " : " + msg);						
					}
					else
					{
						// INITQ is NOT blank
						if (queueExists(localQueues[i].getFormat(), localQueues))
						{
							// the INITQ value is a valid local queue, so its count should be > 0 to signify that
							// the trigger monitor is actually running.
							if (findQueueByName(localQueues[i].getFormat(), localQueues).getDepth() < 1)
							{
								msg = "Queue=" + localQueues[i].getName() + " : INITQ=" + localQueues[i].getFormat() + 
									  " does not have a trigger monitor running against it.";
								writeReportLine(msg);
								logger.info(queueManagerName + " : " + msg);						
							}
						}
						else
						{
							msg = "Queue=" + localQueues[i].getName() + " : INITQ=" + localQueues[i].getFormat() + " is invalid / unknown.";
							writeReportLine(msg);
							logger.info(queueManagerName + " : " + msg);							
						}
					}
				}
			}
			else
			{
				// trigger is OFF, so let's make sure that the PROCESS and INITQ are blank
				if (! "".equals(localQueues[i].getGroup()))
				{
				    msg = "Queue=" + localQueues[i].getName() + " has triggering set off but it has a Process defined (" + localQueues[i].getGroup() + ").";
			        writeReportLine(msg);
			        logger.info(queueManagerName + " : " + msg);
				}
				if (! "".equals(localQueues[i].getFormat()))
				{
				    msg = "Queue=" + localQueues[i].getName() + " has triggering set off but it has a INITQ defined (" + localQueues[i].getFormat() + ").";
			        writeReportLine(msg);
			        logger.info(queueManagerName + " : " + msg);
				}
			}
		}
        return result;	
	}
	
	/**
	 * Check to see if the specified channel exists in the list of channels.
	 * 
	 * @param name channel name
	 * @param chls array of channel objects
	 * 
	 * @return boolean if channel name found
	 */
	private boolean channelExists(String name, ChannelInfo[] chls)
	{
	    // Exact, case-sensitive match on the channel name. Returns false for an empty or null array.
	    boolean result = false;
	    if (chls == null)
	    {
	        return result;
	    }
	    
	    for (ChannelInfo c : chls)
	    {
	    	// name is never null from the callers, which pass TRIGDATA or USERDATA values only
	    	// after testing that they are non-empty.
	    	if (name.equals(c.getName()))
	    	{
	    		result = true;
	    		break;
	    	}
	    }
	    return result;	
	}
	
	/**
	 * Check to see if the specified queue exists.
	 * 
	 * @param name queue name
	 * @param localQueues array of QueueSpec objects
	 * 
	 * @return boolean if queue name found
	 */
	private boolean queueExists(String name, QueueSpec[] localQueues)
	{
	    boolean result = false;
	    
	    // Linear scan that stops at the first exact match. The array must be non-null;
	    // checkTriggering runs only when localQueues is non-null.
	    for (QueueSpec q : localQueues)
	    {
	    	if (name.equals(q.getName()))
	    	{
	    		result = true;
	    		break;
	    	}
	    }
	    return result;	
	}
	
	/**
	 * Find a process by name in the array.
	 * 
	 * @param name process name
	 * @param processes array of processes
	 * 
	 * @return ProcessInfo object
	 */
	private ProcessInfo findProcessByName(String name, ProcessInfo[] processes)
	{
		// Returns the first process with exactly this name, or null when none matches; both
		// callers test for null before using the result.
		ProcessInfo result = null;
		int processesArrayLength = processes.length;
		
		for (int i=0; i < processesArrayLength; i++)
		{
			if (name.equals(processes[i].getName()))
			{
				result = processes[i];
				break;
			}				
		}
		
		return result;
	}
	
	/**
	 * Find a queue by name in the array.
	 * 
	 * @param name queue name
	 * @param queues array of queues
	 * 
	 * @return QueueSpec object
	 */
	private QueueSpec findQueueByName(String name, QueueSpec[] queues)
	{
		// Returns the first queue with exactly this name, or null when none matches; its one
		// caller confirms the name with queueExists first.
		QueueSpec result = null;
		int queueArrayLength = queues.length;
		
		for (int i=0; i < queueArrayLength; i++)
		{
			if (name.equals(queues[i].getName()))
			{
				result = queues[i];
				break;
			}				
		}
		
		return result;
	}
	
	/**
	 * Sole delimiter for the Windows start-prefix tokenizer, so tabs and other whitespace do not
	 * split tokens.
	 */
	private static final String BLANK = " ";
}
