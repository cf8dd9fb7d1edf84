/*
 * Runs each monitoring command for a single poll against a file-backed fixture queue manager and
 * checks the CSV rows it writes. The setup points user.home at the temporary directory, so output
 * lands under dir/Calvovia/MQBT. The setup also writes channel-status and topic property files
 * that the monitors report from. Two monitors are driven directly instead of through dispatch:
 * SubscriptionMonitor, to test reconnecting, and EventMonitorThread, with PCF event messages built
 * by MonitorRulesTest.event.
 */
package com.calvovia.mqbt.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.checkup.EventMonitorThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command runs with -m 1 -r 60, which polls once and ends; the CSV files land under user.home.
 */
class MonitorJobsTest
{
    @TempDir
    Path dir;
    String profiles;
    /**
     * Read when the test instance is created, before queueManager() changes the property, so
     * restoreHome can put back the real value.
     */
    String home = System.getProperty("user.home");

    @BeforeEach
    void queueManager() throws Exception
    {
        Preferences.userRoot(); // the trial record stays under the real home
        System.setProperty("user.home", dir.toString());
        profiles = Fixture.queueManager(dir, "QM1", "APP1.IN", "APP2.OUT", "QM2.XMITQ");
        Path qm = dir.resolve("qmgrs/QM1");
        // The values in TO.QM2.properties come back translated in the ChannelMonitor row, for
        // example RUNNING as Running and IN_MQGET as In MQGet.
        Files.createDirectories(qm.resolve("chstatus"));
        Files.writeString(qm.resolve("chstatus/TO.QM2.properties"), "STATUS=RUNNING\nSUBSTATE=IN_MQGET\n"
            + "CONNAME=host2(1414)\nMSGS=42\nJOBNAME=JOB7\n");
        Files.createDirectories(qm.resolve("topics"));
        Files.writeString(qm.resolve("topics/FOOTBALL.properties"), "TOPICSTR=sports/football\nDURSUB=YES\nDEFPSIST=NO\n");
    }

    @AfterEach
    void restoreHome()
    {
        System.setProperty("user.home", home);
    }

    List<String> csv(String folder, String file) throws Exception
    {
        // The path resolves under dir only because user.home was redirected there; the profile
        // folder is always P1.
        return Files.readAllLines(dir.resolve("Calvovia/MQBT/" + folder + "/P1/" + file));
    }

    void run(String... args) throws Throwable
    {
        // The nine-entry prefix replaces args[0], so the total is args.length - 1 + 9. For
        // example, "ChannelMonitor", "-k", "*.QM2" gives 3 + 8 = 11 entries.
        String[] all = new String[args.length + 8];
        System.arraycopy(new String[] { args[0], "-a", profiles, "-p", "P1", "-m", "1", "-r", "60" }, 0, all, 0, 9);
        System.arraycopy(args, 1, all, 9, args.length - 1);
        assertTrue(MQBT.dispatch(all));
    }

    /**
     * Removes count messages destructively over a local bindings connection, so the statistics
     * monitors see real gets.
     */
    static void get(String queue, int count) throws Exception
    {
        MQQueueManager qm = new MQQueueManager("QM1");
        MQQueue q = qm.accessQueue(queue, MQConstants.MQOO_INPUT_SHARED, null, null, null);
        for (int i = 0; i < count; i++)
            q.get(new MQMessage(), new MQGetMessageOptions());
        qm.disconnect();
    }

    @Test
    void channelMonitorWritesTheStatusOfChannelsEndingInTheMask() throws Throwable
    {
        run("ChannelMonitor", "-k", "*.QM2");
        // The file name joins the channel name and the JOBNAME from the status file.
        List<String> rows = csv("CM", "TO.QM2_JOB7.csv");
        assertTrue(rows.get(0).startsWith("Time,Channel_Name,Connection_Name,Chl_Status"));
        assertTrue(rows.get(1).matches("..:..:..,TO.QM2,host2\\(1414\\),Running,In MQGet,42,.*,JOB7"), rows.get(1));
    }

    @Test
    void queueMonitorAppendsToAMissingFolderOnlyTheMaskedQueues() throws Throwable
    {
        Fixture.put("QM1", "APP1.IN", "a", "b", "c");
        run("QueueMonitor", "-k", "APP1.*;QM2.*", "-A");
        // substring(8) drops the hh:mm:ss time, leaving the row from its first comma. The file
        // holds exactly this one row, so with -A no header line is written to the newly created
        // folder.
        assertEquals(List.of(",3,5000,0,0,Enabled,Enabled"), csv("QM", "APP1.IN.csv").stream().map(r -> r.substring(8)).toList());
        // QM2.XMITQ matches the second mask part and APP2.OUT matches neither, so only the first
        // gets a file.
        assertTrue(Files.exists(dir.resolve("Calvovia/MQBT/QM/P1/QM2.XMITQ.csv")));
        assertFalse(Files.exists(dir.resolve("Calvovia/MQBT/QM/P1/APP2.OUT.csv")));
    }

    @Test
    void statisticsMonitorsResetTheCountsAtEachPoll() throws Throwable
    {
        Fixture.put("QM1", "APP1.IN", "a", "b");
        get("APP1.IN", 1);
        run("QueueStatisticsMonitor", "-k", "APP1.IN");
        assertEquals("Time,Put Rate,Get Rate,High Queue Depth,Max Depth", csv("QSM", "APP1.IN.csv").get(0));
        assertTrue(csv("QSM", "APP1.IN.csv").get(1).endsWith(",2,1,2,5000"));
        // Depth is 1 before these three puts, so it peaks at 4. The second poll's ",3,4,4" counts
        // only the activity since the first poll, not the earlier two puts.
        Fixture.put("QM1", "APP1.IN", "c", "d", "e");
        get("APP1.IN", 4);
        run("QueueStatusMonitor", "-k", "APP1.IN");
        assertTrue(csv("QSTM", "APP1.IN.csv").get(1).endsWith(",3,4,4,5000"));
    }

    @Test
    void topicAndSubscriptionMonitorsShowALiveSubscription() throws Throwable
    {
        MQQueueManager qm = new MQQueueManager("QM1");
        // A managed subscription gives the topic a live subscriber before the two publications are
        // put.
        MQTopic sub = qm.accessTopic("sports/football", null, MQConstants.MQTOPIC_OPEN_AS_SUBSCRIPTION,
            MQConstants.MQSO_CREATE | MQConstants.MQSO_MANAGED);
        MQTopic pub = qm.accessTopic("sports/football", null, MQConstants.MQTOPIC_OPEN_AS_PUBLICATION, MQConstants.MQOO_OUTPUT);
        pub.put(new MQMessage(), new MQPutMessageOptions());
        pub.put(new MQMessage(), new MQPutMessageOptions());
        run("TopicMonitor", "-k", "sports/#");
        run("SubscriptionMonitor");
        qm.disconnect();
        // The file name is the topic string with "/" replaced by "_", followed by the topic object
        // name from FOOTBALL.properties.
        assertTrue(csv("TM", "sports_football_FOOTBALL.csv").get(1).endsWith(",sports/football,FOOTBALL,Yes,No,Allowed,Allowed,1,1"));
        // The subscription's file name is not fixed in advance, so the single file in the folder
        // is taken.
        Path subm = Files.list(dir.resolve("Calvovia/MQBT/SUBM/P1")).findFirst().get();
        assertTrue(Files.readAllLines(subm).get(1).matches("..:..:..,\\w+,sports/football,\\w*,No,API,2,.*"));
    }

    @Test
    void subscriptionMonitorOnAClientConnectionKeepsTryingUntilTheQueueManagerIsBack() throws Exception
    {
        // The client-connection profile is built by hand rather than loaded from the profile
        // store.
        CommProfile cp = new CommProfile();
        cp.queueManagerName = "QM1";
        cp.hostName = "localhost";
        cp.port = 1414;
        cp.channelName = "SYSTEM.DEF.SVRCONN";
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(MQBT.class).addAppender(appender);
        Path qm = dir.resolve("qmgrs/QM1");
        Path away = dir.resolve("qmgrs/QM1.away");
        SubscriptionMonitor monitor = new SubscriptionMonitor(cp, "*", 8000, 1, false, false, dir.toString(), "SubscriptionMonitor");
        Thread t = new Thread(monitor::monitorSubscription);
        try
        {
            t.start();
            awaitCount(log, "Collecting monitoring data", 1);
            // Moving the queue manager directory away makes the next poll fail, which starts the
            // reconnect loop.
            Files.move(qm, away);
            // each interrupt cuts the 30-second pause before a reconnect
            awaitCount(log, "attempting to reconnect", 1);
            t.interrupt();
            // The second reconnect message shows the loop keeps retrying after a failed attempt.
            awaitCount(log, "attempting to reconnect", 2);
            // With the directory back, the next interrupt cuts the pause and the following attempt
            // can connect.
            Files.move(away, qm);
            t.interrupt();
            t.join(30000);
        }
        finally
        {
            Logger.getLogger(MQBT.class).removeAppender(appender);
        }
        assertFalse(t.isAlive());
        // Only the text after the last reconnect message is checked, so collection must have
        // resumed after reconnecting, not merely before the failure.
        String after = log.toString().substring(log.toString().lastIndexOf("attempting to reconnect"));
        assertTrue(after.contains("Collecting monitoring data"), log.toString());
    }

    static void awaitCount(StringWriter log, String text, int count) throws InterruptedException
    {
        // Occurrences equal the pieces minus one, so the loop waits while there are fewer than
        // count occurrences, for up to about 10 seconds. For example, with count 1 and one match
        // there are 2 pieces, and the loop exits.
        for (int i = 0; i < 100 && log.toString().split(text, -1).length <= count; i++)
            Thread.sleep(100);
        assertTrue(log.toString().split(text, -1).length > count, log.toString());
    }

    @Test
    void eventMonitorWritesARowPerEventUntilItsDeadline() throws Exception
    {
        MQQueueManager qm = new MQQueueManager("QM1");
        MQQueue q = qm.accessQueue("SYSTEM.ADMIN.PERFM.EVENT", MQConstants.MQOO_OUTPUT, null, null, null);
        // The row assertions below show how the formatter names this command, reason and
        // parameter.
        q.put(MonitorRulesTest.event(45, 2224, true, 2002, "APP1.IN"), new MQPutMessageOptions());
        q.put(MonitorRulesTest.event(45, 2225, true, 2002, "APP1.IN"), new MQPutMessageOptions());
        qm.disconnect();
        CommProfileStore store = new CommProfileStore();
        store.load(profiles);
        CommProfile profile = store.getProfile("P1");
        long start = System.currentTimeMillis();
        // runMonitor returns by itself; the elapsed-time check shows it stops close to the 1500
        // value instead of waiting for more events.
        new EventMonitorThread(profile, 1500, dir.toString(), "EventMonitor").runMonitor();
        assertTrue(System.currentTimeMillis() - start < 4000);
        // The CSV is named after the event queue and written directly under the directory passed
        // in, not under user.home.
        List<String> rows = Files.readAllLines(dir.resolve("SYSTEM.ADMIN.PERFM.EVENT.csv"));
        assertEquals("Date,Time,Event,Reason_Code,Reason,Details", rows.get(0));
        assertTrue(rows.get(1).endsWith("MQCMD_PERFM_EVENT,2224,MQRC_Q_DEPTH_HIGH,MQCA_BASE_OBJECT_NAME/MQCA_BASE_Q_NAME=APP1.IN"));
        assertTrue(rows.get(2).contains(",2225,MQRC_Q_DEPTH_LOW,"));
    }

    @Test
    void eventMonitorLeavesOutAFailingQueueAndEndsWhenNoneIsOpen() throws Exception
    {
        MQQueueManager qm = new MQQueueManager("QM1");
        MQQueue q = qm.accessQueue("SYSTEM.ADMIN.CHANNEL.EVENT", MQConstants.MQOO_OUTPUT, null, null, null);
        q.put(MonitorRulesTest.event(MQConstants.MQCMD_CHANNEL_EVENT, MQConstants.MQRC_CHANNEL_STOPPED, true, MQConstants.MQCACH_CHANNEL_NAME, "TO.QM2"), new MQPutMessageOptions());
        qm.disconnect();
        Path queues = dir.resolve("qmgrs/QM1/queues");
        // With gets disabled, the performance event queue cannot be read; the channel event must
        // still be written.
        Files.writeString(queues.resolve("SYSTEM.ADMIN.PERFM.EVENT.properties"), "GET=DISABLED\n");
        CommProfileStore store = new CommProfileStore();
        store.load(profiles);
        CommProfile profile = store.getProfile("P1");
        new EventMonitorThread(profile, 1500, dir.toString(), "EventMonitor").runMonitor();
        assertTrue(Files.readAllLines(dir.resolve("SYSTEM.ADMIN.CHANNEL.EVENT.csv")).get(1).contains("MQRC_CHANNEL_STOPPED"));

        // Marking all six event queues as remote leaves none that can be opened for reading, so
        // the run must end well before the 60000 value.
        for (String name : new String[] { "QMGR", "PERFM", "CHANNEL", "CONFIG", "COMMAND", "LOGGER" })
            Files.writeString(queues.resolve("SYSTEM.ADMIN." + name + ".EVENT.properties"), "TYPE=REMOTE\n");
        long start = System.currentTimeMillis();
        new EventMonitorThread(profile, 60000, dir.toString(), "EventMonitor").runMonitor();
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
