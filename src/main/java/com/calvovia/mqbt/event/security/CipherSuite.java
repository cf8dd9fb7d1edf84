package com.calvovia.mqbt.event.security;

/**
 * One cipher spec: the cipher suite name on IBM JREs and on other JREs, its protocol and whether
 * it is FIPS compliant.
 */
public class CipherSuite
{
    private String ibmName;
    private String oracleName;
    private String protocol;
    private boolean fips;

    public CipherSuite(String ibmName, String oracleName, String protocol, boolean fips)
    {
        this.ibmName = ibmName;
        this.oracleName = oracleName;
        this.protocol = protocol;
        this.fips = fips;
    }
    public String getIbmName()
    {
        return ibmName;
    }
    public String getOracleName()
    {
        return oracleName;
    }
}
