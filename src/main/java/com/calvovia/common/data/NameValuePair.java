/*
 * Holds a name with its value as two strings, both set once by the constructor; neither has a
 * setter.
 */
package com.calvovia.common.data;

/**
 * A name with its value.
 */
public class NameValuePair
{
    private String name;
    private String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
    public String getName()
    {
        return name;
    }
    public String getValue()
    {
        return value;
    }
}
