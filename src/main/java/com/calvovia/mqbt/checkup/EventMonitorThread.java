package com.calvovia.mqbt.checkup;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.event.format.EventMessageFormatter;
import com.calvovia.mqbt.header.LogEntry;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * Reads the event messages on the queue manager's event queues until the run time is over and
 * appends one CSV row per event to a file per event queue: date, time, event, reason code, reason
 * and the event's parameters as name=value.
 */
public class EventMonitorThread extends QueueManagerThread
{
    private static final String[] eventQueues = { "SYSTEM.ADMIN.QMGR.EVENT", "SYSTEM.ADMIN.PERFM.EVENT",
            "SYSTEM.ADMIN.CHANNEL.EVENT", "SYSTEM.ADMIN.CONFIG.EVENT", "SYSTEM.ADMIN.COMMAND.EVENT",
            "SYSTEM.ADMIN.LOGGER.EVENT" };
    private static final String csvHeader = "Date,Time,Event,Reason_Code,Reason,Details"
            + System.getProperty("line.separator");
    private long deadline;
    private String outputDir;
    private String monitorName;

    public EventMonitorThread(CommProfile profile, long runtimeMillis, String outputDir, String monitorName)
    {
        super(profile);
        this.deadline = runtimeMillis + new Date().getTime();
        this.outputDir = outputDir;
        this.monitorName = monitorName;
    }

    public void run()
    {
        runMonitor();
    }

    /**
     * Opens the event queues that exist and reads them in turn, waiting briefly on each, until the
     * deadline or until none is open. The queues and the connection are closed at the end.
     */
    public void runMonitor()
    {
        MQQueue[] queues = new MQQueue[eventQueues.length];
        try
        {
            if (!connect())
            {
                return;
            }
            for (int i = 0; i < eventQueues.length; i++)
            {
                queues[i] = openInputQueue(eventQueues[i], monitorName);
            }

            MQGetMessageOptions gmo = new MQGetMessageOptions();
            gmo.options = MQConstants.MQGMO_WAIT | MQConstants.MQGMO_FAIL_IF_QUIESCING;
            gmo.waitInterval = 500;
            // the run ends early when no event queue is open, none opened or all left out
            while (this.deadline > new Date().getTime() && Arrays.stream(queues).anyMatch(Objects::nonNull))
            {
                // Each queue is read until it is empty (2033), then the next one.
                for (int i = 0; i < queues.length; i++)
                {
                    while (queues[i] != null && this.deadline > new Date().getTime())
                    {
                        MQMessage msg = new MQMessage();
                        try
                        {
                            queues[i].get(msg, gmo);
                        }
                        catch (MQException mqe)
                        {
                            if (mqe.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
                            {
                                // a queue whose get fails is left out of the following passes
                                logMQException(monitorName, "EventMonitor", mqe);
                                queues[i] = null;
                            }
                            break;
                        }
                        writeEvent(eventQueues[i], msg);
                    }
                }
            }
        }
        catch (MQException mqe)
        {
            logger.error(monitorName + " : EventMonitor : " + mqe.getLocalizedMessage());
            logger.error(monitorName + " : EventMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        }
        finally
        {
            try
            {
                for (int i = 0; i < queues.length; i++)
                {
                    if (queues[i] != null)
                    {
                        try
                        {
                            queues[i].close();
                        }
                        catch (MQException mqe)
                        {
                            logger.error(monitorName + " : EventMonitor : " + mqe.getLocalizedMessage());
                        }
                    }
                }
                if (queueManager != null)
                {
                    queueManager.disconnect();
                }
            }
            catch (MQException mqe)
            {
                logger.error(monitorName + " : EventMonitor : " + mqe.getLocalizedMessage());
            }
        }
    }

    /**
     * Formats one event message and appends its row to <queue>.csv, with the header when the file
     * is new. Messages that are not events (accounting, statistics) give no row.
     */
    private void writeEvent(String queueName, MQMessage msg)
    {
        String fileName = this.outputDir + File.separator + StringUtil.toFileName(queueName) + ".csv";
        try
        {
            EventMessageFormatter formatter = new EventMessageFormatter(resourceBundle);
            formatter.handleMessage(msg);
            LogEntry event = formatter.getEvent();
            if (event == null)
            {
                return;
            }

            StringBuffer sb = new StringBuffer();
            sb.append(event.getDate() + "," + event.getTime() + "," + event.getCategory() + ","
                    + event.getSeverity() + "," + event.getSource());
            String[][] pairs = event.getDetailPairs();
            for (int i = 0; i < pairs.length; i++)
            {
                sb.append("," + pairs[i][0] + "=" + (pairs[i][1] == null ? "" : pairs[i][1].trim()));
            }
            sb.append(System.getProperty("line.separator"));

            try (RandomAccessFile raf = new RandomAccessFile(fileName, "rw"))
            {
                if (raf.length() == 0)
                {
                    raf.writeBytes(csvHeader);
                }
                raf.seek(raf.length());
                raf.writeBytes(sb.toString());
            }
        }
        catch (IOException ioe)
        {
            logger.error(monitorName + " : EventMonitor : IOException : " + fileName + " : " + ioe.getLocalizedMessage());
        }
        catch (Exception e)
        {
            logger.error(monitorName + " : EventMonitor : " + queueName + " : " + e);
        }
    }
}
