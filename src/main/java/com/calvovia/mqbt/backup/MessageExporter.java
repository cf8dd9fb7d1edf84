package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.mail.Pop3Receiver;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.settings.EmailIni;
import com.calvovia.mqbt.settings.MqmdIni;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

/**
 * Puts the e-mails of a POP3 mailbox on a queue, one message per e-mail body. The MQMD comes
 * from the MQMD ini file when one is given, else the message gets the given format (MQSTR, an
 * RFH or RFH2 header with the usr folder, or none).
 */
public class MessageExporter extends QueueManagerThread
{
    private GetOptions settings;
    private String     emailIniFile;
    private String     mqmdIniFile;
    private String     mqmdFormat;
    private String     usrFolder;
    private String     taskName;
    private MqmdIni    mqmdIni = null;
    private int        totalWritten = 0;

    public MessageExporter(CommProfile commProfile, GetOptions settings, String emailIniFile, String mqmdIniFile,
                           String mqmdFormat, String usrFolder, String taskName)
    {
        super(commProfile);
        this.settings = settings;
        this.emailIniFile = emailIniFile;
        this.mqmdIniFile = mqmdIniFile;
        this.mqmdFormat = mqmdFormat;
        this.usrFolder = usrFolder;
        this.taskName = taskName;
    }

    /**
     * Puts every e-mail of the mailbox on the queue; an e-mail is deleted (when the e-mail ini
     * says so) only after its message is put.
     */
    public void export()
    {
        MQQueue queue = null;
        int openOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;

        totalWritten = 0;

        if (mqmdIniFile != null)
        {
            mqmdIni = new MqmdIni();
            mqmdIni.loadValues2(taskName, mqmdIniFile);
            // The open option must match the context the put sets, see RfhMessageFactory.newMessage.
            if (mqmdIni.hasApplicationFields())
            {
                openOptions |= MQConstants.MQOO_SET_ALL_CONTEXT;
            }
            else if (mqmdIni.hasIdentifiers())
            {
                openOptions |= MQConstants.MQOO_SET_IDENTITY_CONTEXT;
            }
        }

        EmailIni emailIni = new EmailIni();
        emailIni.loadPopValues2(taskName, emailIniFile);
        Pop3Receiver pop = new Pop3Receiver(emailIni.getHostname(), emailIni.getPort(), emailIni.isUseSsl(), emailIni.isUseAuth(),
                                            emailIni.getUserId(), emailIni.getPassword(), emailIni.getFolder(), emailIni.isDelete());
        try
        {
            if (connect() && pop.connect())
            {
                queue = queueManager.accessQueue(settings.getQueueName(), openOptions, null, null, null);

                int count = pop.getMessageCount();
                for (int i = 0; i < count; i++)
                {
                    MQPutMessageOptions pmo = new MQPutMessageOptions();
                    MQMessage message = RfhMessageFactory.newMessage(usrFolder, pop.getMessageBody(i).getBytes(), mqmdFormat, settings.getQueueName(), mqmdIni, pmo);
                    queue.put(message, pmo);
                    totalWritten++;
                    pop.deleteMessage(i);
                }
            }
        }
        catch (MQException ex)
        {
            logMQException(taskName, "export", ex);
        }
        catch (IOException ex)
        {
            logger.error(taskName + " : export : " + ex.getLocalizedMessage());
        }
        finally
        {
            pop.disconnect();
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
                logger.error(taskName + " : export : MQException: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * @return the number of messages put
     */
    public int getTotalWritten()
    {
        return totalWritten;
    }
}
