package com.calvovia.common.license;

import java.util.prefs.Preferences;

/**
 * Licence and trial checks.
 *
 * A licence is good ('G') only with an access code that the maker's registration server issued
 * for it. This program holds no way to make or verify such a code, so every licence is refused
 * here. The trial runs for 30 days from the first run, kept in the user preferences of the class
 * the caller names.
 */
public class LicenseChecker
{
    public static final int TRIAL_DAYS = 30;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private int trialDaysUsed = 0;

    /**
     * @return 'G' good, 'X' expired, any other value invalid; never 'G' here
     */
    public char validateLicense(String product, String licenseKey, String accessCode, String keyData, String machineId)
    {
        return 'I';
    }

    /**
     * @return the decoded access code, "" when it does not decode
     */
    public String decodeAccessCode(String product, String licenseKey, String accessCode)
    {
        return "";
    }

    /**
     * @return the days left on the licence, -1 for none
     */
    public long getDaysRemaining(String product, String licenseKey, String accessCode, String keyData, String machineId)
    {
        return -1;
    }

    /**
     * Records the first run on the first call, then counts the days since.
     *
     * @return true while fewer than 30 days have been used
     */
    public boolean checkTrial(String product, String keyData, String machineId, Class<?> anchor)
    {
        Preferences node = Preferences.userNodeForPackage(anchor);
        String key = product + ".trial.start";
        long now = System.currentTimeMillis();
        long start = node.getLong(key, -1);
        if (start == -1)
        {
            start = now;
            node.putLong(key, start);
            try
            {
                node.flush();
            }
            catch (Exception e)
            {
                // kept in memory until the preferences are written at exit
            }
        }
        // A clock set back before the first run ends the trial rather than extending it.
        trialDaysUsed = (now < start) ? TRIAL_DAYS : (int) ((now - start) / DAY_MILLIS);
        return trialDaysUsed < TRIAL_DAYS;
    }

    /**
     * @return the days used at the last checkTrial
     */
    public int getTrialDaysUsed()
    {
        return trialDaysUsed;
    }
}
