package com.calvovia.mqbt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QListCommandTest
{
    static String row(String name, String type, String depth, String in, String out)
    {
        return String.format("%-50s%-10s%7s%5s%5s%n", name, type, depth, in, out);
    }

    @Test
    void listsTheMatchingQueuesWithTheirFigures(@TempDir Path dir) throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QML", "APP.IN", "APP.OUT", "OTHER.Q");
        Path queues = dir.resolve("qmgrs/QML/queues");
        Files.writeString(queues.resolve("APP.ALIAS.properties"), "TYPE=ALIAS\nTARGET=APP.IN\n");
        Files.writeString(queues.resolve("APP.REMOTE.properties"), "TYPE=REMOTE\nRNAME=X\nRQMNAME=QM2\nXMITQ=APP.OUT\n");
        Fixture.put("QML", "APP.IN", "one", "two");
        String out = dir.resolve("list.txt").toString();
        Files.writeString(Path.of(out), "x".repeat(2000));

        MQQueueManager qm = new MQQueueManager("QML");
        MQQueue reader = qm.accessQueue("APP.IN", MQConstants.MQOO_INPUT_SHARED, null, null, null);
        try
        {
            assertTrue(MQBT.dispatch(new String[] { "QList", "-a", profiles, "-p", "P1", "-k", "APP*", "-D", "-T", "-I", "-O", "-f", out }));
        }
        finally
        {
            reader.close();
            qm.disconnect();
        }
        assertEquals(row("APP.ALIAS", "ALIAS", "", "", "") + row("APP.IN", "LOCAL", "2", "1", "0") + row("APP.OUT", "LOCAL", "0", "0", "0")
                     + row("APP.REMOTE", "REMOTE", "", "", ""), Files.readString(Path.of(out)));

    }

    @Test
    void typeMaskAndSystemChooseTheQueues(@TempDir Path dir) throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QMF", "APP.IN", "APP.OUT", "OTHER.Q");
        Files.writeString(dir.resolve("qmgrs/QMF/queues/APP.ALIAS.properties"), "TYPE=ALIAS\nTARGET=APP.IN\n");
        Path out = dir.resolve("list.txt");
        MQBT.dispatch(new String[] { "QList", "-a", profiles, "-p", "P1", "-t", "l", "-k", "APP*", "-f", out.toString() });
        assertEquals(String.format("%-50s%n%-50s%n", "APP.IN", "APP.OUT"), Files.readString(out));

        Files.delete(out);
        MQBT.dispatch(new String[] { "QList", "-a", profiles, "-p", "P1", "-t", "l", "-k", "SYSTEM.DEF*", "-f", out.toString() });
        assertFalse(Files.exists(out));
        MQBT.dispatch(new String[] { "QList", "-a", profiles, "-p", "P1", "-t", "l", "-k", "SYSTEM.DEF*", "-S", "-f", out.toString() });
        assertEquals(String.format("%-50s%n", "SYSTEM.DEFAULT.LOCAL.QUEUE"), Files.readString(out));
    }
}
