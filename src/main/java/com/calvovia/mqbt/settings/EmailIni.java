/*
 * Reads mail server settings from the SMTP or POP section of an ini file into fields that its
 * getters expose, and logs what it loaded. Each load method first sets its default port. It then
 * lets loadServerValues overwrite the shared server fields from the section, restores the default
 * port if the section gave none, and fills its own protocol fields. Both loaders write the same
 * hostname, port, SSL, auth, user and password fields, so whichever runs last sets them. File and
 * parse failures are logged, not thrown.
 */
package com.calvovia.mqbt.settings;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.constants.Constants;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class EmailIni {
	/**
	 * Logs under the MQBT class's logger, so these lines share its appenders and level.
	 */
	private Logger logger = Logger.getLogger(MQBT.class);
	
    private String      hostname = ""; 
    private String      port = "";
    private boolean    useSsl = false;
    private boolean    useAuth = false;
    private String      userId = "";
    private String      password = "";
    /**
     * Raw comma-separated text as read; the get...AddressText getters rebuild text from the split
     * arrays below, not from these.
     */
    private String      toAddress = "";
    private String      ccAddress = "";
    private String      bccAddress = "";
    /**
     * Start empty so the array getters return an empty array, not null, before any load.
     */
    private String[]   toAddresses = new String[0];
    private String[]   ccAddresses = new String[0];
    private String[]   bccAddresses = new String[0];
    private String      fromAddress = "";
    private String      subject = "";
    /**
     * Kept when the POP section omits or blanks the folder key.
     */
    private String      folder = "INBOX";
    private boolean	   delete = false;
    private ResourceBundle messages;
    
	/**
	 * Uses the JVM default locale; getBundle throws MissingResourceException when no bundle is
	 * found, so construction then fails.
	 */
	public EmailIni() {
		Locale locale = Locale.getDefault();
        loadBundle(locale);
	}

	/**
	 * Port 465 is set before the try, so it holds even when the file cannot be read.
	 */
	public void loadSmtpValues2(String logLabel, String settingsFile, String applicationTitle, String versionLabel) {
		port = "465";
        try {
            IniFile inif = new IniFile(settingsFile);
            
            // IniFile stores header names lowercased and matches exactly; a missing section gives
            // null, which only logs a warning.
            IniSection section = inif.getSection(Constants.SMTP_SECTION);
            if (section != null) {
            	loadServerValues(section);

                // loadServerValues copies the port key even when it is absent, leaving null, so
                // the default must be restored here.
                if (port == null || "".equals(port)) {
                	port = "465";
                }

            	fromAddress = section.getValue(Constants.EMAIL_FROM_ADDRESS);
            	// Without a from key, the user ID becomes the sender; it is itself null when the
            	// section has no user key.
            	if (fromAddress == null || "".equals(fromAddress)) {
            		fromAddress = userId;
            	}
                
            	toAddress = section.getValue(Constants.EMAIL_TO_ADDRESS);
            	ccAddress = section.getValue(Constants.EMAIL_CC_ADDRESS);
            	bccAddress = section.getValue(Constants.EMAIL_BCC_ADDRESS);
            	
            	toAddresses = splitAddresses(toAddress);
            	ccAddresses = splitAddresses(ccAddress);
            	bccAddresses = splitAddresses(bccAddress);
            	
            	subject = section.getValue(Constants.EMAIL_SUBJECT);
            	// The fallback joins title and label, e.g. "Tool" and "beta" give "Tool :: beta".
            	if (subject == null || "".equals(subject)) {
            		subject = applicationTitle + " :: " + versionLabel;
            	}
            } else {
            	logger.warn(logLabel + " : Email_Ini: No [SMTP] section found.");
            }
            
            // Runs even when the section was missing, so the log shows the values in effect; the
            // null guards below cover keys absent from the section.
            logSettings();
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.fromaddress"), " ", 20) + "=" + (fromAddress == null ? "" : fromAddress));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.toaddress"), " ", 20) + "=" + (toAddress == null ? "" : toAddress));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.ccaddress"), " ", 20) + "=" + (ccAddress == null ? "" : ccAddress));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.bccaddress"), " ", 20) + "=" + (bccAddress == null ? "" : bccAddress));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.subject"), " ", 20) + "=" + subject);
        }
        catch (FileNotFoundException fnf) {
        	logger.error(logLabel + " : Email_Ini: loadSmtpValues(): " + fnf.getLocalizedMessage());
        }
        catch (Exception ex) {
        	// Other failures, such as an ini syntax error or a missing bundle key, are logged and
        	// swallowed; the caller gets no signal.
        	logger.error(logLabel + " : Email_Ini: loadSmtpValues(): " + ex.getLocalizedMessage());
        }
	}

	public void loadPopValues2(String logLabel, String settingsFile) {
		port = "110";

		try {
            IniFile inif = new IniFile(settingsFile);
            
            IniSection section = inif.getSection(Constants.POP_SECTION);
            if (section != null) {
            	loadServerValues(section);
            	
                if (port == null || "".equals(port)) {
                	port = "110";
                }
                
            	folder = section.getValue(Constants.EMAIL_FOLDER);
            	if (folder == null || "".equals(folder)) {
            		folder = "INBOX";
            	}

            	// Only the word true, in any case, enables deletion; "yes", "1" or a missing key
            	// leave it false.
            	if ("true".equalsIgnoreCase(section.getValue(Constants.EMAIL_DELETE))) {
            		delete = true;
            	} else {
            		delete = false;
            	}
            } else {
            	logger.warn(logLabel + " : Email_Ini: No [POP] section found.");
            }
            
            logSettings();
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.delete"), " ", 20) + "=" + delete);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.email.folder"), " ", 20) + "=" + folder);
        }
        catch (FileNotFoundException fnf) {
        	logger.error(logLabel + " : Email_Ini: loadPopValues(): " + fnf.getLocalizedMessage());
        }
        catch (Exception ex) {
        	logger.error(logLabel + " : Email_Ini: loadPopValues(): " + ex.getLocalizedMessage());
        }
	}

	/**
	 * Every key is read unconditionally, so a key missing from this section becomes null, or false
	 * for the two flags, replacing what an earlier load set.
	 */
	private void loadServerValues(IniSection section) {
        hostname = section.getValue(Constants.EMAIL_HOSTNAME);
        
    	port = section.getValue(Constants.EMAIL_PORT);
        if ("true".equalsIgnoreCase(section.getValue(Constants.EMAIL_USE_SSL))) {
        	useSsl = true;
        } else {
        	useSsl = false;
        }
        
        if ("true".equalsIgnoreCase(section.getValue(Constants.EMAIL_USE_AUTH))) {
        	useAuth = true;
        } else {
        	useAuth = false;
        }
        
        userId = section.getValue(Constants.EMAIL_USER_ID);
        password = section.getValue(Constants.EMAIL_PASSWORD);
	}
	
	/**
	 * Only the password's length is logged, 0 when null.
	 */
	private void logSettings() {
		logger.info("Email : " + messages.getString("lbl.usersuppliedparms"));
        logger.info("     " + StringUtil.pad(messages.getString("dialog.hostname"), " ", 20) + "=" + hostname);
        logger.info("     " + StringUtil.pad(messages.getString("dialog.port"), " ", 20) + "=" + port);
        logger.info("     " + StringUtil.pad(messages.getString("lbl.email.usessl"), " ", 20) + "=" + useSsl);
        logger.info("     " + StringUtil.pad(messages.getString("lbl.email.useauth"), " ", 20) + "=" + useAuth);
        logger.info("     " + StringUtil.pad(messages.getString("tp.userid"), " ", 20) + "=" + (userId == null ? "" : userId));
        logger.info("     " + StringUtil.pad(messages.getString("lbl.passwordlength"), " ", 20) + "=" + (password == null ? 0 : password.length()));
	}

	/**
	 * StringTokenizer drops empty pieces but does not trim: "a@x, b@y,," gives "a@x" and " b@y".
	 */
	private String[] splitAddresses(String addressText) {
		String[] result = new String[0];
		
		if (addressText == null)
			return result;
		
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(addressText, ",");
		while (st.hasMoreElements()) {
			list.add(st.nextElement().toString());
		}
		
		result = new String[list.size()];
		
		for (int i=0; i<list.size(); i++) {
			result[i] = list.get(i);
		}
		
		return result;
	}
	
	/**
	 * Puts a bare comma between items and none at the end: {"a","b","c"} gives "a,b,c"; an empty
	 * array gives "".
	 */
	private String joinAddresses(String[] addresses) {
		StringBuffer sb = new StringBuffer();
		
		int length = addresses.length;

		if (length > 0) {
			for (int i=0; i<length-1; i++) {
				sb.append(addresses[i] + ",");
			}
			sb.append(addresses[length-1]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Because the text is rebuilt from the split array, "a,,b" in the file comes back as "a,b".
	 */
	public String getBccAddressText() {
		return joinAddresses(bccAddresses);
	}

	public String getCcAddressText() {
		return joinAddresses(ccAddresses);
	}
	
	public String getToAddressText() {
		return joinAddresses(toAddresses);
	}

	public String[] getBccAddresses() {
		return bccAddresses;
	}

	public String[] getCcAddresses() {
		return ccAddresses;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isDelete() {
		return delete;
	}

	public boolean isUseAuth() {
		return useAuth;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String[] getToAddresses() {
		return(toAddresses);
	}

    /**
     * Load the proper language into messages ResourceBundle
     * 
     * @param locale
     *            the Locale
     */
    private void loadBundle(Locale locale)
    {
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
    }
}
