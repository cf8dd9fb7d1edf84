/*
 * Runs a command-line tool that parses and validates options, checks licensing, then hands a
 * queue, a message source and run limits to the reader2 SimServer worker and logs its counts and
 * rates. The constructor loads the language bundle and settings, logs startup and parses the
 * arguments; any exception from parsing prints usage and exits with status 1. run() must be called
 * afterwards to check the license, load the named communication profile and drive the worker.
 * Parsed options live in instance fields where null, -1 or 0 mean "not given", and parseArgs turns
 * the time options into runMillis before run() reads them.
 */
package com.calvovia.mqbt.cmdline.getserver;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class SimServer
{
    /**
     * Also passed to the worker and used as the prefix of this class's own log lines.
     */
    public final String            appName           = "SIMServer";
    /**
     * Message cap used when any time option is given, so the run is bounded by runMillis rather
     * than by a count; it overrides any -n value.
     */
    private static final int       UNLIMITED_COUNT   = 999999999;

    /**
     * Option fields stay null until their option is seen; the null checks in parseArgs rely on
     * this to detect missing required options.
     */
    private String                 commProfile       = null;
    private String                 profileName       = null;
    private String                 queueName         = null;
    private String                 inputFileName     = null;
    private String                 textString        = null;
    /**
     * Eight blanks, the same width as the MQSTR/MQHRF/MQHRF2 values set by -S, -P and -R.
     */
    private String                 mqmdFormat        = "        "; // blank MQMD format by default
    private String                 userFolder        = null;
    private String                 mqmdIniFileName   = null;
    /**
     * 0 means -n was not given; days, hours and minutes use -1 for the same purpose, since
     * parseArgs rejects values below 1.
     */
    private int                    maxMessageCount   = 0;
    private int                    days              = -1;
    private int                    hours             = -1;
    private int                    minutes           = -1;
    /**
     * Sum of the -d, -h and -m durations in milliseconds; stays 0 when only -n limits the run.
     */
    private long                   runMillis         = 0;
    private PropertiesIni          config;
    
	/**
	 * True until printUsage has printed once, so the '?' case and the constructor's catch can both
	 * call it without printing the help twice.
	 */
	private boolean                usagePending      = true;
	/**
	 * Logs through the MQBT class's logger, not one named for this class.
	 */
	private Logger                 log               = Logger.getLogger(MQBT.class);
	private ResourceBundle         messages;

    public SimServer(String[] args)
	{
    	// Must run first: the settings, the startup log and every error message below read from
    	// messages.
    	loadBundle(Locale.getDefault());
    	
    	// Created before parsing because parseArgs falls back to its comm profile path and run()
    	// reads the license values from it.
    	config = new PropertiesIni(appName);

    	StartupLogger.logStartup(appName, log, messages);

		try
		{
	    	parseArgs(args);
		} 
		catch (Exception e)
		{
			// Reached for the IllegalArgumentException thrown on invalid options and for the plain
			// Exception thrown when a named file does not exist.
			printUsage();
			log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}

    private boolean parseArgs(String[] args)
    throws Exception
    {
        boolean valid = true;
        boolean isFormatSTR = false;
        boolean isFormatRFH = false;
        boolean isFormatRFH2 = false;
        boolean isFormatUSR = false; 
        // Letters followed by ':' take an argument; P, S and R are plain flags.
        GetOpt go = new GetOpt(args, "a:p:q:f:t:r:n:d:h:m:i:PSR");
        int c;

        while ((c = go.getNextOption()) != -1)
        {
            switch (c)
            {
                /**
                 *  Look at all the command line args
                 */
                case 'a':
                {
                    String aStr = go.getOptionArg();
                    // A null argument is stored as an empty string, so the option still counts as
                    // given in the required-option checks below.
                    commProfile = (aStr != null ? aStr : "");
                    break;
                }
                case 'p':
                {
                    String aStr = go.getOptionArg();
                    profileName = (aStr != null ? aStr : "");
                    break;
                }
                case 'd':
                {
                    String aStr = go.getOptionArg();
                    try
                    {
                        // A missing argument becomes "", which makes parseInt throw and lands in
                        // the catch; 0 or negatives are rejected by the check below, so days is
                        // either -1 or at least 1.
                        days = Integer.parseInt(aStr != null ? aStr : "");
                        if (days < 1)
                        {
                            valid = false;
                            log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -d " + (aStr != null ? aStr : ""));
                        }
                    }
                    catch (NumberFormatException nfx)
                    {
                        valid = false;
                        log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -d " + (aStr != null ? aStr : ""));
                    }
                    break;
                }
                case 'h':
                {
                    String aStr = go.getOptionArg();
                    try
                    {
                        // Same parsing and range rules as -d.
                        hours = Integer.parseInt(aStr != null ? aStr : "");
                        if (hours < 1)
                        {
                            valid = false;
                            log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -h " + (aStr != null ? aStr : ""));
                        }
                    }
                    catch (NumberFormatException nfx)
                    {
                        valid = false;
                        log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -h " + (aStr != null ? aStr : ""));
                    }
                    break;
                }
                case 'm':
                {
                    String aStr = go.getOptionArg();
                    try
                    {
                        minutes = Integer.parseInt(aStr != null ? aStr : "");
                        if (minutes < 1)
                        {
                            valid = false;
                            log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -m " + (aStr != null ? aStr : ""));
                        }
                    }
                    catch (NumberFormatException nfx)
                    {
                        valid = false;
                        log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -m " + (aStr != null ? aStr : ""));
                    }
                    break;
                }
                case 'n':
                {
                    String aStr = go.getOptionArg();
                    try
                    {
                        // A valid -n can still be replaced later by UNLIMITED_COUNT when a time
                        // option is also given.
                        maxMessageCount = Integer.parseInt(aStr != null ? aStr : "");
                        if (maxMessageCount < 1)
                        {
                            valid = false;
                            log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -n " + (aStr != null ? aStr : ""));
                        }
                    }
                    catch (NumberFormatException nfx)
                    {
                        valid = false;
                        log.error("SIMServer : " + messages.getString("popup.invalidnumber") + " : -n " + (aStr != null ? aStr : ""));
                    }
                    break;
                }
                case 'q':
                {
                    String aStr = go.getOptionArg();
                    queueName = (aStr != null ? aStr : "");
                    break;
                }
                case 'f':
                {
                	String aStr = go.getOptionArg();
                	inputFileName = (aStr != null ? aStr : "");
                    break;
                }
                case 't':
                {
                	String aStr = go.getOptionArg();
                	textString = (aStr != null ? aStr : "");
                    break;
                }
                case 'i':
                {
                	String aStr = go.getOptionArg();
                	mqmdIniFileName = (aStr != null ? aStr : "");
                	// -i leaves mqmdFormat unchanged but sets its own flag so it takes part in the
                	// mutual-exclusion check.
                	isFormatUSR = true;
                    break;
                }
                case 'r':
                {
                	String aStr = go.getOptionArg();
                	userFolder = (aStr != null ? aStr : "");
                    break;
                }
                case 'S':
                {
                    isFormatSTR = true;
                    // Each format value is padded with blanks to eight characters.
                    mqmdFormat  = "MQSTR   ";
                    break;
                }
                case 'P':
                {
                    isFormatRFH = true;
                    mqmdFormat  = "MQHRF   ";
                    break;
                }
                case 'R':
                {
                    isFormatRFH2 = true;
                    mqmdFormat  = "MQHRF2  ";
                    break;
                }
                case '?':
                {
                    valid = false;
                    printUsage(); 
                    break;
                }
                default:
                	// Report an unknown option
                	valid = false;
                    // Any option character returned by GetOpt that none of the cases above handle
                    // is reported here and makes the arguments invalid.
                    log.error("SIMServer : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
                }
        }
        /*
         *  Use the properties setting for the ComProfile path if it was not on the command line
         */
        if (commProfile == null)
        {
        	// The settings value is used only when it is neither null nor empty; otherwise
        	// commProfile stays null and -a is reported as missing.
        	String commProfileFile = config.getCommProfileFile();
        	if ("".equals(commProfileFile) == false && commProfileFile != null)
        	{
        		commProfile = commProfileFile;
        	}
        }
        /*
         * check for unspecified required options
         */
        if ((commProfile == null) || (profileName == null) || (queueName == null) || ((inputFileName == null) && (textString == null)))
        {
            valid = false;
            // The else-if chain logs only the first missing option; with both -p and -q absent,
            // only '-p' is reported.
            if (commProfile == null)
            {
                log.error("SIMServer : '-a' " + messages.getString("lbl.missingoption"));
            }
            else if (profileName == null)
            {
                log.error("SIMServer : '-p' " + messages.getString("lbl.missingoption"));
            }
            else if (queueName == null)
            {
                log.error("SIMServer : '-q' " + messages.getString("lbl.missingoption"));
            }
            else if ((inputFileName == null) && (textString == null))
            {
                log.error("SIMServer : '-f' or '-t' " + messages.getString("lbl.missingoption"));
            }
        }

        // At least one of -d, -h, -m or -n must be present; the else branch handles the case where
        // any time option is set.
        if (days == -1 && hours == -1 && minutes == -1 && (maxMessageCount == 0))
        {
        	valid = false;
            log.error("SIMServer : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m -n}");
        }
        else if ((days != -1) || (hours != -1) || (minutes != -1))
        {
            // pick a "large" number for the max messages
            maxMessageCount = UNLIMITED_COUNT;
            // The durations add up, e.g. -d 1 -h 2 gives 86,400,000 + 7,200,000 = 93,600,000 ms.
            if (days != -1)
            {
                // The long literals make the product long; 30 days is 2,592,000,000 ms, which
                // would not fit in an int.
                runMillis += (days * 24L * 60L * 60L * 1000L);
            }
            if (hours != -1)
            {
                runMillis += (hours * 60L * 60L * 1000L);
            }
            if (minutes != -1)
            {
                runMillis += (minutes * 60L * 1000L);
            }
        }

        // Make sure the custom MQMD file exists
        if ((mqmdIniFileName != null) && (new File(mqmdIniFileName).exists() == false))
        {
        	// Throws straight away, skipping the remaining checks; the constructor catches this,
        	// prints usage and exits with status 1.
        	log.error("SIMServer : " + mqmdIniFileName + " " + messages.getString("popup.findnofoundtitle"));
        	throw new Exception();
        }

        // True when two or more of the four format options were given; repeating one option, such
        // as -S -S, still passes.
        if ( (isFormatSTR == true) && ((isFormatRFH == true) || (isFormatRFH2 == true) || (isFormatUSR == true)) ||
       		 (isFormatRFH == true) && ((isFormatSTR == true) || (isFormatRFH2 == true) || (isFormatUSR == true)) ||
       		 (isFormatRFH2 == true) && ((isFormatSTR == true) || (isFormatRFH == true) || (isFormatUSR == true)) ||
       		 (isFormatUSR == true) && ((isFormatRFH == true) || (isFormatRFH2 == true) || (isFormatSTR == true)) )
        {
            valid = false;
            log.error("SIMServer : '-i', '-S', '-P', '-R' " + messages.getString("lbl.mutuallyexclusive"));            
        }
                
        // -r is accepted only when mqmdFormat holds an RFH or RFH2 value, i.e. after -P or -R;
        // with -S, -i or no format option it is rejected.
        if ((userFolder != null) && (("MQHRF   ".equals(mqmdFormat) == false) && ("MQHRF2  ".equals(mqmdFormat) == false)))
        {
            valid = false;
            log.error("SIMServer : " + messages.getString("lbl.invalidusrfolderoption"));
        }
        
        // The comm profile file is checked for existence only after every other option has passed.
        if (valid == true)
        {
            // Validate the mq client parms
            File f = new File(commProfile);
            if (f.exists() == false)
            {
            	log.error("SIMServer : " + commProfile + " " + messages.getString("popup.findnofoundtitle"));
            	throw new Exception();
            }

            // Echoes the effective settings, padding each label to 20 characters so the '=' signs
            // line up.
            log.info("SIMServer : " + messages.getString("lbl.usersuppliedparms"));
            log.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfile);
            log.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
            log.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
            log.info("     " + StringUtil.padRight(messages.getString("lbl.inputfilename"), " ", 20) + "=" + (inputFileName == null ? " " : inputFileName));
            log.info("     " + StringUtil.padRight(messages.getString("lbl.textstring"), " ", 20) + "=" + (textString == null ? " " : textString));
            
            if (mqmdIniFileName != null)
            {
            	log.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + mqmdIniFileName);
            }
            else
            {
            	log.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdformat"), " ", 20) + "=" + mqmdFormat);
            	log.info("     " + StringUtil.padRight(messages.getString("pane.usrfolder"), " ", 20) + "=" + (userFolder == null ? " " : userFolder));
            }
            
            // With any time option this shows UNLIMITED_COUNT rather than the -n value.
            log.info("     " + StringUtil.padRight(messages.getString("lbl.maxmessagecount"), " ", 20) + "=" + (maxMessageCount == 0 ? "*" : (maxMessageCount + "")));
            // Unset time options (-1) are shown as 0.
            log.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + "=" + (days == -1 ? 0 : days));
            log.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + "=" + (hours == -1 ? 0 : hours));
            log.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + "=" + (minutes == -1 ? 0 : minutes));
        }
        else
        {
            // Invalid options end here rather than returning false; the constructor turns this
            // into usage output and exit status 1.
            throw new IllegalArgumentException();
        }
	
        // Only reached when valid is true, so the method never returns false.
        return valid;
    }
    
    public void run()
    {
        // Check License
        checkLicense(config);

        // The profile file was checked to exist in parseArgs; the profile is then looked up by the
        // -p name.
        CommProfileStore store = new CommProfileStore();
        store.load(commProfile);
        CommProfile cp = store.getProfile(profileName);

        if (cp != null)            
        {
            GetOptions go = new GetOptions();
            go.setQueueName(queueName);
            // Messages longer than 2048 bytes are not covered by this get setting.
            go.setMaxMessageLength(2048);

            // inputFileName or textString may be null (at least one is set); runMillis is 0 when
            // only -n was given, and the count cap is then the -n value.
            com.calvovia.mqbt.reader2.SimServer writer = new com.calvovia.mqbt.reader2.SimServer(cp, go, inputFileName, mqmdIniFileName, maxMessageCount, runMillis, textString, mqmdFormat, userFolder, appName);

            writer.process();
            
            // Logged only when an input file was used and the worker read at least one message.
            if (inputFileName != null && writer.getReadCount() > 0)
            {
                log.info(appName + " : " + inputFileName + " " + messages.getString("lbl.veqfilerestored"));
            }
            
            // Integer division truncates the rate, e.g. 250 messages over an elapsed time of 100
            // logs 2.
            int get = writer.getReadCount() / writer.getElapsedTime();
            log.info(appName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + writer.getReadCount() + " : " + get + " " + messages.getString("lbl.messagespersecond"));
           
            int put = writer.getWrittenCount() / writer.getElapsedTime();
            log.info(appName + " : " + messages.getString("lbl.totalmessageswritten") + " " + writer.getWrittenCount() + " : " + put + " " + messages.getString("lbl.messagespersecond"));
            log.info(appName + " : " + messages.getString("lbl.elapsedtime") + " " + writer.getElapsedTime());
        }
        else
        {
            // Reached when the loaded store holds no profile under the -p name.
            log.error(appName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        
        log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }
        
    /**
     * Checks for a commercial license, else for the time trial; exits when neither is valid.
     * @param config settings holding the license user id and key
     * @return true for a valid commercial license, false for a running time trial
     */
    private boolean checkLicense(PropertiesIni config)
    {
        // Never set to true; the true result is only returned directly from the commercial branch.
        boolean commercial = false;

        LicenseChecker licCheck = new LicenseChecker();

        // The commercial check runs only when both the licence key and the access code are set.
        // Otherwise the time trial is checked.
        if ("".equals(config.getQueueManagerName()) == false && "".equals(config.getDefaultQueue()) == false)
        {
            // check for a valid commercial license
            char x = licCheck.validateLicense("MQBT", config.getQueueManagerName(), config.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
            // 'G' returns true; 'X' logs an expired license and any other result logs an invalid
            // one; both of those then exit the process with status 0.
            if ('G' == x)
            {
                return true;
            }
            else if ('X' == x)
            {
                log.error(appName + " : " + messages.getString("popup.expiredlicense"));
            }
            else
            {
                log.error(appName + " : " + messages.getString("popup.invalidlicense"));
            }
            log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(0);
        }
        
        // Runs only when the commercial branch was skipped because one of the two settings is
        // empty.
        boolean ok = licCheck.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);

        if (ok)
        {
            // Unregistered Time Trial
            commercial = false;
            // Remaining days are taken from a 30-day trial, e.g. 12 days used logs 18.
            log.warn(appName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - licCheck.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
        }
        else
        {
            commercial = false;
            log.error(appName + " : " + messages.getString("popup.timetrialended"));
            log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // Ends the process with status 0 after logging that the trial has ended, so run()
            // never reaches the worker.
            System.exit(0);
        }
        // Reached only for a running trial, so the result is always false here.
        return commercial;
    }

    /**
     * This method load the native language resource bundle.
     * @param locale name of language to load
     */
    private void loadBundle(Locale locale)
    {
        // Looks up the bundle with base name com.calvovia.mqbt.lang/Lang for the given locale.
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
    }

    /**
     * This method prints out the command line args.
     */
    private void printUsage()
    {
        // Returns without output after the first call.
        if (usagePending == false)
        {
            return;
        }
        
        String parmName = "mqbt";

        // Spaces in each label become underscores, so every placeholder in the usage line reads as
        // a single token.
        String commProfileLbl = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
        String profileNameLbl = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
        String queueNameLbl   = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");
        String inputNameLbl   = StringUtil.replace(messages.getString("lbl.inputfilename").trim(), " ", "_");
        String textNameLbl    = StringUtil.replace(messages.getString("lbl.textstring").trim(), " ", "_");
        String userFolderLbl  = StringUtil.replace(messages.getString("pane.usrfolder").trim(), " ", "_");
        String daysLbl        = StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");
        String hoursLbl       = StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");
        String minutesLbl     = StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");
        String maxCountLbl    = StringUtil.replace(messages.getString("lbl.maxmessagecount").trim(), " ", "_");
        String iniFileNameLbl = StringUtil.replace(messages.getString("lbl.mqmdinifilename").trim(), " ", "_");
        
        // The short usage line goes to the log as an error; the same line and the full help then
        // go to standard error.
        log.error(appName + " : " + messages.getString("lbl.usage").trim() 
        		  + ": " + parmName + " "  + appName 
                  + " [-a " + commProfileLbl + "] "
                  + "-p " + profileNameLbl 
                  + " -q " + queueNameLbl 
                  + " {-f " + inputNameLbl + " -t " + textNameLbl + "} "
                  + "{[-d " + daysLbl + "] "
                  + "[-h " + hoursLbl + "]  "
                  + "[-m " + minutesLbl + "] "
                  + "[-n " + maxCountLbl + "]} "
                  + "[-i " + iniFileNameLbl + "] "
                  + "[-S] [-P] [-R] [-r " + userFolderLbl + "]");
        
        System.err.println();

        // Repeats the logged usage line without the appName prefix before the grouped option help.
        System.err.println(messages.getString("lbl.usage").trim() 
        		 + ": " + parmName + " "  + appName 
                 + " [-a " + commProfileLbl + "] "
                 + "-p " + profileNameLbl 
                 + " -q " + queueNameLbl 
                 + " {-f " + inputNameLbl + " -t " + textNameLbl + "} "
                 + "{[-d " + daysLbl + "] "
                 + "[-h " + hoursLbl + "]  "
                 + "[-m " + minutesLbl + "] "
                 + "[-n " + maxCountLbl + "]} "
                 + "[-i " + iniFileNameLbl + "] "
                 + "[-S] [-P] [-R] [-r " + userFolderLbl + "]");
        System.err.println();
        System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
        System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
        System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
        System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
        System.err.println();
        System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
        System.err.println(" -f  " + messages.getString("lbl.longhelp.inputfilename"));
        System.err.println(" -t  " + messages.getString("lbl.longhelp.textstring"));
        System.err.println();        
        System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
        System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));
        System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
        System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
        System.err.println(" -n  " + messages.getString("lbl.longhelp.numbermessagestoberead"));
        System.err.println();
        System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
        System.err.println(" -i  " + messages.getString("lbl.longhelp.mqmdinifilename"));
        System.err.println(" -S  " + messages.getString("lbl.longhelp.formatmqstr"));
        System.err.println(" -P  " + messages.getString("lbl.longhelp.formatmqrfh"));
        System.err.println(" -R  " + messages.getString("lbl.longhelp.formatmqrfh2"));
        System.err.println(" -r  " + messages.getString("lbl.longhelp.rfh2usrfolder"));
        System.err.println();
        
        // Cleared last, so a call that fails part-way through can still print on a later call.
        usagePending =  false;        
    }
    
}
