/*
 * Holds one log entry and reshapes it for display: the timestamp becomes separate date and time
 * strings, and the details become rows of name and value.
 */
package com.calvovia.mqbt.header;

import com.calvovia.common.data.NameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class LogEntry
{
	private GregorianCalendar timestamp;
	private String category;
	private int severity;
	private String source;
	private ArrayList details = new ArrayList();
	/**
	 * SimpleDateFormat keeps internal state and is not thread-safe, so one entry should not be
	 * formatted from two threads at once.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	public LogEntry(GregorianCalendar timestamp, String category, int severity, String source, ArrayList details)
	{
		this.timestamp = timestamp;
		this.category = category;
		this.severity = severity;
		this.source = source;
		this.details = details;
	}

	public String getDate()
	{
		return dateFormat.format(timestamp.getTime());
	}
	
	public String getTime()
	{
		return timeFormat.format(timestamp.getTime());
	}

	public String getCategory()
	{
		return category;
	}

	public int getSeverity()
	{
		return severity;
	}

	public String getSource()
	{
		return source;
	}
	
	public ArrayList getDetails()
	{
		return details;
	}
	
	// create a 2 dimensional array of [details.size][2]
	public String[][] getDetailPairs()
	{
		// Each detail must be a NameValuePair or the cast throws ClassCastException; three details
		// give a 3×2 array and an empty list a 0×2 array.
		String[][] result = new String[details.size()][2];
		
		// populate the pairs
		for (int i=0; i<details.size(); i++)
		{
			result[i][0] = ((NameValuePair)details.get(i)).getName();
			result[i][1] = ((NameValuePair)details.get(i)).getValue();
		}
		
		return result;
	}
}
