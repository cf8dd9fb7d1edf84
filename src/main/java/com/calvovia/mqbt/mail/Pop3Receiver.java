/*
 * Reads e-mail from a POP3 mailbox through JavaMail, with optional SSL and login. A caller
 * connects first, then calls getMessageCount, which opens the configured folder read-write and
 * caches its messages. getMessageBody and deleteMessage then address that cached array by
 * zero-based index. deleteMessage only sets a flag, and removal happens when disconnect or a later
 * getMessageCount closes the folder with expunge set. JavaMail errors are logged and reported
 * through return values (false, an empty body or an unchanged count) rather than thrown.
 */
package com.calvovia.mqbt.mail;

import com.calvovia.mqbt.MQBT;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * This is a helper class for receiving emails over POP3. It wraps some of the JavaMail
 * functionality to make it a little easier to work with.
 */
public class Pop3Receiver {
    /**
     * Each of these defaults is overwritten, since the only constructor assigns every setting
     * field.
     */
    private String host = "";
    private String port = "110";
    private boolean useSsl = false;
    private boolean useAuth = false;
    /**
     * Package-private so PopAuthenticator can read the login when the session asks for it during
     * store.connect.
     */
    String username = "";
    String password = "";
    private String folderName = "INBOX";
    private boolean expunge = false;

    /**
     * store is set by connect; folder, messages and messageCount by the latest getMessageCount,
     * which the index-based methods read.
     */
    private Store store = null;
    private Folder folder = null;
    private Message[] messages = null;
    private int messageCount = 0;
    
    private Logger log;


    public Pop3Receiver(String host, String port, boolean useSsl,  
                        boolean useAuth, String uid, String pwd,
                        String folderName, boolean expunge)
    {
        // Messages go to the logger named after the MQBT class, not one named for this class.
        this.log = Logger.getLogger(MQBT.class);
        this.host = host;
        this.port = port;
        this.useSsl = useSsl;
        this.useAuth = useAuth;
        this.username = uid;
        this.password = pwd;
        this.folderName = folderName;
        this.expunge = expunge;
    }
    
    public boolean connect()
    {
        boolean rc = false;
        Session session = null;
      
        Properties props = new Properties();
        props.put("mail.transport.protocol", "pop3");
        props.put("mail.pop3.host", host);
        props.put("mail.pop3.port", port);
        // STARTTLS is requested in every mode; with useSsl the SSL socket factory below applies as
        // well.
        props.put("mail.pop3.starttls.enable", "true");
        if (useAuth)
        {
            props.put("mail.pop3.auth", "true");
        }
        // With SSL the socket factory has no plain-socket fallback and uses the configured port.
        if (useSsl)
        {
            props.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.pop3.socketFactory.fallback", "false");
            props.put("mail.pop3.socketFactory.port", port);
        }
        


        if (useAuth)
        {
            // PopAuthenticator holds this object and reads username and password when the login
            // happens, not when the session is built.
            session = Session.getInstance(props, new PopAuthenticator(this));
        }
        else
        {
            // Session.getInstance gives a new session on every call, so a repeated connect doesn't
            // reuse earlier settings.
            session = Session.getInstance(props, null);
        }

        try
        {
            // getStore can throw NoSuchProviderException, a MessagingException subclass, so its
            // catch has to come before the general one; on either failure rc stays false.
            store = session.getStore("pop3");
            // The no-argument connect takes host and port from the session properties set above.
            store.connect();
            rc = true;
        }
        catch (NoSuchProviderException e)
        {
            log.error("PopEmail : connect(): " + e.getLocalizedMessage());
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : connect(): " + e.getLocalizedMessage());
        }

        // After a failed store.connect, store can still be set but unconnected, and disconnect
        // will still call close on it.
        return(rc);
    }
    
    public void disconnect()
    {
        try
        {
            // The folder is closed first and in its own try, so a failure there still lets the
            // store be closed below; close(true) removes messages that deleteMessage flagged.
            if (folder != null && folder.isOpen())
            {
                if (expunge)
                {
                    folder.close(true);
                }
                else
                {
                    folder.close(false);
                }
            }
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : getEmailMsgs(): " + e.getLocalizedMessage());
        }
        
        try
        {
            // store is null only if connect never reached getStore.
            if (store != null)
            {
                store.close();
            }
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : disconnect(): " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Returns the number of emails in the selected folder.  
     * 
     * @return int - the count of emails in selected folder
     */
    public int getMessageCount()
    {
        try
        {
            // A folder left open by an earlier call is closed with the expunge setting, so
            // deletions flagged since then are applied before the folder is reopened and the
            // message list is read fresh.
            if (folder != null && folder.isOpen())
            {
                folder.close(expunge);
            }
            // store must come from a successful connect; it is used here without a null check.
            folder = store.getFolder(folderName);
            if (folder != null)
            {
                // Read-write mode is what lets deleteMessage set the DELETED flag.
                folder.open(Folder.READ_WRITE);
                messages = folder.getMessages();
                // messageCount bounds the index check in getMessageBody; any earlier array, and
                // the indexes taken from it, are replaced here.
                messageCount = messages.length;
            }
            else
            {
                log.error("PopEmail : getEmailMsgs(): Error: No folder called: " + folderName);
                return(0);
            }
        }
        catch (NoSuchProviderException e)
        {
            log.error("PopEmail : getEmailMsgCount(): " + e.getLocalizedMessage());
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : getEmailMsgCount(): " + e.getLocalizedMessage());
        }
        
        // After a caught exception this returns the count left by the previous successful call, or
        // 0 if there was none.
        return(messageCount);
    }
    
    public String getMessageBody(int arrayIndex)
    {
        String msgBody = "";
        
        // Valid indexes run from 0 to messageCount - 1; with 3 messages, index 3 is rejected and
        // "" is returned.
        if (arrayIndex < 0 || arrayIndex >= messageCount)
        {
            log.error("PopEmail : getEmailMsgBody(): Invalid array index: " + arrayIndex + " max value is " + messageCount);
            return(msgBody);
        }
        
        try
        {
            StringBuffer sb = new StringBuffer();
            Address[]    from;
            Address[]    addrs;
            // The header summary only goes to the debug log and is not returned; numbering starts
            // at 1, so index 0 logs as "Email Message #1".
            sb.append("Email Message #" + (arrayIndex + 1));
            if ((from = messages[arrayIndex].getFrom()) != null)
            {
                sb.append(" ; From: ");
                for (int j = 0; j < from.length; j++) 
                {
                    sb.append(from[j].toString());
                    // Commas go only between addresses, so two senders give "a,b" with no trailing
                    // comma.
                    if (j != (from.length - 1))
                    {
                        sb.append(",");
                    }
                }
            }
            if (( addrs = messages[arrayIndex].getRecipients(Message.RecipientType.TO)) != null)
            {
                sb.append(" ; To: ");
                for (int j = 0; j < addrs.length; j++)
                {
                    sb.append(addrs[j].toString());
                    if (j != (addrs.length - 1))
                    {
                        sb.append(",");
                    }
                    // For a group address, its members from getGroup(false) are listed after it
                    // under a "Group:" label.
                    InternetAddress ia = (InternetAddress) addrs[j];
                    if (ia.isGroup())
                    {
                        InternetAddress[] grpAddrs = ia.getGroup(false);
                        sb.append(" ; Group: ");
                        for (int i = 0; i < grpAddrs.length; i++)
                        {
                            sb.append(grpAddrs[i].toString());
                            if (i != (grpAddrs.length - 1))
                            {
                                sb.append(",");
                            }
                        }
                    }
                }
            }

            sb.append(" ; Subject: " + messages[arrayIndex].getSubject());
            log.debug(sb.toString());
            // getContent gives a String for text parts; a multipart e-mail gives its first
            // text/plain part; other content gives that object's toString.
            Object content = messages[arrayIndex].getContent();
            if (content instanceof Multipart)
            {
                Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++)
                {
                    // Only top-level parts are checked; a multipart nested inside one is not
                    // searched.
                    if (multipart.getBodyPart(i).isMimeType("text/plain"))
                    {
                        content = multipart.getBodyPart(i).getContent();
                        break;
                    }
                }
            }
            // msgBody is set only here, so any exception caught above leaves the result as "".
            msgBody = content.toString();
        }
        catch (NoSuchProviderException e)
        {
            log.error("PopEmail : getEmailMsgBody(): " + e.getLocalizedMessage());
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : getEmailMsgBody(): " + e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            log.error("PopEmail : getEmailMsgBody(): " + e.getLocalizedMessage());
        }
        
        return(msgBody);
    }

    /**
     * Only flags the message, and only when expunge is set. Removal happens when disconnect
     * closes the folder. The index must fall within the last getMessageCount result.
     */
    public void deleteMessage(int arrayIndex)
    {
        try
        {
            if (expunge)
            {
                messages[arrayIndex].setFlag(Flags.Flag.DELETED, true);
            }
        }
        catch (MessagingException e)
        {
            log.error("PopEmail : deleteMsg(): " + e.getLocalizedMessage());
        }
    }
}
