package com.calvovia.mqbt.backup;

import com.calvovia.mqbt.check.QueueManagerThread;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the queues matching a mask and a type through a PCF inquiry. Each row holds five text
 * cells: name, type, current depth, open input count and open output count; a cell is "" when
 * the queue type has no such attribute.
 */
public class QueueLister extends QueueManagerThread
{
	private String     mask;
	private int        queueType;
	private boolean    includeSystem;
	private String     name;
	private Object[][] rows;

	public QueueLister(CommProfile commProfile, String mask, int queueType, boolean includeSystem, String name)
	{
		super(commProfile);
		this.mask          = mask;
		this.queueType     = queueType;
		this.includeSystem = includeSystem;
		this.name          = name;
	}

	/**
	 * Rows are reset to an empty array first, so an unknown name, an empty result or a failure
	 * leaves no rows.
	 */
	public void execute()
	{
		rows = new Object[0][0];

		PCFMessageAgent agent = null;
		try
		{
			if (!connect())
			{
				return;
			}
			if (!hasOpenCommandInputQueue())
			{
				logger.error(name + " : QueueLister : " + resourceBundle.getString("lbl.cmdservernotrunning"));
				return;
			}

			agent = new PCFMessageAgent(queueManager);
			PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q);
			request.addParameter(MQConstants.MQCA_Q_NAME, mask);
			request.addParameter(MQConstants.MQIA_Q_TYPE, queueType);
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, new int[] { MQConstants.MQCA_Q_NAME,
			                                                              MQConstants.MQIA_Q_TYPE,
			                                                              MQConstants.MQIA_CURRENT_Q_DEPTH,
			                                                              MQConstants.MQIA_OPEN_INPUT_COUNT,
			                                                              MQConstants.MQIA_OPEN_OUTPUT_COUNT });
			PCFMessage[] responses = agent.send(request);

			ArrayList<Object[]> list = new ArrayList<Object[]>();
			for (int i = 0; i < responses.length; i++)
			{
				if (responses[i].getCompCode() != MQConstants.MQCC_OK ||
				    responses[i].getParameterValue(MQConstants.MQCA_Q_NAME) == null)
				{
					continue;
				}
				String queueName = responses[i].getStringParameterValue(MQConstants.MQCA_Q_NAME).trim();
				// SYSTEM queues are left out unless -S asked for them.
				if (!includeSystem && queueName.startsWith("SYSTEM."))
				{
					continue;
				}
				int type = responses[i].getIntParameterValue(MQConstants.MQIA_Q_TYPE);
				list.add(new Object[] { queueName,
				                        MQConstants.lookup(type, "MQQT_.*").replace("MQQT_", ""),
				                        intCell(responses[i], MQConstants.MQIA_CURRENT_Q_DEPTH),
				                        intCell(responses[i], MQConstants.MQIA_OPEN_INPUT_COUNT),
				                        intCell(responses[i], MQConstants.MQIA_OPEN_OUTPUT_COUNT) });
			}
			rows = list.toArray(new Object[list.size()][]);
		}
		catch (PCFException e)
		{
			// An unknown name or a mask that matches nothing is an empty list, which the caller
			// reports.
			if (e.reasonCode != MQConstants.MQRC_UNKNOWN_OBJECT_NAME && e.reasonCode != MQConstants.MQRCCF_NONE_FOUND)
			{
				logMQException(name, "QueueLister", e);
			}
		}
		catch (MQException e)
		{
			logMQException(name, "QueueLister", e);
		}
		catch (IOException e)
		{
			logger.error(name + " : QueueLister : " + e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (agent != null)
				{
					agent.disconnect();
				}
				if (queueManager != null)
				{
					queueManager.disconnect();
				}
			}
			catch (MQException e)
			{
				logMQException(name, "QueueLister", e);
			}
		}
	}

	/**
	 * This is null before execute runs. Afterwards it is never null, though it may be empty.
	 */
	public Object[][] getQueueList()
	{
		return rows;
	}

	/**
	 * @return the integer attribute as text, or "" when the response does not carry it
	 */
	private String intCell(PCFMessage response, int id)
	{
		return (response.getParameterValue(id) == null) ? "" : String.valueOf(response.getParameterValue(id));
	}
}
