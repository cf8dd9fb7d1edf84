/*
 * Turns IBM MQ messages into a PDF report. A caller sets the document metadata, writes the cover
 * page, then calls writeMessage once per message. Each call builds one numbered Chapter in memory
 * and adds it to the Document at the end. Inside a chapter, an optional descriptor table and an
 * optional named-properties table come first, then one data section chosen by the report options
 * or the message's format name. The header writers rewind the message, parse a header, and leave
 * the read cursor after it, so the raw-data section shows only what follows. Caught failures are
 * logged through the shared logger, not thrown.
 */
package com.calvovia.mqbt.event.format;

import com.calvovia.common.util.HexUtil;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ReportOptions;
import com.calvovia.mqbt.header.BridgeHeader;
import com.calvovia.mqbt.header.FeedbackCodeLookup;
import com.calvovia.mqbt.header.MqNameLookup;
import com.calvovia.mqbt.header.ReasonCodeLookup;
import com.calvovia.mqbt.header.TypedParameter;
import com.calvovia.mqbt.util.BlockBuffer;
import com.calvovia.mqbt.util.EbcdicBlockBuffer;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQCIH;
import com.ibm.mq.headers.MQDLH;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.MQIIH;
import com.ibm.mq.headers.MQMD;
import com.ibm.mq.headers.MQMD1;
import com.ibm.mq.headers.MQRFH;
import com.ibm.mq.headers.MQRFH2;
import com.ibm.mq.headers.MQSAPH;
import com.ibm.mq.headers.MQXQH;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.Table;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class PdfReport
{
   /**
    * Text for the right-hand cell of the cover-page footer; the embedded newlines put each item on
    * its own line.
    */
   private static final String          companyInfo = "Example Software Ltd.\nSuite 1, 100 Sample Street,\nSpringfield, Example Region\n00000\nsales@vendor.example\nhttps://www.vendor.example";  
   
   /**
    * Fonts are static and shared by every report instance: titleFont is used only for the cover
    * title, headingFont for each chapter's anchor, and sectionFont for every section title,
    * including nested folder sections.
    */
   private static final Font            titleFont            = new Font(Font.TIMES_ROMAN, 24, Font.BOLD);
   private static final Font            headingFont          = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
   private static final Font            sectionFont          = new Font(Font.TIMES_ROMAN, 16, Font.BOLD);
   /**
    * bodyFont renders raw message text, while labelFont and noteFont appear only on the cover
    * page.
    */
   private static final Font            bodyFont             = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
   private static final Font            labelFont            = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
   private static final Font            noteFont             = new Font(Font.TIMES_ROMAN, 12, Font.BOLDITALIC);
   /**
    * tableHeaderFont is for the grey header row and the spanning sub-heading rows of every table;
    * tableCellFont is for all field and value cells.
    */
   private static final Font            tableHeaderFont      = new Font(Font.HELVETICA, 10, Font.BOLDITALIC);
   private static final Font            tableCellFont        = new Font(Font.HELVETICA, 10, Font.NORMAL);
   /**
    * A fixed-width face keeps the offset, hex and character columns of each dump line aligned with
    * the lines above and below.
    */
   private static final Font            hexFont              = new Font(Font.COURIER, 10, Font.NORMAL);

   private CommProfile        		    commProfile;
   private ReportOptions      		    reportOptions;
   /**
    * Chooses which label set persistenceName uses; false shows the topic-definition name for the
    * queue-definition value and for any unknown value.
    */
   private boolean                      defaultPersistence = true;
   /**
    * When true, message text is read with readStringOfByteLength, which converts using the
    * message's character set. When false, the raw bytes are decoded with the platform default
    * charset through new String(byte[]). Both readDataString and the IMS transaction code follow
    * this flag.
    */
   private boolean            		    textMode           = true;
   /**
    * Supplies every visible label through getString, which throws MissingResourceException for an
    * absent key; inside a table writer the generic catch logs that, and the remaining rows are
    * skipped.
    */
   private ResourceBundle     		    messages           = null;
   /**
    * Caught exceptions are only logged, so the log is the only trace of a section that came out
    * partial or empty.
    */
   private Logger               	    logger             = null;

   /**
    * Stores the collaborators as given. messages and logger are dereferenced without null checks
    * by nearly every method, so both must be non-null. commProfile must be non-null for the cover
    * and metadata methods, and reportOptions for writeMessage.
    */
   public PdfReport(boolean             default_persistence, 
		            boolean             text_mode, 
		            CommProfile         comm_profile,
		            ReportOptions       report_options,
                    ResourceBundle      res_bundle,
                    Logger              l)
   {
      defaultPersistence = default_persistence;
      textMode           = text_mode;
      commProfile        = comm_profile;
      reportOptions      = report_options;
      messages           = res_bundle;
      logger             = l;
   }

   /**
    * Sets PDF metadata: title and subject are both "<profile name> : <queue manager name>", and
    * the creator is the application name taken from the bundle.
    */
   public void setDocumentInfo(Document document,
		                       String   qmName)
   {
       document.addTitle(commProfile.name + " : " + qmName);
       document.addSubject(commProfile.name + " : " + qmName);
       document.addKeywords("Java, IBM MQ, PDF");
       document.addAuthor("Example Software Ltd.");
       document.addCreator(messages.getString("mqbt.name"));
   }

   /**
    * Lays out the whole cover inside one Paragraph: a one-column title table, ten blank lines, the
    * confidentiality note, twelve blank lines, then a two-column logo and contact table. The
    * paragraph is added in a single call and newPage follows, so the first message chapter starts
    * on a fresh page. A DocumentException from document.add propagates to the caller, unlike the
    * errors caught elsewhere in the class.
    */
   public void writeCoverPage(Document document,
                              String   qmName) throws DocumentException
   {
	   // Separate patterns let the generated-by sentence put the bundle's "on" word before the
	   // date and its "at" word before the time.
	   SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");
	   SimpleDateFormat stf  = new SimpleDateFormat("HH:mm:ss");
       
       Paragraph paragraph = new Paragraph();
       
       // One column and two rows, so the title cell sits above the generated-by cell. Border 0
       // here and on each cell hides all grid lines.
       Table headerTargetTable = new Table(1, 2);
       headerTargetTable.setWidth(100);
       headerTargetTable.setPadding(2);
	   headerTargetTable.setBorder(0);

	   // Each quoted name gets its own line, for example "<from label>\n'QM1'\n<on
	   // label>\n'Profile'", centred in the cell.
	   Cell topLeftHeader = new Cell(new Paragraph(messages.getString("lbl.mqmessagesfrom") + "\n'" + qmName + "'\n" + messages.getString("jframe.titleon") + "\n'" + commProfile.name + "'", titleFont));
	   topLeftHeader.setBorder(0);
       topLeftHeader.setHorizontalAlignment(Cell.ALIGN_CENTER);
       headerTargetTable.addCell(topLeftHeader);
       
       // The three leading newlines open a gap below the title. The user id comes from
       // SystemInfo.getUserId().
       Cell bottomLeftHeader = new Cell(new Paragraph("\n\n\n" + messages.getString("mqbt.name") + " " + messages.getString("lbl.messagereportgeneratedby") + " '" + SystemInfo.getUserId() + "' " + messages.getString("jframe.titleon") + " " + sdf.format(new Date()) + " " + messages.getString("jframe.at") + " " + stf.format(new Date()), labelFont));
	   bottomLeftHeader.setBorder(0);
	   bottomLeftHeader.setHorizontalAlignment(Cell.ALIGN_CENTER);
       headerTargetTable.addCell(bottomLeftHeader);
       
       paragraph.add(headerTargetTable);

       // Vertical space is made throughout the report by adding paragraphs that each hold a single
       // space.
       addBlankLines(paragraph,10);
       
       paragraph.add(new Paragraph(messages.getString("lbl.reportconfidential"), noteFont));
       
       addBlankLines(paragraph,12);

       // Two columns and one row: the logo goes on the left and the contact block, right-aligned,
       // on the right.
       Table headerTable = new Table(2, 1);
       headerTable.setWidth(100);
       headerTable.setPadding(2);
	   headerTable.setBorder(0);
	   
   	   try
   	   {
           // The logo is looked up on the classpath relative to the MQBT class's package. If
           // loading throws MalformedURLException or IOException, the error is logged and neither
           // cell is added, so the footer table is added with no cells.
           Image icon = Image.getInstance(MQBT.class.getResource("png/calvovia.png"));
           // Draws the image at half size. Chunk(icon, 0, 0) then places it inline with no offset
           // from the text position.
           icon.scalePercent(50);
           Chunk chunk = new Chunk(icon, 0, 0);
	   
	       Cell topRightHeader = new Cell(chunk);
	       topRightHeader.setBorder(0);
	       headerTable.addCell(topRightHeader);
   	       
           Cell headerRight = new Cell(companyInfo);
	       headerRight.setBorder(0);
	       headerRight.setHorizontalAlignment(Cell.ALIGN_RIGHT);
	       headerTable.addCell(headerRight);
   	   }
	   catch (MalformedURLException e)
	   {
		   logger.error(e.getLocalizedMessage());
	   }
	   catch (IOException e)
	   {
		   logger.error(e.getLocalizedMessage());
	   }

       paragraph.add(headerTable);

       document.add(paragraph);

       // Forces a page break after the cover.
       document.newPage();
   }
   
   /**
    * Appends quantity paragraphs, each holding one space; a quantity of zero or less adds nothing.
    */
   public void addBlankLines(Paragraph paragraph, int quantity)
   {
	   for (int i=0; i < quantity; i++)
       {
          paragraph.add(new Paragraph(" "));
       }
   }
   
   /**
    * Builds chapter number msg_number for one message and adds it to the document. The descriptor
    * and property sections are written first, in that order, then exactly one data section from
    * the chain below. The first matching branch wins, so a dump option overrides any
    * format-specific layout. Returns true on every path, including when adding the chapter fails.
    */
   public boolean writeMessage(Document document, 
		                       MQMessage msg, 
		                       int       msg_number)
   {
	   boolean result = true;
	   
	   // The visible heading reads "<Message> # N", while the anchor name "<Message> N" gives the
	   // chapter a named destination in the PDF.
	   Anchor anchor = new Anchor(messages.getString("menu.message") + " # " + msg_number, headingFont);
	   anchor.setName(messages.getString("menu.message") + " " + msg_number);
       // Passing msg_number gives the chapter its printed number, and sections added to catPart
       // are numbered beneath it.
       Chapter catPart = new Chapter(new Paragraph(anchor), msg_number);

       // The descriptor table reads only MQMD fields held on the MQMessage object, so it leaves
       // the read cursor where the later data section expects it.
       if (reportOptions.includeDescriptor == true)
   	      writeDescriptor(catPart, msg);

       // Properties come from the message's property API, not from its body, so this step also
       // leaves the read cursor unchanged.
       if (reportOptions.includeProperties == true)
          writeProperties(catPart, msg);

       // 'H' = hex dump, 'E' = EBCDIC dump, otherwise formatted by message format
       if (reportOptions.dataFormat == 'H')
          writeHexDump(catPart, msg); 
       else if (reportOptions.dataFormat == 'E')
          writeEbcdicDump(catPart, msg);
       else if (MQConstants.MQFMT_DEAD_LETTER_HEADER.equals(msg.format))
          writeDeadLetter(catPart, msg);
       else if (MQConstants.MQFMT_RF_HEADER.equals(msg.format))
    	  writeRfhHeader(catPart, msg);
       else if (MQConstants.MQFMT_RF_HEADER_2.equals(msg.format))
    	  writeRfh2Header(catPart, msg);
       else if (MQConstants.MQFMT_XMIT_Q_HEADER.equals(msg.format))
    	  writeTransmission(catPart, msg);
       else if (MQConstants.MQFMT_IMS.equals(msg.format))
    	  writeMqiihHeader(catPart, msg);
       else if (MQConstants.MQFMT_CICS.equals(msg.format))
    	  writeMqcihHeader(catPart, msg);
       else if ("MQHSAP  ".equals(msg.format))
    	  writeMqhsapHeader(catPart, msg);
       else if ("SMQBAD  ".equals(msg.format))
    	  writeSmqbadHeader(catPart, msg);
       else
       {
       	  // Fallback for any other format when no dump option is set: the bytes from the current
       	  // read cursor to the end are shown as one body paragraph, decoded according to textMode.
       	  Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
       	  msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
       }
       
   	   try
       {
          // The chapter is added only now, after every section is built. A DocumentException here
          // drops the whole chapter and is only logged.
          document.add(catPart);
       }
       catch (DocumentException e)
       {
    	  logger.error(e.getLocalizedMessage());
       }
   	   
       return result;
   }
   
   /**
    * Lists the descriptor fields held on the MQMessage object as a field/value table in its own
    * section. Any exception after the table is created stops further rows. The partly filled table
    * is still added, because the null check comes after the try block. The section always ends
    * with one blank line.
    */
   private void writeDescriptor(Chapter catPart,
                                MQMessage msg)
   {
	   // Put date and time go in separate rows, the time down to milliseconds, and both are
	   // formatted in the JVM's default time zone.
	   SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");   
	   SimpleDateFormat stf  = new SimpleDateFormat("HH:mm:ss.SSS");
	   // A new lookup is created on each call and used only for the feedback-code row.
	   FeedbackCodeLookup fbcLookup = new FeedbackCodeLookup();
	   
       Section msgDescrSection = catPart.addSection(new Paragraph(messages.getString("dialog.messagedescriptortitle"), sectionFont));

       Table table = null;
       
	   try
	   {
		   // Two columns. The two rows are only a starting size: the table grows as addCell fills
		   // it row after row, left to right.
		   table = new Table(2,2);
	       // Relative widths give the label column 26% and the value column 74% of the table,
	       // which spans the full text width.
	       table.setWidths(new float[] {26, 74});
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           // Marking both first cells as headers and then calling endHeaders makes the grey row
           // the table header, which the library repeats at the top of each page the table runs
           // onto.
           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();

	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));
	       table.addCell(new Paragraph(msg.getVersion() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.messagetype"), tableCellFont));
	       table.addCell(new Paragraph(messageTypeName(msg.messageType), tableCellFont));
		      
	       table.addCell(new Paragraph(messages.getString("tp.messagepriority"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.priority + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messagepersistence"), tableCellFont));
	       table.addCell(new Paragraph(persistenceName(msg.persistence) + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.putdate"), tableCellFont));
	       // putDateTime may be null; the date and time cells are then left empty instead of
	       // failing.
	       table.addCell(new Paragraph((msg.putDateTime == null ? "" : sdf.format(msg.putDateTime.getTime())), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.puttime"), tableCellFont));
	       table.addCell(new Paragraph((msg.putDateTime == null ? "" : stf.format(msg.putDateTime.getTime())), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.expiryinterval"), tableCellFont));	       
	       // Unlimited expiry is shown by its constant name; any other value, such as 300, is
	       // shown as the plain number.
	       table.addCell(new Paragraph((msg.expiry == MQConstants.MQEI_UNLIMITED ? "MQEI_UNLIMITED" : msg.expiry+""), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.replytoq"), tableCellFont));
	       table.addCell(new Paragraph(msg.replyToQueueName, tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.replytoqmgr"), tableCellFont));	       	       
	       table.addCell(new Paragraph(msg.replyToQueueManagerName, tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.backoutcount"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.backoutCount + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.report"), tableCellFont));
	       table.addCell(new Paragraph(msg.report + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.originallength"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.originalLength + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.feedbackcode"), tableCellFont));
	       table.addCell(new Paragraph(fbcLookup.lookupName(msg.feedback), tableCellFont));	       
	     
	       table.addCell(new Paragraph(messages.getString("tp.userid"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.userId, tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.putappltype"), tableCellFont));
	       table.addCell(new Paragraph(MqNameLookup.getAppTypeName(msg.putApplicationType), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.putapplname"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.putApplicationName, tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.appliddata"), tableCellFont));
	       table.addCell(new Paragraph(msg.applicationIdData, tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.applorigindata"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.applicationOriginData, tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.accountingtoken"), tableCellFont));	       
	       // Identifier and token byte arrays are written in the X'...' notation using
	       // HexUtil.bytesToHex.
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(msg.accountingToken) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messageid"), tableCellFont));
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(msg.messageId) + "'", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.correlid"), tableCellFont));
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(msg.correlationId) + "'", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.groupid"), tableCellFont));	       
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(msg.groupId) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.logicalsequencenumber"), tableCellFont));
	       table.addCell(new Paragraph(msg.messageSequenceNumber + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("tp.offset"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.offset + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messageflags"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.messageFlags + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.format"), tableCellFont));	       
	       table.addCell(new Paragraph(msg.format, tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messagedatalength"), tableCellFont));	
	       // The length comes from getTotalMessageLength, not from the cursor position, so later
	       // reads do not change it.
	       table.addCell(new Paragraph(msg.getTotalMessageLength() + "", tableCellFont));	
	       
	       table.addCell(new Paragraph(messages.getString("tp.ccsid"), tableCellFont));	
	       table.addCell(new Paragraph(msg.characterSet + "", tableCellFont));	
	       
	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));	
	       table.addCell(new Paragraph(msg.encoding + "", tableCellFont));	
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
       
	   // table stays null only if the Table constructor itself threw; the section then holds just
	   // its title and the blank line.
	   if (table != null)
	      msgDescrSection.add(table);
	   
       Paragraph paragraph = new Paragraph();
       addBlankLines(paragraph, 1);
       msgDescrSection.add(paragraph);       
   }
   
   /**
    * Adds a three-column name, type and value table of the message properties. When the message
    * has none, no section is created at all, so the data section takes the next section number.
    */
   private void writeProperties(Chapter catPart,
                                MQMessage msg)
   {
	   // getProperties returns a raw ArrayList, so this assignment is unchecked; every element it
	   // adds is a TypedParameter.
	   ArrayList<TypedParameter> properties = getProperties(msg);

	   if (properties.size() == 0)
		  return;
		  
	   Section msgPropSection = catPart.addSection(new Paragraph(messages.getString("dialog.namedproperties"), sectionFont));
	   
       Table table = null;
       
	   try
	   {
		   table = new Table(3,2);
	       // Relative widths: 25% for the name, 15% for the type name and 60% for the value.
	       table.setWidths(new float[] {25, 15, 60});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.type"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();
	       
	       Iterator<TypedParameter> iterator = properties.iterator();
	       while(iterator.hasNext()) 
	       {
	    	   TypedParameter tp = iterator.next();
	    	   
	    	   table.addCell(new Paragraph(tp.getLabel(), tableCellFont));
	    	   
	    	   table.addCell(new Paragraph(tp.getTypeName(), tableCellFont));
	    	   
	    	   // Appending "" converts whatever getValue returns to text with String.valueOf
	    	   // rules, so a null result prints as null.
	    	   table.addCell(new Paragraph(tp.getValue() + "", tableCellFont));
	       }
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
       
	   if (table != null)
	      msgPropSection.add(table);
	   
       Paragraph paragraph = new Paragraph();
       addBlankLines(paragraph, 1);
       msgPropSection.add(paragraph);  
   }

   /** Get the properties from the message.
    * @param msg
    * @return An array list of the properties.
    */
   private ArrayList getProperties(com.ibm.mq.MQMessage msg) 
   { 
       // Collects every message property into TypedParameter objects, in the order the enumeration
       // yields them. The "%" pattern asks the message for all property names. A property whose
       // value cannot be read is still listed with an empty value. An MQException from
       // getPropertyNames is swallowed and leaves the list empty. The result is never null.
       ArrayList<TypedParameter>  al = new ArrayList<TypedParameter>();
       Enumeration  enumeration = null;
    
       try
       {
          enumeration = msg.getPropertyNames("%");
          if (enumeration != null)
          {
             while (enumeration.hasMoreElements())
             {
       		    // Each property gets a new TypedParameter, constructed with the bundle.
       		    TypedParameter tp = new TypedParameter(messages);

           		String property_name = (String)enumeration.nextElement();
           		tp.setLabel(property_name);

           		try 
          	    { 
           	       // getObjectProperty returns the value as a wrapper object, a byte[] or a
           	       // String, and the instanceof chain below maps that class to a type code.
           	       Object o = msg.getObjectProperty(property_name);
           	       tp.setValue(o);

           	       // type codes: 0 boolean, 1 byte, 2 bytes, 3 double, 4 float, 5 int, 6 long, 7 short, 8 string
           	       if (o instanceof Boolean)
           	    	  tp.setType(TypedParameter.TYPE_BOOLEAN);
           	       else if (o instanceof Byte)
           	    	  tp.setType(TypedParameter.TYPE_BYTE);
         	       else if (o instanceof byte[])
           	    	  tp.setType(TypedParameter.TYPE_BYTE_STRING);
           	       else if (o instanceof Double)
           	    	  tp.setType(TypedParameter.TYPE_DOUBLE);
           	       else if (o instanceof Float)
           	    	  tp.setType(TypedParameter.TYPE_FLOAT);
          	       else if (o instanceof Integer)
           	    	  tp.setType(TypedParameter.TYPE_INT);
           	       else if (o instanceof Long)
           	    	  tp.setType(TypedParameter.TYPE_LONG);
           	       else if (o instanceof Short)
           	    	  tp.setType(TypedParameter.TYPE_SHORT);
           	       else if (o instanceof String)
           	    	  tp.setType(TypedParameter.TYPE_STRING);
           	       else 
           	       {
           	    	  // An unrecognised class or a null value leaves the parameter's type unset
           	    	  // and is logged. The property is still added to the list below.
           	    	  if (o == null)
           	    		logger.error("o.getClass().getName()=nullClass");
           	    	  else
           	             logger.error("o.getClass().getName()=" + o.getClass().getName());
           	       }
          	    } 
           	    catch (MQException e) 
           	    {
           	       // A property that exists but fails to read is kept with an empty string value,
           	       // and its type stays unset.
           	       tp.setValue("");
           	    }
       		
           	    // Added whether or not the type was recognised or the value was read, so the table
           	    // lists every enumerated name.
           	    al.add(tp);
             }
          }
       }
       catch (MQException ex)
       {
       }
    
       return al;
   }
   
   /**
    * Prints the message as a hex dump, one paragraph per block: the line's offset, the hex of each
    * byte with a space after every fourth byte, and a quoted character column. It reads
    * getMessageLength bytes from the current cursor, so it expects the cursor at the start of the
    * message.
    */
   private void writeHexDump(Chapter catPart,
                             MQMessage msg)
   {
	   byte[] msgBytes = readMessageBytes(msg);
	   
	   // ISO-8859-1 maps each byte value 0 to 255 to the char with the same value and back, so
	   // wrapping the bytes in a String loses nothing before BlockBuffer splits them into blocks.
	   BlockBuffer hexData = new BlockBuffer(new StringBuffer(new String(msgBytes, StandardCharsets.ISO_8859_1)));
	   
       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.hexdata"), sectionFont));

	   int num_lines = hexData.getBlockCount();

       for (int i = 0; i < num_lines; i++)
       {
          byte line_bytes[] = hexData.getBlock(i);
	 
          StringBuffer hs = new StringBuffer();
          StringBuffer cs = new StringBuffer();
	    
          for (int j = 0, len = line_bytes.length; j < len; j++)
          {
   	         hs.append(HexUtil.charToHex((char)line_bytes[j]));
             // The hex column is padded to 36 characters below. That fits 16 bytes at two digits
             // each plus the four group spaces.
             if (((j+1) % 4) == 0)
                hs.append(" ");
		    
   	         char ch = ' ';
   	         // Only 0x20 through 0x7E are printed as themselves. Java bytes are signed, so any
   	         // byte from 0x80 up is negative and fails the first test; such bytes and control
   	         // bytes become a space. Example: 0x41 shows as A, while 0x0A and 0xC1 both show as a
   	         // space.
   	         if (line_bytes[j] >= ' ' && line_bytes[j] < '\177')
	            ch = (char)line_bytes[j];
	         cs.append(ch);
          }
	    
          // Fixed-width padding keeps the character column at the same position on a short final
          // line.
          String hex_str = StringUtil.padRight(hs.toString(), " ", 36);
          StringBuffer buf = new StringBuffer("  ");
          buf.append(HexUtil.intToHex((i*16)));
          buf.append("  " + hex_str + " '");
          // Padding the characters to 16 keeps the closing quote aligned when the last line is
          // short.
          buf.append(StringUtil.padRight(cs.toString(), " ", 16) + "'");
          msgDataSection.add(new Paragraph(buf.toString(), hexFont));
       }	    
   }

   /**
    * Uses the same layout as the hex dump, but the character column comes from EbcdicBlockBuffer's
    * block for the same line and has no printable-range filter. Both buffers are built from one
    * text. The loops use the EBCDIC buffer's line count and block lengths to index the hex buffer,
    * so the two must split the text into blocks of equal size.
    */
   private void writeEbcdicDump(Chapter catPart,
		                        MQMessage msg)
   {
	   byte[] ascii = readMessageBytes(msg);
	   
	   // One text feeds both buffers, so a given line index refers to the same bytes in each.
	   StringBuffer text = new StringBuffer(new String(ascii, StandardCharsets.ISO_8859_1));

	   BlockBuffer hexData = new BlockBuffer(text);
	   
	   EbcdicBlockBuffer ebcdicData = new EbcdicBlockBuffer(text);

	   Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.ebcdicdata"), sectionFont));

	   // The line count comes from the EBCDIC buffer and the bytes per line from its blocks;
	   // hexData is only indexed, never counted.
	   int num_lines = ebcdicData.getBlockCount();

       for (int i = 0; i < num_lines; i++)
       {
          byte line_bytes[]   = hexData.getBlock(i); 
          byte ebcdic_bytes[] = ebcdicData.getBlock(i);
	 
          StringBuffer hs = new StringBuffer();
          StringBuffer cs = new StringBuffer();
	    
          for (int j = 0, len = ebcdic_bytes.length; j < len; j++)
          {
   	         hs.append(HexUtil.charToHex((char)line_bytes[j]));
             if (((j+1) % 4) == 0)
                hs.append(" ");
		    
   	         // Each byte is cast straight to char. A negative byte sign-extends to a char from
   	         // 0xFF80 up instead of being replaced by a space.
   	         char ch = (char)ebcdic_bytes[j];
   	         cs.append(ch);
          }
	    
          String hex_str = StringUtil.padRight(hs.toString(), " ", 36);
          StringBuffer buf = new StringBuffer("  ");
          buf.append(HexUtil.intToHex((i*16)));
          buf.append("  " + hex_str + " '");
          buf.append(StringUtil.padRight(cs.toString(), " ", 16) + "'");
          msgDataSection.add(new Paragraph(buf.toString(), hexFont));
       }	    
   }
   
   /**
    * Parses the dead-letter header from the start of the message and shows its fields, then shows
    * the bytes after the header as raw data. The MQDLH constructor reads the header and leaves the
    * cursor just past it, so the raw-data read must come last.
    */
   private void writeDeadLetter(Chapter catPart,
                                MQMessage msg)
   {
	   // Stays a single space for a reason of 0, a negative reason or exactly 2000, because
	   // neither branch below matches those values.
	   String reasonStr = " ";
	   
       Section msgDeadLetterSection = catPart.addSection(new Paragraph(messages.getString("pane.mqdlhtitle"), sectionFont));

       Table table = null;
       
	   try
	   {
	       // Rewinds so the parse starts at the first byte of the body, whatever earlier reads
	       // did.
	       msg.seek(0);
	       MQDLH dlh = new MQDLH(msg);
	       
	       // reason codes above 2000 are MQRC values, lower ones are feedback codes
	       if (dlh.getReason() > 2000)
	       {
	    	   ReasonCodeLookup reasonCodeLookup = new ReasonCodeLookup();
               // MQConstants.lookup searches the library's constant names matching the regular
               // expression MQRC_.* for this value. A null or blank result sends the code to
               // ReasonCodeLookup instead. A reason of 300 skips this branch and goes to the
               // feedback lookup.
               reasonStr = MQConstants.lookup(dlh.getReason(), "MQRC_.*");
               if (reasonStr == null || "".equals(reasonStr.trim()))
               {
            	   reasonStr = reasonCodeLookup.lookupName(dlh.getReason());
               }
	       }
	       else if (dlh.getReason() > 0 && dlh.getReason() < 2000)
	       {
	    	   FeedbackCodeLookup fbcLookup = new FeedbackCodeLookup();
               reasonStr = fbcLookup.lookupName(dlh.getReason());
	       }

		   // Uses the same two-column field and value layout, with a repeating grey header, as the
		   // descriptor table.
		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();

	       table.addCell(new Paragraph(messages.getString("pane.reasoncode") + ":", tableCellFont));
	       // The numeric reason and its resolved name share one cell, for example "300 (<feedback
	       // name>)".
	       table.addCell(new Paragraph(dlh.getReason() + " (" + reasonStr + ")", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.destqname"), tableCellFont));
	       table.addCell(new Paragraph(dlh.getDestQName(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.destqmgrname"), tableCellFont));	       
	       table.addCell(new Paragraph(dlh.getDestQMgrName(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));	       
	       table.addCell(new Paragraph(dlh.getCodedCharSetId() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.encoding"), tableCellFont));	       
	       table.addCell(new Paragraph(dlh.getEncoding() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(dlh.getFormat(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.putappltype"), tableCellFont));	       
	       table.addCell(new Paragraph(dlh.getPutApplType() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.putapplname"), tableCellFont));
	       table.addCell(new Paragraph(dlh.getPutApplName(), tableCellFont));
	       
	       String puttingDate = dlh.getPutDate();
	       // PutDate is expected as eight digits, YYYYMMDD, and becomes YYYY-MM-DD. A value
	       // shorter than six characters throws StringIndexOutOfBoundsException. The generic catch
	       // logs it before the table or the raw data are added.
	       puttingDate = puttingDate.substring(0, 4) + "-" + puttingDate.substring(4, 6) + "-" + puttingDate.substring(6);

	       table.addCell(new Paragraph(messages.getString("tp.putdate"), tableCellFont));
	       table.addCell(new Paragraph(puttingDate, tableCellFont));
	       
	       String puttingTime = dlh.getPutTime();
	       // PutTime in the form HHMMSSTH becomes HH:MM:SS.TH, so 12345678 becomes 12:34:56.78. It
	       // also needs at least six characters.
	       puttingTime = puttingTime.substring(0, 2) + ":" + puttingTime.substring(2, 4) + ":" + puttingTime.substring(4, 6) + "." +  puttingTime.substring(6);

	       table.addCell(new Paragraph(messages.getString("tp.puttime"), tableCellFont));
	       table.addCell(new Paragraph(puttingTime, tableCellFont));

	       // The table is added only after every row succeeded, so a failure anywhere above leaves
	       // the section with its title alone.
	       if (table != null)
	          msgDeadLetterSection.add(table);

	       // Reads from where the MQDLH parse left the cursor, so the payload is shown without the
	       // header bytes.
	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
	   catch (MQDataException e)
	   {
	      // MQDataException carries the MQ completion code and reason code; both are logged with
	      // the reason text.
	      logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }   
   
   /**
    * Shows a transmission-queue header: first the remote queue and queue manager, then the
    * embedded message descriptor under a spanning sub-heading, then the wrapped payload as raw
    * data. Version-2 descriptor fields appear only when the embedded descriptor is not version 1.
    */
   private void writeTransmission(Chapter catPart,
                                  MQMessage msg)
   {
	   FeedbackCodeLookup fbcLookup = new FeedbackCodeLookup();
	   
       Section msgTransmissionSection = catPart.addSection(new Paragraph(messages.getString("pane.mqxqhtitle"), sectionFont));
       
       Table table = null;
           
	   try
	   {
		   msg.seek(0);
	       // Parsing from offset zero makes xqh.size() the header's length, which is used below to
	       // locate the embedded descriptor.
	       MQXQH xqh = new MQXQH(msg);
	       
		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();

	       table.addCell(new Paragraph(messages.getString("pane.remoteqname"), tableCellFont));
	       table.addCell(new Paragraph(xqh.getRemoteQName(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.remoteqmgrname"), tableCellFont));
	       table.addCell(new Paragraph(xqh.getRemoteQMgrName(), tableCellFont));
	       
           // A cell spanning both columns and not marked as a header acts as a sub-heading inside
           // the table body.
           headerCell = new Cell(new Chunk(messages.getString("dialog.messagedescriptortitle"), tableHeaderFont));

           headerCell.setColspan(2);
           table.addCell(headerCell);
	       
	       // The transmission header carries the descriptor of the message it wraps. These rows
	       // describe that embedded descriptor, while writeDescriptor covers the descriptor of the
	       // message being reported.
	       // It is read again from the message, where it ends the header: an MQMD copied from the
	       // header's MQMD1 gets the fields at the wrong offsets.
	       msg.seek(xqh.size() - MQMD1.SIZE);
	       // After this parse the cursor lies past the embedded descriptor, which is where the
	       // closing raw-data read begins.
	       MQMD md = new MQMD(msg);

	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));
	       table.addCell(new Paragraph(md.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messagetype"), tableCellFont));
	       table.addCell(new Paragraph(messageTypeName(md.getMsgType()), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messagepriority"), tableCellFont));
	       table.addCell(new Paragraph(md.getPriority() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messagepersistence"), tableCellFont));
	       table.addCell(new Paragraph(persistenceName(md.getPersistence()) + "", tableCellFont));
	       
	       // The date reshaping and six-character minimum are the same as in the dead-letter
	       // table.
	       String puttingDate = md.getPutDate();
	       puttingDate = puttingDate.substring(0, 4) + "-" + puttingDate.substring(4, 6) + "-" + puttingDate.substring(6);
	       table.addCell(new Paragraph(messages.getString("tp.putdate"), tableCellFont));
	       table.addCell(new Paragraph(puttingDate, tableCellFont));

	       String puttingTime = md.getPutTime();
	       puttingTime = puttingTime.substring(0, 2) + ":" + puttingTime.substring(2, 4) + ":" + puttingTime.substring(4,6) + "." +  puttingTime.substring(6);
	       table.addCell(new Paragraph(messages.getString("tp.puttime"), tableCellFont));	       
	       table.addCell(new Paragraph(puttingTime, tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.expiryinterval"), tableCellFont));
	       table.addCell(new Paragraph((md.getExpiry() == MQConstants.MQEI_UNLIMITED ? "MQEI_UNLIMITED" : md.getExpiry()+""), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.replytoq"), tableCellFont));
	       table.addCell(new Paragraph(md.getReplyToQ(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.replytoqmgr"), tableCellFont));	       	       
	       table.addCell(new Paragraph(md.getReplyToQMgr(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.backoutcount"), tableCellFont));	       
	       table.addCell(new Paragraph(md.getBackoutCount() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.report"), tableCellFont));
	       table.addCell(new Paragraph(md.getReport() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.feedbackcode"), tableCellFont));
	       table.addCell(new Paragraph(fbcLookup.lookupName(md.getFeedback()), tableCellFont));	       
	     
	       table.addCell(new Paragraph(messages.getString("tp.userid"), tableCellFont));	       
	       table.addCell(new Paragraph(md.getUserIdentifier(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.putappltype"), tableCellFont));
	       table.addCell(new Paragraph(MqNameLookup.getAppTypeName(md.getPutApplType()), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.putapplname"), tableCellFont));	       
	       table.addCell(new Paragraph(md.getPutApplName(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.appliddata"), tableCellFont));
	       table.addCell(new Paragraph(md.getApplIdentityData(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.applorigindata"), tableCellFont));	       
	       table.addCell(new Paragraph(md.getApplOriginData(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.accountingtoken"), tableCellFont));	       
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(md.getAccountingToken()) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.messageid"), tableCellFont));
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(md.getMsgId()) + "'", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.correlid"), tableCellFont));
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(md.getCorrelId()) + "'", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("tp.format"), tableCellFont));	       
	       table.addCell(new Paragraph(md.getFormat(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.ccsid"), tableCellFont));	
	       table.addCell(new Paragraph(md.getCodedCharSetId() + "", tableCellFont));	
	       
	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));	
	       table.addCell(new Paragraph(md.getEncoding() + "", tableCellFont));	
	       
	       // Group id, sequence number, offset, flags and original length exist only from
	       // descriptor version 2. They get their own spanning heading that shows the version, for
	       // example "<descriptor>: <version>: 2".
	       if (md.getVersion() != MQConstants.MQMD_VERSION_1)
	       {
	    	  headerCell = new Cell(new Chunk(messages.getString("dialog.messagedescriptortitle") + ": " + messages.getString("pane.mqmd.version") + ": " + md.getVersion(), tableHeaderFont));

	          headerCell.setColspan(2);
	          table.addCell(headerCell);
	    	   
		      table.addCell(new Paragraph(messages.getString("tp.groupid"), tableCellFont));	       
		      table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(md.getGroupId()) + "'", tableCellFont));

		      table.addCell(new Paragraph(messages.getString("tp.logicalsequencenumber"), tableCellFont));
		      table.addCell(new Paragraph(md.getMsgSeqNumber() + "", tableCellFont));	       
		       
		      table.addCell(new Paragraph(messages.getString("tp.offset"), tableCellFont));	       
		      table.addCell(new Paragraph(md.getOffset() + "", tableCellFont));

		      table.addCell(new Paragraph(messages.getString("tp.messageflags"), tableCellFont));	       
		      table.addCell(new Paragraph(md.getMsgFlags() + "", tableCellFont));

		      table.addCell(new Paragraph(messages.getString("tp.originallength"), tableCellFont));	       
		      table.addCell(new Paragraph(md.getOriginalLength() + "", tableCellFont));
	       }

	       if (table != null)
	          msgTransmissionSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
	   catch (MQDataException e)
	   {
	      logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }
   
   /**
    * Shows an MQRFH header's fixed fields, with its name/value data as a single row, then the
    * bytes following the header.
    */
   private void writeRfhHeader(Chapter catPart,
                               MQMessage msg)
   {
       Section RfhSection = catPart.addSection(new Paragraph(messages.getString("pane.mqrfhtitle"), sectionFont));
       
       Table table = null;

	   try
	   {
	       msg.seek(0);
	       MQRFH rfh = new MQRFH(msg);

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();

	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh.getVersion() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));	       	       
	       table.addCell(new Paragraph(rfh.getStrucLength() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh.getFormat() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(rfh.getCodedCharSetId() + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));
	       table.addCell(new Paragraph(rfh.getEncoding() + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh.getFlags() + "", tableCellFont));

	       // The label for this row is fixed English text, unlike the bundle labels on the other
	       // rows.
	       table.addCell(new Paragraph("User Data", tableCellFont));
	       table.addCell(new Paragraph(rfh.getNameValueData() + "", tableCellFont));	       

	       if (table != null)
	          RfhSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
	   catch (MQDataException e)
	   {
	      logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }
   
   /**
    * Shows an MQRFH2 header. Its fixed fields go in a table under the RFH2 section, and each
    * folder string becomes its own subsection with the same folder title. The raw data after the
    * header and its folders follows as a separate section of the chapter.
    */
   private void writeRfh2Header(Chapter catPart,
                                MQMessage msg)
   {
       Section RfhSection = catPart.addSection(new Paragraph(messages.getString("pane.mqrfh2title"), sectionFont));
       // Added before the table, so its title prints just above the table, although the table
       // itself belongs to RfhSection.
       RfhSection.addSection(new Paragraph(messages.getString("pane.header"), sectionFont));
       
       Table table = null;
       
	   try
	   {
	       msg.seek(0);
	       MQRFH2 rfh2 = new MQRFH2(msg);

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();
	       
	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh2.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));	       	       
	       table.addCell(new Paragraph(rfh2.getStrucLength() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh2.getFormat() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(rfh2.getCodedCharSetId() + "", tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));
	       table.addCell(new Paragraph(rfh2.getEncoding() + "", tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("pane.namevalueccsid"), tableCellFont));
	       table.addCell(new Paragraph(rfh2.getNameValueCCSID() + "", tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));	       
	       table.addCell(new Paragraph(rfh2.getFlags() + "", tableCellFont));

	       if (table != null)
	          RfhSection.add(table);

	       // getFolderStrings returns one string per folder; with two folders, two subsections
	       // follow the table in order.
	       String[]folders = rfh2.getFolderStrings();
		   
	       int num_folders = folders.length;
		   
	       for (int i=0; i < num_folders; i++)
	       {
	    	   Section folderSection = RfhSection.addSection(new Paragraph(messages.getString("lbl.folder"), sectionFont));
	    	   folderSection.add(new Paragraph(folders[i], bodyFont));
	       }
		   
	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
	   catch (MQDataException e)
	   {
	      logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }

   /**
    * Shows an IMS bridge header, then reads the LL, ZZ and 9-byte transaction code that follow it,
    * and finally the raw data. These reads must stay in this order after the MQIIH parse: each
    * moves the cursor, and the raw-data section shows only what remains.
    */
   private void writeMqiihHeader(Chapter catPart,
                                 MQMessage msg)
   {
	   Section MqiihSection = catPart.addSection(new Paragraph(messages.getString("pane.mqiihtitle"), sectionFont));
	   
       Table table = null;
      
	   try
	   {
	       // Rewinds first. The MQIIH constructor then reads the header and leaves the cursor at
	       // the first byte after it, where LL is read below.
	       msg.seek(0);
	       MQIIH iih = new MQIIH(msg);

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();
	       
	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(iih.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));
	       table.addCell(new Paragraph(iih.getStrucLength() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(iih.getFormat() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(iih.getCodedCharSetId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));	       
	       table.addCell(new Paragraph(iih.getEncoding() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));
	       table.addCell(new Paragraph(iih.getFlags() + "", tableCellFont));
	      
	       table.addCell(new Paragraph(messages.getString("pane.ltermoverride"), tableCellFont));	       
	       table.addCell(new Paragraph(iih.getLTermOverride(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.mfsmapname"), tableCellFont));
	       table.addCell(new Paragraph(iih.getMFSMapName(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.replytoformat"), tableCellFont));
	       table.addCell(new Paragraph(iih.getReplyToFormat(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.authenticator"), tableCellFont));
	       table.addCell(new Paragraph(iih.getAuthenticator(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.transtate"), tableCellFont));
	       // The single-character fields are written in X'..' notation using HexUtil.charToHex.
	       table.addCell(new Paragraph("X'" + HexUtil.charToHex(iih.getTranState()) + "'", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.commitmode"), tableCellFont));
	       table.addCell(new Paragraph("X'" + HexUtil.charToHex(iih.getCommitMode()) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.securityscope"), tableCellFont));	       
	       table.addCell(new Paragraph("X'" + HexUtil.charToHex(iih.getSecurityScope()) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.traninstanceid"), tableCellFont));	       
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(iih.getTranInstanceId()) + "'", tableCellFont));
	       
	       short ll;
	       short zz;
	       String imsTranCode = "";
	       // LL and ZZ are 16-bit values read from the body right after the header, using the
	       // message's encoding for byte order. Together with the 9-byte code they take 13 bytes
	       // before the raw data.
	       ll = msg.readShort();
	       zz = msg.readShort();
	       // The transaction code is always exactly 9 bytes; textMode changes only how those bytes
	       // are decoded.
	       if (this.textMode)
	       {
	          imsTranCode = msg.readStringOfByteLength(9);
	       }
	       else
	       {
	           byte[] bBuffer = new byte[9];
	           msg.readFully(bBuffer);
	           imsTranCode = new String(bBuffer);
	       }
	       
	       table.addCell(new Paragraph("LL", tableCellFont));
	       table.addCell(new Paragraph(ll + "", tableCellFont));

	       table.addCell(new Paragraph("ZZ", tableCellFont));
	       table.addCell(new Paragraph(zz + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.imstrancode"), tableCellFont));
	       table.addCell(new Paragraph(imsTranCode, tableCellFont));

	       if (table != null)
	          MqiihSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
	   catch (MQDataException e)
	   {
	      logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }
   
   /**
    * Shows a CICS bridge header's fields, then the bytes after it as raw data.
    */
   private void writeMqcihHeader(Chapter catPart,
                                 MQMessage msg)
   {
	   Section MqcihSection = catPart.addSection(new Paragraph(messages.getString("pane.mqcihtitle"), sectionFont));
	   
       Table table = null;
       
	   try
	   {
	       // As in the other header writers, the rewind makes the parse start at the header
	       // regardless of earlier reads.
	       msg.seek(0);
	       MQCIH cih = new MQCIH(msg);

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();

	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));
	       table.addCell(new Paragraph(cih.getStrucLength() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(cih.getFormat() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(cih.getCodedCharSetId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));
	       table.addCell(new Paragraph(cih.getEncoding() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));
	       table.addCell(new Paragraph(cih.getFlags() + "", tableCellFont));
	      
	       table.addCell(new Paragraph(messages.getString("pane.compcode") + ":", tableCellFont));
	       table.addCell(new Paragraph(cih.getCompCode() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.reason") + ":", tableCellFont));
	       table.addCell(new Paragraph(cih.getReason() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.uowcontrol"), tableCellFont));
	       table.addCell(new Paragraph(cih.getUOWControl() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.getwaitinterval"), tableCellFont));
	       table.addCell(new Paragraph(cih.getGetWaitInterval() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.linktype"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getLinkType() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.outputdatalength"), tableCellFont));
	       table.addCell(new Paragraph(cih.getOutputDataLength() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.facilitykeeptime"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getFacilityKeepTime() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.adsdescriptor"), tableCellFont));
	       table.addCell(new Paragraph(cih.getADSDescriptor() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.conversationaltask"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getConversationalTask() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.taskendstatus"), tableCellFont));
	       table.addCell(new Paragraph(cih.getTaskEndStatus() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.function"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getFunction() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.facility"), tableCellFont));	       
	       // Facility is a byte array, so it is shown in hex instead of as text.
	       table.addCell(new Paragraph("X'" + HexUtil.bytesToHex(cih.getFacility()) + "'", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.abendcode"), tableCellFont));
	       table.addCell(new Paragraph(cih.getAbendCode() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.authenticator"), tableCellFont));
	       table.addCell(new Paragraph(cih.getAuthenticator(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.replytoformat"), tableCellFont));
	       table.addCell(new Paragraph(cih.getReplyToFormat(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.remotesysid"), tableCellFont));
	       table.addCell(new Paragraph(cih.getRemoteSysId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.remotetransid"), tableCellFont));
	       table.addCell(new Paragraph(cih.getRemoteTransId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.transactionid"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getTransactionId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.facilitylike"), tableCellFont));
	       table.addCell(new Paragraph(cih.getFacilityLike() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.attentionid"), tableCellFont));
	       table.addCell(new Paragraph(cih.getAttentionId() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.startcode"), tableCellFont));
	       table.addCell(new Paragraph(cih.getStartCode() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.cancelcode"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getCancelCode() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.nexttransactionid"), tableCellFont));
	       table.addCell(new Paragraph(cih.getNextTransactionId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.cursorposition"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getCursorPosition() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.erroroffset"), tableCellFont));
	       table.addCell(new Paragraph(cih.getErrorOffset() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.inputitem"), tableCellFont));	       
	       table.addCell(new Paragraph(cih.getInputItem() + "", tableCellFont));

	       if (table != null)
	          MqcihSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
       }
	   catch (MQDataException e)
	   {
      	  logger.error("CC=" + e.completionCode + " : RC=" + e.reasonCode + " : " + e.getReason());
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }

   /**
    * Shows an MQSAPH header's fields, then the bytes after it. There is no separate
    * MQDataException branch here, so a parse failure lands in the generic catch and only its
    * message is logged.
    */
   private void writeMqhsapHeader(Chapter catPart,
                                  MQMessage msg)
   {
	   Section MqcihSection = catPart.addSection(new Paragraph(messages.getString("pane.mqhsaptitle"), sectionFont));
	   
       Table table = null;
	      
	   try
	   {
	       msg.seek(0);
	       MQSAPH hsap = new MQSAPH(msg);

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});	       
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();
	       
	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(hsap.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getStrucLength() + "", tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getFormat() + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getCodedCharSetId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getEncoding() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));	       
	       table.addCell(new Paragraph(hsap.getFlags() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.client"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getClient(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.language"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getLanguage(), tableCellFont));
	      
	       table.addCell(new Paragraph(messages.getString("pane.hostname"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getHostname(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.userid"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getUserId(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.password"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getPassword(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.systemnumber"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getSystemNumber(), tableCellFont));

	       if (table != null)
	          MqcihSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }

   /**
    * Parses a BridgeHeader from the start, then an MQSAPH from wherever the first parse left the
    * cursor. Both go into one table, separated by a spanning sub-heading. The raw-data section
    * shows what remains after both headers. The reason row classifies getMessageFlags() the same
    * way the dead-letter table classifies its reason, including the single-space result for 0,
    * negative values and 2000.
    */
   private void writeSmqbadHeader(Chapter catPart,
                                  MQMessage msg)
   {
	   String reasonStr = " ";
	   
	   Section MqcihSection = catPart.addSection(new Paragraph(messages.getString("pane.smqbad"), sectionFont));

       Table table = null;

	   try
	   {
		   msg.seek(0);
	       BridgeHeader ambh = new BridgeHeader(msg);

	       // reason codes above 2000 are MQRC values, lower ones are feedback codes
	       if (ambh.getMessageFlags() > 2000)
	       {
	    	   ReasonCodeLookup reasonCodeLookup = new ReasonCodeLookup();
               reasonStr = MQConstants.lookup(ambh.getMessageFlags(), "MQRC_.*");
               if (reasonStr == null || "".equals(reasonStr.trim()))
               {
            	   reasonStr = reasonCodeLookup.lookupName(ambh.getMessageFlags());
               }
	       }
	       else if (ambh.getMessageFlags() > 0 && ambh.getMessageFlags() < 2000)
	       {
	    	   FeedbackCodeLookup fbcLookup = new FeedbackCodeLookup();
               reasonStr = fbcLookup.lookupName(ambh.getMessageFlags());
	       }

		   table = new Table(2,2);
	       table.setWidths(new float[] {26, 74});
	       table.setWidth(100);
	       table.setBorderColor(Color.GRAY);
	       table.setPadding(2);
	       table.setBorderWidth(1);
	       
           Cell headerCell = new Cell(new Chunk(messages.getString("dialog.field"), tableHeaderFont));

           headerCell.setHeader(true);
           headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       
	       headerCell = new Cell(new Chunk(messages.getString("dialog.value"), tableHeaderFont));
	       headerCell.setHeader(true);
	       headerCell.setBackgroundColor(Color.LIGHT_GRAY);
	       table.addCell(headerCell);
	       table.endHeaders();
	       
	       table.addCell(new Paragraph(messages.getString("pane.reasoncode") + ":", tableCellFont));
	       // The number and its resolved name share one cell, in the form "<number> (<name>)".
	       table.addCell(new Paragraph(ambh.getMessageFlags() + " (" + reasonStr + ")", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.errortype"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getDataType() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getFormatFlags() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.encoding"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getEncoding() + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getFormat(), tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("pane.putappltype"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getReserved() + "", tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.putapplname"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getApplicationName(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.putdate"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getUserId(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.puttime"), tableCellFont));
	       table.addCell(new Paragraph(ambh.getReplyToQueue(), tableCellFont));
	       
           headerCell = new Cell(new Chunk(messages.getString("pane.mqhsaptitle"), tableHeaderFont));

           headerCell.setColspan(2);
           table.addCell(headerCell);

	       // There is no seek here: the SAP header is read from the cursor position right after
	       // the bridge header. Moving or removing the parse above would shift every field below.
	       MQSAPH hsap = new MQSAPH(msg);
	       
	       table.addCell(new Paragraph(messages.getString("pane.mqmd.version"), tableCellFont));	       
	       table.addCell(new Paragraph(hsap.getVersion() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.headerlength"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getStrucLength() + "", tableCellFont));	       

	       table.addCell(new Paragraph(messages.getString("pane.format"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getFormat() + "", tableCellFont));	       
	       
	       table.addCell(new Paragraph(messages.getString("pane.ccsid"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getCodedCharSetId() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.encoding"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getEncoding() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.flags"), tableCellFont));	       
	       table.addCell(new Paragraph(hsap.getFlags() + "", tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.client"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getClient(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.language"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getLanguage(), tableCellFont));
	      
	       table.addCell(new Paragraph(messages.getString("pane.hostname"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getHostname(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("tp.userid"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getUserId(), tableCellFont));

	       table.addCell(new Paragraph(messages.getString("pane.password"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getPassword(), tableCellFont));
	       
	       table.addCell(new Paragraph(messages.getString("pane.systemnumber"), tableCellFont));
	       table.addCell(new Paragraph(hsap.getSystemNumber(), tableCellFont));

	       if (table != null)
	          MqcihSection.add(table);

	       Section msgDataSection = catPart.addSection(new Paragraph(messages.getString("tp.tabs.rawdata"), sectionFont));
	       msgDataSection.add(new Paragraph(readDataString(msg), bodyFont));
	   }
       catch (BadElementException e)
       {
          logger.error(e.getLocalizedMessage());
       }
       catch (Exception e)
       {
          logger.error(e.getLocalizedMessage());
       }
   }

   /**
    * Reads getMessageLength bytes from the current cursor into a new array. If getMessageLength
    * throws, the initial empty array is returned. If readFully fails partway, the full-size array
    * is returned with its unread tail left at zero, and the error is logged.
    */
   private byte[] readMessageBytes(MQMessage mqMessage)
   {
      byte[] bytes = new byte[0];
  	  try
  	  {
  		 // This allocates the whole message length, not the remaining data length, so the cursor
  		 // is expected to be at the start of the message.
  		 bytes = new byte[mqMessage.getMessageLength()];
  	     mqMessage.readFully(bytes);
  	  }
	  catch (IOException e)
	  {
	     logger.error(e.getLocalizedMessage());
	  }
	  return bytes;
   }

   /**
    * Reads every byte from the cursor to the end of the message, getDataLength bytes, as one
    * string. With the cursor already at the end the result is an empty string. On an IOException
    * the empty string is returned after logging.
    */
   private String readDataString(MQMessage mqMessage)
   {
      String temp = "";
      try
      {
         if (textMode == true)
         {
            temp = mqMessage.readStringOfByteLength(mqMessage.getDataLength());
         }
         else
         {
             // The platform default charset decodes these bytes, so the same message can show
             // different text on machines with different defaults.
             byte[] bBuffer = new byte[mqMessage.getDataLength()];
             mqMessage.readFully(bBuffer);
             temp = new String(bBuffer);
         }
      }
	  catch (IOException e)
	  {
		 logger.error(e.getLocalizedMessage());
	  }
      return temp;
   }

   /**
    * Maps a message type to the name of the first constant it equals. Any other value falls back
    * to its decimal text, so -1 comes back as "-1".
    */
   private String messageTypeName(int messageType)
   {
	   String msgTypeName = messageType + "";

	   if (messageType == MQConstants.MQMT_DATAGRAM)
		  msgTypeName = "MQMT_DATAGRAM";
	   else if (messageType == MQConstants.MQMT_REQUEST)
		  msgTypeName = "MQMT_REQUEST";
	   else if (messageType == MQConstants.MQMT_REPLY)
		  msgTypeName = "MQMT_REPLY";
	   else if (messageType == MQConstants.MQMT_REPORT)
		  msgTypeName = "MQMT_REPORT";
	   else if (messageType == MQConstants.MQMT_MQE_FIELDS_FROM_MQE)
		  msgTypeName = "MQMT_MQE_FIELDS_FROM_MQE";
       else if (messageType == MQConstants.MQMT_MQE_FIELDS)
    	  msgTypeName = "MQMT_MQE_FIELDS";
	   else if (messageType == MQConstants.MQMT_SYSTEM_LAST)
		  msgTypeName = "MQMT_SYSTEM_LAST";
	   else if (messageType == MQConstants.MQMT_APPL_FIRST)
		  msgTypeName = "MQMT_APPL_FIRST";
	   else if (messageType == MQConstants.MQMT_APPL_LAST)
		  msgTypeName = "MQMT_APPL_LAST";
	   
	   return msgTypeName;
   }
   
   /**
    * Returns the constant name for a persistence value. The library gives the queue-definition and
    * topic-definition constants the same number, so defaultPersistence changes only which name is
    * shown. With true, unknown values keep the queue-definition name; with false, both that value
    * and any unknown value show the topic-definition name.
    */
   private String persistenceName(int persistence)
   {
       String persistenceName = "MQPER_PERSISTENCE_AS_Q_DEF";
       
	   if (defaultPersistence == true)
	   {
		   if (persistence == MQConstants.MQPER_PERSISTENT)
			  persistenceName = "MQPER_PERSISTENT";
		   else if (persistence == MQConstants.MQPER_NOT_PERSISTENT)
			  persistenceName = "MQPER_NOT_PERSISTENT";
		   else if (persistence == MQConstants.MQPER_PERSISTENCE_AS_Q_DEF)
			  persistenceName = "MQPER_PERSISTENCE_AS_Q_DEF";
		   else if (persistence == MQConstants.MQPER_PERSISTENCE_AS_PARENT)
			  persistenceName = "MQPER_PERSISTENCE_AS_PARENT";
	   }
	   else
	   {
		   if (persistence == MQConstants.MQPER_PERSISTENT)
			  persistenceName = "MQPER_PERSISTENT";
		   else if (persistence == MQConstants.MQPER_NOT_PERSISTENT)
			  persistenceName = "MQPER_NOT_PERSISTENT";
		   else if (persistence == MQConstants.MQPER_PERSISTENCE_AS_Q_DEF)
			  persistenceName = "MQPER_PERSISTENCE_AS_TOPIC_DEF";
		   else if (persistence == MQConstants.MQPER_PERSISTENCE_AS_PARENT)
			  persistenceName = "MQPER_PERSISTENCE_AS_PARENT";
		   else
			  persistenceName = "MQPER_PERSISTENCE_AS_TOPIC_DEF";
	   }
	   
	   return persistenceName;
   }
}
