/*
 * Runs the EventMonitor command-line mode. The constructor loads the locale's message bundle and
 * settings and parses the options, exiting with status 1 if they are invalid; run() then checks
 * the license before monitoring. The options are a comm profile file (-a, or the file stored in
 * the settings), one or more comma-separated profile names (-p), a run time built from -d, -h and
 * -m, and -A to keep earlier output. For each profile found in the file, an EventMonitorThread
 * writes to its own folder under the user's home. Several profiles run on parallel threads that
 * run() waits for, while a single one runs on the calling thread.
 */
package com.calvovia.mqbt.monitor2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.checkup.EventMonitorThread;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class EventMonitor
{
	/**
	 * Prefix of log lines, the settings name given to PropertiesIni, the name passed to
	 * EventMonitorThread, and part of the usage line.
	 */
	public final String	monitorName		= "EventMonitor";
	/**
	 * Folder segment between MQBT and the profile name in the output path built by startMonitor.
	 */
	public final String abbreviation	= "EM";
	
	/**
	 * Stays null if neither -a nor the settings supply a file, which parseArgs reports as a
	 * missing option.
	 */
	private String	commProfile		= null;
	/**
	 * Raw -p value, possibly several names separated by commas, which run() splits.
	 */
	private String	profileName		= null;
	/**
	 * -1 marks "not given" for days, hours and minutes; parseArgs refuses values below 1, so a
	 * valid run leaves each either -1 or positive.
	 */
	private int		days 			= -1;
	private int		hours			= -1;
	private int		minutes			= -1;	
	/**
	 * Sum of the given days, hours and minutes in milliseconds; every monitor thread receives the
	 * same value.
	 */
	private long	runtimeMillis 	= 0;
	/**
	 * Set by -A; decides in startMonitor whether the output folder is cleared or kept.
	 */
	private boolean appendToFile	= false;
	/**
	 * Settings read under monitorName; they supply the fallback comm profile file and the queue
	 * manager and queue that checkLicense validates.
	 */
	private PropertiesIni licenseInfo = null;
	
	/**
	 * Lets printUsage print only once, even when both the '?' option and the constructor's catch
	 * block call it.
	 */
	private boolean		usageNotShown	= true;
	private ResourceBundle bundle = null;
	/**
	 * Logs under the MQBT class category rather than this class.
	 */
	private Logger logger = Logger.getLogger(MQBT.class);

	/**
	 * Parses the command line; prints the usage and exits on invalid arguments.
	 */
	public EventMonitor(String args[])
	{
        // The bundle must be loaded first, since startup logging, parseArgs and printUsage all
        // look up their text in it.
        Locale locale = Locale.getDefault();
        loadBundle(locale);
        
		// Created before parseArgs, which reads the stored comm profile file from it when -a is
		// missing.
		this.licenseInfo = new PropertiesIni(monitorName);
		StartupLogger.logStartup(monitorName, logger, bundle);

		// parseArgs either returns or throws; any failure, including a missing comm profile file,
		// ends in the usage text and exit status 1.
		try
		{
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
	 * Reads the options into the fields, then checks the combination and computes runtimeMillis.
	 * Problems are collected in rc so that each one is logged before IllegalArgumentException is
	 * thrown; a comm profile file that does not exist throws a plain Exception instead. The method
	 * therefore only ever returns true.
	 */
	private boolean parseArgs(String args[]) throws Exception
	{
		boolean rc = true;
		
		int c;
		// Letters followed by ':' take a value; A is a bare flag.
		GetOpt opt = new GetOpt(args, "a:p:d:h:m:A");

		while( ( c = opt.getNextOption() ) != -1 ) 
		{
			switch ( c ) 
			{
				case 'a': // comm profile file
					String cpFile = opt.getOptionArg();
					// An absent argument is stored as an empty string, so the option counts as
					// given and the settings fallback below is not used.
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
						// A null value becomes "", which parseInt rejects with
						// NumberFormatException, so it takes the catch branch like any non-number.
						this.days = Integer.parseInt((d == null) ? "" : d);
						// Zero and negatives are refused, so only a positive count can contribute
						// to the run time.
						if (this.days < 1)
						{
							rc = false;
							
							logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -d " + ((d == null) ? "" : d));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -d " + ((d == null) ? "" : d));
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
							
							logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -h " + ((h == null) ? "" : h));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -h " + ((h == null) ? "" : h));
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
							
							logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -m " + ((m == null) ? "" : m));
						}
					}
					catch (NumberFormatException nfe)
					{
						rc = false;

						logger.error("EventMonitor : " + bundle.getString("popup.invalidnumber") + " : -m " + ((m == null) ? "" : m));
					}
					break;

				case 'A':
					this.appendToFile = true;
					break;
					
				// Usage is printed here; usageNotShown then keeps the constructor's catch block
				// from printing it a second time.
				case '?':
					rc = false;
					printUsage();
					break;
					
				// Any other letter returned by GetOpt is logged as unknown and fails the parse.
				default:
					rc = false;
					
					logger.error("EventMonitor : '-" + (char)c + " " + bundle.getString("lbl.unknownoptions"));
					break;
			}
		}
		
        // Without -a, the comm profile file stored in the settings is used, but only if it is
        // non-empty.
        if (this.commProfile == null)
        {
            String tmp = this.licenseInfo.getCommProfileFile();
            if ( (!"".equals(tmp)) && (tmp != null) )
            {
                this.commProfile = tmp;
            }
        }
        
		// When both are missing, only '-a' is reported.
		if ( (this.commProfile == null) ||
			 (this.profileName == null) )
		{
			rc = false;
			
			if (this.commProfile == null)
			{
				logger.error("EventMonitor : '-a' " + bundle.getString("lbl.missingoption"));
			}
			else if (this.profileName == null)
			{
				logger.error("EventMonitor : '-p' " + bundle.getString("lbl.missingoption"));
			}
		}

		// At least one of -d, -h and -m is required.
		if ( (this.days == -1) && (this.hours == -1) && (this.minutes == -1) )
		{
			rc = false;
			
			logger.error("EventMonitor : " + bundle.getString("lbl.missingoption") +
					" : " + bundle.getString("lbl.requireoneparm") + " {-d -h -m}");
		}
		else
		{
			// Each given part adds to the total in long arithmetic, e.g. -d 1 -h 2 -m 30 gives
			// 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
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
			// The file is checked only once the options are valid, so a missing file is reported
			// on its own.
			File cpFile = new File(this.commProfile);
			if (cpFile.exists() == false)
			{
				logger.error("EventMonitor : " + this.commProfile + " " + bundle.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			logger.info("EventMonitor : " + bundle.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfile);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
			// Parts that were not given are logged as 0.
			logger.info("     " + StringUtil.padRight(bundle.getString("radio.daysrb"), " ", 20) + "=" + ((this.days == -1) ? 0 : this.days));
			logger.info("     " + StringUtil.padRight(bundle.getString("radio.hoursrb"), " ", 20) + "=" + ((this.hours == -1) ? 0 : this.hours));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.minutes"), " ", 20) + "=" + ((this.minutes == -1) ? 0 : this.minutes));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.appenddatatofile"), " ", 20) + "=" + this.appendToFile);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return rc;
	}
	
	/**
	 * Call only after a successful constructor. checkLicense may end the process; otherwise each
	 * profile named in -p is started through startMonitor.
	 */
	public void run() 
	{
		checkLicense(this.licenseInfo);
		
		EventMonitorThread[] emThreads = null;
		
		// several comma separated profiles: one thread each, then wait for all of them
		if (this.profileName.indexOf(',') != -1)
		{
			// StringTokenizer skips empty tokens, so "P1,,P2" yields two entries, matching the
			// array length to the number of calls below.
			StringTokenizer stringTokenizer = new StringTokenizer(this.profileName, ",");
			emThreads = new EventMonitorThread[stringTokenizer.countTokens()];
			int i = 0;
			while (stringTokenizer.hasMoreTokens())
			{
				// With true, each profile gets its own started thread, so all the profiles run at
				// the same time.
				emThreads[i] = startMonitor(stringTokenizer.nextToken(), true);
				i++;
			}
			for (i = 0; i < emThreads.length; i++)
			{
				// startMonitor returns null for a name not found in the file; that slot is
				// skipped.
				if (emThreads[i] == null)
				{
					continue;
				}
				try 
				{
					// Joining every thread holds back the final 'ended' log line until all the
					// monitors have finished.
					emThreads[i].join();
				} 
				catch (InterruptedException e) 
				{
					// An interrupted wait is logged, and the loop moves on to the next thread.
					logger.info("EventMonitor : " + e.getLocalizedMessage());
				}
			}
		}
		else
		{
			// A single name runs on the calling thread, so run() returns only when that monitor
			// does; the returned thread is not needed.
			startMonitor(this.profileName, false);
		}
		logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
	}
	
	/**
	 * Loads the comm profile file afresh on each call, looks up profileName1 and prepares its
	 * output folder. It then either starts a new EventMonitorThread (true) or runs the monitor on
	 * the caller's thread. It returns the thread, or logs an error and returns null when no
	 * profile has that name.
	 */
	private EventMonitorThread startMonitor(String profileName1, boolean daemonThread)
	{
		EventMonitorThread emThread = null;
		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(this.commProfile);
		
		CommProfile profile = commProfileStore.getProfile(profileName1);		

		if (profile != null)
		{
			// For example, a profile named QM1 writes under <home>/Calvovia/MQBT/EM/QM1, so each
			// profile and monitor kind gets its own folder.
			String outputFilePath = System.getProperty("user.home") + 
					File.separator + "Calvovia" + 
					File.separator + "MQBT" +
					File.separator + abbreviation + 
					File.separator + profile.name;
			
			logger.info(bundle.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + outputFilePath);
			
			// Without -A, files already in the output folder are cleared before the run; with -A
			// the folder is kept (created if missing).
			if ( ! this.appendToFile)
			{
				MessageFileStore.createDirectory(outputFilePath);
			}
			else
			{
				// mkdirs also creates missing parent folders, and leaves an existing folder and
				// its files as they are.
				new File(outputFilePath).mkdirs();
			}
			
			// All threads get the same runtimeMillis, so profiles run in parallel for the same
			// span.
			emThread = new EventMonitorThread(profile, this.runtimeMillis, outputFilePath, monitorName);
			if (daemonThread)
			{
				emThread.start();
			}
			else
			{
				emThread.runMonitor();
			}
		}
		else
		{
			logger.error(monitorName + " : " + bundle.getString("popup.uniquecommprofile"));
		}
		
		return emThread;
	}
	
	/**
	 * When the stored queue manager and queue validate with status 'G', it returns true at once;
	 * any other status logs a message and exits with status 0. If either setting is empty,
	 * validation is skipped and the trial check decides: an active trial logs the remaining days
	 * and returns false, and an ended trial exits with status 0. run() ignores the result, so only
	 * the exits stop the monitor.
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
	    	// Remaining days are 30 minus the days used, e.g. 12 days used shows 18.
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
		// getBundle throws MissingResourceException if no matching bundle exists, which would end
		// the constructor early.
		this.bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * Prints the usage at most once per instance; any later call only keeps usageNotShown false.
	 */
	private void printUsage()
	{
		if (usageNotShown)
		{
			String app = "mqbt";
			// Spaces in the labels become underscores, so each placeholder in the usage line reads
			// as one word.
			String lblCommProfile = StringUtil.replaceAll(bundle.getString("lbl.commprofile").trim(), " ", "_");
			String lblProfileName = StringUtil.replaceAll(bundle.getString("lbl.profilename").trim(), " ", "_");
			String lblDays = StringUtil.replaceAll(bundle.getString("radio.daysrb").trim(), " ", "_");
			String lblHours = StringUtil.replaceAll(bundle.getString("radio.hoursrb").trim(), " ", "_");
			String lblMinutes = StringUtil.replaceAll(bundle.getString("lbl.minutes").trim(), " ", "_");		

            // The same usage line goes to the log and to standard error, and the stderr copy is
            // followed by help for each option.
            logger.error(monitorName + " : " + bundle.getString("lbl.usage").trim() + ": " + app + " " + monitorName + " [-a " + lblCommProfile + "] -p " +
                    lblProfileName + " {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-A] }");
            
			System.err.println();
			System.err.println(bundle.getString("lbl.usage").trim() + ": " + app + " " + monitorName + " [-a " + lblCommProfile + "] -p " +
					lblProfileName + " {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-A] }");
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
			System.err.println(" -A  " + bundle.getString("lbl.longhelp.appendtofile"));
			System.err.println();
		}
		usageNotShown = false;
	}
}
