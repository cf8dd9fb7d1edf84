/*
 * Collects an inventory of one queue manager's objects over PCF and passes it to a rules check.
 * runCheckUp first calls checkLicense, which either returns or ends the JVM. It then opens the
 * connection held by the superclass and calls each private getter in turn. Every getter opens its
 * own PCFMessageAgent on the shared queueManager, sends one inquiry, copies the replies into spec
 * objects and disconnects the agent. Errors are logged rather than thrown, so a getter yields null
 * or an empty array, and handlePcfException decides which. The queue manager connection is closed
 * in runCheckUp's finally block after the rules have run.
 */
package com.calvovia.mqbt.checkup;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.CheckUpRules;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.spec.ChannelInfo;
import com.calvovia.mqbt.spec.EntrySpec;
import com.calvovia.mqbt.spec.OptionSpec;
import com.calvovia.mqbt.spec.ProcessInfo;
import com.calvovia.mqbt.spec.QueueSpec;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * connect(), queueManager and resourceBundle are not declared here, so they come from
 * QueueManagerThread; every getter depends on queueManager being connected first.
 */
public class MQCheckUp extends QueueManagerThread {
	/**
	 * Messages go to the logger category of the MQBT class, not to one named after this class.
	 */
	private Logger               log = Logger.getLogger(MQBT.class);
	/**
	 * Prefixes every log line, is handed to the PropertiesIni constructor in checkLicense, and is
	 * passed on to CheckUpRules.
	 */
	private String queueManagerName  = "";
	
	/**
	 * Only stores the name alongside what the superclass keeps from the profile.
	 */
	public MQCheckUp(CommProfile comm_profile, String qmgr_name) {
		super(comm_profile);
		this.queueManagerName = qmgr_name;
	}
	
	/**
	 * Runs one full inventory over a single connection, then hands every list to CheckUpRules.
	 * Each getter logs and swallows its own errors and returns null, so any argument passed to
	 * CheckUpRules may be null. An unknown name or an empty match gives an empty array.
	 */
	public void runCheckUp() {
		// The boolean result is ignored: every failing outcome inside checkLicense ends the JVM,
		// so reaching the next line means the run may go on.
		checkLicense();
		
		try {
			// A failed connect returns at once, but the finally block still runs and disconnects
			// queueManager if one is set.
			if (!connect()) {
				return;
			}
			
			log.info(queueManagerName + " : Retrieving all local queues.");
			// The wildcard "*" asks for every object of the type; the four queue types need
			// separate inquiries because getQueues sends a different attribute list for each.
			QueueSpec[] queues = getQueues("*", MQConstants.MQQT_LOCAL);

			log.info(queueManagerName + " : Retrieving all alias queues.");
			QueueSpec[] alias_queues = getQueues("*", MQConstants.MQQT_ALIAS);
			
			log.info(queueManagerName + " : Retrieving all remote queues.");
			QueueSpec[] remote_queues = getQueues("*", MQConstants.MQQT_REMOTE);
			
			log.info(queueManagerName + " : Retrieving all cluster queues.");
			QueueSpec[] cluster_queues = getQueues("*", MQConstants.MQQT_CLUSTER);
			
			log.info(queueManagerName + " : Retrieving all channels.");
	        ChannelInfo[] channel_info = getChannels("*");
	        
	        log.info(queueManagerName + " : Retrieving all namelists.");
	        OptionSpec[] namelists = getNamelists("*");
	        
	        log.info(queueManagerName + " : Retrieving all MQ processes.");
	        ProcessInfo[] processes = getProcesses("*");
	        
	        log.info(queueManagerName + " : Retrieving queue manager attributes.");
	        // This getter returns null rather than an empty array when its inquiry fails, even for
	        // an unknown-object reason, because it ignores handlePcfException's result.
	        // CheckUpRules is then built only for what its constructor does; the instance is not
	        // kept.
	        EntrySpec qmgr_attrs = getQMgrAttributes();
	        
	        // process the check up rules
	        new CheckUpRules(queues, alias_queues, remote_queues, cluster_queues, channel_info, namelists, processes, qmgr_attrs, queueManagerName);
	        
		} catch (MQException mqex) {
			// The getters catch their own MQExceptions, so this handler sees only those raised
			// outside them; MQConstants.lookup turns reasonCode into its MQRC_ constant name for
			// the log.
			log.error(queueManagerName + " : MQCheckUp : MQException: " + mqex.getLocalizedMessage());
			log.error(queueManagerName + " : MQCheckUp" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			return;
		} finally {
			try {
				// The null check covers the case where connect() left no queue manager object to
				// disconnect.
				if (queueManager != null) {
					queueManager.disconnect();
				}
			} catch (MQException mqex) {
				log.error(queueManagerName + " : MQCheckUp : MQException: " + mqex.getLocalizedMessage());
				log.error(queueManagerName + " : MQCheckUp" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode + " - " + MQConstants.lookup(mqex.reasonCode, "MQRC_.*"));
			}
		}
	}
	
	/**
	 * Returns true for a valid licence and false for a passing trial; every other outcome calls
	 * System.exit, so either return value lets the run proceed.
	 */
	private boolean checkLicense() {
		int rc = 0;
		LicenseChecker lc = new LicenseChecker();
		PropertiesIni props = new PropertiesIni(queueManagerName);
		// Full validation is tried only when both the stored queue manager name and default queue
		// are non-empty; otherwise control falls through to the trial check.
		if (!"".equals(props.getQueueManagerName()) && !"".equals(props.getDefaultQueue())) {
			// Only the result 'G' counts as valid; any other character leads to the exit below.
			if (lc.validateLicense("MQBT", props.getQueueManagerName(), props.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId()) == 'G') {
				return true;
			} else {
				// System.exit stops the whole JVM with status rc, which is 0, so this path never
				// returns to runCheckUp.
				System.exit(rc);
			}
		}
		
		// A passing trial returns false, which runCheckUp treats the same as a full licence
		// because it ignores the value.
		if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
			return false;
		}
		// The return after this call is never reached at run time, because System.exit does not
		// return; Java still needs it since exit is an ordinary method call.
		System.exit(rc);
		return false;
	}
	
	/**
	 * Returns only sender, server and server-connection channels, in an array sized exactly by a
	 * first counting pass over the replies. A failure gives null, except an unknown-object or
	 * none-found reply, which gives an empty array.
	 */
	private ChannelInfo[] getChannels(String channel_name) {
        int qtype = 0;
        ChannelInfo[] channel_info = null;
        PCFMessageAgent agent = null;
        
        try {
            // These attributes are requested for all channel types; MQCHT_ALL keeps the inquiry
            // from filtering by type, so the filtering happens in the two loops below.
            int[] attrs = { 
            		        MQConstants.MQCACH_CHANNEL_NAME, 
            		        MQConstants.MQIACH_CHANNEL_TYPE, 
            		        MQConstants.MQCACH_XMIT_Q_NAME, 
            		        MQConstants.MQCACH_MCA_USER_ID, 
            		        MQConstants.MQIACH_MAX_MSG_LENGTH,
            		        MQConstants.MQCACH_SSL_CIPHER_SPEC, 
            		        MQConstants.MQCACH_SEC_EXIT_NAME };
            
            agent = new PCFMessageAgent(queueManager);
            PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_CHANNEL);
            request.addParameter(MQConstants.MQCACH_CHANNEL_NAME, channel_name);
            request.addParameter(MQConstants.MQIACH_CHANNEL_TYPE, MQConstants.MQCHT_ALL);
            request.addParameter(MQConstants.MQIACF_CHANNEL_ATTRS, attrs);

            PCFMessage[] responses = agent.send(request);

            //
            // Check the completion code of the headermessage
            // Pass the header message to the exception handler if not successful
            if (responses.length <= 2 && responses[0].getCompCode() != MQConstants.MQCC_OK) {
                // A list of at most two messages whose first is not MQCC_OK is treated as a
                // whole-command failure and sent to handlePcfException. An empty list makes
                // responses[0] throw ArrayIndexOutOfBoundsException, which is logged below and
                // leaves the result null.
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }

            // count the sender, server and server-connection channels
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the channel name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCACH_CHANNEL_NAME) != null) {
                    // qtype counts kept channels here, not queue types. Example: replies for
                    // SENDER, RECEIVER and SVRCONN give qtype 2, so the array below gets two
                    // slots.
                    switch (responses[i].getIntParameterValue(MQConstants.MQIACH_CHANNEL_TYPE)) {
                        case MQConstants.MQCHT_SENDER:
                        case MQConstants.MQCHT_SERVER:
                        case MQConstants.MQCHT_SVRCONN:
                            qtype++;
                            break;
                        default:
                            break;
                    }
                }
            }

            // The filling loop must keep the same conditions as the counting loop; if they drift
            // apart, j can pass the array's end and the exception handler below returns the partly
            // filled array.
            channel_info = new ChannelInfo[qtype];
            int j = 0;
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the channel name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCACH_CHANNEL_NAME) != null) {
                    String name = responses[i].getStringParameterValue(MQConstants.MQCACH_CHANNEL_NAME);
                    int ctype = responses[i].getIntParameterValue(MQConstants.MQIACH_CHANNEL_TYPE);
                    String xmitq_name = "";
                    
                    switch (ctype) {
                        case MQConstants.MQCHT_SENDER:
                        case MQConstants.MQCHT_SERVER:
                        // The three cases share one body; only the transmission queue differs,
                        // being read for sender and server channels and left empty for
                        // server-connection ones.
                        case MQConstants.MQCHT_SVRCONN:
                            // server-connection channels have no transmission queue
                            if (ctype != MQConstants.MQCHT_SVRCONN) {
                            	xmitq_name = responses[i].getStringParameterValue(MQConstants.MQCACH_XMIT_Q_NAME);
                            } else {
                            	xmitq_name = "";
                            }
                            String mca_user_id = responses[i].getStringParameterValue(MQConstants.MQCACH_MCA_USER_ID);
                            String sec_exit_name = responses[i].getStringParameterValue(MQConstants.MQCACH_SEC_EXIT_NAME);
                            int max_msg_length = responses[i].getIntParameterValue(MQConstants.MQIACH_MAX_MSG_LENGTH);
                            String ssl_cipher_spec = responses[i].getStringParameterValue(MQConstants.MQCACH_SSL_CIPHER_SPEC);
                            
                            // ChannelInfo takes its arguments in a different order from the
                            // requested attributes: name, transmission queue, MCA user, security
                            // exit, type, maximum message length, cipher spec.
                            channel_info[j] = new ChannelInfo(name, xmitq_name, mca_user_id, sec_exit_name, ctype, max_msg_length, ssl_cipher_spec);
                            
                            j++;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Also reached for an empty reply list; whatever was assigned to channel_info before
            // the exception is what gets returned.
            log.error(queueManagerName + " : processChannels() : " + e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
        	log.error(queueManagerName + " : processChannels : " + nfe.getLocalizedMessage());
        } catch (PCFException pcfe) {
            // Only an unknown-object or none-found reason gives an empty array; any other PCF
            // error leaves null for CheckUpRules.
            if (handlePcfException(pcfe, channel_name)) channel_info = new ChannelInfo[0];
        } catch (MQException mqe) {
            log.error(queueManagerName + " : processChannels : " + mqe.getLocalizedMessage());
            log.error(queueManagerName + " : processChannels" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } catch (IOException ioe) {
        	log.error(queueManagerName + " : processChannels : " + ioe.getLocalizedMessage());
        }
        
        //
        // Disconnect the agent
		try {
	        // Each getter closes its own agent; a disconnect error is dropped so it cannot replace
	        // the result already built.
	        if (agent != null)
	            agent.disconnect();
		} catch (MQException ignore) {}
        
        return channel_info;
    }
	
	/**
	 * Keeps every successful reply that carries a namelist name, together with its names and
	 * count, in reply order.
	 */
	private OptionSpec[] getNamelists(String name) {
        int qtype = 0;
        OptionSpec[] namelists = null;
        PCFMessageAgent agent = null;
        
        try {
            int[] attrs = { 
            		        MQConstants.MQCA_NAMELIST_NAME, 
            		        MQConstants.MQIA_NAME_COUNT, 
            		        MQConstants.MQCA_NAMES 
            		   };
            
            agent = new PCFMessageAgent(queueManager);
            PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_NAMELIST);
            request.addParameter(MQConstants.MQCA_NAMELIST_NAME, name);
            request.addParameter(MQConstants.MQIACF_NAMELIST_ATTRS, attrs);

            PCFMessage[] responses = agent.send(request);

            //
            // Check the completion code of the headermessage
            // Pass the header message to the exception handler if not successful
            if (responses.length <= 2 && responses[0].getCompCode() != MQConstants.MQCC_OK) {
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }

            // The array is not cut after the loop, so when a reply is skipped, the slots after the
            // last kept namelist stay null.
            namelists = new OptionSpec[responses.length];
            int j = 0;
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the namelist name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCA_NAMELIST_NAME) != null) {
                	String name2 = responses[i].getStringParameterValue(MQConstants.MQCA_NAMELIST_NAME);
                    int num_names = responses[i].getIntParameterValue(MQConstants.MQIA_NAME_COUNT);
                    String[] names = new String[0];
                    // With a count of 0, MQCA_NAMES is not read and the namelist gets an empty
                    // names array.
                    if (num_names > 0) {
                    	names = responses[i].getStringListParameterValue(MQConstants.MQCA_NAMES);
                    }
                   	namelists[j] = new OptionSpec(name2, names, num_names);
                   	j++;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(queueManagerName + " : processNamelists : " + e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
        	log.error(queueManagerName + " : processNamelists : " + nfe.getLocalizedMessage());
        } catch (PCFException pcfe) {
            // As in getChannels, no match gives an empty array, other PCF errors leave null, and
            // an exception partway through the loop returns the array built so far.
            if (handlePcfException(pcfe, name)) namelists = new OptionSpec[0];
        } catch (MQException mqe) {
            log.error(queueManagerName + " : processNamelists : " + mqe.getLocalizedMessage());
            log.error(queueManagerName + " : processNamelists" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } catch (IOException ioe) {
        	log.error(queueManagerName + " : processNamelists : " + ioe.getLocalizedMessage());
        }
        
        //
        // Disconnect the agent
		try {
	        if (agent != null)
	            agent.disconnect();
		} catch (MQException ignore) {}
        
        return namelists;
    }
	
	/**
	 * Collects the name, application type, application id, environment data and user data of each
	 * matching process definition.
	 */
	private ProcessInfo[] getProcesses(String process) {
        int qtype = 0;
        ProcessInfo[] processes = null;
        PCFMessageAgent agent = null;
        
        try {
            int[] attrs = { 
            		        MQConstants.MQCA_PROCESS_NAME, 
            		        MQConstants.MQCA_APPL_ID, 
            		        MQConstants.MQCA_ENV_DATA, 
            		        MQConstants.MQCA_USER_DATA,
            		        MQConstants.MQIA_APPL_TYPE
            		   };
            
            agent = new PCFMessageAgent(queueManager);
            PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_PROCESS);
            request.addParameter(MQConstants.MQCA_PROCESS_NAME, process);
            request.addParameter(MQConstants.MQIACF_PROCESS_ATTRS, attrs);

            PCFMessage[] responses = agent.send(request);

            //
            // Check the completion code of the headermessage
            // Pass the header message to the exception handler if not successful
            if (responses.length <= 2 && responses[0].getCompCode() != MQConstants.MQCC_OK) {
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }

            // The array is sized to all responses and cut to the kept processes after the loop.
            processes = new ProcessInfo[responses.length];
            int j = 0;
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the process name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCA_PROCESS_NAME) != null) {
                	String process_name = responses[i].getStringParameterValue(MQConstants.MQCA_PROCESS_NAME);
                    int appl_type = responses[i].getIntParameterValue(MQConstants.MQIA_APPL_TYPE);
                    String application_id = responses[i].getStringParameterValue(MQConstants.MQCA_APPL_ID);
                    String environment_data = responses[i].getStringParameterValue(MQConstants.MQCA_ENV_DATA);
                    String user_data = responses[i].getStringParameterValue(MQConstants.MQCA_USER_DATA);
                   	processes[j] = new ProcessInfo(process_name, appl_type, application_id, environment_data, user_data);
                   	j++;
                }
            }
            // Example: five replies with one failed give j = 4, so copyOf drops the single unused
            // slot at the end.
            processes = Arrays.copyOf(processes, j);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(queueManagerName + " : processProcesses : " + e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
        	log.error(queueManagerName + " : processProcesses : " + nfe.getLocalizedMessage());
        } catch (PCFException pcfe) {
            // An unknown-object or none-found reason gives an empty array; other PCF errors leave
            // null.
            if (handlePcfException(pcfe, process)) processes = new ProcessInfo[0];
        } catch (MQException mqe) {
            log.error(queueManagerName + " : processProcesses : " + mqe.getLocalizedMessage());
            log.error(queueManagerName + " : processProcesses" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } catch (IOException ioe) {
        	log.error(queueManagerName + " : processProcesses : " + ioe.getLocalizedMessage());
        }
        
        //
        // Disconnect the agent
		try {
	        if (agent != null)
	            agent.disconnect();
		} catch (MQException ignore) {}
        
        return processes;
    }
	
    /**
     * qtype selects the type filter sent with the inquiry, the attribute list requested and the
     * QueueSpec constructor used for each reply; local, alias, remote and cluster have cases here.
     */
    private QueueSpec[] getQueues(String queue_name, int qtype) {
        QueueSpec[] queues = null;
        int GLOBAL_INT_ARRAY_SIZE = 20;
        PCFMessageAgent agent = null;
        
        try {
            agent = new PCFMessageAgent(queueManager);
            PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q);
            request.addParameter(MQConstants.MQCA_Q_NAME, queue_name);
            request.addParameter(MQConstants.MQIA_Q_TYPE, qtype);
            
    		// Every attribute list below includes MQIA_INHIBIT_PUT, because the loop reads the put
    		// flag from each reply before branching on type.
    		switch (qtype) {
        	    case MQConstants.MQQT_REMOTE:
                    int[] rq_qattrs = { 
                    					MQConstants.MQCA_Q_NAME, 
                    		            MQConstants.MQCA_REMOTE_Q_NAME, 
                    		            MQConstants.MQCA_REMOTE_Q_MGR_NAME, 
                    		            MQConstants.MQCA_XMIT_Q_NAME, 
                    		            MQConstants.MQIA_INHIBIT_PUT 
                    		      };
                    request.addParameter(MQConstants.MQIACF_Q_ATTRS, rq_qattrs);
        	    	break;
        	    case MQConstants.MQQT_ALIAS:
                    int[] aq_qattrs = { 
                    				    MQConstants.MQCA_Q_NAME, 
                    		            MQConstants.MQCA_BASE_Q_NAME, 
                    		            MQConstants.MQIA_INHIBIT_GET, 
                    		            MQConstants.MQIA_INHIBIT_PUT 
                    		      };
                    request.addParameter(MQConstants.MQIACF_Q_ATTRS, aq_qattrs);
                    break;
       	    	case MQConstants.MQQT_LOCAL:
                    int[] lq_qattrs = { 
                    		            MQConstants.MQCA_Q_NAME, 
                    		            MQConstants.MQIA_USAGE, 
                    		            MQConstants.MQIA_OPEN_INPUT_COUNT, 
                    		            MQConstants.MQIA_INHIBIT_GET, 
                    		            MQConstants.MQIA_INHIBIT_PUT,
                    		            MQConstants.MQIA_MAX_MSG_LENGTH,
                    		            MQConstants.MQIA_TRIGGER_CONTROL,
                    		            MQConstants.MQIA_TRIGGER_TYPE,
                    		            MQConstants.MQIA_TRIGGER_DEPTH,
                    		            MQConstants.MQIA_TRIGGER_MSG_PRIORITY,
                    		            MQConstants.MQCA_TRIGGER_DATA,
                    		            MQConstants.MQCA_INITIATION_Q_NAME,
                    		            MQConstants.MQCA_PROCESS_NAME,
                    		            MQConstants.MQCA_BACKOUT_REQ_Q_NAME,
                    		            MQConstants.MQIA_BACKOUT_THRESHOLD
                    		          };
              	    request.addParameter(MQConstants.MQIACF_Q_ATTRS, lq_qattrs);
                    break;
       	    	case MQConstants.MQQT_CLUSTER:
                    int[] cq_qattrs = { 
                    				    MQConstants.MQCA_Q_NAME, 
                    		            MQConstants.MQIA_INHIBIT_GET, 
                    		            MQConstants.MQIA_INHIBIT_PUT
                    		          };
                    request.addParameter(MQConstants.MQIACF_Q_ATTRS, cq_qattrs);
                    break;
    		}

            PCFMessage[] responses = agent.send(request);

            //
            // Check the completion code of the header message
            // Pass the header message to the exception handler if not successful
            if (responses.length <= 2 && responses[0].getCompCode() != MQConstants.MQCC_OK) {
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }

            // The array is sized to all responses, but kept entries are stored from index 0.
            // It is cut to the kept queues after the loop, since some responses fail or lack a queue name.
            queues = new QueueSpec[responses.length];
            int j = 0;
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the queue name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCA_Q_NAME) != null) {
                	String name = responses[i].getStringParameterValue(MQConstants.MQCA_Q_NAME);
                	// Read before the switch because all four queue types store it.
                	int put_flag = responses[i].getIntParameterValue(MQConstants.MQIA_INHIBIT_PUT);
            		
            		switch (qtype) {
	            	    case MQConstants.MQQT_REMOTE:
	            	    	String remoteq_name = responses[i].getStringParameterValue(MQConstants.MQCA_REMOTE_Q_NAME);
	                    	String remoteq_mgr_name = responses[i].getStringParameterValue(MQConstants.MQCA_REMOTE_Q_MGR_NAME);
	                    	String xmitq_name = responses[i].getStringParameterValue(MQConstants.MQCA_XMIT_Q_NAME);
	                    	queues[j] = new QueueSpec(name, qtype, remoteq_name, remoteq_mgr_name, xmitq_name, put_flag);
	            	    	break;
	            	    case MQConstants.MQQT_ALIAS:
	            	    	String base_q_name = responses[i].getStringParameterValue(MQConstants.MQCA_BASE_Q_NAME);
	                    	int get_flag = responses[i].getIntParameterValue(MQConstants.MQIA_INHIBIT_GET);
	            	        queues[j] = new QueueSpec(name, qtype, base_q_name, get_flag, put_flag);
	                        break;
	   	    	        case MQConstants.MQQT_LOCAL:
	                    	int usage = responses[i].getIntParameterValue(MQConstants.MQIA_USAGE);
	                    	int open_input_count = responses[i].getIntParameterValue(MQConstants.MQIA_OPEN_INPUT_COUNT);
	                    	// Assigns the get_flag declared in the alias case; a switch body is
	                    	// one scope in Java, so the variable is visible here without a new
	                    	// declaration, and only one case runs per reply.
	                    	get_flag = responses[i].getIntParameterValue(MQConstants.MQIA_INHIBIT_GET);
	                    	int max_msg_length = responses[i].getIntParameterValue(MQConstants.MQIA_MAX_MSG_LENGTH);
	                    	int trigger_control = responses[i].getIntParameterValue(MQConstants.MQIA_TRIGGER_CONTROL);
	                    	int trigger_type = responses[i].getIntParameterValue(MQConstants.MQIA_TRIGGER_TYPE);
	                    	int trigger_depth = responses[i].getIntParameterValue(MQConstants.MQIA_TRIGGER_DEPTH);
	                    	int trigger_msg_priority = responses[i].getIntParameterValue(MQConstants.MQIA_TRIGGER_MSG_PRIORITY);
	                    	String trigger_data = responses[i].getStringParameterValue(MQConstants.MQCA_TRIGGER_DATA);
	                    	String initiation_q_name = responses[i].getStringParameterValue(MQConstants.MQCA_INITIATION_Q_NAME);
	                    	String process_name = responses[i].getStringParameterValue(MQConstants.MQCA_PROCESS_NAME);
	                    	String backout_q_name = responses[i].getStringParameterValue(MQConstants.MQCA_BACKOUT_REQ_Q_NAME);
	                    	int backout_threshold = responses[i].getIntParameterValue(MQConstants.MQIA_BACKOUT_THRESHOLD);
	                    	// The local-queue constructor takes the open input count before the
	                    	// inhibit flags, unlike the order of the requested attributes.
	                    	queues[j] = new QueueSpec(name, qtype, open_input_count, get_flag, put_flag, usage, max_msg_length, trigger_control, trigger_type, trigger_depth, trigger_msg_priority, trigger_data, initiation_q_name, process_name, backout_q_name, backout_threshold);

	                       	break;
	   	    	        case MQConstants.MQQT_CLUSTER:
	            	    	// Cluster queues keep only name, type and put flag; the inhibit-get
	            	    	// value requested for them is not read.
	            	    	queues[j] = new QueueSpec(name, qtype, put_flag);
	                       	break;
            		}
                   	j++;
                }
            }
            // Example: 10 replies of which 2 failed give j = 8, and copyOf returns an 8-element
            // array.
            queues = Arrays.copyOf(queues, j);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(queueManagerName + " : processQueues : " + e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
        	log.error(queueManagerName + " : processQueues : " + nfe.getLocalizedMessage());
        } catch (PCFException pcfe) {
            // An unknown-object or none-found reason gives an empty array; other PCF errors leave
            // null.
            if (handlePcfException(pcfe, queue_name)) queues = new QueueSpec[0];
        } catch (MQException mqe) {
            log.error(queueManagerName + " : processQueues : " + mqe.getLocalizedMessage());
            log.error(queueManagerName + " : processQueues" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } catch (IOException ioe) {
        	log.error(queueManagerName + " : processQueues : " + ioe.getLocalizedMessage());
        }
        
        //
        // Disconnect the agent
		try {
	        if (agent != null)
	            agent.disconnect();
		} catch (MQException ignore) {}
        
        return queues;
    }
    
    /**
     * Returns the queue manager's name, dead-letter queue, default transmission queue, maximum
     * message length and channel auto-definition exit, or null when no usable reply arrives.
     */
    private EntrySpec getQMgrAttributes() {
    	int GLOBAL_INT_ARRAY_SIZE = 0;
    	EntrySpec qmgr_attrs = null;
        PCFMessageAgent agent = null;
        
        try {
            agent = new PCFMessageAgent(queueManager);
            PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_MGR);
            int[] qattrs = {
                            MQConstants.MQCA_Q_MGR_NAME,
                            MQConstants.MQCA_DEAD_LETTER_Q_NAME,
                            MQConstants.MQCA_DEF_XMIT_Q_NAME,
                            MQConstants.MQIA_MAX_MSG_LENGTH,
                            MQConstants.MQCA_CHANNEL_AUTO_DEF_EXIT 
                        };
            request.addParameter(MQConstants.MQIACF_Q_MGR_ATTRS, qattrs);

            PCFMessage[] responses = agent.send(request);

            //
            // Check the completion code of the header message
            // Pass the header message to the exception handler if not successful
            if (responses.length <= 2 && responses[0].getCompCode() != MQConstants.MQCC_OK) {
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }

            String name = "";
            String channel_auto_def_exit = "";
            int max_msg_length = 0;
            
            // Each matching reply builds a new EntrySpec, so when several replies carry a queue
            // manager name, the last one is returned.
            for (int i = 0; i < responses.length; i++) {
                // Check that we haven't failed the message to continue with the queue manager name
                if (responses[i].getCompCode() == MQConstants.MQCC_OK && responses[i].getParameterValue(MQConstants.MQCA_Q_MGR_NAME) != null) {
                   	name = responses[i].getStringParameterValue(MQConstants.MQCA_Q_MGR_NAME);
                   	String dead_letter_q_name = responses[i].getStringParameterValue(MQConstants.MQCA_DEAD_LETTER_Q_NAME);
                   	String def_xmitq_name = responses[i].getStringParameterValue(MQConstants.MQCA_DEF_XMIT_Q_NAME);
                   	max_msg_length = responses[i].getIntParameterValue(MQConstants.MQIA_MAX_MSG_LENGTH);
                   	channel_auto_def_exit = responses[i].getStringParameterValue(MQConstants.MQCA_CHANNEL_AUTO_DEF_EXIT);
               	   	qmgr_attrs = new EntrySpec(name, dead_letter_q_name, def_xmitq_name, max_msg_length, channel_auto_def_exit);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(queueManagerName + " : processQMgrAttributes : " + e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
        	log.error(queueManagerName + " : processQMgrAttributes : " + nfe.getLocalizedMessage());
        } catch (PCFException pcfe) {
            // The result is ignored, so even an unknown-object reply leaves qmgr_attrs null; the
            // empty mask string only shows up in the logged text.
            handlePcfException(pcfe, "");
        } catch (MQException mqe) {
            log.error(queueManagerName + " : processQMgrAttributes : " + mqe.getLocalizedMessage());
            log.error(queueManagerName + " : processQMgrAttributes" + " : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } catch (IOException ioe) {
        	log.error(queueManagerName + " : processQMgrAttributes : " + ioe.getLocalizedMessage());
        }
        
        //
        // Disconnect the agent
		try {
	        if (agent != null)
	            agent.disconnect();
		} catch (MQException ignore) {}
        
        // Null here means no reply with MQCA_Q_MGR_NAME was read or an error was caught, and
        // CheckUpRules receives that null.
        return qmgr_attrs;
    }
    
    /**
     * @return true for an unknown object or an empty match, which the callers take as an empty
     *         result
     */
    private boolean handlePcfException(PCFException pcfe, String queue_name) {
        // Both markers are the MQ reason codes themselves, so errorId also serves as the reason
        // printed in the not-authorized message.
        final int PCFE_AMQ8041 = MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
        final int PCFE_AMQ8087 = MQConstants.MQRC_NOT_AUTHORIZED;
        StringBuffer sb = new StringBuffer();
        int errorId = 0;

        sb.append("PCFException: \n");
        // The mask is the name pattern the caller sent, for example "*", and appears only in the
        // logged text.
        sb.append("popup.error: dialog.mask: '" + queue_name + "'\n");

        // For exceptions thrown by the getters' own header checks, exceptionSource is the
        // responses array they passed to the PCFException constructor.
        PCFMessage[] ea = (PCFMessage[]) pcfe.exceptionSource;
        // The scan stops at the first reply with a recognized reason, so sb holds the replies up
        // to and including that one.
        for (int i = 0; i < ea.length; i++) {
            sb.append(ea[i] + "\n");

            // Unknown object and none found both mean nothing matched the mask, so they share one
            // outcome.
            if (ea[i].getReason() == MQConstants.MQRC_UNKNOWN_OBJECT_NAME || ea[i].getReason() == MQConstants.MQRCCF_NONE_FOUND) {
                errorId = PCFE_AMQ8041;
                break;
            } 
            
            if (ea[i].getReason() == MQConstants.MQRC_NOT_AUTHORIZED) {
                errorId = PCFE_AMQ8087;
                break;
            }
        }

        // default is to show full error message
        StringBuffer sb2 = sb;

        // A no-match result is silent because sb2 becomes null and nothing is logged.
        // Not-authorized swaps the dump for a short message, and any other reason logs the full
        // dump built above.
        if (errorId == PCFE_AMQ8041) {
            sb2 = null;
        } else if (errorId == PCFE_AMQ8087) {
            // The completion code is written as a fixed value rather than read from the reply, and
            // the reason line shows errorId followed by its MQRC_ name from lookup.
            sb2 = new StringBuffer(resourceBundle.getString("pane.compcode") + " = 2\n" + "Reason Code = " + errorId + "\n" + MQConstants.lookup(errorId, "MQRC_.*") + "\n : QueueName=" + queue_name);
        }

        if (sb2 != null) {
            log.error(queueManagerName + " : pcfErrorHandler : " + sb2.toString());
        }
        // Callers replace their null result with an empty array only when this is true;
        // not-authorized and every other reason return false.
        return errorId == PCFE_AMQ8041;
    }
}
