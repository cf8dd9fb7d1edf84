package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.ibm.mq.MQMessage;

import java.io.IOException;

/**
 * DeleteByStringTask removes the messages of a queue whose data contains a text, or with
 * deleteMatching false the messages whose data does not contain it.
 */
public class DeleteByStringTask extends MessageDeleter
{
    private GetOptions settings;
    private String     text;
    private boolean    caseSensitive;
    private boolean    deleteMatching;

    /**
     * Constructor
     * @param commProfile CommProfile Instance
     * @param settings GetOptions the queue name and the convert flag
     * @param text String the text to search for
     * @param caseSensitive boolean false compares lower-cased
     * @param deleteMatching boolean true removes the messages containing the text, false the others
     * @param startPosition int
     * @param maxMessages int
     * @param taskName String
     */
    public DeleteByStringTask(CommProfile commProfile, GetOptions settings, String text, boolean caseSensitive,
                              boolean deleteMatching, int startPosition, int maxMessages, String taskName)
    {
        super(commProfile, settings.getQueueName(), startPosition, maxMessages, taskName);
        this.settings = settings;
        this.text = caseSensitive ? text : text.toLowerCase();
        this.caseSensitive = caseSensitive;
        this.deleteMatching = deleteMatching;
    }

    /**
     * Reads the message data as QueueBackupTask does and looks for the text in it.
     */
    protected boolean isSelected(MQMessage message) throws IOException
    {
        String msgText;
        if (settings.isConvertText())
        {
            msgText = message.readStringOfByteLength(message.getMessageLength());
        }
        else
        {
            byte[] msgBytes = new byte[message.getMessageLength()];
            message.readFully(msgBytes);
            msgText = new String(msgBytes);
        }
        if (!caseSensitive)
        {
            msgText = msgText.toLowerCase();
        }
        return msgText.contains(text) == deleteMatching;
    }
}
