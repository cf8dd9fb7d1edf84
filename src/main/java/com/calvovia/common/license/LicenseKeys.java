package com.calvovia.common.license;

/**
 * The product's key data, which the licence and trial checks are given.
 */
public class LicenseKeys
{
    private LicenseKeys()
    {
    }

    public static String getKey()
    {
        return "MQBT";
    }
}
