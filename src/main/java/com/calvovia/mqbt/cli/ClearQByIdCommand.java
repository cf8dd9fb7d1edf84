/*
 * Parses the ClearQByID command line, validates it, then deletes messages from a queue chosen by
 * message ID and/or correlation ID. The constructor loads the language bundle and this command's
 * settings, then runs parseArguments; any parse failure prints usage once and exits the JVM with
 * status 1. The caller must then call run. run checks the license, which may exit with status 0,
 * and loads the communication profile file. It then looks up the named profile, passes the parsed
 * fields to DeleteByIdTask and logs how many messages it deleted. All state lives in instance
 * fields that parsing fills in and run reads.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.DeleteByIdTask;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.header.HexIdHolder;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class ClearQByIdCommand {
	/**
	 * Prefixes every log line and is the key handed to PropertiesIni.
	 */
	public final String          commandName      = "ClearQByID";
	private String 		      	 commProfilePath  = null;
	private String 		      	 profileName      = null;
	private String 		      	 queueName        = null;
	/**
	 * Default of 1 is kept when -s is absent; parsing rejects anything below 1.
	 */
	private int                  startPosition    = 1;
	/**
	 * 0 is kept when -c is absent and is logged as "*"; an explicit -c must be at least 1.
	 */
	private int                  messageCount     = 0;
	/**
	 * Cleared by -X and passed unchanged to DeleteByIdTask.
	 */
	private boolean              deleteNotMatchingId = true;
	private HexIdHolder          idOptions;
	private PropertiesIni        profileSettings;
	/**
	 * Lets printUsage write the usage text at most once, even when both the '?' case and the
	 * constructor's catch call it.
	 */
	private boolean              usagePending     = true;
	private Logger               logger           = Logger.getLogger(MQBT.class);
	private ResourceBundle       bundle;
	
	public ClearQByIdCommand(String[] args) {
		// The bundle must be loaded first, because the startup log, parseArguments and printUsage
		// all read messages from it.
		loadBundle(Locale.getDefault());
		profileSettings = new PropertiesIni(commandName);
		StartupLogger.logStartup(commandName, logger, bundle);
		// parseArguments reports collected errors by throwing IllegalArgumentException and a
		// missing profile file by throwing Exception; both land here, and its boolean return is
		// not used.
		try {
			parseArguments(args);
		} catch (Exception e) {
			printUsage();
			logger.info(bundle.getString("mqbt.name") + " : " + bundle.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	private boolean parseArguments(String[] args) throws Exception {
		boolean 		rc = true;

		// A fresh holder for each parse; the -g and -z cases fill it, and the check after the loop
		// needs at least one of them set.
		idOptions = new HexIdHolder();
		
		// setup short options 
		GetOpt opt = new GetOpt(args, "a:p:q:s:c:g:z:X"); 
		int optChar;

		// read in all passed CLI arguments
		while ((optChar = opt.getNextOption()) != -1) {
			// A bad option does not stop the loop: each one clears rc and logs, so a single run
			// reports every problem before usage is printed.
			switch (optChar) {
				case 'a':
					String commProfileFile = opt.getOptionArg();
					if (commProfileFile == null) {
						commProfileFile = "";
					}
					commProfilePath = commProfileFile;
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
					
				case 'g':
					String msgIdOption = opt.getOptionArg();
					// Only the length is checked here, and it must be exactly 48 characters; a
					// 46-character value, for example, is rejected with the hexdigitlength message
					// and the ID stays unset.
					if (msgIdOption.length() != 48) {
						rc = false;
						logger.error(commandName + " : -g : " + MessageFormat.format(bundle.getString("lbl.hexdigitlength"), "48"));
					} else {
						idOptions.setMessageIdHex(msgIdOption);
					}
					break;
					
				case 'z':
					String crlIdOption = opt.getOptionArg();
					if (crlIdOption.length() != 48) {
						rc = false;
						logger.error(commandName + " : -z : " + MessageFormat.format(bundle.getString("lbl.hexdigitlength"), "48"));
					} else {
						idOptions.setCorrelationIdHex(crlIdOption);
					}
					break;
					
				case 's':
					String startPosOption = opt.getOptionArg();
					if (startPosOption == null) {
						startPosOption = "";
					}
					// Non-numeric values and values below 1 give the same message; for example "-s
					// 0" parses but fails the < 1 test, while "-s x" fails in parseInt.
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
					
				case 'X':
					deleteNotMatchingId = false;
					break;

				// GetOpt returns '?' for an unrecognised option; usage is printed now, and
				// usagePending stops a second print from the constructor.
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

		// The settings supply a default profile path only when -a was absent; an empty stored
		// value leaves the path null, so the missing-option error below fires.
		if (commProfilePath == null) {
			String defaultCommProfile = profileSettings.getCommProfileFile();
			if ("".equals(defaultCommProfile) == false && defaultCommProfile != null) {
				commProfilePath = defaultCommProfile;
			}
		}
		
		// The else-if chain reports only the first missing option, checked in the order -a, -p,
		// -q; the -g/-z check below is separate and can add a second message.
		if (commProfilePath == null || profileName == null || queueName == null) {
			rc = false;
			if (commProfilePath == null) {
				logger.error(commandName + " : \'-a\' "+ bundle.getString("lbl.missingoption"));
			} else if (profileName == null) {
				logger.error(commandName + " : \'-p\' "+ bundle.getString("lbl.missingoption"));
			} else if (queueName == null){
				logger.error(commandName + " : \'-q\' "+ bundle.getString("lbl.missingoption"));
			}
		}
		
		if (idOptions.isCorrelationIdSet() ==false && idOptions.isMessageIdSet() == false) {
			rc = false;
			logger.error(commandName + " : \'-g\' or \'-z\' "+ bundle.getString("lbl.missingoption"));
		}

		// The file-existence check runs only after every other check passed; a missing file throws
		// a plain Exception, which the constructor handles like any other parse failure.
		if (rc) {
			File f = new File(commProfilePath);
			if (f.exists() == false) {
				logger.error(commandName + " : " + commProfilePath + " " + bundle.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			
			logger.info(commandName + " : " + bundle.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.commprofile"), " ",           20)  + "=" + commProfilePath);
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.profilename"), " ",          20) + "=" + profileName); 
			logger.info("     " + StringUtil.padRight(bundle.getString("dialog.qname"), " ",             20) + "=" + queueName); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.startposition"), " ",        20) + "=" + startPosition); 
			logger.info("     " + StringUtil.padRight(bundle.getString("lbl.messagecount"), " ",         20) + "=" + (messageCount == 0 ? "*" : messageCount + "")); 
			if (idOptions.isCorrelationIdSet()) {
				logger.info("     " + StringUtil.padRight(bundle.getString("tp.correlid"), " ",          20) + "=" + idOptions.getCorrelationIdHex()); 
			}
			if (idOptions.isMessageIdSet()) {
				logger.info("     " + StringUtil.padRight(bundle.getString("tp.messageid"), " ",         20) + "=" + idOptions.getMessageIdHex()); 
			}
		} else {
			// Passes the collected errors to the constructor, which prints usage and exits.
			throw new IllegalArgumentException();
		}			
		return rc;
	}

	public void run() {
		// Any license result other than a full license or an active trial exits inside
		// checkLicense, so the code below runs only for a licensed or trial user.
		checkLicense(profileSettings);
		
		CommProfileStore cps = new CommProfileStore();
		cps.load(commProfilePath);

		CommProfile cp = cps.getProfile(profileName);
		// A null profile means the name was not found in the loaded file; the command logs that
		// and still writes the ended line.
		if (cp == null) {
			logger.error(commandName + " : " + bundle.getString("popup.uniquecommprofile"));
		} else {
			// The task receives the start position, count, IDs and -X flag exactly as parsed;
			// getCount afterwards gives the number of messages it deleted.
			DeleteByIdTask dbi = new DeleteByIdTask(cp, queueName, startPosition, messageCount, idOptions, deleteNotMatchingId, commandName);
			dbi.process();

			logger.info(commandName + " : " + bundle.getString("lbl.totalmessagesdelete") + " " + dbi.getCount());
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
		
		// The full-license check runs only when the settings hold both a queue manager name and a
		// default queue; if either is empty, control goes straight to the trial check.
		if ("".equals(settings.getQueueManagerName()) == false && "".equals(settings.getDefaultQueue()) == false){
			char licenseType = lc.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());		
			// 'G' counts as valid; 'X' logs the expired message and any other code logs the
			// invalid one, and both of those exit with status 0 without trying the trial.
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
			
			// Each label is trimmed and its spaces become underscores to form a one-word
			// placeholder; for example, "Queue Name" becomes "Queue_Name".
			String commprofileOpt = StringUtil.replaceAll(bundle.getString("lbl.commprofile").trim(), " ", "_");
			String commprofilenameOpt = StringUtil.replaceAll(bundle.getString("lbl.profilename").trim(), " ", "_");
			String qnameOpt = StringUtil.replaceAll(bundle.getString("dialog.qname").trim(), " ", "_");
			String msgIdOpt = StringUtil.replaceAll(bundle.getString("tp.messageid").trim(), " ", "_");
			String correlIdOpt = StringUtil.replaceAll(bundle.getString("tp.correlid").trim(), " ", "_");
			String startOpt = StringUtil.replaceAll(bundle.getString("lbl.startposition").trim(), " ", "_");
			String countOpt = StringUtil.replaceAll(bundle.getString("lbl.messagecount").trim(), " ", "_");

			// The same usage line goes both to the log and to standard error.
			logger.error(commandName + " : " + bundle.getString("lbl.usage").trim() + ": " + app + " " + commandName + " [-a " + commprofileOpt + "] -p " + commprofilenameOpt + " -q " + qnameOpt + " {[-g " + msgIdOpt + "] [-z " + correlIdOpt + "]} [-s " + startOpt + "] [-c " + countOpt + "]");

			System.err.println();
			System.err.println(bundle.getString("lbl.usage").trim() + ": " + app + " " + commandName + " [-a " + commprofileOpt + "] -p " + commprofilenameOpt + " -q " + qnameOpt +  " {[-g " + msgIdOpt + "] [-z " + correlIdOpt + "]} [-s " + startOpt + "] [-c " + countOpt + "]");

			System.err.println(bundle.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + bundle.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + bundle.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + bundle.getString("lbl.longhelp.qname"));
			
			System.err.println();
			System.err.println(bundle.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -g  " + bundle.getString("lbl.longhelp.msgid"));
			System.err.println(" -z  " + bundle.getString("lbl.longhelp.correlid"));
		
			System.err.println();
			System.err.println(bundle.getString("lbl.optionalparameters").trim() + ": ");
			System.err.println(" -s  " + bundle.getString("lbl.longhelp.startpos"));
			System.err.println(" -c  " + bundle.getString("lbl.longhelp.msgcount"));
			System.err.println(" -X  " + bundle.getString("lbl.longhelp.deletenotmatchingid"));
			System.err.println();
		}
		
		// Cleared on every call, so later calls print nothing.
		usagePending = false;
	}
}
