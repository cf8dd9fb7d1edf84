/*
 * Runs the publish and subscribe commands through MQBT.dispatch against a fixture queue manager
 * and checks what the subscriber prints. withSubscriber starts the subscriber command on a
 * background thread and points System.out at a buffer. It waits until the subscription is recorded
 * on disk, then runs the publishing job and joins the thread. Tests strip the numbered separator
 * lines from the captured text and compare only the message data blocks.
 */
package com.calvovia.mqbt.cli.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A subscriber command runs in a thread on Sports/#, while the publishing commands run beside it.
 */
class PubSubCommandsTest
{
    /**
     * The subscriber output is compared line by line with the platform separator, while "\n"
     * inside a published file stays part of the message data.
     */
    private static final String NL = System.lineSeparator();

    @Test
    void publishReachesMatchingSubscriberAndTopicListShowsIt(@TempDir Path dir) throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1");
        Path file = Files.writeString(dir.resolve("in.txt"), "line one\nline two\n");
        Path list = dir.resolve("topics.txt");
        // The count of 4 matches the four publications the assertion expects: one text, two single
        // lines and one whole file. The subscriber can then finish before the join times out.
        String out = withSubscriber(dir, new String[] { "Subscribe", "-a", a, "-p", "P1", "-T", "Sports/#", "-c", "4" }, () -> {
            // TopicList runs before any publication and writes its rows for the Sports/# mask to
            // the list file, which is read after the subscriber ends.
            MQBT.dispatch(new String[] { "TopicList", "-a", a, "-p", "P1", "-k", "Sports/#", "-f", list.toString() });
            publish(a, "Sports/Football", "-t", "goal scored");
            publish(a, "News", "-t", "news item");
            publish(a, "Sports/Football", "-f", file.toString(), "-1");
            publish(a, "Sports/Football", "-f", file.toString());
        });
        // The News publication does not arrive; the file with -1 arrives line by line.
        String data = "Message Data:" + NL;
        // The regex removes every dashed "Message # n" line, leaving only "Message Data:" blocks.
        // For the whole-file publication, the embedded "\n" characters come before the final NL.
        assertEquals(data + "goal scored" + NL + data + "line one" + NL + data + "line two" + NL + data + "line one\nline two\n" + NL,
            out.replaceAll("-+ Message # \\d+ -+" + NL, ""));

        // Trimming first keeps leading or trailing blanks from producing empty first or last
        // columns after the whitespace split.
        String[] cols = Files.readString(list).trim().split("\\s+");
        assertTrue(cols[0].startsWith("Sports"));
        assertEquals("1", cols[cols.length - 1]);
    }

    @Test
    void publishServerPutsEachMessageToSubscribeServer(@TempDir Path dir) throws Throwable
    {
        String a = Fixture.queueManager(dir, "QM1");
        String out = withSubscriber(dir, new String[] { "SubscribeServer", "-a", a, "-p", "P1", "-T", "Sports/#", "-n", "3" }, () ->
            MQBT.dispatch(new String[] { "PublishServer", "-a", a, "-p", "P1", "-T", "Sports/Golf", "-t", "putt", "-n", "3", "-d", "10" }));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one equals the number
        // of occurrences. For example, "X" split on "X" gives two empty pieces, which counts as 1.
        assertEquals(3, out.split("Message Data:" + NL + "putt" + NL, -1).length - 1);
    }

    private static void publish(String a, String topic, String... source) throws Throwable
    {
        String[] args = { "Publish", "-a", a, "-p", "P1", "-T", topic };
        // copyOf pads the fixed seven arguments with nulls up to the full length, and arraycopy
        // overwrites that tail with the source arguments. For example, "-t", "goal scored" gives 7
        // + 2 = 9 entries.
        String[] all = java.util.Arrays.copyOf(args, args.length + source.length);
        System.arraycopy(source, 0, all, args.length, source.length);
        MQBT.dispatch(all);
    }

    /**
     * Lets the job lambda throw any Throwable, which Runnable would not allow, so withSubscriber
     * can pass failures straight up.
     */
    interface Job
    {
        void run() throws Throwable;
    }

    /**
     * Runs the subscriber command in a thread, waits for its subscription, runs the job and
     * returns what the subscriber printed.
     */
    private static String withSubscriber(Path dir, String[] subscriber, Job job) throws Throwable
    {
        Logger.getLogger(MQBT.class);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A one-element array is used because the lambda may only capture effectively final
        // locals. The subscriber's failure is stored here and rethrown on the test thread after
        // the join.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try
            {
                MQBT.dispatch(subscriber);
            }
            catch (Throwable t)
            {
                failure[0] = t;
            }
        });
        // Swapped before the thread starts so every subscriber print lands in the buffer.
        // System.out is global, so anything else printing during the job is captured too.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            thread.start();
            // Polls up to 100 times at 100 ms, about 10 seconds, until the subs directory has an
            // entry. list() returns null while the directory does not exist yet. The job then runs
            // only after the subscription is recorded.
            File subs = dir.resolve("qmgrs/QM1/state/subs").toFile();
            for (int i = 0; i < 100 && (subs.list() == null || subs.list().length == 0); i++)
            {
                Thread.sleep(100);
            }
            job.run();
            // Waits at most 60 seconds; the buffer is read whether or not the thread has ended.
            thread.join(60000);
        }
        finally
        {
            // Restored in finally so a failing job does not leave later tests printing into the
            // buffer.
            System.setOut(stdout);
        }
        if (failure[0] != null)
        {
            throw failure[0];
        }
        return buffer.toString();
    }
}
