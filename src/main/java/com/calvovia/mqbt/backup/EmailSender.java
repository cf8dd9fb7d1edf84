/*
 * Browses a queue from its first message, counting positions from 1. For each message at or past
 * the start position, it builds a text body and hands it to an SmtpSender configured from the
 * e-mail ini values. sendMessages owns the whole lifetime: it loads the SMTP settings, connects to
 * the queue manager and the SMTP server, walks the queue with a browse cursor, and disconnects
 * both in finally. sentCount is reset on each call and counts only successful sends; a failed send
 * leaves its message on the queue.
 */
package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.mail.SmtpSender;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.settings.EmailIni;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

/**
 * Sends the messages of a queue as e-mails, one plain-text e-mail per message, through the SMTP
 * server of the e-mail ini file. The messages are browsed from the start position; with a
 * destructive get each one is removed once its e-mail is sent.
 */
public class EmailSender extends QueueManagerThread
{
    private GetOptions settings;
    private int        startPosition;
    private int        maxMessages;     // 0 means all
    private String     emailIniFile;
    private String     trailerText;
    private boolean    removeMqHeader;
    private boolean    debug;
    private String     taskName;
    private int        sentCount = 0;

    public EmailSender(CommProfile commProfile, GetOptions settings, int startPosition, int maxMessages,
                       String emailIniFile, String trailerText, boolean removeMqHeader, boolean debug, String taskName)
    {
        super(commProfile);
        this.settings = settings;
        this.startPosition = startPosition;
        this.maxMessages = maxMessages;
        this.emailIniFile = emailIniFile;
        this.trailerText = trailerText;
        this.removeMqHeader = removeMqHeader;
        this.debug = debug;
        this.taskName = taskName;
    }

    /**
     * Sends the messages until the queue has no more or the count is reached.
     */
    public void sendMessages()
    {
        MQQueue queue = null;
        // Browse access lets the loop walk the queue without consuming messages. Input access,
        // shared with other applications, is opened alongside it.
        int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_BROWSE | MQConstants.MQOO_FAIL_IF_QUIESCING;

        sentCount = 0;

        EmailIni emailIni = new EmailIni();
        // The SMTP values are read before any connection is made, so the SmtpSender is built even
        // when the queue manager connect later fails.
        emailIni.loadSmtpValues2(taskName, emailIniFile, Messages.getString("mqbt.name"), Messages.getString("lbl.version") + " 3.2.3.0");
        SmtpSender smtp = new SmtpSender(emailIni.getHostname(), emailIni.getPort(), emailIni.isUseSsl(), emailIni.isUseAuth(),
                                         emailIni.getUserId(), emailIni.getPassword(), emailIni.getToAddresses(),
                                         emailIni.getCcAddresses(), emailIni.getBccAddresses(), emailIni.getFromAddress(), emailIni.getSubject());
        try
        {
            // Both connections must succeed. The && skips the SMTP connect when the queue manager
            // connect fails, yet the finally block still calls smtp.disconnect.
            if (connect() && smtp.connect())
            {
                queue = queueManager.accessQueue(settings.getQueueName(), openOptions, null, null, null);

                MQGetMessageOptions gmo = new MQGetMessageOptions();
                // The first get puts the browse cursor on the first message. After that first
                // successful get, the options switch to browse-next.
                gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_FIRST;

                int done = 0;
                // Loops until a get fails or done reaches maxMessages. done counts every message
                // handled from the start position, whether or not its e-mail was sent. For
                // example, startPosition 3 with maxMessages 2 handles positions 3 and 4, then
                // stops.
                for (int i = 1; (maxMessages == 0) || (done < maxMessages); i++)
                {
                    MQMessage message = new MQMessage();
                    // Both ids are cleared for each new message, so each get takes whichever
                    // message comes next rather than one matching ids left from the previous get.
                    message.messageId = MQConstants.MQMI_NONE;
                    message.correlationId = MQConstants.MQCI_NONE;
                    try
                    {
                        queue.get(message, gmo);
                    }
                    catch (MQException ex)
                    {
                        // 2033: no more messages
                        if (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
                        {
                            logMQException(taskName, "sendMessages", ex);
                        }
                        // Every failed get ends the loop, including ones that were logged, and no
                        // exception escapes from here.
                        break;
                    }
                    // Set after each successful get, so the rest of the walk advances from the
                    // current cursor.
                    gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING | MQConstants.MQGMO_BROWSE_NEXT;

                    // Messages before the start position are browsed only to move the cursor. They
                    // are not sent, counted or removed.
                    if (i >= startPosition)
                    {
                        done++;
                        String text = readMessageText(message);
                        // The trailer is joined with the platform line separator. For example,
                        // body "abc" with trailer "xyz" becomes "abc\nxyz" on Unix.
                        if (trailerText != null)
                        {
                            text = text + System.getProperty("line.separator") + trailerText;
                        }
                        if (debug)
                        {
                            logger.info(taskName + " : sendMessages : " + text);
                        }
                        if (smtp.sendText(text))
                        {
                            sentCount++;
                            // Removal happens only after a successful send, and only when
                            // isDefaultQueue reports false. Otherwise the message stays on the
                            // queue and the browse moves past it.
                            if (!settings.isDefaultQueue())
                            {
                                removeMessageUnderCursor(queue);
                            }
                        }
                    }
                }
            }
        }
        catch (MQException ex)
        {
            logMQException(taskName, "sendMessages", ex);
        }
        catch (IOException ex)
        {
            logger.error(taskName + " : sendMessages : " + ex.getLocalizedMessage());
        }
        finally
        {
            // Runs even when either connect failed, so the SMTP side is always released.
            smtp.disconnect();
            try
            {
                if (queue != null)
                {
                    queue.close();
                }
                // The queue is closed before the queue manager disconnects.
                if (queueManager != null)
                {
                    queueManager.disconnect();
                }
            }
            catch (MQException ex)
            {
                logMQException(taskName, "sendMessages", ex);
            }
        }
    }

    /**
     * The message data as text, without its MQ header when asked to remove it.
     */
    private String readMessageText(MQMessage message) throws IOException
    {
        if (removeMqHeader)
        {
            // Skipping moves the read position past the header, so the reads below start at the
            // body. getDataLength then counts only the bytes left to read.
            message.skipBytes(getMessageHeaderLength(message));
        }
        if (settings.isConvertText())
        {
            // With conversion, the bytes are decoded using the message's character set. Without
            // it, new String uses the platform's default charset.
            return message.readStringOfByteLength(message.getDataLength());
        }
        byte[] msgBytes = new byte[message.getDataLength()];
        message.readFully(msgBytes);
        return new String(msgBytes);
    }

    /**
     * @return the number of e-mails sent
     */
    public int getSentCount()
    {
        // Meaningful after sendMessages returns; it is reset to 0 at the start of each call.
        return sentCount;
    }
}
