package com.calvovia.mqbt.engine.subscribe.retrieve;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;

import java.io.IOException;
import java.util.Date;

/**
 * SubscribeServer's worker: the GetServer loop (reader2/MessageReader) on a managed subscription
 * to the topic. Each publication's body is printed until a count or deadline limit stops it. A get
 * takes the publication only from this subscription's own queue.
 */
public class MessageRetriever extends QueueManagerThread
{
	private ConnectionSettings settings;
	private String name;
	private int maxMessages = 0;
	private int messageCount = 0;
	private long durationMillis = 0;
	private long deadline = 0;
	private long elapsedMillis = 0;

	public MessageRetriever(CommProfile commProfile, 
	                        ConnectionSettings settings, 
	                        int maxMessages, 
	                        long durationMillis, 
	                        String name)
	{
		super(commProfile);
		this.settings = settings;
		this.maxMessages = maxMessages;
		this.durationMillis = durationMillis;
		this.name = name;
		// As in MessageReader, the deadline starts at construction.
		this.deadline = new Date().getTime() + durationMillis;
	}

	/**
	 * Called directly by SubscribeServer, not through start().
	 */
	@Override
	public void run()
	{
		long startTime = new Date().getTime();
		boolean doItAgain = true;
		MQTopic topic = null;
		this.messageCount = 0;

		try
		{
			if (connect() == false)
			{
				return;
			}
			String topicString = null;
			// An empty topic string is passed on as null, the same as an unset one.
			if (settings.getTopicString() != null && !"".equals(settings.getTopicString()))
			{
				topicString = settings.getTopicString();
			}
			topic = queueManager.accessTopic(topicString, null, CMQC.MQTOPIC_OPEN_AS_SUBSCRIPTION,
			        CMQC.MQOO_INQUIRE | CMQC.MQOO_FAIL_IF_QUIESCING | CMQC.MQOO_INPUT_SHARED);

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT;
			// Each get waits up to one second, so the limits are rechecked at least every second.
			gmo.waitInterval = 1000;

			logger.info(this.name + " : MQSubscribeServer : Starting to get messages.");
			while (doItAgain)
			{
				MQMessage message = new MQMessage();
				message.correlationId = CMQC.MQCI_NONE;
				message.messageId = CMQC.MQMI_NONE;
				try
				{
					topic.get(message, gmo);
					messageCount++;
					System.out.println(resourceBundle.getString("tp.tabs.rawdata") + ":");
					System.out.println(extractText(message));
				}
				catch (MQException mqe)
				{
					// These warnings still return a message, so it counts though nothing is printed.
					if (mqe.completionCode == CMQC.MQCC_WARNING && (mqe.reasonCode == CMQC.MQRC_FORMAT_ERROR
					        || mqe.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED || mqe.reasonCode == CMQC.MQRC_DBCS_ERROR))
					{
						messageCount++;
					}
					else if (mqe.completionCode != CMQC.MQCC_FAILED || mqe.reasonCode != CMQC.MQRC_NO_MSG_AVAILABLE)
					{
						logMQException(this.name, "MQSubscribeServer", mqe);
					}
				}
				// Zero means no count limit and zero no deadline.
				if (maxMessages != 0 && maxMessages == messageCount)
				{
					doItAgain = false;
				}
				if (durationMillis != 0 && new Date().getTime() > deadline)
				{
					doItAgain = false;
				}
			}
		}
		catch (MQException mqe)
		{
			logMQException(this.name, "MQSubscribeServer", mqe);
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
			catch (MQException mqe)
			{
				logMQException(this.name, "MQSubscribeServer", mqe);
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
				logMQException(this.name, "MQSubscribeServer", mqe);
			}
		}
		elapsedMillis = new Date().getTime() - startTime;
	}

	/**
	 * The body is decoded with the platform default charset; SubscribeServer has no text
	 * conversion option.
	 */
	private String extractText(MQMessage message)
	{
		String text = "";
		try
		{
			byte[] data = new byte[message.getMessageLength()];
			message.readFully(data);
			text = new String(data);
		}
		catch (IOException ioe)
		{
			logger.error(this.name + " : MQSubscribeServer : " + ioe.getLocalizedMessage());
		}
		return text;
	}

	public int getMessageCount()
	{
		return this.messageCount;
	}

	/**
	 * Whole seconds, truncated, never below 1, since the caller divides by it.
	 */
	public int getElapsedSeconds()
	{
		long seconds = elapsedMillis / 1000;
		return (int) (seconds < 1 ? 1 : seconds);
	}
}
