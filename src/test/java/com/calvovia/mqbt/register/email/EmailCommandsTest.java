/*
 * Starts a GreenMail SMTP and POP3 server on free local ports for each test and writes an
 * email.ini pointing at them. The tests then run SendEmail, which mails queue messages, and
 * GetEmail, which puts mailbox messages on a queue, through MQBT.dispatch. One test covers an RFH2
 * round trip; another reads EmailIni directly to check the defaults for missing keys.
 */
package com.calvovia.mqbt.register.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.mqbt.Fixture;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.EmailIni;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailCommandsTest
{
    @TempDir
    Path dir;
    private GreenMail mail;
    private String ini;

    @BeforeEach
    void startMailServer() throws Exception
    {
        // Port 0 gives each server a free port; the ini below reads the ports back, so it must be
        // written after start().
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3") });
        mail.start();
        // This mailbox account receives the SMTP mail and is the login the POP section uses.
        mail.setUser("to@example.org", "to", "secret");
        ini = dir.resolve("email.ini").toString();
        Files.writeString(Path.of(ini), "[SMTP]\nhostname = 127.0.0.1\nport = " + mail.getSmtp().getPort()
            + "\nuserid = mq@example.org\ntoaddress = to@example.org\n[POP]\nhostname = 127.0.0.1\nport = "
            + mail.getPop3().getPort() + "\nuseauth = true\nuserid = to\npassword = secret\ndelete = true\n");
    }

    @AfterEach
    void stopMailServer()
    {
        mail.stop();
    }

    private List<String> received() throws Exception
    {
        List<String> bodies = new ArrayList<String>();
        for (MimeMessage m : mail.getReceivedMessages())
        {
            // Trimmed because the stored content can carry trailing line breaks.
            bodies.add(m.getContent().toString().trim());
        }
        return bodies;
    }

    private void deliver(String body) throws Exception
    {
        // Drops a plain-text message into the POP user's mailbox for GetEmail to fetch.
        GreenMailUtil.sendTextEmail("to@example.org", "from@example.org", "s", body, mail.getSmtp().getServerSetup());
    }

    @Test
    void sendEmailMailsEachMessageOfTheQueue() throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QM1", "Q1");
        // a profile that AddProfile writes is the one SendEmail connects with
        MQBT.dispatch(new String[] { "AddProfile", "-a", profiles, "-p", "P2", "-m", "QM1" });
        Fixture.put("QM1", "Q1", "one", "two", "three");
        MQBT.dispatch(new String[] { "SendEmail", "-a", profiles, "-p", "P2", "-q", "Q1", "-e", ini, "-D" });
        assertEquals(List.of("one", "two", "three"), received());
        // Q1 is empty after sending, so each message was taken off the queue as it was mailed.
        assertEquals(List.of(), Fixture.bodies("QM1", "Q1"));
    }

    @Test
    void getEmailPutsEachEmailOnTheQueueTakingTheTextPartOfAMultipart() throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QM1", "Q2");
        deliver("first");
        // A multipart message with a binary attachment; only its text part, "second", should reach
        // the queue.
        GreenMailUtil.sendAttachmentEmail("to@example.org", "from@example.org", "s", "second", new byte[] { 1, 2 },
            "application/octet-stream", "a.bin", "a", mail.getSmtp().getServerSetup());
        MQBT.dispatch(new String[] { "GetEmail", "-a", profiles, "-p", "P1", "-q", "Q2", "-e", ini, "-S" });
        List<String> bodies = Fixture.bodies("QM1", "Q2");
        assertEquals(List.of("first", "second"), List.of(bodies.get(0).trim(), bodies.get(1).trim()));
        assertEquals(2, bodies.size());
    }

    @Test
    void rfh2HeaderPutByGetEmailIsRemovedBySendEmail() throws Throwable
    {
        String profiles = Fixture.queueManager(dir, "QM1", "Q3");
        deliver("body");
        MQBT.dispatch(new String[] { "GetEmail", "-a", profiles, "-p", "P1", "-q", "Q3", "-e", ini, "-R", "-r", "<usr><k>v</k></usr>" });
        // No mail has been sent yet, so the check after it confirms GetEmail only read the
        // mailbox.
        assertTrue(Fixture.bodies("QM1", "Q3").get(0).startsWith("RFH "));
        assertEquals(List.of(), received());
        MQBT.dispatch(new String[] { "SendEmail", "-a", profiles, "-p", "P1", "-q", "Q3", "-e", ini, "-X" });
        // The mailed body is plain "body", so the RFH2 header was left out of the email.
        assertEquals(List.of("body"), received());
    }

    @Test
    void emailIniReadsEachSectionWithItsDefaults() throws Exception
    {
        // Only the hostname and addresses are given, so the assertions show the defaults EmailIni
        // fills in for everything else.
        Files.writeString(Path.of(ini), "[SMTP]\nhostname = mail.example.org\nuserid = mq@example.org\ntoaddress = a@example.org,b@example.org\n"
            + "[POP]\nhostname = pop.example.org\n");
        EmailIni smtp = new EmailIni();
        smtp.loadSmtpValues2("T", ini, "MQBT", "V1");
        assertEquals("mail.example.org", smtp.getHostname());
        assertEquals("465", smtp.getPort());
        assertEquals("mq@example.org", smtp.getFromAddress());
        // The subject is built from the name and version arguments, joined by " :: ".
        assertEquals("MQBT :: V1", smtp.getSubject());
        // The comma-separated toaddress value is split into two addresses.
        assertEquals(2, smtp.getToAddresses().length);
        EmailIni pop = new EmailIni();
        pop.loadPopValues2("T", ini);
        assertEquals("pop.example.org", pop.getHostname());
        // With no port or folder in the POP section, the defaults are 110 and INBOX.
        assertEquals("110", pop.getPort());
        assertEquals("INBOX", pop.getFolder());
    }
}
