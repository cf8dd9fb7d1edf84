/*
 * Tests LicenseChecker. A made-up key and access code are refused. The trial counts whole days
 * from a start time kept under the key "TEST.trial.start" in this class's preferences node.
 */
package com.calvovia.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The trial is kept in the preferences of this test's own class, never in the program's.
 */
class LicenseCheckerTest
{
    /**
     * The L makes the product a long; 30 * DAY is 2,592,000,000, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Preferences node = Preferences.userNodeForPackage(LicenseCheckerTest.class);
    private final LicenseChecker checker = new LicenseChecker();

    @Test
    void licenceIsRefused()
    {
        // The made-up license must not give 'G', and the same inputs must report -1 days
        // remaining.
        assertNotEquals('G', checker.validateLicense("MQBT", "ABCD1234", "CODE", LicenseKeys.getKey(), "host"));
        assertEquals(-1, checker.getDaysRemaining("MQBT", "ABCD1234", "CODE", LicenseKeys.getKey(), "host"));
    }

    @Test
    void trialCountsDaysFromTheRecordedFirstRunAndEnds()
    {
        // Clears any start left by an earlier run, so checkTrial begins with none and 0 days are
        // expected.
        node.remove("TEST.trial.start");
        assertTrue(checker.checkTrial("TEST", LicenseKeys.getKey(), "host", LicenseCheckerTest.class));
        assertEquals(0, checker.getTrialDaysUsed());

        // The extra second puts the start just past the 12-day mark, so whole days used is 12, not
        // 11.
        node.putLong("TEST.trial.start", System.currentTimeMillis() - 12 * DAY - 1000);
        assertTrue(checker.checkTrial("TEST", LicenseKeys.getKey(), "host", LicenseCheckerTest.class));
        assertEquals(12, checker.getTrialDaysUsed());

        node.putLong("TEST.trial.start", System.currentTimeMillis() - 30 * DAY - 1000);
        assertFalse(checker.checkTrial("TEST", LicenseKeys.getKey(), "host", LicenseCheckerTest.class));

        // A start five days in the future must also end the trial.
        node.putLong("TEST.trial.start", System.currentTimeMillis() + 5 * DAY);
        assertFalse(checker.checkTrial("TEST", LicenseKeys.getKey(), "host", LicenseCheckerTest.class));
        // Removes the key so no later run starts from this value.
        node.remove("TEST.trial.start");
    }
}
