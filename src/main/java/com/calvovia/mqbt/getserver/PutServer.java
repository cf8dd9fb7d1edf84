/*
 * Reads command-line options, checks a license, and puts a batch of messages onto a message queue
 * using a saved connection profile. The constructor loads the message bundle and settings, then
 * runs parseArgs, which fills the option fields or throws; any throw prints usage and exits with
 * status 1. run must come after the constructor because it reads those fields: it checks the
 * license, loads the profile store, finds the named profile, and hands all options to
 * MessageWriter. It then logs the throughput.
 */
package com.calvovia.mqbt.getserver;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.engine.queue.writer.MessageWriter;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * This is a put server that puts a set of messages to a queue.
 */
public class PutServer {
	/**
	 * Used as the prefix of log lines, as the name given to PropertiesIni, and as the last
	 * argument to MessageWriter.
	 */
	public final String appName = "PutServer";
	
	private String   commProfilePath    = null;
	private String   profileName        = null;
	private String   queueName          = null;
	private String   inputFileName      = null;
	private String   textString         = null;
	/**
	 * Stays MQFMT_NONE unless -S, -P or -R sets it, so with -i the format remains NONE because -i
	 * cannot be combined with those flags.
	 */
	private String   mqmdFormat         = MQConstants.MQFMT_NONE;
	private String   usrFolder          = null;
	private String   mqmdIniFileName    = null;
	/**
	 * The default of 0 fails the check for values below 1 in parseArgs, so -n is in effect
	 * required.
	 */
	private int      maxMessages        = 0;
	/**
	 * Left at 0 when -d is absent; a value that is given must be at least 1.
	 */
	private int      delayBetweenPuts   = 0;
	
	private PropertiesIni       settings;
    /**
     * Cleared by the first printUsage call, so later calls print nothing.
     */
    private boolean             usagePending = true;
    /**
     * Bound to the MQBT class rather than this one, so these lines follow that logger's
     * configuration.
     */
    private Logger              logger     = Logger.getLogger(MQBT.class);
    private ResourceBundle      messages;
    	
	/**
	 * Instantiates a new put server.
	 *
	 * @param args the command line arguments
	 */
	public PutServer(final String[] args) {
		super();
		
		// Must run first because StartupLogger, parseArgs and the catch below all read messages.
		loadBundle(Locale.getDefault());
		settings = new PropertiesIni(appName);
		StartupLogger.logStartup(appName, logger, messages);

		// parseArgs throws IllegalArgumentException when validation fails and a plain Exception
		// when a named file is missing; either one ends the process here.
		try {
			parseArgs(args);
		} catch (Exception e) {
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}

	/**
	 * Parses the command line arguments.
	 *
	 * @param ss the command line arguments
	 * @return boolean of whether the arguments parsed correctly
	 * @throws Exception if a named file does not exist or the arguments are invalid
	 */
	private boolean parseArgs(final String[] ss) throws Exception {
		boolean isValid = true;
		boolean isS = false; 
		boolean isP = false;
		boolean isR = false;
		boolean isMODEL = false;
		String  arg;
		// In this option string a letter followed by a colon takes an argument, while P, S and R
		// are bare flags.
		GetOpt  go = new GetOpt(ss, "a:p:q:f:t:r:n:d:i:PSR");
		int     c;

		while ((c = go.getNextOption()) != -1) {
			switch (c) {
			case 'a': // CommProfile Path
				arg = go.getOptionArg();
				// A null argument is stored as "", so the field becomes non-null and the option
				// counts as supplied in the missing-option check.
				commProfilePath = (arg != null) ? arg : "";
				break;
			case 'p': // profile name
				arg = go.getOptionArg();
				profileName = (arg != null) ? arg : "";
				break;
			case 'q': // queue name
				arg = go.getOptionArg();
				queueName = (arg != null) ? arg : "";
				break;
			case 'f': // input filename
				arg = go.getOptionArg();
				inputFileName = (arg != null) ? arg : "";
				break;
			case 't': // text string
				arg = go.getOptionArg();
				textString = (arg != null) ? arg : "";
				break;
			case 'S': // MQSTR format
				isS = true;
				mqmdFormat = MQConstants.MQFMT_STRING;
				break;
			case 'P': // RFH format
				isP = true;
				mqmdFormat = MQConstants.MQFMT_RF_HEADER;
				break;
			case 'R': // RFH2 format
				isR = true;
				mqmdFormat = MQConstants.MQFMT_RF_HEADER_2;
				break;
			case 'i': // MQMD INI Filename
				isMODEL = true;
				arg = go.getOptionArg();
				mqmdIniFileName = (arg != null) ? arg : "";
				break;
			case 'n': // Messages to put
				arg = go.getOptionArg();
				try {
					// For example, -n abc throws NumberFormatException and marks the arguments
					// invalid; maxMessages stays 0, so the later range check logs a second error
					// for -n.
					maxMessages = Integer.parseInt((arg != null) ? arg : "");
				} catch (NumberFormatException e1) {
					isValid = false;
					logger.error(appName + " : " + messages.getString("popup.invalidnumber") + " : -n " + ((arg != null) ? arg : ""));
				}
				break;
			case 'd': // Delay between puts
				arg = go.getOptionArg();
				try {
					delayBetweenPuts = Integer.parseInt((arg != null) ? arg : "");
					// Rejects -d 0 and negative values, while omitting -d leaves the delay at 0
					// without an error.
					if (delayBetweenPuts < 1) {
						isValid = false;
						logger.error(appName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((arg != null) ? arg : ""));
					}
				} catch (NumberFormatException e1) {
					isValid = false;
					logger.error(appName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((arg != null) ? arg : ""));
				}
				break;
			case 'r': // RFH2 Usr folder
				arg = go.getOptionArg();
				usrFolder = (arg != null) ? arg : "";
				break;
			// Usage can be printed here and again by the constructor's catch; the usagePending flag
			// keeps it to one copy.
			case '?':
				isValid = false;
				printUsage();
				break;
			default:
				isValid = false;
				logger.error(appName + " : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
				break;
			}
		}

		// The settings fallback applies only when -a was not given at all; -a with an empty value
		// keeps "" and skips this.
		if (commProfilePath == null) // try getting it from the settings
		{
			String s = settings.getCommProfileFile();
			if (!"".equals(s) && s != null) {
				commProfilePath = s;
			}
		}
				
		// All four conditions make the arguments invalid, but only the first missing option in the
		// order -a, -p, -q, then -f/-t is logged.
		if (commProfilePath == null || profileName == null || queueName == null
				|| (inputFileName == null && textString == null)) {
			isValid = false;
			if (commProfilePath == null) {
				logger.error(appName + " : " + "'-a' " + messages.getString("lbl.missingoption"));				
			} else if (profileName == null) {
				logger.error(appName + " : " + "'-p' " + messages.getString("lbl.missingoption"));				
			} else if (queueName == null) {
				logger.error(appName + " : " + "'-q' " + messages.getString("lbl.missingoption"));				
			} else if (inputFileName == null && textString == null) {
				logger.error(appName + " : " + "'-f' or '-t' " + messages.getString("lbl.missingoption"));				
			}
		}
		
		// The -i file is checked even when earlier validation failed, and a missing file throws at
		// once, before the remaining checks are logged.
		if (mqmdIniFileName != null) {
			File modelfile = new File(mqmdIniFileName);
			if (!modelfile.exists()) {
				logger.error(appName + " : " + mqmdIniFileName + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
		}
		
		// check for mutually exclusive options
		if ((isS && isP) || (isS && isR) || (isS && isMODEL) || (isP && isR) || (isP && isMODEL) || (isR && isMODEL)) {
			// Any two of -S, -P, -R and -i land here; for example, -S -R sets both isS and isR.
			isValid = false;
			logger.error(appName + " : '-i', '-S', '-P', '-R' " + messages.getString("lbl.mutuallyexclusive"));
		}

		if (maxMessages < 1) {
			isValid = false;
			logger.error(appName + " : " + messages.getString("popup.invalidnumber") + " : -n " + maxMessages);
		}

		// check for usrfolder without an RFH or RFH2 format
		if (usrFolder != null && !(MQConstants.MQFMT_RF_HEADER.equals(mqmdFormat) || 
				                   MQConstants.MQFMT_RF_HEADER_2.equals(mqmdFormat)) ) {
			// -r is accepted only with -P or -R; with -i or -S the format is not an RFH type, so
			// -r is rejected.
			isValid = false;
			logger.error(appName + " : " + messages.getString("lbl.invalidusrfolderoption"));
		}
		
		// The method returns true or throws, so the boolean result never reports a failure.
		if (isValid) {
			// The profile path is checked only after all other rules pass, and a missing file
			// throws a plain Exception.
			File userFile = new File(commProfilePath);
			if (!userFile.exists()) {
				logger.error(appName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			
			logger.info(appName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
			logger.info("     " + StringUtil.pad(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
			// A null input file or text string is logged as a single space.
			logger.info("     " + StringUtil.pad(messages.getString("lbl.inputfilename"), " ", 20) + "=" + ((inputFileName == null) ? " " : inputFileName));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.textstring"), " ", 20) + "=" + ((textString == null) ? " " : textString));
			// With an MQMD ini file the format and usr folder are not logged, because that file
			// supplies the header instead.
			if (mqmdIniFileName != null) {
				logger.info("     " + StringUtil.pad(messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + mqmdIniFileName);
			} else {
				logger.info("     " + StringUtil.pad(messages.getString("lbl.mqmdformat"), " ", 20) + "=" + mqmdFormat);
				logger.info("     " + StringUtil.pad(messages.getString("pane.usrfolder"), " ", 20) + "=" + ((usrFolder == null) ? " " : usrFolder));
			}
			logger.info("     " + StringUtil.pad(messages.getString("lbl.maxnumbermessagestoput"), " ", 20) + "=" + maxMessages);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.delaybetweenputs"), " ", 20) + "=" + delayBetweenPuts);
		} else {
			throw new IllegalArgumentException();
		}
		return isValid;
	}
	
	/**
	 * Main logic of the PutServer.
	 */
	public void run() {
		PutServer setup = this;
		
		// The result is ignored; checkLicense exits the process on every failing path, so reaching
		// the next line means a license or an active trial.
		setup.checkLicense(settings);

        CommProfileStore pStore = new CommProfileStore();
        // Loads from the path that parseArgs confirmed exists.
        pStore.load(commProfilePath);

        CommProfile profile = pStore.getProfile(profileName);
        // A null profile means the store holds no profile with the -p name; nothing is put in that
        // case.
        if (profile != null) {
        	GetOptions options = new GetOptions();
        	options.setQueueName(queueName);
        	// Passed to GetOptions unchanged.
        	options.setOptions(2048);
        	
        	MessageWriter writer = new MessageWriter(profile, options, 
        			                                 inputFileName, mqmdIniFileName, maxMessages, 
        			                                 delayBetweenPuts, textString, mqmdFormat, usrFolder, appName);
			// Blocks until the writer has finished; the counts read below come from this call.
			writer.putMessages();
			// The restored message is logged only for file input and only when at least one
			// message was written.
			if (inputFileName != null && writer.getMessagesWritten() > 0) {
				logger.info(appName + " : " + inputFileName + " " +  messages.getString("lbl.veqfilerestored"));
			}
        	// Integer division truncates, so 250 messages written over 4 elapsed-time units gives
        	// 62.
        	int mps = (writer.getMessagesWritten() / writer.getElapsedTime());
			logger.info(appName + " : " + messages.getString("lbl.messagespersecond") + " " + mps);
			logger.info(appName + " : " + messages.getString("lbl.totalmessageswritten") + " " + writer.getMessagesWritten());
			logger.info(appName + " : " + messages.getString("lbl.elapsedtime") + " " + writer.getElapsedTime());
        } else {
            logger.error(appName + " : " + messages.getString("popup.uniquecommprofile"));
        }

		// Logged on both the found and not-found profile paths.
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
		
	/**
	 * Check and validate the license, falling back to the time trial.
	 * @param settings the settings holding the license details
	 * 
	 * @return true if a valid license is registered, otherwise false
	 */
	private boolean checkLicense(PropertiesIni settings) {
		// Stays false on every path except the early return for a 'G' key.
		boolean rc = false;
		LicenseChecker lic = new LicenseChecker();
		
		// A registered license is checked only when both the queue manager name and the default
		// queue in the settings are non-empty; otherwise control drops to the trial check.
		if (!"".equals(settings.getQueueManagerName()) && ! "".equals(settings.getDefaultQueue())) {
			char key = lic.validateLicense("MQBT",
			                                      settings.getQueueManagerName(),
			                                      settings.getDefaultQueue(),
			                                      LicenseKeys.getKey(),
			                                      SystemInfo.getSystemId());
			// 'G' returns true; 'X' logs an expired license; any other character logs an invalid
			// license. Both failure cases exit with status 0.
			if ('G' == key) {
				return true;
			} else if ('X' == key) {
				logger.error(appName + " : " + messages.getString("popup.expiredlicense"));
				rc = false;
				logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
				System.exit(0);
			} else {
				logger.error(appName + " : " + messages.getString("popup.invalidlicense"));
				rc = false;
				logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
				System.exit(0);
			}
		} 
		// A true result lets the run continue with a warning; false ends the process with status
		// 0.
		if (lic.checkTrial("MQBT", 
				                          LicenseKeys.getKey(), 
				                          SystemInfo.getSystemId(), MQBT.class)) {
			rc = false;
			// Remaining days are 30 minus days used, so 12 days used shows 18 remaining.
			logger.warn(appName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
					           messages.getString("popup.timetrialremaining1") + " " + (30 - lic.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
		} else {
			rc = false;
			logger.error(appName + " : " + messages.getString("popup.timetrialended"));
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(0);
		}
		return rc;
	}

	/**
	 * Load the internationalization bundle.
	 * 
	 * @param locale the locale to use
	 */
	private void loadBundle(Locale locale) {
		final String bundleName = "com.calvovia.mqbt.lang/Lang";
		
        // ResourceBundle picks the variant for the given locale and falls back to the base bundle.
        messages = ResourceBundle.getBundle(bundleName, locale);
	}

	/**
     * Display command line arguments.
     */
    private void printUsage() {
    	// Only the first call prints, and the flag is cleared even if nothing was printed, so the
    	// usage text appears at most once per run.
    	if (usagePending) {
            String jar = "mqbt";
            // Each label is trimmed and its spaces become underscores so it appears as one
            // placeholder token; for example, a label "Queue Name " becomes "Queue_Name".
            String a = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
            String p = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
            String q = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");
            String n = StringUtil.replace(messages.getString("lbl.maxnumbermessagestoput").trim(), " ", "_");
            String f = StringUtil.replace(messages.getString("lbl.inputfilename").trim(), " ", "_");
            String t = StringUtil.replace(messages.getString("lbl.textstring").trim(), " ", "_");
            String r = StringUtil.replace(messages.getString("pane.usrfolder").trim(), " ", "_");
            String d = StringUtil.replace(messages.getString("lbl.delaybetweenputs").trim(), " ", "_");
            String i = StringUtil.replace(messages.getString("lbl.mqmdinifilename").trim(), " ", "_");

            // The one-line synopsis goes to the log at error level and is also printed to standard
            // error, followed by the grouped help text.
            logger.error(appName + " : " + messages.getString("lbl.usage").trim() + ": " + 
            	jar + " " + appName + " [-a " + a + "] -p " + p + " -q " + q + " -n " + n + " {-f " + f + " -t " + t + "} [-i " + i + "] [-S] [-P] [-R] [-r " + r + "] [-d " + d + "]");
            System.err.println();   
            System.err.println(messages.getString("lbl.usage").trim() + ": " + jar + " " + appName + " [-a " + a + "] -p " + p + " -q " + q + " -n " + n + " {-f " + f + " -t " + t + "} [-i " + i + "] [-S] [-P] [-R] [-r " + r + "] [-d " + d + "]");
            System.err.println();        
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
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
    	usagePending = false;
    }
}
