/*
 * Checks that MQBT.dispatch takes the command name from the first argument, runs AddProfile with
 * the rest and returns true. An unknown name or an empty array gives false.
 */
package com.calvovia.mqbt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MQBTTest
{
    @Test
    void namedCommandIsReachedWithItsArgumentsAndUnknownOneRefused(@TempDir Path dir) throws Throwable
    {
        Path profiles = dir.resolve("profiles.properties");
        assertTrue(MQBT.dispatch(new String[] { "AddProfile", "-a", profiles.toString(), "-p", "P1", "-m", "QM1" }));
        // Profile fields are stored as "profile.field" keys.
        assertTrue(Files.readString(profiles).contains("P1.queueManagerName=QM1"));

        assertFalse(MQBT.dispatch(new String[] { "Nope" }));
        assertFalse(MQBT.dispatch(new String[0]));
    }
}
