/*
 * Picks the reader by file name: a name ending in .mqsdb, in any letter case, is read with
 * ArchiveReader and any other with MessageFileStore. The queue is only opened when the file
 * reports at least one message, and each stored message is put with set-all-context so its stored
 * context fields are kept. messagesWritten counts only successful puts and is reset on each call.
 * The finally block releases the queue and the connection, then the file store, then the archive.
 */
package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.archive.ArchiveReader;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;

import java.io.IOException;

/**
 * Puts every message stored in a .veq file (util/MessageFileStore) or a .mqsdb file
 * (archive/ArchiveReader) on the GetOptions queue with its stored MQMD, context included.
 */
public class RestoreWorker extends QueueManagerThread
{
	private GetOptions options;
	private String     fileName;
	private String     label;
	private int        messagesWritten = 0;

	public RestoreWorker(CommProfile commProfile, GetOptions options, String fileName, String label)
	{
		super(commProfile);
		this.options  = options;
		this.fileName = fileName;
		this.label    = label;
	}

	/**
	 * A message that cannot be read or put is logged and the next one is tried; a file that cannot
	 * be opened writes nothing.
	 */
	public void writeMessages()
	{
		MessageFileStore fileStore = null;
		ArchiveReader archive = null;
		MQQueue queue = null;
		int messageCount = 0;
		messagesWritten = 0;

		try
		{
			if (fileName.toLowerCase().endsWith(".mqsdb"))
			{
				archive = new ArchiveReader(fileName, label);
				archive.open();
				messageCount = archive.getMessageCount();
				// Runs after the count is read and before any message is read.
				archive.prepare();
			}
			else
			{
				fileStore = new MessageFileStore();
				messageCount = fileStore.readMessageCount(fileName);
				// A negative count marks a bad file header; after it is logged, the count test
				// below skips connecting, as it does for a count of zero.
				if (messageCount < 0)
				{
					logger.error(label + " : MQRestoreMessages : " + fileName + " : " + resourceBundle.getString("lbl.invalidfileheader"));
				}
			}

			if ((messageCount > 0) && connect())
			{
				// MQOO_SET_ALL_CONTEXT is required for a put that uses MQPMO_SET_ALL_CONTEXT.
				queue = queueManager.accessQueue(options.getQueueName(),
				                                 CMQC.MQOO_OUTPUT | CMQC.MQOO_SET_ALL_CONTEXT | CMQC.MQOO_FAIL_IF_QUIESCING,
				                                 null, null, null);
				for (int i = 0; i < messageCount; i++)
				{
					// Each message has its own try, so a failure costs only that message: with ten
					// stored messages and the fourth failing, nine are written.
					try
					{
						// The archive is set only for .mqsdb files, so the file store is the
						// reader in every other case.
						MQMessage msg = (archive != null) ? archive.readMessage(i) : fileStore.readMessage(i);
						MQPutMessageOptions pmo = new MQPutMessageOptions();
						pmo.options = CMQC.MQPMO_SET_ALL_CONTEXT | CMQC.MQPMO_FAIL_IF_QUIESCING;
						queue.put(msg, pmo);
						messagesWritten++;
					}
					catch (MQException ex)
					{
						logMQException(label, "MQRestoreMessages", ex);
					}
					catch (IOException | java.io.UncheckedIOException ex)
					{
						logger.error(label + " : MQRestoreMessages : " + ex.getLocalizedMessage());
					}
				}
			}
		}
		catch (MQException ex)
		{
			logMQException(label, "MQRestoreMessages", ex);
		}
		catch (IOException ex)
		{
			logger.error(label + " : MQRestoreMessages : " + ex.getLocalizedMessage());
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
				logMQException(label, "MQRestoreMessages", ex);
			}
			// The file store gets its own try, so it and the archive are still closed when closing
			// the queue or the connection throws.
			try
			{
				if (fileStore != null)
				{
					fileStore.close();
				}
			}
			catch (IOException ex)
			{
				logger.error(label + " : MQRestoreMessages : " + ex.getLocalizedMessage());
			}
			if (archive != null)
			{
				archive.close();
			}
		}
	}

	public int getMessagesWritten()
	{
		return messagesWritten;
	}
}
