/*
 * Parses the command-line options for one run of the queue status monitor, checks the license, and
 * then starts a QueueStatsMonitor for a single named comm profile. The constructor loads the
 * message bundle, logs startup and calls parseArgs. If parsing fails it prints usage and exits the
 * process with status 1. The fields that parseArgs fills (profile file, profile name, duration,
 * mask, refresh rate, flags) are the shared state that run() later reads, so run() depends on a
 * constructor that completed normally. run() checks the license, looks up the profile, prepares
 * the CSV folder and hands all settings to the monitor.
 */
package com.calvovia.mqbt.monitor2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.monitor.QueueStatsMonitor;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class QueueStatusMonitor 
{
	/**
	 * Used as the prefix of every log line, as the name of the license record, and passed on to
	 * the monitor.
	 */
	public final String programName = "QueueStatusMonitor";
	public final String shortName   = "QSTM";
	
	private String	commProfile		= null;
	private String	profileName		= null;
	/**
	 * -1 means the option was not given; parseArgs rejects parsed values below 1, so -1 never
	 * stands for a real value.
	 */
	private int		days			= -1;
	private int		hours			= -1;
	private int		minutes			= -1;
	/**
	 * Stays at 60 unless -r supplies a value of 1 or more; it is passed to the monitor unchanged.
	 */
	private int		refreshRate		= 60;
	/**
	 * The sum of the days, hours and minutes that were given, in milliseconds; for example -d 1 -h
	 * 2 gives 86400000 + 7200000 = 93600000.
	 */
	private long	durationMillis	= 0;	
	private String	queueMask		= "*";
	private boolean	appendToFile	= false;
	private boolean includeSystemQueues = false;
	
	private PropertiesIni	licenseRecord;
	
	/**
	 * Makes printUsage print at most once, because both the '?' option case and the constructor's
	 * catch block call it.
	 */
	private boolean showUsage = true;
	
	private Logger 			logger		= Logger.getLogger(MQBT.class);
	private ResourceBundle 	messages	= null;
	
	
	public QueueStatusMonitor(String[] args)
	{
		Locale 			locale = Locale.getDefault();
		// Must come first because every later log message, including the one in the catch block,
		// reads from messages.
		loadMessages(locale);
		
		// Created before parseArgs, which falls back to this record's comm profile file when -a is
		// absent.
		licenseRecord 	= new PropertiesIni(programName);
		
		StartupLogger.logStartup(programName, logger, messages);
		
		try
		{
			parseArgs(args);
		}
		catch (Exception ex)
		{
			// Reached on the IllegalArgumentException thrown for invalid options and on the plain
			// Exception thrown for a missing profile file.
			printUsage();
	
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	
	private boolean parseArgs(String[] args) throws Exception
	{
		boolean valid = true;
		int theOption;
		String optionArg;
		GetOpt go;
		
		// Letters followed by a colon take an argument; A and S are plain flags.
		String options = "a:p:k:d:h:m:r:AS";
		
		go = new GetOpt(args, options);
		while ((theOption = go.getNextOption()) != -1)
		{
			switch (theOption)
			{
				case 'a':	// path of the comm profile file
					optionArg		= go.getOptionArg();
					commProfile		= (optionArg != null ? optionArg : "");
					break;
					
				case 'p':	// name of the profile to use
					optionArg		= go.getOptionArg();
					profileName		= (optionArg != null ? optionArg : "");
					break;
					
				case 'd':
					optionArg		= go.getOptionArg();
					try
					{
						// A non-number and a value below 1 are handled the same way: the error is
						// logged and valid is cleared. The loop keeps going so that every bad
						// option is reported before parseArgs throws.
						days = Integer.parseInt((optionArg != null ? optionArg : ""));
						if (days < 1)
						{
							logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (optionArg != null ? optionArg : ""));
							valid = false;
						}
					}
					catch (NumberFormatException nfex)
					{
						logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (optionArg != null ? optionArg : ""));
						valid = false;
					}  		
					break;
					
				case 'h':
					optionArg		= go.getOptionArg();
					try
					{
						hours = Integer.parseInt((optionArg != null ? optionArg : ""));
						if (hours < 1)
						{
							logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + (optionArg != null ? optionArg : ""));
							valid = false;
						}
					}
					catch (NumberFormatException nfex)
					{
						logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + (optionArg != null ? optionArg : ""));
						valid = false;
					}
					break;
					
				case 'm':
					optionArg		= go.getOptionArg();
					try
					{
						minutes = Integer.parseInt((optionArg != null ? optionArg : ""));
						if (minutes < 1)
						{
							logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + (optionArg != null ? optionArg : ""));
							valid = false;
						}
					}
					catch (NumberFormatException nfex)
					{
						logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + (optionArg != null ? optionArg : ""));
						valid = false;
					}
					break;
					
				case 'r':
					optionArg		= go.getOptionArg();
					try
					{
						refreshRate = Integer.parseInt((optionArg != null ? optionArg : ""));
						if (refreshRate < 1)
						{
							logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + (optionArg != null ? optionArg : ""));
							valid = false;
						}
					}
					catch (NumberFormatException nfex)
					{
						logger.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + (optionArg != null ? optionArg : ""));
						valid = false;
					}
					break;
					
				case 'k':
					optionArg		= go.getOptionArg();
					// If -k has no argument, the mask stays at the match-all default "*".
					queueMask		= (optionArg != null ? optionArg : "*");
					break;
					
				case 'A':
					appendToFile = true;
					break;
					
				case 'S':
					includeSystemQueues = true;
					break;
					
				case '?':
					// Usage is printed here, and again in the constructor only if showUsage were
					// still set.
					valid = false;
					printUsage();
					break;
					
				default:
					logger.error(programName + " : '-" + (char)theOption + " " + messages.getString("lbl.unknownoptions"));
					valid = false;
					break;
			}
		}
		
		// With no -a, the comm profile file stored in the license record is used. If that value is
		// empty or null, commProfile stays null and the check below reports -a as missing.
		if (commProfile == null)
		{
			String profile = licenseRecord.getCommProfileFile();
			if ("".equals(profile) || profile == null)
			{
				// do not set commprofile
			}
			else
			{
				commProfile = profile;
			}
		}
		
		// Only one missing-option message is logged; a missing -a takes precedence over a missing
		// -p.
		if (commProfile == null || profileName == null)
		{
			valid = false;
			if (commProfile == null)
			{
				logger.error(programName + " : '-a' " + messages.getString("lbl.missingoption"));
			}
			else if (profileName == null)
			{
				logger.error(programName + " : '-p' " + messages.getString("lbl.missingoption"));
			}
		}
		
		// At least one of -d, -h or -m is required. Any combination of them is added together.
		if (days == -1 && hours == -1 && minutes == -1)
		{
			valid = false;
			logger.error(programName + " : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m}");
		}
		else
		{
			if (days != -1)
			{
				// The long literal makes the multiplication run in long; for example 30 days is
				// 2592000000 ms, which is larger than the int maximum.
				durationMillis = durationMillis + (days * 86400000L);
			}
			
			if (hours != -1)
			{
				durationMillis = durationMillis + (hours * 3600000L);
			}
			
			if (minutes != -1)
			{
				durationMillis = durationMillis + (minutes * 60000L);
			}
		}
		
		// The file check and the logging of the parameters happen only when every option was
		// valid. An invalid set throws instead, so a call that returns always returns true.
		if (valid)
		{
			File cpFile = new File(commProfile);
			if (cpFile.exists() == false)
			{
				logger.error(programName + " : " + commProfile + " " + messages.getString("popup.findnofoundtitle"));
				// A missing file throws a plain Exception, which the constructor turns into the
				// usage text and exit status 1.
				throw new Exception();
			}

			// Log the user supplied parameters.
			
			logger.info(programName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfile);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
			// Parts that were not given are shown as 0 rather than the -1 marker.
			logger.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + "=" + (days == -1 ? 0 : days));
			logger.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + "=" + (hours == -1 ? 0 : hours));
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + "=" + (minutes == -1 ? 0 : minutes));
			logger.info("     " + StringUtil.padRight(messages.getString("dialog.mask"), " ", 20) + "=" + queueMask);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.refreshrate"), " ", 20) + "=" + refreshRate);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.appenddatatocsvfile"), " ", 23) + "=" + appendToFile);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.includesystemqueues"), " ", 23) + "=" + includeSystemQueues);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return valid;
    }
	
	
	public void run()
	{
		// The boolean result is ignored; a license that is invalid or expired, or a trial that has
		// ended, stops the process inside checkLicense with status 0.
		checkLicense(licenseRecord);
		
		CommProfileStore profileStore = new CommProfileStore(); 
		profileStore.load(commProfile);
		
		// A null result means the name from -p does not match any profile in the file. Monitoring
		// is skipped, but "ended" is still logged.
		CommProfile aProfile = profileStore.getProfile(profileName);
		if (aProfile != null)
		{
	    	// CSV output goes to a per-profile folder: <user.home>/Calvovia/MQBT/QSTM/<profile
	    	// name>.
	    	String	csvFilePath	= System.getProperty("user.home") + File.separator + "Calvovia" + File.separator + "MQBT" + File.separator + "QSTM" + File.separator + aProfile.name;
	    	
	    	logger.info(messages.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + csvFilePath);
	    	
	    	// Unless -A is given, the earlier CSV files in this folder are cleared before
	    	// monitoring starts; with -A the folder is kept (created if missing).
	    	if (appendToFile == false)
	    	{
	    		MessageFileStore.createDirectory(csvFilePath);
	    	}
	    	else
	    	{
	    		new File(csvFilePath).mkdirs();
	    	}
	    	
	    	// The duration, refresh rate, mask and flags parsed from the command line are all
	    	// handed over here. The ended message below is logged only after runMonitor returns.
	    	QueueStatsMonitor queueStatusMonitor = new QueueStatsMonitor(aProfile, queueMask, durationMillis, refreshRate, includeSystemQueues, appendToFile, csvFilePath, programName);
	    	queueStatusMonitor.runMonitor();
		}
		else
		{
			logger.error(programName + " : " + messages.getString("popup.uniquecommprofile"));
		}
		
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
	
	/**
	 * A registered license is tried only when both the queue manager name and the default queue in
	 * the record are non-empty. Status 'G' returns true at once. 'X' logs the expired message, and
	 * any other status logs the invalid message; both then exit with status 0. Without a
	 * registration the trial check is used: passing logs the days remaining as 30 minus the days
	 * used (12 used gives 18), and failing exits with status 0.
	 */
	private boolean checkLicense(PropertiesIni theIni)
	{
		char 					status;
		boolean					noLicenseMode = false;
		int						daysLeft	  = 0;
		
		LicenseChecker licenseChecker = new LicenseChecker();
		if ("".equals(theIni.getQueueManagerName()) || "".equals(theIni.getDefaultQueue()))
		{
			// no registered license, fall through to the trial check
		}
		else
		{
			status = licenseChecker.validateLicense("MQBT", theIni.getQueueManagerName(), theIni.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == status)
			{
				return(true);
			}
			else
			{
				if ('X' == status)
					logger.error(programName + " : " + messages.getString("popup.expiredlicense"));
				else
					logger.error(programName + " : " + messages.getString("popup.invalidlicense"));
				
				// These assignments set locals that are not read again.
				status = 0;
				
				logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
				System.exit(0);
			}
		}
		
		if (licenseChecker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
		{
			noLicenseMode = false;
			logger.warn(programName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
							messages.getString("popup.timetrialremaining1") + " " +	
							(30 - licenseChecker.getTrialDaysUsed()) + " " + 			
							messages.getString("popup.timetrialremaining2"));
		}
		else
		{
			logger.error(programName + " : " + messages.getString("popup.timetrialended"));
			
			daysLeft = 0;
			
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(0);
		}
		
		// Reached only after a trial check passes, and the value is always false here.
		return(noLicenseMode);
	}
	
	
	private void loadMessages(Locale currentLocale) 
	{
		// ResourceBundle.getBundle throws MissingResourceException if no bundle matches this base
		// name, which would end construction.
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", currentLocale);
	}

	
	private void printUsage()
	{
		if (showUsage)
		{
			// The same usage line is written to the logger at error level and to standard error,
			// followed by help for each option.
			String commandLineName = "mqbt";
			
			// Spaces in the localized labels become underscores, so each placeholder reads as a
			// single word in the usage line.
			String commProfile_str	= StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
			String profileName_str	= StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
			String days_str			= StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");
			String hours_str		= StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");
			String minutes_str		= StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");
			String queueMask_str	= StringUtil.replace(messages.getString("dialog.mask").trim(), " ", "_");
			String refreshRate_str	= StringUtil.replace(messages.getString("lbl.refreshrate").trim(), " ", "_");
			
			logger.error(programName + " : " + messages.getString("lbl.usage").trim() + ": " + commandLineName + " " + programName + " [-a " + commProfile_str + "] -p " + profileName_str + " [-k " + queueMask_str + "] {[-d " + days_str + "] [-h " + hours_str + "]  [-m " + minutes_str + "] [-r " + refreshRate_str + "] [-A] [-S] }");
			
			System.err.println();
			System.err.println(messages.getString("lbl.usage").trim() + ": " + commandLineName + " " + programName + " [-a " + commProfile_str + "] -p " + profileName_str + " [-k " + queueMask_str + "] {[-d " + days_str + "] [-h " + hours_str + "]  [-m " + minutes_str + "] [-r " + refreshRate_str + "] [-A] [-S] }");
			System.err.println();
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": " );
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println();
			System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": " );
			System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));
			System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
			System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
			System.err.println(messages.getString("lbl.optionalparameters").trim() + ": " );
			System.err.println(" -k  " + messages.getString("lbl.longhelp.mask"));
			System.err.println(" -r  " + messages.getString("lbl.longhelp.refreshrate"));
			System.err.println(" -A  " + messages.getString("lbl.longhelp.appendtofile"));
			System.err.println(" -S  " + messages.getString("lbl.longhelp.systemqueues"));
			System.err.println();
		}
		
		// Cleared even when nothing was printed, so later calls do nothing.
		showUsage = false;
	}
	
}
