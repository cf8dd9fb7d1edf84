/*
 * Unit checks for the mask rules of StarTopicFilter and for EventMessageFormatter's rendering of
 * PCF event messages. event builds an event message as a queue manager would; MonitorJobsTest
 * reuses it to fill the event queues. row feeds one message to a formatter and flattens the
 * resulting LogEntry into one comparable string, or returns null when no entry is produced.
 */
package com.calvovia.mqbt.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.event.format.EventMessageFormatter;
import com.calvovia.mqbt.header.LogEntry;
import com.calvovia.mqbt.util.StarTopicFilter;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class MonitorRulesTest
{
    @Test
    void maskGivesTheServerPatternAndRechecksEachName()
    {
        // A mask starting with "*" leaves nothing to narrow the server pattern, so the pattern is
        // "*" and each name is matched locally.
        StarTopicFilter suffix = new StarTopicFilter("*.XMITQ");
        assertEquals("*", suffix.getPattern());
        assertTrue(suffix.matches("QM2.XMITQ"));
        assertFalse(suffix.matches("APP.IN"));

        // The common prefix "APP" of both masks becomes "APP*". APP3.OUT would pass that pattern,
        // but it fails the local recheck against each mask.
        StarTopicFilter two = new StarTopicFilter("APP1.*;APP2.*");
        assertEquals("APP*", two.getPattern());
        assertTrue(two.matches("APP2.OUT"));
        assertFalse(two.matches("APP3.OUT"));
    }

    /** An event message as the queue manager puts it: MQCFH, then the parameters. */
    static MQMessage event(int command, int reason, boolean last, Object... idValue) throws Exception
    {
        // The final argument sets the PCF header's last-in-set flag. The formatter shows it as
        // Before Change when false and After Change when true.
        PCFMessage pcf = new PCFMessage(MQConstants.MQCFT_EVENT, command, 1, last);
        pcf.getHeader().setReason(reason);
        // Arguments come in id/value pairs; an odd count throws an index error. Each id must be an
        // Integer and each value a String or an Integer, or the cast fails.
        for (int i = 0; i < idValue.length; i += 2)
        {
            if (idValue[i + 1] instanceof String)
                pcf.addParameter((Integer) idValue[i], (String) idValue[i + 1]);
            else
                pcf.addParameter((Integer) idValue[i], (Integer) idValue[i + 1]);
        }
        MQMessage msg = new MQMessage();
        msg.format = MQConstants.MQFMT_EVENT;
        pcf.write(msg);
        // Rewinds after writing so the formatter reads from the PCF header rather than the end of
        // the data.
        msg.seek(0);
        // The fixed put time gives the stable date and time prefix that the first assertion
        // expects.
        msg.putDateTime = new GregorianCalendar(2024, 0, 2, 3, 4, 5);
        return msg;
    }

    static String row(EventMessageFormatter f, MQMessage msg) throws Exception
    {
        f.handleMessage(msg);
        LogEntry e = f.getEvent();
        return e == null ? null : e.getDate() + " " + e.getTime() + " " + e.getCategory() + " " + e.getSeverity()
            + " " + e.getSource() + " " + Arrays.deepToString(e.getDetailPairs());
    }

    @Test
    void eventsOfEachKindAreNamedAndOneFormatterServesManyMessages() throws Exception
    {
        ResourceBundle bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang");
        // One formatter handles four messages in a row, so nothing from one message may carry over
        // into the next row.
        EventMessageFormatter f = new EventMessageFormatter(bundle);
        assertEquals("2024/01/02 03:04:05.000 MQCMD_PERFM_EVENT 2224 MQRC_Q_DEPTH_HIGH "
            + "[[MQCA_BASE_OBJECT_NAME/MQCA_BASE_Q_NAME, Q1], [MQIA_HIGH_Q_DEPTH, 1009]]",
            row(f, event(45, 2224, true, 2002, "Q1", 36, 1009)));
        assertTrue(row(f, event(46, 2283, true, 3501, "CH1", 1020, 0))
            .endsWith("MQRC_CHANNEL_STOPPED [[MQCACH_CHANNEL_NAME, CH1], [MQIACF_REASON_QUALIFIER, NONE]]"));
        assertTrue(row(f, event(43, 2368, false, 1016, 1)).endsWith("[Before Change] [[MQIACF_OBJECT_TYPE, MQOT_Q]]"));
        assertTrue(row(f, event(43, 2368, true, 1016, 1)).contains("[After Change]"));
        // A fresh formatter given this command yields no LogEntry, so row returns null.
        assertNull(row(new EventMessageFormatter(bundle), event(167, 0, true, 2015, "QM1")));
    }
}
