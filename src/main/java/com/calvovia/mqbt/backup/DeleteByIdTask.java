package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.header.HexIdHolder;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQMessage;

import java.util.Arrays;

/**
 * DeleteByIdTask removes the messages of a queue whose message id and/or correlation id match the
 * given ones, or with deleteMatching false the messages that do not match.
 */
public class DeleteByIdTask extends MessageDeleter
{
    private HexIdHolder ids;
    private boolean     deleteMatching;

    /**
     * Constructor
     * @param commProfile CommProfile Instance
     * @param queueName String
     * @param startPosition int
     * @param maxMessages int
     * @param ids HexIdHolder the ids to match; only the ids that are set are compared
     * @param deleteMatching boolean true removes the matching messages, false the others
     * @param taskName String
     */
    public DeleteByIdTask(CommProfile commProfile, String queueName, int startPosition, int maxMessages,
                          HexIdHolder ids, boolean deleteMatching, String taskName)
    {
        super(commProfile, queueName, startPosition, maxMessages, taskName);
        this.ids = ids;
        this.deleteMatching = deleteMatching;
    }

    /**
     * A message matches when every id that is set equals the message's.
     */
    protected boolean isSelected(MQMessage message)
    {
        boolean matches = (!ids.isMessageIdSet() || Arrays.equals(ids.getMessageId(), message.messageId)) &&
                          (!ids.isCorrelationIdSet() || Arrays.equals(ids.getCorrelationId(), message.correlationId));
        return matches == deleteMatching;
    }
}
