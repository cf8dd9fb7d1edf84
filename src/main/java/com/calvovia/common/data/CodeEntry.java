package com.calvovia.common.data;

/**
 * A numeric code with its text, an entry of a lookup table.
 */
public class CodeEntry
{
    private int code;
    private String text;

    public CodeEntry(int code, String text)
    {
        this.code = code;
        this.text = text;
    }
    public int getCode()
    {
        return code;
    }
    public String getText()
    {
        return text;
    }
}
