package com.calvovia.mqbt.alterprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvovia.mqbt.MQBT;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileCommandsTest
{
    @TempDir
    Path dir;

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
        assertEquals("1414", p.get("P1.port"));

        p = run("AddProfile", "-a", file, "-p", "P1", "-m", "QM2");
        assertEquals("QM1", p.get("P1.queueManagerName"));
    }

    @Test
    void alterProfileChangesTheGivenFieldsOfAnExistingProfileOnly() throws Throwable
    {
        String file = dir.resolve("profiles.properties").toString();
        run("AddProfile", "-a", file, "-p", "P1", "-m", "QM1", "-C", "-M");
        Properties p = run("AlterProfile", "-a", file, "-p", "P1", "-w", "secret");
        assertEquals("secret", p.get("P1.password"));
        assertEquals("QM1", p.get("P1.queueManagerName"));
        assertEquals("M", p.get("P1.platform"));
        assertEquals("true", p.get("P1.userIdCompatibility"));

        String before = Files.readString(Path.of(file));
        run("AlterProfile", "-a", file, "-p", "P2", "-w", "other");
        assertEquals(before, Files.readString(Path.of(file)));
    }
}
