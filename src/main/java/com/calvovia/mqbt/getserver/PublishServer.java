/*
 * Parses command-line options for a publishing server, fills its fields from them and from INI
 * settings, then checks a licence and hands everything to a PublishTask. The constructor loads the
 * message bundle, logs startup and calls parseArgs; any exception from parsing prints usage and
 * exits with status 1. run() must be called after construction: it validates the licence, loads
 * the comm-profile store from the path, looks up the named profile and builds the connection
 * settings. It then executes the task and logs its counts and timing. The fields written by
 * parseArgs are the only channel between the two phases.
 */
package com.calvovia.mqbt.getserver;

import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.engine.pubsub.tasks.PublishTask;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * Command-line server that publishes messages from a file or a text string to a topic.
 */
public class PublishServer 
{
    /** Name of the PublishServer. */
    public final String serverName = "PublishServer";

    /**
     * Set by -a, or, when -a is absent, by the comm-profile file from the INI settings; parseArgs
     * requires the file at this path to exist.
     */
    private String     commProfilePath    = null;
    private String     profileName        = null;
    private String     topicString        = null;
    private String     inputFileName      = null;
    private String     textString         = null;
    /**
     * Eight-character format name passed to PublishTask; stays all blanks unless -P, -R or -S
     * replaces it with another padded eight-character name.
     */
    private String     messageFormat      = "        ";
    private String     userFolder         = null;
	private String     mqmdIniFileName    = null;
    /**
     * Set by -n; stays 0 when -n is missing or unparseable, and parseArgs then rejects it because
     * at least 1 is required.
     */
    private int        maxMessages        = 0;
    /**
     * Set by -d and only checked when -d is given, so an absent -d leaves 0 and passes validation,
     * while an explicit -d 0 is rejected.
     */
    private int        delayBetweenPuts   = 0;
    private PropertiesIni       settings;
    
    /**
     * Cleared after the first call to printUsage so the help text appears at most once per run.
     */
    private boolean    showUsage         = true;

    /**
     * Logs under the MQBT class's logger, not this class's, so output goes wherever that logger is
     * configured.
     */
    private Logger        logger            = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    /**
     * Constructor - performs validation of parms.
     * 
     * @param args CMD line arguments for the server
     */
    public PublishServer(String args[])
    {
        // Must run first: StartupLogger, parseArgs and printUsage all read from messages, and a
        // null bundle would fail before any option is checked.
        loadBundle(Locale.getDefault());                        
        settings = new PropertiesIni(serverName);
        StartupLogger.logStartup(serverName, logger, messages);
            
		try {
			parseArgs(args);
		} catch (Exception e) {
            // Every parse failure, whether IllegalArgumentException for bad options or a plain
            // Exception for a missing file, ends here. If '?' already printed the usage, showUsage
            // keeps this call from repeating it.
            printUsage();
            
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(1);
		}
    }
    
	/**
	 * Method used to parse the command line parms.
	 * 
	 * @param args string arguments passed in at startup
	 * 
	 * @return boolean returns true if all parms validated, throws an exception otherwise
	 */
	private boolean parseArgs(String[] args) throws Exception
    {
        // Cleared by any invalid option but never returned as false: if it is false at the end,
        // the method throws IllegalArgumentException instead.
        boolean  retval  = true;

        // Each of these becomes 1 when its format option is seen; they exist only for the
        // mutual-exclusion check after the loop.
        int rfhFormat   = 0;
        int stringFormat    = 0;
        int rfh2Format  = 0;
        int mqmdIniFormat    = 0;

        // get the command-line options according to 
        // the GNU Program Argument Syntax Conventions
        GetOpt getOpt = new GetOpt( args, "a:p:T:f:t:r:n:d:i:PSR" );
		
        int ch = -1;
        
		// GetOpt returns -1 when the options are exhausted; '?' is handled as a separate case
		// below.
		while ( (ch = getOpt.getNextOption()) != -1 ) {
			switch (ch) {
            case 'a':
            	{
					String temp = getOpt.getOptionArg();
					// A missing argument is stored as "" rather than null, so the option still
					// counts as present in the mandatory-parameter check.
					commProfilePath = temp != null ? temp : "";
			    }    
				break;

            case 'p':
            	{
					String temp = getOpt.getOptionArg();
					profileName = temp != null ? temp : "";
			    }    
				break;

            case 'T':
            	{
					String temp = getOpt.getOptionArg();
					topicString = temp != null ? temp : "";
			    }    
				break;

            case 'f':
            	{
					String temp = getOpt.getOptionArg();
					inputFileName = temp != null ? temp : "";
			    }    
				break;

            case 't':
            	{
					String temp = getOpt.getOptionArg();
					textString = temp != null ? temp : "";
			    }    
				break;

            case 'n':
            	{
					String temp = getOpt.getOptionArg();
					try {
						// Example: -n abc throws NumberFormatException, so this logs an error and
						// maxMessages stays 0; the later maxMessages < 1 check then logs a second
						// error for the same option.
						maxMessages = Integer.parseInt(temp != null ? temp : "");
						
					} catch (NumberFormatException x){
						retval = false;
						logger.error(serverName + " : " + messages.getString("popup.invalidnumber") + " : -n " + (temp != null ? temp : ""));
					}
			    }    
				break;

            case 'd':
            	{
					String temp = getOpt.getOptionArg();
					try {
						delayBetweenPuts = Integer.parseInt(temp != null ? temp : "");
						// A parsed value of 0 or a negative value is treated like an unparseable
						// one, for example -d 0 is logged and rejected.
						if (delayBetweenPuts < 1) {
							retval = false;
							logger.error(serverName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (temp != null ? temp : ""));
						}
						
					} catch (NumberFormatException x){
						retval = false;
						logger.error(serverName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (temp != null ? temp : ""));
					}
			    }    
				break;

            case 'i':
            	{
					String temp = getOpt.getOptionArg();
					mqmdIniFileName = temp != null ? temp : "";
					// Marks the file-driven format as chosen so it can be checked against -P, -R
					// and -S below.
					mqmdIniFormat = 1;
			    }    
				break;

            // Each of -P, -R and -S overwrites messageFormat, so it holds the last one given; the
            // exclusion check later rejects any combination of them anyway.
            case 'P':
            	rfhFormat = 1;
                messageFormat = "MQHRF   ";
				break;

            case 'R':
            	rfh2Format = 1;
                messageFormat = "MQHRF2  ";
				break;

            case 'S':
            	stringFormat = 1;
                messageFormat = "MQSTR   ";
				break;

            case 'r':
            {
				String temp = getOpt.getOptionArg();
				userFolder = temp != null ? temp : "";
		    }    
			break;

            // GetOpt yields '?' for an unrecognised option or a missing argument; usage is printed
            // here, and showUsage stops the constructor's catch block from printing it again.
            case '?':
            	retval = false;
            	printUsage();
				break;
				
			// Any other character allowed by the option string but without a case above ends here
			// and is reported as unknown.
			default:
				retval = false;
				logger.error(serverName + " : '-" + (char) ch + " " + messages.getString("lbl.unknownoptions"));
				break;
			}
        }
			
		// Only used when -a was never given: a null or "" result from the INI leaves
		// commProfilePath null, so the mandatory check below reports '-a'.
		if (commProfilePath == null) {
			// try and get it from the INI file
			String temp = settings.getCommProfileFile();
			if (!"".equals(temp)) {
				if (temp != null) {
					commProfilePath = temp;
				}
			}			
		}

		// Check all mandatory parms are present   
		if (commProfilePath == null ||
			profileName == null ||
			topicString == null ||
			(inputFileName == null && textString == null)) 
		{
			// Only the first missing option in the order -a, -p, -T, then -f/-t is logged, so a
			// user missing several sees them one run at a time.
			retval = false;
			
			if (commProfilePath == null) {
				logger.error(serverName + " : '-a' " + messages.getString("lbl.missingoption"));				
			} else if (profileName == null) {
				logger.error(serverName + " : '-p' " + messages.getString("lbl.missingoption"));				
			} else if (topicString == null) {
				logger.error(serverName + " : '-T' " + messages.getString("lbl.missingoption"));				
			} else if (inputFileName == null && textString == null) {
				logger.error(serverName + " : '-f' or '-t' " + messages.getString("lbl.missingoption"));				
			}
		}
		
        // Checked even if other options already failed; a missing -i file throws at once, before
        // the remaining checks log anything.
        if (mqmdIniFileName != null) {
            File f = new File(mqmdIniFileName);
            if (!f.exists()) {
        		logger.error(serverName + " : " + mqmdIniFileName + " " + messages.getString("popup.findnofoundtitle"));
      		  	throw new Exception();            	
            }
        }

		// Check for mutually exclusive options.   
		if ((rfhFormat == 1 && stringFormat  == 1) ||
		    (rfhFormat == 1 && rfh2Format  == 1) ||
		    (rfhFormat == 1 && mqmdIniFormat  == 1) ||
		    
		    (stringFormat  == 1 && rfhFormat  == 1) ||
	        (stringFormat  == 1 && rfh2Format  == 1) ||
	        (stringFormat  == 1 && mqmdIniFormat  == 1) ||
	    
	        (rfh2Format  == 1 && mqmdIniFormat  == 1) ||
	        (rfh2Format  == 1 && stringFormat  == 1) ||   
	        (rfh2Format  == 1 && rfhFormat  == 1) ||   
		    
		    (mqmdIniFormat  == 1 && rfhFormat  == 1) ||
	        (mqmdIniFormat  == 1 && rfh2Format  == 1) ||   
	        (mqmdIniFormat  == 1 && stringFormat  == 1))   
		{
			// Each pair appears twice in the condition, but the result is the same: any two of -i,
			// -S, -P and -R together are rejected.
			retval = false;
			logger.error(serverName + " : '-i', '-S', '-P', '-R' " + messages.getString("lbl.mutuallyexclusive"));
		}   

		// Check -n option is at least 1 message.   
		if (maxMessages < 1) {
			// Also fires when -n was not given at all, since maxMessages then defaults to 0.
			retval = false;
			logger.error(serverName + " : " + messages.getString("popup.invalidnumber") + " : -n " + maxMessages);
		}
		
		// A user folder (-r) is accepted only when messageFormat was set by -P or -R. With -S,
		// with -i alone, or with no format option, it is rejected.
		if (userFolder != null) {
			if ((!"MQHRF   ".equals(messageFormat)) &&       // MQRFH1
				(!"MQHRF2  ".equals(messageFormat))) {       // MQRFH2
				retval = false;
				logger.error(serverName + " : " + messages.getString("lbl.invalidusrfolderoption"));				
			}
		}

        // commProfilePath is non-null here because a null path already cleared retval; the
        // existence check still throws if the file is missing.
        if (retval) {
            // check exists
            File f = new File(commProfilePath);
            if (!f.exists()) {
        		logger.error(serverName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
      		  	throw new Exception();
            }
           	            
            logger.info(serverName + " : " + messages.getString("lbl.usersuppliedparms")); 
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.topicstring"), " ", 20) + "=" + topicString);
            // Absent values are logged as a single blank so the column layout from padRight stays
            // intact.
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.inputfilename"), " ", 20) + "=" + (inputFileName == null ? " " : inputFileName));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.textstring"), " ", 20) + "=" + (textString == null ? " " : textString));

            // With -i the file supplies the header details, so the format and user-folder lines
            // are replaced by the INI file name.
            if (mqmdIniFileName != null) {
            	logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + mqmdIniFileName);            	
            } else {
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdformat"), " ", 20) + "=" + messageFormat);                          
                logger.info("     " + StringUtil.padRight(messages.getString("pane.usrfolder"), " ", 20) + "=" + (userFolder == null ? " " : userFolder));                          
            }
            
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.maxnumbermessagestoput"), " ", 20) + "=" + maxMessages);                           
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.delaybetweenputs"), " ", 20) + "=" + delayBetweenPuts);
        } else {
            // Signals the constructor's catch block that validation failed after all errors have
            // been logged.
            throw new IllegalArgumentException();            	
        }
		
        return retval; 
	}

    /**
     * Method used to start the server.
     */
    public void run()
    {
        // May end the process with System.exit(0) when the licence is invalid or expired, or the
        // trial has ended; nothing below runs in that case.
        checkLicense(settings);
        
        CommProfileStore store = new CommProfileStore();
        // Loads the profiles from the path validated in parseArgs; profileName is then looked up
        // among them.
        store.load(commProfilePath);
        
        CommProfile myProfile = store.getProfile(profileName);
        if (myProfile != null) {
            ConnectionSettings connectionSettings = new ConnectionSettings();
            connectionSettings.setTopic(topicString);
            // Only the topic and this options value are set on the new settings; everything else
            // comes from the comm profile.
            connectionSettings.setOptions(2048);

            // Every option value collected by parseArgs is passed on here, including null for
            // inputFileName, textString, mqmdIniFileName or userFolder when they were not
            // supplied.
            PublishTask putTask = new PublishTask(myProfile, connectionSettings, inputFileName, mqmdIniFileName, maxMessages, delayBetweenPuts, textString, messageFormat, userFolder, serverName);
            
            putTask.execute();

            // The restored-file message is logged only when input came from a file and at least
            // one message was counted.
            if (inputFileName != null) {
                if (putTask.getMessageCount() > 0) {
                	String prefix = serverName + " : ";
                    logger.info(prefix + inputFileName + " " + messages.getString("lbl.veqfilerestored"));
                }
            }
            
            // Integer division truncates: for example, 250 messages with an elapsed time of 4
            // gives 62.
            int messagesPerSecond = putTask.getMessageCount() / putTask.getElapsedTime();
           
            String prefix = serverName + " : ";
            logger.info(prefix + messages.getString("lbl.messagespersecond") + " " + messagesPerSecond);
            logger.info(prefix + messages.getString("lbl.totalmessageswritten") + " " + putTask.getMessageCount());
            logger.info(prefix + messages.getString("lbl.elapsedtime") + " " + putTask.getElapsedTime());
        } else {
            // Reached when getProfile returns null for the -p name; nothing is published.
            logger.error(serverName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        
        // Logged on both the success path and the missing-profile path.
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}

    /**
     * Registration is tried only when both the licence key and the access code are non-empty.
     * Otherwise the time-trial check decides.
     */
    private boolean checkLicense(PropertiesIni ini)
    {
        // Becomes true only on a 'G' result; any other result from validateLicense exits the
        // process, so the trial check runs only when the two INI values are not both non-empty.
        boolean isRegistered = false;

        LicenseChecker checker = new LicenseChecker();

        // Registration is tried only when neither the queue manager name nor the default queue
        // from the INI is "".
        if (!"".equals(ini.getQueueManagerName()) &&
            !"".equals(ini.getDefaultQueue())) {    
            char retcode = checker.validateLicense("MQBT", ini.getQueueManagerName(), ini.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
        	// 'G' counts as registered, 'X' is reported as expired, and any other code as invalid;
        	// both failures end the process with status 0.
        	if ('G' == retcode) {
        		isRegistered = true;
        	} else {
        		if ('X' == retcode) {
        			logger.error(serverName + " : " + messages.getString("popup.expiredlicense"));
        		} else {
        			logger.error(serverName + " : " + messages.getString("popup.invalidlicense"));
        		}
      		  	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
      		  	System.exit(0);
        	}
        }
        
        if (!isRegistered) {
        	// A true result lets the run continue with a warning; false ends the process.
        	if (checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
        		// Days left are computed as 30 minus getTrialDaysUsed(); for example, 12 days used
        		// is reported as 18 remaining.
        		logger.warn(serverName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
        	} else { 
        		logger.error(serverName + " : " + messages.getString("popup.timetrialended"));
  			  	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
  			  	System.exit(0);
            }
        }
        
        // The caller in run() ignores this value; reaching this line means the licence or trial
        // check passed.
        return isRegistered;
    }
    
    /**
     * Uses the default locale passed in by the constructor; a missing bundle would surface there
     * before any option parsing.
     */
    private void loadBundle(Locale locale)
    {
        // load language setting
    	messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);    	        
    }    

    private void printUsage()
    {
    	if (showUsage) {
            String prefix = "mqbt";

            // Each label is trimmed and its inner spaces replaced by underscores so it reads as
            // one placeholder token; for example, "Profile Name " becomes "Profile_Name".
            String tempCommProfile = messages.getString("lbl.commprofile").trim();
            String commProfileLiteral = StringUtil.replace(tempCommProfile, " ", "_");
            
            String tempProfile = messages.getString("lbl.profilename").trim();
            String profileLiteral = StringUtil.replace(tempProfile, " ", "_");
            
            String tempTopic = messages.getString("dialog.topicstring").trim();
            String queueLiteral = StringUtil.replace(tempTopic, " ", "_");
            
            String tempNum = messages.getString("lbl.maxnumbermessagestoput").trim();
            String numberLiteral = StringUtil.replace(tempNum, " ", "_");
            
            tempTopic = messages.getString("lbl.inputfilename").trim();
            String fileLiteral = StringUtil.replace(tempTopic, " ", "_");
            
            tempTopic = messages.getString("lbl.textstring").trim();
            String textLiteral = StringUtil.replace(tempTopic, " ", "_");
            
            String tempUsr = messages.getString("pane.usrfolder").trim();
            String usrLiteral = StringUtil.replace(tempUsr, " ", "_");            

            String tempDelay = messages.getString("lbl.delaybetweenputs").trim();
            String delayLiteral = StringUtil.replace(tempDelay, " ", "_");            
            
            String tempini = messages.getString("lbl.mqmdinifilename").trim();
            String mqmdinifileLiteral = StringUtil.replace(tempini, " ", "_");            
   
            // The one-line syntax goes to the log at error level, and the full help goes to
            // standard error below.
            logger.error(serverName + " : " + messages.getString("lbl.usage").trim() + ": " + 
                prefix + " " + serverName + " [-a " + commProfileLiteral + "] -p " + profileLiteral + " -T " + 
                queueLiteral + " -n " + 
                numberLiteral + " {-f " + fileLiteral + " -t " + textLiteral + "} [-i " + mqmdinifileLiteral + "] [-S] [-P] [-R] [-r " + usrLiteral + "] [-d " + delayLiteral + "]");
            
            // The detailed help groups options into required ones, a pair of which at least one is
            // needed, and optional ones, matching the checks in parseArgs.
            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": " + prefix + " " + serverName + " [-a " + commProfileLiteral + "] -p " + profileLiteral + " -T " + queueLiteral + " -n " + numberLiteral + " {-f " + fileLiteral + " -t " + textLiteral + "} [-i " + mqmdinifileLiteral + "] [-S] [-P] [-R] [-r " + usrLiteral + "] [-d " + delayLiteral + "]");
            System.err.println();
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -T  " + messages.getString("lbl.longhelp.topicstring"));
            System.err.println(" -n  " + messages.getString("lbl.maxnumbermessagestoput"));
            System.err.println();
            System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
            System.err.println(" -f  " + messages.getString("lbl.longhelp.inputfilename"));
            System.err.println(" -t  " + messages.getString("lbl.longhelp.textstring"));
            System.err.println();
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -i  " + messages.getString("lbl.longhelp.mqmdinifilename"));
            System.err.println(" -S  " + messages.getString("lbl.longhelp.formatmqstr"));
            System.err.println(" -P  " + messages.getString("lbl.longhelp.formatmqrfh"));
            System.err.println(" -R  " + messages.getString("lbl.longhelp.formatmqrfh2"));
            System.err.println(" -r  " + messages.getString("lbl.longhelp.rfh2usrfolder"));
            System.err.println(" -d  " + messages.getString("lbl.delaybetweenputs"));
            System.err.println();
    	}
        
    	// Cleared unconditionally, so every later call to printUsage does nothing.
    	showUsage = false;
    }
}
