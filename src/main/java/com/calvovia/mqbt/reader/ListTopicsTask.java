/*
 * Builds a table of topic status for the profile's queue manager, with each row holding topic
 * string, admin topic name, durable subscriptions, default persistence, publish and subscribe
 * inhibit states, and publisher and subscriber counts. listTopics runs the license check, which
 * can end the process, then connects through the inherited connection, sends one PCF
 * inquire-topic-status request and filters the replies by the user's pattern and the system-topic
 * switch. Callers read the result through getRows after listTopics returns. Errors are logged
 * rather than thrown, so a failed run leaves rows empty or partly filled.
 */
package com.calvovia.mqbt.reader;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.HashTopicFilter;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ListTopicsTask extends QueueManagerThread
{
	/**
	 * Serves twice: its pattern is sent to the queue manager as the topic string to inquire on,
	 * and matches re-tests each returned topic string locally.
	 */
	private HashTopicFilter    topicFilter = null;
	private String             configFile;
	/**
	 * Eight columns per row, in the order written at the end of queryTopics; sized exactly to the
	 * number of rows the first pass counts.
	 */
	private Object[][]         rows;
	/**
	 * When false, topics whose admin name or topic string starts with "SYSTEM" are dropped; when
	 * true, a topic whose admin name starts with "SYSTEM" is kept even if the pattern does not
	 * match it.
	 */
	private boolean            includeSystem = false;
	
	private Logger log = Logger.getLogger(MQBT.class);

	public ListTopicsTask(CommProfile          commProfile, 
	                      String               filter,
	                      boolean              includeSystem,
	                      String               configFile)
	{
		super(commProfile);
		
		this.topicFilter   = new HashTopicFilter(filter);
		this.includeSystem = includeSystem;
		this.configFile    = configFile;
	}
		
	public void listTopics() 
	{
		// Reset first so getRows returns an empty array, not the previous run's rows or null, when
		// the query returns early or fails before rows is sized.
		rows = new Object[0][0];
		
		// The boolean result is ignored; what matters is that checkLicense exits the process when
		// neither the trial nor the license passes.
		this.checkLicense();
		
        queryTopics();
	}
	
	private void queryTopics() 
	{
		PCFMessageAgent agent          = null;
        int             i              = 0;
        int             qcount         = 0;
        int             array_index    = 0;
        PCFMessage      request        = null;
        PCFMessage[]    responses      = null;
        String          topicName      = "";
        String          topicString    = "";
        int             type           = 20;
        int             durableSubs    = 0;
        int             defPersistence = 0;
        int             inhibitPub     = 0;
        int             inhibitSub     = 0;
        int             pubCount       = 0;
        int             subCount       = 0;
        String          durableSubTxt  = "";
        String          persistenceTxt = "";
        String          inhibitPubTxt  = "";
        String          inhibitSubTxt  = "";
        
        try
        {
        	// No cleanup is needed here because no connection was made.
        	if (!this.connect())
        	{
        		return;
        	}
        	
        	// PCF requests go through the command input queue, so without a command server there
        	// is nobody to answer; the connection is closed here because the shared cleanup
        	// further down is skipped by this return.
        	if (!this.hasOpenCommandInputQueue()) 
	        {
	            log.error(configFile + " : MQListOfTopics : " + (resourceBundle.getString("lbl.cmdservernotrunning")));
	            
	            queueManager.disconnect();
	            
	            return;
	        }     
        	
            // The agent sends its requests over queueManager's connection, which is why it is
            // disconnected before the queue manager below.
            agent = new PCFMessageAgent(queueManager);
            
            // request every topic matching the filter, with all attributes
            request = new PCFMessage(MQConstants.MQCMD_INQUIRE_TOPIC_STATUS); 
            
            // MQIACF_ALL in the attribute list asks for every status attribute, so the reads in
            // the second pass all find their values.
            request.addParameter(MQConstants.MQCA_TOPIC_STRING, topicFilter.getPattern());
            request.addParameter(MQConstants.MQIACF_TOPIC_STATUS_TYPE, MQConstants.MQIACF_TOPIC_STATUS);
            request.addParameter(MQConstants.MQIACF_TOPIC_STATUS_ATTRS, new int[] { MQConstants.MQIACF_ALL });
            
            responses = agent.send(request);
            
            // A reply set of at most two messages whose first is not OK is treated as a failed
            // command and rethrown as a PCFException carrying the responses, so showPcfError can
            // read their reasons.
            if (responses.length <= 2 && 
                responses[0].getCompCode() != MQConstants.MQCC_OK) 
            {
                PCFException pcfe = new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
                
                throw pcfe;
            }

            // step through all the responses, and count how many topics are listed
            for (i = 0; i < responses.length; i++) 
            {
            	// First pass only counts, so rows can be sized exactly; the condition below must
            	// stay identical to the one in the second pass, or rows would be left null or
            	// array_index would run past the end.
            	if (responses[i].getCompCode() == MQConstants.MQCC_OK) 
            	{
            		if (responses[i].getParameterValue(MQConstants.MQCA_TOPIC_STRING) != null) 
            		{
            			topicName = responses[i].getStringParameterValue(MQConstants.MQCA_ADMIN_TOPIC_NAME);
            			if (topicName != null &&
            			    "".equals(topicName) == false) 
            			{
            				topicName = topicName.trim();
            			}
            			
            			topicString = responses[i].getStringParameterValue(MQConstants.MQCA_TOPIC_STRING);
            			if (topicString != null &&
            				"".equals(topicString) == false) 
            			{
            				topicString = topicString.trim();
            			}
            			
                        // Example with includeSystem false: a topic string "SYSTEM.X" is dropped
                        // whatever the pattern; with includeSystem true, admin name
                        // "SYSTEM.BASE.TOPIC" is kept even when the pattern does not match its
                        // topic string.
                        if ((includeSystem == true || 
                        	(topicName.startsWith("SYSTEM") == false &&
                             topicString.startsWith("SYSTEM") == false)) &&
                        	(topicFilter.matches(topicString) || 
                                 (includeSystem == true && 
                                  topicName.startsWith("SYSTEM")))) 
                		{
            				qcount++;
                		}
            		}
            	}
            }
        
            // Second pass re-reads each OK response, turns its attribute codes into display text
            // and writes only the rows that pass the same filter.
            rows = new Object[qcount][8];
            
            for (i = 0; i < responses.length; i++) 
            {
	            if (responses[i].getCompCode() == MQConstants.MQCC_OK) 
	            {
                    // retrieve the topic string, name and attributes
                    topicString    = responses[i].getStringParameterValue(MQConstants.MQCA_TOPIC_STRING);
                    topicName      = responses[i].getStringParameterValue(MQConstants.MQCA_ADMIN_TOPIC_NAME);
                    durableSubs    = responses[i].getIntParameterValue(MQConstants.MQIA_DURABLE_SUB);
                    defPersistence = responses[i].getIntParameterValue(MQConstants.MQIA_TOPIC_DEF_PERSISTENCE);
                    inhibitPub     = responses[i].getIntParameterValue(MQConstants.MQIA_INHIBIT_PUB);
                    inhibitSub     = responses[i].getIntParameterValue(MQConstants.MQIA_INHIBIT_SUB);
                    pubCount       = responses[i].getIntParameterValue(MQConstants.MQIA_PUB_COUNT);
                    subCount       = responses[i].getIntParameterValue(MQConstants.MQIA_SUB_COUNT);
                    
                    // Known codes become localized words; any other value is shown as its decimal
                    // number, so an unexpected code still appears in the table instead of being
                    // lost.
                    switch (durableSubs) 
                    {
                    	case MQConstants.MQSUB_DURABLE_ALLOWED:
                    		durableSubTxt = resourceBundle.getString("button.yes");
                    		break;
                    	case MQConstants.MQSUB_DURABLE_INHIBITED:
                    		durableSubTxt = resourceBundle.getString("button.no");
                    		break;
                    	default:
                    		durableSubTxt = "" + durableSubs;
                    		break;
                    }
                    
                    switch (defPersistence) 
                    {
                        case MQConstants.MQPER_NOT_PERSISTENT:
                        	persistenceTxt = resourceBundle.getString("button.no");
                            break;
                        case MQConstants.MQPER_PERSISTENT:
                        	persistenceTxt = resourceBundle.getString("button.yes");
                            break;
                        default:
                        	persistenceTxt = "" + defPersistence;
                            break;
                    }

                    switch (inhibitPub) 
                    {
                        case MQConstants.MQTA_PUB_INHIBITED:
                        	inhibitPubTxt = resourceBundle.getString("dialog.inhibit");
                            break;
                        case MQConstants.MQTA_PUB_ALLOWED:
                        	inhibitPubTxt = resourceBundle.getString("dialog.allowed");
                            break;
                        default:
                        	inhibitPubTxt = "" + inhibitPub;
                        	break;
                    }
                    
                    switch (inhibitSub) 
                    {
                        case MQConstants.MQTA_SUB_INHIBITED:
                        	inhibitSubTxt = resourceBundle.getString("dialog.inhibit");
                            break;
                        case MQConstants.MQTA_SUB_ALLOWED:
                        	inhibitSubTxt = resourceBundle.getString("dialog.allowed");
                            break;
                        default:
                        	inhibitSubTxt = "" + inhibitSub;
                            break;
                    }
                                            
                    if ((includeSystem == true || 
                            (topicName.startsWith("SYSTEM") == false &&
                             topicString.startsWith("SYSTEM") == false)) &&
                            (topicFilter.matches(topicString) || 
                             (includeSystem == true && 
                              topicName.startsWith("SYSTEM")))) 
                    {

                        // Both strings are trimmed here because the second pass reads them fresh
                        // from the response, without the trimming done in the first pass.
                        rows[array_index][0] = topicString.trim();
                        rows[array_index][1] = topicName.trim();
                        rows[array_index][2] = durableSubTxt;
                        rows[array_index][3] = persistenceTxt;
                        rows[array_index][4] = inhibitPubTxt;
                        rows[array_index][5] = inhibitSubTxt;
                        rows[array_index][6] = pubCount + "";
                        rows[array_index][7] = subCount + "";
                        array_index++;
                    }
	            }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) 
        {
            log.error(configFile + " : MQListofTopics : " + e.getLocalizedMessage());
        }
        catch (NumberFormatException e) 
        {
            log.error(configFile + " : MQListofTopics : " + e.getLocalizedMessage());
        }
        catch (PCFException e) 
        {
            // The pattern is passed so the logged message can show which mask the queue manager
            // rejected.
            showPcfError(e, topicFilter.getPattern());
        }
        catch (MQException e) 
        {
            log.error(configFile + " : MQListofTopics : " + e.getLocalizedMessage());
            log.error(configFile + " : MQListofTopics : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                    " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
        catch (IOException e) 
        {
            log.error(configFile + " : MQListofTopics : " + e.getLocalizedMessage());
        }

        // Cleanup runs after the catches rather than in a finally block, so it is reached on every
        // path except the two early returns above, each of which has nothing left to close.
        try 
        {
        	if (agent != null) 
            {
            	agent.disconnect();
            }
        }
        catch (MQException e) 
        {
            log.error(configFile + " : MQBackupQueue : MQException: " + e.getLocalizedMessage());
            log.error(configFile + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                    " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
        
		try 
        {
            if (queueManager != null) 
            {
				queueManager.disconnect();
            }
        }
        catch (MQException e) 
        {
            log.error(configFile + " : MQBackupQueue : MQException: " + e.getLocalizedMessage());
            log.error(configFile + " : MQBackupQueue : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                    " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
	}

    /**
     * Logs a PCF failure: by default the full list of responses up to the first recognised reason,
     * or a shorter text when that reason is an unknown object name or missing authority.
     */
    private void showPcfError(PCFException e, String pattern) 
    {
        PCFMessage[] msg = null;
        StringBuffer buf = new StringBuffer(1024*24);
        int reason = 0;
        
        buf.append("PCFException: \n");
        buf.append(resourceBundle.getString("popup.error") + ": " + resourceBundle.getString("dialog.mask") + ": '" + pattern + "'\n");
        
        // exceptionSource holds the responses array passed in when the exception was built in
        // queryTopics.
        msg = (PCFMessage[]) e.exceptionSource;
        // The loop stops at the first unknown-object or not-authorized reason, so later responses
        // are not appended and that reason decides the final text.
        for (int i = 0; i < msg.length; i++) 
        {
            buf.append(msg[i] + "\n");
            
            if (msg[i].getReason() == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) 
            {
                reason = MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
                break;
            }
            else if (msg[i].getReason() == MQConstants.MQRC_NOT_AUTHORIZED) 
            {
                reason = MQConstants.MQRC_NOT_AUTHORIZED;
                break;
            }
        }
        
        if (reason == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) 
        {
            // An unknown object name is reported as an invalid mask, with the pattern set off by
            // the angle-bracket markers.
            buf = new StringBuffer(resourceBundle.getString("popup.invalidqueuename") + " (" + resourceBundle.getString("dialog.mask") + ")\n" + ">>> " + pattern + " <<<\n");
        }
        else if (reason == MQConstants.MQRC_NOT_AUTHORIZED) 
        {
            // The completion code is written as 2 directly, since only a failed reply reaches this
            // branch, and the reason is shown both as a number and as its MQRC_ name.
            buf = new StringBuffer(resourceBundle.getString("pane.compcode") + " = 2\nReason Code = " + reason  + "\n" + MQConstants.lookup(reason, "MQRC_.*") +
                                   "\n" + ">>> " + pattern + " <<<\n");
        }
        
        log.error(configFile + " : MQListofTopics : " + buf.toString());
    }
    
    /**
     * Check the License file
     * 
     * @return boolean is qualified code
     */
    private boolean checkLicense()
    {
        boolean qualifed       = false;
        int     license_status = 0;
        
        LicenseChecker lc = new LicenseChecker();
        
        PropertiesIni props = new PropertiesIni(configFile);
        
        // A config file without a queue manager name or a default queue falls back to the trial
        // check; a failed trial exits with status 0, because license_status is still 0 at that
        // point.
        if ("".equals(props.getQueueManagerName()) ||
        	"".equals(props.getDefaultQueue())) 
        {
            if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) 
            {
                qualifed = false;
            }
            else 
            {
                System.exit( license_status );
            }
        }
        else 
        {
            // A full license is validated against the configured queue manager and default queue;
            // only the status 'G' passes, and any other value ends the process with exit status 0.
            license_status = lc.validateLicense("MQBT", props.getQueueManagerName(), props.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
            
            if ('G' == license_status) 
            {
                qualifed = true;
            }
            else 
            {
                System.exit( 0 );
            }
        }
        
        // True only after a validated license; a passing trial returns false, and every failing
        // path has already exited.
        return qualifed;
    }
    
	/**
	 * Meaningful only after listTopics has run; before that it returns null.
	 */
	public Object[][] getRows() 
	{
		return rows;
	}
}
