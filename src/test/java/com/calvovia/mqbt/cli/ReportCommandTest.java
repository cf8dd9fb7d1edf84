/*
 * Checks the Report command end to end and the per-message chapter that PdfReport writes. The
 * first test runs Report with HTML output on two messages, reads the file it leaves in the working
 * directory and confirms the queue still holds both. chapter renders one message into an in-memory
 * HTML document. The second test uses it to compare the 'R', 'H' and 'E' data formats and the
 * display of dead-letter and transmission-queue headers.
 */
package com.calvovia.mqbt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;

import com.calvovia.mqbt.event.format.PdfReport;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ReportOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDLH;
import com.ibm.mq.headers.MQMD1;
import com.ibm.mq.headers.MQXQH;
import com.lowagie.text.Document;
import com.lowagie.text.html.HtmlWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportCommandTest
{
    @Test
    void reportsTheQueuesMessagesAndLeavesThem(@TempDir Path dir) throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QMR", "H7R.REPORT");
        Fixture.put("QMR", "H7R.REPORT", "first body", "second body");
        // The report is named after the queue and lands in the working directory; finally removes
        // it even when an assertion fails.
        Path html = Path.of("H7R.REPORT.html");
        try
        {
            assertTrue(MQBT.dispatch(new String[] { "Report", "-a", profiles, "-p", "P1", "-q", "H7R.REPORT", "-l", "html", "-M" }));
            // Read as ISO-8859-1, the same charset chapter uses to decode its output.
            String doc = Files.readString(html, StandardCharsets.ISO_8859_1);
            assertTrue(doc.contains("MQ Messages from") && doc.contains("Message # 1") && doc.contains("Message # 2") && doc.contains("Message Descriptor"));
            // Both bodies appear in queue order, the first at an index above 0.
            assertTrue(doc.indexOf("first body") < doc.indexOf("second body") && doc.indexOf("first body") > 0);
        }
        finally
        {
            Files.deleteIfExists(html);
        }
        // Report only browses, so both messages remain in their order.
        assertEquals(List.of("first body", "second body"), Fixture.bodies("QMR", "H7R.REPORT"));
    }

    /** The message's chapter as HTML, with the data shown as dataFormat chooses. */
    static String chapter(char dataFormat, MQMessage msg) throws Exception
    {
        // Only dataFormat is set; the other options keep their defaults.
        ReportOptions options = new ReportOptions();
        options.dataFormat = dataFormat;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        // Binds an HTML writer to the document, so the chapter comes out as HTML in out.
        HtmlWriter.getInstance(doc, out);
        doc.open();
        // Rewinds the message, so calling chapter more than once on the same message renders the
        // same data each time.
        msg.seek(0);
        // Labels come from the Lang bundle, and the chapter is numbered 1.
        new PdfReport(true, true, new CommProfile(), options, ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang"), Logger.getLogger(ReportCommandTest.class)).writeMessage(doc, msg, 1);
        // Closing the document flushes the HTML into out.
        doc.close();
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void dataIsShownByHeaderOrAsDump() throws Exception
    {
        MQMessage text = new MQMessage();
        text.format = MQConstants.MQFMT_STRING;
        text.write(new byte[] { (byte) 0xC8, (byte) 0x85, (byte) 0x93, (byte) 0x93, (byte) 0x96, 'A', 'B' });
        // 'R' renders the data as text, with one byte appearing as a character entity.
        assertTrue(chapter('R', text).contains("Message Data") && chapter('R', text).contains("&#150;AB"));
        // 'H' and 'E' share the offset and hex columns and differ only in the characters between
        // quotes, where 'H' shows blanks for the first five bytes.
        assertTrue(chapter('H', text).contains("00000000  C8859393 964142                      '     AB         '"));
        assertTrue(chapter('E', text).contains("00000000  C8859393 964142                      'Hello..         '"));

        MQMessage dead = new MQMessage();
        dead.format = MQConstants.MQFMT_DEAD_LETTER_HEADER;
        MQDLH dlh = new MQDLH();
        // The report shows 3200 together with the constant name it matches.
        dlh.setReason(3200);
        dlh.setDestQName("GONE");
        dlh.setFormat(MQConstants.MQFMT_STRING);
        // The header goes first and the payload after it, which the header's format describes.
        dlh.write(dead);
        dead.writeString("payload");
        String deadChapter = chapter('R', dead);
        assertTrue(deadChapter.contains("3200 (MQRCCF_NONE_FOUND)") && deadChapter.contains("GONE") && deadChapter.contains("payload"));

        MQMessage xmit = new MQMessage();
        xmit.format = MQConstants.MQFMT_XMIT_Q_HEADER;
        MQMD1 wrapped = new MQMD1();
        wrapped.setPutDate("20250131");
        // PutTime holds hours, minutes, seconds and hundredths, shown below as 13:45:00.12;
        // PutDate is shown with dashes.
        wrapped.setPutTime("13450012");
        MQXQH xqh = new MQXQH();
        xqh.setMsgDesc(wrapped);
        xqh.write(xmit);
        xmit.writeString("wrapped data");
        // Stripping tags and all whitespace lets each label and its value be matched as one run.
        String xmitChapter = chapter('R', xmit).replaceAll("<[^>]*>|\\s+", "");
        // The wrapped descriptor's put fields are shown, and the data comes last in the chapter.
        assertTrue(xmitChapter.contains("PutDate2025-01-31PutTime13:45:00.12") && xmitChapter.endsWith("MessageDatawrappeddata"));
    }
}
