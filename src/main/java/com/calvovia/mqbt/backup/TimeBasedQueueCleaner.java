package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQMessage;

/**
 * TimeBasedQueueCleaner removes the messages of a queue that were put longer ago than a given age.
 */
public class TimeBasedQueueCleaner extends MessageDeleter
{
    private long ageMillis;

    /**
     * Constructor
     * @param commProfile CommProfile Instance
     * @param queueName String
     * @param startPosition int
     * @param maxMessages int
     * @param ageMillis long the age in milliseconds a message must exceed to be removed
     * @param taskName String
     */
    public TimeBasedQueueCleaner(CommProfile commProfile, String queueName, int startPosition, int maxMessages,
                                 long ageMillis, String taskName)
    {
        super(commProfile, queueName, startPosition, maxMessages, taskName);
        this.ageMillis = ageMillis;
    }

    /**
     * A message is selected when its put date and time lie before now minus the age.
     */
    protected boolean isSelected(MQMessage message)
    {
        return (message.putDateTime != null) &&
               (message.putDateTime.getTimeInMillis() < System.currentTimeMillis() - ageMillis);
    }
}
