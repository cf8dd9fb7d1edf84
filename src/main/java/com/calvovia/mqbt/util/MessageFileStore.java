/*
 * Stores MQ messages in a binary file with a 12-byte header (a four-byte signature, a version int
 * and a message count) followed by records. Each record is a fixed 352-byte descriptor block
 * followed by the message data. writeRecord and readRecord share that layout, appendMessage adds a
 * record and raises the stored count, and isValid walks every record to check that the sizes add
 * up to the file length. Reading uses shared state: readMessageCount opens the file into the file
 * field and checks the header, readMessage then returns records in stored order from that
 * position, and close releases it. The class also has plain helpers for listing, reading, writing
 * and deleting files.
 */
package com.calvovia.mqbt.util;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.header.MessageDescriptor2;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageFileStore
{
	/**
	 * Replaced by each listFiles call with the directory of the last pattern, which getDirectory
	 * then reports.
	 */
	private String           directory        = "./";
	/**
	 * Holds the data bytes of the last record read; readRecord replaces it on each call.
	 */
	private byte[]           buffer;
	/**
	 * Opened by readMessageCount and left open for readMessage and close.
	 */
	private RandomAccessFile file             = null;
	private final String     signature        = "MQVE";
	private final int        version          = 1;
	private ResourceBundle   bundle           = null;

	public MessageFileStore()
	{
	    loadBundle(Locale.getDefault());
	}
	
	private void loadBundle(Locale the_locale)
	{
	    bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", the_locale);
	}

	/**
	 * Splits the pattern at its last slash into a directory and a wildcard name; for "logs\\*.msg"
	 * this gives "logs/" and "*.msg".
	 */
	public String[] listFiles(String the_pattern_filename) 
	{
		String pattern = StringUtil.replace(the_pattern_filename, "\\","/");
		String result = "";
		
		int index = pattern.lastIndexOf('/');
		if (index != -1)
		{
			directory = pattern.substring(0, index + 1);
			result = pattern.substring(index + 1);
		}
		else
		{
			result = pattern;
			// For a relative pattern, the absolute path of "." ends in ".", so dropping the last
			// character leaves the current directory with its trailing separator.
			String tmpPath = new File(".").getAbsolutePath();
			int    len     = tmpPath.length();
			directory = tmpPath.substring(0, len-1);
		}
		
		WildcardFileFilter  wff = new WildcardFileFilter(result);
		
		// File.list returns null when the directory does not exist or cannot be read.
		String file_list[] = new File(directory).list(wff);
		
		return file_list;
	}
	
	public String getDirectory()
	{
		return directory;
	}
	
	/**
	 * Any existing directory at this path is deleted with all its contents before it is created
	 * again empty.
	 */
	public static String createDirectory(String the_dir)
    {
        deleteRecursive(new File(the_dir));
        (new File(the_dir)).mkdirs();
        return the_dir;
    }
    
    /**
     * Children are deleted first because a directory must be empty to delete; the first failure
     * stops the walk and returns false.
     */
    public static boolean deleteRecursive(File f) 
    {
        if (f.isDirectory()) 
        {
            String[] children = f.list();
            if (children != null)
            {
                for (String child : children) 
                {
                    if (!deleteRecursive(new File(f, child)))
                    {
                        return false;
                    }
                }
            }
        }
        return f.delete();
    } 
	
	public String[] readLines(String filename) throws IOException
	{
		String line = "";
		ArrayList<String> lines = new ArrayList<String>();
		RandomAccessFile rafile = new RandomAccessFile(filename, "r" );

		// RandomAccessFile.readLine turns each byte into one char, so multi-byte text is not
		// decoded.
		while ((line = rafile.readLine()) != null) 
		{
		  lines.add(line);
		}

		rafile.close();

		String[] str_array = new String[lines.size()];
		for(int i=0; i<lines.size(); i++)
		{
			str_array[i] = lines.get(i);
		}
		
		return str_array;
	}
	
	public byte[] readAllBytes(String filename) throws IOException
	{
		RandomAccessFile rafile = null;

		rafile = new RandomAccessFile(filename, "r" );
		
		// The file length is cast to int to size the array, and one read call fills it.
		byte[] result = new byte[(int) rafile.length()];
		
		rafile.read(result);
		
		rafile.close();

		return result;
	}
	
	/**
	 * When the_append is false, the file is emptied first.
	 */
	public void appendBytes(String the_filename, byte[] the_bytes, boolean the_append) throws IOException
	{
		RandomAccessFile rafile = new RandomAccessFile(the_filename, "rw" );
		if (the_append)
		{
			long file_length = rafile.length();
			rafile.seek(file_length);
		}
		else
		{
			rafile.setLength(0);
		}
		rafile.write(the_bytes);
		rafile.close();
	}
	
	public void appendBytesAndText(String the_filename, byte[] the_bytes, String the_text, boolean the_append) throws IOException
	{
		RandomAccessFile rafile = new RandomAccessFile(the_filename, "rw" );
		if (the_append)
		{
			long file_length = rafile.length();
			rafile.seek(file_length);
		}
		else
		{
			rafile.setLength(0);
		}
		rafile.write(the_bytes);
		// The text is encoded with the platform default charset.
		rafile.write(the_text.getBytes());
		rafile.close();
	}
	
	/**
	 * Leaves the file open and positioned just after the 12-byte header, so readMessage can be
	 * called next. Returns -1 unless the signature, the version and a non-negative count all
	 * match.
	 */
	public int readMessageCount(String the_filename) throws IOException
	{
		int msg_count = -1;
		
		file = new RandomAccessFile(the_filename, "r" );
		
		byte[] buff   = new byte[4];
		String str    = "";
		int    ver    = 0;
		int    result = -1;
		
		// The header ints are read big-endian, as writeInt stores them.
		file.read(buff);
		str = new String(buff);
		
		ver = file.readInt();
		msg_count = file.readInt();
		
		if (signature.equals(str))
		{
			if (version == ver)
			{
				if (msg_count >= 0)
				{
					result = msg_count;
				}
			}
		}
		return result;
	}
	
	/**
	 * Each call reads the record at the current position of the file opened by readMessageCount,
	 * so successive calls return records in stored order.
	 */
	public MQMessage readMessage(int index) throws IOException
	{
		return readRecord(file);
	}

	/**
	 * Reads one record (descriptor and data) at the current position of the given file and moves
	 * past it; archive.ArchiveReader stores the same records.
	 */
	public MQMessage readRecord(RandomAccessFile file) throws IOException
	{
		try 
		{
		// The descriptor block is 352 bytes: 4 struct id, 4 version, 8 format, fifteen 4-byte ints
		// (60), four byte ids (104) and six text fields (172).
		byte[]         buff   = new byte[4];
		
		// read MD                   (MQCHAR4)    - Structure identifier
		file.read(buff);
		
		// read Version              (MQLONG)     - Structure version number
		final int version = file.readInt();
		
		// read Format               (MQCHAR8)    - Format name
		buff = new byte[8];
		file.read(buff);
		final String format = new String(buff);
		
		// read BackoutCount         (MQLONG)     - Backout counter
		final int backoutCount = file.readInt();
		
		// read CharacterSet         (MQLONG)     - Character set identifier
		final int characterSet = file.readInt();
		
		// read Encoding             (MQLONG)     - Numeric encoding
		final int encoding = file.readInt();
		
		// read Expiry               (MQLONG)     - Expiry time
		final int expiry = file.readInt();
		
		// read Feedback             (MQLONG)     - Feedback code
		final int feedback = file.readInt();
		
		// read MessageSequenceNumber(MQLONG)     - Message sequence number
		final int messageSequenceNumber = file.readInt();
		
		// read MessageType          (MQLONG)     - Message type
		final int messageType = file.readInt();
		
		// read Offset               (MQLONG)     - Offset
		final int offset = file.readInt();
		
		// read OriginalLength       (MQLONG)     - Original length
		final int originalLength = file.readInt();
		
		// read Persistence          (MQLONG)     - Message persistence
		final int persistence = file.readInt();
		
		// read Priority             (MQLONG)     - Message priority
		final int priority = file.readInt();
		
		// read PutApplicationType   (MQLONG)     - Put application type
		final int putApplicationType = file.readInt();
		
		// read Report               (MQLONG)     - Report options
		final int report = file.readInt();
		
		// read MsgFlags             (MQLONG)     - Message flags
		final int msgFlags = file.readInt();
		
		// read DataLength           (MQLONG)     - Total data length
		final int dataLength = file.readInt();

	    // Accounting Token
		final byte[] accountingToken = new byte[32];
		file.read(accountingToken);
		
    	// CorrelationId
		final byte[] correlationId = new byte[24];
		file.read(correlationId);
		
		// GroupId
		final byte[] groupId = new byte[24];
		file.read(groupId);
		
		// MessageId
		final byte[] messageId = new byte[24];
		file.read(messageId);
		
	    // Text fields keep their fixed widths, including any padding written with them.
	    buff = new byte[32];
		file.read(buff);
		final String applicationIdData = new String(buff);
		
	    buff = new byte[4];
		file.read(buff);
		final String applicationOriginData = new String(buff);
		
	    buff = new byte[28];
		file.read(buff);
		final String putApplicationName = new String(buff);
		
	    buff = new byte[48];
		file.read(buff);
		final String replyToQueueManagerName = new String(buff);
		
	    buff = new byte[48];
		file.read(buff);
		final String replyToQueueName = new String(buff);
		
		buff = new byte[12];
		file.read(buff);
		final String userId = new String(buff);

		// Rejects a length that is negative or runs past the end of the file, before any array of
		// that size is allocated.
		if (dataLength < 0 || dataLength > (file.length() - file.getFilePointer()))
		{
			String emsg = bundle.getString("lbl.invaliddatalength");
			throw new IOException(emsg);
		}

		buffer = new byte[dataLength];
		file.read(buffer);
		
		// build message from header content

		// create the MQ message object
		MQMessage mqMsg = new MQMessage();
		
		try 
		{
		    // Falls back to version 1 when the stored version is refused; if that also fails, the
		    // message keeps its default.
		    mqMsg.setVersion(version);
		} 
		catch (MQException e) 
		{
            try 
            {
                mqMsg.setVersion(1);
            } 
            catch (MQException e2) 
            {}
        }
		
		mqMsg.accountingToken        = accountingToken;
		mqMsg.applicationIdData      = applicationIdData;
		mqMsg.applicationOriginData  = applicationOriginData;
		mqMsg.backoutCount           = backoutCount;

		mqMsg.characterSet           = characterSet;
		mqMsg.correlationId          = correlationId;
		mqMsg.encoding               = encoding;
		mqMsg.expiry                 = expiry;
		mqMsg.feedback               = feedback;
		mqMsg.format                 = format;
		
		mqMsg.groupId                = groupId;
		mqMsg.messageFlags           = msgFlags;
		mqMsg.messageId              = messageId;
		mqMsg.messageSequenceNumber  = messageSequenceNumber;
		mqMsg.messageType            = messageType;
		
		mqMsg.offset                 = offset;
		mqMsg.originalLength         = originalLength;
		mqMsg.persistence            = persistence;
		mqMsg.priority               = priority;
		mqMsg.putApplicationName     = putApplicationName;
		
		mqMsg.putApplicationType     = putApplicationType;
		// The put time is not stored in the file, so each read sets it to the current time.
		mqMsg.putDateTime            = new GregorianCalendar();

		mqMsg.replyToQueueManagerName= replyToQueueManagerName;
		mqMsg.replyToQueueName       = replyToQueueName;
		mqMsg.report                 = report;
		
		mqMsg.userId                 = userId;

		// write the message data
		mqMsg.write(buffer);
        return mqMsg;
	} 
	catch (Throwable t) 
	{
		// Checked exceptions, including the invalid-length one, are rethrown as they are.
		throw sneakyThrow(t);
	}
    }
	
	public void close() throws IOException
	{
		if (file != null)
		{
			file.close();
		}
	}
	
	/**
	 * Returns false only when the header does not match; a bad record throws from validateRecords
	 * instead, and the file is closed in both cases.
	 */
	public boolean isValid(String the_filename) throws IOException
	{
		boolean result = false;
		int     msg_count = -1;
		
		RandomAccessFile rafile = new RandomAccessFile(the_filename, "r" );
		try
		{
		
		byte[] buff = new byte[4];
		String str = "";
		int    ver = 0;
		
		rafile.read(buff);
		str = new String(buff);
		
		ver = rafile.readInt();
		msg_count = rafile.readInt();
		
		if (signature.equals(str))
		{
			if (version == ver)
			{
				if (msg_count >= 0)
				{
					long file_length = rafile.length();
					result = validateRecords(rafile, msg_count, file_length);
				}
			}
		}
		}
		finally
		{
			rafile.close();
		}
		
		return result;
	}
	
	/**
	 * Checks each record's struct id, version and data length without reading its data, tracking
	 * the position by hand from the header end. It returns true only if the final position equals
	 * the file length.
	 */
	private boolean validateRecords(RandomAccessFile rafile, int the_msg_count, long the_file_length)
	{
		byte[] buff = null;
		
		int  len = 0;
		// position after the 12 byte file header
		long pos = 12;

		try
		{
			for(int i=0; i<the_msg_count; i++)
			{
				// read MD
				buff = new byte[4];
				rafile.read(buff);
				pos += 4;
				String md = new String(buff);
				
				// read Version
				int version = rafile.readInt();
				pos += 4;
				
				if (!"MD  ".equals(md) || ((version != 1) && (version != 2)))
				{
					String emsg = bundle.getString("lbl.invalidmqstrucvalue");
					throw new Exception(emsg);
				}

				// skip the fixed fields up to the data length
				rafile.skipBytes(64);
				pos += 64;

				// read the rest of the message
				len = rafile.readInt();
				pos += 4;
				
				// Caps each record's data at 100 MiB (104857600 bytes).
				if (len < 0 || len > (100 * 1024 * 1024))
				{
					String emsg = bundle.getString("lbl.invaliddatalength");
					throw new Exception(emsg);
				}

				// skip the id and name fields
				rafile.skipBytes(276);
				pos += 276;
					
				// skip the message
				rafile.skipBytes(len);
				pos += len;
			}
			
			// A short skip at end of file still advances pos by the full amount, so truncated data
			// shows up here as a length mismatch.
			if (pos != the_file_length)
			{
				String emsg = bundle.getString("lbl.invalidfilelength");
				throw new Exception(emsg);
			}
			else
			{
				return true; 
			}
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Failure to delete the old file is ignored, and the header is written from the start of the
	 * file.
	 */
	public void createFileWithHeader(String the_filename, int the_msg_count) throws IOException
	{
		try
		{
			// delete any existing file first
			File filename = new File(the_filename);
			if (filename.exists())
			{
				if(!filename.delete())
				{
					// do nothing
				}
			}
		}
		catch(Exception e)
		{
			// do nothing
		}
		
		RandomAccessFile rafile = new RandomAccessFile(the_filename, "rw" );
		rafile.writeBytes(signature);
		rafile.writeInt(version);
		rafile.writeInt(the_msg_count);
		rafile.close();
	}
	
	public void appendMessage(String the_filename, byte[] the_data, MessageDescriptor2 the_md) throws IOException
	{
		RandomAccessFile rafile = new RandomAccessFile(the_filename, "rw" );
		try
		{
		
		// A file shorter than the 12-byte header is treated as new, and the header is written from
		// position 0 with a count of 0.
		long file_length = rafile.length();
		// if empty then initialize the file header
		if (file_length < 12)
		{
			rafile.writeBytes(signature);
			rafile.writeInt(version);
			rafile.writeInt(0);  // initialize msg count
		}
		else
		{
			rafile.seek(file_length);
		}
		
		writeRecord(rafile, the_data, the_md);
		
		// The count is updated only after the record is written; a stored count of 3 becomes 4.
		rafile.seek(8); // offset to the message count, see createFileWithHeader method
		
		int msg_count = rafile.readInt();
		msg_count++;
		rafile.seek(8); // offset to the message count, see createFileWithHeader method
		rafile.writeInt(msg_count);
		}
		finally
		{
			rafile.close();
		}
	}

	/**
	 * Writes one record (descriptor and data) at the current position of the given file, as
	 * readRecord reads it.
	 */
	public void writeRecord(RandomAccessFile rafile, byte[] the_data, MessageDescriptor2 the_md) throws IOException
	{
		rafile.writeBytes(the_md.getStructId());
		rafile.writeInt(the_md.getVersion());
		
		rafile.writeBytes(the_md.getFormat());
		rafile.writeInt(the_md.getBackoutCount());

		rafile.writeInt(the_md.getCharacterSet());
		rafile.writeInt(the_md.getEncoding());
		rafile.writeInt(the_md.getExpiry());
		
		rafile.writeInt(the_md.getFeedback());
		rafile.writeInt(the_md.getMessageSequenceNumber());
		rafile.writeInt(the_md.getMessageType());
		
		rafile.writeInt(the_md.getOffset());
		rafile.writeInt(the_md.getOriginalLength());
		rafile.writeInt(the_md.getPersistence());
		
		rafile.writeInt(the_md.getPriority());
		rafile.writeInt(the_md.getPutApplicationType());
		rafile.writeInt(the_md.getReport());
		
		rafile.writeInt(the_md.getMessageFlags());
		rafile.writeInt(the_md.getTotalMessageLength());

		rafile.write(the_md.getAccountingToken());
		rafile.write(the_md.getCorrelationId());
		rafile.write(the_md.getGroupId());
		rafile.write(the_md.getMessageId());
		
		rafile.writeBytes(the_md.getApplicationIdData());
		rafile.writeBytes(the_md.getApplicationOriginData());
		rafile.writeBytes(the_md.getPutApplicationName());
		
		rafile.writeBytes(the_md.getReplyToQueueManagerName());
		rafile.writeBytes(the_md.getReplyToQueueName());
		rafile.writeBytes(the_md.getUserId());
		
		rafile.write(the_data);
	}

	// rethrows any exception, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
