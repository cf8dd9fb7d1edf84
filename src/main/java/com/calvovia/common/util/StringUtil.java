package com.calvovia.common.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers. pad, rightPad and padRight are one operation under the names the callers use,
 * and so are replace and replaceAll.
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Fills s on the right with fill until it is n characters long; null gives "" filled.
     */
    public static String padRight(String s, String fill, int n)
    {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < n)
        {
            sb.append(fill);
        }
        return sb.toString();
    }

    public static String pad(String s, String fill, int n)
    {
        return padRight(s, fill, n);
    }

    public static String rightPad(String s, String fill, int n)
    {
        return padRight(s, fill, n);
    }

    /**
     * Fills s on the left with fill until it is n characters long; null gives "" filled.
     */
    public static String padLeft(String s, String fill, int n)
    {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < n)
        {
            sb.insert(0, fill);
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence of the literal text from by to.
     */
    public static String replace(String s, String from, String to)
    {
        return s == null ? null : s.replace(from, to);
    }

    public static String replaceAll(String s, String from, String to)
    {
        return replace(s, from, to);
    }

    /**
     * An object name as a safe file name: characters other than letters, digits, '.', '_' and '-'
     * become '_'.
     */
    public static String toFileName(String name)
    {
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The text's bytes in exactly n bytes, cut or filled with zero bytes.
     */
    public static byte[] toFixedBytes(String s, int n)
    {
        byte[] result = new byte[n];
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, result, 0, Math.min(n, b.length));
        return result;
    }

    /**
     * @return the number in s, or fallback when s is unset or not a number
     */
    public static int toInt(String s, int fallback)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return fallback;
        }
    }
}
