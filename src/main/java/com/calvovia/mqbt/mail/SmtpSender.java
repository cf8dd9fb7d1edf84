/*
 * Sends plain-text e-mail over SMTP through JavaMail, with the sender, subject and To, Cc and Bcc
 * lists fixed at construction. connect builds the session and opens one transport. sendText builds
 * each message on that session and sends it over that transport, and disconnect closes it. When
 * auth is on, SmtpAuthenticator reads username and password from this object at login. JavaMail
 * errors are logged and reported as false rather than thrown.
 */
package com.calvovia.mqbt.mail;

import com.calvovia.mqbt.MQBT;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * This is a helper class for sending emails. It wraps some of the JavaMail
 * functionality to make it a little easier to work with.
 */
public class SmtpSender {
    private String host = "";
    private String port = "465";
    private boolean useSsl = false;
    private boolean useAuth = false;
    /**
     * Package-private so SmtpAuthenticator can read the login when the transport authenticates.
     */
    String username = "";
    String password = "";
    /**
     * These empty arrays are replaced by the constructor, which stores the caller's arrays without
     * copying, so later changes to them affect the next sendText.
     */
    private String[] toAddresses = new String[0];
    private String[] ccAddresses = new String[0];
    private String[] bccAddresses = new String[0];
    private String fromAddress = "";
    private String subject = "";

    private Transport transport = null;
    private Session session = null;

    private Logger log;

    public SmtpSender(String host, String port, boolean useSsl, boolean useAuth,
                      String uid, String pwd, String[] toAddresses, String[] ccAddresses,
                      String[] bccAddresses, String printFromAddr, String printSubject)
    {
        this.log = Logger.getLogger(MQBT.class);
        this.host = host;
        this.port = port;
        this.useSsl = useSsl;
        this.useAuth = useAuth;
        this.username = uid;
        this.password = pwd;
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;
        this.fromAddress = printFromAddr;
        this.subject = printSubject;
    }
    
    public boolean connect()
    {
        boolean rc = false;
        
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        // STARTTLS is requested even with useSsl off; useSsl instead wraps the connection in an
        // SSL socket from the start, with no plain-socket fallback.
        props.put("mail.smtp.starttls.enable", "true");
        if (useAuth)
        {
            props.put("mail.smtp.auth", "true");
        }
        if (useSsl)
        {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
        

        if (useAuth)
        {
            // The session is kept in a field because sendText builds every message on it.
            session = Session.getInstance(props, new SmtpAuthenticator(this));
        }
        else
        {
            session = Session.getInstance(props, null);
        }

        try
        {
            transport = session.getTransport();
            // Host and port come from the properties; a failed connect leaves transport set but
            // unconnected and returns false.
            transport.connect();
            rc = true;
        }
        catch (NoSuchProviderException e)
        {
            log.error("SmtpEmail : connect(): " + e.getLocalizedMessage());
        }
        catch (MessagingException e)
        {
            log.error("SmtpEmail : connect(): " + e.getLocalizedMessage());
        }

        return(rc);
    }
    
    
    /**
     * Needs a successful connect first, since session and transport are set only there.
     */
    public boolean sendText(String text)
    {
        boolean rc = false;
        
        try
        {
            // Instantiate a new MimeMessage and fill it with the
            // required information.
            MimeMessage msg = new MimeMessage(session);
            // An address that doesn't parse throws AddressException, a MessagingException, so
            // nothing is sent and false is returned.
            msg.setFrom(new InternetAddress(fromAddress));
            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // Set message content
            msg.setContent(text, "text/plain");

            // Create all the recipients
            for (int i = 0; i < toAddresses.length; i++)
            {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddresses[i]));
            }
            for (int i = 0; i < ccAddresses.length; i++)
            {
                msg.addRecipient(Message.RecipientType.CC, new InternetAddress(ccAddresses[i]));
            }
            // Bcc recipients are added to the message too, so getAllRecipients below includes them
            // in the delivery list.
            for (int i = 0; i < bccAddresses.length; i++)
            {
                msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(bccAddresses[i]));
            }
            
            // Send message to the TO, CC and BCC recipients
            transport.sendMessage(msg, msg.getAllRecipients());
            
            rc = true;
        }
        catch (NoSuchProviderException e)
        {
            log.error("SmtpEmail : sendMsg(): " + e.getLocalizedMessage());
        }
        catch (MessagingException e)
        {
            log.error("SmtpEmail : sendMsg(): " + e.getLocalizedMessage());
        }
        
        return(rc);
    }
    
    /**
     * The transport is null unless connect ran.
     */
    public void disconnect()
    {
        try
        {
            if (transport != null)
            {
                transport.close();
            }
        }
        catch (MessagingException e)
        {
            log.error("SmtpEmail : disconnect(): " + e.getLocalizedMessage());
        }
    }
}
