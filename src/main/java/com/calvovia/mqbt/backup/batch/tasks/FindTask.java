/*
 * Counts, without removing anything, how many messages in one stretch of a queue do or do not
 * contain a search text. run connects through the QueueManagerThread base, browses from the head
 * of the queue, and passes each message at or past position start to readMessageText. The body is
 * compared with the text, and both are lowered first when case is ignored. The totals land in
 * foundCount and browsedCount, which the getters read once run has returned.
 */
package com.calvovia.mqbt.backup.batch.tasks;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

/**
 * Browses the queue from position start on, at most count messages, and counts the messages whose
 * body contains the text (or, with findMatching false, does not contain it). Nothing is removed.
 */
public class FindTask extends QueueManagerThread
{
	private String  queueName;
	private String  text;
	private boolean caseSensitive;
	private boolean findMatching;
	private boolean convert;
	/**
	 * start is 1-based, so a start of 1 or less checks from the first message.
	 */
	private int     start;
	/**
	 * count caps the checked messages, but browsedCount is at least 1 when it is compared, so a
	 * count of 0 or less never matches and the browse runs to the end of the queue.
	 */
	private int     count;
	private String  label;
	private int     foundCount   = 0;
	private int     browsedCount = 0;

	public FindTask(CommProfile commProfile, String queueName, String text, boolean caseSensitive, boolean findMatching,
	                boolean convert, int start, int count, String label)
	{
		super(commProfile);
		this.queueName     = queueName;
		// The text is lowered once here and each body is lowered in readMessageText, so with
		// caseSensitive false a search for "Order" finds "ORDER".
		this.text          = caseSensitive ? text : text.toLowerCase();
		this.caseSensitive = caseSensitive;
		this.findMatching  = findMatching;
		this.convert       = convert;
		this.start         = start;
		this.count         = count;
		this.label         = label;
	}

	@Override
	public void run()
	{
		MQQueue queue = null;
		boolean anotherMessage = true;
		int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_BROWSE |
		                  MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
		// The counters are reset so that a repeated run on the same task reports only its own
		// totals.
		foundCount = 0;
		browsedCount = 0;

		try
		{
			if (connect())
			{
				queue = queueManager.accessQueue(queueName, openOptions, null, null, null);
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				// The first get puts the browse cursor at the head of the queue, and after each
				// pass the options switch to BROWSE_NEXT.
				gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_FIRST;

				// i is the 1-based position of the message just read. Messages before start are
				// still browsed, only to move the cursor: with start 3 and count 2, messages 1 and
				// 2 are passed over, 3 and 4 are checked, and the loop stops after 4.
				for (int i = 1; anotherMessage; i++)
				{
					MQMessage message = new MQMessage();
					// With no ids set, the get takes whatever message comes next instead of one
					// with particular ids.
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
							logMQException(label, "MQFindMessages", ex);
						}
						anotherMessage = false;
					}

					if (received && (i >= start))
					{
						++browsedCount;
						// With findMatching true a body counts when it contains the text, and with
						// false when it does not.
						if (readMessageText(message).contains(text) == findMatching)
						{
							++foundCount;
						}
						if (browsedCount == count)
						{
							anotherMessage = false;
						}
					}
					// Without the switch to BROWSE_NEXT, every get would return the first message
					// again and the loop would never reach the end.
					gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_NEXT;
				}
			}
		}
		catch (MQException ex)
		{
			// This catches an MQException from connecting or opening the queue, and the counts
			// keep whatever they had reached.
			logMQException(label, "MQFindMessages", ex);
		}
		finally
		{
			// The queue is closed before the connection is dropped; if the close throws, the error
			// is logged and the disconnect is skipped.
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
				logMQException(label, "MQFindMessages", ex);
			}
		}
	}

	/**
	 * The body as text, as backup/QueueBackupTask reads it; lower case when the search ignores case.
	 */
	private String readMessageText(MQMessage message)
	{
		// A failed read leaves the body empty, which never contains a non-empty text, so such a
		// message counts only when findMatching is false.
		String msgText = "";
		try
		{
			if (convert)
			{
				// With convert, the MQ classes build the string from the message's character set;
				// otherwise the platform default charset decodes the bytes.
				msgText = message.readStringOfByteLength(message.getMessageLength());
			}
			else
			{
				byte[] msgBytes = new byte[message.getMessageLength()];
				message.readFully(msgBytes);
				msgText = new String(msgBytes);
			}
		}
		catch (IOException ex)
		{
			logger.error(label + " : MQFindMessages : " + ex.getLocalizedMessage());
		}
		return caseSensitive ? msgText : msgText.toLowerCase();
	}

	public int getFoundCount()
	{
		return foundCount;
	}

	public int getBrowsedCount()
	{
		return browsedCount;
	}
}
