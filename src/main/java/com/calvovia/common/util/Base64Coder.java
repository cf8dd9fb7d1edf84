package com.calvovia.common.util;

import java.util.Base64;

/**
 * Base64 in the standard alphabet.
 */
public class Base64Coder
{
    public static char[] encode(byte[] in)
    {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }
}
