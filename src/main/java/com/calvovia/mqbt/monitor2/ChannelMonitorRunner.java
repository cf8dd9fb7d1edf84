/*
 * Runs channel monitoring from the command line. The constructor loads the message bundle and
 * settings, then parses and validates the options; on any failure it prints usage and exits with
 * status 1. run checks the license and loads the named communication profile from the profile
 * file. It then prepares a per-profile output directory and hands the profile, channel mask, total
 * duration in milliseconds, refresh rate and append flag to a ChannelMonitor. Fields are filled
 * once by parseArgs and read by run, so run is only meaningful on an instance whose constructor
 * returned.
 */
package com.calvovia.mqbt.monitor2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.monitor.ChannelMonitor;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * Command line runner that monitors channels for a given time and writes the data to CSV files.
 */
public class ChannelMonitorRunner 
{
	/**
	 * Used as the settings name, as the prefix of every log line, in the usage text, and passed on
	 * to ChannelMonitor.
	 */
	public final String programName = "ChannelMonitor";
	public final String shortName = "CM";
	
    private String commProfilePath   = null;
    private String profileName       = null;  
    /**
     * days, hours and minutes stay -1 unless given. parseArgs rejects any parsed value below 1, so
     * -1 can only mean the option was absent.
     */
    private int    days              = -1;
    private int    hours             = -1;
    private int    minutes           = -1;
    /**
     * Used when -r is not given, and passed unchanged to ChannelMonitor.
     */
    private int	   refreshRate       = 60;
    /**
     * Sum of the given days, hours and minutes in milliseconds, built up by parseArgs. It starts
     * at 0 so each part can simply be added.
     */
    private long   durationMillis    = 0;
    /**
     * Channel mask passed to ChannelMonitor; it stays "*" unless -k supplies one.
     */
    private String mask				 = "*";
    /**
     * Set by -A. run uses it to decide how the output directory is prepared, and it is also passed
     * to ChannelMonitor.
     */
    private boolean appendToFile	 = false;    
	      
    /**
     * Settings for this program. They supply the fallback profile file path and the queue manager
     * and queue used by the license check.
     */
    private PropertiesIni config = null;
    /**
     * Lets printUsage print only once, since it can be reached both from the '?' option and from
     * the constructor's catch.
     */
    private boolean usagePending = true;

    /**
     * Filled by loadBundle before anything logs, because every message text is read from it.
     */
    private ResourceBundle messages = null;
    private Logger log = Logger.getLogger(MQBT.class);  
    
    /**
     * Constructor
     *
     * @param args String[]
     */
    public ChannelMonitorRunner(String args[])
    {
        // The bundle must load first because startup logging, parseArgs and printUsage all read
        // from it. config must exist before parseArgs, which falls back to its profile file.
        Locale deflt = Locale.getDefault();
    	loadBundle(deflt);    	

    	config = new PropertiesIni(programName);    	
    	
    	StartupLogger.logStartup(programName, log, messages);
    	
	   	try 
	    {
	       // parseArgs throws whenever an option is bad or the profile file doesn't exist.
	       // Reaching the end of the constructor therefore means every field has been checked.
	       parseArgs(args);
	    } 
	   	catch(Exception ex) 
	    {
	       printUsage();
	       log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	       // Status 1 ends the JVM here, so a caller never receives a half-configured runner.
	       System.exit(1);
	    }
    }

    /* 
     * parseArgs
     */
    /**
     * Parse the arguments passed in.
     * 
     * @param argv
     * @return boolean
     */
    private boolean parseArgs(String argv[]) throws Exception
    {
		// A bad option clears this flag instead of stopping the loop, so every problem in one
		// command line is logged before the method throws.
		boolean allOptionsOK = true;
		String optionArg = null;

		// Letters followed by a colon take a value; A is a bare flag.
		GetOpt go = new GetOpt(argv, "a:p:k:d:h:m:r:A");
		int c;
		while ((c = go.getNextOption()) != -1) 
		{
			switch (c) 
			{
				case 'a': // commprofile path 
				{
					optionArg = go.getOptionArg();
					// A null value becomes an empty string, which still counts as given for the
					// later null check on -a.
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
					commProfilePath = optionArg;
					break;
				}
				
				case 'p': // profile name 
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
					profileName = optionArg;
					break;
				}
				
				case 'k': // mask 
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						// A missing value keeps the match-all mask.
						optionArg = "*";
					}
					mask = optionArg;
					break;
				}
				
				case 'd': // days to run 
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
                    try
                    {
                       // A value such as "0" parses but is flagged below, and text such as "x" is
                       // flagged through the NumberFormatException. Either way the method will
                       // throw, so whatever ends up in days is never used.
                       this.days = Integer.parseInt(optionArg);
                       if (days < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -d " + optionArg);
                    }					
					break;
				}

				case 'h': // hours to run 
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
                    try
                    {
                       this.hours = Integer.parseInt(optionArg);
                       if (hours < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -h " + optionArg);
                    }					
					break;
				}

				case 'm': // minutes to run 
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
                    try
                    {
                       this.minutes = Integer.parseInt(optionArg);
                       if (minutes < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -m " + optionArg);
                    }					
					break;
				}
				
				case 'r': // refresh rate
				{
					optionArg = go.getOptionArg();
					if (optionArg == null) 
					{
						optionArg = ""; // default it to nothing
					}
                    try
                    {
                       // Any value of 1 or more is accepted; no upper bound is checked.
                       this.refreshRate = Integer.parseInt(optionArg);
                       if (refreshRate < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -r " + optionArg);
                    }					
					break;
				}
				
                // Reached when the parser reports '?'. Usage is printed now, and the cleared flag
                // makes the method throw after the loop.
                case '?':
                {
                	allOptionsOK = false;
                	printUsage();
                	break;
                }			

				case 'A':
				{
					// A flag with no value, so repeating -A changes nothing.
					appendToFile = true;
					break;
				}
				
				default: 
				{
					allOptionsOK = false;
					// Any other letter lands here. The int is cast back to char so the log shows
					// the option letter.
					log.error("ChannelMonitor : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
					break;
				}
				
			} // end switch
		} // end while

	      // Without -a, the path comes from the settings and is taken only when it is neither null
	      // nor empty. Otherwise it stays null and is reported as missing below.
	      if (commProfilePath == null)
	      {
		    String commProfileFile = this.config.getCommProfileFile();
		    if ((!"".equals(commProfileFile)) && (commProfileFile != null))
		    {
		       commProfilePath = commProfileFile;
		    }
	      }		
	      
		if ((commProfilePath == null) || (profileName == null))
		{
			allOptionsOK = false;
			
			// Only the first missing option is logged: with both -a and -p absent, only -a is
			// named.
			if (this.commProfilePath == null)
			{
				log.error("ChannelMonitor : '-a' " + messages.getString("lbl.missingoption"));
			}
			else if (this.profileName == null)
			{
				log.error("ChannelMonitor : '-p' " + messages.getString("lbl.missingoption"));
			}
		}
		
		// At least one of -d, -h or -m is required. Since parsed values below 1 are flagged, -1
		// here means the option was never given.
		if ((days == -1) && (hours == -1) && (minutes == -1))
		{
			allOptionsOK = false;
			log.error("ChannelMonitor : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " " + "{-d -h -m" + "}");
		}
		else
		{
			if (days != -1)
			{
				// The cast to long comes before the multiply so large counts don't overflow int;
				// 25 days is 2,160,000,000 ms, above the int maximum. For -d 1 -h 2 the total is
				// 86,400,000 + 7,200,000 = 93,600,000 ms.
				this.durationMillis += (long)days * 86400000;
			}				
			if (hours != -1)
			{
			    this.durationMillis += (long)hours * 3600000;
			}
			if (minutes != -1)
			{
				this.durationMillis += (long)minutes * 60000;
			}
		}

		if (allOptionsOK) 
		{
			// The file's existence is only checked once every option passed, so a missing file is
			// reported on its own.
			File profileFile = new File(commProfilePath);
			if (profileFile.exists()) 
			{
				log.info(programName + " : " + messages.getString("lbl.usersuppliedparms"));
				log.info("     " + StringUtil.rightPad(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
				log.info("     " + StringUtil.rightPad(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
				// Absent parts are shown as 0 rather than the -1 sentinel.
				log.info("     " + StringUtil.rightPad(messages.getString("radio.daysrb"), " ", 20) + "=" + (this.days == -1 ? 0 : this.days));
			    log.info("     " + StringUtil.rightPad(messages.getString("radio.hoursrb"), " ", 20) + "=" + (this.hours == -1 ? 0 : this.hours));
			    log.info("     " + StringUtil.rightPad(messages.getString("lbl.minutes"), " ", 20) + "=" + (this.minutes == -1 ? 0 : this.minutes));  
			    log.info("     " + StringUtil.rightPad(messages.getString("dialog.mask"), " ", 20) + "=" + this.mask);
			    log.info("     " + StringUtil.rightPad(messages.getString("lbl.refreshrate"), " ", 20) + "=" + this.refreshRate);
			    log.info("     " + StringUtil.rightPad(messages.getString("lbl.appenddatatocsvfile"), " ", 23) + "=" + this.appendToFile);
			} 
			else 
			{
				log.error(programName + " : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
				// Both this and the IllegalArgumentException below are caught by the constructor,
				// which prints usage and exits.
				throw new Exception();
			}
		}
		else 
		{
			throw new IllegalArgumentException();
		}

		// Only reached with allOptionsOK true, because every failure path throws.
		return allOptionsOK;
	}    

    /**
     * Run the ChannelMonitor runner.
     * 
     */    
    public void run()
    {
    	// check the license key
    	checkLicense(this.config);
    	
        // checkLicense either returns or ends the JVM, so the store is only loaded once the
        // license step lets the run continue. Its boolean result is not needed here.
        CommProfileStore store = new CommProfileStore();
        store.load(this.commProfilePath);
        
        // Looks the profile up by the -p name. A null result, such as a name not in the file,
        // skips monitoring and logs an error instead.
        CommProfile commProfile = store.getProfile(this.profileName);
       
        if (commProfile != null)
        {
            // One directory per profile under the user's home, e.g. a home of /home/u and profile
            // QM1 give /home/u/Calvovia/MQBT/CM/QM1.
            String subDir = System.getProperty("user.home") + File.separator + "Calvovia" + File.separator + "MQBT" + File.separator + "CM" + File.separator + commProfile.name;
            log.info(messages.getString("lbl.pathtobeusedforwritingcsvfiles") + ": " + subDir);
            // Without -A the directory is emptied before monitoring starts; with -A it is left as
            // found (created if missing) so data can be added to the existing CSV files.
            if (!this.appendToFile)
            {
                MessageFileStore.createDirectory(subDir);    	            	
            }
            else
            {
                new File(subDir).mkdirs();
            }
            // durationMillis is the sum built in parseArgs, and the mask keeps its "*" default
            // when -k was absent.
            ChannelMonitor monitor = new ChannelMonitor(commProfile, mask, this.durationMillis,
                                                        this.refreshRate, this.appendToFile, subDir, programName);
            // The end message below is logged once runMonitor returns.
            monitor.runMonitor();
        }
        else
        {
            log.error(programName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        // Logged on both the found and the not-found path.
        log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /*
     * checkLicense
     * 
     */
    /**
     * Check the MQBT registration key. 
     * 
     * @param config PropertiesIni
     * @return true if a valid license was found
     */
    private boolean checkLicense(PropertiesIni config)
    {
       // There are two paths. When the settings name both a queue manager and a default queue, the
       // key is validated against them and any status other than 'G' ends the program. Otherwise
       // the trial check decides.
       int licenseStatus = 0;

       LicenseChecker checker = new LicenseChecker();

       // If a queue manager and queue are configured, check the license against them
       if (! "".equals(config.getQueueManagerName()) && ! "".equals(config.getDefaultQueue()))
       {
           licenseStatus = checker.validateLicense("MQBT", 
        		                            config.getQueueManagerName(),  
                                            config.getDefaultQueue(),  
                                            LicenseKeys.getKey(), 
                                            SystemInfo.getSystemId());
           // 'G' is the only status that returns. 'X' logs the expired message and any other
           // status logs the invalid message, and both then exit.
           if ('G' == licenseStatus)
           {
               return true;
           }
           else if ('X' == licenseStatus)
           {
               log.error(programName + " : " + messages.getString("popup.expiredlicense"));
           }
           else
           {
               log.error(programName + " : " + messages.getString("popup.invalidlicense"));
           }
           log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
           // The exit status here is 0, unlike the usage failure in the constructor, which exits
           // with 1.
           System.exit(0);
       }

       // Only reached when the queue manager or default queue setting is empty. A true result lets
       // the run continue with a warning; false ends the program.
       boolean isTrialExpired = checker.checkTrial("MQBT",
    		                             LicenseKeys.getKey(),
    		                             SystemInfo.getSystemId(),
    		                             MQBT.class);

       if (isTrialExpired)
       {
           // Remaining days are 30 minus the days used; with 12 days used, the warning shows 18.
           log.warn(programName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
           return false;
       }
       else
       {
           log.error(programName + " : " + messages.getString("popup.timetrialended"));
           log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
           System.exit(0);
       }
       // Java requires this return because System.exit is not known to end the method.
       return false;
    }

	private void loadBundle(Locale deflt) 
	{
		// The bundle is resolved for the default locale. This call runs outside the constructor's
		// try, so a missing bundle is not turned into the usage exit.
		String s = "com.calvovia.mqbt.lang/Lang";
    	messages = ResourceBundle.getBundle(s, deflt);
	}    
    
	/*
	 * printUsage
	 * 
	 */
	/**
	 * Print out the usage info to STDERR.
	 * 
	 */
    private void printUsage() 
    {
    	// Prevents a '?' option followed by the constructor's catch from printing the usage twice.
    	if (usagePending)
    	{
            String product = "mqbt";  
            
            // Each label is trimmed and its spaces become underscores so it reads as one
            // placeholder word; for example, "Profile Name" becomes Profile_Name.
            String lbl_commProfile       = messages.getString("lbl.commprofile").trim();
            String CP                    = StringUtil.replace(lbl_commProfile, " ", "_");            
     	
            String lbl_profileName       = messages.getString("lbl.profilename").trim();
            String PN                    = StringUtil.replace(lbl_profileName, " ", "_");
             
            String lbl_days              = messages.getString("radio.daysrb").trim();
            String DAYS                  = StringUtil.replace(lbl_days, " ", "_");
             
            String lbl_hours             = messages.getString("radio.hoursrb").trim();
            String HOURS                 = StringUtil.replace(lbl_hours, " ", "_");
             
            String lbl_minutes           = messages.getString("lbl.minutes").trim();
            String MINUTES               = StringUtil.replace(lbl_minutes, " ", "_");
            
            String lbl_mask              = messages.getString("dialog.mask").trim();
            String MASK                  = StringUtil.replace(lbl_mask, " ", "_");  
            
            String lbl_refreshRate       = messages.getString("lbl.refreshrate").trim();
            String RR               	 = StringUtil.replace(lbl_refreshRate, " ", "_");  
            
            String lbl_usage 			 = messages.getString("lbl.usage").trim();	
            String lbl_required          = messages.getString("lbl.requiredparameters").trim();
            String lbl_requiresAtLeastOne = messages.getString("lbl.requiresatleastoneparameter").trim();
            String lbl_optional          = messages.getString("lbl.optionalparameters").trim();
               
            // The usage line goes to the log at error level and to standard error.
            log.error(programName + " : " + lbl_usage + ": " + product + " " + this.programName + " [-a " + CP + "] -p " + PN + " [-k " + MASK + "] {[-d " + DAYS + "] [-h " + HOURS + "]  [-m " + MINUTES + "] [-r " + RR + "] [-A] }");
            
            System.err.println();
            System.err.println(lbl_usage + ": " + product + " " + this.programName + " [-a " + CP + "] -p " + PN + " [-k " + MASK + "] {[-d " + DAYS + "] [-h " + HOURS + "]  [-m " + MINUTES + "] [-r " + RR + "] [-A] }");
           
            System.err.println();
            System.err.println(lbl_required  + ": ");
            
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));   
           
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
                   
            System.err.println();
            System.err.println(lbl_requiresAtLeastOne  + ": ");
            System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));            
            System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
            System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
                       
            System.err.println(lbl_optional  + ": ");
            System.err.println(" -k  " + messages.getString("lbl.longhelp.mask"));
            System.err.println(" -r  " + messages.getString("lbl.longhelp.refreshrate"));
            System.err.println(" -A  " + messages.getString("lbl.longhelp.appendtofile"));
            System.err.println();
    	}
    	// Cleared even when nothing was printed, so every later call stays silent.
    	this.usagePending = false;
    }

}
