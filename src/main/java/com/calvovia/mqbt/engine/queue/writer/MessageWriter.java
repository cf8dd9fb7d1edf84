package com.calvovia.mqbt.engine.queue.writer;

import com.calvovia.mqbt.archive.ArchiveReader;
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

import java.io.IOException;
import java.util.Date;

/**
 * Puts maxMessages messages to the GetOptions queue: one body from the text or a raw file, or the
 * messages of a .veq or .mqsdb file in turn, pass after pass, with their stored MQMD. It sleeps
 * delay milliseconds between puts and stops after the count or at the first failed put.
 */
public class MessageWriter extends QueueManagerThread
{
	private GetOptions options;
	private String     inputFile;
	private String     mqmdIniFile;
	private int        maxMessages;
	private int        delay;
	private String     text;
	private String     format;
	private String     usrFolder;
	private String     label;
	private MqmdIni    mqmd            = null;
	private int        messagesWritten = 0;
	private long       elapsedMillis   = 0;

	public MessageWriter(CommProfile commProfile, GetOptions options, String inputFile, String mqmdIniFile,
	                     int maxMessages, int delay, String text, String format, String usrFolder, String label)
	{
		super(commProfile);
		this.options     = options;
		this.inputFile   = inputFile;
		this.mqmdIniFile = mqmdIniFile;
		this.maxMessages = maxMessages;
		this.delay       = delay;
		this.text        = text;
		this.format      = format;
		this.usrFolder   = usrFolder;
		this.label       = label;
	}

	public void putMessages()
	{
		long startTime = new Date().getTime();
		int openOptions = CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING;
		// A file wins over the text; .veq and .mqsdb files hold whole messages, anything else is
		// one body.
		String type = (inputFile == null) ? "" : inputFile.toLowerCase();
		boolean stored = type.endsWith(".veq") || type.endsWith(".mqsdb");
		MessageFileStore fileStore = new MessageFileStore();
		ArchiveReader archive = null;
		MQQueue queue = null;
		byte[] body = null;
		int storedCount = 0;
		this.messagesWritten = 0;

		if (mqmdIniFile != null)
		{
			mqmd = new MqmdIni();
			mqmd.loadValues2(label, mqmdIniFile);
			if (mqmd.hasApplicationFields())
			{
				openOptions |= CMQC.MQOO_SET_ALL_CONTEXT;
			}
			else if (mqmd.hasIdentifiers())
			{
				openOptions |= CMQC.MQOO_SET_IDENTITY_CONTEXT;
			}
		}
		if (stored)
		{
			// stored messages are put with their own context
			openOptions |= CMQC.MQOO_SET_ALL_CONTEXT;
		}

		try
		{
			if (type.endsWith(".veq"))
			{
				storedCount = fileStore.readMessageCount(inputFile);
			}
			else if (type.endsWith(".mqsdb"))
			{
				archive = new ArchiveReader(inputFile, label);
				archive.open();
				storedCount = archive.getMessageCount();
				archive.prepare();
			}
			else if (inputFile != null)
			{
				body = fileStore.readAllBytes(inputFile);
			}
			else
			{
				body = text.getBytes();
			}

			if (connect())
			{
				queue = queueManager.accessQueue(options.getQueueName(), openOptions, null, null, null);

				while ((messagesWritten < maxMessages) && (!stored || storedCount > 0))
				{
					// a fresh pmo for each put, so the context flag is never added twice
					MQPutMessageOptions pmo = new MQPutMessageOptions();
					pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;
					MQMessage msg;
					int index = stored ? (messagesWritten % storedCount) : 0;
					if (archive != null)
					{
						msg = archive.readMessage(index);
						pmo.options |= CMQC.MQPMO_SET_ALL_CONTEXT;
					}
					else if (stored)
					{
						if (index == 0)
						{
							// each pass replays the file from its first record
							fileStore.close();
							fileStore.readMessageCount(inputFile);
						}
						msg = fileStore.readMessage(index);
						pmo.options |= CMQC.MQPMO_SET_ALL_CONTEXT;
					}
					else
					{
						msg = RfhMessageFactory.newMessage(usrFolder, body, format, options.getQueueName(), mqmd, pmo);
					}

					queue.put(msg, pmo);
					messagesWritten++;

					if ((delay > 0) && (messagesWritten < maxMessages))
					{
						Thread.sleep(delay);
					}
				}
			}
		}
		catch (MQException mqe)
		{
			logMQException(label, "MQPutServer", mqe);
		}
		catch (IOException ioe)
		{
			logger.error(label + " : MQPutServer : IOException: " + ioe.getLocalizedMessage());
		}
		catch (InterruptedException ie)
		{
			logger.error(label + " : MQPutServer : " + ie.getLocalizedMessage());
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
				logger.error(label + " : MQPutServer : MQException: " + mqe.getLocalizedMessage());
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
				logger.error(label + " : MQPutServer : MQException: " + mqe.getLocalizedMessage());
			}
			try
			{
				fileStore.close();
			}
			catch (IOException ioe)
			{
				logger.error(label + " : MQPutServer : IOException: " + ioe.getLocalizedMessage());
			}
			if (archive != null)
			{
				archive.close();
			}
		}
		elapsedMillis = new Date().getTime() - startTime;
	}

	public int getMessagesWritten()
	{
		return messagesWritten;
	}

	public int getElapsedTime()
	{
		// whole seconds, never below 1, as the rate in PutServer divides by it
		long seconds = elapsedMillis / 1000;
		if (seconds < 1)
		{
			seconds = 1;
		}
		return (int) seconds;
	}
}
