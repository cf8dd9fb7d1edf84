/*
 * Implements the command-line Delete command. The constructor loads the locale's message bundle
 * and the settings, logs startup, then parses the options into fields; any parse failure prints
 * usage and ends the JVM with status 1. The caller must then call execute. execute checks the
 * license, which may end the JVM, then loads the profile file and looks up the named profile. It
 * passes the queue, start position and count to MessageDeleter and logs how many messages it
 * deleted.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.MessageDeleter;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import lombok.Lombok;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class DeleteCommand 
{
	/**
	 * Prefixes every log line, appears in the usage text, and is passed to both PropertiesIni and
	 * MessageDeleter.
	 */
	public final  String        commandName = "Delete";
	/**
	 * Stays null when -a is absent, which lets parseArgs fall back to the profile file named in
	 * the settings.
	 */
	private       String        commProfilePath  = null;
	private       String        profileName      = null;
	private       String        queueName        = null;
	/**
	 * A 1-based position; the default of 1 is used when -s is absent, and values below 1 are
	 * rejected.
	 */
	private       int           startPosition    = 1;
	/**
	 * 0 means -c was not given; it is logged as "*" and passed on unchanged, because -c 0 itself
	 * is rejected.
	 */
	private		  int			messageCount	   = 0;
	private       PropertiesIni settings;
	/**
	 * A one-shot guard so the usage text is printed at most once per run.
	 */
	private       boolean       showUsage   = true;
	private Logger 			    logger      = Logger.getLogger(MQBT.class);
	private ResourceBundle      messages;

	public DeleteCommand(String[] cmdArgs) 
	{
        Locale defaultLocale = Locale.getDefault();
        // The bundle must be loaded first, because startup logging and every error message below
        // read their text from it.
        loadBundle(defaultLocale); 
        // Settings must exist before parseArgs, which reads the profile-file fallback from them,
        // and before execute calls checkLicense.
        settings = new PropertiesIni(commandName);
        
	    StartupLogger.logStartup(commandName, logger, messages);

		try 
		{
			// The boolean result is ignored because parseArgs only returns normally when parsing
			// succeeded.
			parseArgs(cmdArgs);
		} 
		catch (Exception e) 
		{
			// Reached for bad or missing options and for a missing profile file; if the '?' branch
			// already printed usage, showUsage makes this call print nothing.
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	/**
	 * Keeps looping after a bad option so that every error is logged. It then throws instead of
	 * returning false, so the constructor's catch handles all failures in one place.
	 */
	private boolean parseArgs(String[] cmdArgs) 
	{
		boolean parsedOK = true;
		int     c;
		String  tmpstr;
		
		// Each letter followed by a colon takes an argument.
		GetOpt go = new GetOpt(cmdArgs, "a:p:q:c:s:");
		try
		{
			while ((c = go.getNextOption()) != -1) 
			{
				switch (c) 
				{ 
					case 'a':
						tmpstr = go.getOptionArg();
						// A null argument becomes "", so the field is no longer null and passes
						// the missing-option check. It then fails the file-exists check instead.
						commProfilePath = (tmpstr != null ? tmpstr : "");
						break;

					case 'p':
						tmpstr = go.getOptionArg();
						profileName = (tmpstr != null ? tmpstr : "");						
						break;

					case 'q':
						tmpstr = go.getOptionArg();
						queueName = (tmpstr != null ? tmpstr : "");						
						break;

					case 's':
						tmpstr = go.getOptionArg();
						try
						{
							// parseInt("") throws NumberFormatException, so a missing argument
							// lands in the catch. For example, "-s 0" parses but fails the < 1
							// test, while "-s x" fails to parse; both log the same message.
							startPosition = Integer.parseInt(tmpstr != null ? tmpstr : "");
							if (startPosition < 1)
							{
								parsedOK = false;
								logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + (tmpstr != null ? tmpstr : ""));
							}
						}
						catch (NumberFormatException nfe)
						{
							parsedOK = false;
							logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + (tmpstr != null ? tmpstr : ""));
						}
						break;

					case 'c':
						tmpstr = go.getOptionArg();
						try
						{
							messageCount = Integer.parseInt(tmpstr != null ? tmpstr : "");
							if (messageCount < 1)
							{
								parsedOK = false;
								logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + (tmpstr != null ? tmpstr : ""));
							}
						}
						catch (NumberFormatException nfe)
						{
							parsedOK = false;
							logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + (tmpstr != null ? tmpstr : ""));
						}
						break;

					// Usage is printed immediately here and showUsage is cleared, so the later
					// print from the constructor's catch is suppressed.
					case '?':
						parsedOK = false;
						printUsage();
						break;

					default:
						parsedOK = false;
						// The offending option letter is cast back to a char for the message.
						logger.error(commandName + " : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
						break;
				}
			}

			if (commProfilePath == null)
			{
				String commprofile = settings.getCommProfileFile();
				// A null or empty settings value leaves the path null, so it is reported as a
				// missing -a below.
				if (!"".equals(commprofile) && (commprofile != null))
					commProfilePath = commprofile;
			}
			
			// Only the first missing option is logged, checked in the order -a, -p, -q.
			if (commProfilePath == null || profileName == null || queueName == null) 
			{
				parsedOK = false;
				if (commProfilePath == null)
				{
					logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
				}
				else if (profileName == null)
				{
					logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
				}
				else if (queueName == null)
				{
					logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
				}
			}

			if (parsedOK)
			{
				// Only existence is checked; a plain Exception is thrown so the outer catch
				// rethrows it like any other failure.
				File f = new File(commProfilePath);
				if (!f.exists())
				{
					logger.error(commandName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
					throw new Exception();
				}
				
				logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
				
				// Labels are padded to 20 characters so the "=" signs line up in the log.
				logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
				logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
				logger.info("     " + StringUtil.pad(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
				logger.info("     " + StringUtil.pad(messages.getString("lbl.startposition"), " ", 20) + "=" + startPosition);
				logger.info("     " + StringUtil.pad(messages.getString("lbl.messagecount"), " ", 20) + "=" + ((messageCount == 0) ? "*" : messageCount + ""));
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
		catch(Exception e) 
		{
			// sneakyThrow rethrows the checked exception without declaring it; the throw keyword
			// keeps the compiler from expecting a return after it.
			throw Lombok.sneakyThrow(e);
		}

		return parsedOK;
	}
	
	/**
	 * Uses the fields parseArgs filled in, so it is only meaningful after the constructor returns.
	 * A license failure inside checkLicense exits the JVM before any queue work starts.
	 */
	public void execute()
	{
		checkLicense(settings);

		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(commProfilePath);

		// A null result means the profile name is not in the loaded file; that is logged as an
		// error and nothing is deleted.
		CommProfile commProfile = commProfileStore.getProfile(profileName);
		if (commProfile != null)
		{
			MessageDeleter mgr = new MessageDeleter(commProfile, queueName, startPosition, messageCount, commandName);
			mgr.process();
			logger.info(commandName + " : " + messages.getString("lbl.totalmessagesdelete") + " " + mgr.getCount());
		}
		else
		{
			logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}
		
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
	/**
	 * Runs full validation when the settings name a queue manager and a default queue. Otherwise
	 * it runs a trial check. It returns true only for the 'G' result; every failure path exits the
	 * JVM with status 0, and a valid trial returns false while the command carries on.
	 */
	private boolean checkLicense(PropertiesIni settings)
	{
		boolean rc = false;
		int daysLeft;
		char licenseType;
		LicenseChecker lc = new LicenseChecker();

		// A null from settings is not equal to "", so null values also take the full-validation
		// branch.
		String qmgrName   = settings.getQueueManagerName();
		String defaultQ   = settings.getDefaultQueue();

		// validate the license when a queue manager and queue are configured
		if (!"".equals(qmgrName) && !"".equals(defaultQ))
		{
			licenseType = lc.validateLicense("MQBT", qmgrName, defaultQ, LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == licenseType)
				return true;
			
			// 'X' gets the expired message; any other code that is not 'G' gets the invalid
			// message.
			if ('X' == licenseType)
			{
				logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
			}
			else
			{
				logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
			}
			
			daysLeft = 0;
			
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			
			System.exit(0);
		}

		if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
		{
			// The remaining trial days are 30 minus the days used; for example, 12 days used logs
			// 18 remaining as a warning.
			daysLeft = 30 - lc.getTrialDaysUsed();
			rc = false;
			logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + daysLeft + " " + messages.getString("popup.timetrialremaining2"));
		}
		else
		{
			daysLeft = 0;
			rc = false;
			
			logger.error(commandName + " : " + messages.getString("popup.timetrialended"));
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			
		    // Ends the JVM before execute can reach the profile store.
		    System.exit(0);
		}
		
		return rc;
	}
	
	// ************************************************************************
	// * loadBundle - load the Resource Bundles
	// ************************************************************************
	private void loadBundle(Locale loc) 
	{
		// getBundle throws MissingResourceException if no bundle matches this base name, so later
		// message lookups can assume messages is set.
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", loc);
	}

	// ******************************************************************************
	// * printUsage() - prints the command usage
	// ******************************************************************************
	private void printUsage() 
	{
		// Writes a one-line usage message to the log at error level and full help to stderr.
		// Placeholder names are the bundle labels, trimmed, with spaces replaced by underscores.
		if (showUsage)
		{
			String appname = "mqbt";
			String baseusage = messages.getString("lbl.usage");
			String usage = appname;
			String var_commprofile = StringUtil.replace(messages.getString("lbl.commprofile").trim()," ","_");
			String var_profilename = StringUtil.replace(messages.getString("lbl.profilename").trim()," ","_");
			String var_qname = StringUtil.replace(messages.getString("dialog.qname").trim()," ","_");
			String var_startpos = StringUtil.replace(messages.getString("lbl.startposition").trim()," ","_");
			String var_count = StringUtil.replace(messages.getString("lbl.messagecount").trim()," ","_");

			logger.error(commandName + " : " + baseusage.trim() + ": " + usage + " " + commandName + " [-a " + var_commprofile + "] -p " + var_profilename + " -q " + var_qname + " [-s " + var_startpos + "] [-c " + var_count + "]");
			
			System.err.println();
			
			System.err.println(baseusage.trim() + ": " + usage + " " + commandName + " [-a " + var_commprofile + "] -p " + var_profilename + " -q " + var_qname + " [-s " + var_startpos + "] [-c " + var_count + "]");
			System.err.println();
			
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
			System.err.println();
			
			System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
			System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
			System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
			System.err.println();
		}
		// Cleared even when nothing was printed, so any later call is a no-op.
		showUsage = false;
	}
}
