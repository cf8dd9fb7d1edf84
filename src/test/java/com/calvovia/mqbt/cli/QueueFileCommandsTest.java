/*
 * Drives the message commands through MQBT.dispatch on a queue manager from Fixture and checks the
 * queues afterwards. run captures what the command logs, which tests search for totals such as
 * 'Total messages read'. browse reads a whole queue in order without removing anything. Each test
 * gets its own temporary directory in dir, where file writes inputs and the commands write
 * outputs. The last test calls MqmdIni, RfhMessageFactory and WildcardFileFilter directly.
 */
package com.calvovia.mqbt.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.archive.ArchiveReader;
import com.calvovia.mqbt.header.MessageDescriptor2;
import com.calvovia.mqbt.header.RfhMessageFactory;
import com.calvovia.mqbt.settings.MqmdIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.WildcardFileFilter;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy, Duplicate, Insert, Export, Find and Restore on a stand-in queue manager, and the rules
 * they rest on.
 */
class QueueFileCommandsTest
{
    /**
     * JUnit injects a new temporary directory for each test; file and the commands' output files
     * use it.
     */
    @TempDir
    Path dir;

    /** Runs the command and returns what it logged. */
    static String run(String... args) throws Throwable
    {
        // '%m%n' keeps only the message and a newline per event, so the log can be searched for
        // exact text such as 'found: 2' followed by the totals line.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        // The appender stays on the MQBT logger for one command only; removing it in finally stops
        // later runs from writing into this StringWriter.
        Logger.getLogger(MQBT.class).addAppender(appender);
        try
        {
            // A false return from dispatch fails the test before any log is returned.
            assertTrue(MQBT.dispatch(args));
        }
        finally
        {
            Logger.getLogger(MQBT.class).removeAppender(appender);
        }
        return log.toString();
    }

    static List<MQMessage> browse(String queue) throws Exception
    {
        List<MQMessage> list = new ArrayList<MQMessage>();
        // Always connects to QM1, the name each test in this class gives its queue manager.
        MQQueueManager qm = new MQQueueManager("QM1");
        MQQueue q = qm.accessQueue(queue, MQConstants.MQOO_BROWSE, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = MQConstants.MQGMO_BROWSE_FIRST;
        try
        {
            // The first get browses from the start and every later one moves to the next message,
            // giving queue order.
            for (;; gmo.options = MQConstants.MQGMO_BROWSE_NEXT)
            {
                MQMessage m = new MQMessage();
                q.get(m, gmo);
                list.add(m);
            }
        }
        catch (MQException e)
        {
            // The loop ends only on an exception; any reason other than no message available fails
            // the test.
            assertEquals(MQConstants.MQRC_NO_MSG_AVAILABLE, e.reasonCode);
        }
        q.close();
        qm.disconnect();
        return list;
    }

    String file(String name, String text) throws Exception
    {
        // Returns the path as a string, ready to pass as an option value.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void copyAndDuplicateBrowseAndKeepTheMqmd() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1", "Q2", "R1", "R2");
        Fixture.put("QM1", "Q1", "a", "b", "c");
        // -s 2 starts at the second message, so b and c are copied and counted as read, while Q1
        // keeps all three.
        assertTrue(run("Copy", "-a", a, "-p", "P1", "-q", "Q1", "-t", "Q2", "-s", "2").contains("Total messages read: 2"));
        assertEquals(List.of("a", "b", "c"), Fixture.bodies("QM1", "Q1"));
        assertEquals(List.of("b", "c"), Fixture.bodies("QM1", "Q2"));
        // The copy of b keeps the message id and put time of the original.
        MQMessage original = browse("Q1").get(1), copy = browse("Q2").get(0);
        assertArrayEquals(original.messageId, copy.messageId);
        assertEquals(original.putDateTime.getTimeInMillis(), copy.putDateTime.getTimeInMillis());

        // Duplicate from 2 copies only the messages it found there, not its own copies.
        run("Duplicate", "-a", a, "-p", "P1", "-q", "Q2", "-s", "2");
        // Q2 held b, c; starting at 2 reaches c alone, and one copy of it is appended.
        assertEquals(List.of("b", "c", "c"), Fixture.bodies("QM1", "Q2"));
        // A copy of higher priority than the rest is not browsed and copied again.
        run("Insert", "-a", a, "-p", "P1", "-q", "Q1", "-t", "p", "-i", file("p5.ini", "[MQMD]\nPriority=5\n"));
        // Q1 held p, a, b, c, with p first by priority. Each is copied once: the new p goes next
        // to the old one, and a, b, c go to the end.
        run("Duplicate", "-a", a, "-p", "P1", "-q", "Q1");
        assertEquals(List.of("p", "p", "a", "b", "c", "a", "b", "c"), Fixture.bodies("QM1", "Q1"));

        // -L puts the data after an RFH2 or RFH header, once.
        run("Insert", "-a", a, "-p", "P1", "-q", "R1", "-t", "body2", "-R", "-r", "<usr><k>v</k></usr>");
        run("Insert", "-a", a, "-p", "P1", "-q", "R1", "-t", "body1", "-P", "-r", "k v");
        run("Copy", "-a", a, "-p", "P1", "-q", "R1", "-t", "R2", "-L");
        assertEquals(List.of("body2", "body1"), Fixture.bodies("QM1", "R2"));
        // After -L the copy carries no header, so its format is MQSTR.
        assertEquals(MQConstants.MQFMT_STRING, browse("R2").get(0).format);
    }

    @Test
    void copyEndsWhenTheGetFails() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1", "Q2");
        Fixture.put("QM1", "Q1", "a");
        // Q1's properties are rewritten after a was put, so the gets fail while the message is
        // there.
        file("qmgrs/QM1/queues/Q1.properties", "GET=DISABLED\n");
        // The preemptive 20-second limit fails the test if Copy keeps retrying the failing get
        // instead of ending.
        String log = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("Copy", "-a", a, "-p", "P1", "-q", "Q1", "-t", "Q2"));
        assertTrue(log.contains("Total messages read: 0"));
    }

    @Test
    void insertPutsLinesFilesAndTextWithTheIniMqmd() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1");
        // Each field is checked on the browsed message below; the names and CorrelId come back
        // padded, hence the trims.
        String ini = file("mqmd.ini", "[MQMD]\nFormat=MQSTR\nPriority=7\nPutApplName=MyApp\nUserId=tester\nCorrelId=C1\n");
        // -1 puts each line of the file as its own message, so two lines give 2 written.
        String log = run("Insert", "-a", a, "-p", "P1", "-q", "Q1", "-f", file("lines.in", "one\ntwo\n"), "-1", "-i", ini);
        assertTrue(log.contains("Total messages written: 2"));
        MQMessage m = browse("Q1").get(1);
        assertEquals(7, m.priority);
        assertEquals("MyApp", m.putApplicationName.trim());
        assertEquals("tester", m.userId.trim());
        assertEquals("C1", new String(m.correlationId).trim());
        assertEquals(MQConstants.MQFMT_STRING, m.format);
        // the ini names no characterset: the message takes the queue manager's, which -C converts from
        run("Export", "-a", a, "-p", "P1", "-q", "Q1", "-f", dir + "/c.out", "-1", "-C", "-c", "1");
        assertEquals("one", Files.readString(dir.resolve("c.out")));

        file("x.txt", "X");
        file("y.txt.txt", "Y");
        file("z.dat", "Z");
        // The mask takes x.txt and y.txt.txt but not z.dat; the files come before the -t text, as
        // the expected order shows.
        run("Insert", "-a", a, "-p", "P1", "-q", "Q1", "-f", dir + "/*.txt", "-t", "T");
        assertEquals(List.of("one", "two", "X", "Y", "T"), Fixture.bodies("QM1", "Q1"));
    }

    @Test
    void exportWritesBodiesToFilesAndLeavesTheQueue() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1");
        Fixture.put("QM1", "Q1", "one", "two");
        // three is put with an RFH2 header, which shapes the last check of this test.
        run("Insert", "-a", a, "-p", "P1", "-q", "Q1", "-t", "three", "-R");
        // The export must replace this longer text entirely, not write over its start.
        String one = file("all.txt", "an older and longer content");
        // -1 puts all three bodies in one file, with the -t text after each.
        assertTrue(run("Export", "-a", a, "-p", "P1", "-q", "Q1", "-f", one, "-1", "-X", "-t", "|").contains("Total messages read: 3"));
        assertEquals("one|two|three|", Files.readString(Path.of(one)));
        // -s 2 -c 1 exports only the second message, into a file named with _0001 before the
        // extension.
        run("Export", "-a", a, "-p", "P1", "-q", "Q1", "-f", dir + "/m.txt", "-s", "2", "-c", "1");
        assertEquals("two", Files.readString(dir.resolve("m_0001.txt")));
        assertFalse(new File(dir + "/m_0002.txt").exists());
        // Without -D the export only browses, so Q1 still holds three.
        assertEquals(3, Fixture.bodies("QM1", "Q1").size());

        // -D removes a message only once its file is written
        assertTrue(run("Export", "-a", a, "-p", "P1", "-q", "Q1", "-f", dir + "/nodir/z.txt", "-D").contains("Total messages read: 0"));
        assertEquals(3, Fixture.bodies("QM1", "Q1").size());
        // With -D the second message is written to d_0001.txt and only then removed.
        run("Export", "-a", a, "-p", "P1", "-q", "Q1", "-f", dir + "/d.txt", "-D", "-s", "2", "-c", "1");
        assertEquals("two", Files.readString(dir.resolve("d_0001.txt")));
        List<String> left = Fixture.bodies("QM1", "Q1");
        // The RFH2 header still precedes three's text, so only its end is compared.
        assertTrue(left.size() == 2 && left.get(0).equals("one") && left.get(1).endsWith("three"));
    }

    @Test
    void findCountsTheMatchingMessages() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1");
        Fixture.put("QM1", "Q1", "apple pie", "Apple", "pear", "apple");
        // Matching is case-sensitive by default: 'apple pie' and 'apple' match, while 'Apple' and
        // 'pear' do not. The found line comes just before the browsed total.
        assertTrue(run("Find", "-a", a, "-p", "P1", "-q", "Q1", "-t", "apple").contains("found: 2\nFind : Total messages browsed: 4"));
        // -I ignores case and adds 'Apple'.
        assertTrue(run("Find", "-a", a, "-p", "P1", "-q", "Q1", "-t", "apple", "-I").contains("found: 3"));
        // -s 2 -c 2 browses 'Apple' and 'pear', neither of which contains 'apple', yet 2 are
        // found: under -X the messages that do not match are counted.
        assertTrue(run("Find", "-a", a, "-p", "P1", "-q", "Q1", "-t", "apple", "-X", "-s", "2", "-c", "2").contains("found: 2\nFind : Total messages browsed: 2"));
        // Find only browses, so all four messages stay.
        assertEquals(4, Fixture.bodies("QM1", "Q1").size());
    }

    @Test
    void restorePutsBackTheStoredMessagesOfVeqAndMqsdbFiles() throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1", "Q1", "Q2", "Q3");
        // The ini gives both messages PutApplName MyApp and priority 3, which the restored copies
        // must keep.
        run("Insert", "-a", a, "-p", "P1", "-q", "Q1", "-f", file("in.txt", "one\ntwo\n"), "-1", "-i", file("m.ini", "[MQMD]\nPutApplName=MyApp\nPriority=3\n"));
        String veq = dir + "/b.veq", mqsdb = dir + "/b.mqsdb";
        // The header must be written before any message is added, and close finishes the archive
        // before Restore reads it.
        ArchiveReader archive = new ArchiveReader(mqsdb, "test");
        archive.writeHeader();
        for (MQMessage m : browse("Q1"))
        {
            // Each browsed message is read from its start, and the same bytes and descriptor go to
            // both stores.
            byte[] data = new byte[m.getMessageLength()];
            m.readFully(data);
            new MessageFileStore().appendMessage(veq, data, new MessageDescriptor2(m));
            archive.addMessage(data, new MessageDescriptor2(m));
        }
        archive.close();
        // The .veq file must pass as a valid store before Restore is tried on it.
        assertTrue(new MessageFileStore().isValid(veq));

        assertTrue(run("Restore", "-a", a, "-p", "P1", "-q", "Q2", "-f", veq).contains("Total messages written: 2"));
        run("Restore", "-a", a, "-p", "P1", "-q", "Q3", "-f", mqsdb);
        for (String q : new String[] { "Q2", "Q3" })
        {
            assertEquals(List.of("one", "two"), Fixture.bodies("QM1", q));
            // Compares the second message of the source with that of each restored queue.
            MQMessage stored = browse("Q1").get(1), restored = browse(q).get(1);
            assertArrayEquals(stored.messageId, restored.messageId);
            assertEquals(stored.putApplicationName, restored.putApplicationName);
            assertEquals(3, restored.priority);
        }
        // a file that is not a store restores nothing
        assertTrue(run("Restore", "-a", a, "-p", "P1", "-q", "Q2", "-f", file("x.veq", "this is not a message store")).contains("valid header"));
    }

    @Test
    void rulesTheCommandsRestOn() throws Exception
    {
        // context flags of the ini: identity fields alone, or origin fields
        MqmdIni ini = new MqmdIni();
        // An ini with only UserId sets identity fields but no origin fields.
        ini.loadValues2("test", file("id.ini", "[MQMD]\nUserId=u1\n"));
        assertTrue(ini.hasIdentifiers() && !ini.hasApplicationFields());
        // With empty arguments the built message is a datagram with a blank reply-to queue.
        MQMessage m = ini.buildMessage("", "");
        assertEquals(MQConstants.MQMT_DATAGRAM, m.messageType);
        assertEquals("", m.replyToQueueName);
        // A second load replaces the first file's values, so UserId no longer counts.
        ini.loadValues2("test", file("app.ini", "[MQMD]\nApplOriginData=O\n"));
        assertTrue(ini.hasApplicationFields() && !ini.hasIdentifiers());

        // the RFH2 StrucLength covers the 36-byte fixed part and the folders; no usr folder is fine
        MQMessage rfh2 = RfhMessageFactory.newRfh2JmsMessage(null, "data".getBytes(), MQConstants.MQFMT_RF_HEADER_2, "Q", null);
        // Skips the 4-byte StrucId and the 4-byte Version to reach StrucLength.
        rfh2.seek(8);
        // The message is the header followed by the 4 bytes of 'data', so StrucLength equals the
        // total length minus 4.
        assertEquals(rfh2.getMessageLength() - 4, rfh2.readInt());

        // "*" takes the last occurrence where the name must end
        File d = dir.toFile();
        // '*' takes 'a.txt', so the name ends at the last '.txt'.
        assertTrue(new WildcardFileFilter("*.txt").accept(d, "a.txt.txt"));
        // '*' takes 'sg1', leaving the final '1' to match.
        assertTrue(new WildcardFileFilter("m*1").accept(d, "msg11"));
        // 'A' matches 'a', so letters compare without regard to case.
        assertTrue(new WildcardFileFilter("A*c").accept(d, "abxc"));
        // '.txt' must end the name, and the trailing '.dat' makes it fail.
        assertFalse(new WildcardFileFilter("*.txt").accept(d, "a.txt.dat"));
    }
}
