package com.calvovia.mqbt.model;

/**
 * How a worker reads one queue: its name, whether the messages are only browsed (left on the
 * queue), whether text is converted, and the get options.
 */
public class GetOptions
{
    private String queueName;
    private boolean convert;
    private boolean browse;
    private int options;
    private int bufferSize;
    private int maxMessageLength;

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }
    public String getQueueName()
    {
        return queueName;
    }
    public void setConvert(boolean convert)
    {
        this.convert = convert;
    }
    public boolean isConvertText()
    {
        return convert;
    }
    public void setBrowse(boolean browse)
    {
        this.browse = browse;
    }
    /**
     * @return true when the messages are browsed and stay on the queue
     */
    public boolean isDefaultQueue()
    {
        return browse;
    }
    public void setOptions(int options)
    {
        this.options = options;
    }
    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }
    public void setMaxMessageLength(int maxMessageLength)
    {
        this.maxMessageLength = maxMessageLength;
    }
}
