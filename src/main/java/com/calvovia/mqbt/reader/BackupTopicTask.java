/*
 * Copies messages published on a topic into a local file, using a managed subscription opened on
 * the inherited queue-manager connection. It gets messages from that subscription until one
 * 30-second wait times out or a limit is reached. The constructor fixes the output format once:
 * names ending in .veq go to a MessageFileStore, and all others go to an ArchiveReader archive
 * that starts with a header. backupTopic runs the whole sequence by itself: license check,
 * connect, open the subscription, prepare the output, run the get loop, then close the
 * subscription, disconnect and close the archive. getSavedCount reports how many messages the last
 * run wrote.
 */
package com.calvovia.mqbt.reader;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.archive.ArchiveReader;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.header.MessageDescriptor2;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

public class BackupTopicTask extends QueueManagerThread 
{
	/**
	 * Path of the settings file read by checkLicense; it also prefixes every log line and is the
	 * second argument to ArchiveReader.
	 */
	private	String				filePath = null;
	private	ConnectionSettings	settings = null;
	/**
	 * Passed as the first argument to every store call and checked for the .veq ending; the
	 * subscribed topic itself comes from settings.getTopicString().
	 */
	private String				topicString = null;
	/**
	 * 1-based position of the first message to save, so 0 and 1 both save from the first message;
	 * earlier messages are still got from the subscription and dropped.
	 */
	private int					skipCount = 0;
	/**
	 * 0 means no limit; otherwise the loop stops as soon as savedCount equals this value.
	 */
	private int					maxMessages = 0;
	private int					savedCount = 0;
	private boolean				overwrite = false;
	private boolean				useBackupFormat = false;

	public BackupTopicTask(CommProfile profile, ConnectionSettings settings, int skipCount, int maxMessages, String topicString, boolean overwrite, String filePath) 
	{
		super(profile);
		
		this.settings = settings;
		this.topicString = topicString;
		this.skipCount = skipCount;
		this.maxMessages = maxMessages;
		this.overwrite = overwrite;
		this.filePath = filePath;

		// The .veq ending selects the MessageFileStore path; any other ending, or none, selects
		// the ArchiveReader path.
		if (topicString.toLowerCase().endsWith(".veq") == true)
		{
			this.useBackupFormat = false;
		}
		else
		{
			this.useBackupFormat = true;
		}
		
		return;
	}
	
	public void backupTopic()
	{
		int							msgCnt = 1;
		// CREATE together with MANAGED lets the queue manager create the subscription and its own
		// queue, which is why accessTopic gets no queue name.
		int							openOptions = MQConstants.MQSO_CREATE | MQConstants.MQSO_MANAGED | MQConstants.MQSO_FAIL_IF_QUIESCING;
		MQMessage					msg = null;
		MQGetMessageOptions			gmo = null;
		MQTopic						topic = null;
		MessageFileStore			mfs = null;
		ArchiveReader				ar = null;
		
		// Reset first so getSavedCount reflects only this run, even when it ends early.
		this.savedCount = 0;
		
		// check the license
		checkLicense();
		
		try 
		{
			// Returning inside the try still runs the finally block below, so disconnect is
			// attempted on whatever queueManager holds.
			if (connect() == false)
			{
				return;
			}
	
			String topicStr = null;
			// An empty topic string in the settings is passed on as null rather than as an empty
			// string.
			if (this.settings.getTopicString() != null && !"".equals(this.settings.getTopicString()))
			{
				topicStr = this.settings.getTopicString();
			}
			
			topic = queueManager.accessTopic(topicStr, null, CMQC.MQTOPIC_OPEN_AS_SUBSCRIPTION, openOptions);
			
			try
			{
				if (this.useBackupFormat == true)
				{
					ar = new ArchiveReader(this.topicString, this.filePath);
					if (this.overwrite == false)
					{
						ar.loadExisting();
					}
					ar.open();
					ar.writeHeader();
				}
				else
				{
					mfs = new MessageFileStore();
					if (this.overwrite == false)
					{
						mfs.isValid(this.topicString);
					}
					else
					{
						mfs.createFileWithHeader(this.topicString, 0);
					}
				}
			}
			catch (IOException ioe)
			{
				// Any failure while preparing the output ends the run before a single get; the
				// finally block still closes the subscription and disconnects.
				logger.error(filePath + " : MQBackupTopic : " + ioe.getLocalizedMessage());
				return;
			}
			catch (Exception ex)
			{
				logger.error(filePath + " : MQBackupTopic : " + ex.getLocalizedMessage());
				return;
			}

			byte[] msgBytes  = null;
			boolean msg_avail = true;
			while (msg_avail)
			{
				gmo = new MQGetMessageOptions();
				gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT;
				// Each get waits up to 30 seconds, and the first wait that ends with
				// MQRC_NO_MSG_AVAILABLE ends the run.
				gmo.waitInterval = 30 * 1000;
				
				// Forces message properties into an MQRFH2 header inside the message data, so they
				// end up in the saved bytes; adding works because this bit does not overlap the
				// others set above.
				if (this.highCommandLevel == true)
				{
					gmo.options += CMQC.MQGMO_PROPERTIES_FORCE_MQRFH2;
				}
				
				msg = new MQMessage();
				// A fresh message with no IDs on every pass, so the get matches the next message
				// whatever its identifiers.
				msg.correlationId = CMQC.MQCI_NONE;
				msg.messageId     = CMQC.MQMI_NONE;
	
				try
				{
					topic.get(msg, gmo);
					// Example: with skipCount 3, messages 1 and 2 are got and dropped, and saving
					// starts at the third.
					if (msgCnt >= this.skipCount)
					{						
						msgBytes = readMessageBytes(msg);
						// mfs is non-null only on the .veq path; otherwise ar holds the open
						// archive.
						if (mfs != null)
						{
							mfs.appendMessage(topicString, msgBytes, new MessageDescriptor2(msg));
						}
						else
						{
							ar.addMessage(msgBytes, new MessageDescriptor2(msg));
						}

						this.savedCount++;
					}
				}
				catch (MQException mqe)
				{
					// warnings still deliver a message, so it is saved as well
					if ((mqe.completionCode == CMQC.MQCC_WARNING) && (mqe.reasonCode == CMQC.MQRC_FORMAT_ERROR))
					{
						try
						{
							if (msgCnt >= this.skipCount)
							{							
								msgBytes = readMessageBytes(msg);
								if (mfs != null)
								{
									mfs.appendMessage(topicString, msgBytes, new MessageDescriptor2(msg));
								}
								else
								{
									ar.addMessage(msgBytes, new MessageDescriptor2(msg));
								}

								this.savedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(filePath + " : MQBackupTopic : IOException: " + ioe.getLocalizedMessage());
							// A write failure backs out the unit of work and ends the loop; the
							// other warning branches and the outer IOException catch do the same.
							queueManager.backout();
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
								if (mfs != null)
								{
									mfs.appendMessage(topicString, msgBytes, new MessageDescriptor2(msg));
								}
								else
								{
									ar.addMessage(msgBytes, new MessageDescriptor2(msg));
								}

								this.savedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(filePath + " : MQBackupTopic : IOException: " + ioe.getLocalizedMessage());
							queueManager.backout();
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
								if (mfs != null)
								{
									mfs.appendMessage(topicString, msgBytes, new MessageDescriptor2(msg));
								}
								else
								{
									ar.addMessage(msgBytes, new MessageDescriptor2(msg));
								}

								this.savedCount++;
							}
						}
						catch (IOException ioe)
						{
							logger.error(filePath + " : MQBackupTopic : IOException: " + ioe.getLocalizedMessage());
							queueManager.backout();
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
						// Any other reason, failed or warning, is logged with its constant name,
						// backed out and ends the loop.
						logger.error(filePath + " : MQBackupTopic : MQException: " + mqe.getLocalizedMessage());
						logger.error(filePath + " : MQBackupTopic : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
						queueManager.backout();
						msg_avail = false;
					}
				}
				catch (IOException ioe)
				{
					logger.error(filePath + " : MQBackupTopic : " + ioe.getLocalizedMessage());
					queueManager.backout();
					msg_avail = false;
				}
	
				msg = null;
				// Example: maxMessages 5 with skipCount 3 stops after the seventh get, when
				// savedCount reaches 5.
				if ((this.maxMessages != 0) && (this.maxMessages == this.savedCount))
				{
					msg_avail = false;
				}
				msgCnt++;
			} // end while

			// Logged however the loop ended, including after a write or MQ error.
			logger.info(this.filePath + " : MQBackupTopic : " + resourceBundle.getString("popup.backedupmessagessaved") + " " + topicString);
		}
		catch (MQException mqe)
		{
			logger.error(filePath + " : MQBackupTopic : MQException: " + mqe.getLocalizedMessage());
			logger.error(filePath + " : MQBackupTopic : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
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
				logger.error(filePath + " : MQBackupTopic : MQException: " + mqe1.getLocalizedMessage());
				logger.error(filePath + " : MQBackupTopic : " + resourceBundle.getString("pane.compcode") + " = " + mqe1.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe1.reasonCode + " - " + MQConstants.lookup(mqe1.reasonCode, "MQRC_.*"));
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
				logger.error(filePath + " : MQBackupTopic : MQException: " + mqe1.getLocalizedMessage());
				logger.error(filePath + " : MQBackupTopic : " + resourceBundle.getString("pane.compcode") + " = " + mqe1.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe1.reasonCode + " - " + MQConstants.lookup(mqe1.reasonCode, "MQRC_.*"));
			}
			
			// The archive is closed last, after the disconnect, and also when output setup failed
			// partway.
			if (ar != null)
			{
				ar.close();
			}
		}

		return;
	}	
	
	/**
	 * Reads the whole body from the current read position. Text mode decodes it as a string and
	 * re-encodes it with the platform default charset, so the stored length can differ from
	 * getMessageLength. Binary mode copies the bytes unchanged.
	 */
	private byte[] readMessageBytes(MQMessage msg) 
		throws IOException
	{
		byte[] msgBytes = new byte[0];

		if (settings.isTextMessage() == true)
		{
			// text or XML message
			String msgText = msg.readStringOfByteLength(msg.getMessageLength());
			msgBytes = msgText.getBytes();		
		}
		else
		{
			// binary message
			msgBytes = new byte[msg.getMessageLength()];
			msg.readFully(msgBytes);
		}
		
		return msgBytes;
	}

	// exits the program when the license is not valid
	private boolean checkLicense()
	{
		// Reads the queue-manager name and default queue from the settings file at filePath. If
		// either is empty, only the trial check runs: a failed check exits the JVM and a passed
		// one returns false. Otherwise validateLicense must return 'G' to return true, and any
		// other code exits. backupTopic ignores the result, so reaching its next statement means
		// the check passed.
		int rc = 0;
		
		LicenseChecker lc = new LicenseChecker();
		PropertiesIni ini = new PropertiesIni(this.filePath);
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
	 * Messages written by the most recent backupTopic call; the count is reset to 0 when that call
	 * starts.
	 */
	public int getSavedCount() 
	{
		return this.savedCount;
	}
}
