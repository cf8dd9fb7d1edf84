package com.calvovia.mqbt.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.event.format.PdfReport;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ReportOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDLH;
import com.lowagie.text.Document;
import com.lowagie.text.html.HtmlWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class ReportCommandTest
{
    /** The message's chapter as HTML, with the data shown as dataFormat chooses. */
    static String chapter(char dataFormat, MQMessage msg) throws Exception
    {
        ReportOptions options = new ReportOptions();
        options.dataFormat = dataFormat;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        HtmlWriter.getInstance(doc, out);
        doc.open();
        msg.seek(0);
        new PdfReport(true, true, new CommProfile(), options, ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang"), Logger.getLogger(ReportCommandTest.class)).writeMessage(doc, msg, 1);
        doc.close();
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void dataIsShownByHeaderOrAsDump() throws Exception
    {
        MQMessage text = new MQMessage();
        text.format = MQConstants.MQFMT_STRING;
        text.write(new byte[] { (byte) 0xC8, (byte) 0x85, (byte) 0x93, (byte) 0x93, (byte) 0x96, 'A', 'B' });
        assertTrue(chapter('R', text).contains("Message Data") && chapter('R', text).contains("&#150;AB"));
        assertTrue(chapter('H', text).contains("00000000  C8859393 964142                      '     AB         '"));
        assertTrue(chapter('E', text).contains("00000000  C8859393 964142                      'Hello..         '"));

        MQMessage dead = new MQMessage();
        dead.format = MQConstants.MQFMT_DEAD_LETTER_HEADER;
        MQDLH dlh = new MQDLH();
        dlh.setReason(3200);
        dlh.setDestQName("GONE");
        dlh.setFormat(MQConstants.MQFMT_STRING);
        dlh.write(dead);
        dead.writeString("payload");
        String deadChapter = chapter('R', dead);
        assertTrue(deadChapter.contains("3200 (MQRCCF_NONE_FOUND)") && deadChapter.contains("GONE") && deadChapter.contains("payload"));
    }
}
