package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

/**
 * MessageDeleter removes messages from a queue. It browses the queue from the first message,
 * counting positions from 1, and from the start position on removes each selected message under
 * the browse cursor, until the requested count is removed or the queue has no more messages.
 * This class selects every message; the other deleters select by id, text or age.
 */
public class MessageDeleter extends QueueManagerThread
{
    private String  taskName      = null;
    private String  queueName     = null;
    private int     startPosition = 1;     // the position of the first message to remove
    private int     maxMessages   = 0;     // the maximum message count to remove, 0 = all
    private int     deletedCount  = 0;     // the count of messages removed

    /**
     * Constructor
     * @param commProfile CommProfile Instance
     * @param queueName String
     * @param startPosition int
     * @param maxMessages int
     * @param taskName String
     */
    public MessageDeleter(CommProfile commProfile, String queueName, int startPosition, int maxMessages, String taskName)
    {
        super(commProfile);
        this.queueName = queueName;
        this.startPosition = startPosition;
        this.maxMessages = maxMessages;
        this.taskName = taskName;
    }

    /**
     * Browse the messages of the queue and remove the selected ones from the start position on.
     */
    public void process()
    {
        MQQueue queue = null;
        int openOptions = MQConstants.MQOO_INPUT_SHARED |
                          MQConstants.MQOO_BROWSE |
                          MQConstants.MQOO_INQUIRE |
                          MQConstants.MQOO_FAIL_IF_QUIESCING;
        boolean anotherMessage = true;

        deletedCount = 0;

        try
        {
            if (true == connect())
            {
                queue = queueManager.accessQueue(queueName, openOptions, null, null, null);

                MQGetMessageOptions gmo = new MQGetMessageOptions();
                gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_FIRST;

                int i = 1;
                while (anotherMessage && ((maxMessages == 0) || (deletedCount < maxMessages)))
                {
                    MQMessage message = new MQMessage();
                    message.messageId = MQConstants.MQMI_NONE;
                    message.correlationId = MQConstants.MQCI_NONE;

                    try
                    {
                        // browse the next message; a warning (truncated or not converted) still returns it
                        getMessage(queue, message, gmo);

                        if ((i >= startPosition) && isSelected(message) && removeMessage(queue))
                        {
                            ++deletedCount;
                        }
                    }
                    catch (MQException ex)
                    {
                        // 2033: there are no messages left to browse
                        if ((ex.completionCode != MQConstants.MQCC_FAILED) || (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE))
                        {
                            logMQException(taskName, "MQDeleteMessages", ex);
                        }
                        anotherMessage = false;
                    }
                    catch (java.io.IOException exc)
                    {
                        logger.error(taskName + " : MQDeleteMessages : " + exc.getLocalizedMessage());
                    }

                    gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_NEXT;
                    i++;
                }
            }
        }
        catch (MQException ex)
        {
            logMQException(taskName, "MQDeleteMessages", ex);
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
            catch (MQException ex2)
            {
                logMQException(taskName, "MQDeleteMessages", ex2);
            }
            try
            {
                if (queueManager != null)
                {
                    queueManager.disconnect();
                }
            }
            catch (MQException ex2)
            {
                logMQException(taskName, "MQDeleteMessages", ex2);
            }
        }
    }

    /**
     * Tell whether the browsed message is to be removed.
     * @param message MQMessage the browsed message
     * @return boolean true for every message
     */
    protected boolean isSelected(MQMessage message) throws java.io.IOException
    {
        return true;
    }

    /**
     * Remove the message under the browse cursor.
     * @return boolean true if the message was removed
     */
    private boolean removeMessage(MQQueue queue)
    {
        boolean removed = false;
        try
        {
            removeMessageUnderCursor(queue);
            removed = true;
        }
        catch (MQException ex)
        {
            // 2033: another application removed the message first
            if ((ex.completionCode != MQConstants.MQCC_FAILED) || (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE))
            {
                logMQException(taskName, "MQDeleteMessages", ex);
            }
        }
        return removed;
    }

    /**
     * @return int the count of messages removed
     */
    public int getCount()
    {
        return deletedCount;
    }
}
