package com.calvovia.mqbt.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQCIH;
import com.ibm.mq.headers.MQHeader;
import com.ibm.mq.headers.MQIIH;
import com.ibm.mq.headers.MQRFH;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Read, Delete, ClearQByID, ClearQByString and ClearQByTime on a stand-in queue Q1. */
class QueueJobsTest
{
    /**
     * Each is 48 hex characters, which parse to 24 bytes, the size of a message or correlation id.
     */
    static final String A = "AA".repeat(24), B = "BB".repeat(24), C = "CC".repeat(24);

    @TempDir
    Path dir;
    String profiles;

    @BeforeEach
    void queueManager() throws Exception
    {
        // Runs before each test, so every test starts with an empty Q1 in its own temp folder.
        profiles = Fixture.queueManager(dir, "QM1", "Q1");
    }

    /** Puts body with the message/correlation id in hex (null: none), put minutesAgo ago, after the header h. */
    static void put(String body, String msgId, String correlId, int minutesAgo, MQHeader h, String format) throws Exception
    {
        MQQueueManager qm = new MQQueueManager("QM1");
        // MQOO_SET_ALL_CONTEXT is opened here so the put below can use MQPMO_SET_ALL_CONTEXT and
        // keep the back-dated putDateTime set on the message.
        MQQueue q = qm.accessQueue("Q1", MQConstants.MQOO_OUTPUT | MQConstants.MQOO_SET_ALL_CONTEXT, null, null, null);
        MQMessage m = new MQMessage();
        // null gives MQMI_NONE, which none of A, B or C matches in the ClearQByID test.
        m.messageId = msgId == null ? MQConstants.MQMI_NONE : HexFormat.of().parseHex(msgId);
        m.correlationId = correlId == null ? MQConstants.MQCI_NONE : HexFormat.of().parseHex(correlId);
        m.putDateTime = new GregorianCalendar();
        // 60000L keeps the product in long milliseconds; 300 minutes back is 18,000,000 ms.
        m.putDateTime.setTimeInMillis(System.currentTimeMillis() - minutesAgo * 60000L);
        m.format = format;
        // The header is written ahead of the body, and format names the first header so Read can
        // decode it.
        if (h != null)
            h.write(m);
        m.writeString(body);
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        pmo.options = MQConstants.MQPMO_SET_ALL_CONTEXT;
        q.put(m, pmo);
        q.close();
        qm.disconnect();
    }

    static void put(String body, String msgId, String correlId, int minutesAgo) throws Exception
    {
        put(body, msgId, correlId, minutesAgo, null, MQConstants.MQFMT_STRING);
    }

    /** Runs the command on Q1 and returns what stays there. */
    List<String> run(String... args) throws Throwable
    {
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        // The common options come after the command's own options, so every command addresses
        // profile P1 and queue Q1.
        System.arraycopy(new String[] { "-a", profiles, "-p", "P1", "-q", "Q1" }, 0, all, args.length, 6);
        assertTrue(MQBT.dispatch(all));
        return Fixture.bodies("QM1", "Q1");
    }

    /** Runs Read and returns what it prints. */
    String read(String... args) throws Throwable
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The PrintStream flushes on each println, so buf holds all output once run returns;
        // System.out is restored in finally.
        System.setOut(new PrintStream(buf, true));
        try
        {
            String[] all = new String[args.length + 1];
            all[0] = "Read";
            System.arraycopy(args, 0, all, 1, args.length);
            run(all);
        }
        finally
        {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void readPrintsFromStartUpToCountAndRemovesOnlyWithD() throws Throwable
    {
        Fixture.put("QM1", "Q1", "m1", "m2", "m3", "m4");
        // -s is 1-based: start 2 with count 2 prints m2 and m3 and leaves all four messages on the
        // queue.
        String out = read("-s", "2", "-c", "2");
        assertTrue(out.contains("m2") && out.contains("m3") && !out.contains("m1") && !out.contains("m4"));
        // With -D the printed messages are removed: first m3 at position 3, then m1 from the
        // start, which leaves m2 and m4.
        assertTrue(read("-D", "-s", "3", "-c", "1").contains("m3"));
        assertTrue(read("-D", "-c", "1").contains("m1"));
        assertEquals(List.of("m2", "m4"), Fixture.bodies("QM1", "Q1"));
    }

    @Test
    void readDecodesHeaderFields() throws Throwable
    {
        MQIIH iih = new MQIIH();
        iih.setTranState('C');
        iih.setCommitMode('1');
        iih.setSecurityScope('F');
        put("ims data", null, null, 0, iih, MQConstants.MQFMT_IMS);
        MQCIH cih = new MQCIH();
        cih.setStartCode("SD");
        cih.setCursorPosition(77);
        put("cics data", null, null, 0, cih, MQConstants.MQFMT_CICS);
        MQRFH rfh = new MQRFH();
        rfh.setNameValueString("name value");
        put("rfh data", null, null, 0, rfh, MQConstants.MQFMT_RF_HEADER);
        String out = read();
        // The one-character fields are printed as hex of their char codes, for example 'C' as
        // X'00000043' and '1' as X'00000031', and the body follows the header on a new line.
        assertTrue(out.contains("Tran State X'00000043'") && out.contains("Commit Mode X'00000031'")
                && out.contains("Security Scope X'00000046'") && out.contains("\nims data"));
        assertTrue(out.contains("Start Code SD") && out.contains("Cursor Position 77"));
        assertTrue(out.contains("\nrfh data"));
    }

    @Test
    void deleteRemovesCountMessagesFromStart() throws Throwable
    {
        Fixture.put("QM1", "Q1", "m1", "m2", "m3", "m4", "m5");
        // Starting at m2, two messages (m2 and m3) are removed; with no options Delete empties the
        // queue.
        assertEquals(List.of("m1", "m4", "m5"), run("Delete", "-s", "2", "-c", "2"));
        assertEquals(List.of(), run("Delete"));
    }

    @Test
    void clearQByIdRemovesWhereEverySetIdMatchesOrWithXTheOthers() throws Throwable
    {
        put("idA", A, null, 0);
        put("corC", null, C, 0);
        put("idBcorC", B, C, 0);
        put("none", null, null, 0);
        // Only the message whose message id is A goes.
        assertEquals(List.of("corC", "idBcorC", "none"), run("ClearQByID", "-g", A));
        // Both ids must match: no message has message id B with correlation id A, so none is
        // removed.
        assertEquals(List.of("corC", "idBcorC", "none"), run("ClearQByID", "-g", B, "-z", A));
        // -X removes the messages that do not match: only "none" lacks correlation id C.
        assertEquals(List.of("corC", "idBcorC"), run("ClearQByID", "-z", C, "-X"));
    }

    @Test
    void clearQByStringMatchesTextWithOrWithoutCase() throws Throwable
    {
        Fixture.put("QM1", "Q1", "one beta", "two BETA", "three");
        // Case-sensitive by default, so only "one beta" matches.
        assertEquals(List.of("two BETA", "three"), run("ClearQByString", "-t", "beta"));
        // -I ignores case, and -X removes non-matches, so "three" goes and "two BETA" stays.
        assertEquals(List.of("two BETA"), run("ClearQByString", "-t", "beta", "-I", "-X"));
        assertEquals(List.of(), run("ClearQByString", "-t", "beta", "-I"));
    }

    @Test
    void clearQByTimeRemovesOlderMessagesFromStartUpToCount() throws Throwable
    {
        put("0", null, null, 0);
        put("300", null, null, 300);
        put("90", null, null, 90);
        put("200", null, null, 200);
        // -h 1 means older than 60 minutes, and -c 1 stops after the first such message from the
        // start: "300" goes and "90" and "200" stay.
        assertEquals(List.of("0", "90", "200"), run("ClearQByTime", "-h", "1", "-c", "1"));
        // Now older than 100 minutes from position 2: of "90" and "200" only "200" qualifies, and
        // "0" sits before the start.
        assertEquals(List.of("0", "90"), run("ClearQByTime", "-m", "100", "-s", "2"));
    }

    @Test
    void readEndsWhenTheGetFails() throws Throwable
    {
        Fixture.put("QM1", "Q1", "m1");
        // Replacing the queue's properties disables gets, so Read's first get fails; Read must end
        // within 20 seconds instead of retrying, and the preemptive timeout aborts it if it does
        // not.
        Files.writeString(dir.resolve("qmgrs/QM1/queues/Q1.properties"), "GET=DISABLED\n");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> MQBT.dispatch(new String[] {"Read", "-a", profiles, "-p", "P1", "-q", "Q1"}));
    }
}
