/*
 * Parses the ClearQByString command line, validates it, then deletes queue messages chosen by a
 * text match. The constructor loads the language bundle and this command's settings, then runs
 * parseArguments; any parse failure prints usage once and exits with status 1. The caller must
 * then call run. run checks the license, which may exit with status 0, and loads the communication
 * profile file. It finds the named profile, builds GetOptions for the queue and runs
 * DeleteByStringTask, then logs the deleted count. All parsed values sit in instance fields that
 * run reads.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.DeleteByStringTask;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class ClearQByStringCommand {
	/**
	 * Prefixes every log line and is the key handed to PropertiesIni.
	 */
	public final String          commandName      = "ClearQByString";
	private String 		      	 commProfilePath  = null;
	private String 		      	 profileName      = null;
    private String 		      	 queueName        = null;
    /**
     * Set by -C and passed to GetOptions.setConvert in run.
     */
    private boolean              convertOnGet     = false;
    /**
     * Stays null unless -t is given, and the required-option check rejects null.
     */
    private String               textString       = null;
    private int                  startPosition    = 1;
    /**
     * 0 is kept when -c is absent and is logged as "*"; an explicit -c must be at least 1.
     */
    private int                  messageCount     = 0;
    /**
     * Starts true, is cleared by -I and is passed as is to DeleteByStringTask.
     */
    private boolean              caseInsensitive  = true;
    private boolean              deleteNotMatching = true;
    private PropertiesIni        profileSettings;
    /**
     * Lets printUsage write the usage text at most once, even when both the '?' case and the
     * constructor's catch call it.
     */
    private boolean              usagePending     = true;
	private Logger               logger           = Logger.getLogger(MQBT.class);
	private ResourceBundle       bundle;

	public ClearQByStringCommand(String[] args) {
		// Loaded first, because the startup log, parseArguments and printUsage all read messages
		// from the bundle.
		loadBundle(Locale.getDefault());
		profileSettings = new PropertiesIni(commandName);
		StartupLogger.logStartup(commandName, logger, bundle);
		try {
			// Both the IllegalArgumentException for collected errors and the Exception for a
			// missing profile file are caught here; the boolean result is unused.
			parseArguments(args);
		} catch (Exception e) {
			printUsage();
			logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	private boolean parseArguments(String[] args) throws Exception {
		boolean 		rc = true;
		
		// setup short options 
		GetOpt opt = new GetOpt(args, "a:p:q:t:s:c:XIC"); 
		int optChar;

		// read in all passed CLI arguments
		while ((optChar = opt.getNextOption()) != -1) {
			// A bad option does not stop the loop: it clears rc and logs, so every problem is
			// reported in one run.
			switch (optChar) {
				case 'a':
					String commProfileFile = opt.getOptionArg();
					if (commProfileFile == null) {
						commProfileFile = "";
					}
					commProfilePath = commProfileFile;
					break;
					
				case 'C':
					convertOnGet = true;
					break;

				case 'p':
					String profileNameOption = opt.getOptionArg();
					if (profileNameOption == null) {
						profileNameOption = "";
					}
					profileName = profileNameOption;
					break;

				case 'q':
					String queueNameOption = opt.getOptionArg();
					if (queueNameOption == null) {
						queueNameOption = "";
					}
					queueName = queueNameOption;
					break;
					
				case 't':
					// A null argument becomes "", which is still non-null and so passes the
					// required -t check.
					String textStringOption = opt.getOptionArg();
					if (textStringOption == null) {
						textStringOption = "";
					}
					textString = textStringOption;
					break;
					
				case 's':
					String startPosOption = opt.getOptionArg();
					if (startPosOption == null) {
						startPosOption = "";
					}
					// Non-numeric values and values below 1 give the same message; for example "-s
					// 0" fails the < 1 test, while "-s x" fails in parseInt.
					try {
						startPosition = Integer.parseInt(startPosOption);
						if (startPosition < 1) {
							rc = false;
							logger.error(commandName + " : " + bundle.getString("popup.invalidnumber") + " : -s " + startPosOption);
						}
					} catch (NumberFormatException e) {
						rc = false;
						logger.error(commandName + " : " + bundle.getString("popup.invalidnumber") + " : -s " + startPosOption);
					}
					break;
					
				case 'c':
					String stopAfterOption = opt.getOptionArg();
					if (stopAfterOption == null) {
						stopAfterOption = "";
					}
					try {
						messageCount = Integer.parseInt(stopAfterOption);
						if (messageCount < 1) {
							rc = false;
							logger.error(commandName + " : " + bundle.getString("popup.invalidnumber") + " : -c " + stopAfterOption);
						}
					} catch (NumberFormatException e) {
						rc = false;
						logger.error(commandName + " : " + bundle.getString("popup.invalidnumber") + " : -c " + stopAfterOption);
					}
					break;
					
				case 'I':
					caseInsensitive = false;
					break;

				case 'X':
					deleteNotMatching = false;
					break;

				// GetOpt returns '?' for an unrecognised option; usage is printed now, and
				// usagePending blocks the constructor's second print.
				case '?':
					rc = false;
					printUsage();
					break;

				default:
					rc = false;
					logger.error(commandName + " : \'-" + (char)optChar + " " + bundle.getString("lbl.unknownoptions"));
					break;
			}
		}
		
		// The stored default path is used only when -a was absent and the stored value is not
		// empty.
		if (commProfilePath == null) {
			String defaultCommProfile = profileSettings.getCommProfileFile();
			if ("".equals(defaultCommProfile) == false && defaultCommProfile != null) {
				commProfilePath = defaultCommProfile;
			}
		}

		// The else-if chain logs only the first missing option, checked in the order -a, -p, -q,
		// -t.
		if (commProfilePath == null || profileName == null || queueName == null || textString == null) {
			rc = false;
			if (commProfilePath == null) {
				logger.error(commandName + " : \'-a\' "+ bundle.getString("lbl.missingoption"));
			} else if (profileName == null) {
				logger.error(commandName + " : \'-p\' "+ bundle.getString("lbl.missingoption"));
			} else if (queueName == null){
				logger.error(commandName + " : \'-q\' "+ bundle.getString("lbl.missingoption"));
			} else if (textString == null) {
				logger.error(commandName + " : \'-t\' "+ bundle.getString("lbl.missingoption"));
			}
		}

		// The profile file is checked for existence only after all other validation passed; if it
		// is missing, a plain Exception is thrown.
		if (rc) {
			File f = new File(commProfilePath);
			if (f.exists() == false) {
				logger.error(commandName + " : " + commProfilePath + " " + bundle.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			
			logger.info(commandName + " : " + bundle.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.profilename"), " ", 20) + "=" + profileName); 
			logger.info("     " + StringUtil.padRight(bundle.getString("dialog.qname"), " ", 20) + "=" + queueName); 
			logger.info("     " + StringUtil.padRight(bundle.getString("cb.convertonget"), " ", 20) + "=" + convertOnGet); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.textstring"), " ", 20) + "=" + textString); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.startposition"), " ", 20) + "=" + startPosition); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.messagecount"), " ", 20) + "=" + (messageCount == 0 ? "*" : messageCount + "")); 
			logger.info("     " + StringUtil.padRight(bundle.getString("dialog.findcasesensitive"), " ", 20) + "=" + caseInsensitive); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.deletemsgmatching"), " ", 20) + "=" + deleteNotMatching); 
		} else {
			throw new IllegalArgumentException();
		}
		
		return rc;
	}

	public void run() {
		// Any license outcome other than a full license or an active trial exits inside
		// checkLicense, so the code below runs only when licensed.
		checkLicense(profileSettings);
		
		CommProfileStore cps = new CommProfileStore();
		cps.load(commProfilePath);

		CommProfile cp = cps.getProfile(profileName);
		// A null profile means the name was not in the loaded file; the ended line is still
		// logged.
		if (cp == null) {
			logger.error(commandName + " : " + bundle.getString("popup.uniquecommprofile"));
		} else {
			// Gets use the queue name, a fixed options value of 2048, the -C conversion flag and
			// browse turned off.
			GetOptions go = new GetOptions();
			go.setQueueName(queueName);
			go.setOptions(2048);
			go.setConvert(convertOnGet);
			go.setBrowse(false);
			
			// The start position and count follow the flags in this constructor; getCount
			// afterwards gives the number of messages deleted.
			DeleteByStringTask dbs = new DeleteByStringTask(cp, go, textString, caseInsensitive, deleteNotMatching, startPosition, messageCount, commandName);
			dbs.process();

			logger.info(commandName + " : " + bundle.getString("lbl.totalmessagesdelete") + " " + dbs.getCount());
		}		
		
		logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
	}

	/**
	 * Check the license
	 * @return boolean - true when a valid full license is found
	 */
	private boolean checkLicense(PropertiesIni settings) {
		boolean isValid = false;
		int days = 0;
		// Check for a real license - valid (G) or expired (X)
		LicenseChecker lc = new LicenseChecker();
		
		// The full-license check needs both a queue manager name and a default queue in the
		// settings; otherwise only the trial is checked.
		if ("".equals(settings.getQueueManagerName()) == false && "".equals(settings.getDefaultQueue()) == false){
			char licenseType = lc.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());		
			// 'G' is valid; 'X' logs the expired message and any other code logs the invalid one,
			// and both of those exit with status 0.
			if ('G' == licenseType) {
				isValid = true;
			} else {
				if ('X' == licenseType) {
					logger.error(commandName + " : " + bundle.getString("popup.expiredlicense"));
				} else {
					logger.error(commandName + " : " + bundle.getString("popup.invalidlicense"));
				}
				
				isValid = false;
				logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
				System.exit(0);		
			}
		}
		if (isValid == false) {
			// check for a time trial license
			if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
				logger.warn(commandName + " : " + bundle.getString("popup.unregisteredtitle") + " - "
					 + bundle.getString("popup.timetrialremaining1") + " " 
					 + (30 - lc.getTrialDaysUsed()) + " "
					 + bundle.getString("popup.timetrialremaining2"));
			} else {		
				logger.error(commandName + " : " + bundle.getString("popup.timetrialended"));
				isValid = false;
				logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
				System.exit(0);		
			}
		}
		
		return isValid;
	}
	
	/**
	 * Load a language bundle
	 *  
	 * @param aLocale - what locale to load
	 */
	private void loadBundle(Locale aLocale) {
		bundle = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", aLocale);
	}
	
	/**
	 * Print the command line usage to STDERR
	 */
	private void printUsage() {
		if (usagePending) {
			String app = "mqbt";
			
			// Labels are trimmed and their spaces turned into underscores to make one-word
			// placeholders, such as "Start Position" becoming "Start_Position".
			String commprofileOpt = StringUtil.replaceAll(bundle.getString("lbl.commprofile").trim(), " ", "_");
			String commprofilenameOpt = StringUtil.replaceAll(bundle.getString("lbl.profilename").trim(), " ", "_");
			String qnameOpt = StringUtil.replaceAll(bundle.getString("dialog.qname").trim(), " ", "_");
			String textOpt = StringUtil.replaceAll(bundle.getString("lbl.textstring").trim(), " ", "_");
			String startOpt = StringUtil.replaceAll(bundle.getString("lbl.startposition").trim(), " ", "_");
			String countOpt = StringUtil.replaceAll(bundle.getString("lbl.messagecount").trim(), " ", "_");

			// The same usage line is logged and then printed to standard error.
			logger.error(commandName + " : " + bundle.getString("lbl.usage").trim() + ": " + app + " " + commandName + " [-a " + commprofileOpt + "] -p " + commprofilenameOpt + " -q " + qnameOpt + " -t " + textOpt + " [-s " + startOpt + "] [-c " + countOpt + "] [-X] [-I]");
			
			System.err.println();
			System.err.println(bundle.getString("lbl.usage").trim() + ": " + app + " " + commandName + " [-a " + commprofileOpt + "] -p " + commprofilenameOpt + " -q " + qnameOpt + " -t " + textOpt + " [-s " + startOpt + "] [-c " + countOpt + "] [-X] [-I]");
			
			System.err.println();			
			System.err.println(bundle.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + bundle.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + bundle.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + bundle.getString("lbl.longhelp.qname"));
			System.err.println(" -t  " + bundle.getString("lbl.longhelp.searchtextstring"));
			
			System.err.println();
			System.err.println(bundle.getString("lbl.optionalparameters").trim() + ": ");
			System.err.println(" -s  " + bundle.getString("lbl.longhelp.startpos"));
			System.err.println(" -c  " + bundle.getString("lbl.longhelp.msgcount"));
			System.err.println(" -I  " + bundle.getString("lbl.longhelp.caseinsensitivesearch"));
			System.err.println(" -X  " + bundle.getString("lbl.longhelp.deletenotmatchingstring"));
			System.err.println();
		}
		
		// Cleared on every call, so only the first call prints.
		usagePending = false;
	}
}
