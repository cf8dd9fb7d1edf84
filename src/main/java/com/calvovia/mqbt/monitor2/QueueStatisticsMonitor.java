/*
 * Runs a command-line queue statistics monitor: the constructor loads the message bundle, logs
 * startup and parses the options, and it exits with code 1 after printing usage if parsing throws.
 * A later call to run() first passes the license or trial check, then loads the named comm profile
 * from the profile file. It builds a per-profile output directory and hands every option to
 * QueueStatsMonitor, which does the monitoring. The parsed option fields are shared state that
 * parseArgs fills and run reads, so run only works on an instance whose constructor returned.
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

public class QueueStatisticsMonitor
{
	public final String		programName				= "QueueStatisticsMonitor";
	public final String		shortName				= "QSM";
	
	/**
	 * Path of the comm profile file; when -a is absent, parseArgs fills it from the settings.
	 */
	private String 	   	commProfile 			= null;
	private String 	   	profileName 			= null;
	/**
	 * The value -1 marks days, hours and minutes as not given, and parseArgs rejects values below
	 * 1, so -1 never collides with a real value.
	 */
	private int			days					= -1;
	private int			hours					= -1;
	private int			minutes					= -1;
	/**
	 * Refresh rate in whatever unit QueueStatsMonitor uses, 60 unless -r overrides it; it is
	 * passed through unchanged.
	 */
	private int			refreshRate				= 60;
	private long		durationMillis			= 0;
	/**
	 * Defaults to "*"; -k with no argument also falls back to "*".
	 */
	private String		mask					= "*";
	private boolean		appendToCsv				= false;
	private boolean         includeSystemQueues     = false;
	private PropertiesIni	licenseProfile;
	/**
	 * Lets printUsage print only once, since a '?' option prints usage and the constructor's catch
	 * prints it again.
	 */
	private boolean     usagePending            = true;
    /**
     * Logs under the MQBT class category rather than this class.
     */
    private Logger          log                     = Logger.getLogger(MQBT.class);
	private ResourceBundle		messages				= null;
	
	public QueueStatisticsMonitor(String[] args)
	{
		super();
		
		// Must run first, because every later step, including the startup log and error messages,
		// reads from messages.
		loadMessages(Locale.getDefault());
		licenseProfile = new PropertiesIni(programName);
		
		StartupLogger.logStartup(programName, log, messages);
		try
		{
			// Any failure, whether bad options or a missing profile file, arrives here as an
			// exception and ends the process with exit code 1.
			parseArgs(args);
		}
		catch (Exception e)
		{
			printUsage();	
			log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
   private boolean parseArgs(String[] args) throws Exception
	{
		boolean	errors = false;
		int 	c;
		String	arg;
		
		// In the option string, letters followed by a colon take an argument (a, p, k, d, h, m,
		// r), while A and S are bare flags.
		GetOpt pars = new GetOpt(args, "a:p:k:d:h:m:r:AS");
		while ((c = pars.getNextOption()) != -1) 
		{
			switch (c) 
			{
				case 'a':
					arg = pars.getOptionArg();					
					commProfile = (arg != null) ? arg : "";
					break;

				case 'p':
					arg = pars.getOptionArg();					
					profileName = (arg != null) ? arg : "";	
					break;
					
				case 'd':
					arg = pars.getOptionArg();		
					try
					{
						// A missing argument becomes "", which parseInt rejects, so -d with no
						// number is reported like any other invalid number.
						days = Integer.parseInt((arg != null) ? arg : "");
						if (days < 1)
						{
							errors = true;
							log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((arg != null) ? arg : ""));								
						}
					}
					catch (NumberFormatException nfe)
					{
						errors = true;
						log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((arg != null) ? arg : ""));						
					}
					break;

				case 'h':
					arg = pars.getOptionArg();		
					try
					{
						hours = Integer.parseInt((arg != null) ? arg : "");
						if (hours < 1)
						{
							errors = true;
							log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + ((arg != null) ? arg : ""));								
						}
					}
					catch (NumberFormatException nfe)
					{
						errors = true;
						log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + ((arg != null) ? arg : ""));						
					}
					break;
					
				case 'm':
					arg = pars.getOptionArg();		
					try
					{
						minutes = Integer.parseInt((arg != null) ? arg : "");
						if (minutes < 1)
						{
							errors = true;
							log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + ((arg != null) ? arg : ""));								
						}
					}
					catch (NumberFormatException nfe)
					{
						errors = true;
						log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + ((arg != null) ? arg : ""));						
					}
					break;
					
				case 'r':
					arg = pars.getOptionArg();		
					try
					{
						refreshRate = Integer.parseInt((arg != null) ? arg : "");
						if (refreshRate < 1)
						{
							errors = true;
							log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + ((arg != null) ? arg : ""));								
						}
					}
					catch (NumberFormatException nfe)
					{
						errors = true;
						log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + ((arg != null) ? arg : ""));						
					}
					break;
					
				case 'A':
					appendToCsv = true;
					break;
					
	            case 'S':
	                includeSystemQueues = true;
	                break;
					
				case 'k':
					arg = pars.getOptionArg();					
					mask = (arg != null) ? arg : "*";
					break;
					
				case '?':
					errors = true;
					printUsage();
					break;
					
				default:
					errors = true;
					log.error(programName + " : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
					break;
			}
		}
		// Fall back to the comm profile file stored in the settings
		if (commProfile == null)
		{
			String val = licenseProfile.getCommProfileFile();
			if (!"".equals(val) && (val != null))
			{
				commProfile = val;
			}			
		}
		if ((commProfile == null) || (profileName == null))
		{
			errors = true;
			// Only the first missing option is reported: with both -a and -p absent, only -a is
			// logged.
			if (commProfile == null)
			{
				log.error(programName + " : '-a' " + messages.getString("lbl.missingoption"));							
			}
			else
			if (profileName == null)
			{
				log.error(programName + " : '-p' " + messages.getString("lbl.missingoption"));							
			}
		}		
		if ((days == -1) && (hours == -1) && (minutes == -1))
		{
			errors = true;
			log.error(programName + " : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m}");			
		}
		else
		{
			// Given parts are summed, so -d 1 -h 2 gives 86,400,000 + 7,200,000 = 93,600,000 ms.
			// The long cast matters because days * 86,400,000 in int arithmetic overflows from 25
			// days up.
			if (days != -1)
			{
				durationMillis += ((long)days * 86400000L);
			}
			if (hours != -1)
			{
				durationMillis += ((long)hours * 3600000L);
			}
			if (minutes != -1)
			{
				durationMillis += ((long)minutes * 60000L);
			}
		}
		
		if (!errors)
		{		
			// The profile file is checked only after all options are valid, so a bad option never
			// triggers this message as well.
			File file = new File(commProfile);
			if (!file.exists())
			{
				log.error(programName + " : " + commProfile + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();	
			}
			
			log.info(programName + " : " + messages.getString("lbl.usersuppliedparms"));
			log.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + '=' + commProfile);
			log.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + '=' + profileName);
			// Unset duration parts are shown as 0 rather than the -1 sentinel.
			log.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + '=' + ((days == -1) ? 0 : days));	
			log.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + '=' + ((hours == -1) ? 0 : hours));	
			log.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + '=' + ((minutes == -1) ? 0 : minutes));	
			log.info("     " + StringUtil.padRight(messages.getString("dialog.mask"), " ", 20) + '=' + mask);
			log.info("     " + StringUtil.padRight(messages.getString("lbl.refreshrate"), " ", 20) + '=' + refreshRate);
			// These two labels are padded to 23 characters, the others to 20.
			log.info("     " + StringUtil.padRight(messages.getString("lbl.appenddatatocsvfile"), " ", 23) + '=' + appendToCsv);
			log.info("     " + StringUtil.padRight(messages.getString("lbl.includesystemqueues"), " ", 23) + '=' + includeSystemQueues);
		}
		else
		{
			// Collected errors become one exception for the constructor to catch, so when the
			// method does return, it returns true.
			throw new IllegalArgumentException();
		}
		
		return !errors;
	}

	public void run()
	{
		// May end the process before any profile is loaded.
		checkLicense(licenseProfile);
		
		CommProfileStore commProfileStore = new CommProfileStore();
		
		commProfileStore.load(commProfile);
		
		CommProfile c = commProfileStore.getProfile(profileName);
		
		if (c != null)
		{
			// Output goes to user.home/Calvovia/MQBT/QSM/<profile name>, so each comm profile gets
			// its own directory.
			String outputDir = System.getProperty("user.home") + File.separator + "Calvovia" + File.separator + "MQBT" + File.separator + shortName + File.separator + c.name;
			log.info(messages.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + outputDir);
			if (!appendToCsv)
			{
				MessageFileStore.createDirectory(outputDir);
			}
			else
			{
				// When appending, mkdirs creates any missing parents and keeps the existing
				// directory and the CSV files already in it.
				new File(outputDir).mkdirs();
			}
			QueueStatsMonitor queue_stats_monitor = new QueueStatsMonitor(c, mask, durationMillis, refreshRate, includeSystemQueues, appendToCsv, outputDir, programName);
			// Blocks until the monitor finishes, so the ended message below is logged after
			// monitoring stops.
			queue_stats_monitor.runMonitor();
		}
		else
		{
			log.error(programName + " : " + messages.getString("popup.uniquecommprofile"));
		}		

		log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
    // Exits the program when the license is invalid/expired or the trial period is over
    private boolean checkLicense(PropertiesIni licenseProfile)
	{
		// Stays false on the trial path, so a running trial returns false while a valid license
		// returns true; callers here ignore the result either way.
		boolean licensed = false;
        int     exitCode = 0;
        
        LicenseChecker licenseChecker = new LicenseChecker();
        
        // A license is validated only when both the queue manager name and the default queue are
        // set in the settings; otherwise the trial check decides.
        if (!"".equals(licenseProfile.getQueueManagerName()) && !("".equals(licenseProfile.getDefaultQueue())))
        {
            char status = licenseChecker.validateLicense("MQBT", licenseProfile.getQueueManagerName(), licenseProfile.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
            // Status 'G' returns at once. 'X' logs the expired-license message, any other status
            // logs the invalid-license message, and both then end the process.
            if ('G' == status)
            {
                licensed = true;
                
                return licensed;
            }
            else if ('X' == status)
            {
                log.error(programName + " : " + messages.getString("popup.expiredlicense"));
            }
            else
            {
                log.error(programName + " : " + messages.getString("popup.invalidlicense"));
            }
            log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // Ends with exitCode, still 0, so a license rejection exits with code 0, unlike the
            // code 1 used for bad options.
            System.exit(exitCode);
        }
        
        if (licenseChecker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
        {
            // Remaining trial days are 30 minus days used, so 12 days used prints 18.
            log.warn(programName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " +
                     (30-licenseChecker.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
        }
        else
        {
            log.error(programName + " : " + messages.getString("popup.timetrialended"));
            log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            exitCode = 0;
            // A finished trial also exits with code 0.
            System.exit(exitCode);
        }
		
		return licensed;
	}	

	private void loadMessages(Locale locale)
    {
		// Loads the Lang bundle for the default locale; ResourceBundle throws
		// MissingResourceException if no bundle matches, before anything is logged.
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
    }

    private void printUsage()
    {
        if (usagePending)
        {
        	String command = "mqbt";
        	
            // Label spaces become underscores so each placeholder reads as one token, for example
            // "Comm profile" becomes "Comm_profile".
            String commProfileText = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
            String profileNameText = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
            String daysText = StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");
            String hoursText = StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");
            String minutesText = StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");
            String maskText = StringUtil.replace(messages.getString("dialog.mask").trim(), " ", "_");
            String refreshRateText = StringUtil.replace(messages.getString("lbl.refreshrate").trim(), " ", "_");

            // The same usage line goes to the log and then to standard error, followed by
            // per-option help on standard error only.
            log.error(programName + " : " + messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " " +
                    "[-a " + commProfileText + "] -p " + profileNameText + " [-k " + maskText + "] {[-d " + daysText + "]" +
                    " [-h " + hoursText + "] " +
                    " [-m "      + minutesText + "]" +
                    " [-r " + refreshRateText + "]" +
                    " [-A] [-S] }");
            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " " +
                                         "[-a " + commProfileText + "] -p " + profileNameText + " [-k " + maskText + "] {[-d " + daysText + "]" +
                                         " [-h " + hoursText + "] " +
                                         " [-m "      + minutesText + "]" +
                                         " [-r " + refreshRateText + "]" +
                                         " [-A] [-S] }");
            System.err.println();
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
                System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
                System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println();
            System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
                System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));
                System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
                System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
                System.err.println(" -k  " + messages.getString("lbl.longhelp.mask"));
                System.err.println(" -r  " + messages.getString("lbl.longhelp.refreshrate"));
                System.err.println(" -A  " + messages.getString("lbl.longhelp.appendtofile"));
                System.err.println(" -S  " + messages.getString("lbl.longhelp.systemqueues"));
            System.err.println();

            // Cleared only after a full print, so a later call from the constructor's catch does
            // nothing.
            usagePending = false;
        }
    }
}
