/*
 * Exercises the server-style tools: PutServer and GetServer, SIMServer answering SIMClient,
 * SimServer replaying a .veq backup file, MessageWriter cycling through that file, and runs ended
 * by a deadline. Each test gets a fixture queue manager with Q1, REQ and REPLY. The P1 profile
 * loaded into cp serves the classes constructed directly; the other runs go through MQBT.dispatch
 * with the profile file.
 */
package com.calvovia.mqbt.reader2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.engine.queue.writer.MessageWriter;
import com.calvovia.mqbt.header.MessageDescriptor2;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServersTest
{
    @TempDir
    Path dir;
    String profiles;
    CommProfile cp;

    @BeforeEach
    void queueManager() throws Exception
    {
        profiles = Fixture.queueManager(dir, "QM1", "Q1", "REQ", "REPLY");
        CommProfileStore store = new CommProfileStore();
        store.load(profiles);
        cp = store.getProfile("P1");
    }

    /**
     * Builds the GetOptions the direct constructors take; browse is true only for the reader in
     * the last test.
     */
    static GetOptions queue(String name, boolean browse)
    {
        GetOptions o = new GetOptions();
        o.setQueueName(name);
        o.setBrowse(browse);
        return o;
    }

    @Test
    void putServerThenGetServerPrintsTheBodiesAndLeavesThem() throws Throwable
    {
        MQBT.dispatch(new String[] {"PutServer", "-a", profiles, "-p", "P1", "-q", "Q1", "-n", "5", "-t", "hello", "-S"});
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // GetServer prints message bodies, so System.out is captured to count them and restored in
        // finally.
        System.setOut(new PrintStream(printed, true));
        try
        {
            MQBT.dispatch(new String[] {"GetServer", "-a", profiles, "-p", "P1", "-q", "Q1", "-n", "5"});
        }
        finally
        {
            System.setOut(out);
        }
        // Splitting with limit -1 gives occurrences plus one pieces, so 5 means each of the five
        // bodies was printed once.
        assertEquals(5, printed.toString().split("hello", -1).length - 1);
        // GetServer only browses
        assertEquals(5, Fixture.bodies("QM1", "Q1").size());

        // a failing get ends the run before its count is reached
        Files.writeString(dir.resolve("qmgrs/QM1/queues/Q1.properties"), "GET=DISABLED\n");
        // With gets disabled, a run asking for 6 messages must return within 20 seconds. The
        // preemptive timeout aborts the call if it hangs.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> MQBT.dispatch(new String[] {"GetServer", "-a", profiles, "-p", "P1", "-q", "Q1", "-n", "6"}));
    }

    @Test
    void simServerAnswersEachSimClientRequest() throws Throwable
    {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(MQBT.class).addAppender(appender);
        try
        {
            // The server runs on its own thread because it waits for requests while the client on
            // this thread sends them.
            Thread server = new Thread(() -> dispatch("SIMServer", "-a", profiles, "-p", "P1", "-q", "REQ", "-n", "3", "-t", "reply"));
            server.start();
            MQBT.dispatch(new String[] {"SIMClient", "-a", profiles, "-p", "P1", "-q", "REQ", "-n", "3", "-t", "ask", "-Z"});
            server.join(10000);
            // The server must have ended within 10 seconds, showing it stops after answering its
            // count of 3.
            assertFalse(server.isAlive());
        }
        finally
        {
            Logger.getLogger(MQBT.class).removeAppender(appender);
        }
        assertTrue(log.toString().contains("SIMClient : Total messages read: 3"), log.toString());
        assertTrue(log.toString().contains("SIMServer : Total messages written: 3"), log.toString());

        // -R and -r: the reply carries an RFH2 header with the user folder
        MQQueueManager qm = new MQQueueManager("QM1");
        MQMessage request = new MQMessage();
        // A request with a reply-to queue makes SIMServer send its answer to REPLY, where it can
        // be read back.
        request.messageType = MQConstants.MQMT_REQUEST;
        request.replyToQueueName = "REPLY";
        qm.accessQueue("REQ", MQConstants.MQOO_OUTPUT, null, null, null).put(request, new MQPutMessageOptions());
        qm.disconnect();
        MQBT.dispatch(new String[] {"SIMServer", "-a", profiles, "-p", "P1", "-q", "REQ", "-n", "1", "-t", "reply", "-R", "-r", "<usr><a>1</a></usr>"});
        String reply = Fixture.bodies("QM1", "REPLY").get(0);
        // The "RFH " prefix marks the RFH2 header. The user folder sits inside it, and the reply
        // text comes last.
        assertTrue(reply.startsWith("RFH ") && reply.contains("<usr><a>1</a></usr>") && reply.endsWith("reply"), reply);
    }

    static void dispatch(String... args)
    {
        try
        {
            MQBT.dispatch(args);
        }
        catch (Throwable t)
        {
            // Wraps any Throwable so the helper fits a Runnable lambda; the failure then ends the
            // server thread.
            throw new RuntimeException(t);
        }
    }

    @Test
    void backupReplayRepliesWithTheWholeFilePerRequestCorrelated() throws Exception
    {
        String veq = dir.resolve("two.veq").toString();
        Fixture.put("QM1", "Q1", "a", "b");
        MQQueueManager qm = new MQQueueManager("QM1");
        MQQueue q1 = qm.accessQueue("Q1", MQConstants.MQOO_INPUT_SHARED, null, null, null);
        MessageFileStore store = new MessageFileStore();
        // The file gets its header first; the loop then moves both messages from Q1 into it with
        // their descriptors, leaving Q1 empty.
        store.createFileWithHeader(veq, 0);
        for (int i = 0; i < 2; i++)
        {
            MQMessage m = new MQMessage();
            q1.get(m, new MQGetMessageOptions());
            byte[] b = new byte[m.getDataLength()];
            m.readFully(b);
            store.appendMessage(veq, b, new MessageDescriptor2(m));
        }
        MQQueue req = qm.accessQueue("REQ", MQConstants.MQOO_OUTPUT, null, null, null);
        byte[][] ids = new byte[2][];
        for (int i = 0; i < 2; i++)
        {
            MQMessage m = new MQMessage();
            m.messageType = MQConstants.MQMT_REQUEST;
            m.replyToQueueName = "REPLY";
            req.put(m, new MQPutMessageOptions());
            // messageId is filled in by the put and kept to check the correlation ids of the
            // replies.
            ids[i] = m.messageId;
        }
        new SimServer(cp, queue("REQ", false), veq, null, 2, 0, null, null, null, "SIMServer").process();

        MQQueue reply = qm.accessQueue("REPLY", MQConstants.MQOO_INPUT_SHARED, null, null, null);
        for (int i = 0; i < 4; i++)
        {
            MQMessage m = new MQMessage();
            reply.get(m, new MQGetMessageOptions());
            // Replies 0 and 1 answer request 0, and replies 2 and 3 answer request 1, so i / 2
            // picks the request. i % 2 alternates a and b, because each request gets the whole
            // two-message file.
            assertArrayEquals(ids[i / 2], m.correlationId);
            assertEquals(i % 2 == 0 ? "a" : "b", m.readStringOfByteLength(m.getDataLength()));
        }
        qm.disconnect();

        // PutServer's writer starts the file again once it is used up
        new MessageWriter(cp, queue("Q1", false), veq, null, 3, 0, null, MQConstants.MQFMT_NONE, null, "PutServer").putMessages();
        assertEquals(Arrays.asList("a", "b", "a"), Fixture.bodies("QM1", "Q1"));
    }

    @Test
    void clientWithAnMqmdIniGetsEveryReplyAndServersStopAtTheirLimits() throws Exception
    {
        // The same ini file is passed to both server and client, so both apply its MQMD section.
        Path ini = Files.writeString(dir.resolve("mqmd.ini"), "[MQMD]\nPutApplName=SIMAPP\nUserId=bob\n");
        SimServer server = new SimServer(cp, queue("REQ", false), null, ini.toString(), 2, 0, "reply", null, null, "SIMServer");
        Thread t = new Thread(server::process);
        t.start();
        // Client and server both use a count of 2, so the client receives one reply per request.
        SimClient client = new SimClient(cp, queue("REQ", false), null, null, ini.toString(), 2, 0, "ask", "        ", null, true, "SIMClient");
        client.execute();
        assertEquals(2, client.getRepliesReceived());

        // the deadline ends a run on an empty queue
        long start = System.currentTimeMillis();
        // REQ is empty and the count cannot be reached, so only the 1000 deadline can end the run.
        // The browsing reader on the empty Q1 likewise ends on its deadline and reads 0.
        new SimServer(cp, queue("REQ", false), null, null, 999999999, 1000, "reply", null, null, "SIMServer").process();
        MessageReader reader = new MessageReader(cp, queue("Q1", true), 0, 1000, "GetServer");
        reader.readMessages();
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(0, reader.getMessagesRead());
    }
}
