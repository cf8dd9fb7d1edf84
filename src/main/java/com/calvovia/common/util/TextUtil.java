package com.calvovia.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for command replies and ids.
 */
public class TextUtil
{
    private TextUtil()
    {
    }

    /**
     * @return the value inside KEYWORD(...) of an MQSC reply, "" when the keyword is absent; TYPE
     *         does not match DEFTYPE
     */
    public static String getAttribute(String keyword, String mqscReply)
    {
        Matcher m = Pattern.compile("(?<![A-Za-z0-9])" + Pattern.quote(keyword) + "\\(([^)]*)\\)").matcher(mqscReply);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * @return the bytes as hexadecimal digits
     */
    public static String bytesToString(byte[] b)
    {
        return HexUtil.bytesToHex(b);
    }
}
