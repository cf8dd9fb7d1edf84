/*
 * Runs a command-line subscribe action that reads messages published on a topic and reports what
 * it retrieved. The constructor loads the locale's message bundle and the settings, logs startup,
 * then parses the command-line options into fields; if parsing throws, it prints usage and ends
 * the JVM with status 1. A caller must then invoke run(). run() checks the license, loads the
 * communication profile file and looks up the named profile. It then passes that profile, a
 * ConnectionSettings carrying the topic, and the display options to QueueMessageReader. The parsed
 * option fields are the only state the constructor hands to run().
 */
package com.calvovia.mqbt.cli.publish;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.reader.QueueMessageReader;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class SubscribeCommand {
	/**
	 * Prefixes every log line and is passed to PropertiesIni, StartupLogger and the reader, so it
	 * also selects which settings section is read.
	 */
	public final String commandName = "Subscribe";
    
    // These are the user supplied options.
    private String     commProfilePath = null;
    /**
     * Null means the option was not given at all; an option given with no argument is stored as an
     * empty string and so counts as present.
     */
    private String	   profileName     = null;
    private String     topicString     = null;
    /**
     * One-based; parseArguments rejects anything below 1, so a value of 1 is both the default and
     * the smallest accepted.
     */
    private int        startPosition   = 1;
    /**
     * Zero is only possible when -c is omitted, because -c rejects values below 1; it is logged as
     * "*".
     */
    private int        messageCount    = 0;
    private boolean    convertOnGet    = false;
    private boolean    displayMqmd     = false;
    private boolean    displayHex      = false;
    /**
     * Cannot be combined with displayHex; parseArguments rejects -H together with -E.
     */
    private boolean    displayHexEbcdic = false;

    // Misc setup data
    private PropertiesIni settings = null;
    /**
     * Lets printUsage print only once, since both the '?' option case and the constructor's catch
     * block call it during a single bad run.
     */
    private boolean    usagePending  = true;    
    /**
     * The logger is keyed on MQBT.class rather than this class, so this command's output shares
     * the main program's logger category.
     */
    private Logger     logger      = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    public SubscribeCommand(String[] args) {    	
    	Locale currentLocale = Locale.getDefault();
    	// The bundle must be loaded before anything else, because StartupLogger and every error
    	// path read text from it.
    	loadMessages(currentLocale);    

        // Load up the settings.
    	settings = new PropertiesIni(commandName);
    	
		StartupLogger.logStartup(commandName, logger, messages);
	    
	    // Both failures from parseArguments end the process the same way: the
	    // IllegalArgumentException for invalid options and the plain Exception for a missing
	    // profile file.
	    try {
	    	parseArguments(args);
	    } catch (Exception e) {
	    	printUsage();
	    	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	    	System.exit(1);
	    }
    }
    
    /**
     * Records problems in argsValid instead of stopping at the first one, so one run can log
     * several errors. It then throws rather than returning false, which means the return value is
     * true whenever it returns normally.
     */
    private boolean parseArguments(String[] args) throws Exception {
		boolean argsValid = true;
	
		// In the option string, a letter followed by a colon takes an argument (-a, -p, -T, -c,
		// -s); C, M, H and E are plain flags.
		GetOpt opt = new GetOpt(args, "a:p:T:c:s:CMHE");
        int c;

        while ((c = opt.getNextOption()) != -1) {
            switch (c)
            {
                case 'a':
                    String optarg = opt.getOptionArg();
                    commProfilePath = optarg != null ? optarg : "";                    
                    break;

                case 'p':
                    optarg = opt.getOptionArg();
                    profileName = optarg != null ? optarg : "";
                    break;

                case 'T':
                    optarg = opt.getOptionArg();
                    topicString = optarg != null ? optarg : "";
                    break;

                case 's':
                    optarg = opt.getOptionArg();
                    try {
                        String sStartPos = optarg != null ? optarg : "";
                        // For example, "-s 0" parses to 0 and is rejected by the check below,
                        // while "-s abc" throws NumberFormatException and is rejected in the catch
                        // block. Either way startPosition may hold the rejected value, but
                        // argsValid is false.
                        startPosition = Integer.parseInt(sStartPos);
                        if (startPosition < 1) {
    	                	argsValid = false;
                        	logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + sStartPos);
                        }
                    } catch (NumberFormatException nfe) {
	                	argsValid = false;
                    	logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + (optarg != null ? optarg : ""));
                    }
                    break;

                case 'c':
                    optarg = opt.getOptionArg();
                    try {
                        String sMessageCount = optarg != null ? optarg : "";
                        // Same validation as -s: "-c 5" is accepted, while "-c 0" and "-c x" both
                        // mark the arguments invalid.
                        messageCount = Integer.parseInt(sMessageCount);
                        if (messageCount < 1) {
    	                	argsValid = false;
                        	logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + sMessageCount);
                        }
                    } catch (NumberFormatException nfe) {
	                	argsValid = false;
                    	logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + (optarg != null ? optarg : ""));
                    }
                    break;

                case 'C':
                	convertOnGet = true;
                    break;

                case 'M':
                	displayMqmd = true;
                    break;

                case 'H':
                	displayHex = true;
                    break;

                case 'E':
                	displayHexEbcdic = true;
                    break;

                // Prints usage at once; usagePending then stops the constructor's catch block from
                // printing it a second time.
                case '?':
	                argsValid = false;
                    printUsage();
                    break;

                default:
                    // Any option character that has no case above is logged by name and makes the
                    // arguments invalid.
                    argsValid = false;
                    logger.error(commandName + " : '-" + ((char) c) + " " + messages.getString("lbl.unknownoptions"));
            }
        }
        
        // The profile file named in the settings is used only when -a is absent. An empty or null
        // setting leaves the path null, so -a is then reported as missing.
        if (commProfilePath == null) {
        	String temp = settings.getCommProfileFile();
        	if (!"".equals(temp) && temp != null) {
        		commProfilePath = temp;
        	}
        }
        
        // Only the first missing option is logged, checked in the order -a, -p, -T.
        if (commProfilePath == null || profileName == null || topicString == null) {
        	argsValid = false;
        	if (commProfilePath == null) {
        		logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
        	} else if (profileName == null) {
        		logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
        	} else if (topicString == null) {
        		logger.error(commandName + " : '-T' " + messages.getString("lbl.missingoption"));
        	}
        }

        if (displayHex && displayHexEbcdic) {
        	argsValid = false;
            logger.error(commandName + " : '-H', '-E' " + messages.getString("lbl.mutuallyexclusive"));
        }

        // The file-existence check runs only once every other check has passed. A missing file is
        // reported with its path before the plain Exception is thrown.
        if (argsValid) {
        	File file = new File(commProfilePath);
        	
        	if (!file.exists()) {
        		logger.error(commandName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
        		throw new Exception(); 
        	}
            logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"),    " ", 20) + "=" + commProfilePath);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"),    " ", 20) + "=" + profileName);
            logger.info("     " + StringUtil.pad(messages.getString("dialog.topicstring"), " ", 20) + "=" + topicString);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.startposition"),  " ", 20) + "=" + startPosition);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.messagecount"),   " ", 20) + "=" + (messageCount == 0 ? "*" : (messageCount + "")));
            logger.info("     " + StringUtil.pad(messages.getString("cb.convertonget"),    " ", 20) + "=" + convertOnGet);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.displaymqmd"),    " ", 20) + "=" + displayMqmd);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.displayhex"),     " ", 20) + "=" + displayHex);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.displayhexebcdic"), " ", 20) + "=" + displayHexEbcdic);
        } else {
        	throw new IllegalArgumentException();
        }
        return argsValid;
    }
    
    /**
     * Must run after the constructor has filled the option fields; checkLicense may end the
     * process before any profile is loaded.
     */
    public void run() {
    	/**************************************************************************************/
		/* check license                                                                      */
		/**************************************************************************************/
		checkLicense(settings);

    	CommProfileStore commProfileStore = new CommProfileStore();
    	commProfileStore.load(commProfilePath);

    	// Returns null when no profile matches the name; that path logs an error but still logs
    	// the end line.
    	CommProfile commProfile = commProfileStore.getProfile(profileName);
    	if (commProfile != null) {
    		
    		ConnectionSettings connection = new ConnectionSettings();
    		connection.setTopic (topicString);
            // Every subscription uses a fixed maximum message size of 2048.
            connection.setMaxMessageSize(2048);            
            connection.setConvertOnGet(convertOnGet);
    		
    		QueueMessageReader reader = new QueueMessageReader(commProfile, connection, startPosition, messageCount, displayMqmd, displayHex, displayHexEbcdic, commandName);
    	    reader.readMessages();
            // getMessageCount gives the number the reader actually retrieved, which can be fewer
            // than -c requested.
            logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + reader.getMessageCount());
    	} else {
            logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
    	}
        
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /**
     * Chooses a path from the settings. When both the queue manager name and the default queue are
     * non-empty, the full license is validated: 'G' returns true, and any other result logs an
     * expired ('X') or invalid message and exits with status 0. Otherwise the trial check runs: if
     * it passes, the remaining days are logged as a warning; if not, the process exits with status
     * 0.
     */
    private boolean checkLicense(PropertiesIni settings) {
        LicenseChecker lc = new LicenseChecker();
        
        if (!"".equals(settings.getQueueManagerName()) && !"".equals(settings.getDefaultQueue())) {
	        char ret = lc.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
	        if ('G' == ret)
	        {
	            return true;
	        } else if ('X' == ret)
	        {
	            logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
	        } else
	        {
	            logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
	        }
	        
	        // Reached only when the result was not 'G', so the process always ends here after the
	        // end line is logged.
	        boolean ok = false;
	        if (!ok)
	        {
	            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	            System.exit(0);
	        }
        }
        
        boolean ok = false;
        if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
        {
            ok = false;
            // Remaining days are 30 minus the days used; for example, 12 days used is logged as 18
            // remaining.
            logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") + 
            		                      " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - lc.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));         
        } else
        {
            ok = false;
            logger.error(commandName + " : " + messages.getString("popup.timetrialended"));
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(0);
        }
        return ok;
    }

	private void loadMessages(Locale currentLocale) {
		// Create an instance of ResourceBundle
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", currentLocale);
    }    

	/**
	 * Builds each placeholder from its label with spaces replaced by underscores, so that "Profile
	 * Name" shows as Profile_Name, a single token. The usage line goes to the logger at error
	 * level, and the full help goes to stderr.
	 */
	private void printUsage() {
		if (usagePending) {
	        String mqbt = "mqbt";
	        String sCommProfile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
	        String sProfileName = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
	        String sTopicString = StringUtil.replace(messages.getString("dialog.topicstring").trim(), " ", "_");
	        String sStartPos    = StringUtil.replace(messages.getString("lbl.startposition").trim(), " ", "_");
	        String sMessageCount = StringUtil.replace(messages.getString("lbl.messagecount").trim(), " ", "_");
        
	        logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": " + mqbt + " " + commandName + " [-a " + sCommProfile + "] -p " + sProfileName + " -T " + sTopicString + " [-s " + sStartPos + "] [-c " + sMessageCount + "] [-C] [-M] [-H] [-E]");
	    	System.err.println();
			System.err.println(messages.getString("lbl.usage").trim() + ": " + mqbt + " " + commandName + " [-a " + sCommProfile + "] -p " + sProfileName + " -T " + sTopicString + " [-s " + sStartPos + "] [-c " + sMessageCount + "] [-C] [-M] [-H] [-E]");
	    	System.err.println();
	    	System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	    	System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	    	System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	    	System.err.println(" -T  " + messages.getString("lbl.longhelp.topicstring"));
	    	System.err.println();
	    	System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
	    	System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
	    	System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
	    	System.err.println(" -C  " + messages.getString("cb.convertonget"));           
	    	System.err.println(" -M  " + messages.getString("lbl.longhelp.displaymqmd"));
	    	System.err.println(" -H  " + messages.getString("lbl.longhelp.displayhex"));
	    	System.err.println(" -E  " + messages.getString("lbl.longhelp.displayhexebcdic"));
	    	System.err.println();		
		}
		// Cleared even when nothing was printed, so later calls stay silent.
		usagePending = false;
	}
}
