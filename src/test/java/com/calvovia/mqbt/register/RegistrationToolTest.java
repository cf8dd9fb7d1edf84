/*
 * Drives the Register command with an MQBT.ini written into the temporary directory, which becomes
 * user.dir for the run, and returns everything it logged. A local proxy that refuses connections
 * records the requests it gets. This shows a well-formed key reaching the network step without
 * changing the stored record, while malformed keys never reach the proxy.
 */
package com.calvovia.mqbt.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.store.RegistrationRecord;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import registration.RefusingRegistrationProxy;

class RegistrationToolTest
{
    @TempDir
    Path dir;

    /** Runs Register with the key and the proxy port in MQBT.ini; returns what it logged. */
    private String register(String key, int proxyPort) throws Throwable
    {
        // The key goes in the qmgrname entry, and listenaddress and httpport direct the connection
        // through the local proxy.
        Files.writeString(dir.resolve("MQBT.ini"), "hostname = Ann Example\nuserid = a+b@example.org\nqmgrname = " + key
            + "\nlistenaddress = 127.0.0.1\nhttpport = " + proxyPort + "\n");
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(MQBT.class).addAppender(appender);
        String userDir = System.getProperty("user.dir");
        // Register finds MQBT.ini through user.dir; the value and the appender are put back in
        // finally, even if dispatch throws.
        System.setProperty("user.dir", dir.toString());
        try
        {
            MQBT.dispatch(new String[] { "Register" });
        }
        finally
        {
            System.setProperty("user.dir", userDir);
            Logger.getLogger(MQBT.class).removeAppender(appender);
        }
        return log.toString();
    }

    @Test
    void wellFormedKeyIsSentThroughTheProxyAndTheRefusalReported() throws Throwable
    {
        // Port 0 lets the proxy take a free port, and try-with-resources closes it after the test.
        try (RefusingRegistrationProxy proxy = new RefusingRegistrationProxy(0))
        {
            // Read before the run so the refusal can be shown to leave the stored default queue
            // unchanged.
            String saved = new RegistrationRecord("Register").getDefaultQueue();
            String log = register("2024-tabc-1234-wxyz", proxy.getPort());
            assertTrue(proxy.getRequests().get(0).startsWith("CONNECT registration.example:443 "));
            // The expected text comes from the language bundle, so the check follows the bundle's
            // wording.
            assertTrue(log.contains(ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang").getString("popup.cannotreachcw_p1")));
            assertEquals(saved, new RegistrationRecord("Register").getDefaultQueue());
        }
    }

    @Test
    void malformedKeyStopsAtTheLocalCheck() throws Throwable
    {
        try (RefusingRegistrationProxy proxy = new RefusingRegistrationProxy(0))
        {
            // [3]: a digit among the letters of 5-8 or 13-16; [4]: a letter among 1-4 or 9-12
            assertTrue(register("2024TAB91234WXYZ", proxy.getPort()).contains(" [3]"));
            assertTrue(register("2024TABC12X4WXYZ", proxy.getPort()).contains(" [4]"));
            // A 12-character key fails the length check, and the message mentions 16.
            assertTrue(register("2024TABC1234", proxy.getPort()).contains("16"));
            // None of the three malformed keys caused a connection through the proxy.
            assertTrue(proxy.getRequests().isEmpty());
        }
    }
}
