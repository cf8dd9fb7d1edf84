/*
 * Registers a license online from the command line: it reads the name, email and license key from
 * PropertiesIni (through getHostName, getUserId and getQueueManagerName) and checks the key's
 * format locally. It then sends these values, with an encrypted time-and-days token, to a
 * registration web script and interprets the reply. The constructor must run first, because it
 * loads the message bundle that every other method uses and it rejects any command-line option.
 * run then calls validateLicense, handleResponse and buildRegistrationUrl in turn. A reply that
 * LicenseChecker accepts as an access code is stored in a RegistrationRecord, and every error
 * reply or failure is only logged.
 */
package com.calvovia.mqbt.register;

import com.calvovia.common.crypto.Encryptor;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.Base64Coder;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.store.RegistrationRecord;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.mqbt.util.WebFetcher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class RegistrationTool
{
	public final String 	    programName          = "Register";

	/**
	 * Character sets used by validateLicense to require that certain four-character groups of the
	 * key hold no uppercase letters, or no digits.
	 */
	private final String upperAlphabet    = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final String digits           = "0123456789";

	/**
	 * Cleared after the first printUsage call so the usage text appears at most once per run, even
	 * when both the '?' option and a failed parse ask for it.
	 */
	private boolean            usagePending 		 = true;

	/**
	 * Logs under the MQBT class's logger, not this class's, so output joins the main program's log
	 * category.
	 */
	private Logger             logger            = Logger.getLogger(MQBT.class);
	private ResourceBundle     messages;
	
	/**
	 * Any exception from option parsing prints usage and exits with status 1; the boolean that
	 * parseOptions returns is not checked here.
	 */
	public RegistrationTool(String args[])
	{
		loadBundle(Locale.getDefault());
		StartupLogger.logStartup(programName, logger, messages);
		try
		{
			parseOptions(args);
		}
		catch(Exception e)
		{
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}		
	}
	
	private boolean parseOptions(String args[]) throws Exception
	{
		boolean	rc = true;
		GetOpt		go;
		int      c;
		
		//parse parameters
		go = new GetOpt(args,"");
		// The option string is empty, so every option is unknown: '?' prints usage, and any other
		// character is logged as an unknown option.
		while ((c=go.getNextOption()) != -1) 
		{
			switch (c) {
				case '?':
		            rc = false;
					printUsage();
					continue;
				default:
					rc = false;
		            logger.error(programName + " : " + "'-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
		            continue;
		      }
	   	}
		return rc;
	}

	public void run()
	{
		PropertiesIni settings = new PropertiesIni(programName);
		
		// Only the first missing value is reported, and the license key is validated only when the
		// name and email are both present.
		if ("".equals(settings.getHostName()))
		{
            logger.error(programName + " : " + messages.getString("lbl.missing.username"));			
		}
		else if ("".equals(settings.getUserId()))
		{
            logger.error(programName + " : " + messages.getString("lbl.missing.email"));			
		}
		else if ("".equals(settings.getQueueManagerName()))
		{
            logger.error(programName + " : " + messages.getString("lbl.missing.license"));			
		}	
		else if (validateLicense(settings.getQueueManagerName()))
		{
			handleResponse(settings);
		}
            
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
    private boolean validateLicense(String licenseKey)
	{
		boolean rc = false;
		
		// Format rules are checked in order, and each failure logs its own tag. The trimmed length
		// must be 16 and the first two characters "20". The fifth character must be 'T' (charAt(3)
		// of "MQBT") in either case. Characters 5–8 and 13 onward must hold no digits, and
		// characters 1–4 and 9–12 no uppercase letters.
		if (licenseKey.trim().length() != 16)
		{
            logger.error(programName + " : " + messages.getString("popup.errorfieldsize"));
		}
		else if (! "20".equals(licenseKey.trim().substring(0, 2)))
		{
            logger.error(programName + " : " + messages.getString("popup.invalidlicense") + " [1]");  
		}
		else if ("MQBT".charAt(3) != licenseKey.trim().toUpperCase().charAt(4))
		{
            logger.error(programName + " : " + messages.getString("popup.invalidlicense") + " [2]");  
		}
		else if ((containsAnyChar(licenseKey.substring(4, 8).trim().toUpperCase(), digits.toCharArray())  ||
				  (containsAnyChar(licenseKey.substring(12).trim().toUpperCase(), digits.toCharArray()))))
		{
			logger.error(programName + " : " + messages.getString("popup.invalidlicense") + " [3]");             
		}
		else if ((containsAnyChar(licenseKey.substring(0, 4).trim(), upperAlphabet.toCharArray())  ||
				  (containsAnyChar(licenseKey.substring(8, 12).trim(), upperAlphabet.toCharArray()))))
		{
			logger.error(programName + " : " + messages.getString("popup.invalidlicense") + " [4]");            
		}
		else
		{
			rc = true;
		}
		
		return rc;
	}
	
	private boolean containsAnyChar(String str, char[] searchChar)
    {
		boolean rc = false;
 
        // Stops at the first search character found in str; an empty search array gives false.
        for (int i = 0; i < searchChar.length; i++)
        {
            if (str.indexOf(searchChar[i]) != -1)
            {
            	rc = true;
            	break;
            }
        }
        
		return rc;
    }
	
    private void handleResponse(PropertiesIni settings)
    {
		// buildRegistrationUrl also performs the web request and returns the server's reply text,
		// or null.
		String response  = buildRegistrationUrl(settings);

		// A null or blank reply means the server could not be reached. The specific ERROR- codes
		// must be tested before the generic "ERROR-" prefix, which would otherwise catch them all.
		if ((response != null) && !("".equals(response.trim())))
		{
			// Check response for errors
			if (response.startsWith("ERROR-117"))
			{
				logger.error(programName + " : " + messages.getString("popup.invalidchars"));
			}
			else if (response.startsWith("ERROR-118"))
			{
				logger.error(programName + " : " + messages.getString("dialog.invalidemail"));
			}
			else if (response.startsWith("ERROR-311") || response.startsWith("ERROR-411") || response.startsWith("ERROR-511"))
			{
				logger.error(programName + " : " + messages.getString("popup.invalidlicense"));
			}
			else if (response.startsWith("ERROR-312") || response.startsWith("ERROR-512"))
			{
				logger.error(programName + " : " + messages.getString("popup.licensekeyused") + " " + messages.getString("popup.ownlicensekey"));
			}
			else if (response.startsWith("ERROR-412"))
			{
				logger.error(programName + " : " + messages.getString("popup.enterprisemorethantwo") + " " + messages.getString("popup.pleasecontact"));				
			}
			else if (response.startsWith("ERROR-")) 
			{
				// Any other ERROR- reply is shown verbatim with a request to make contact; this
				// branch must stay after the specific codes above.
				logger.error(programName + " : " + response + " : " + messages.getString("popup.errorrreceivedcw") + " " + messages.getString("popup.pleasecontact"));
			}
			else if (response.startsWith("EMAIL"))
			{
				logger.error(programName + " : " + messages.getString("popup.emailaccesscode"));
			}
			else
			{
			    // Any reply not starting with ERROR- or EMAIL is treated as an access code. It is
			    // accepted only when LicenseChecker returns 'G' for it against the configured
			    // license key, the license keys and this system's id.
			    LicenseChecker lc = new LicenseChecker();
				if ('G' == lc.validateLicense("MQBT", settings.getQueueManagerName(), response, LicenseKeys.getKey(), SystemInfo.getSystemId()))
				{
					RegistrationRecord registrationRecord = new RegistrationRecord(programName);
					registrationRecord.setLicenseKey(settings.getQueueManagerName());
					registrationRecord.setAccessCode(response);
					registrationRecord.setUserName(settings.getHostName());
					registrationRecord.setEmail(settings.getUserId());
					String key = lc.decodeAccessCode("MQBT", settings.getQueueManagerName(), response);
					// The decoded access code is stored only when decoding yields a non-empty
					// string; the record is saved either way.
					if ( ! "".equals(key))
					{
						registrationRecord.setDecodedAccessCode(key);
					}
					registrationRecord.save();
				}
				else 
				{
					logger.error(programName + " : " + messages.getString("popup.receivedinvalidaccesscode") + " " + messages.getString("popup.pleasecontact") + " -> " + response);
				}
			}
		}
		else
		{
			logger.error(programName + " : " + messages.getString("popup.cannotreachcw_p1") +" "+ messages.getString("popup.cannotreachcw_p2") +" "+ messages.getString("popup.cannotreachcw_p3"));
		}
	}

	private String buildRegistrationUrl(PropertiesIni settings)
	{
	    String response = null;

		String name = settings.getHostName();
		String email = settings.getUserId();
		String licenseKey = settings.getQueueManagerName();
		String userid = SystemInfo.getUserId();
		String hostname = System.getProperty("Calvovia.Program.Hostname");
		String chostname = System.getProperty("Calvovia.Program.Canonical.Hostname");
		int   days     = 0;

		LicenseChecker lc = new LicenseChecker();
		// getDefaultQueue supplies the stored access code. When it is empty, or when
		// getDaysRemaining returns -1, zero days are sent.
		long daysLeft = lc.getDaysRemaining("MQBT", licenseKey, settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
		
		if (("".equals(settings.getDefaultQueue())) || (-1 == daysLeft))
		{
			days = 0;
		}
		else
		{
			days = (int)daysLeft;
		}		
				
		DecimalFormat dfs = new DecimalFormat("00000");
		DecimalFormat dfd = new DecimalFormat("000");
		// The token is five clock digits (milliseconds modulo 100000) followed by three digits of
		// days, capped at 365. For example, 1234567 ms and 42 days give "34567" + "042" =
		// "34567042".
		long seconds = System.currentTimeMillis() % 100000;

		if (days > 365)
		{
			days = 365;
		}
		
		String s1 = dfs.format(seconds);
		String s2 = dfd.format(days);
		String ss = s1 + s2;
		
		// Values are URL-encoded into the query string (so '+' and '&' survive), and single
		// quotes are dropped from the name only.
		name = name.trim();
		name = name.replace("'", "");                           // strip out any single quotes
		name = URLEncoder.encode(name, StandardCharsets.UTF_8);

		email = URLEncoder.encode(email.trim(), StandardCharsets.UTF_8);

		userid = URLEncoder.encode(userid.trim(), StandardCharsets.UTF_8);

		hostname = URLEncoder.encode(hostname.trim(), StandardCharsets.UTF_8);
		
		chostname = URLEncoder.encode(chostname.trim(), StandardCharsets.UTF_8);
		
		String txt = System.getProperty("os.name");
		String plat = URLEncoder.encode(txt, StandardCharsets.UTF_8);
	
		char[] rd         = null;
		
		// The token is encrypted with the license key's bytes as the key and then Base64-encoded.
		// '/', '+' and '=' are percent-escaped by hand because this value does not pass through
		// URLEncoder.
		Encryptor btEnc  = new Encryptor(licenseKey.getBytes());
		byte[] encrptedKey = btEnc.encrypt(ss.getBytes(), ss.length());
		rd = Base64Coder.encode(encrptedKey);
		
		String sRD = new String(rd);
		
	    sRD = StringUtil.replaceAll(sRD, "/", "%2F");
	    sRD = StringUtil.replaceAll(sRD, "+", "%2B");
	    sRD = StringUtil.replaceAll(sRD, "=", "%3D");
		
		WebFetcher wf;
		wf = new WebFetcher(settings);
		
		String toURL = "https://registration.example/lscripts/online_reg.php?name=" + name + "&email=" + email + "&lk=" + licenseKey + "&userid=" + userid;
		toURL = toURL + "&hn=" + hostname + "&chn=" + chostname + "&rd=" + sRD + "&ver=" + "3.2.3.0" + "&plat=" + plat;
		
		// The fetch result, possibly null, is returned unchanged to handleResponse.
		response = wf.fetch(toURL);

		return response;
	}

	private void loadBundle(Locale locale)
	{
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	private void printUsage()
	{
		if (usagePending) 
		{
			String command = "mqbt";
	
	        logger.error(programName + " : " + messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " ");

			// Send usage info to stderr
		    System.err.println();
	        System.err.println(messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " ");
		    System.err.println();
		}
		usagePending = false;
	}
}
