/*
 * Tests the AddProfile, AlterProfile and Read commands against a comm profile file in the test's
 * temp folder. The tests run the commands through MQBT.dispatch and then reload the file as
 * Properties, so the assertions check the stored keys. Other tests build connection properties
 * straight from a CommProfile, with a security exit compiled into a jar and an in-memory LDAP
 * server. They also check a client profile whose exit class cannot be found.
 */
package com.calvovia.mqbt.alterprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.check.ConnectionPropertiesBuilder;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQC;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertStore;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileCommandsTest
{
    @TempDir
    Path dir;

    /**
     * Ignores what dispatch returns and always reads dir/profiles.properties, so a test must point
     * "-a" at that file; if the file is missing the load throws.
     */
    private Properties run(String... args) throws Throwable
    {
        MQBT.dispatch(args);
        Properties profiles = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve("profiles.properties")))
        {
            profiles.load(in);
        }
        return profiles;
    }

    @Test
    void addProfileWritesANewNameAndRefusesAnExistingOne() throws Throwable
    {
        String file = dir.resolve("profiles.properties").toString();
        // -C and -D are flags: the word after each is the next option
        Properties p = run("AddProfile", "-a", file, "-p", "P1", "-m", "QM1", "-C", "-h", "host1", "-c", "CH1", "-D");
        assertEquals("QM1", p.get("P1.queueManagerName"));
        assertEquals("D", p.get("P1.platform"));
        assertEquals("true", p.get("P1.userIdCompatibility"));
        assertEquals("host1", p.get("P1.hostName"));
        // No port was given, so AddProfile stored 1414.
        assertEquals("1414", p.get("P1.port"));

        // P1 already exists, so the second AddProfile must leave QM1 in place rather than write
        // QM2.
        p = run("AddProfile", "-a", file, "-p", "P1", "-m", "QM2");
        assertEquals("QM1", p.get("P1.queueManagerName"));
    }

    @Test
    void alterProfileChangesTheGivenFieldsOfAnExistingProfileOnly() throws Throwable
    {
        String file = dir.resolve("profiles.properties").toString();
        run("AddProfile", "-a", file, "-p", "P1", "-m", "QM1", "-C", "-M");
        // Only the password is given; the asserts below check that the other fields keep what
        // AddProfile wrote.
        Properties p = run("AlterProfile", "-a", file, "-p", "P1", "-w", "secret");
        assertEquals("secret", p.get("P1.password"));
        assertEquals("QM1", p.get("P1.queueManagerName"));
        assertEquals("M", p.get("P1.platform"));
        assertEquals("true", p.get("P1.userIdCompatibility"));

        // AlterProfile of an unknown profile P2 must leave the file byte for byte unchanged.
        String before = Files.readString(Path.of(file));
        run("AlterProfile", "-a", file, "-p", "P2", "-w", "other");
        assertEquals(before, Files.readString(Path.of(file)));
    }

    @Test
    void profilesWhoseNamesShareAStartAreFoundAndReplacedApart() throws Throwable
    {
        // Both calls point the queue manager root at the same dir, so QM1 and QM2 exist side by
        // side; the file is then deleted so that only the profiles added below are in it.
        Fixture.queueManager(dir, "QM2", "Q");
        String file = Fixture.queueManager(dir, "QM1", "Q");
        Files.delete(Path.of(file));
        run("AddProfile", "-a", file, "-p", "P1.X", "-m", "QM2");
        assertEquals("QM1", run("AddProfile", "-a", file, "-p", "P1", "-m", "QM1").get("P1.queueManagerName"));
        Properties p = run("AlterProfile", "-a", file, "-p", "P1", "-u", "zed");
        assertEquals("zed", p.get("P1.userId"));
        assertEquals("QM2", p.get("P1.X.queueManagerName"));
        // P1.X keeps its empty userId, because altering P1 must not touch keys under "P1.X." even
        // though they start with "P1.".
        assertEquals("", p.get("P1.X.userId"));

        Fixture.put("QM1", "Q", "on QM1");
        Fixture.put("QM2", "Q", "on QM2");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Read prints the message bodies to System.out, so output is captured here and restored in
        // finally, even when an assert fails.
        System.setOut(new PrintStream(buf, true));
        try
        {
            MQBT.dispatch(new String[] { "Read", "-a", file, "-p", "P1", "-q", "Q" });
            // Each profile must reach its own queue manager: P1 sees only QM1's message and P1.X
            // only QM2's.
            assertTrue(buf.toString().contains("on QM1") && !buf.toString().contains("on QM2"));
            buf.reset();
            MQBT.dispatch(new String[] { "Read", "-a", file, "-p", "P1.X", "-q", "Q" });
            assertTrue(buf.toString().contains("on QM2") && !buf.toString().contains("on QM1"));
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    void theConnectionTakesTheProfilesExitFromItsJarAndTheLdapCertStore() throws Exception
    {
        Path source = Files.writeString(dir.resolve("AuditExit.java"), "public class AuditExit implements com.ibm.mq.MQSecurityExit {"
            + " public byte[] securityExit(com.ibm.mq.MQChannelExit x, com.ibm.mq.MQChannelDefinition d, byte[] b) { return b; } }");
        // Compiles against the jar or folder that holds MQSecurityExit, found from its code
        // source.
        String mqJar = Path.of(MQSecurityExit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", mqJar, source.toString()));
        Path jar = dir.resolve("exits.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("AuditExit.class"));
            out.write(Files.readAllBytes(dir.resolve("AuditExit.class")));
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        // Port 0 lets the server pick a free loopback port, read back with getListenPort below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try
        {
            CommProfile profile = new CommProfile();
            profile.hostName = "localhost";
            profile.channelName = "SYSTEM.DEF.SVRCONN";
            profile.securityExitName = "AuditExit";
            profile.securityExitPath = jar.toString();
            profile.securityExitData = "audit data";
            profile.ldapServer = "127.0.0.1";
            profile.ldapPort = ldap.getListenPort();
            Hashtable<String, Object> props = new ConnectionPropertiesBuilder().build(profile);
            // The exit class is loaded from the jar named by securityExitPath and set as an
            // MQSecurityExit instance, with the profile's data passed as the exit's user data.
            assertTrue(props.get(CMQC.SECURITY_EXIT_PROPERTY) instanceof MQSecurityExit);
            assertEquals("audit data", props.get(CMQC.SECURITY_EXIT_USER_DATA_PROPERTY));
            // The ldapServer and ldapPort fields become a cert store collection whose first
            // CertStore is of type LDAP.
            assertEquals("LDAP", ((Collection<?>) props.get(CMQC.SSL_CERT_STORE_PROPERTY)).stream().map(c -> ((CertStore) c).getType()).findFirst().get());
        }
        finally
        {
            // true also closes any connections still open, so the listener does not outlive the
            // test.
            ldap.shutDown(true);
        }
    }

    @Test
    void aClientProfileConnectsUnlessItsFolderLacksItsExit() throws Throwable
    {
        // Gives QM1 with queue Q1 and the file dir/profiles.properties, which run reads.
        String file = Fixture.queueManager(dir, "QM1", "Q");
        run("AddProfile", "-a", file, "-p", "C1", "-m", "QM1", "-h", "localhost", "-c", "SYSTEM.DEF.SVRCONN",
            "-x", "NoSuchExit", "-f", dir.toString(), "-g", "data");
        run("AddProfile", "-a", file, "-p", "C2", "-m", "QM1", "-h", "localhost", "-c", "SYSTEM.DEF.SVRCONN");
        StringWriter log = new StringWriter();
        // Collects just the message text of each log event on MQBT's logger, so the asserts below
        // can look for exact phrases.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(MQBT.class).addAppender(appender);
        try
        {
            // C1 names an exit class that is not in dir, so dispatch throws
            // IllegalArgumentException; C2 has no exit and must connect and read the empty queue.
            assertThrows(IllegalArgumentException.class, () -> MQBT.dispatch(new String[] { "Read", "-a", file, "-p", "C1", "-q", "Q" }));
            MQBT.dispatch(new String[] { "Read", "-a", file, "-p", "C2", "-q", "Q" });
        }
        finally
        {
            // Detached in finally so later tests do not keep writing to this StringWriter.
            Logger.getLogger(MQBT.class).removeAppender(appender);
        }
        // The missing class is logged as a ClassNotFoundException during connect, and the
        // successful connection's Read reports zero messages.
        assertTrue(log.toString().contains("doConnect: ClassNotFoundException: NoSuchExit"));
        assertTrue(log.toString().contains("Read : Total messages read: 0"));
    }
}
