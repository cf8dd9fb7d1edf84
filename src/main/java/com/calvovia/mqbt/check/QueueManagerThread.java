package com.calvovia.mqbt.check;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Holds one queue manager connection built from a CommProfile. queueManager stays null until
 * connect() succeeds.
 */
public class QueueManagerThread extends Thread
{
    protected Logger logger = Logger.getLogger (MQBT.class);
    
    protected CommProfile connectionSettings;
    protected MQQueueManager queueManager = null;
    protected boolean highCommandLevel = false;
    protected ResourceBundle resourceBundle;
    /**
     * Constructor.
     * 
     * @param prof CommProfile
     */
    public QueueManagerThread(CommProfile prof)
    {
        // The bundle is loaded first because openInputQueue's error text reads it. getBundle
        // throws MissingResourceException when no bundle is found, which aborts construction.
        loadResourceBundle(Locale.getDefault());
        this.connectionSettings = prof;
        
        // MQException.log is static, so this silences the MQ classes' own exception logging for
        // the whole JVM, not just this thread.
        MQException.log = null;
    }
    
	/**
	 * Connect to the queue manger.
	 * 
	 * @return boolean status of the connection, true is a successful connection.
	 */
	protected boolean connect() throws MQException
    {
        boolean result = true;
        
        // A null or empty key repository (the profile's key store, -k) means a non-SSL connection,
        // and with no host name as well a connection by the queue manager's name alone.
        // The order of the two tests does not matter, since "".equals(null) is false.
        if ((("".equals(this.connectionSettings.keyStorePath)) ||
            (this.connectionSettings.keyStorePath == null)) &&
            (this.connectionSettings.hostName == null || "".equals(this.connectionSettings.hostName)))
        {
	        // Non SSL, by name
            queueManager = new MQQueueManager(connectionSettings.queueManagerName);
            
	        // querying the command level also exercises the new connection
	        if (getCommandLevel() > MQConstants.MQCMDL_LEVEL_600)
	        {
	            // V7 or later queue manager
	            highCommandLevel = true;
	        }
        }
        else
        {
	        // client, SSL when a key store is named
	        ConnectionPropertiesBuilder connectionPropertiesBuilder;
	        connectionPropertiesBuilder = new ConnectionPropertiesBuilder();
	        
            try
            {
                // In this branch an MQException from the constructor or from the command-level
                // query is caught by the last catch and becomes a false return. In the branch by
                // name it propagates to the caller.
                queueManager = new MQQueueManager(connectionSettings.queueManagerName,
                        connectionPropertiesBuilder.build(connectionSettings));
                
                // querying the command level also exercises the new connection
                if (getCommandLevel() > MQConstants.MQCMDL_LEVEL_600)
                {
                    // V7 or later queue manager
                    highCommandLevel = true;
                }
            }
            catch (MalformedURLException e)
            {
                logger.error("doConnect: MalformedURLException: " + e.getLocalizedMessage());
                // These four configuration errors are rethrown unchecked rather than returned as
                // false.
                throw new IllegalArgumentException("doConnect(): " + e.getLocalizedMessage());
            }
            catch (ClassNotFoundException e)
            {
                logger.error("doConnect: ClassNotFoundException: " + e.getLocalizedMessage());
                throw new IllegalArgumentException("doConnect(): " + e.getLocalizedMessage());
            }
            catch (InvalidAlgorithmParameterException e)
            {
                logger.error("doConnect: InvalidAlgorithmParameterException: " + e.getLocalizedMessage());
                throw new IllegalArgumentException("doConnect(): " + e.getLocalizedMessage());
            }
            catch (NoSuchAlgorithmException e)
            {
                logger.error("doConnect: NoSuchAlgorithmException: " + e.getLocalizedMessage());
                throw new IllegalArgumentException("doConnect(): " + e.getLocalizedMessage());
            }
            catch (FileNotFoundException e)
            {
                result = false;
                logger.error("doConnect: FileNotFoundException: " + e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                result = false;
                logger.error("doConnect: Exception: " + e.getLocalizedMessage());
            }
        }
        return result;
    }
    
    /** 
     * Returns the command level  for the queue manager.  In MQSC, you can get this value by
     * issuing the 'DISPLAY QMGR CMDLEVEL' command.
     * 
     * @return int  MQCMDL_LEVEL_*  sort of return values
     */
    public int getCommandLevel() throws MQException
    {
    	int failCount = 100;
        // Needs a connected queueManager. Before connect() it throws NullPointerException.
        return (queueManager.getCommandLevel());
    }

    /**
	 * Check whether Command Input Queue is open and has an input count.
	 * 
	 * @return boolean status
	 */
	public boolean hasOpenCommandInputQueue() throws MQException
	{
		boolean result = false;
		// Opening for inquire only means this check does not add to the open input count it reads.
		int openOptions = MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
	    String cmdQueue = queueManager.getCommandInputQueueName();	
	    MQQueue adminQueue = queueManager.accessQueue(cmdQueue, openOptions, null, null, null);
	    // A count above zero means another handle has the command input queue open for input.
	    if (adminQueue.getOpenInputCount() > 0)
	    {	    	
	    	result = true;
	    }
	    adminQueue.close();
	    
	    return result;
	}
	
	/**
	 * Open the input queue.
	 */
	public MQQueue openInputQueue(String queueName, String title)
	{
		// Shared input lets other applications read the same queue while it is open here.
		int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
	    MQQueue inputQueue = null;
	    try 
	    {
	        inputQueue = queueManager.accessQueue(queueName, openOptions, 
	        		null, null, null);
	    } 
	    catch (MQException mqex) 
	    {
	        logger.error
	            (title + " : openInputQueue : " + queueName + " : " + mqex.getLocalizedMessage());
	        logger.error
            (title + " : openInputQueue : " + queueName + " : " +
        	resourceBundle.getString("pane.compcode") + " = " + mqex.completionCode + " " + 
        	resourceBundle.getString("pane.reasoncode") + " = " + mqex.reasonCode);
	        inputQueue = null;
	    }
	    // Null on failure, after both error lines are logged. Callers must check before use.
	    return inputQueue;
	}	

	/**
	 * Get or browse a message. A truncated message (2079) or a data conversion warning (2110,
	 * 2150) still returns the message; any other MQException, 2033 (no message) included, is
	 * thrown to the caller.
	 */
	protected void getMessage(MQQueue queue, MQMessage message, MQGetMessageOptions gmo) throws MQException
	{
		try
		{
			queue.get(message, gmo);
		}
		catch (MQException ex)
		{
			if ((ex.completionCode != MQConstants.MQCC_WARNING) || ((ex.reasonCode != MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED) && (ex.reasonCode != MQConstants.MQRC_FORMAT_ERROR) && (ex.reasonCode != MQConstants.MQRC_DBCS_ERROR)))
			{
				throw ex;
			}
		}
	}

	/**
	 * Remove the message under the browse cursor; its data, truncated or not, is not kept.
	 */
	protected void removeMessageUnderCursor(MQQueue queue) throws MQException
	{
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_MSG_UNDER_CURSOR |
		              MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG;
		getMessage(queue, new MQMessage(), gmo);
	}

	/**
	 * Log an MQException as two error lines that start with "label : worker : ": its text, then
	 * its completion and reason codes with the reason's MQRC_ name.
	 */
	protected void logMQException(String label, String worker, MQException ex)
	{
		logger.error(label + " : " + worker + " : MQException: " + ex.getLocalizedMessage());
		logger.error(label + " : " + worker + " : " + resourceBundle.getString("pane.compcode") + " = " + ex.completionCode + " " +
		             resourceBundle.getString("pane.reasoncode") + " = " + ex.reasonCode + " - " + MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
	}

    /**
     * This method is called to determine the length of the header for the passed in message.
     * 
     * @param mqmsg The message to get the header length for.
     * 
     * @return int  the size of the header or 0 if there is no known header
     */
    protected int getMessageHeaderLength(MQMessage mqmsg) throws IOException
    {
        int len = 0;
        byte[] b = null;
        int j = 0;

        // Format names are eight characters padded with blanks, so the trailing spaces are part of
        // each compared value.
        if ("MQDEAD  ".equals(mqmsg.format))
        {
        	// Dead Letter Header
        	len = 172;
        }
        else if ("MQHRF   ".equals(mqmsg.format))
        {
        	// Rule and Formatter Header
        	b = new byte[4];
        	// The header starts with a 4-byte StrucId, a 4-byte Version and a 4-byte StrucLength.
        	// The first two are read only to reach the length.
        	mqmsg.readFully(b);
        	j = mqmsg.readInt();
    	    len = mqmsg.readInt();
    	    // Rewinds so the caller reads the message from the start. The reads above assume the
    	    // cursor was at offset 0.
    	    mqmsg.seek(0);
        }
        else if ("MQHRF2  ".equals(mqmsg.format))
        {      
        	// Rule and Formatter Header 2
        	b = new byte[4];
        	mqmsg.readFully(b);
        	j = mqmsg.readInt();
    	    len = mqmsg.readInt();
    	    mqmsg.seek(0);
        }
        else if ("MQXMIT  ".equals(mqmsg.format))
        {
        	// Transmission Header
            len = 428;  // basic header length

            b = new byte[4];
            mqmsg.readFully(b);           // MQXQH_STRUCID  offset 0 length 4 
        	j = mqmsg.readInt();          // MQXQH_VERSION  offset 4 length 4
            mqmsg.seek(0);
            
            // Any version other than 1 adds 40 bytes, so 428 becomes 468.
            if (j != 1)
            {
                len += 40; // ends up being an additional 40                
            }   
        }
        else if ("MQIMS   ".equals(mqmsg.format))
        {
        	// IMS Header
        	len = 84;
        }
        else if ("MQCICS  ".equals(mqmsg.format))
        {
        	// CICS Header
        	len = 180;
        }
        else if ("MQHSAP  ".equals(mqmsg.format))
        {
        	// SAP Header
        	len = 108;
        }        
        else if ("SMQBAD  ".equals(mqmsg.format))
        {
        	len = 188;
        }
        // 0 for every other format.
        return len;
    }
    
    private void loadResourceBundle(Locale aLocale)
    {
        resourceBundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", aLocale);
    }    
}
