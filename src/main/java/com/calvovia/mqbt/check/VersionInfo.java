package com.calvovia.mqbt.check;

import com.ibm.mq.constants.MQConstants;

/**
 * Name and version of the IBM MQ classes in use, from their jar's manifest.
 */
public class VersionInfo
{
    private Package mqPackage = MQConstants.class.getPackage();

    public String getName()
    {
        return mqPackage.getImplementationTitle();
    }
    public String getVersion()
    {
        return mqPackage.getImplementationVersion();
    }
}
