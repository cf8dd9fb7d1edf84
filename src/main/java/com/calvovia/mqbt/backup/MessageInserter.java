package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.settings.MqmdIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Puts messages on the GetOptions queue: one per input file (a name with '*' is a pattern of
 * files), or one per line of each file, and one for the text. The MQMD comes from the MQMD ini
 * file, an RFH or RFH2 header from RfhMessageFactory, or a new descriptor in the given format.
 * The queue topic twin is reader/ImportTopicTask.
 */
public class MessageInserter extends QueueManagerThread
{
	private GetOptions       options;
	private String           inputFile;
	private String           mqmdIniFile;
	private String           text;
	private String           format;
	private String           usrFolder;
	private boolean          recordPerMessage;
	private String           label;
	private MqmdIni          mqmd            = null;
	private MQQueue          queue           = null;
	private int              messagesWritten = 0;

	public MessageInserter(CommProfile commProfile, GetOptions options, String inputFile, String mqmdIniFile, String text,
	                       String format, String usrFolder, boolean recordPerMessage, String label)
	{
		super(commProfile);
		this.options          = options;
		this.inputFile        = inputFile;
		this.mqmdIniFile      = mqmdIniFile;
		this.text             = text;
		this.format           = format;
		this.usrFolder        = usrFolder;
		this.recordPerMessage = recordPerMessage;
		this.label            = label;
	}

	/**
	 * Stops at the first failure; the count keeps the messages already put.
	 */
	public void execute()
	{
		int openOptions = CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING;
		MessageFileStore fileStore = new MessageFileStore();
		this.messagesWritten = 0;

		if (mqmdIniFile != null)
		{
			mqmd = new MqmdIni();
			mqmd.loadValues2(label, mqmdIniFile);
			// the put that sets context needs the matching open option
			if (mqmd.hasApplicationFields())
			{
				openOptions += CMQC.MQOO_SET_ALL_CONTEXT;
			}
			else if (mqmd.hasIdentifiers())
			{
				openOptions += CMQC.MQOO_SET_IDENTITY_CONTEXT;
			}
		}

		try
		{
			if (connect())
			{
				queue = queueManager.accessQueue(options.getQueueName(), openOptions, null, null, null);

				if (inputFile != null)
				{
					String[] files = new String[] { inputFile };
					String dir = "";
					if (inputFile.indexOf('*') != -1)
					{
						files = fileStore.listFiles(inputFile);
						if (files == null)
						{
							throw new FileNotFoundException(inputFile + " " + resourceBundle.getString("popup.findnofoundtitle"));
						}
						Arrays.sort(files);
						dir = fileStore.getDirectory();
					}
					for (String file : files)
					{
						if (recordPerMessage)
						{
							// readLines gives one char per byte, so ISO-8859-1 gives the bytes back
							for (String line : fileStore.readLines(dir + file))
							{
								putMessage(line.getBytes(StandardCharsets.ISO_8859_1));
							}
						}
						else
						{
							putMessage(fileStore.readAllBytes(dir + file));
						}
					}
				}
				if (text != null)
				{
					putMessage(text.getBytes());
				}
			}
		}
		catch (MQException mqe)
		{
			logMQException(label, "MessageInserter", mqe);
		}
		catch (IOException ioe)
		{
			logger.error(label + " : MessageInserter : " + ioe.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (queue != null)
				{
					queue.close();
				}
			}
			catch (MQException mqe)
			{
				logger.error(label + " : MessageInserter : MQException: " + mqe.getLocalizedMessage());
			}
			try
			{
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException mqe)
			{
				logger.error(label + " : MessageInserter : MQException: " + mqe.getLocalizedMessage());
			}
		}
	}

	/**
	 * Each message has its own put options.
	 */
	private void putMessage(byte[] body) throws MQException, IOException
	{
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;
		MQMessage msg = RfhMessageFactory.newMessage(usrFolder, body, format, options.getQueueName(), mqmd, pmo);
		queue.put(msg, pmo);
		messagesWritten++;
	}

	public int getMessagesWritten()
	{
		return messagesWritten;
	}
}
