/*
 * Connects through the inherited QueueManagerThread, opens the queue for shared input, browse and
 * inquire, and binds one iText Document to a PDF, RTF or HTML writer chosen by
 * reportOptions.layout. A PdfReport built from the inherited connection settings, resource bundle
 * and logger writes the document info and the cover page, then one entry per message the get loop
 * returns. generateReport resets reportedCount at its start, so getReportedCount reflects only the
 * latest run. The finally block closes the document, then the queue, then the connection.
 */
package com.calvovia.mqbt.backup;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.event.format.PdfReport;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.model.ReportOptions;
import com.calvovia.mqbt.util.PageFooterEvent;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the messages of a queue and writes them as a report document: a cover page, then a
 * chapter per message. The document is written to the working directory as the queue name with
 * the extension of the layout (pdf, rtf or html).
 */
public class ReportMessages extends QueueManagerThread
{
    private GetOptions    getOptions;
    /**
     * One-based position of the first message to report; any value other than 1 switches the run
     * to browsing.
     */
    private int           startPosition;
    /**
     * Zero means no limit on the number of reported messages.
     */
    private int           maxMessages;
    private ReportOptions reportOptions;
    /**
     * With a V7 or later queue manager, true returns the message properties in an MQRFH2 header,
     * false in the message handle, where the report's properties section reads them.
     */
    private boolean       debug;
    private String        name;
    private int           reportedCount = 0;

    public ReportMessages(CommProfile commProfile, GetOptions getOptions, int startPosition, int maxMessages,
                          ReportOptions reportOptions, boolean debug, String name)
    {
        super(commProfile);
        this.getOptions    = getOptions;
        this.startPosition = startPosition;
        this.maxMessages   = maxMessages;
        this.reportOptions = reportOptions;
        this.debug         = debug;
        this.name          = name;
    }

    /**
     * Messages before the start position are browsed past. Without browsing, the reported messages
     * are removed: by destructive gets from the first message, else each browsed one under the
     * cursor. The loop ends on 2033, after the count, or on any other MQ error.
     */
    public void generateReport()
    {
        reportedCount = 0;

        // Layout 2 gives .rtf, 3 gives .html, and any other value gives .pdf; the same tests pick
        // the writer below, so the two must change together.
        String extension = (reportOptions.layout == 2) ? ".rtf" : (reportOptions.layout == 3) ? ".html" : ".pdf";
        String fileName = StringUtil.toFileName(getOptions.getQueueName()) + extension;
        // For example, start position 3 on an ordinary queue browses past messages 1 and 2, which
        // stay, then reports and removes 3 onward; start 1 uses destructive gets instead. The
        // default queue is always browsed and never emptied.
        boolean browse = getOptions.isDefaultQueue() || (startPosition != 1);
        MQQueue queue = null;
        Document document = null;

        try
        {
            if (!connect())
            {
                return;
            }
            // MQOO_INPUT_SHARED allows the destructive gets and the removal under the cursor, and
            // MQOO_BROWSE allows the browse options.
            queue = queueManager.accessQueue(getOptions.getQueueName(),
                                             MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_BROWSE |
                                             MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING, null, null, null);

            document = new Document();
            // The file is created before any message is read, so an empty queue still gives a
            // report holding only the cover page.
            FileOutputStream out = new FileOutputStream(fileName);
            if (reportOptions.layout == 2)
            {
                RtfWriter2.getInstance(document, out);
            }
            else if (reportOptions.layout == 3)
            {
                HtmlWriter.getInstance(document, out);
            }
            else
            {
                // Only the PDF layout gets the PageFooterEvent page handler.
                PdfWriter.getInstance(document, out).setPageEvent(new PageFooterEvent());
            }
            logger.info(name + " : " + resourceBundle.getString("dialog.outputfilenametitle") + " = " + fileName);

            PdfReport report = new PdfReport(true, getOptions.isConvertText(), connectionSettings, reportOptions, resourceBundle, logger);
            report.setDocumentInfo(document, connectionSettings.queueManagerName);
            // The writer and the document info must be set before the document is opened, and the
            // cover page can only be written after it.
            document.open();
            report.writeCoverPage(document, connectionSettings.queueManagerName);

            // One options object is reused, so its options are rebuilt on each pass to drop the
            // flags of the previous one.
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            boolean anotherMessage = true;
            // Position counts every message read, including those skipped before the start
            // position.
            for (int position = 1; anotherMessage; position++)
            {
                gmo.options = MQConstants.MQGMO_FAIL_IF_QUIESCING;
                if (browse)
                {
                    // The first pass starts the cursor at the head of the queue, and later passes
                    // move it on by one.
                    gmo.options |= (position == 1) ? MQConstants.MQGMO_BROWSE_FIRST : MQConstants.MQGMO_BROWSE_NEXT;
                }
                if (highCommandLevel)
                {
                    gmo.options |= debug ? MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2 : MQConstants.MQGMO_PROPERTIES_IN_HANDLE;
                }
                MQMessage message = new MQMessage();
                // Each get uses a fresh message with no message or correlation id, so it takes
                // whatever message comes next rather than a match.
                message.messageId = MQConstants.MQMI_NONE;
                message.correlationId = MQConstants.MQCI_NONE;
                try
                {
                    getMessage(queue, message, gmo);
                    // With start 3 and maximum 2, positions 1 and 2 are skipped, 3 and 4 are
                    // reported, and after 4 the count equals the maximum, which ends the loop.
                    if (position >= startPosition)
                    {
                        if (!getOptions.isDefaultQueue() && browse)
                        {
                            // remove the browsed message from the queue
                            removeMessageUnderCursor(queue);
                        }
                        ++reportedCount;
                        report.writeMessage(document, message, position);
                        anotherMessage = (maxMessages == 0) || (reportedCount < maxMessages);
                    }
                }
                catch (MQException ex)
                {
                    // Any failure of the get or of the removal ends the loop; 2033 (no message
                    // available) is the normal end and is not logged.
                    anotherMessage = false;
                    if (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
                    {
                        logMQException(name, "ReportMessages", ex);
                    }
                }
            }
        }
        catch (MQException ex)
        {
            logMQException(name, "ReportMessages", ex);
        }
        catch (DocumentException ex)
        {
            logger.error(name + " : ReportMessages : " + ex.getLocalizedMessage());
        }
        catch (IOException ex)
        {
            logger.error(name + " : ReportMessages : " + ex.getLocalizedMessage());
        }
        finally
        {
            // The document can exist without being open when creating the writer or setting the
            // document info failed, and only an open document is closed.
            if (document != null && document.isOpen())
            {
                document.close();
            }
            try
            {
                if (queue != null)
                {
                    queue.close();
                }
                if (queueManager != null)
                {
                    queueManager.disconnect();
                }
            }
            catch (MQException ex)
            {
                logMQException(name, "ReportMessages", ex);
            }
        }
    }

    public int getReportedCount()
    {
        return reportedCount;
    }
}
