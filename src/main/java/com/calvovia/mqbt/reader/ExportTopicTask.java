/*
 * Writes the bodies of messages published on a topic to plain files, either one numbered file per
 * message or all appended to a single file. exportTopicMessages checks the license, connects and
 * opens a managed subscription. It gets messages until one 30-second wait times out or maxMessages
 * have been exported, then closes the subscription and disconnects. Each message passes through
 * readMessageBytes, which can drop a leading header, and writeMessage, which builds the file name
 * from topicName, the running count and outputDir. Unlike the backup task, no error backs anything
 * out; the loop just stops.
 */
package com.calvovia.mqbt.reader;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.text.DecimalFormat;

public class ExportTopicTask extends QueueManagerThread 
{
    
	/**
	 * Path of the settings file read by checkLicense; it also prefixes every log line.
	 */
	private String					configPath = null;
	private ConnectionSettings		connection = null;
	/**
	 * The output file name, split into base and extension when numbering; the subscribed topic
	 * itself comes from connection.getTopicString().
	 */
	private String					topicName = null;
	/**
	 * Directory for the output files; when null, the file name is used as given.
	 */
	private String					outputDir = null;
	private int						skipCount = 0;
	private int						maxMessages = 0;
	private int						exportedCount = 0;
	/**
	 * Append flag for numbered files only; single-file mode always appends.
	 */
	private boolean					append = false;
	private boolean					numberFiles = true;
	/**
	 * When true, a header of the length getMessageHeaderLength reports is read and dropped before
	 * the body.
	 */
	private boolean					hasHeader = false;
	/**
	 * Changes only how message properties are returned; see the get options in the loop.
	 */
	private boolean					browseFirst = false;
	
	public ExportTopicTask(CommProfile profile, 
			               ConnectionSettings connSettings, 
			               int skipCount, 
			               int maxMessages,
			               String topicName, 
			               String outDir, 
			               boolean append, 
			               boolean numberFiles, 
			               boolean hasHeader, 
			               boolean browseFirst, 
			               String configPath) 
	{
		super(profile);
		
		this.connection = connSettings;
		this.topicName = topicName;
		this.skipCount = skipCount;
		this.maxMessages = maxMessages;
		this.outputDir = outDir;
		this.append = append;
		this.numberFiles = numberFiles;
		this.hasHeader = hasHeader;
		this.browseFirst = browseFirst;
		this.configPath = configPath;
		
		return;
	}
	
	public void exportTopicMessages()
	{
		int				msgCnt = 1;
		int				openOptions = MQConstants.MQSO_CREATE | MQConstants.MQSO_MANAGED | MQConstants.MQSO_FAIL_IF_QUIESCING;
		MQMessage 		msg = null;
		MQGetMessageOptions	gmo = null;
		MQTopic 		topic = null;
		String			baseFilename = "";
		String			filenameExt = "";
		
		this.exportedCount = 0;

		// check the license
		checkLicense();
		
		// Example: orders.txt gives base orders and extension .txt, so files become
		// orders_0001.txt, orders_0002.txt and so on. lastIndexOf splits a.b.txt into a.b and
		// .txt, and a name with no dot gets an empty extension.
		if (this.numberFiles == true)
		{
			if (topicName.indexOf(".") >= 0)
			{
				int pos = topicName.lastIndexOf(".");
				baseFilename = topicName.substring(0, pos);
				filenameExt = topicName.substring(pos);
			}
			else
			{
				baseFilename = topicName;
			}
		}
		
		try
		{
			// Returning inside the try still runs the finally block, so disconnect is attempted.
			if (connect() == false)
			{
				return;
			}

			String topicStr = null;
			// An empty topic string in the settings is passed on as null rather than as an empty
			// string.
			if (this.connection.getTopicString() != null && !"".equals(this.connection.getTopicString()))
			{
				topicStr = this.connection.getTopicString();
			}

			topic = queueManager.accessTopic(topicStr, null, CMQC.MQTOPIC_OPEN_AS_SUBSCRIPTION, openOptions);
			
			byte[] msgBytes  = null;
			boolean msg_avail = true;
			while (msg_avail)
			{
				gmo = new MQGetMessageOptions();
				gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT;
				// Each get waits up to 30 seconds, and the first wait that ends with
				// MQRC_NO_MSG_AVAILABLE ends the run.
				gmo.waitInterval = 30 * 1000;
				
				// With browseFirst, properties come back in an MQRFH2 header inside the data and
				// so land in the exported files; without it they are held in the message handle,
				// and the data holds only the body.
				if (this.highCommandLevel == true)
				{
					if (this.browseFirst == true)
					{
						gmo.options += CMQC.MQGMO_PROPERTIES_FORCE_MQRFH2;
					}
					else
					{
						gmo.options += CMQC.MQGMO_PROPERTIES_IN_HANDLE;
					}
				}
	
				msg = new MQMessage();
				// A fresh message with no IDs on every pass, so the get matches the next message
				// whatever its identifiers.
				msg.correlationId = CMQC.MQCI_NONE;
				msg.messageId     = CMQC.MQMI_NONE;
	
				try
				{
					topic.get(msg, gmo);
					// Files are numbered by exportedCount, not msgCnt, so with skipCount 3 the
					// third message becomes _0001.
					if (msgCnt >= this.skipCount)
					{						
						msgBytes = readMessageBytes(msg);
						writeMessage(msgBytes, this.exportedCount, baseFilename, filenameExt, topicName, this.numberFiles);
						this.exportedCount++;
					}
				}
				catch (MQException mqe)
				{
					// warnings still deliver a message, so it is exported as well
					if ((mqe.completionCode == CMQC.MQCC_WARNING) && (mqe.reasonCode == CMQC.MQRC_FORMAT_ERROR))
					{
						try
						{
							if (msgCnt >= this.skipCount)
							{							
								msgBytes = readMessageBytes(msg);
								writeMessage(msgBytes, this.exportedCount, baseFilename, filenameExt, topicName, this.numberFiles);
								this.exportedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(configPath + " : MQExportTopicMessages : IOException: " + ioe.getLocalizedMessage());
							// A write failure only ends the loop; unlike the backup task, nothing
							// is backed out.
							msg_avail = false;
						}
					}
					else if ((mqe.completionCode == CMQC.MQCC_WARNING) && (mqe.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED))
					{
						try
						{
							if (msgCnt >= this.skipCount)
							{							
								msgBytes = readMessageBytes(msg);
								writeMessage(msgBytes, this.exportedCount, baseFilename, filenameExt, topicName, this.numberFiles);
								this.exportedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(configPath + " : MQExportTopicMessages : IOException: " + ioe.getLocalizedMessage());
							msg_avail = false;
						}
					}
					else if ((mqe.completionCode == CMQC.MQCC_WARNING) && (mqe.reasonCode == CMQC.MQRC_DBCS_ERROR))
					{
						try
						{
							if (msgCnt >= this.skipCount)
							{							
								msgBytes = readMessageBytes(msg);
								writeMessage(msgBytes, this.exportedCount, baseFilename, filenameExt, topicName, this.numberFiles);
								this.exportedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(configPath + " : MQExportTopicMessages : IOException: " + ioe.getLocalizedMessage());
							msg_avail = false;
						}
					}
					else if ((mqe.completionCode == CMQC.MQCC_FAILED) && (mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE))
					{
						// The normal end: nothing arrived within the 30-second wait.
						msg_avail = false;
					}
					else
					{
						// Any other reason is logged with its constant name and ends the loop
						// without a backout.
						logger.error(configPath + " : MQExportTopicMessages : MQException: " + mqe.getLocalizedMessage());
						logger.error(configPath + " : MQExportTopicMessages : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
						msg_avail = false;
					}
				}
				catch (IOException ioe)
				{
					logger.error(configPath + " : MQExportTopicMessages : " + ioe.getLocalizedMessage());
					msg_avail = false;
				}
	
				msg = null;
				// Example: maxMessages 5 with skipCount 3 stops after the seventh get; with 0,
				// only a timed-out wait or an error ends the loop.
				if ((this.maxMessages != 0) && (this.maxMessages == this.exportedCount))
				{
					msg_avail = false;
				}
				msgCnt++;
			} // end while

			// Logged however the loop ended, with the same resource key the backup task uses.
			logger.info(configPath + " : MQExportTopicMessages : " + resourceBundle.getString("popup.backedupmessagessaved") + " " + this.topicName);
		}
		catch (MQException mqe)
		{
			logger.error(configPath + " : MQExportTopicMessages : MQException: " + mqe.getLocalizedMessage());
			logger.error(configPath + " : MQExportTopicMessages : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
		}
		finally
		{
			try
			{
				if (topic != null)
				{
					topic.close();
				}
			}
			catch (MQException mqe1)
			{
				logger.error(configPath + " : MQExportTopicMessages : MQException: " + mqe1.getLocalizedMessage());
				logger.error(configPath + " : MQExportTopicMessages : " + resourceBundle.getString("pane.compcode") + " = " + mqe1.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe1.reasonCode + " - " + MQConstants.lookup(mqe1.reasonCode, "MQRC_.*"));
			}
			try
			{
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException mqe1)
			{
				logger.error(configPath + " : MQExportTopicMessages : MQException: " + mqe1.getLocalizedMessage());
				logger.error(configPath + " : MQExportTopicMessages : " + resourceBundle.getString("pane.compcode") + " = " + mqe1.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe1.reasonCode + " - " + MQConstants.lookup(mqe1.reasonCode, "MQRC_.*"));
			}
		}
		
		return;
	}	

	/**
	 * The header is read in the same mode as the body so that the read position moves past it
	 * before the body is read. Example: a 500-byte message with a 36-byte header yields 464 bytes,
	 * and a reported header length of 0 keeps the whole message. Text mode re-encodes the body
	 * with the platform default charset, so the output length can differ from the byte count read.
	 */
	private byte[] readMessageBytes(MQMessage msg) 
		throws IOException
	{
		int headerLen = 0;
		byte[] msgBytes = new byte[0];
		
		int totalMsgLen = msg.getMessageLength();
		
		if (this.hasHeader == true)
		{
			headerLen = getMessageHeaderLength(msg);
			if (headerLen != 0)
			{
				if (this.connection.isTextMessage() == true)
				{
					// text or XML message
					msg.readStringOfByteLength(headerLen);
				}
				else
				{
					// binary message
					byte[] headerBytes = new byte[headerLen];
					msg.readFully(headerBytes);
				}
			}
		}
		
		if (this.connection.isTextMessage() == true)
		{
			// text or XML message
			String msgText = msg.readStringOfByteLength(totalMsgLen - headerLen);
			msgBytes = msgText.getBytes();		
		}
		else
		{
			// binary message
			msgBytes = new byte[totalMsgLen - headerLen];
			msg.readFully(msgBytes);
		}
		
		return msgBytes;
	}
	
	/**
	 * A new store is made on every call. Numbered mode formats msgNum 0 as 0001 and writes to
	 * base_0001ext; past 9999 the number grows to five digits, because the pattern sets only a
	 * minimum width. Unnumbered mode appends every message to one file named by queueName. It
	 * always returns true, and failures surface as IOException.
	 */
	private boolean writeMessage(byte[] msgBytes, int msgNum, String baseFilename, String filenameExt, String queueName, boolean numberFiles)
		throws IOException
	{
		boolean result = true;
		MessageFileStore store = new MessageFileStore();
		DecimalFormat df = new DecimalFormat("0000");
		
		if (numberFiles == true)
		{
			String numStr = df.format(msgNum + 1);
			String exportFile = baseFilename + "_" + numStr + filenameExt;
		
			if (this.outputDir == null)
			{
				store.appendBytes(exportFile, msgBytes, this.append);
			}
			else
			{
				store.appendBytes(new java.io.File(this.outputDir, exportFile).getPath(), msgBytes, this.append);
			}
		}
		else
		{
			if (this.outputDir == null)
			{
				store.appendBytes(queueName, msgBytes, true);
			}
			else
			{
				store.appendBytes(new java.io.File(this.outputDir, queueName).getPath(), msgBytes, true);
			}
		}
		
		return result;
	}
	
	// exits the program when the license is not valid
	private boolean checkLicense()
	{
		// Reads the queue-manager name and default queue from the settings file at configPath. If
		// either is empty, only the trial check runs: a failed check exits the JVM and a passed
		// one returns false. Otherwise validateLicense must return 'G' to return true, and any
		// other code exits. The caller ignores the result, so reaching its next statement means
		// the check passed.
		int rc = 0;
		
		LicenseChecker lc = new LicenseChecker();
		PropertiesIni ini = new PropertiesIni(this.configPath);
		if ("".equals(ini.getQueueManagerName()) == true ||
		    "".equals(ini.getDefaultQueue()) == true) 
		{
			if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class) == false)
			{
				System.exit(0);
			}
			
			return false;
		}
		else
		{
			rc = lc.validateLicense("MQBT", ini.getQueueManagerName(), ini.getDefaultQueue(), 
			                      LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == rc)
			{
				return true;
			}
		}

		System.exit(0);
		return false;
	}

	/**
	 * Messages written by the most recent exportTopicMessages call; the count is reset to 0 when
	 * that call starts.
	 */
	public int getExportedCount() 
	{
		return this.exportedCount;
	}

}
