package com.calvovia.common.util;

/**
 * Hexadecimal text of bytes and numbers, upper case.
 */
public class HexUtil
{
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private HexUtil()
    {
    }

    /**
     * @return two hex digits per byte; "" for null
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        if (bytes != null)
        {
            for (byte b : bytes)
            {
                sb.append(charToHex((char) b));
            }
        }
        return sb.toString();
    }

    /**
     * @return the two hex digits of the character's low byte
     */
    public static String charToHex(char c)
    {
        return HEX_DIGITS.charAt((c & 0xF0) >> 4) + "" + HEX_DIGITS.charAt(c & 0x0F);
    }

    /**
     * @return eight hex digits, e.g. 48 gives "00000030"
     */
    public static String intToHex(int value)
    {
        return charToHex((char) (value >>> 24)) + charToHex((char) (value >>> 16)) + charToHex((char) (value >>> 8)) + charToHex((char) value);
    }
}
