/*
 * Tests CheckUpRules, which checks queue, channel and process definitions and writes one line per
 * finding to MQBT_CheckUp_Report.txt in the working directory. Each test builds specs in memory,
 * or writes definition files for a full CheckUp run. It lets report run the rules, then compares
 * only the leading object that objects cuts from each line. The expected lists fix which objects
 * are reported, how often, and the order the report lists them in. Every run uses the same report
 * path, so report deletes the file and its .bk copy after each run.
 */
package com.calvovia.mqbt.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.spec.ChannelInfo;
import com.calvovia.mqbt.spec.EntrySpec;
import com.calvovia.mqbt.spec.OptionSpec;
import com.calvovia.mqbt.spec.ProcessInfo;
import com.calvovia.mqbt.spec.QueueSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CheckUpRulesTest
{
    /**
     * Queue manager QM1 with dead-letter queue DLQ; its 4194304 limit is the one that
     * ADM.SVRCONN's 8388608 exceeds in the channel test.
     */
    private static final EntrySpec QMGR = new EntrySpec("QM1", "DLQ", "", 4194304, "");

    /** A local queue: USAGE, TRIGGER, TRIGDATA, INITQ, PROCESS, BOQNAME, open input count. */
    static QueueSpec local(String name, int usage, int trigger, String trigData, String initq, String process, String boq, int ipprocs)
    {
        // Type 1 makes the queue local. The fourth and fifth arguments are the inhibit flags, set
        // to 1 in PI below and 0 here. The length limit equals QMGR's 4194304.
        return new QueueSpec(name, 1, ipprocs, 0, 0, usage, 4194304, trigger, 1, 1, 0, trigData, initq, process, boq, 0);
    }

    /** Runs the rules in the working directory and returns the object of each finding. */
    static List<String> findings(QueueSpec[] locals, QueueSpec[] aliases, QueueSpec[] remotes, ChannelInfo[] channels, ProcessInfo[] processes) throws Throwable
    {
        // Every call leaves the fourth queue array and the options empty.
        return objects(report(() -> new CheckUpRules(locals, aliases, remotes, new QueueSpec[0], channels, new OptionSpec[0], processes, QMGR, "T")));
    }

    static List<String> objects(List<String> findings)
    {
        // Keeps an optional first word, then the first token holding '=', so 'Alias Queue=A3 has
        // ...' becomes 'Alias Queue=A3' and 'Channel=TO.NQ ...' becomes 'Channel=TO.NQ'; a line
        // with no match is left whole.
        return findings.stream().map(l -> l.replaceAll("^((\\w+ )?\\S+?=\\S+).*", "$1")).toList();
    }

    /** The findings of the report that run writes in the working directory. */
    static List<String> report(Executable run) throws Throwable
    {
        // A relative path, so the report lands in the working directory that all tests share.
        Path report = Path.of("MQBT_CheckUp_Report.txt");
        try
        {
            // run must leave the report behind; if it does not, readAllLines throws and the test
            // fails.
            run.execute();
            List<String> lines = Files.readAllLines(report);
            // The first line is a heading and the second a rule of 70 dashes, so findings start at
            // index 2 and an empty list means no finding.
            assertEquals("-".repeat(70), lines.get(1));
            return lines.subList(2, lines.size());
        }
        finally
        {
            // Runs even when run or an assertion fails, so a stale report or its .bk copy cannot
            // feed the next test.
            Files.deleteIfExists(report);
            Files.deleteIfExists(Path.of(report + ".bk"));
        }
    }

    @Test
    void checkUpNamesTheDefinedObjectsThatBreakARule(@TempDir Path dir) throws Throwable
    {
        // The returned profile file is what -a gets; the fixture also creates APP.IN, which the
        // namelist NL names.
        String profiles = Fixture.queueManager(dir, "QMC", "APP.IN");
        Path qm = dir.resolve("qmgrs/QMC");
        // Each entry is a path under the queue manager's directory, an '=' and the properties
        // text, adding an alias, a transmission queue, two channels, two processes and a namelist
        // for CheckUp to read.
        for (String def : new String[] { "queues/BAD.ALIAS=TYPE=ALIAS\nTARGET=NO.Q", "queues/XQ=USAGE=XMITQ", "channels/TO.QM2=CHLTYPE=SDR\nXMITQ=XQ", "channels/OPEN.SVRCONN=CHLTYPE=SVRCONN",
                                         "processes/PROC.WIN=APPLTYPE=11\nAPPLICID=/app.exe", "processes/PROC.UNIX=APPLTYPE=UNIX\nAPPLICID=/app\nENVRDATA=&",
                                         "namelists/NL=NAMES=APP.IN" })
        {
            // Splits at the first '=' only, so 'queues/XQ=USAGE=XMITQ' gives the path queues/XQ
            // and the body USAGE=XMITQ.
            String[] nameBody = def.split("=", 2);
            // Creates each file's parent directory, such as channels or processes, before the
            // write.
            Files.createDirectories(qm.resolve(nameBody[0]).getParent());
            Files.writeString(qm.resolve(nameBody[0] + ".properties"), nameBody[1]);
        }
        // TO.QM2 passes because XQ has USAGE=XMITQ, PROC.UNIX passes with '&' in ENVRDATA, and NL
        // brings no finding. PROC.WIN, with APPLTYPE 11 and '/app.exe', is reported twice, like
        // P.WIN below. The channel comes first, then the queue, then the processes.
        assertEquals(List.of("Channel=OPEN.SVRCONN", "Alias Queue=BAD.ALIAS", "Process=PROC.WIN", "Process=PROC.WIN"),
                     objects(report(() -> MQBT.dispatch(new String[] { "CheckUp", "-a", profiles, "-p", "P1" }))));
    }

    @Test
    void channelsNeedAUsableXmitqAndSvrconnsASafeUser() throws Throwable
    {
        QueueSpec[] locals = { local("XQ", 1, 0, "", "", "", "", 0), local("NQ", 0, 0, "", "", "", "", 0) };
        // Senders (type 1) need a defined XMITQ with USAGE 1: TO.QM2 passes, TO.NQ (USAGE 0) and
        // TO.NONE (undefined) fail, and SYSTEM.DEF.SENDER with a blank XMITQ is not reported.
        // Among server connections (type 7), APP.SVRCONN with user app and TLS passes, while
        // OPEN.SVRCONN, with blanks and a null user, is reported once.
        ChannelInfo[] channels = { new ChannelInfo("TO.QM2", "XQ", "", "", 1, 0, ""), new ChannelInfo("TO.NQ", "NQ", "", "", 1, 0, ""),
                                   new ChannelInfo("TO.NONE", "NONE", "", "", 1, 0, ""), new ChannelInfo("SYSTEM.DEF.SENDER", "", "", "", 1, 0, ""),
                                   new ChannelInfo("APP.SVRCONN", "", "app", "", 7, 0, "TLS"), new ChannelInfo("OPEN.SVRCONN", " ", null, " ", 7, 0, " "),
                                   new ChannelInfo("ADM.SVRCONN", "", "mqm", "", 7, 8388608, "TLS") };
        // ADM.SVRCONN: user mqm, then longer than the queue manager's and the dead-letter queue's limit
        assertEquals(List.of("Channel=TO.NQ", "Channel=TO.NONE", "Channel=OPEN.SVRCONN", "Channel=ADM.SVRCONN", "Channel=ADM.SVRCONN", "Channel=ADM.SVRCONN"),
                     findings(locals, new QueueSpec[0], new QueueSpec[0], channels, new ProcessInfo[0]));
    }

    @Test
    void queuesMustReferToDefinedQueuesAndInhibitionIsReportedOnce() throws Throwable
    {
        // L1's backout queue BO.MISSING is undefined, while L2's names alias A1, which counts as
        // defined. XQ (USAGE 1) serves R1, and NQ (USAGE 0) makes R3 fail.
        QueueSpec[] locals = { local("L1", 0, 0, "", "", "", "BO.MISSING", 0), local("L2", 0, 0, "", "", "", "A1", 0), local("XQ", 1, 0, "", "", "", "", 0),
                               local("NQ", 0, 0, "", "", "", "", 0), new QueueSpec("PI", 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, "", "", "", "", 0) };
        // A1 targets a local and A2 a remote, both accepted; A3 names nothing and A4 is blank. The
        // SYSTEM default alias is blank too but is not reported.
        QueueSpec[] aliases = { new QueueSpec("A1", 3, "L1", 0, 0), new QueueSpec("A2", 3, "R1", 0, 0), new QueueSpec("A3", 3, "NOPE", 0, 0),
                                new QueueSpec("A4", 3, "", 0, 0), new QueueSpec("SYSTEM.DEFAULT.ALIAS.QUEUE", 3, "", 0, 0) };
        // The fields are remote queue, queue manager and transmission queue. R1 is complete and R2
        // lacks the queue manager. R3's transmission queue has USAGE 0, R4's is undefined and R5's
        // is blank. The SYSTEM default remote is not reported.
        QueueSpec[] remotes = { new QueueSpec("R1", 6, "RQ", "QM2", "XQ", 0), new QueueSpec("R2", 6, "RQ", "", "XQ", 0), new QueueSpec("R3", 6, "RQ", "QM2", "NQ", 0),
                                new QueueSpec("R4", 6, "RQ", "QM2", "NOXQ", 0), new QueueSpec("R5", 6, "RQ", "QM2", "", 0),
                                new QueueSpec("SYSTEM.DEFAULT.REMOTE.QUEUE", 6, "", "", "", 0) };
        // PI: get and put inhibited
        assertEquals(List.of("Alias Queue=A3", "Alias Queue=A4", "Local Queue=L1", "Remote Queue=R2", "Remote Queue=R3", "Remote Queue=R4", "Remote Queue=R5",
                             "Queue=PI", "Queue=PI"),
                     findings(locals, aliases, remotes, new ChannelInfo[0], new ProcessInfo[0]));
    }

    @Test
    void processesMustStartInTheBackgroundWithThePlatformsSeparator() throws Throwable
    {
        // Arguments are name, APPLTYPE, APPLICID, ENVRDATA and a last field. Going by the
        // findings, 6 is checked as UNIX, and 9 and 11 as Windows. P.UNIX.OK passes with '&' in
        // ENVRDATA and P.WIN.OK with START. P.BLANK's blank APPLICID is one finding, and P.OTHER
        // with 2 gets none.
        ProcessInfo[] processes = { new ProcessInfo("P.BLANK", 6, " ", "", ""), new ProcessInfo("P.UNIX.OK", 6, "/bin/app", "&", ""),
                                    new ProcessInfo("P.UNIX", 6, "\\bin\\app &", "", ""), new ProcessInfo("P.WIN.OK", 11, "START c:\\app.exe", "", ""),
                                    new ProcessInfo("P.WIN", 9, "/app.exe", "", ""), new ProcessInfo("P.OTHER", 2, "x", "", "") };
        // P.UNIX: '&' in APPLICID, none in ENVRDATA, '\' separator; P.WIN: no START, '/' separator
        List<String> lines = report(() -> new CheckUpRules(null, null, null, null, null, null, processes, QMGR, "T"));
        assertEquals(List.of("Process=P.BLANK", "Process=P.UNIX", "Process=P.UNIX", "Process=P.UNIX", "Process=P.WIN", "Process=P.WIN"), objects(lines));
        // Indexes 3 and 5 hold the last finding of P.UNIX and of P.WIN, so the separator finding
        // comes after the others and quotes APPLICID in parentheses.
        assertTrue(lines.get(3).endsWith("(\\bin\\app &). Use '/' rather than '\\'.") && lines.get(5).endsWith("(/app.exe). Use '\\' rather than '/'."));
    }

    @Test
    void triggeredQueuesNeedAProcessOrChannelAndAMonitoredInitq() throws Throwable
    {
        // INIT.Q has one open input handle and counts as monitored, while INIT.IDLE has none.
        // T.OK, with a known process and a monitored INITQ, passes.
        QueueSpec[] locals = { local("INIT.Q", 0, 0, "", "", "", "", 1), local("INIT.IDLE", 0, 0, "", "", "", "", 0),
                               local("T.OK", 0, 1, "", "INIT.Q", "P.OK", "", 0), local("T.NOPROC", 0, 1, "", "INIT.IDLE", "", "", 0),
                               local("T.BAD", 0, 1, "", "NOPE", "P.NONE", "", 0), local("X.TRIG", 1, 1, "CH.NONE", "", "", "", 0),
                               local("X.PROC", 1, 1, "", "INIT.Q", "P.OK", "", 0), local("OFF", 0, 0, "", "INIT.Q", "P.OK", "", 0) };
        // X.PROC passes with P.OK, whose last field names TO.QM2, the channel that has X.PROC as
        // its XMITQ.
        ChannelInfo[] channels = { new ChannelInfo("TO.QM2", "X.PROC", "", "", 1, 0, "") };
        // Each reported queue appears twice, in the order of locals. OFF is reported although its
        // TRIGGER is 0.
        ProcessInfo[] processes = { new ProcessInfo("P.OK", 6, "/bin/app", "&", "TO.QM2") };
        // T.NOPROC: no process, idle INITQ; T.BAD: unknown process and INITQ; X.TRIG: no INITQ, unknown channel; OFF: process and INITQ set
        assertEquals(List.of("Queue=T.NOPROC", "Queue=T.NOPROC", "Queue=T.BAD", "Queue=T.BAD", "Queue=X.TRIG", "Queue=X.TRIG", "Queue=OFF", "Queue=OFF"),
                     findings(locals, new QueueSpec[0], new QueueSpec[0], channels, processes));
    }
}
