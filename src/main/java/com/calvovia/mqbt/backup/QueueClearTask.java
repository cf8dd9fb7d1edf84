/*
 * Clears every message from one named IBM MQ queue and records whether that worked. execute first
 * checks the license, then opens the queue for inquiry to decide whether it is in use. An in-use
 * queue is emptied by destructive MQGET calls. Otherwise a CLEAR is issued, either as a PCF
 * command or as an MQSC text command put to the command input queue, depending on the platform
 * letter in the connection settings. The in-use check and each clearing method connect through the
 * inherited queueManager and disconnect in their own finally blocks, so a run opens two separate
 * connections. The outcome is kept in cleared and read through getCleared after execute returns.
 */
package com.calvovia.mqbt.backup;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.check.QueueManagerThread;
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

import java.io.IOException;

/**
 * Extends QueueManagerThread and reuses its queueManager, connectionSettings and logger fields;
 * one instance handles the single queue given to its constructor.
 */
public class QueueClearTask extends QueueManagerThread {
    /**
     * Queue to clear, set only by the constructor; isQueueInUse reads it and execute passes it to
     * the chosen clearing method.
     */
    private String queueName = null;
    /**
     * Result of the last execute call; stays false until execute has run and is returned by
     * getCleared.
     */
    private boolean cleared = false;
    /**
     * Prefixes every log line and is the argument handed to PropertiesIni for the license settings
     * and the reply-queue prefix.
     */
    private String taskName;

    /**
     * The constructor for the QueueClearTask class.
     */
    public QueueClearTask(CommProfile commPro, String queue, String taskName) {
        // The comm profile is handed to the parent class, whose connectionSettings and
        // queueManager fields every method here uses.
        super(commPro);

        this.queueName = queue;
        this.taskName = taskName;
    } // -- QueueClearTask --

    /**
     * Checks the license and then clears the queue: via MQGET while the queue
     * is in use, otherwise via PCF or an MQSC command.
     */
    public void execute() {
        // Runs before any connection is made; when validation or the trial check fails, the
        // process ends through System.exit(0), so the clearing steps below are never reached.
        this.checkLicense();

        // A queue still open for input or output, or one the check could not inspect, is emptied
        // message by message because CLEAR is refused on a queue that is open.
        if (this.isQueueInUse()) {
            this.cleared = clearQueueViaGet(queueName);
        } else {
            // Only platform letters 'A' and 'D' take the PCF route; every other letter sends the
            // MQSC text command instead.
            if (connectionSettings.platform == 'A' || connectionSettings.platform == 'D') {
                this.cleared = clearQueueViaPcf(queueName);
            } else {
                this.cleared = clearQueueViaMqPut(queueName);
            }
        }
    } // -- execute --

    /**
     * Uses PCF commands for clearing the queue.
     *
     * @param queueName The queue to be cleared
     * @return true - success; false - i.e. failure
     */
    private boolean clearQueueViaPcf(String queueName) {
        PCFMessageAgent mqPCFAgent = null;

        boolean results = false;

        try {
            // A failed connect returns false at once, but the finally block still runs and
            // disconnects whatever queueManager holds.
            if (!this.connect()) return (false);

            // The agent sends over the connection just opened and is disconnected in finally
            // before the queue manager itself.
            mqPCFAgent = new PCFMessageAgent(queueManager);

            PCFMessage mqMsg = new PCFMessage(CMQCFC.MQCMD_CLEAR_Q);
            mqMsg.addParameter(CMQC.MQCA_Q_NAME, queueName);

            // Any reply set that arrives without an exception counts as success; a command the
            // queue manager rejects surfaces as the PCFException caught below.
            PCFMessage[] responses = mqPCFAgent.send(mqMsg);

            int count = responses.length;

            results = true;
        } catch (ArrayIndexOutOfBoundsException aiob) {
            logger.error(this.taskName + " : MQClearQueue : " + aiob.getLocalizedMessage());
            results = false;
        } catch (NumberFormatException nfe) {
            logger.error(this.taskName + " : MQClearQueue : " + nfe.getLocalizedMessage());
            results = false;
        } catch (PCFException pcfe) {
            logger.error(this.taskName + " : MQClearQueue : " + pcfe.getLocalizedMessage());
            // The exception carries the reply set; each reply is printed to standard output in
            // addition to the logged message.
            PCFMessage[] pcfmsg = (PCFMessage[]) pcfe.exceptionSource;
            for (int i = 0; i < pcfmsg.length; i++)
                System.out.println(pcfmsg[i]);
            results = false;
        } catch (MQException mqe) {
            logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
            logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                    " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                    MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            results = false;
        } catch (IOException ioe) {
            logger.error(this.taskName + " : MQClearQueue : IOException: " + ioe.getLocalizedMessage());
            results = false;
        } finally {
            try {
                // Agent and connection are released in separate try blocks, so a failure to
                // disconnect the agent still lets the queue manager disconnect.
                if (mqPCFAgent != null)
                    mqPCFAgent.disconnect();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
            try {
                if (this.queueManager != null)
                    this.queueManager.disconnect();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
        } // -- try

        return (results);
    } // -- clearQueueViaPcf --

    /**
     * Clears the queue via sending a MQPUT of the MQSC CLEAR QL() command.
     *
     * @param queueName The queue name to be cleared.
     * @return true if the queue was cleared, false otherwise
     */
    private boolean clearQueueViaMqPut(String queueName) {
        MQQueue clearQueue = null;
        MQQueue replyQueue = null;
        String replyQueueName = "";
        String modelQueue = "SYSTEM.DEFAULT.MODEL.QUEUE";
        String dynamicQueueName = "";

        // Opening the model queue for shared input creates a dynamic reply queue, which drainQueue
        // later reads.
        int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;

        // The command input queue is opened for output only; the CLEAR text is put there and never
        // read back.
        int cmdQOpenOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;

        int charSet = 1;

        PropertiesIni ini = new PropertiesIni(taskName);
        String prefix = ini.getQueueManagerPrefix();
        // Passed as the dynamic queue name, so the generated reply queue's name starts with the
        // configured prefix, e.g. prefix ABC gives the pattern ABC.*.
        String searchFilter = prefix + ".*";

        boolean results = false;

        try {
            if (!this.connect()) return (false);

            // Asks the connected queue manager for its command input queue rather than assuming a
            // fixed name.
            String cmdQName = this.queueManager.getCommandInputQueueName();
            replyQueue = this.queueManager.accessQueue(modelQueue, openOptions, null, searchFilter, null);
            // The real name of the dynamic queue is only known after it is opened, so it is read
            // back here for the reply-to field.
            replyQueueName = replyQueue.getName();

            clearQueue = this.queueManager.accessQueue(cmdQName, cmdQOpenOptions, null, null, null);
            MQMessage mqMsg = new MQMessage();
            mqMsg.format = MQConstants.MQFMT_STRING;
            mqMsg.feedback = MQConstants.MQFB_NONE;
            // Request type plus reply-to queue tells the command server where to send its
            // responses.
            mqMsg.messageType = MQConstants.MQMT_REQUEST;
            mqMsg.replyToQueueName = replyQueueName;
            // Replies are addressed to the queue manager named in the comm profile, not to the one
            // this connection reports.
            mqMsg.replyToQueueManagerName = connectionSettings.queueManagerName;

            MQPutMessageOptions pmo = new MQPutMessageOptions();

            // The name is wrapped in single quotes, e.g. queue APP.IN becomes CLEAR QL('APP.IN').
            String commandString = "CLEAR QL('" + queueName + "')";

            // Both ids are blanked so the queue manager generates a fresh message id for the
            // request.
            mqMsg.messageId = CMQC.MQMI_NONE;
            mqMsg.correlationId = CMQC.MQCI_NONE;

            mqMsg.writeString(commandString);

            clearQueue.put(mqMsg, pmo);

            // Only empties the local buffer of the sent message; the request has already been put.
            mqMsg.clearMessage();

            //
            // drain the reply queue
            //
            results = this.drainQueue(replyQueue);
        } catch (MQException mqe) {
            logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
            logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                    " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                    MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            results = false;
        } catch (IOException ioe) {
            logger.error(this.taskName + " : MQClearQueue : " + ioe.getLocalizedMessage());
            results = false;
        } finally {
            try {
                // The reply queue is closed first, then the command queue, then the connection,
                // each in its own try so one failure does not skip the rest.
                if (replyQueue != null)
                    replyQueue.close();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
            try {
                if (clearQueue != null)
                    clearQueue.close();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
            try {
                if (this.queueManager != null)
                    this.queueManager.disconnect();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
        } // -- try
        return (results);
    } // -- clearQueueViaMqPut --

    /**
     * Drains the queue of all messages.
     *
     * @param replyQueue The queue to be drained
     * @return true when the command replies report normal completion
     */
    private boolean drainQueue(MQQueue replyQueue) {
        MQMessage replyMsg;

        // Waits for replies and converts them to the receiving code page so the text can be
        // searched for message ids.
        int gmo_options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT | CMQC.MQGMO_CONVERT;
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = gmo_options;
        // The first get waits up to five seconds for the command server to answer.
        gmo.waitInterval = 5000;
        boolean completed = false;
        boolean failed = false;

        // Loops until a get fails; running out of messages ends it quietly, while any other MQ or
        // I/O error is logged before leaving.
        while (true) {
            try {
                replyMsg = new MQMessage();
                replyQueue.get(replyMsg, gmo);

                // read the message body
                String results = replyMsg.readStringOfByteLength(replyMsg.getMessageLength());
                // A reply containing CSQ9022I marks the command as completed; one containing
                // CSQ9023E marks it failed and is logged with surrounding whitespace trimmed.
                if (results.contains("CSQ9022I"))
                    completed = true;
                if (results.contains("CSQ9023E")) {
                    failed = true;
                    logger.error(this.taskName + " : MQClearQueue : " + results.trim());
                }
            } catch (IOException ioe) {
                logger.error(this.taskName + " : MQClearQueue : Exception: " + ioe.getLocalizedMessage());
                break;
            } catch (MQException mqe) {
                // A failed completion with no message available is the normal end of the replies
                // and is not logged.
                if (mqe.completionCode != CMQC.MQCC_FAILED || mqe.reasonCode != CMQC.MQRC_NO_MSG_AVAILABLE) {
                    logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
                }
                break;
            } // -- try
            // After each reply the wait drops to 200 ms, so three replies followed by silence end
            // the loop about 200 ms after the third one arrives.
            gmo.waitInterval = 200;
        } // -- while
        // Success needs at least one completion reply and no failure reply, e.g. replies with
        // CSQ9022I and CSQ9023E together give false, and no replies at all also give false.
        return completed && !failed;
    } // -- drainQueue --

    /**
     * Clears the queue via getting all messages via the MQGET API call.
     *
     * @param queueName The queue to be cleared
     * @return true, queue was cleared; false, could not clear the queue
     */
    private boolean clearQueueViaGet(String queueName) {
        MQQueue clearQueue = null;
        String qName = queueName;
        int openOptions = MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
        // Starts true and becomes false only on a get error other than truncation or an empty
        // queue, or on a failure opening the queue.
        boolean results = true;
        boolean messages = true;

        try {
            this.connect();

            // If the queue cannot be opened, the outer catch sets results to false and nothing is
            // removed.
            clearQueue = this.queueManager.accessQueue(qName, openOptions, null, null, null);
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // No wait option, so a get on an empty queue fails at once with no message available
            // instead of blocking.
            gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_ACCEPT_TRUNCATED_MSG;

            while (messages) {
                try {
                    MQMessage mqMsg = new MQMessage();

                    // Blank ids let each get take the next available message instead of matching a
                    // particular one.
                    mqMsg.correlationId = CMQC.MQCI_NONE;
                    mqMsg.messageId = CMQC.MQMI_NONE;

                    // A one-byte buffer with truncation accepted removes each message without
                    // transferring its body; the resulting truncation warning is caught below and
                    // treated as a successful get.
                    clearQueue.get(mqMsg, gmo, 1);
                } catch (MQException mqe) {
                    if (mqe.completionCode == CMQC.MQCC_WARNING && mqe.reasonCode == CMQC.MQRC_TRUNCATED_MSG_ACCEPTED)
                        continue;

                    // Any other exception stops the loop; the continue just below re-tests the
                    // loop condition, now false, so an empty queue ends with results still true.
                    messages = false;
                    if (mqe.completionCode == CMQC.MQCC_FAILED && mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
                        continue; // 2033 = no more messages
                    results = false;
                    System.out.println(mqe);

                    logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
                    logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                            " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                            MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
                } // -- try
            } // -- while
        } catch (MQException mqe) {
            results = false;
            System.out.println(mqe);

            logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
            logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                    " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                    MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } finally {
            try {
                if (clearQueue != null)
                    clearQueue.close();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
            try {
                if (this.queueManager != null)
                    this.queueManager.disconnect();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQBackupQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQBackupQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
        } // -- try

        return (results);
    } // -- clearQueueViaGet --

    /**
     * Check to see if a queue is in use or not. A queue is 'in use' if it is
     * opened for input or output, or if hasOpenCommandInputQueue() reports
     * false; then it cannot directly be cleared.
     *
     * @return true, the queue is in use; false, the queue is not in use
     */
    private boolean isQueueInUse() {
        MQQueue inqQueue = null;
        String qName = queueName;
        boolean isInUse = false;
        // Opened for inquiry only, so this check reads the open counts without adding to them.
        int openOptions = MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
        int charSet = 1;

        try {
            this.connect();

            inqQueue = this.queueManager.accessQueue(qName, openOptions, null, null, null);
            // Any other application holding the queue open in either direction makes it in use,
            // e.g. an input count of 1 and an output count of 0 already return true.
            if (inqQueue.getOpenInputCount() != 0 || inqQueue.getOpenOutputCount() != 0) {
                isInUse = true;
            } else {
                // With no other opener, the result is the inverse of hasOpenCommandInputQueue:
                // when that reports false, the queue is still treated as in use and cleared by
                // MQGET.
                boolean openedCmdQ = hasOpenCommandInputQueue();
                isInUse = !openedCmdQ;
            } // -- if
        } catch (MQException mqe) {
            // Any inquiry failure, including a queue that cannot be opened, is treated as in use,
            // so execute takes the MQGET path.
            isInUse = true;

            logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
            logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                    " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                    MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
        } finally {
            try {
                if (inqQueue != null)
                    inqQueue.close();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
            try {
                // The connection is dropped here, so whichever clearing method execute calls next
                // has to connect again.
                if (this.queueManager != null)
                    this.queueManager.disconnect();
            } catch (MQException mqe) {
                logger.error(this.taskName + " : MQClearQueue : MQException: " + mqe.getLocalizedMessage());
                logger.error(this.taskName + " : MQClearQueue : " + Messages.getString("pane.compcode") + " = " + mqe.completionCode +
                        " " + Messages.getString("pane.reasoncode") + " = " + mqe.reasonCode + " - " +
                        MQConstants.lookup(mqe.reasonCode, "MQRC_.*"));
            }
        } // -- try
        return (isInUse);
    } // -- isQueueInUse --

    /**
     * This private method checks to make sure a valid license is
     * available for use.
     */
    private boolean checkLicense() {
        boolean validated = false;
        LicenseChecker checker = new LicenseChecker();
        PropertiesIni ini = new PropertiesIni(taskName);

        // A configured queue manager and default queue together select full license validation; if
        // either is empty, the trial check runs instead.
        if (!"".equals(ini.getQueueManagerName()) && !"".equals(ini.getDefaultQueue())) {
            // Only a result of 'G' counts as valid; any other letter ends the process with exit
            // status 0.
            if ('G' == checker.validateLicense("MQBT", ini.getQueueManagerName(),
                    ini.getDefaultQueue(), LicenseKeys.getKey(),
                    SystemInfo.getSystemId())) {
                validated = true;
            } else {
                System.exit(0);
            }
        } else {
            // A failed trial check likewise exits; a passing trial leaves validated false, so the
            // return value is true only for a validated full license.
            if (!checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
                System.exit(0);
            }
        }
        return (validated);
    } // -- checkLicense --

    /**
     * A get method for cleared.
     *
     * @return true if the queue was cleared; otherwise, false
     */
    public boolean getCleared() {
        return (this.cleared);
    } // -- getCleared --
} // -- QueueClearTask --
