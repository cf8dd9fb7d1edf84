/*
 * Polls a queue manager on a fixed interval until a deadline and appends one CSV line per matching
 * queue per poll, each to a file named after its queue. runMonitor connects, checks the command
 * server and then takes one of two paths by platform: PCF inquiries (monitorWithPcf,
 * collectPcfData, extractPcfRow) or MQSC DISPLAY text commands put to the command input queue,
 * with replies read back from a dynamic reply queue (monitorWithCommandQueue, sendDisplayCommand,
 * readReplies, parseCommandRow, parseAttributes). Both paths reduce each queue to the same
 * seven-slot row, which writeCsvRow writes out. The loops share pollStart and pollEnd with
 * pauseUntilNextPoll and share headerWritten with writeCsvRow. On MQ errors they tear the
 * connection down and rebuild it after a 30 second wait.
 */
package com.calvovia.mqbt.monitor;

import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.TextUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StarTopicFilter;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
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
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Runs one monitoring session per runMonitor call on the connection inherited from
 * QueueManagerThread. It keeps the open PCF agent or the MQSC queues in fields so that the
 * reconnect methods can replace them between polls.
 */
public class QueueMonitor
extends QueueManagerThread {
    /**
     * Placeholder only; the constructor always replaces it with the localized column headings.
     */
    private String              csvHeader        = "" + System.getProperty("line.separator");
    /**
     * Absolute end time in epoch milliseconds, fixed once in the constructor. Both polling loops
     * stop once the next full interval would run past it.
     */
    private long                deadline;
    private boolean             includeSystem;
    /**
     * Queue type sent with the PCF inquiry and used to choose the MQSC DISPLAY verb. It is only
     * ever set here, so both paths ask for local queues.
     */
    private int                 queueType        = CMQC.MQQT_LOCAL;
    private boolean             suppressHeader;
    private String              outputDirectory;
    /**
     * Turned true after the first complete poll, so only files written during that poll get the
     * heading row.
     */
    private boolean             headerWritten    = false;
    /**
     * pollStart and pollEnd bracket the work of one poll so that pauseUntilNextPoll can subtract
     * that time from the interval.
     */
    private long                pollStart;
    private long                pollEnd;
    private int                 intervalSeconds;
    private String              monitorName;
    /**
     * Only one of pcfAgent or the replyQueue/commandQueue pair is in use, depending on the path
     * runMonitor picks. Null means that the next loop pass must reconnect first.
     */
    private PCFMessageAgent     pcfAgent         = null;
    private MQQueue             replyQueue       = null;
    private MQQueue             commandQueue     = null;
    /**
     * Built from the caller's mask. Its pattern is sent to the queue manager, and its matches()
     * check filters the names that come back.
     */
    private StarTopicFilter     queueSelector    = null;
    /**
     * Log output goes to the logger named for the MQBT class, not this one.
     */
    private Logger              log              = Logger.getLogger(MQBT.class);

    /**
     * runDuration is in milliseconds, because it is added to now(). For example, 3600000 gives a
     * deadline one hour after construction.
     */
    public QueueMonitor(CommProfile mqProfile, String queueSelectPattern, long runDuration, int secondsBetweenPolls, boolean showSystemQueues, boolean omitCSVColumnHeadingRow, String outDir, String name)
    {
        super(mqProfile);
        // The clock starts at construction, not at runMonitor, so any delay before runMonitor uses
        // up part of the run time.
        this.deadline = runDuration + now();
        this.intervalSeconds = secondsBetweenPolls;
        this.monitorName = name;
        this.includeSystem = showSystemQueues;
        this.suppressHeader = omitCSVColumnHeadingRow;
        this.outputDirectory = outDir;
        // The heading order matches row slots 1 to 6, behind the time column. Slot 0, the queue
        // name, becomes the file name, not a column.
        this.csvHeader = resourceBundle.getString("lbl.cvs.time") + "," + resourceBundle.getString("lbl.cvs.queuedepth") + "," + resourceBundle.getString("lbl.cvs.maxdepth") + "," + resourceBundle.getString("lbl.cvs.ipprocs") + "," + resourceBundle.getString("lbl.cvs.opprocs") + "," + resourceBundle.getString("lbl.cvs.getinhibit") + "," + resourceBundle.getString("lbl.cvs.putinhibit") + System.getProperty("line.separator");

        this.queueSelector = new StarTopicFilter(queueSelectPattern);
    }

    public void runMonitor()
    {
        // Reset so that each run writes a heading again into every file it touches during its
        // first poll.
        this.headerWritten = false;

        try {
            if (this.connect()) {
                // Without an open command input queue neither path can get answers, so nothing is
                // polled and only an error is logged.
                if (this.hasOpenCommandInputQueue()) {
                    // platforms 'A' and 'D' are queried via PCF, all others via MQSC commands
                    if (this.connectionSettings.platform == 'A' || this.connectionSettings.platform == 'D') {
                        this.monitorWithPcf();
                    } else {
                        this.monitorWithCommandQueue();
                    }
                } else {
                    this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("lbl.cmdservernotrunning"));
                }
            }
        }
        catch(MQException mqe) {
            this.log.error(this.monitorName + " : MQQueueMonitor : " + mqe.getLocalizedMessage());
            this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        }
        finally {
            // The disconnect runs whichever path was taken and even after a failure. The reconnect
            // methods can leave queueManager null, which is why it is checked here.
            if (this.queueManager != null)
                try {
                    this.queueManager.disconnect();
                }
                catch(MQException mqe) {
                    this.log.error(this.monitorName + " : MQQueueMonitor : " + mqe.getLocalizedMessage());
                    this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
                }
        }
    }

    
    /**
     * Runs the PCF polling loop until the deadline. A failed poll does not end the loop:
     * collectPcfData's result is only kept for the return value, and only the deadline stops
     * polling. Exceptions that escape the loop end it early and are logged by type.
     */
    private boolean monitorWithPcf()
    {
        boolean continueMonitoring = true;
        boolean keepPolling = true;

        try {
            // Created before the loop. If a poll later disconnects it via reconnectPcf and the
            // reconnect fails, pcfAgent stays null and the next pass retries.
            this.pcfAgent = new PCFMessageAgent(this.queueManager);

            while (this.deadline > this.now() && keepPolling == true) {
                this.pollStart = this.now();

                // pcfAgent is null only after a reconnect attempt that did not complete. Another
                // try is made before this poll rather than sending on a missing agent.
                if (this.pcfAgent == null) 
                    this.reconnectPcf();

                if (this.pcfAgent != null)
                    continueMonitoring = this.collectPcfData();

                this.pollEnd = this.now();

                // A next poll is started only if a whole interval still fits before the deadline.
                // With an interval of 60 and 45 seconds left, the loop ends now instead of
                // sleeping.
                if (this.deadline > (this.now() + ((long)this.intervalSeconds) * 1000)) {
                    this.pauseUntilNextPoll();
                } else {
                    keepPolling = false;
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException aioobe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : ArrayIndexOutOfBoundsException: Error: " + aioobe.getLocalizedMessage());
        }
        catch(NumberFormatException nfe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : NumberFormatException: Error: " + nfe.getLocalizedMessage());
        }
        catch(PCFException pcfe) {
            continueMonitoring = false;
            this.logPcfException(pcfe, this.queueSelector.getPattern());
        }
        catch(MQException mqe) {
            continueMonitoring = false;
            this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
        }
        catch(Exception ex) {
            continueMonitoring = false;
            this.log.error(this.monitorName + " : MQQueueMonitor : Exception: Error: " + ex.getLocalizedMessage());
        }

        try {
            // Releases the agent on every exit from the loop, normal or not. A disconnect failure
            // is ignored because the field is cleared next anyway.
            if (this.pcfAgent != null) this.pcfAgent.disconnect();
        }
        catch (MQException mqe) {
            // ignore
        }
        this.pcfAgent = null;

        return continueMonitoring;
    }

    /**
     * Sends one PCF inquire-queue request for the mask and queue type and turns each successful
     * reply into a CSV row. It returns false if anything failed. On MQException it also rebuilds
     * the connection, so the 30 second reconnect wait is counted inside this poll's time.
     */
    private boolean collectPcfData()
    {
        boolean continueMonitoring = true;
        // The format has no date part, so rows from different days are told apart only by their
        // order in the file.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        log.info("MQQueueMonitor : " + this.resourceBundle.getString("lbl.getmonitoringdata"));
        try {
            /*
             * Inquire the attributes of the queues
             * matching the mask.
             */
            PCFMessage r = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
            // The queue manager does the first filtering by name. extractPcfRow filters again with
            // queueSelector.matches.
            r.addParameter(CMQC.MQCA_Q_NAME, this.queueSelector.getPattern());
            r.addParameter(CMQC.MQIA_Q_TYPE, this.queueType);
            // Asks only for the attributes that fill the seven row slots, plus the queue type that
            // extractPcfRow switches on.
            r.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[] { CMQC.MQCA_Q_NAME, CMQC.MQIA_Q_TYPE, CMQC.MQIA_CURRENT_Q_DEPTH, CMQC.MQIA_MAX_Q_DEPTH, CMQC.MQIA_OPEN_INPUT_COUNT, CMQC.MQIA_OPEN_OUTPUT_COUNT, CMQC.MQIA_INHIBIT_GET, CMQC.MQIA_INHIBIT_PUT });
    
            PCFMessage[] messages = this.pcfAgent.send(r);
            // A reply of one or two messages whose first message did not complete OK is treated as
            // a whole-request failure. It is rethrown so that logPcfException can report the mask.
            if (messages.length <= 2 && messages[0].getCompCode() != CMQC.MQCC_OK) {
               throw new PCFException(messages[0].getCompCode(), messages[0].getReason(), messages);
            }
            // Taken once per poll, after the reply arrives, so every row from this poll carries
            // the same time.
            String tod = sdf.format(new Date());

            for (int i=0; i < messages.length; i++) {
                /*
                 * only successful responses that carry
                 * a queue name are recorded
                 */
                if (messages[i].getCompCode() == CMQC.MQCC_OK && messages[i].getParameterValue(CMQC.MQCA_Q_NAME) != null) {
                    // extractPcfRow returns null for filtered queues. writeCsvRow also skips rows
                    // with an empty name.
                    Object[] resultRow = this.extractPcfRow(messages[i]);
                    if (resultRow != null) {
                        writeCsvRow(tod, resultRow);
                    }
                    resultRow = null;
                }
            }
            // Set only after all rows of the poll are written, so that every queue file created in
            // the first poll gets the heading, not just the first file.
            if (!this.suppressHeader && !this.headerWritten) {
                this.headerWritten = true;
            }

            r = null;
            messages = null;
        }
        catch(ArrayIndexOutOfBoundsException aioobe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : ArrayIndexOutOfBoundsException: Error: " + aioobe.getLocalizedMessage());
        }
        catch(NumberFormatException nfe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : NumberFormatException: Error: " + nfe.getLocalizedMessage());
        }
        catch(PCFException pcfe) {
            continueMonitoring = false;
            this.logPcfException(pcfe, this.queueSelector.getPattern());
        }
        catch(MQException mqe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
            // Rebuilds the agent and the connection within this poll. monitorWithPcf checks
            // pcfAgent before the next poll and retries if this attempt failed.
            this.reconnectPcf();
        }
        catch(IOException aioobe) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : [1]IOException: Error: \n" + aioobe.getLocalizedMessage());
        }
        catch(Exception ex) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : Exception: Error: \n" + ex.getLocalizedMessage());
        }

        return continueMonitoring;
    }

    /**
     * Closes the agent and the queue manager connection, ignoring errors, then waits 30 seconds
     * and connects again. If the connection or the new agent fails, pcfAgent stays null, which
     * tells monitorWithPcf to retry on its next pass.
     */
    private void reconnectPcf()
    {
        log.info(this.monitorName + " : MQQueueMonitor : attempting to reconnect.");
        try {
            if (this.pcfAgent != null) this.pcfAgent.disconnect();
        }
        catch (MQException mqe) {
            // ignore
        }
        try {
            if (this.queueManager != null) this.queueManager.disconnect();
        }
        catch (MQException mqe) {
            // ignore
        }

        this.pcfAgent = null;
        // Cleared before connect() so that a failed connect does not leave the old handle in place
        // for disconnects elsewhere.
        this.queueManager = null;

        // wait 30 seconds
        try { Thread.sleep(30000); } catch (InterruptedException ie) { /* ignore */ }

        try {
            this.connect();
            this.pcfAgent = new PCFMessageAgent(this.queueManager);

            this.log.info(this.monitorName + " : MQQueueMonitor" + " : reconnect to " + this.connectionSettings.queueManagerName);
        }
        catch(MQException mqe) {
            this.log.error(this.monitorName + " : MQQueueMonitor : reconnect: " + mqe.getLocalizedMessage());
            this.log.error(this.monitorName + " : MQQueueMonitor : reconnect: " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        }
    }

    /**
     * Builds the seven-slot row from one PCF reply: name, current depth, max depth, input handles,
     * output handles, get state, put state. Which slots are filled depends on the queue type. It
     * returns null for names the mask rejects, for model queues and, unless system queues are
     * included, for names starting with SYSTEM.
     */
    private Object[] extractPcfRow(PCFMessage msg)
    {
        Object[] resultRow = new Object[7];
        String s = "";
        int currDepth = 0;

        try {
            s = msg.getStringParameterValue(CMQC.MQCA_Q_NAME).trim();
            boolean matchfound = this.queueSelector.matches(s);
            // If reading the name throws, s stays empty and is not checked against the mask.
            // writeCsvRow then skips the row because the name is empty.
            if (matchfound == false) return null;
        }
        catch (PCFException pcfe) {
            pcfe.printStackTrace();
        }
        // Defaults to local if the type cannot be read, so the full local column set is attempted.
        int qType = CMQC.MQQT_LOCAL;
        try {
            qType = msg.getIntParameterValue(CMQC.MQIA_Q_TYPE);
        }
        catch (PCFException pcfe) {
            pcfe.printStackTrace();
        }
        // Model queues are dropped before any slot is filled.
        if (qType == CMQC.MQQT_MODEL) return null;
        if (qType == CMQC.MQQT_LOCAL) {
            resultRow[0] = s;

            try {
                // Each attribute is read on its own. One missing value blanks only its slot
                // instead of losing the row.
                currDepth = msg.getIntParameterValue(CMQC.MQIA_CURRENT_Q_DEPTH);
                resultRow[1] = new Integer(currDepth);
            } catch (Exception e) { resultRow[1] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_MAX_Q_DEPTH);
                resultRow[2] = new Integer(currDepth);
            } catch (Exception e) { resultRow[2] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_OPEN_INPUT_COUNT);
                resultRow[3] = new Integer(currDepth);
            } catch (Exception e) { resultRow[3] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_OPEN_OUTPUT_COUNT);
                resultRow[4] = new Integer(currDepth);
            } catch (Exception e) { resultRow[4] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_GET);
                // Any value other than get-allowed is shown as Inhibited. Only a failed read gives
                // a blank.
                if (currDepth == CMQC.MQQA_GET_ALLOWED)
                    resultRow[5] = "Enabled";
                else
                    resultRow[5] = "Inhibited";
            } catch (Exception e) { resultRow[5] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_PUT);
                if (currDepth == CMQC.MQQA_PUT_ALLOWED)
                    resultRow[6] = "Enabled";
                else
                    resultRow[6] = "Inhibited";
            } catch (Exception e) { resultRow[6] = ""; }
        }
        else if (qType == CMQC.MQQT_ALIAS) {
            // The depth and handle-count slots are left blank for alias queues. Only the get and
            // put states are read.
            resultRow[0] = s;
            resultRow[1] = "";
            resultRow[2] = "";
            resultRow[3] = "";
            resultRow[4] = "";
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_GET);
                if (currDepth == CMQC.MQQA_GET_ALLOWED)
                    resultRow[5] = "Enabled";
                else
                    resultRow[5] = "Inhibited";
            } catch (Exception e) { resultRow[5] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_PUT);
                if (currDepth == CMQC.MQQA_PUT_ALLOWED)
                    resultRow[6] = "Enabled";
                else
                    resultRow[6] = "Inhibited";
            } catch (Exception e) { resultRow[6] = ""; }
        }
        else if (qType == CMQC.MQQT_REMOTE) {
            // For remote queues only the put state is read. All other data slots are blank.
            resultRow[0] = s;
            resultRow[1] = "";
            resultRow[2] = "";
            resultRow[3] = "";
            resultRow[4] = "";
            resultRow[5] = "";
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_PUT);
                if (currDepth == CMQC.MQQA_PUT_ALLOWED)
                    resultRow[6] = "Enabled";
                else
                    resultRow[6] = "Inhibited";
            } catch (Exception e) { resultRow[6] = ""; }
        }
        else if (qType == CMQC.MQQT_CLUSTER) {
            // Same slots as the local case, but stored as strings. The CSV text is the same either
            // way, because writeCsvRow concatenates the values.
            resultRow[0] = s;

            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_CURRENT_Q_DEPTH);
                resultRow[1] = Integer.toString(currDepth);
            } catch (Exception e) { resultRow[1] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_MAX_Q_DEPTH);
                resultRow[2] = Integer.toString(currDepth);
            } catch (Exception e) { resultRow[2] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_OPEN_INPUT_COUNT);
                resultRow[3] = Integer.toString(currDepth);
            } catch (Exception e) { resultRow[3] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_OPEN_OUTPUT_COUNT);
                resultRow[4] = Integer.toString(currDepth);
            } catch (Exception e) { resultRow[4] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_GET);
                if (currDepth == CMQC.MQQA_GET_ALLOWED)
                    resultRow[5] = "Enabled";
                else
                    resultRow[5] = "Inhibited";
            } catch (Exception e) { resultRow[5] = ""; }
            try {
                currDepth = msg.getIntParameterValue(CMQC.MQIA_INHIBIT_PUT);
                if (currDepth == CMQC.MQQA_PUT_ALLOWED)
                    resultRow[6] = "Enabled";
                else
                    resultRow[6] = "Inhibited";
            } catch (Exception e) { resultRow[6] = ""; }
        }
        else {
            // Unknown types keep the name but have every data slot blank, so they still produce a
            // line.
            resultRow[0] = s;
            resultRow[1] = "";
            resultRow[2] = "";
            resultRow[3] = "";
            resultRow[4] = "";
            resultRow[5] = "";
            resultRow[6] = "";
        }

        // unless system queues are included, filter the row
        if (!this.includeSystem) {
            // Every branch above sets slot 1, so this path only goes on to the SYSTEM. name test.
            // Both checks apply only when system queues are excluded.
            if (resultRow[1] == null) {
                return null;
            } else {
                // Do we not show SYSTEM.* queues?
                if (s.startsWith("SYSTEM."))
                    return null;
            }
        }

        return resultRow;
    }

    /**
     * Logs a PCF failure for mask v. By default the log line holds every reply message in the
     * exception. If a reply carries unknown-object or not-authorized, the scan stops at the first
     * such reply and the text is replaced by a short message naming that cause and the mask.
     */
    private void logPcfException(PCFException pcfe, String v)
    {
        // Pre-sized at 24 KB because the default text includes the full dump of every reply
        // message.
        StringBuffer msg = new StringBuffer(24 * 1024);
        int reason = 0;

        msg.append("PCFException: \n");
        msg.append(this.resourceBundle.getString("popup.error") + ": " + this.resourceBundle.getString("dialog.mask") + ": '" + v + "'\n");
        // Assumes the exception was built with the reply array as its source, as collectPcfData
        // does when it throws.
        PCFMessage[] msgList = (PCFMessage[]) pcfe.exceptionSource;
        for (int i = 0; i < msgList.length; i++) {
            msg.append(msgList[i] + "\n");
            if (msgList[i].getReason() == CMQC.MQRC_UNKNOWN_OBJECT_NAME) {
                reason = CMQC.MQRC_UNKNOWN_OBJECT_NAME;
                break;
            } else if (msgList[i].getReason() == CMQC.MQRC_NOT_AUTHORIZED) {
                reason = CMQC.MQRC_NOT_AUTHORIZED;
                break;
            }
        }

        if (reason == CMQC.MQRC_UNKNOWN_OBJECT_NAME) {
            msg = new StringBuffer(this.resourceBundle.getString("popup.invalidqueuename") + " (" + this.resourceBundle.getString("dialog.mask") + ")\n>>> " + v + " <<<\n");
        } else if (reason == CMQC.MQRC_NOT_AUTHORIZED) {
            // The completion code is written as a literal 2, and the symbolic reason name is
            // looked up from the MQRC_ constants.
            msg = new StringBuffer(this.resourceBundle.getString("pane.compcode") + " = 2\nReason Code = " + reason + "\n" + MQConstants.lookup(reason, "MQRC_.*") +
                                   "\n>>> " + v + " <<<\n");
        }

        this.log.error(this.monitorName + " : MQQueueMonitor : " + msg);
    }

    /**
     * MQSC polling loop. It opens a dynamic reply queue from the default model queue and opens the
     * command input queue for output, then sends one DISPLAY per poll until the deadline. Both
     * queues are closed after the loop ends normally. An MQException raised outside
     * sendDisplayCommand ends the loop and is logged.
     */
    private boolean monitorWithCommandQueue()
    {
        boolean continueMonitoring = true;
        boolean keepPolling = true;
        String cmdModelQ = "SYSTEM.DEFAULT.MODEL.QUEUE";
        // The reply queue needs shared input to read replies. It is created from the model queue
        // with a name built from the profile prefix plus a trailing asterisk, so the queue manager
        // completes the name.
        int modelQOpenOpts = CMQC.MQOO_INQUIRE | CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_FAIL_IF_QUIESCING;
        int cmdQOpenOpts   = CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING;
        PropertiesIni mqProfile = new PropertiesIni(this.monitorName);
        // The prefix comes from the profile stored under this monitor's name.
        String qmPrefix = mqProfile.getQueueManagerPrefix();
        qmPrefix = qmPrefix + ".*";

        try {
            // Get Command Input Queue Name from queue manager
            String cmdQ = this.queueManager.getCommandInputQueueName();

            // Access the reply queue
            this.replyQueue = this.queueManager.accessQueue(cmdModelQ,         // queue name
                                                            modelQOpenOpts,    // open options
                                                            null,              // targetQueueManagerName
                                                            qmPrefix,          // dynamicQueueName
                                                            null);             // alternateUserId

            // Access the command queue
            this.commandQueue = this.queueManager.accessQueue(cmdQ,            // queue name
                                                              cmdQOpenOpts,    // open options
                                                              null,            // targetQueueManagerName
                                                              null,            // dynamicQueueName
                                                              null);           // alternateUserId

            while (this.deadline > this.now() && keepPolling == true) {
                this.pollStart = this.now();

                // queueManager is null only after a reconnectMq attempt that failed, so another
                // try is made before this poll.
                if (this.queueManager == null) 
                    this.reconnectMq();

                if (this.queueManager != null)
                    continueMonitoring = this.sendDisplayCommand();

                this.pollEnd = this.now();

                // Same stop rule as the PCF loop: poll again only if a full interval fits before
                // the deadline.
                if (this.deadline > (this.now() + ((long)this.intervalSeconds) * 1000)) {
                    this.pauseUntilNextPoll();
                } else {
                    keepPolling = false;
                }
            }

            if (this.replyQueue != null) this.replyQueue.close();
            if (this.commandQueue != null) this.commandQueue.close();
        }
        catch(MQException mqe) {
            continueMonitoring = false;
            this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
        }

        return continueMonitoring;
    }

    /**
     * Builds and puts one MQSC DISPLAY request for the mask, then reads all replies within this
     * poll. It returns false on an MQ or I/O failure. An MQ failure also triggers reconnectMq,
     * which replaces replyQueue and commandQueue before the next poll.
     */
    private boolean sendDisplayCommand()
    {
        boolean continueMonitoring = true;
        String command = "";

        log.info("MQQueueMonitor : " + this.resourceBundle.getString("lbl.getmonitoringdata"));
        try {
            MQMessage mqMsg = new MQMessage();
            mqMsg.format          = CMQC.MQFMT_STRING;
            mqMsg.feedback        = CMQC.MQFB_NONE;
            // A request with reply-to set to the dynamic reply queue, so that the command server
            // sends its answers where readReplies reads.
            mqMsg.messageType     = CMQC.MQMT_REQUEST;
            mqMsg.replyToQueueName = this.replyQueue.getName();
            mqMsg.replyToQueueManagerName = this.connectionSettings.queueManagerName;
            // No message or correlation ID is set, and readReplies takes any message from the
            // reply queue rather than matching IDs.
            mqMsg.messageId = CMQC.MQMI_NONE;
            mqMsg.correlationId = CMQC.MQCI_NONE;

            MQPutMessageOptions pmo = new MQPutMessageOptions();

            // The verb and attribute list follow queueType. With the field's local value the
            // QLOCAL form is sent, which asks for every attribute that the row needs.
            if (this.queueType == CMQC.MQQT_ALL) {
                command = "DISPLAY QUEUE(" + this.queueSelector.getPattern() + ") CURDEPTH MAXDEPTH IPPROCS OPPROCS GET PUT";
            } else if (this.queueType == CMQC.MQQT_LOCAL) {
                command = "DISPLAY QLOCAL(" + this.queueSelector.getPattern() + ") CURDEPTH MAXDEPTH IPPROCS OPPROCS GET PUT";
            } else if (this.queueType == CMQC.MQQT_ALIAS) {
                command = "DISPLAY QALIAS(" + this.queueSelector.getPattern() + ") CURDEPTH";
            } else if (this.queueType == CMQC.MQQT_REMOTE) {
                command = "DISPLAY QREMOTE(" + this.queueSelector.getPattern() + ") CURDEPTH";
            } else if (this.queueType == CMQC.MQQT_CLUSTER) {
                command = "DISPLAY QCLUSTER(" + this.queueSelector.getPattern() + ") CURDEPTH MAXDEPTH IPPROCS OPPROCS GET PUT";
            }

            // If queueType matched none of the branches, command stays empty and an empty request
            // is put.
            mqMsg.writeString(command);

            this.commandQueue.put(mqMsg, pmo);

            readReplies(this.replyQueue);
        }
        catch(MQException mqe) {
            continueMonitoring = false;
            this.log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
            this.reconnectMq();
        }
        catch (IOException e) {
            continueMonitoring = false;
            log.error(this.monitorName + " : MQQueueMonitor : [2]IOException : " + e);
        }

        return continueMonitoring;
    }

    /**
     * Closes both queues and the connection, ignoring errors, waits 30 seconds, then reconnects
     * and reopens the dynamic reply queue and the command queue with the same options as
     * monitorWithCommandQueue. On MQException the fields can stay null, and the polling loop
     * retries when it sees queueManager null.
     */
    private void reconnectMq()
    {
        log.info(this.monitorName + " : MQQueueMonitor : attempting to reconnect.");
        String cmdModelQ = "SYSTEM.DEFAULT.MODEL.QUEUE";
        int modelQOpenOpts = CMQC.MQOO_INQUIRE | CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_FAIL_IF_QUIESCING;
        int cmdQOpenOpts   = CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING;
        PropertiesIni mqProfile = new PropertiesIni(this.monitorName);
        String qmPrefix = mqProfile.getQueueManagerPrefix();
        qmPrefix = qmPrefix + ".*";

        try {
            if (this.replyQueue != null) this.replyQueue.close();
        }
        catch (MQException mqe) {
            // ignore
        }
        try {
            if (this.commandQueue != null) this.commandQueue.close();
        }
        catch (MQException mqe) {
            // ignore
        }
        try {
            if (this.queueManager != null) this.queueManager.disconnect();
        }
        catch (MQException mqe) {
            // ignore
        }

        // Cleared before reconnecting so that nothing uses handles from the old connection if the
        // reconnect fails part way.
        this.replyQueue = null;
        this.commandQueue = null;
        this.queueManager = null;

        // wait 30 seconds
        try { Thread.sleep(30000); } catch (InterruptedException ie) { /* ignore */ }

        try {
            this.connect();
            
            // Get Command Input Queue Name from queue manager
            String cmdQ = this.queueManager.getCommandInputQueueName();

            // Access the reply queue
            this.replyQueue = this.queueManager.accessQueue(cmdModelQ,         // queue name
                                                            modelQOpenOpts,    // open options
                                                            null,              // targetQueueManagerName
                                                            qmPrefix,          // dynamicQueueName
                                                            null);             // alternateUserId

            // Access the command queue
            this.commandQueue = this.queueManager.accessQueue(cmdQ,            // queue name
                                                              cmdQOpenOpts,    // open options
                                                              null,            // targetQueueManagerName
                                                              null,            // dynamicQueueName
                                                              null);           // alternateUserId

            this.log.info(this.monitorName + " : MQQueueMonitor" + " : reconnect to " + this.connectionSettings.queueManagerName);
        }
        catch(MQException mqe) {
            this.log.error(this.monitorName + " : MQQueueMonitor : reconnect: " + mqe.getLocalizedMessage());
            this.log.error(this.monitorName + " : MQQueueMonitor : reconnect: " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
        }
    }

    /**
     * Drains replies for one DISPLAY request and writes a row for each queue-detail reply. It
     * waits up to 5 seconds for the first reply and then 250 ms for each later one, so the loop
     * ends when the queue stays empty that long. The empty-queue reason ends the loop silently;
     * any other error is logged and also ends it.
     */
    private void readReplies(MQQueue replyQ)
    {
        MQMessage response = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        MQGetMessageOptions gmo = new MQGetMessageOptions();
        // Conversion asks the queue manager to convert the text reply to this client's encoding
        // before it is read as bytes.
        gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT | CMQC.MQGMO_CONVERT;
        gmo.waitInterval = 5000;

        // One timestamp for the whole batch, as in collectPcfData.
        String tod = sdf.format(new Date());

        while (true) {
            response = new MQMessage();
            String s = "";

            try {
                replyQ.get(response, gmo);
                byte[] b  = new byte[response.getMessageLength()];
                response.readFully(b);
                // Decoded with the platform default charset.
                s = new String(b);
                response.clearMessage();
            }
            catch (IOException e) {
                s = "";
                log.error(this.monitorName + " : MQQueueMonitor : [3]IOException : " + e);
                break;
            }
            catch (MQException mqe) {
                s = "";
                if (mqe.completionCode != CMQC.MQCC_FAILED || mqe.reasonCode != CMQC.MQRC_NO_MSG_AVAILABLE) {
                    log.error(this.monitorName + " : MQQueueMonitor : " + this.resourceBundle.getString("pane.compcode") + " = " + mqe.completionCode + " " + this.resourceBundle.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " + MQConstants.lookup(mqe.reasonCode,"MQRC_.*"));
                }
                break;
            }

            // Relies on every reply being at least eight characters long; substring throws for
            // shorter text. The prefix is a message identifier.
            String s2 = s.substring(0, 8);
            // Only these four identifiers are parsed into rows. The next branch and any other
            // identifiers are read and discarded.
            if (s2.equals("CSQM401I") || s2.equals("CSQM403I") || s2.equals("CSQM431I") || s2.equals("CSQM406I")) {
                Object[] resultRow = this.parseCommandRow(s);
                if (resultRow != null) {
                    writeCsvRow(tod, resultRow);
                }
                resultRow = null;
            } else if (s2.equals("CSQM402I") || s2.equals("CSQN205I") || s2.equals("CSQ9022I")) {
                // ignore
            } else {
                // ignore
            }

            // After the first reply the rest follow quickly, so the wait is cut from 5000 to 250
            // ms.
            gmo.waitInterval = 250;
        }

        // Marks the heading as written after the whole batch, matching the PCF path, so every file
        // first touched in this poll gets the heading.
        if (!this.suppressHeader && !this.headerWritten) {
            this.headerWritten = true;
        }
    }

    /**
     * Maps the attributes parsed from one reply into the same seven slots that extractPcfRow uses.
     * It drops rows with no CURDEPTH entry or a SYSTEM. name unless system queues are included,
     * and drops names that the mask rejects.
     */
    private Object[] parseCommandRow(String s)
    {
        Object[] resultRow = new Object[7];

        Hashtable<String, Object> qAttributes = parseAttributes(s);

        resultRow[0] = qAttributes.get("QUEUE");
        resultRow[1] = qAttributes.get("CURDEPTH");
        resultRow[2] = qAttributes.get("MAXDEPTH");
        resultRow[3] = qAttributes.get("IPPROCS");
        resultRow[4] = qAttributes.get("OPPROCS");
        resultRow[5] = qAttributes.get("GET");
        resultRow[6] = qAttributes.get("PUT");

        // unless system queues are included, filter the row
        if (!this.includeSystem) {
            // CURDEPTH is missing only when parseAttributes found text that would not parse as an
            // integer. An empty value is stored as 0 instead.
            if (resultRow[1] == null) {
                return null;
            } else {
                // Do we not show SYSTEM.* queues?
                String queueName = (String) resultRow[0];
                if (queueName.startsWith("SYSTEM."))
                    return null;
            }
        }

        // The DISPLAY command sends only the summary pattern, so each name is re-checked against
        // every entry of the mask, as extractPcfRow does.
        if (resultRow[0] == null || !this.queueSelector.matches((String) resultRow[0])) return null;

        // Get and put slots come back as Enabled, Inhibited or an empty string from
        // parseAttributes.
        return resultRow;
    }

    /**
     * Extracts the named attributes from one reply line with TextUtil.getAttribute. Numeric
     * attributes become Integers: empty text gives 0, and unparseable text is logged and the key
     * left out. Get and put are mapped case-insensitively to Enabled or Inhibited, and anything
     * else to an empty string.
     */
    private Hashtable<String, Object> parseAttributes(String cmdLn)
    {
        Hashtable<String, Object> qAttributes = new Hashtable<String, Object>();
        String attr = "";
        String attrValue = "";

        attr = "QUEUE";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        qAttributes.put(attr, attrValue);

        attr = "TYPE";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        qAttributes.put(attr, attrValue);

        // TYPE and DEFTYPE are collected but not used by parseCommandRow.
        attr = "DEFTYPE";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        qAttributes.put(attr, attrValue);

        attr = "CURDEPTH";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        // An empty value is taken as 0, not as missing. For example, a reply without CURDEPTH
        // records depth 0 and still produces a row.
        if (!"".equals(attrValue))
            try {
                qAttributes.put(attr, new Integer(attrValue));
            } catch (Exception e) {
                // On a bad number the key is left out, so the map returns null for it. For
                // CURDEPTH that makes parseCommandRow drop the row when system queues are
                // excluded.
                log.error("(1) : qAttributes: cmdMsg=" + cmdLn);
            }
        else
            qAttributes.put(attr, new Integer(0));

        attr = "MAXDEPTH";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        if (!"".equals(attrValue))
            try {
                qAttributes.put(attr, new Integer(attrValue));
            } catch (Exception e) {
                log.error("(2) : qAttributes: cmdMsg=" + cmdLn);
            }
        else
            qAttributes.put(attr, new Integer(0));

        attr = "IPPROCS";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        if (!"".equals(attrValue))
            try {
                qAttributes.put(attr, new Integer(attrValue));
            } catch (Exception e) {
                log.error("(3) : qAttributes: cmdMsg=" + cmdLn);
            }
        else
            qAttributes.put(attr, new Integer(0));

        attr = "OPPROCS";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        if (!"".equals(attrValue))
            try {
                qAttributes.put(attr, new Integer(attrValue));
            } catch (Exception e) {
                log.error("(4) : qAttributes: cmdMsg=" + cmdLn);
            }
        else
            qAttributes.put(attr, new Integer(0));

        attr = "GET";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        // For example, ENABLED and enabled both become Enabled, while text with neither value,
        // such as an empty string, becomes an empty string.
        if ("enabled".equalsIgnoreCase(attrValue))
            qAttributes.put(attr, "Enabled");
        else if ("inhibited".equalsIgnoreCase(attrValue))
            qAttributes.put(attr, "Inhibited");
        else
            qAttributes.put(attr, "");

        attr = "PUT";
        attrValue = TextUtil.getAttribute(attr, cmdLn);
        if ("enabled".equalsIgnoreCase(attrValue))
            qAttributes.put(attr, "Enabled");
        else if ("inhibited".equalsIgnoreCase(attrValue))
            qAttributes.put(attr, "Inhibited");
        else
            qAttributes.put(attr, "");

        return qAttributes;
    }

    /**
     * Appends one line of time plus slots 1 to 6 to the queue's own CSV file in outputDirectory.
     * The file name comes from StringUtil.toFileName on the queue name plus .csv. Rows with a null
     * or empty name are skipped. Errors are logged and the row is lost.
     */
    private void writeCsvRow(String tod, Object[] resultRow)
    {
        if (resultRow[0] == null || "".equals(resultRow[0]))
            return;

        String logName = this.outputDirectory + File.separator + StringUtil.toFileName((String) resultRow[0]) + ".csv";
        RandomAccessFile raf = null;

        try {
            // Read-write mode creates the file if needed, and the seek to its length makes every
            // write an append.
            raf = new RandomAccessFile(logName, "rw");
            raf.seek(raf.length());

            // The heading is written before the data line whenever the file is written during a
            // run's first poll and headings are not suppressed, even if the file already holds
            // earlier runs' data.
            if (!this.suppressHeader && !this.headerWritten) {
                raf.writeBytes(this.csvHeader);
            }

            // A null slot is written as the text null. The line ends with the platform separator,
            // matching the heading.
            raf.writeBytes(tod + "," +
                           resultRow[1] + "," +
                           resultRow[2] + "," +
                           resultRow[3] + "," +
                           resultRow[4] + "," +
                           resultRow[5] + "," +
                           resultRow[6] +
                           System.getProperty("line.separator"));
            // Closed on success here; the IOException branch closes it on failure.
            raf.close();
        } catch (FileNotFoundException fnfe) {
            log.error(this.monitorName + " : MQQueueMonitor : FileNotFoundException : " + fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            log.error(this.monitorName + " : MQQueueMonitor : IOException : " + ioe.getLocalizedMessage());
            try {
                if (raf != null) raf.close();
            } catch (IOException ce) {
                // ignore
            }
        }

        raf = null;
    }

    /**
     * Simple method to return the current time in milliseconds.
     * 
     * @return current time in milliseconds
     */
    private long now()
    {
        Date nowDate = new Date();
        return nowDate.getTime();
    }

    /**
     * Sleeps for whatever remains of the polling interval
     * after the time spent on the last poll.
     */
    private void pauseUntilNextPoll()
    {
        // Have we used up the interval we want between polls?
        // In other words, has the time used to get the stats
        // is longer than the time between polls?
        long sleep = ((1000 * ((long) this.intervalSeconds)) - (this.pollEnd - this.pollStart));
        // For example, with a 60 second interval and a 2500 ms poll, the sleep is 57500 ms. A poll
        // of 61000 ms gives -1000, which becomes a 20 ms pause, so the next poll starts almost at
        // once.
        if (sleep <= 0) 
            // fall back to a short sleep
            sleep = 20;
        try {
            // An interrupt only cuts this pause short. The loop keeps running until the deadline.
            Thread.currentThread().sleep(sleep);
        } catch (InterruptedException ie) { /* ignore */ }
    }
}
