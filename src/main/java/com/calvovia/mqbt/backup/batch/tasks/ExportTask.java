package com.calvovia.mqbt.backup.batch.tasks;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Writes the bodies of the GetOptions queue's messages, from position start on and at most count
 * of them, to files: each to its own numbered file ("out.txt" gives "out_0001.txt", ...) or all to
 * the one file. The messages are browsed; when the browse flag is off, each is removed once it is
 * written. The subscription twin is reader/ExportTopicTask.
 */
public class ExportTask extends QueueManagerThread
{
	private GetOptions       settings;
	private int              start;
	private int              count;
	private String           fileName;
	private String           trailer;
	private boolean          append;
	private boolean          separateFiles;
	private boolean          removeHeader;
	private boolean          debug;
	private String           label;
	private String           baseName;
	private String           extension     = "";
	private int              messageCount  = 0;
	private MessageFileStore store         = new MessageFileStore();

	public ExportTask(CommProfile commProfile, GetOptions settings, int start, int count, String fileName, String trailer,
	                  boolean append, boolean separateFiles, boolean removeHeader, boolean debug, String label)
	{
		super(commProfile);
		this.settings      = settings;
		this.start         = start;
		this.count         = count;
		this.fileName      = fileName;
		this.trailer       = trailer;
		this.append        = append;
		this.separateFiles = separateFiles;
		this.removeHeader  = removeHeader;
		this.debug         = debug;
		this.label         = label;
		// the numbered files are named at the last dot: "a.b.txt" gives "a.b_0001.txt"
		int pos = fileName.lastIndexOf('.');
		this.baseName = (pos >= 0) ? fileName.substring(0, pos) : fileName;
		if (pos >= 0)
		{
			this.extension = fileName.substring(pos);
		}
	}

	/**
	 * The read loop of the Read command (backup/QueueBackupTask.backup) with each message written
	 * to a file; a write failure ends it.
	 */
	@Override
	public void run()
	{
		MQQueue queue = null;
		boolean anotherMessage = true;
		int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_BROWSE |
		                  MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
		messageCount = 0;

		try
		{
			if (connect())
			{
				queue = queueManager.accessQueue(settings.getQueueName(), openOptions, null, null, null);
				// always browse: a message to remove leaves the queue only once it is written
				int options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_FIRST;

				for (int i = 1; anotherMessage; i++)
				{
					MQGetMessageOptions gmo = new MQGetMessageOptions();
					gmo.options = options + propertyOption();
					MQMessage message = new MQMessage();
					message.messageId = MQConstants.MQMI_NONE;
					message.correlationId = MQConstants.MQCI_NONE;
					boolean received = false;
					try
					{
						getMessage(queue, message, gmo);
						received = true;
					}
					catch (MQException ex)
					{
						// 2033 is the end of the queue; any other error ends the run rather than
						// repeating the failed get
						if ((ex.completionCode != MQConstants.MQCC_FAILED) || (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE))
						{
							logMQException(label, "MQExportMessages", ex);
						}
						anotherMessage = false;
					}

					if (received && (i >= start))
					{
						writeMessage(message);
						if (!settings.isDefaultQueue())
						{
							// remove the browsed message from the queue
							removeMessageUnderCursor(queue);
						}
						++messageCount;
						if (messageCount == count)
						{
							anotherMessage = false;
						}
					}
					options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_NEXT;
				}
			}
		}
		catch (MQException ex)
		{
			logMQException(label, "MQExportMessages", ex);
		}
		catch (IOException ex)
		{
			logger.error(label + " : MQExportMessages : " + ex.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (queue != null)
				{
					queue.close();
				}
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException ex)
			{
				logMQException(label, "MQExportMessages", ex);
			}
		}
	}

	/**
	 * With a V7 or later queue manager, properties come in the body as an RFH2 (debug) or stay in
	 * the message handle.
	 */
	private int propertyOption()
	{
		if (!highCommandLevel)
		{
			return 0;
		}
		return debug ? MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2 : MQConstants.MQGMO_PROPERTIES_IN_HANDLE;
	}

	/**
	 * Writes the body, without the MQ header when asked, and the trailer. The one file is written
	 * anew (unless appending) by the first message and appended to by the others.
	 */
	private void writeMessage(MQMessage message) throws IOException
	{
		int headerLen = removeHeader ? getMessageHeaderLength(message) : 0;
		int dataLen = message.getMessageLength() - headerLen;
		byte[] data;
		message.seek(headerLen);
		if (settings.isConvertText())
		{
			data = message.readStringOfByteLength(dataLen).getBytes();
		}
		else
		{
			data = new byte[dataLen];
			message.readFully(data);
		}

		String name = fileName;
		boolean appendData = append || (!separateFiles && messageCount > 0);
		if (separateFiles)
		{
			name = baseName + "_" + new DecimalFormat("0000").format(messageCount + 1) + extension;
		}
		if (trailer != null)
		{
			store.appendBytesAndText(name, data, trailer, appendData);
		}
		else
		{
			store.appendBytes(name, data, appendData);
		}
	}

	public int getMessageCount()
	{
		return messageCount;
	}
}
