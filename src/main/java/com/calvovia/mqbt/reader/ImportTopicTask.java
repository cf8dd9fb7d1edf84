package com.calvovia.mqbt.reader;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.settings.MqmdIni;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Publishes a text, one file, or every file matching a pattern with '*', to a topic on the
 * profile's queue manager, and keeps a count of the messages put. This is the Publish command's
 * worker.
 */
public class ImportTopicTask extends QueueManagerThread
{
	private String               configFile;
	private ConnectionSettings   settings;
    private String               topicName;
    private String               text;
    private boolean              recordPerMessage;
    private String               messageFormat;
    private String               messageSource;
    private String               importTopic     = null;
    private MessageFileStore     messageLoader;
    private int                  messageCount    = 0;
    private MqmdIni              ruleProcessor   = null;
    private Logger               log      = Logger.getLogger(MQBT.class);

    public ImportTopicTask(CommProfile          commProfile, 
	                       ConnectionSettings   settings, 
	                       String               topicName,
	                       String               importTopic,
	                       String               text,
	                       String               messageFormat,
	                       String               messageSource,
	                       boolean              recordPerMessage,
	                       String               configFile)
	{
		super(commProfile);
		
		this.settings      = settings;
		this.topicName     = topicName;
		this.importTopic   = importTopic;
		this.text          = text;
		this.recordPerMessage = recordPerMessage;
		this.messageFormat = messageFormat;
		this.messageSource = messageSource;
		this.configFile    = configFile;
	}
		
	/**
	 * The topic is always closed and the connection always dropped, even after an error. An
	 * MQException raised here resets the count to 0. Failures inside the put methods are logged
	 * there, and the count keeps the number already put.
	 */
	public void publish() 
	{
        MQTopic topic = null;
        // Open options are combined by adding flags, so each flag must be added at most once.
        int openOptions = (CMQC.MQOO_OUTPUT  + 
                CMQC.MQOO_FAIL_IF_QUIESCING);
        
        // This may end the JVM through System.exit before any connection is made; its return value
        // is ignored.
        checkLicense();
        
		if (importTopic != null) 
		{
    		ruleProcessor = new MqmdIni();
    		ruleProcessor.loadValues2("ImportTopic", importTopic);
    		
            // Only one context flag is requested, and application fields take precedence over
            // identifiers. This choice must match the put options chosen in
            // RfhMessageFactory.newMessage, because a put that sets context needs the matching open option.
            if (ruleProcessor.hasApplicationFields()) 
            {
                openOptions += CMQC.MQOO_SET_ALL_CONTEXT;
            }
            else if (ruleProcessor.hasIdentifiers()) 
            {
                openOptions += CMQC.MQOO_SET_IDENTITY_CONTEXT;
            }
		}
		
        try 
        {
            if (connect()) 
            {
            	String tm = null;
                
            	// A null or empty topic string is passed to accessTopic as null.
            	if (settings.getTopicString() != null &&
                	!"".equals(settings.getTopicString())) 
                {
                	tm = settings.getTopicString();
                }
                
				topic = queueManager.accessTopic(tm, null, CMQC.MQTOPIC_OPEN_AS_PUBLICATION, openOptions);
                
                putMessages(topic);
            }
        }
        catch (MQException e) 
        {
            messageCount = 0;
            log.error(configFile + " : MQImportTopicMessage : " + e.getLocalizedMessage());
            log.error(configFile + " : MQImportTopicMessage : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                    " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
        finally 
        {
        	// Close and disconnect have separate try blocks, so a failed close still lets the
        	// disconnect run.
        	try 
            {
                if (topic != null) 
                {
                	topic.close();
                }
            }
            catch (MQException e) 
            {
                log.error(configFile + " : MQImportTopicMessage : MQException: " + e.getLocalizedMessage());
                log.error(configFile + " : MQImportTopicMessage : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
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
                log.error(configFile + " : MQImportTopicMessage : MQException: " + e.getLocalizedMessage());
                log.error(configFile + " : MQImportTopicMessage : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                        " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
            }
        }
	}
	
	/**
	 * The text (-t) is one message. The file name (-f) is read as a single file when it has no
	 * '*'; any '*' makes it a pattern that MessageFileStore expands. When both are given, both are
	 * published, the text first.
	 * 
	 * @param topic the topic to put the messages on
	 */
	protected void putMessages( MQTopic topic )
	{
		if (text != null)
		{
			putSingleMessage(topic, null);
		}
		if (topicName != null)
		{
			if (topicName.indexOf('*') == -1) 
			{
				putSingleMessage(topic, topicName);
			}
			else 
			{
				putMultipleMessages(topic);
			}
		}
	}
	
	/**
	 * Put a single message on the topic: the text when fileName is null, else the file.
	 * 
	 * @param topic the topic to put the message on
	 */
    private void putSingleMessage( MQTopic topic, String fileName ) 
    {
        try 
        {
            messageLoader = new MessageFileStore();
            if (fileName == null)
            {
                putMessage( topic, text.getBytes() );
            }
            else
            {
                putFile( topic, fileName );
            }
        }
        catch (MQException e) 
        {
            log.error(configFile + " : MQImportTopicMessage : " + e.getLocalizedMessage());
            log.error(configFile + " : MQImportTopicMessage : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                      " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
        catch (IOException e) 
        {
            log.error(configFile + " : MQImportTopicMessage : " + e.getLocalizedMessage());
        }
    }

    /**
     * Put multiple messages on the topic.
     * 
     * @param topic the topic to put the messages on
     */
    private void putMultipleMessages( MQTopic topic ) 
    {
        try 
        {
            messageLoader = new MessageFileStore();
            String[] files = messageLoader.listFiles(topicName);
            String dir = messageLoader.getDirectory();
            
            // Each file becomes its own message, read from the store directory joined with the
            // file name. The first failed put ends the loop.
            for (String file : files) 
            {
                putFile(topic, dir + file);
            }
        }
        catch (MQException e) 
        {
            log.error(configFile + " : MQImportTopicMessage : " + e.getLocalizedMessage());
            log.error(configFile + " : MQImportTopicMessage : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
                      " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
        }
        catch (IOException e) 
        {
            log.error(configFile + " : MQImportTopicMessage : " + e.getLocalizedMessage());
        }
    }

    /**
     * Puts the whole file as one message or, with -1 (recordPerMessage), each of its lines as a
     * message of its own.
     */
    private void putFile(MQTopic topic, String fileName) throws MQException, IOException
    {
        if (recordPerMessage)
        {
            // readLines maps each byte to one char, so ISO-8859-1 gives the line's bytes back.
            for (String line : messageLoader.readLines(fileName))
            {
                putMessage(topic, line.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        else
        {
            putMessage(topic, messageLoader.readAllBytes(fileName));
        }
    }
    
    /**
     * Puts one message with a fresh put options object, so the context flag is set once per put.
     * The count increases only after a successful put.
     */
    protected void putMessage(MQTopic topic, byte[] bytes) throws MQException, IOException
    {
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        MQMessage message = RfhMessageFactory.newMessage( messageSource, bytes, messageFormat, settings.getTopicString(), ruleProcessor, pmo );
        topic.put( message, pmo );
        messageCount++;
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
        
        return qualifed;
    }
	
	/**
	 * This is 0 until a put succeeds.
	 */
	public int getMessageCount() 
	{
	    return messageCount;
	}
}
