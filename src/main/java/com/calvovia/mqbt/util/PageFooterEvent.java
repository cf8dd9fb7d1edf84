/*
 * Draws a footer on each PDF page after the first as the page ends. It uses a full-width
 * two-column table with a fixed label on the left and the page number on the right, placed at the
 * bottom margin. A DocumentException from the table setup is printed and the page is left without
 * a footer.
 */
package com.calvovia.mqbt.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class PageFooterEvent extends PdfPageEventHelper 
{
    
    @Override
	public void onEndPage(PdfWriter writer, Document document) 
    {
        try 
        {
	        Rectangle page = null;
    	    page = document.getPageSize();
    	    		
    	    Font font = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
    	    
            // The first page gets no footer.
            if (document.getPageNumber() != 1)
            {
                PdfPTable table = new PdfPTable(2);
	    	    	
                // Two equal columns: the label on the left and the page number on the right.
                table.setWidths(new int[]{50,50});
                table.setWidthPercentage(100f);

                table.getDefaultCell().setPadding(2);
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                table.addCell(new Phrase("Example Corp.", font));
	    	    	
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
	    	    table.addCell(new Phrase(("Page " + document.getPageNumber()), font));
	    			
                // Absolute placement with writeSelectedRows needs a total width; this one spans
                // the page between the left and right margins.
                table.setTotalWidth(page.getWidth()-document.leftMargin()-document.rightMargin());
                // Rows 0 to -1 mean all rows; the y value is the top of the table, so the footer
                // is drawn down from the bottom margin line into the margin.
                table.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin() + 0, writer.getDirectContent());
            }
	    	    	
        } 
        catch (DocumentException e)
        {
            e.printStackTrace();
        }
    }
}
