/*
 * Implements the command-line Duplicate command and follows the same order as Delete. The
 * constructor loads the bundle and settings, logs startup, and parses the options; on failure it
 * prints usage and exits with status 1. execute then checks the license, which may end the JVM,
 * and resolves the named profile from the profile file. It builds GetOptions that browse the given
 * queue and hands them to BackupQueueDeliverer, passing the same queue name again as that object's
 * queue argument, then logs how many messages were processed.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.BackupQueueDeliverer;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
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

public class DuplicateCommand 
{
	/**
	 * Used as the prefix of every log line and in the usage text, and passed to PropertiesIni and
	 * BackupQueueDeliverer.
	 */
	public final  String        commandName = "Duplicate";
	/**
	 * Null means -a was absent; parseArgs then tries the profile file named in the settings.
	 */
	private       String        commProfilePath  = null;
	private       String        profileName      = null;
	private       String        queueName        = null;
	/**
	 * A 1-based start position, defaulting to 1 and rejected below 1.
	 */
	private       int           startPosition    = 1;
	/**
	 * 0 stands for "no -c given", since -c 0 is rejected; it is logged as "*" and passed on as 0.
	 */
	private		  int			messageCount	   = 0;
	private       PropertiesIni settings;
	/**
	 * Ensures the usage text is printed at most once.
	 */
	private       boolean       showUsage   = true;
	private Logger 			    logger      = Logger.getLogger(MQBT.class);
	private ResourceBundle      messages;

	public DuplicateCommand(String[] cmdArgs) 
	{
        Locale defaultLocale = Locale.getDefault();
        // Loaded before anything else because every logged message, including startup and parse
        // errors, is looked up in it.
        loadBundle(defaultLocale); 
        // Must be built before parseArgs (profile-file fallback) and before checkLicense reads the
        // queue manager and default queue.
        settings = new PropertiesIni(commandName);
        
	    StartupLogger.logStartup(commandName, logger, messages);

	    try 
		{
			// The result is ignored; a return at all means parsing succeeded.
			parseArgs(cmdArgs);
		} 
		catch (Exception e) 
		{
			// Covers rejected or missing options and a missing profile file. showUsage stops a
			// second print when the '?' branch already printed usage.
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	/**
	 * Logs every bad option instead of stopping at the first. It throws rather than returning
	 * false, so it either returns true or unwinds to the constructor.
	 */
	private boolean parseArgs(String[] cmdArgs) 
	{
		boolean parsedOK = true;
		int     c;
		String  tmpstr;
		
		// The option string also accepts -t with an argument and a bare -l. No case handles them,
		// so they reach the default branch and make parsing fail.
		GetOpt go = new GetOpt(cmdArgs, "a:p:q:t:c:s:l");
		try
		{
			while ((c = go.getNextOption()) != -1) 
			{
				switch (c) 
				{ 
					case 'a':
						tmpstr = go.getOptionArg();
						// A missing argument is stored as "" rather than left null, so it passes
						// the missing-option test and then fails the file-exists test.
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
							// A null argument becomes "", which parseInt rejects. For example, "-s
							// -3" parses but fails the < 1 test, while "-s abc" throws; both
							// produce the same log line.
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
							// Same rules as -s: the value must parse and be at least 1.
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

					// Prints usage at once and clears showUsage, so the constructor's later
					// printUsage call does nothing.
					case '?':
						parsedOK = false;
						printUsage();
						break;

					default:
						parsedOK = false;
						logger.error(commandName + " : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
						break;
				}
			}

			// Fallback used only when -a was not on the command line.
			if (commProfilePath == null)
			{
				String commprofile = settings.getCommProfileFile();
				// A null or empty settings value leaves the path null, which is reported as a
				// missing -a.
				if (!"".equals(commprofile) && (commprofile != null))
					commProfilePath = commprofile;
			}
			
			// Reports only the first missing option, in the order -a, -p, -q.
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
				// The path must exist on disk; otherwise a plain Exception is thrown and handled
				// by the catch below.
				File f = new File(commProfilePath);
				if (!f.exists())
				{
					logger.error(commandName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
					throw new Exception();
				}
				
				logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
				
				// Pads each label to 20 characters so the logged values line up.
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
			// Rethrows the checked exception undeclared; writing it as a throw tells the compiler
			// this path never returns.
			throw Lombok.sneakyThrow(e);
		}

		return parsedOK;
	}
	
	/**
	 * Depends on the fields set during construction. If checkLicense does not accept the license
	 * or trial, it exits the JVM before the profile is loaded.
	 */
	public void execute()
	{
		checkLicense(settings);

		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(commProfilePath);

		// Null when the profile name is absent from the file; that case is logged and nothing is
		// delivered.
		CommProfile commProfile = commProfileStore.getProfile(profileName);
		if (commProfile != null)
		{
			GetOptions getOptions = new GetOptions();
			// The queue to read from is the one given with -q.
			getOptions.setQueueName(this.queueName);
			getOptions.setOptions(2048);
			// Browse mode is switched on in the get options passed to the deliverer.
			getOptions.setBrowse(true);
			
			// The same queue name is passed both inside getOptions and as a separate argument,
			// along with the start position and count (0 when -c was absent).
			BackupQueueDeliverer mgr = new BackupQueueDeliverer(commProfile, getOptions, startPosition, messageCount, this.queueName, commandName);
			mgr.deliverBackedUpMessages();
			logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + mgr.getProcessedCount());
		}
		else
		{
			logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}
		
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
	/**
	 * With a configured queue manager and default queue, validates the full license and returns
	 * true only on 'G'; any other code is logged and the JVM exits with status 0. Without them, it
	 * checks the trial instead. An active trial returns false but lets the command continue, and
	 * an ended trial exits.
	 */
	private boolean checkLicense(PropertiesIni settings)
	{
		boolean rc = false;
		int daysLeft;
		char licenseType;
		LicenseChecker lc = new LicenseChecker();

		String qmgrName   = settings.getQueueManagerName();
		// Null values are not equal to "", so they also select the full-validation branch.
		String defaultQ   = settings.getDefaultQueue();

		// validate the license when a queue manager and queue are configured
		if (!"".equals(qmgrName) && !"".equals(defaultQ))
		{
			licenseType = lc.validateLicense("MQBT", qmgrName, defaultQ, LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == licenseType)
				return true;
			
			// 'X' is reported as expired; any other code that is not 'G' is reported as invalid.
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
			// Days left is 30 minus the days used; for example, 25 days used is logged as 5
			// remaining.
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
			
		    // Terminates the JVM, so execute never reaches the profile store after an ended trial.
		    System.exit(0);
		}
		
		return rc;
	}
	
	// ************************************************************************
	// * loadBundle - load the Resource Bundles
	// ************************************************************************
	private void loadBundle(Locale loc) 
	{
		// getBundle throws MissingResourceException when no matching bundle exists, so messages is
		// non-null after a normal return.
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", loc);
	}

	// ******************************************************************************
	// * printUsage() - prints the command usage
	// ******************************************************************************
	private void printUsage() 
	{
		// Logs a one-line usage message at error level and writes the full help to stderr.
		// Placeholders come from bundle labels, trimmed and with spaces turned into underscores.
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
		// Set unconditionally, so only the first call prints anything.
		showUsage = false;
	}
}
