package com.calvovia.mqbt.model;

/**
 * The topic a publisher writes to: its topic string.
 */
public class TopicProperties
{
    private String topicString;

    public void setTopicString(String topicString)
    {
        this.topicString = topicString;
    }
    public String getTopicString()
    {
        return topicString;
    }
}
