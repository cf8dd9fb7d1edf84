/*
 * Turns command-line options into one topic-monitoring run whose results go to CSV files. The
 * constructor loads the message bundle, logs startup and calls parseArgs, which fills the
 * parameter fields, totals the run length into durationMillis and throws on any bad input, so the
 * constructor then prints usage and exits with status 1. After a successful construction the
 * caller must invoke run(), which checks the licence or trial state first. run() then loads the
 * named communication profile and hands it, with the mask, duration, refresh rate and flags, to
 * the monitor class in the monitor package. Every log line reads its text from the shared bundle
 * and is prefixed with programName.
 */
package com.calvovia.mqbt.commandline.monitor;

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

/********************************************************************************
 * TopicMonitor
 * 
 * This facility will monitor the topics matching the specified topic mask
 * for the requested run time and write the results to CSV files.
 *
 *******************************************************************************/
public class TopicMonitor
{
	/**
	 * programName prefixes every log line, names the PropertiesIni settings, appears in the usage
	 * line and is passed to the monitor; shortName is only one folder segment of the CSV output
	 * path built in run().
	 */
	public final String programName = "TopicMonitor";
	public final String shortName = "TM";
	
	//*****************************************************
	// PARAMETERS
	//*****************************************************
	private String commProfilePath 		= null;
	/**
	 * Stays null unless -p is given, and parseArgs rejects the run while it is null.
	 */
	private String profileName 			= null;
	/**
	 * -1 marks an option that was not given; an explicit value below 1 sets ok to false, so a -1
	 * left here after a successful parse always means the option was absent.
	 */
	private int days            		= -1;
	private int hours            		= -1;
	private int minutes            		= -1;
	/**
	 * Used when -r is absent and passed to the monitor as given.
	 */
	private int refreshRate			    = 60;
	/**
	 * Built only at the end of parseArgs as the sum of the given days, hours and minutes.
	 */
	private long durationMillis 		=  0;
	/**
	 * Mask used when -k is not given at all.
	 */
	private String topicMask            = "#";
	private boolean appendToCsv			= false;
 	private boolean includeSystemTopics	= false;

	/**
	 * Also supplies the fallback profile-file path in parseArgs and the queue-manager and queue
	 * values read by checkLicense.
	 */
	private PropertiesIni license;
    /**
     * Cleared by the first printUsage call so usage text is printed at most once per run.
     */
    private boolean usageNotShown = true;
    private Logger logger = Logger.getLogger(MQBT.class);
    private ResourceBundle bundle;
	
	/********************************************************************************
	 * constructor
	 ********************************************************************************/
	public TopicMonitor(String[] args)
	{
		// Must come first: StartupLogger, parseArgs and the catch below all read their text from
		// this bundle.
		loadBundle(Locale.getDefault());
		this.license = new PropertiesIni(this.programName);
		
		StartupLogger.logStartup(this.programName, this.logger, this.bundle);		
		
		try
		{
			// parseArgs never returns on failure; it throws IllegalArgumentException for option
			// errors and a plain Exception for a missing profile file, and both land here.
			parseArgs(args);
		}
		catch (Exception ze)
		{
			// Prints nothing if parseArgs already showed usage for a '?' option.
			printUsage();
			this.logger.info(this.bundle.getString("mqbt.name") + " : " + this.bundle.getString("lbl.ended"));
			// Status 1 ends the JVM, so run() is never reached after bad arguments.
			System.exit(1);
		}
	}
	
	/*******************************************************************************
	 * parseArgs()
	 *******************************************************************************/
	private boolean parseArgs(String args[]) throws Exception
	{
		boolean ok = true;
		
		// Letters followed by a colon take a value (-a, -p, -k, -d, -h, -m, -r); A and S are plain
		// flags.
		GetOpt go = new GetOpt(args,"a:p:k:d:h:m:r:AS");

		int ch = 0;
		while ((ch = go.getNextOption()) != -1)
		{
			switch(ch)
			{
				case 'a':
				{
					String tmp = go.getOptionArg();
					
					// A null value becomes an empty path, which counts as given and is later
					// tested with File.exists.
					if (tmp != null)
					{
						this.commProfilePath = tmp;
					}
					else
					{
						this.commProfilePath = "";
					}
					break;
				}
				case 'p':
				{
					String tmp = go.getOptionArg();
					
					if (tmp != null)
					{
						this.profileName = tmp;
					}
					else
					{
						this.profileName = "";
					}
					break;
				}
				case 'k':
				{
					String tmp = go.getOptionArg();
					
					if (tmp != null)
					{
						this.topicMask = tmp;
					}
					else
					{
						// A -k with no value yields "*", while leaving -k out keeps the field
						// default "#".
						this.topicMask = "*";
					}
					break;
				}
				case 'd':
				{
					String tmp = go.getOptionArg();
					
					try
					{
						if (tmp != null)
						{
							this.days = Integer.parseInt(tmp);
						}
						else
						{
							// Integer.parseInt("") always throws NumberFormatException, so a
							// missing value is logged by the same catch as a non-numeric one.
							this.days = Integer.parseInt("");
						}
						// Zero and negatives are rejected, but the loop keeps going so every bad
						// option is logged before the single throw at the end.
						if (this.days < 1)
						{
							ok = false;
							logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -d " + ((tmp != null) ? tmp : ""));
						}
					}
					catch (NumberFormatException nfe)
					{
						ok = false;
						logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -d " + ((tmp != null) ? tmp : ""));
					}
					break;
				}
				case 'h':
				{
					String tmp = go.getOptionArg();
					
					try
					{
						if (tmp != null)
						{
							this.hours = Integer.parseInt(tmp);
						}
						else
						{
							this.hours = Integer.parseInt("");
						}
						if (this.hours < 1)
						{
							ok = false;
							logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -h " + ((tmp != null) ? tmp : ""));
						}
					}
					catch (NumberFormatException nfe)
					{
						ok = false;
						logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -h " + ((tmp != null) ? tmp : ""));
					}
					break;
				}
				case 'm':
				{
					String tmp = go.getOptionArg();
					
					try
					{
						if (tmp != null)
						{
							this.minutes = Integer.parseInt(tmp);
						}
						else
						{
							this.minutes = Integer.parseInt("");
						}
						if (this.minutes < 1)
						{
							ok = false;
							logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -m " + ((tmp != null) ? tmp : ""));
						}
					}
					catch (NumberFormatException nfe)
					{
						ok = false;
						logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -m " + ((tmp != null) ? tmp : ""));
					}
					break;
				}
				case 'r':
				{
					String tmp = go.getOptionArg();
					
					try
					{
						if (tmp != null)
						{
							this.refreshRate = Integer.parseInt(tmp);
						}
						else
						{
							this.refreshRate = Integer.parseInt("");
						}
						if (this.refreshRate < 1)
						{
							ok = false;
							logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -r " + ((tmp != null) ? tmp : ""));
						}
					}
					catch (NumberFormatException nfe)
					{
						ok = false;
						logger.error(this.programName + " : " + this.bundle.getString("popup.invalidnumber") + " : -r " + ((tmp != null) ? tmp : ""));
					}
					break;
				}
				case 'A':
				{
					this.appendToCsv = true;
					break;
				}
				case 'S':
				{
					this.includeSystemTopics = true;
					break;
				}
				// printUsage here clears usageNotShown, so the constructor's later call prints
				// nothing twice.
				case '?':
				{
					ok = false;
					printUsage();
					break;
				}
				default:
				{
					ok = false;
					logger.error(this.programName + " : '-" + (char)ch + " " + this.bundle.getString("lbl.unknownoptions"));
				}
			}  // end of switch
		}

		// see if we need to use the commProfile file from the settings
		if (this.commProfilePath == null)
		{
			// Used only when -a was absent; a null or empty setting leaves the path null and
			// triggers the -a error below.
			String cpf = this.license.getCommProfileFile();
			
			if ("".equals(cpf) == false && cpf != null)
			{
				this.commProfilePath = cpf;
			}
		}
			
		// Only one message is logged: with both missing, only the -a error appears.
		if (this.commProfilePath == null || this.profileName == null)
		{
			ok = false;
			if (this.commProfilePath == null)
			{
				logger.error(this.programName + " : '-a' " + this.bundle.getString("lbl.missingoption"));				
			}
			else if (this.profileName == null)
			{
				logger.error(this.programName + " : '-p' " + this.bundle.getString("lbl.missingoption"));
			}
		}

		// must specify one
		if (this.days == -1 && this.hours == -1 && this.minutes == -1)
		{
			ok = false;
			logger.error(this.programName + " : " + this.bundle.getString("lbl.missingoption")
					+ " : " + this.bundle.getString("lbl.requireoneparm") + " {-d -h -m}");
		}
		else
		{
			if (this.days != -1)
			{
				// The 24L literal forces long arithmetic; in int, 25 days would be 2,160,000,000
				// and overflow.
				this.durationMillis += (this.days * 24L*60*60*1000);
			}    
			if (this.hours != -1)
			{
				this.durationMillis += (this.hours * 60L*60*1000);
			}    
			if (this.minutes != -1)
			{
				this.durationMillis += (this.minutes * 60L*1000);
			}
		}

		if (ok == true)
		{
			// The file is checked only after every other check has passed, so a missing file is
			// reported alone.
			File f = new File(commProfilePath);
			if (f.exists() == false)
			{
				logger.error(this.programName + " : " + commProfilePath + " " + this.bundle.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			// Echoes the accepted values; an absent duration option is shown as 0 rather than -1.
			logger.info(this.programName + " : " + this.bundle.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.commprofile"), " ", 20)     + "=" + this.commProfilePath);
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.profilename"), " ", 20)     + "=" + this.profileName);
			logger.info("     " + StringUtil.pad(this.bundle.getString("radio.daysrb"), " ", 20)       + "=" + ((this.days == -1)? 0 : this.days));
			logger.info("     " + StringUtil.pad(this.bundle.getString("radio.hoursrb"), " ", 20)      + "=" + ((this.hours == -1)? 0 : this.hours));
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.minutes"), " ", 20)        + "=" + ((this.minutes == -1)? 0 : this.minutes));
			logger.info("     " + StringUtil.pad(this.bundle.getString("dialog.mask"), " ", 20) 	   + "=" + this.topicMask);
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.refreshrate"), " ", 20)    + "=" + this.refreshRate);
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.appenddatatocsvfile"), " ", 23) + "=" + this.appendToCsv);
			logger.info("     " + StringUtil.pad(this.bundle.getString("lbl.includesystemtopics"), " ", 23) + "=" + this.includeSystemTopics);
		}
		else
		{
			// Any failure throws, so the method only ever returns true.
			throw new IllegalArgumentException();
		}
		return ok;
	}

	/********************************************************************************
	 * run()
	 ********************************************************************************/
	public void run()
	{
		// checkLicense may end the JVM itself; its return value is not used here.
		checkLicense(this.license);
		
		CommProfileStore cps = new CommProfileStore();
		cps.load(this.commProfilePath);
		
		// The profile is found by name in the loaded file; if there is no match, nothing is
		// monitored.
		CommProfile cp = cps.getProfile(this.profileName);
		if (cp != null)
		{
			// Example: a profile named QM1 gives <user.home>/Calvovia/MQBT/TM/QM1.
			String directoryName = System.getProperty("user.home") + File.separator + "Calvovia"
					   + File.separator + "MQBT" + File.separator + shortName + File.separator + cp.name;	
			logger.info(this.bundle.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + directoryName);
			// Without -A the directory is emptied; with -A it is kept (created if missing).
			if (this.appendToCsv == false)
			    MessageFileStore.createDirectory(directoryName);
			else
			    new File(directoryName).mkdirs();
			
			com.calvovia.mqbt.monitor.TopicMonitor tm = new com.calvovia.mqbt.monitor.TopicMonitor(cp, this.topicMask, this.durationMillis, 
					                                                                                      this.refreshRate, this.includeSystemTopics, 
					                                                                                      this.appendToCsv, directoryName, this.programName);
			// Monitoring runs for durationMillis before the ended message below is logged.
			tm.monitor();
		}
		else
		{
			logger.error(this.programName + " : " + this.bundle.getString("popup.uniquecommprofile"));
		}

		// Logged on both branches, after monitor() returns or after the lookup error.
		this.logger.info(this.bundle.getString("mqbt.name") + " : " + this.bundle.getString("lbl.ended"));
	}
	
	/********************************************************************************
	 * checkLicense()
	 ********************************************************************************/
	private boolean checkLicense(PropertiesIni license)
	{
		// A registered licence is tried only when both settings values are non-empty; otherwise
		// the trial check decides.
		boolean isValid = false;
		
		LicenseChecker lc = new LicenseChecker();
		if ("".equals(license.getQueueManagerName()) == false && "".equals(license.getDefaultQueue()) == false)
		{
			char rc = lc.validateLicense("MQBT", license.getQueueManagerName(), license.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			// 'G' returns true at once; 'X' logs the expired message, and any other code logs the
			// invalid message.
			if ('G' == rc) 
			{
				return true;
			}
			else if ('X' == rc)
			{
				this.logger.error(this.programName + " : " + this.bundle.getString("popup.expiredlicense"));
			}
			else
			{
				this.logger.error(this.programName + " : " + this.bundle.getString("popup.invalidlicense"));
			}
			// After a failed licence check the JVM exits with status 0.
			int exitCode = 0;
			this.logger.info(this.bundle.getString("mqbt.name") + " : " + this.bundle.getString("lbl.ended"));
			System.exit(exitCode);		
		}
		// While the trial is active a warning shows the days left, e.g. 12 used gives 30 - 12 =
		// 18, and run() continues.
		if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class) == true)
		{
			isValid = false;
			this.logger.warn(this.programName + " : " + this.bundle.getString("popup.unregisteredtitle") 
					+ " - " + this.bundle.getString("popup.timetrialremaining1") + " " 
					+ (30 - lc.getTrialDaysUsed()) + " " + this.bundle.getString("popup.timetrialremaining2"));
		}
		else
		{
			// An ended trial logs the error and the ended line, then exits with status 0.
			isValid = false;
			this.logger.error(this.programName + " : " + this.bundle.getString("popup.timetrialended"));
			this.logger.info(this.bundle.getString("mqbt.name") + " : " + this.bundle.getString("lbl.ended"));
			int exitCode = 0;			
			System.exit(exitCode);									
		}
		
		// Reached only on an active trial, so the result here is false.
		return isValid;
	}
	
	/********************************************************************************
	 * loadBundle()
	 * 
	 * @param locale
	 ********************************************************************************/
	private void loadBundle(Locale locale)
	{
		// getBundle throws MissingResourceException if no bundle is found for this base name.
		this.bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}	

	/********************************************************************************
	 * printUsage()
	 * 
	 * display the usage message to the user (only once)
	 ********************************************************************************/
	private void printUsage()
	{       
		// Spaces in the labels become underscores so each placeholder reads as one token, e.g.
		// "Profile Name" becomes "Profile_Name".
		if (this.usageNotShown)
		{
            String tmp = "mqbt";
            String acp = StringUtil.replaceAll(this.bundle.getString("lbl.commprofile").trim(), " ", "_");
            String pfn = StringUtil.replaceAll(this.bundle.getString("lbl.profilename").trim(), " ", "_");
            String dsrt = StringUtil.replaceAll(this.bundle.getString("radio.daysrb").trim(), " ", "_");
            String hsrt = StringUtil.replaceAll(this.bundle.getString("radio.hoursrb").trim(), " ", "_");
            String msrt = StringUtil.replaceAll(this.bundle.getString("lbl.minutes").trim(), " ", "_");
            String tmpx = StringUtil.replaceAll(this.bundle.getString("dialog.topicmask").trim(), " ", "_");
            String rtmr = StringUtil.replaceAll(this.bundle.getString("lbl.refreshrate").trim(), " ", "_");

		    // The same usage line goes to the error log and, below, to standard error with
		    // per-option help.
		    logger.error(this.programName + " : " + this.bundle.getString("lbl.usage").trim() + ": " + tmp + " " + this.programName 
		    		     + " [-a " + acp + "] -p " + pfn + " [-k " + tmpx + "] {[-d " + dsrt + "] [-h " + hsrt + "]" 
		    			 + "  [-m " + msrt + "] [-r " + rtmr + "] [-A] [-S] }");
			System.err.println();
			System.err.println(this.bundle.getString("lbl.usage").trim() + ": " + tmp + " " + this.programName
					           + " [-a " + acp + "] -p " + pfn + " [-k " + tmpx + "] {[-d " + dsrt + "] [-h " + hsrt + "]" 
					           + "  [-m " + msrt + "] [-r " + rtmr + "] [-A] [-S] }");
			System.err.println();
			System.err.println(this.bundle.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + this.bundle.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + this.bundle.getString("lbl.longhelp.profilename"));
			System.err.println();
			System.err.println(this.bundle.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -d  " + this.bundle.getString("lbl.longhelp.daystorun"));
			System.err.println(" -h  " + this.bundle.getString("lbl.longhelp.hourstorun"));
			System.err.println(" -m  " + this.bundle.getString("lbl.longhelp.minutestorun"));
			System.err.println(this.bundle.getString("lbl.optionalparameters").trim() + ": ");
			System.err.println(" -k  " + this.bundle.getString("lbl.longhelp.topicmask"));
			System.err.println(" -r  " + this.bundle.getString("lbl.longhelp.refreshrate"));
			System.err.println(" -A  " + this.bundle.getString("lbl.longhelp.appendtofile"));
			System.err.println(" -S  " + this.bundle.getString("lbl.longhelp.systemtopic"));
			System.err.println();
		}
		// Cleared even when nothing was printed, so later calls stay silent.
		this.usageNotShown = false;
	}
}
