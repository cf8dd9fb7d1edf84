/*
 * Polls IBM MQ channel status at a fixed interval until a deadline, and appends one CSV row per
 * matching channel instance to a file for that channel. runMonitor checks the license, connects
 * through the inherited queue manager connection and hands over to monitorLoop. Each cycle sends
 * one PCF Inquire Channel Status request in collectData; readRow turns each reply into a 16-value
 * row in csvHeader column order, and writeRow appends it. The agent and queueManager fields are
 * shared by monitorLoop, collectData and reconnect. reconnect tears both down and rebuilds them,
 * and the loop retries it whenever the agent is null.
 */
package com.calvovia.mqbt.monitor;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StarTopicFilter;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChannelMonitor extends QueueManagerThread {
    /**
     * Column header for every CSV file. Its 17 names are the Time column written by writeRow, then
     * the 16 values readRow builds in the same order.
     */
    private static final String csvHeader = "Time,Channel_Name,Connection_Name,Chl_Status,Chl_SubState,Messages,"
            + "Last_Msg_Date,Last_Msg_Time,Bytes_Sent,Bytes_Received,Buffers_Sent,"
            + "Buffers_Received,Start_Chl_Date,Start_Chl_Time,MCA_Status,MCA_UserID,MCA_Job_Name"
            + System.getProperty("line.separator");
    /**
     * Absolute end time in epoch milliseconds. It is fixed once at construction, so time spent
     * connecting or reconnecting counts against the run.
     */
    private long               deadline;
    private boolean            skipHeader;
    private String             outputDir;
    /**
     * Stays false for the whole first collectData pass, so every file written during the first
     * cycle gets csvHeader. collectData then sets it to true, and later cycles write data rows
     * only.
     */
    private boolean            headerWritten = false;
    /**
     * cycleStart and cycleEnd bracket one poll so waitForNextPoll can subtract the time the poll
     * took from the interval.
     */
    private long               cycleStart;
    private long               cycleEnd;
    private int                intervalSeconds;
    private String             monitorName;
    /**
     * PCF agent bound to the current queueManager. Null means no usable connection, which makes
     * monitorLoop call reconnect before the next poll.
     */
    private PCFMessageAgent    agent       = null;
    /**
     * Built from the channel mask. Its pattern is sent to the queue manager as the channel name,
     * and readRow uses it again to drop replies whose name does not match.
     */
    private StarTopicFilter    filter      = null;

    /**
     * Only stores settings; no connection is made here. With durationMillis 60000 the deadline is
     * one minute after construction.
     */
    public ChannelMonitor(CommProfile commProfile, String mask, long durationMillis, int intervalSeconds, boolean skipHeader, String outputDir, String monitorName) {
        super(commProfile);
        this.deadline = durationMillis + now();
        this.intervalSeconds = intervalSeconds;
        this.monitorName = monitorName;
        this.skipHeader = skipHeader;
        this.outputDir = outputDir;
        this.filter = new StarTopicFilter(mask);
    }

    /**
     * Reads the settings stored under monitorName. An empty queue manager name or default queue
     * sends it down the trial path; otherwise a full license validation is run. Either check
     * failing ends the whole JVM through System.exit(0) rather than returning.
     */
    private boolean verifyLicense() {
        LicenseChecker lChecker = new LicenseChecker();
        PropertiesIni pini = new PropertiesIni(this.monitorName);
        
        // Trial path: returns false when the trial check passes and exits the process when it does
        // not.
        if ("".equals(pini.getQueueManagerName()) || "".equals(pini.getDefaultQueue())) {
            if (lChecker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
                return false;
            }
            else {
                System.exit(0);
            }
        }
        else {
            // Only the result 'G' counts as valid; any other character exits the process.
            char bc = lChecker.validateLicense("MQBT", pini.getQueueManagerName(), pini.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
            if ('G' == bc) {
                // all is good
                return true;
            }
            else {
                System.exit(0);
            }
        }                

        return false;
    }
    
    /**
     * Runs the channel monitor until the deadline has passed.
     */
    public void runMonitor() {
        // Runs before any connection, so an invalid license stops the process before MQ is
        // contacted; the returned flag is not used here.
        verifyLicense();
        
        // Reset so that a repeated call to runMonitor writes headers again on its first cycle.
        headerWritten = false;

        try {
            // connect() is inherited; a false result ends the run without logging anything here.
            if (!connect()) {
                return;
            }

            // PCF requests need the command input queue. If the inherited check fails, the
            // command-server-not-running message is logged and nothing is polled.
            if (!hasOpenCommandInputQueue()) {
                logger.error(this.monitorName + " : MQChannelMonitor : " + resourceBundle.getString("lbl.cmdservernotrunning"));
                return;
            }

            monitorLoop();
        }
        catch (MQException ex) {
            logger.error(this.monitorName + " : MQChannelMonitor : " + ex.getLocalizedMessage());
            logger.error(this.monitorName + " : MQChannelMonitor : " + resourceBundle.getString("pane.compcode") + " = " + ex.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + ex.reasonCode + " - " + MQConstants.lookup(ex.reasonCode, "MQRC_.*"));
        }
        finally {
            // queueManager may already be null if reconnect cleared it and could not connect
            // again, hence the null check before disconnecting.
            if (queueManager != null) {
                try {
                    queueManager.disconnect();
                }
                catch (MQException ex2) {
                    logger.error(this.monitorName + " : MQChannelMonitor : " + ex2.getLocalizedMessage());
                    logger.error(this.monitorName + " : MQChannelMonitor : " + resourceBundle.getString("pane.compcode") + " = " + ex2.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + ex2.reasonCode + " - " + MQConstants.lookup(ex2.reasonCode, "MQRC_.*"));
                }
            }
        }
    }

    /**
     * Loops until the deadline, one poll per cycle. A failed reconnect only leaves the agent null,
     * and the next cycle tries again. Any exception that escapes collectData ends the loop and is
     * logged by type. The agent is always disconnected and cleared on exit; the returned flag
     * reflects the last poll or the exception.
     */
    private boolean monitorLoop() {
        boolean success = true;
        boolean looping = true;

        try {
            agent = new PCFMessageAgent(queueManager);

            // Both conditions are checked at the top, so a cycle already running when the deadline
            // passes still completes.
            while (this.deadline > now() && looping) {
                cycleStart = now();
    
                // The agent is null here only after a reconnect inside collectData failed;
                // reconnect itself waits 30 s before trying.
                if (agent == null) {
                    reconnect();
                }
    
                if (agent != null) {
                    success = collectData();
                }
    
                cycleEnd = now();
                // Sleeps only if a full interval still fits before the deadline. With the deadline
                // 5 s away and a 10 s interval, the loop stops now instead of polling after the
                // deadline.
                if (this.deadline > now() + (intervalSeconds * 1000L))
                    waitForNextPoll();
                else
                    looping = false;
            } // end while
        } // end try
        catch (ArrayIndexOutOfBoundsException e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : ArrayIndexOutOfBoundsException: Error: " + e.getLocalizedMessage());
        }
        catch (NumberFormatException e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : NumberFormatException: Error: " + e.getLocalizedMessage());
        }
        catch (PCFException pcfe2) {
            success = false;
            logPcfError(pcfe2, filter.getPattern());
        }
        catch (MQException mqe2) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : " + mqe2.getLocalizedMessage());
            logger.error(this.monitorName + " : MQChannelMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqe2.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe2.reasonCode + " - " + MQConstants.lookup(mqe2.reasonCode, "MQRC_.*"));
        }
        catch (Exception e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : " + e.getLocalizedMessage());
        }

        // Errors on disconnect are ignored, because the agent is discarded either way.
        try {
            if (agent != null) {
                agent.disconnect();
            }
        }
        catch (MQException mqe3) {
        }
        agent = null;

        return success;
    }

    /**
     * Performs one poll: sends the status request, then reads and appends a row for each
     * successful reply that carries a channel name. Every failure is caught and logged here and
     * returns false, so monitorLoop keeps cycling. An MQException additionally triggers reconnect,
     * which blocks for at least 30 s.
     */
    private boolean collectData() {
        PCFMessage[] responses = null;
        PCFMessage request = null;

        boolean success = true;
        
        // Only the time of day is formatted, so the Time column has no date part; the date comes
        // from the file rows over time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        
        logger.info("MQChannelMonitor : " + resourceBundle.getString("lbl.getmonitoringdata"));

        try {
            // Asks for current channel instances whose names match the mask pattern.
            request = new PCFMessage(MQConstants.MQCMD_INQUIRE_CHANNEL_STATUS);
            request.addParameter(MQConstants.MQCACH_CHANNEL_NAME, this.filter.getPattern());
            request.addParameter(MQConstants.MQIACH_CHANNEL_INSTANCE_TYPE, MQConstants.MQOT_CURRENT_CHANNEL);
            
            // Limits the reply to the attributes readRow reads. Every field in this list has a
            // matching read in readRow.
            int[] attrs = { MQConstants.MQCACH_CHANNEL_NAME, MQConstants.MQCACH_CONNECTION_NAME, MQConstants.MQIACH_CHANNEL_STATUS,
                    MQConstants.MQIACH_CHANNEL_SUBSTATE, MQConstants.MQIACH_MSGS, MQConstants.MQCACH_LAST_MSG_DATE,
                    MQConstants.MQCACH_LAST_MSG_TIME, MQConstants.MQCACH_CHANNEL_START_DATE, MQConstants.MQCACH_CHANNEL_START_TIME,
                    MQConstants.MQIACH_BYTES_SENT, MQConstants.MQIACH_BYTES_RECEIVED, MQConstants.MQIACH_BUFFERS_SENT,
                    MQConstants.MQIACH_BUFFERS_RECEIVED, MQConstants.MQIACH_MCA_STATUS, MQConstants.MQCACH_MCA_JOB_NAME,
                    MQConstants.MQCACH_MCA_USER_ID };

            request.addParameter(MQConstants.MQIACH_CHANNEL_INSTANCE_ATTRS, attrs);
    
            // May throw PCFException or MQException directly, which are handled by the catch
            // blocks below.
            responses = this.agent.send(request);
            // Rows are written when there are more than two replies or the first reply completed
            // OK. Otherwise a PCFException is built from the first reply's codes and carries the
            // whole reply array, so logPcfError can scan it.
            if (responses.length > 2 || responses[0].getCompCode() == MQConstants.MQCC_OK) {
                // Formatted once, so every row from this poll shares the same timestamp even if
                // writing takes a while.
                String logDate = sdf.format(new Date());
    
                Object[] values = null;
                for (int i = 0; i < responses.length; i++) {
                    if (responses[i].getCompCode() == MQConstants.MQCC_OK) {
                        // Replies without a channel name are skipped. readRow returns null for
                        // names the filter rejects, and those are not written either.
                        if (responses[i].getParameterValue(MQConstants.MQCACH_CHANNEL_NAME) != null) {
                            values = readRow(responses[i]);
                            if (values != null)
                                writeRow(logDate, values);
    
                            values = null;
                        }
                    }
                }
    
                // Set only after the loop, so every channel file written in this first pass has
                // already had the header added by writeRow.
                if (!this.skipHeader && !this.headerWritten) {
                    this.headerWritten = true;
                }
    
                responses = null;
                request = null;
            }
            else {
                // If we received an error, then raise an exception
                throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : ArrayIndexOutOfBoundsException: Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch (NumberFormatException e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : NumberFormatException: Error: " + e.getLocalizedMessage());
        }
        catch (PCFException pcfe2) {
            success = false;
            logPcfError(pcfe2, filter.getPattern());
        }
        catch (MQException mqe2) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : " + mqe2.getLocalizedMessage());
            logger.error(this.monitorName + " : MQChannelMonitor : " + resourceBundle.getString("pane.compcode") + " = " + mqe2.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe2.reasonCode + " - " + MQConstants.lookup(mqe2.reasonCode, "MQRC_.*"));
            // An MQ error usually means the connection is gone, so both the agent and the queue
            // manager are rebuilt before the next cycle.
            reconnect();
        }
        catch (IOException ioe) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : [1]IOException: Error: " + ioe);
            System.err.println("[1]IOException: Error: " + ioe);
        }
        catch (Exception e) {
            success = false;
            logger.error(this.monitorName + " : MQChannelMonitor : 1. Exception: Error: " + e);
        }

        return success;
    }

    /**
     * Disconnect errors are ignored, both fields are cleared, and the thread waits 30 s
     * (interrupts are ignored) before connecting again. If connect() fails or throws, agent stays
     * null; monitorLoop sees that and calls this method again on the next cycle.
     */
    private void reconnect() {
        logger.info(this.monitorName + " : MQChannelMonitor : attempting to reconnect.");
        
        try {
            if (agent != null) {
                agent.disconnect();
            }
        }
        catch (MQException mqe2) {
        }

        try {
            if (queueManager != null) {
                queueManager.disconnect();
            }
        }
        catch (MQException mqe2) {
        }

        // Cleared before the sleep, so a failed reconnect leaves no stale handles for runMonitor's
        // final disconnect.
        agent = null;
        queueManager = null;

        try {
            Thread.sleep(30000L);
        }
        catch (InterruptedException ie) {
        }

        try {
            // The agent is created only when connect() succeeds; the success message is logged
            // even when connect() returned false.
            if (connect()) agent = new PCFMessageAgent(queueManager);
            logger.info(this.monitorName + " : MQQueueMonitor : reconnect to " + connectionSettings.queueManagerName);
        }
        catch (MQException mqe2) {
            logger.error(this.monitorName + " : MQChannelMonitor : reconnect: " + mqe2.getLocalizedMessage());
            logger.error(this.monitorName + " : MQChannelMonitor : reconnect: " + resourceBundle.getString("pane.compcode") + " = " + mqe2.completionCode + " " + resourceBundle.getString("pane.reasoncode") + " = " + mqe2.reasonCode + " - " + MQConstants.lookup(mqe2.reasonCode, "MQRC_.*"));
        }
    }

    /**
     * Builds the 16 CSV values in csvHeader order: index 0 is the channel name, 11 and 12 the
     * start date and time, 15 the MCA job name. A missing field is replaced with "", "Unknown" or
     * 0 so the column count stays fixed. Returns null only when the filter rejects the name.
     */
    private Object[] readRow(PCFMessage msg) {
        int ii = 0;

        // Create an array for storing the values
        Object[] values = new Object[16];

        try {
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_CHANNEL_NAME)).trim();
            // The name is checked again on the client side, so only names the StarTopicFilter
            // matches are kept.
            if (this.filter.matches((String)values[ii]) == false) {
                values = null;
                return null;
            }
        }
        catch (PCFException pcfe0) {
            // If the name cannot be read, values[0] stays null, the filter is not applied, and
            // writeRow later drops the row because of the null name.
            pcfe0.printStackTrace();
        }
        
        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_CONNECTION_NAME)).trim();
        }
        catch (PCFException pcfe1) {
            pcfe1.printStackTrace();
            values[ii] = "";
        }

        try {
            ii++;
            values[ii] = channelStatusName(msg.getIntParameterValue(MQConstants.MQIACH_CHANNEL_STATUS));
        }
        catch (PCFException pcfe2) {
            pcfe2.printStackTrace();
            values[ii] = "Unknown";
        }

        try {
            ii++;
            values[ii] = describeActivity(msg.getIntParameterValue(MQConstants.MQIACH_CHANNEL_SUBSTATE));
        }
        catch (PCFException pcfe3) {
            pcfe3.printStackTrace();
            values[ii] = "Unknown";
        }

        try {
            ii++;
            // Message, byte and buffer counts are kept as Integer objects and printed as decimal
            // numbers in the row.
            values[ii] = new Integer(msg.getIntParameterValue(MQConstants.MQIACH_MSGS));
        }
        catch (PCFException pcfe4) {
            pcfe4.printStackTrace();
            values[ii] = new Integer(0);
        }
        
        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_LAST_MSG_DATE)).trim();
        }
        catch (PCFException pcfe5) {
            pcfe5.printStackTrace();
            values[ii] = "";
        }

        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_LAST_MSG_TIME)).trim();
        }
        catch (PCFException pcfe6) {
            pcfe6.printStackTrace();
            values[ii] = "";
        }

        try {
            ii++;
            values[ii] = new Integer(msg.getIntParameterValue(MQConstants.MQIACH_BYTES_SENT));
        }
        catch (PCFException pcfe7) {
            pcfe7.printStackTrace();
            values[ii] = new Integer(0);
        }

        try {
            ii++;
            values[ii] = new Integer(msg.getIntParameterValue(MQConstants.MQIACH_BYTES_RECEIVED));
        }
        catch (PCFException pcfe8) {
            pcfe8.printStackTrace();
            values[ii] = new Integer(0);
        }

        try {
            ii++;
            values[ii] = new Integer(msg.getIntParameterValue(MQConstants.MQIACH_BUFFERS_SENT));
        }
        catch (PCFException pcfe9) {
            pcfe9.printStackTrace();
            values[ii] = new Integer(0);
        }

        try {
            ii++;
            values[ii] = new Integer(msg.getIntParameterValue(MQConstants.MQIACH_BUFFERS_RECEIVED));
        }
        catch (PCFException pcfe10) {
            pcfe10.printStackTrace();
            values[ii] = new Integer(0);
        }
        
        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_CHANNEL_START_DATE)).trim();
        }
        catch (PCFException pcfe11) {
            pcfe11.printStackTrace();
            values[ii] = "";
        }
        
        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_CHANNEL_START_TIME)).trim();
        }
        catch (PCFException pcfe12) {
            pcfe12.printStackTrace();
            values[ii] = "";
        }

        // Unlike the other fields, a missing MCA status is replaced with "Unknown" without
        // printing a stack trace.
        try {
            ii++;
            values[ii] = mcaStatusName(msg.getIntParameterValue(MQConstants.MQIACH_MCA_STATUS));
        }
        catch (PCFException pcfe13) {
            values[ii] = "Unknown";
        }

        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_MCA_USER_ID)).trim();
        }
        catch (PCFException pcfe14) {
            pcfe14.printStackTrace();
            values[ii] = "";
        }

        try {
            ii++;
            values[ii] = (msg.getStringParameterValue(MQConstants.MQCACH_MCA_JOB_NAME)).trim();
        }
        catch (PCFException pcfe15) {
            values[ii] = "";
        }

        // The array is handed straight to writeRow, which depends on this fixed length of 16 for
        // its index arithmetic.
        return values;
    }

    /**
     * Log a PCF Error.
     * 
     * @param pe the exception to log
     * @param objectName the channel mask that was queried
     */
    private void logPcfError(PCFException pe, String objectName) {
        // Starts with a full dump: the mask and every reply. If a reply reports unknown object
        // name or not authorized, the dump is replaced by a short message for that reason, and
        // scanning stops at the first such reply.
        StringBuffer sb = new StringBuffer(1024 * 24);
        int compCode = 0;
        sb.append("PCFException: \n");

        sb.append(resourceBundle.getString("popup.error") + ": " + resourceBundle.getString("dialog.mask") + ": '" + objectName + "'\n");
        
        // Expects the exception source to be the reply array, as set by the PCFException that
        // collectData throws.
        PCFMessage[] pcfs = (PCFMessage[]) pe.exceptionSource;
        for (int ii = 0; ii < pcfs.length; ii++) {
            sb.append(pcfs[ii] + "\n");
            if (pcfs[ii].getReason() == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
                compCode = MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
                break;
            }
            else if (pcfs[ii].getReason() == MQConstants.MQRC_NOT_AUTHORIZED) {
                compCode = MQConstants.MQRC_NOT_AUTHORIZED;
                break;
            }
        }

        // For example, a mask that matches no channel gives MQRC_UNKNOWN_OBJECT_NAME, and the log
        // shows the invalid-name text with the mask between the >>> and <<< markers.
        if (compCode == MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
            sb = new StringBuffer(resourceBundle.getString("popup.invalidqueuename") + " (" + resourceBundle.getString("dialog.mask") + ")\n>>> " + objectName + " <<<\n");
        }
        else if (compCode == MQConstants.MQRC_NOT_AUTHORIZED) {
            sb = new StringBuffer(resourceBundle.getString("pane.compcode") + " = 2\nReason Code = " + compCode + "\n" + MQConstants.lookup(compCode, "MQRC_.*") + "\n>>> " + objectName + " <<<\n");
        }

        logger.error(this.monitorName + " : MQChannelMonitor : " + sb);
    }

    private void writeRow(String logDate, Object[] values) {
        // Rows with no channel name are dropped; this covers the null name that readRow leaves
        // when the name cannot be read.
        if (values[0] == null || "".equals(values[0])) {
            return;
        }

        RandomAccessFile raf = null;
        String filename = null;
        
        // Picks the file name for the channel instance. With job name 4711 the file is
        // <dir>/<toFileName(channel)>_4711.csv. With an empty job name it becomes
        // <dir>/<toFileName(channel)>_<start date>_<start time>.csv, using values 11 and 12.
        if (!"".equals(values[values.length - 1])) {
            // combine channel name with the MCA job name
            filename = this.outputDir + File.separator + StringUtil.toFileName((String)values[0]) + "_" + values[values.length - 1] + ".csv";
        }
        else {
            // combine channel name with the channel start date and time
            filename = this.outputDir + File.separator + StringUtil.toFileName((String)values[0]) + "_" + values[values.length - 5] + "_" + values[values.length - 4] + ".csv";
        }

        try {
            raf = new RandomAccessFile(filename, "rw");
            // Seeking to the current length makes each write an append, so rows from all cycles
            // collect in one file per instance.
            raf.seek(raf.length());

            // Checks only the flag, not whether the file already has content, so a file that
            // already has rows from an earlier run gets a second header in the first cycle.
            if (!this.skipHeader && !this.headerWritten) {
                raf.writeBytes(csvHeader);
            }

            StringBuffer sb = new StringBuffer();
            sb.append(logDate + ",");
            // Writes values 0 to 14 with a trailing comma each, and the last value ends the line.
            // With the Time value first, each row has the same 17 columns as csvHeader.
            for (int ii = 0; ii < values.length - 1; ii++) {
                sb.append(values[ii] + ",");
            }
            sb.append(values[values.length - 1] + System.getProperty("line.separator"));

            String line = sb.toString();
            raf.writeBytes(line);
            raf.close();
        }
        catch (FileNotFoundException fnf) {
            logger.error(this.monitorName + " : MQChannelMonitor : FileNotFoundException : " + fnf.getLocalizedMessage());
        }
        catch (IOException ioe) {
            logger.error(this.monitorName + " : MQChannelMonitor : IOException : " + ioe.getLocalizedMessage());
        }
        finally {
            // Closes the file again in case an exception skipped the close above.
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ioe2) {
                }
            }
        }
    }

    private long now() {
        return new Date().getTime();
    }

    private void waitForNextPoll() {
        // Sleeps for the rest of the interval. With a 10 s interval and a poll that took 1500 ms,
        // it waits 8500 ms.
        long waitms = this.intervalSeconds * 1000L - (this.cycleEnd - this.cycleStart);
        // A poll that took longer than the interval leaves zero or less, so only a 20 ms pause is
        // taken and polling resumes almost at once; interrupts are ignored.
        if (waitms <= 0) waitms = 20;
        try {
            Thread.sleep(waitms);
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Maps an MQCHS_* channel status constant to the label shown in the Chl_Status column; any
     * other value gives "Unknown".
     */
    private String channelStatusName(int i) {
        String result = "Unknown";
        if (i == MQConstants.MQCHS_STOPPED) {
            result = "Stopped";
        }
        else if (i == MQConstants.MQCHS_RUNNING) {
            result = "Running";
        }
        else if (i == MQConstants.MQCHS_STOPPING) {
            result = "Stopping";
        }
        else if (i == MQConstants.MQCHS_INACTIVE) {
            result = "Inactive";
        }
        else if (i == MQConstants.MQCHS_INITIALIZING) {
            result = "Initializing";
        }
        else if (i == MQConstants.MQCHS_BINDING) {
            result = "Binding";
        }
        else if (i == MQConstants.MQCHS_STARTING) {
            result = "Starting";
        }
        else if (i == MQConstants.MQCHS_PAUSED) {
            result = "Paused";
        }
        else if (i == MQConstants.MQCHS_RETRYING) {
            result = "Retrying";
        }
        return result;
    }
    
    /**
     * Maps an MQCHSSTATE_* substate constant to the label for the Chl_SubState column, checked in
     * a fixed order; any value not listed gives "Unknown".
     */
    private String describeActivity(int state) {
        String result = "Unknown";
        if (state == MQConstants.MQCHSSTATE_OTHER) 
            result = "Other";
        else if (state == MQConstants.MQCHSSTATE_END_OF_BATCH) 
            result = "End of Batch";
        else if (state == MQConstants.MQCHSSTATE_SENDING) 
            result = "Sending";
        else if (state == MQConstants.MQCHSSTATE_RECEIVING) 
            result = "Receiving";
        else if (state == MQConstants.MQCHSSTATE_SERIALIZING) 
            result = "Serializing";
        else if (state == MQConstants.MQCHSSTATE_RESYNCHING) 
            result = "Resyncing";
        else if (state == MQConstants.MQCHSSTATE_HEARTBEATING) 
            result = "Heartbeating";
        else if (state == MQConstants.MQCHSSTATE_IN_SCYEXIT) 
            result = "In Security Exit";
        else if (state == MQConstants.MQCHSSTATE_IN_RCVEXIT) 
            result = "In Receive Exit";
        else if (state == MQConstants.MQCHSSTATE_IN_SENDEXIT) 
            result = "In Send Exit";
        else if (state == MQConstants.MQCHSSTATE_IN_MSGEXIT) 
            result = "In Msg Exit";
        else if (state == MQConstants.MQCHSSTATE_IN_MREXIT) 
            result = "In MR Exit";
        else if (state == MQConstants.MQCHSSTATE_IN_CHADEXIT) 
            result = "In CHAD Exit";
        else if (state == MQConstants.MQCHSSTATE_NET_CONNECTING) 
            result = "Net Connecting";
        else if (state == MQConstants.MQCHSSTATE_SSL_HANDSHAKING) 
            result = "SSL Handshaking";
        else if (state == MQConstants.MQCHSSTATE_NAME_SERVER) 
            result = "Name Server";
        else if (state == MQConstants.MQCHSSTATE_IN_MQPUT) 
            result = "In MQPut";
        else if (state == MQConstants.MQCHSSTATE_IN_MQGET) 
            result = "In MQGet";
        else if (state == MQConstants.MQCHSSTATE_IN_MQI_CALL) 
            result = "In MQI Call";
        else if (state == MQConstants.MQCHSSTATE_COMPRESSING) 
            result = "Compressing";
        return result;
    }
    
    /**
     * Maps the MCA status constant to "Stopped" or "Running"; any other value gives "Unknown".
     */
    private String mcaStatusName(int i) {
        String result = "Unknown";
        if (i == MQConstants.MQMCAS_STOPPED) {
            result = "Stopped";
        }
        else if (i == MQConstants.MQMCAS_RUNNING) {
            result = "Running";
        }
        return result;
    }
}
