/*
 * Command-line front end for the subscription monitor. The constructor loads the language bundle
 * and settings, then parses and checks the options, and on any failure prints usage and exits with
 * status 1. run() must be called afterwards: it checks the license or trial period, loads the
 * communication profile file, finds the named profile and prepares an output directory under the
 * user's home. It then hands the parsed topic mask, duration, refresh rate and flags to the
 * monitoring class of the same simple name. Fields set by parseArguments are read later by run,
 * and messages must be loaded before anything is logged.
 */
package com.calvovia.mqbt.commandline.monitor2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * SubscriptionMonitor reports on subscriptions.
 */
public class SubscriptionMonitor
{
    /**
     * Serves as the PropertiesIni section name, the startup log name and the program name in
     * license log lines and in the usage text.
     */
    public final  String  name           = "SubscriptionMonitor";
    /**
     * Subfolder under Calvovia/MQBT in the user's home directory that holds the CSV output for
     * each profile.
     */
    public final  String  folderName     = "SUBM";
    /**
     * Stays null until -a is given or the settings supply a path; parseArguments treats null as a
     * missing option.
     */
    private       String  commProfilePath = null;
    private       String  profileName     = null;
    /**
     * Days, hours and minutes keep -1 when their option is absent, and any parsed value below 1 is
     * rejected, so -1 always means "not given".
     */
    private       int     days            = -1;
    private       int     hours           = -1;
    private       int     minutes         = -1;
    /**
     * Refresh rate passed to the monitor when -r is absent; values below 1 are rejected.
     */
    private       int     refreshRate     = 60;
    /**
     * Sum of days, hours and minutes in milliseconds, built by parseArguments and passed to the
     * monitor.
     */
    private       long    durationMillis  = 0L;
    /**
     * Match-all default used when -k is absent or has no argument.
     */
    private       String  topicMask       = "*";
    private       boolean appendToFile    = false;
    private       boolean includeSystemSubscriptions = false;
    private PropertiesIni settings;
    /**
     * Cleared by the first printUsage call so the usage text appears at most once.
     */
    private boolean usagePending = true;
    /**
     * Logs under the MQBT class's logger, not one named after this class.
     */
    private Logger logger = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    /**
     * Parses the command line arguments; exits the program if they are invalid.
     */
    public SubscriptionMonitor(String[] args)
    {
    	// load the Language file
    	this.loadMessages(Locale.getDefault());
    	// The bundle is loaded just above so that StartupLogger and every parse error can use it,
    	// and settings must exist before parseArguments, which falls back to their comm profile
    	// path.
    	settings = new PropertiesIni(this.name);
        StartupLogger.logStartup(this.name, this.logger, this.messages);
        
        try
        {
        	this.parseArguments(args);
        }
        catch (Exception e)
        {
        	// Every parse failure ends here: the IllegalArgumentException for invalid options and
        	// the plain Exception for a missing profile file. In both cases usage is printed, at
        	// most once, and the process exits with status 1.
        	this.printUsage();
        	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(1);
        }
    }

    /**
     * Returns only true; every invalid case ends in a thrown exception instead. Errors are
     * collected in okay so that all bad options are logged before the throw.
     */
    private boolean parseArguments(String[] args) throws Exception
    {
    	boolean okay = true;
        // In the option string a letter followed by a colon takes an argument, while A and S are
        // bare flags.
        GetOpt go = new GetOpt(args, "a:p:k:d:h:m:r:AS");
        int c;
        while ((c = go.getNextOption()) != -1)
        {
            switch (c)
            {
            	case 'a': // communication profile
            		String commProfilePathTemp = go.getOptionArg();
            		// A null argument is stored as an empty string rather than null, so the option
            		// counts as present in the checks below.
            		commProfilePath = (commProfilePathTemp != null) ? commProfilePathTemp : "";
            		break;
                case 'p': // Profile name
                    String profileTmp = go.getOptionArg();
                    profileName = (profileTmp != null) ? profileTmp : "";
                    break;
                case 'd': // days to run
                	String daysStr = go.getOptionArg();
                	daysStr = (daysStr != null) ? daysStr : "";

                    try
                    {
                        // For example -d 0 or -d -5 parse but fail the range check, while -d abc
                        // fails parsing. Both cases clear okay and log the raw text; the -h, -m
                        // and -r branches below follow the same pattern.
                        days = Integer.parseInt(daysStr);
                        if (days < 1)
                        {
                        	okay = false;
                        	logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -d " + ((daysStr != null) ? daysStr : ""));
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                    	okay = false;
                        logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -d " + ((daysStr != null) ? daysStr : ""));
                    }                	
                	break;
                case 'h': // hours to run
                	String hoursStr = go.getOptionArg();
                	hoursStr = (hoursStr != null) ? hoursStr : "";
                	
                    try
                    {
                        hours = Integer.parseInt(hoursStr);
                        if (hours < 1)
                        {
                        	okay = false;
                        	logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -h " + ((hoursStr != null) ? hoursStr : ""));
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                    	okay = false;
                        logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -h " + ((hoursStr != null) ? hoursStr : ""));
                    }                	
                	break;
                case 'm': // minutes to run
                	String minutesStr = go.getOptionArg();
                	minutesStr = (minutesStr != null) ? minutesStr : "";

                    try
                    {
                        minutes = Integer.parseInt(minutesStr);
                        if (minutes < 1)
                        {
                        	okay = false;
                        	logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -m " + ((minutesStr != null) ? minutesStr : ""));
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                    	okay = false;
                        logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -m " + ((minutesStr != null) ? minutesStr : ""));
                    }                	
                	break;
                case 'k': // Topic Mask
                    String filterTmp = go.getOptionArg();
                    topicMask = (filterTmp != null) ? filterTmp : "*";
                    break;
                case 'r': // refresh rate
                	String refreshRateStr = go.getOptionArg();
                	refreshRateStr = (refreshRateStr != null) ? refreshRateStr : "";

                    try
                    {
                        // A non-numeric value leaves the default 60 in the field, but okay is
                        // cleared either way, so the run still stops.
                        this.refreshRate = Integer.parseInt(refreshRateStr);
                        if (this.refreshRate < 1)
                        {
                        	okay = false;
                        	logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -r " + ((refreshRateStr != null) ? refreshRateStr : ""));
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                    	okay = false;
                        logger.error("SubscriptionMonitor : " + messages.getString("popup.invalidnumber") + " : -r " + ((refreshRateStr != null) ? refreshRateStr : ""));
                    }                	
                	break;
                case 'A':
                	this.appendToFile = true;
                	break;
                case 'S':
                	this.includeSystemSubscriptions = true;
                	break;
                // Prints usage immediately. The constructor's catch then calls printUsage again,
                // and usagePending suppresses that second copy.
                case '?':
                	okay = false;
                	this.printUsage();
                    break;
                default:
                	okay = false;
                	char ch = (char)c;
                    logger.error("SubscriptionMonitor : '-" + ch + " " + messages.getString("lbl.unknownoptions"));
            }
        }

        // Without -a, the comm profile file named in the settings is used. An empty or null
        // setting leaves the path null, so the check below reports -a as missing.
        if (commProfilePath == null)
        {
        	String commProfile = settings.getCommProfileFile();
        	if ("".equals(commProfile) || commProfile == null)
        	{
        		// nothing in the ini file, leave the path unset
        	}
        	else
        	{
        		// use what is found in the ini file
        		commProfilePath = commProfile;
        	}        	
        }

        // Only one missing option is reported: when both are absent, only -a is logged.
        if (commProfilePath == null || profileName == null)
        {
        	okay = false;

        	if (commProfilePath == null)
        	{
            	logger.error("SubscriptionMonitor : '-a' " + messages.getString("lbl.missingoption"));        		
        	}
        	else if (profileName == null)
        	{
            	logger.error("SubscriptionMonitor : '-p' " + messages.getString("lbl.missingoption"));        		        		
        	}
        }

        // At least one of -d, -h and -m is required, and the ones given are summed. Example: -d 1
        // -h 2 -m 30 gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
        if (days == -1 && hours == -1 && minutes == -1)
        {
        	okay = false;
	    	logger.error("SubscriptionMonitor : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m}");
        }
        else
        {
        	if (days != -1)
        	{
        		// The long constant makes the multiplication long arithmetic, so large day counts
        		// do not overflow int.
        		durationMillis = durationMillis + (days * 86400000L); // 86400000 = 24 * 60 * 60 * 1000 
        	}
        	if (hours != -1)
        	{
        		durationMillis = durationMillis + (hours * 3600000L); // 3600000 = 60 * 60 * 1000
        	}
        	if (minutes != -1)
        	{
        		durationMillis = durationMillis + (minutes * 60000L); // 60000 = 60 * 1000
        	}
        }
        
        if (okay)
        {
            // The file existence check runs only after all options are valid. A missing file
            // throws a plain Exception, which the constructor handles the same way as invalid
            // options.
            File commFile = new File(this.commProfilePath);
            if (!commFile.exists())
            {
            	logger.error("SubscriptionMonitor : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
            	throw new Exception();
            }
            
        	// Echoes the effective settings to the log, showing 0 for any time unit that was not
        	// given.
        	logger.info("SubscriptionMonitor : " + messages.getString("lbl.usersuppliedparms"));
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
        	logger.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + "=" + ((days == -1) ? 0 : days));
        	logger.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + "=" + ((hours == -1) ? 0 : hours));
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + "=" + ((minutes == -1) ? 0 : minutes));
        	logger.info("     " + StringUtil.padRight(messages.getString("dialog.mask"), " ", 20) + "=" + topicMask);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.refreshrate"), " ", 20) + "=" + refreshRate);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.appenddatatocsvfile"), " ", 23) + "=" + appendToFile);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.includesystemsubscriptions"), " ", 23) + "=" + includeSystemSubscriptions);
        }
        else
        {
        	throw new IllegalArgumentException();
        }
        
        return okay;
    } 
    
    /**
     * Expects the constructor to have completed parsing. checkLicense may end the process before
     * any profile is loaded.
     */
    public void run()
    {    	
    	checkLicense(settings);  
        
    	CommProfileStore commProfileStore = new CommProfileStore();
    	// Loads the profiles from the resolved file, then looks up the one named by -p.
    	commProfileStore.load(this.commProfilePath);
    	
    	CommProfile pr = commProfileStore.getProfile(this.profileName);
        // When the lookup returns null, the error is logged and the run ends without monitoring.
        if (pr != null)
        {
        	// Output goes to Calvovia/MQBT/SUBM/<profile name> under the user's home directory.
        	String subMonPath = System.getProperty("user.home") + File.separator + "Calvovia" + File.separator + "MQBT" + File.separator + folderName + File.separator + pr.name;
        	// Logged so the user can find the CSV files. For example, profile QM1 maps to
        	// <home>/Calvovia/MQBT/SUBM/QM1.
        	logger.info(messages.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + subMonPath);
        	// The directory is emptied for a fresh run; with -A the existing directory is reused
        	// (created if missing).
        	if (!this.appendToFile)
        	{
        		MessageFileStore.createDirectory(subMonPath);
        	}
        	else
        	{
        		new File(subMonPath).mkdirs();
        	}
            // The fully qualified name separates the monitoring class from this command-line class
            // of the same simple name; the last argument passes this tool's name.
            com.calvovia.mqbt.monitor.SubscriptionMonitor sm = new com.calvovia.mqbt.monitor.SubscriptionMonitor(pr, this.topicMask, 
            											this.durationMillis, 
            											this.refreshRate,
            											this.includeSystemSubscriptions,
            											this.appendToFile, 
            											subMonPath, 
            											"SubscriptionMonitor");
        	// The "ended" line below is logged only after monitorSubscription returns.
        	sm.monitorSubscription();
        }
        else
        {
        	logger.error("SubscriptionMonitor : " + messages.getString("popup.uniquecommprofile"));
        }    	    	

        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }
    
    /**
     * Checks the license or the trial period; exits the program if neither is valid.
     * @param settings the settings holding the license values
     * @return true if a valid license is registered
     */
    private boolean checkLicense(PropertiesIni settings)
    {
        // check for a valid license
    	LicenseChecker checker = new LicenseChecker();
    	char status;
    	// registered records an accepted license. licensed is the return value and is set true
    	// only on the license path; the trial path leaves it false.
    	boolean registered = false, licensed = false;
    	
        // A license is validated only when both the queue manager name and the default queue are
        // non-empty in the settings; otherwise control falls through to the trial check.
        if (!"".equals(settings.getQueueManagerName()) && !"".equals(settings.getDefaultQueue()))
        {        	
            // license values are set, check them
        	status = checker.validateLicense("MQBT", 
            		settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());

            // Status 'G' accepts the license, 'X' is logged as expired, and any other status is
            // logged as invalid.
            if ('G' == status)
            {
                registered = true;
                licensed = true;
            }
            else if ('X' == status)
            	logger.error(name + " : " + messages.getString("popup.expiredlicense"));
            else
            	logger.error(name + " : " + messages.getString("popup.invalidlicense"));

            // License values that are present but not accepted end the program with status 0
            // without trying the trial. The trial is therefore reached only when those settings
            // are blank.
            if (registered == false)
            {
            	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            	System.exit(0);
            }
        }
        
        if (registered == false)
        {
            // we have not been registered, check for valid trial period
            if (checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
            {
            	licensed = false;
            	// Days left are 30 minus the days used; for example, 12 days used logs 18
            	// remaining. The run then continues unlicensed.
            	logger.warn(name + " : " + messages.getString("popup.unregisteredtitle") + " - "
                        + messages.getString("popup.timetrialremaining1") + " "
                        + (30 - checker.getTrialDaysUsed()) + " "
                        + messages.getString("popup.timetrialremaining2"));
            }
            else
            {
            	licensed = false;
            	// An ended trial stops the program with status 0, after the same "ended" log line
            	// used elsewhere.
            	logger.error(name + " : " + messages.getString("popup.timetrialended"));            	
            	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            	System.exit(0);
            }
        }
        
        return licensed;
    }
    
	/**
	 * Loads the language resource bundle.
	 * @param locale the locale to load
	 */
    private void loadMessages(Locale locale)
    {
		// load the Language file
		this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale); //$NON-NLS-1$		
    } 
    
    /**
     * Prints the usage text once.
     */
    private void printUsage()
    {
    	// Guarded by usagePending, so the '?' case and the constructor's catch block together
    	// print the text only once.
    	if (this.usagePending)
    	{
            String program_name = "mqbt"; //$NON-NLS-1$
	    	// Localized labels have their spaces replaced by underscores so each placeholder reads
	    	// as one token; a label such as "Profile name" becomes "Profile_name".
	    	String commProfile = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
	    	String profileName = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
	    	String days        = StringUtil.replaceAll(messages.getString("radio.daysrb").trim(), " ", "_");
	    	String hours       = StringUtil.replaceAll(messages.getString("radio.hoursrb").trim(), " ", "_");
	    	String minutes     = StringUtil.replaceAll(messages.getString("lbl.minutes").trim(), " ", "_");
	    	String topicMask   = StringUtil.replaceAll(messages.getString("dialog.topicmask").trim(), " ", "_");
	    	String refreshRate = StringUtil.replaceAll(messages.getString("lbl.refreshrate").trim(), " ", "_");	    		    	
	    	
	    	// The usage line goes to the log at error level and then again to standard error,
	    	// followed by the help for each option.
	    	logger.error("SubscriptionMonitor" + " : " +
	            		messages.getString("lbl.usage").trim() + ": " + program_name + " " + this.name + " " +
	            		"[-a " + commProfile + "] -p " + profileName + " [-k " + topicMask + "] {[-d " + days + "] [-h " + hours + "]  [-m " + minutes + "] [-r " + refreshRate + "] [-A] [-S] }");
	        System.err.println();
	        System.err.println(messages.getString("lbl.usage").trim() + ": " + program_name + " " + this.name + " " +
						"[-a " + commProfile + "] -p " + profileName + " [-k " + topicMask + "] {[-d " + days + "] [-h " + hours + "]  [-m " + minutes + "] [-r " + refreshRate + "] [-A] [-S] }" );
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
	        System.err.println(" -k  " + messages.getString("lbl.longhelp.topicmask"));
	        System.err.println(" -r  " + messages.getString("lbl.longhelp.refreshrate"));
	        System.err.println(" -A  " + messages.getString("lbl.longhelp.appendtofile"));
	        System.err.println(" -S  " + messages.getString("lbl.longhelp.systemsubscriptions"));
	        System.err.println();
    	}
        // Cleared outside the if, so every call after the first does nothing.
        this.usagePending = false;
    }

}
