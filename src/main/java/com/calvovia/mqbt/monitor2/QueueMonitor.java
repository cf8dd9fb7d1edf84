/*
 * Runs the QueueMonitor command-line mode for a single comm profile. The constructor loads the
 * locale's message bundle and settings and parses the options, exiting with status 1 if they are
 * invalid. run() then checks the license, finds the profile and hands the work to
 * com.calvovia.mqbt.monitor.QueueMonitor on the calling thread. Besides the file (-a), profile
 * (-p), run time (-d, -h, -m) and append flag (-A), it takes a mask (-k), a refresh rate (-r) and
 * -S to include system queues. All of these pass unchanged to that monitor, which writes to a
 * per-profile folder under the user's home.
 */
package com.calvovia.mqbt.monitor2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class QueueMonitor
{
	/**
	 * Prefix of log lines, the settings name given to PropertiesIni, and the name passed to the
	 * delegated monitor.
	 */
	public final String	monitorName		= "QueueMonitor";
	/**
	 * Folder segment in the output path built by run().
	 */
	public final String abbreviation	= "QM";
	
	private String	commProfile		= null;
	/**
	 * Used as one single profile name; no splitting on commas happens here.
	 */
	private String	profileName		= null;
	/**
	 * -1 means "not given"; parseArgs accepts only values of 1 or more for days, hours and
	 * minutes.
	 */
	private int		days 			= -1;
	private int		hours			= -1;
	private int		minutes			= -1;	
	/**
	 * Used when -r is not given; -r itself accepts only values of 1 or more.
	 */
	private int		refreshRate 	= 60;
	/**
	 * Sum of the given days, hours and minutes in milliseconds.
	 */
	private long	runtimeMillis 	= 0;
	/**
	 * Default mask, kept when -k is absent or has no value.
	 */
	private String	objectMask		= "*";
	/**
	 * Set by -A; it decides whether the output folder is cleared, and it is also passed to the
	 * delegated monitor.
	 */
	private boolean appendToCsv		= false;
	/**
	 * Set by -S and passed to the delegated monitor.
	 */
	private boolean	includeSystemQueues	= false;
	/**
	 * Settings read under monitorName: the fallback comm profile file and the values that
	 * checkLicense validates.
	 */
	private PropertiesIni licenseInfo = null;
	
	/**
	 * Lets printUsage print once, even if both the '?' option and the constructor's catch block
	 * call it.
	 */
	private boolean		usageNotShown	= true;
	private Logger logger;
	private ResourceBundle	bundle;

	/**
	 * Parses the command line; prints the usage and exits on invalid arguments.
	 */
	public QueueMonitor(String args[])
	{
		// Set first because StartupLogger and every later step log through it; it uses the MQBT
		// class category.
		this.logger = Logger.getLogger(MQBT.class);

        Locale locale = Locale.getDefault();
        // Loaded before startup logging and parsing, which look up all their text in the bundle.
        loadBundle(locale);
        
		// Must exist before parseArgs, which reads the stored comm profile file from it.
		this.licenseInfo = new PropertiesIni(monitorName);
		StartupLogger.logStartup(monitorName, logger, bundle);

		try
		{
			// Any failure, including a comm profile file that does not exist, prints the usage and
			// exits with status 1.
			parseArgs(args);
		}
        catch (Exception e1)
        {
            printUsage();
            logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
            System.exit(1);
        }
	}

	/**
	 * Fills the fields from the options and collects every problem in rc so that each one is
	 * logged. It then throws IllegalArgumentException if any problem was found, or a plain
	 * Exception if the comm profile file does not exist. The method therefore only ever returns
	 * true.
	 */
	private boolean parseArgs(String args[]) throws Exception
	{
		boolean rc = true;
		
		int c;
		// Letters followed by ':' take a value; A and S are bare flags.
		GetOpt opt = new GetOpt(args, "a:p:k:d:h:m:r:AS");

		while( ( c = opt.getNextOption() ) != -1 ) 
		{
			switch ( c ) 
			{
				case 'a': // comm profile file
					String cpFile = opt.getOptionArg();
					// An absent value is stored as "", which counts as given and so skips the
					// settings fallback below.
					this.commProfile = (cpFile == null) ? "" : cpFile;
					break;
					
				case 'p': // profile name
					String pn = opt.getOptionArg();
					this.profileName = (pn == null) ? "" : pn;
					break;
					
				case 'd': // days
					String d = opt.getOptionArg();
					try
					{
						// A null value becomes "", which parseInt rejects, so it lands in the
						// catch branch like any non-number.
						this.days = Integer.parseInt((d == null) ? "" : d);
						if (this.days < 1)
						{
							rc = false;
							
							logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -d " + ((d == null) ? "" : d));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -d " + ((d == null) ? "" : d));
					}
					break;

				case 'h': // hours
					String h = opt.getOptionArg();
					try
					{
						this.hours = Integer.parseInt((h == null) ? "" : h);
						if (this.hours < 1)
						{
							rc = false;
							
							logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -h " + ((h == null) ? "" : h));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -h " + ((h == null) ? "" : h));
					}
					break;

				case 'm': // minutes
					String m = opt.getOptionArg();
					try
					{
						this.minutes = Integer.parseInt((m == null) ? "" : m);
						if (this.minutes < 1)
						{
							rc = false;
							
							logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -m " + ((m == null) ? "" : m));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -m " + ((m == null) ? "" : m));
					}
					break;

				case 'k': // object mask
					String k = opt.getOptionArg();
					// Unlike -a and -p, a missing value here keeps the "*" default instead of
					// becoming an empty string.
					this.objectMask = (k == null) ? "*" : k;
					break;

				case 'r': // refresh rate
					String r = opt.getOptionArg();
					try
					{
						// 0 or a negative value is logged and fails the parse, even though it is
						// already stored in the field.
						this.refreshRate = Integer.parseInt((r == null) ? "" : r);
						if (this.refreshRate < 1)
						{
							rc = false;
							
							logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -r " + ((r == null) ? "" : r));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("QueueMonitor : " + bundle.getString("popup.invalidnumber") + " : -r " + ((r == null) ? "" : r));
					}
					break;

				case 'A':
					this.appendToCsv = true;
					break;
					
				case 'S':
					this.includeSystemQueues = true;
					break;

				// Usage is printed here; usageNotShown stops the constructor's catch block from
				// printing it again.
				case '?':
					rc = false;
					printUsage();
					break;
					
				default:
					rc = false;
					
					logger.error("QueueMonitor : '-" + (char)c + " " + bundle.getString("lbl.unknownoptions"));
					break;
			}
		}
		
        // With no -a, the file stored in the settings is used, but only if it is non-empty.
        if (this.commProfile == null)
        {
            String tmp = this.licenseInfo.getCommProfileFile();
            if ( (!"".equals(tmp)) && (tmp != null) )
            {
                this.commProfile = tmp;
            }
        }
        
		// If both are missing, only '-a' is reported.
		if ( (this.commProfile == null) ||
			 (this.profileName == null) )
		{
			rc = false;
			
			if (this.commProfile == null)
			{
				logger.error("QueueMonitor : '-a' " + bundle.getString("lbl.missingoption"));
			}
			else if (this.profileName == null)
			{
				logger.error("QueueMonitor : '-p' " + bundle.getString("lbl.missingoption"));
			}
		}

		// At least one of -d, -h and -m must be given.
		if ( (this.days == -1) && (this.hours == -1) && (this.minutes == -1) )
		{
			rc = false;
			
			logger.error("QueueMonitor : " + bundle.getString("lbl.missingoption") +
					" : " + bundle.getString("lbl.requireoneparm") + " {-d -h -m}");
		}
		else
		{
			// Long arithmetic, e.g. -h 2 -m 15 gives 7,200,000 + 900,000 = 8,100,000 ms.
			if (this.days != -1)
			{
				this.runtimeMillis += days * (24 * 60 * 60 * 1000L);
			}
			if (this.hours != -1)
			{
				this.runtimeMillis += hours * (60 * 60 * 1000L);
			}
			if (this.minutes != -1)
			{
				this.runtimeMillis += minutes * (60 * 1000L);
			}
		}
		
		if (rc == true)
		{
			// The file is checked only after the options pass, so a bad path is reported on its
			// own.
			File cpFile = new File(this.commProfile);
			if (cpFile.exists() == false)
			{
				logger.error("QueueMonitor : " + this.commProfile + " " + bundle.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			logger.info("QueueMonitor : " + bundle.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfile);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
			// Parts that were not given are logged as 0.
			logger.info("     " + StringUtil.padRight(bundle.getString("radio.daysrb"), " ", 20) + "=" + ((this.days == -1) ? 0 : this.days));
			logger.info("     " + StringUtil.padRight(bundle.getString("radio.hoursrb"), " ", 20) + "=" + ((this.hours == -1) ? 0 : this.hours));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.minutes"), " ", 20) + "=" + ((this.minutes == -1) ? 0 : this.minutes));
			logger.info("     " + StringUtil.padRight(bundle.getString("dialog.mask"), " ", 20) + "=" + this.objectMask);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.refreshrate"), " ", 20) + "=" + this.refreshRate);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.appenddatatocsvfile"), " ", 23) + "=" + this.appendToCsv);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.includesystemqueues"), " ", 23) + "=" + this.includeSystemQueues);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return rc;
	}
	
	/**
	 * Call only after a successful constructor. checkLicense may end the process; the monitor then
	 * runs on this thread, so run() returns when the monitor finishes or as soon as the profile is
	 * not found.
	 */
	public void run() 
	{
		checkLicense(this.licenseInfo);

		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(this.commProfile);
		
		// The whole -p value is looked up as one name; null means the file has no such profile.
		CommProfile profile = commProfileStore.getProfile(this.profileName);		

		if (profile != null)
		{
			// For example, profile QM1 writes under <home>/Calvovia/MQBT/QM/QM1, apart from
			// EventMonitor's EM folder.
			String outputFilePath = System.getProperty("user.home") + 
					File.separator + "Calvovia" + 
					File.separator + "MQBT" +
					File.separator + abbreviation + 
					File.separator + profile.name;
			
			logger.info(bundle.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + outputFilePath);
			
			// Without -A, files already in the output folder are cleared before the run; with -A
			// the folder is kept (created if missing). The same flag is also passed to the monitor
			// below.
			if ( ! this.appendToCsv)
			{
				MessageFileStore.createDirectory(outputFilePath);
			}
			else
			{
				// mkdirs creates any missing parent folders and leaves existing files in place.
				new File(outputFilePath).mkdirs();
			}
				
			// The fully qualified name is required because this class has the same simple name.
			com.calvovia.mqbt.monitor.QueueMonitor qm = new com.calvovia.mqbt.monitor.QueueMonitor(profile, this.objectMask,
					this.runtimeMillis, this.refreshRate, this.includeSystemQueues, this.appendToCsv, outputFilePath, monitorName);
			qm.runMonitor();
		}
		else
		{
			logger.error(monitorName + " : " + bundle.getString("popup.uniquecommprofile"));
		}
		logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
	}
	
	/**
	 * When the stored queue manager and queue validate with status 'G', it returns true at once;
	 * any other status logs a message and exits with status 0. If either setting is empty, only
	 * the trial check runs: an active trial logs the remaining days and returns false, and an
	 * ended trial exits with status 0. run() ignores the result.
	 */
	private boolean checkLicense(PropertiesIni pi)
	{
		boolean rc = false;
		
		int licenseType = 0;
		LicenseChecker licChecker = new LicenseChecker();
		
		if ( ("".equals(pi.getQueueManagerName())) || ("".equals(pi.getDefaultQueue())) )
		{
			licenseType = 0;
		}
		else
		{
			char licStatus = licChecker.validateLicense("MQBT", 
					pi.getQueueManagerName(), 
					pi.getDefaultQueue(), 
					LicenseKeys.getKey(),
					SystemInfo.getSystemId());
			
			if ('G' == licStatus)
			{
				return true;
			}
			else if ('X' == licStatus)
			{
		    	logger.error(monitorName + " : " + bundle.getString("popup.expiredlicense"));
			}
			else 
			{
		    	logger.error(monitorName + " : " + bundle.getString("popup.invalidlicense"));
			}
			licenseType = 0;
			logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
			System.exit(0);
		}

		if (licChecker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
		{
			rc = false;
	    	// Remaining days are 30 minus the days used, e.g. 25 days used shows 5.
	    	logger.warn(monitorName + " : " + bundle.getString("popup.unregisteredtitle") + " - " + 
	                bundle.getString("popup.timetrialremaining1") +
	                " " + (30 - licChecker.getTrialDaysUsed()) + " " +
	                bundle.getString("popup.timetrialremaining2"));
		}
		else
		{
			rc = false;
	    	logger.error(monitorName + " : " + bundle.getString("popup.timetrialended"));
	    	logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
			System.exit(0);
		}
		
		return rc;
	}

	private void loadBundle(Locale locale)
	{
		// getBundle throws MissingResourceException if no bundle matches, which would end the
		// constructor early.
		this.bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * Prints the usage at most once per instance; later calls only keep usageNotShown false.
	 */
	private void printUsage()
	{
		if (usageNotShown)
		{
			String app = "mqbt";
			// Spaces in the labels become underscores, so each placeholder in the usage line reads
			// as one token.
			String lblCommProfile = StringUtil.replaceAll(bundle.getString("lbl.commprofile").trim(), " ", "_");
			String lblProfileName = StringUtil.replaceAll(bundle.getString("lbl.profilename").trim(), " ", "_");
			String lblDays = StringUtil.replaceAll(bundle.getString("radio.daysrb").trim(), " ", "_");
			String lblHours = StringUtil.replaceAll(bundle.getString("radio.hoursrb").trim(), " ", "_");
			String lblMinutes = StringUtil.replaceAll(bundle.getString("lbl.minutes").trim(), " ", "_");		
			String lblMask = StringUtil.replaceAll(bundle.getString("dialog.mask").trim(), " ", "_");
			String lblRefreshRate = StringUtil.replaceAll(bundle.getString("lbl.refreshrate").trim(), " ", "_");

            // Logged and also printed to standard error; the stderr copy is followed by help for
            // each option, grouped as required, at-least-one and optional.
            logger.error(monitorName + " : " + bundle.getString("lbl.usage").trim() + ": " + app + " " + monitorName + " [-a " + lblCommProfile + "] -p " +
                    lblProfileName + " [-k " + lblMask + "] {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-r " + lblRefreshRate + "] [-A] [-S] }");
            
			System.err.println();
			System.err.println(bundle.getString("lbl.usage").trim() + ": " + app + " " + monitorName + " [-a " + lblCommProfile + "] -p " +
					lblProfileName + " [-k " + lblMask + "] {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-r " + lblRefreshRate + "] [-A] [-S] }");
			System.err.println();
			System.err.println(bundle.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + bundle.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + bundle.getString("lbl.longhelp.profilename"));
			System.err.println();
			System.err.println(bundle.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -d  " + bundle.getString("lbl.longhelp.daystorun"));
			System.err.println(" -h  " + bundle.getString("lbl.longhelp.hourstorun"));
			System.err.println(" -m  " + bundle.getString("lbl.longhelp.minutestorun"));
			System.err.println(bundle.getString("lbl.optionalparameters").trim() + ": ");
			System.err.println(" -k  " + bundle.getString("lbl.longhelp.mask"));
			System.err.println(" -r  " + bundle.getString("lbl.longhelp.refreshrate"));
			System.err.println(" -A  " + bundle.getString("lbl.longhelp.appendtofile"));
			System.err.println(" -S  " + bundle.getString("lbl.longhelp.systemqueues"));
			System.err.println();
		}
		usageNotShown = false;
	}
}
