package com.calvovia.mqbt.archive;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.header.MessageDescriptor2;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Reads and writes a message archive (.mqsdb): a 12-byte header (4-byte "MQSD" signature, int
 * version 1, int message count) followed by records laid out as MessageFileStore stores them (a
 * 352-byte descriptor, then DataLength bytes of data). Unlike a .veq file, the records can be read
 * in any order once prepare() has indexed them.
 */
public class ArchiveReader
{
	private final String     signature    = "MQSD";
	private final int        version      = 1;
	private String           fileName     = null;
	private String           label        = null;
	private RandomAccessFile file         = null;
	private int              messageCount = 0;
	private long[]           offsets      = new long[0];
	private byte[]           existing     = new byte[0];
	private int              existingCount = 0;
	private MessageFileStore recordStore  = new MessageFileStore();
	private ResourceBundle   bundle       = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", Locale.getDefault());
	private Logger           logger       = Logger.getLogger(MQBT.class);

	/**
	 * @param the_filename the archive file
	 * @param the_label prefix of the log lines
	 */
	public ArchiveReader(String the_filename, String the_label)
	{
		this.fileName = the_filename;
		this.label = the_label;
	}

	/**
	 * Opens the archive and reads its header. A file that does not exist yet is a new, empty
	 * archive; a file with another header throws.
	 */
	public void open() throws IOException
	{
		if (!new File(fileName).exists())
		{
			messageCount = 0;
			return;
		}
		file = new RandomAccessFile(fileName, "r");
		byte[] buff = new byte[4];
		file.readFully(buff);
		int ver = file.readInt();
		messageCount = file.readInt();
		if (!signature.equals(new String(buff)) || ver != version || messageCount < 0)
		{
			messageCount = 0;
			throw new IOException(fileName + " : " + bundle.getString("lbl.invalidfileheader"));
		}
	}

	public int getMessageCount()
	{
		return messageCount;
	}

	/**
	 * Indexes the records of the archive opened by open(), so readMessage can take them in any
	 * order.
	 */
	public void prepare() throws IOException
	{
		if (file == null)
		{
			throw new FileNotFoundException(fileName + " " + bundle.getString("popup.findnofoundtitle"));
		}
		offsets = new long[messageCount];
		long pos = 12;
		for (int i = 0; i < messageCount; i++)
		{
			offsets[i] = pos;
			// DataLength follows StrucId, Version, Format and 14 ints: 4 + 4 + 8 + 56 = 72 bytes.
			file.seek(pos + 72);
			int len = file.readInt();
			if (len < 0 || pos + 352 + len > file.length())
			{
				throw new IOException(bundle.getString("lbl.invaliddatalength"));
			}
			pos += 352 + len;
		}
	}

	/**
	 * Returns a new message with the stored descriptor and data of record the_index (from 0).
	 */
	public MQMessage readMessage(int the_index)
	{
		try
		{
			file.seek(offsets[the_index]);
			return recordStore.readRecord(file);
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Keeps the records of an existing archive, so writeHeader writes them back and addMessage
	 * appends after them.
	 */
	public void loadExisting() throws IOException
	{
		open();
		if (file != null)
		{
			existingCount = messageCount;
			existing = new byte[(int) (file.length() - 12)];
			file.seek(12);
			file.readFully(existing);
			file.close();
			file = null;
		}
	}

	/**
	 * Starts the archive file anew: the header, then the records kept by loadExisting.
	 */
	public void writeHeader() throws IOException
	{
		if (file != null)
		{
			file.close();
		}
		file = new RandomAccessFile(fileName, "rw");
		file.setLength(0);
		file.writeBytes(signature);
		file.writeInt(version);
		file.writeInt(existingCount);
		file.write(existing);
		messageCount = existingCount;
	}

	/**
	 * Appends a record to the archive started by writeHeader and raises the count in the header.
	 */
	public void addMessage(byte[] the_data, MessageDescriptor2 the_md) throws IOException
	{
		file.seek(file.length());
		recordStore.writeRecord(file, the_data, the_md);
		messageCount++;
		file.seek(8);
		file.writeInt(messageCount);
	}

	public void close()
	{
		try
		{
			if (file != null)
			{
				file.close();
				file = null;
			}
		}
		catch (IOException e)
		{
			logger.error(label + " : " + fileName + " : " + e.getLocalizedMessage());
		}
	}
}
