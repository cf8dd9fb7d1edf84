package com.calvovia.common.util;

import java.net.InetAddress;

/**
 * Facts about this machine and its user.
 */
public class SystemInfo
{
    private SystemInfo()
    {
    }

    /**
     * @return the id of this machine that a licence or trial is bound to: its host name
     */
    public static String getSystemId()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * @return the operating system user running the program
     */
    public static String getUserId()
    {
        return System.getProperty("user.name");
    }

    public static String getHostAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
