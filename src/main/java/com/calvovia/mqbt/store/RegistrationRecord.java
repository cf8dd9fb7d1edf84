package com.calvovia.mqbt.store;

import java.util.prefs.Preferences;

/**
 * The registration that the Register command saves once the registration server has issued an
 * access code. It is kept in the user preferences, one record for the whole program, so every
 * command reads what Register saved.
 */
public class RegistrationRecord
{
    private Preferences node = Preferences.userNodeForPackage(RegistrationRecord.class).node("registration");
    private String licenseKey = "";
    private String accessCode = "";
    private String userName = "";
    private String email = "";
    private String decodedAccessCode = "";

    /**
     * @param programName the program asking; the record is the same for every program name
     */
    public RegistrationRecord(String programName)
    {
    }

    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }
    public void setAccessCode(String accessCode)
    {
        this.accessCode = accessCode;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }
    public void setDecodedAccessCode(String decodedAccessCode)
    {
        this.decodedAccessCode = decodedAccessCode;
    }

    public void save()
    {
        node.put("licensekey", licenseKey);
        node.put("accesscode", accessCode);
        node.put("username", userName);
        node.put("email", email);
        node.put("decodedaccesscode", decodedAccessCode);
    }

    /**
     * @return the saved access code, "" when none was saved
     */
    public String getDefaultQueue()
    {
        return node.get("accesscode", "");
    }
}
