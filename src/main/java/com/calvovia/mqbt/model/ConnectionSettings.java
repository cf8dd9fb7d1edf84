/*
 * Holds the topic settings for a worker that reads or writes one topic. Only the topic string and
 * the conversion flag can be read back; the size, options and remove flag are set but never read
 * here.
 */
package com.calvovia.mqbt.model;

/**
 * How a worker reads or writes one topic: its topic string and whether text is converted.
 */
public class ConnectionSettings
{
    private String topic;
    private boolean convertOnGet;
    private int maxMessageSize;
    private int options;
    private boolean removeMessages;

    public void setTopic(String topic)
    {
        this.topic = topic;
    }
    public String getTopicString()
    {
        return topic;
    }
    public void setConvertOnGet(boolean convertOnGet)
    {
        this.convertOnGet = convertOnGet;
    }
    /**
     * Returns the flag that setConvertOnGet stored, so true exactly when text conversion on get
     * was requested.
     */
    public boolean isTextMessage()
    {
        return convertOnGet;
    }
    public void setMaxMessageSize(int maxMessageSize)
    {
        this.maxMessageSize = maxMessageSize;
    }
    public void setOptions(int options)
    {
        this.options = options;
    }
    public void setRemoveMessages(boolean removeMessages)
    {
        this.removeMessages = removeMessages;
    }
}
