package com.calvovia.mqbt.header;

import com.ibm.mq.constants.MQConstants;

/**
 * Names the reason codes that have no MQRC_ constant, such as the PCF (MQRCCF_) codes.
 */
public class ReasonCodeLookup
{
    /**
     * This method returns the name of the IBM MQ reason code.
     * @param code
     * @return String, empty when the code has no name
     */
    public String lookupName(int code)
    {
        String result = MQConstants.lookup(code, "MQRCCF_.*");
        return (result == null) ? "" : result;
    }
}
