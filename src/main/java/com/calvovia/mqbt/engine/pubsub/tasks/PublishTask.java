package com.calvovia.mqbt.engine.pubsub.tasks;

import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.reader.ImportTopicTask;
import com.calvovia.mqbt.util.MessageFileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.util.Date;

/**
 * PublishServer's worker: publishes one body, the whole file or else the text, maxMessages times
 * to the topic, waiting delay milliseconds between puts. The topic open, the MQMD ini and the
 * RFH headers are those of ImportTopicTask.
 */
public class PublishTask extends ImportTopicTask
{
	private String  inputFile;
	private String  text;
	private String  name;
	private int     maxMessages   = 0;
	private int     delay         = 0;
	private long    elapsedMillis = 0;

	public PublishTask(CommProfile        commProfile, 
	                   ConnectionSettings settings, 
	                   String             inputFile, 
	                   String             mqmdIni, 
	                   int                maxMessages, 
	                   int                delay, 
	                   String             text, 
	                   String             format, 
	                   String             usrFolder, 
	                   String             name)
	{
		super(commProfile, settings, inputFile, mqmdIni, text, format, usrFolder, false, name);
		this.inputFile   = inputFile;
		this.text        = text;
		this.name        = name;
		this.maxMessages = maxMessages;
		this.delay       = delay;
	}

	public void execute()
	{
		long startTime = new Date().getTime();
		publish();
		elapsedMillis = new Date().getTime() - startTime;
	}

	/**
	 * The first failed put ends the run; the count keeps the messages already put.
	 */
	@Override
	protected void putMessages(MQTopic topic)
	{
		try
		{
			byte[] body = (inputFile != null) ? new MessageFileStore().readAllBytes(inputFile) : text.getBytes();
			for (int i = 0; i < maxMessages; i++)
			{
				if (i > 0 && delay > 0)
				{
					Thread.sleep(delay);
				}
				putMessage(topic, body);
			}
		}
		catch (MQException e)
		{
			logger.error(name + " : MQPublishServer : " + e.getLocalizedMessage());
			logger.error(name + " : MQPublishServer : " + resourceBundle.getString("pane.compcode") + " = " + e.completionCode +
			             " " + resourceBundle.getString("pane.reasoncode") + " = " + e.reasonCode + " - " + MQConstants.lookup(e.reasonCode, "MQRC_.*"));
		}
		catch (IOException e)
		{
			logger.error(name + " : MQPublishServer : " + e.getLocalizedMessage());
		}
		catch (InterruptedException e)
		{
			logger.error(name + " : MQPublishServer : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Whole seconds, never below 1, since the caller divides by it.
	 */
	public int getElapsedTime()
	{
		long seconds = elapsedMillis / 1000;
		return (int) (seconds < 1 ? 1 : seconds);
	}
}
