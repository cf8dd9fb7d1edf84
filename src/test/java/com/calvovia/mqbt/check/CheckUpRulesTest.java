package com.calvovia.mqbt.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvovia.mqbt.spec.ChannelInfo;
import com.calvovia.mqbt.spec.EntrySpec;
import com.calvovia.mqbt.spec.OptionSpec;
import com.calvovia.mqbt.spec.ProcessInfo;
import com.calvovia.mqbt.spec.QueueSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class CheckUpRulesTest
{
    private static final EntrySpec QMGR = new EntrySpec("QM1", "DLQ", "", 4194304, "");

    /** A local queue: USAGE, TRIGGER, TRIGDATA, INITQ, PROCESS, BOQNAME, open input count. */
    static QueueSpec local(String name, int usage, int trigger, String trigData, String initq, String process, String boq, int ipprocs)
    {
        return new QueueSpec(name, 1, ipprocs, 0, 0, usage, 4194304, trigger, 1, 1, 0, trigData, initq, process, boq, 0);
    }

    /** Runs the rules in the working directory and returns the report's findings. */
    static List<String> findings(QueueSpec[] locals, QueueSpec[] aliases, QueueSpec[] remotes, ChannelInfo[] channels, ProcessInfo[] processes) throws Exception
    {
        Path report = Path.of("MQBT_CheckUp_Report.txt");
        try
        {
            new CheckUpRules(locals, aliases, remotes, new QueueSpec[0], channels, new OptionSpec[0], processes, QMGR, "T");
            List<String> lines = Files.readAllLines(report);
            assertEquals("-".repeat(70), lines.get(1));
            return lines.subList(2, lines.size());
        }
        finally
        {
            Files.deleteIfExists(report);
            Files.deleteIfExists(Path.of(report + ".bk"));
        }
    }

    @Test
    void channelsNeedAUsableXmitqAndSvrconnsASafeUser() throws Exception
    {
        QueueSpec[] locals = { local("XQ", 1, 0, "", "", "", "", 0), local("NQ", 0, 0, "", "", "", "", 0), local("DLQ", 0, 0, "", "", "", "", 0) };
        ChannelInfo[] channels = { new ChannelInfo("TO.QM2", "XQ", "", "", 1, 4194304, ""), new ChannelInfo("TO.NQ", "NQ", "", "", 1, 4194304, ""),
                                   new ChannelInfo("TO.NONE", "NONE", "", "", 1, 4194304, ""), new ChannelInfo("SYSTEM.DEF.SENDER", "", "", "", 1, 4194304, ""),
                                   new ChannelInfo("APP.SVRCONN", "", "app", "", 7, 4194304, "TLS"), new ChannelInfo("OPEN.SVRCONN", " ", null, " ", 7, 4194304, " "),
                                   new ChannelInfo("ADM.SVRCONN", "", "mqm", "", 7, 8388608, "TLS") };
        assertEquals(List.of("Channel=TO.NQ XMITQ=NQ has incorrect USAGE value.",
                             "Channel=TO.NONE does NOT have a valid transmission queue (XMITQ).",
                             "Channel=OPEN.SVRCONN has a blank MCAUSER and no security exit or SSLCipher. This is a security risk.",
                             "Channel=ADM.SVRCONN contains a UserID of 'mqm'. This is a security risk.",
                             "Channel=ADM.SVRCONN channel maximum message length (8388608) is larger than Queue Manager's maximum message length (4194304)",
                             "Channel=ADM.SVRCONN channel maximum message length (8388608) is larger than Dead Letter Queue's (DLQ) maximum message length (4194304)"),
                     findings(locals, new QueueSpec[0], new QueueSpec[0], channels, new ProcessInfo[0]));
    }

    @Test
    void queuesMustReferToDefinedQueuesAndInhibitionIsReportedOnce() throws Exception
    {
        QueueSpec[] locals = { local("L1", 0, 0, "", "", "", "BO.MISSING", 0), local("L2", 0, 0, "", "", "", "A1", 0), local("XQ", 1, 0, "", "", "", "", 0),
                               local("NQ", 0, 0, "", "", "", "", 0), new QueueSpec("PI", 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, "", "", "", "", 0) };
        QueueSpec[] aliases = { new QueueSpec("A1", 3, "L1", 0, 0), new QueueSpec("A2", 3, "R1", 0, 0), new QueueSpec("A3", 3, "NOPE", 0, 0),
                                new QueueSpec("A4", 3, "", 0, 0), new QueueSpec("SYSTEM.DEFAULT.ALIAS.QUEUE", 3, "", 0, 0) };
        QueueSpec[] remotes = { new QueueSpec("R1", 6, "RQ", "QM2", "XQ", 0), new QueueSpec("R2", 6, "RQ", "", "XQ", 0), new QueueSpec("R3", 6, "RQ", "QM2", "NQ", 0),
                                new QueueSpec("R4", 6, "RQ", "QM2", "NOXQ", 0), new QueueSpec("R5", 6, "RQ", "QM2", "", 0),
                                new QueueSpec("SYSTEM.DEFAULT.REMOTE.QUEUE", 6, "", "", "", 0) };
        assertEquals(List.of("Alias Queue=A3 has an invalid / unknown BaseQueueName=NOPE",
                             "Alias Queue=A4 has a blank BaseQueueName.",
                             "Local Queue=L1 has an invalid / unknown BackoutQueueName=BO.MISSING",
                             "Remote Queue=R2 has a blank RQMNAME.",
                             "Remote Queue=R3 has an XmitQueueName=NQ with USAGE of Normal.",
                             "Remote Queue=R4 has an invalid / unknown XmitQueueName=NOXQ",
                             "Remote Queue=R5 has a blank XmitQueueName.",
                             "Queue=PI is Get Inhibited.",
                             "Queue=PI is Put Inhibited."),
                     findings(locals, aliases, remotes, new ChannelInfo[0], new ProcessInfo[0]));
    }

    @Test
    void processesMustStartInTheBackgroundWithThePlatformsSeparator() throws Exception
    {
        ProcessInfo[] processes = { new ProcessInfo("P.BLANK", 6, " ", "", ""), new ProcessInfo("P.UNIX.OK", 6, "/bin/app", "&", ""),
                                    new ProcessInfo("P.UNIX", 6, "\\bin\\app &", "", ""), new ProcessInfo("P.WIN.OK", 11, "START c:\\app.exe", "", ""),
                                    new ProcessInfo("P.WIN", 9, "/app.exe", "", ""), new ProcessInfo("P.OTHER", 2, "x", "", "") };
        assertEquals(List.of("Process=P.BLANK has a blank Application ID field.",
                             "Process=P.UNIX has the '&' in the Application ID field.  It is better to put the '&' in the Environment Data field to start the process in the background.",
                             "Process=P.UNIX does not have a '&' in the Environment Data field to start the process in the background.",
                             "Process=P.UNIX has the wrong path separator for Unix in the Application ID field (\\bin\\app &). Use '/' rather than '\\'.",
                             "Process=P.WIN does not have a START prefix in the Application ID field to start the process in the background.",
                             "Process=P.WIN has the wrong path separator for Windows in the Application ID field (/app.exe). Use '\\' rather than '/'."),
                     findings(new QueueSpec[0], new QueueSpec[0], new QueueSpec[0], new ChannelInfo[0], processes));
    }

    @Test
    void triggeredQueuesNeedAProcessOrChannelAndAMonitoredInitq() throws Exception
    {
        QueueSpec[] locals = { local("INIT.Q", 0, 0, "", "", "", "", 1), local("INIT.IDLE", 0, 0, "", "", "", "", 0),
                               local("T.OK", 0, 1, "", "INIT.Q", "P.OK", "", 0), local("T.NOPROC", 0, 1, "", "INIT.IDLE", "", "", 0),
                               local("T.BAD", 0, 1, "", "NOPE", "P.NONE", "", 0), local("X.TRIG", 1, 1, "CH.NONE", "", "", "", 0),
                               local("X.PROC", 1, 1, "", "INIT.Q", "P.OK", "", 0), local("OFF", 0, 0, "", "INIT.Q", "P.OK", "", 0) };
        ChannelInfo[] channels = { new ChannelInfo("TO.QM2", "X.PROC", "", "", 1, 0, "") };
        ProcessInfo[] processes = { new ProcessInfo("P.OK", 6, "/bin/app", "&", "TO.QM2") };
        assertEquals(List.of("Queue=T.NOPROC has triggering set on but has a blank Process.",
                             "Queue=T.NOPROC : INITQ=INIT.IDLE does not have a trigger monitor running against it.",
                             "Queue=T.BAD : Process=P.NONE is invalid / unknown.",
                             "Queue=T.BAD : INITQ=NOPE is invalid / unknown.",
                             "Queue=X.TRIG has USAGE(XMITQ) with triggering set on but INITQ is blank.",
                             "Queue=X.TRIG : TriggerData=CH.NONE is invalid / unknown channel name.",
                             "Queue=OFF has triggering set off but it has a Process defined (P.OK).",
                             "Queue=OFF has triggering set off but it has a INITQ defined (INIT.Q)."),
                     findings(locals, new QueueSpec[0], new QueueSpec[0], channels, processes));
    }
}
