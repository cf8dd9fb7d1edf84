/*
 * Runs the QList command end to end on a queue manager built by Fixture and compares the file it
 * writes with rows formatted by row. The test covers the column flags and an open input handle
 * counted in the figures. It also covers how the type filter, the name mask and -S for SYSTEM
 * queues choose the rows, and the case where nothing matches.
 */
package com.calvovia.mqbt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QListCommandTest
{
    static String list(String profiles, Path out, String... options) throws Throwable
    {
        // Deleting first means a null result shows that this run wrote no file, not that an
        // earlier run's output was read.
        Files.deleteIfExists(out);
        // The fixed arguments choose the profile and the output file; options adds the filters and
        // columns.
        assertTrue(MQBT.dispatch(Stream.concat(Stream.of("QList", "-a", profiles, "-p", "P1", "-f", out.toString()), Stream.of(options)).toArray(String[]::new)));
        return Files.exists(out) ? Files.readString(out) : null;
    }

    static String row(String name, String type, String depth, String in, String out)
    {
        // Name padded to 50 and type to 10, both left-aligned; depth and the two counts are
        // right-aligned in 7, 5 and 5, and each row ends with the platform line separator.
        return String.format("%-50s%-10s%7s%5s%5s%n", name, type, depth, in, out);
    }

    @Test
    void listsTheMatchingQueuesWithTheirFigures(@TempDir Path dir) throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QML", "APP.IN", "APP.OUT", "OTHER.Q");
        Path queues = dir.resolve("qmgrs/QML/queues");
        // The alias and remote definitions sit as properties files beside the fixture's queues,
        // and QList lists them as ALIAS and REMOTE.
        Files.writeString(queues.resolve("APP.ALIAS.properties"), "TYPE=ALIAS\nTARGET=APP.IN\n");
        Files.writeString(queues.resolve("APP.REMOTE.properties"), "TYPE=REMOTE\nRNAME=X\nRQMNAME=QM2\nXMITQ=APP.OUT\n");
        Fixture.put("QML", "APP.IN", "one", "two");
        Path out = dir.resolve("list.txt");

        MQQueueManager qm = new MQQueueManager("QML");
        // APP.IN stays open for shared input while QList runs, which makes its input count 1; it
        // is closed only after the list is taken.
        MQQueue reader = qm.accessQueue("APP.IN", MQConstants.MQOO_INPUT_SHARED, null, null, null);
        String listed = list(profiles, out, "-k", "APP*", "-D", "-T", "-I", "-O");
        reader.close();
        qm.disconnect();
        // Only the local queues carry figures: APP.IN shows its 2 messages and the open reader,
        // and OTHER.Q fails the APP* mask.
        assertEquals(row("APP.ALIAS", "ALIAS", "", "", "") + row("APP.IN", "LOCAL", "2", "1", "0") + row("APP.OUT", "LOCAL", "0", "0", "0")
                     + row("APP.REMOTE", "REMOTE", "", "", ""), listed);

        // the type and the mask choose the queues; SYSTEM queues only with -S; none found writes nothing
        assertEquals(String.format("%-50s%n%-50s%n", "APP.IN", "APP.OUT"), list(profiles, out, "-t", "l", "-k", "APP*"));
        // The null comes from the deletion in list: no file was written, rather than an empty one.
        assertEquals(null, list(profiles, out, "-t", "l", "-k", "SYSTEM.DEF*"));
        // Without column flags each row is only the name padded to 50.
        assertEquals(String.format("%-50s%n", "SYSTEM.DEFAULT.LOCAL.QUEUE"), list(profiles, out, "-t", "l", "-k", "SYSTEM.DEF*", "-S"));
    }
}
