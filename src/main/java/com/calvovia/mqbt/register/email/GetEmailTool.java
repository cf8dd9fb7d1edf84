/*
 * Exports messages from a queue as output driven by an email ini file, run from the command line.
 * The constructor loads the message bundle and settings, then parseArgs fills the option fields.
 * Any parse failure surfaces as an exception, which prints usage and exits with status 1. run must
 * follow: checkLicense either lets it continue or exits. The named profile is then looked up in
 * the comm profile file and passed, with the queue name, ini files, format and folder, to
 * MessageExporter, and the count it wrote is logged.
 */
package com.calvovia.mqbt.register.email;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.backup.MessageExporter;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class GetEmailTool 
{
	public final String 	    programName   = "GetEmail";

	/**
	 * Option fields stay null until given, so null later means "not supplied"; an option given
	 * without an argument becomes an empty string instead.
	 */
	private String             commProfile;
	private String             profileName;
	private String             queueName;
	private String             emailIniFile;
	private String             mqmdFormat;       // MQSTR, MQRFH, MQRFH2 or 8 blanks
	private String             usrFolder;
	private String             mqmdIniFile; 
	private PropertiesIni      settings;
	
	private boolean            usagePending 		 = true;

	private Logger             logger            = Logger.getLogger(MQBT.class);
	private ResourceBundle     messages;
	
	public GetEmailTool(String args[])
	{
		// Eight blanks mean no format option was chosen; -S, -P and -R each overwrite it with
		// their own eight-character value.
		mqmdFormat = "        ";
		commProfile = null;
		profileName = null;
		queueName = null;
		emailIniFile = null;
		mqmdIniFile = null;
		usrFolder = null;
		loadBundle(Locale.getDefault());
		settings = new PropertiesIni(programName);
		StartupLogger.logStartup(programName, logger, messages);
		try
		{
			parseArgs(args);
		}
		catch(Exception ex)
		{
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	private boolean parseArgs(String args[]) throws Exception
	{
		boolean   rc = true;
		GetOpt		go;
		int      c;
		String   opt;
		boolean  s_specified = false;
		boolean  P_specified = false;
		boolean  R_specified = false;
		boolean  i_specified = false;

		//parse parameters
		go = new GetOpt(args,"a:p:q:e:t:r:i:PSR1");
		// Letters followed by ':' take an argument. Options with no case here, such as t and 1,
		// reach default, which sets rc false and logs them as unknown.
		while ((c=go.getNextOption()) != -1) 
		{
			switch (c) {
				case 'a':       // comm profile
		            opt = go.getOptionArg(); 
		            commProfile = (opt == null) ? "" : opt;
		            break;
				case 'p':       // profile name
		            opt = go.getOptionArg(); 
		            profileName = (opt == null) ? "" : opt;
		            break;
				case 'q':       // message queue name
		            opt = go.getOptionArg(); 
		            queueName = (opt == null) ? "" : opt;
		            break;
				case 'e':
		            opt = go.getOptionArg(); 
		            emailIniFile = (opt == null) ? "" : opt;
		            break;
				case 'r':
		            opt = go.getOptionArg(); 
		            usrFolder = (opt == null) ? "" : opt;
		            break;
				case 'i':       // mqmd ini filename
		            opt = go.getOptionArg(); 
		            mqmdIniFile = (opt == null) ? "" : opt;
		            i_specified = true;
		            break;
				// -S, -P and -R also set flags so conflicts can be checked after the loop. If
				// several are given, the last one's format stays in mqmdFormat, but the conflict
				// check still fails the parse.
				case 'S':       // include a MQSTR
					s_specified = true;
					mqmdFormat = "MQSTR   ";
					break;
				case 'P':       // use a MQRFH folder
					P_specified = true;
					mqmdFormat = "MQHRF   ";
					break;
				case 'R':       // use a MQRFH2 folder
					R_specified = true;
					mqmdFormat = "MQHRF2  ";
					break;
				case '?':
		            rc = false;
					printUsage();
					continue;
				default:
		            rc = false;
		            logger.error(programName + " : " + "'-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
		            continue;
			}
	   	}
		
		// See if the user entered a comm profile option or not
		if (commProfile == null)
		{
			// Without -a, the path comes from the settings. A null or empty setting leaves
			// commProfile null, so the missing-option check below fails.
			String value = settings.getCommProfileFile();
			if (! "".equals(value) && (value != null))
			{
				commProfile = value;
			}
		}

		// Only the first missing required option is logged, checked in the order -a, -p, -q, -e.
		if ((commProfile == null) || (profileName == null) || (queueName == null)|| (emailIniFile == null))
		{
			rc = false;
			if (commProfile == null)
			{
		        logger.error(programName + " : '-a' " + messages.getString("lbl.missingoption"));
			}
			else if (profileName == null)
			{
		        logger.error(programName + " : '-p' " + messages.getString("lbl.missingoption"));
			}
			else if (queueName == null)
			{
		        logger.error(programName + " : '-q' " + messages.getString("lbl.missingoption"));
			}
			else if (emailIniFile == null)
			{
		        logger.error(programName + " : '-e' " + messages.getString("lbl.missingoption"));
			}
		}

		File iniFile = null;
		// This runs even after a missing option. If -e was not given, emailIniFile is null and new
		// File throws NullPointerException, which the constructor handles like any other parse
		// failure.
		iniFile = new File(emailIniFile);
		if (iniFile.exists() == false)
		{
		    logger.error(programName + " : " + emailIniFile + " " + messages.getString("popup.findnofoundtitle"));
			throw new Exception();
		}

		if (mqmdIniFile != null) 
		{
			iniFile = new File(mqmdIniFile);
			if (iniFile.exists() == false)
			{
			    logger.error(programName + " : " + mqmdIniFile + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
		}
		
		// -i, -S, -P and -R are mutually exclusive, and any pair of them sets rc false.
		if ((s_specified && P_specified) ||
			(s_specified && R_specified) ||
			(s_specified && i_specified) ||
		    (P_specified && R_specified) ||
			(P_specified && i_specified) ||
			(R_specified && i_specified))
		{
			rc = false;
		    logger.error(programName + " : '-i', '-S', '-P', '-R' " + messages.getString("lbl.mutuallyexclusive"));
		}
		
		// -r is valid only with -P or -R, that is, only when mqmdFormat holds one of their two
		// values.
		if ((usrFolder != null) && 
			(! "MQHRF   ".equals(mqmdFormat)) &&
			(! "MQHRF2  ".equals(mqmdFormat)))
		{
			rc = false;
		    logger.error(programName + " : " + messages.getString("lbl.invalidusrfolderoption"));
		}
		
		// The comm profile file is checked only after all other checks pass. A false rc ends in
		// IllegalArgumentException, so this method never returns false.
		if (rc)
		{
			iniFile = new File(commProfile);
			if (iniFile.exists() == false)
			{
			    logger.error(programName + " : " + commProfile + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
		    logger.info(programName + " : " + messages.getString("lbl.usersuppliedparms"));
		    logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfile);
		    logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
			logger.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
		    logger.info("     " + StringUtil.padRight(messages.getString("lbl.emailinifilename"), " ", 20) + "=" + emailIniFile);
		    // With an mqmd ini file, the format and user folder are not echoed, since -i excludes
		    // -S, -P and -R and therefore -r.
		    if (mqmdIniFile != null)
		    {
			    logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + mqmdIniFile);
		    }
		    else
		    {
			    logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdformat"), " ", 20) + "=" + mqmdFormat);
			    logger.info("     " + StringUtil.padRight(messages.getString("pane.usrfolder"), " ", 20) + "=" + ((usrFolder == null) ? " " : usrFolder));
		    }
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return rc;
	}
	
	public void run() 
	{
		// checkLicense may exit the process, so nothing below runs for an invalid or expired
		// license or an ended trial.
		checkLicense(settings);

		CommProfileStore      commProfileStore = new CommProfileStore();

		commProfileStore.load(commProfile);

		// A null profile means the name is not in the loaded store, and then only an error is
		// logged.
		CommProfile cp = commProfileStore.getProfile(profileName);
		if (cp != null)
		{
			GetOptions options = new GetOptions();
			options.setQueueName(queueName);
			MessageExporter me;
			// mqmdIniFile and usrFolder may be null here, and mqmdFormat is eight blanks when no
			// format option was given.
			me = new MessageExporter(cp, options, emailIniFile, mqmdIniFile, mqmdFormat, usrFolder, programName);
			me.export();
		    logger.info(programName + " : " + messages.getString("lbl.totalmessageswritten") + " " + me.getTotalWritten());
		}
		else
		{
		    logger.error(programName + " : " + messages.getString("popup.uniquecommprofile"));
		}
		
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
	/**
	 *    Validates the license key, or the time trial when no key is set.
	 *    Exits the program if the license is invalid or expired, or the trial has ended.
	 *    Returns true only for a valid license key.
	 */
	private boolean checkLicense(PropertiesIni settings)
	{
		boolean rc = false;

		LicenseChecker lc = new LicenseChecker();
		
		// This path is taken only when both the license key and the access code settings are
		// non-empty. Any status other than 'G' logs a message and exits with status 0 rather than
		// falling through to the trial.
		if (!("".equals(settings.getQueueManagerName())) && !("".equals(settings.getDefaultQueue())))
		{
			char status = lc.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			if ('G' == status)
			{
				return true;
			}
			else if ('X' == status)
			{		
			    logger.error(programName + " : " + messages.getString("popup.expiredlicense"));
			}
			else
			{
				logger.error(programName + " : " + messages.getString("popup.invalidlicense"));							
			}
			rc = false;
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(0);
		}

		// Otherwise the trial decides. While it runs, the remaining days are logged as 30 minus
		// the days used, so 12 used shows 18; once it has ended, the program exits with status 0.
		if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
		{
			// Time Trial
			rc = false;
			logger.warn(programName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
					messages.getString("popup.timetrialremaining1") + " " + (30 - lc.getTrialDaysUsed()) + " "
					+ messages.getString("popup.timetrialremaining2"));
		}
		else
		{
			// Trial Expired
			rc = false;
			logger.error(programName + " : " + messages.getString("popup.timetrialended"));
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(0);
		}
		
		return rc;
	}
	
	private void loadBundle(Locale locale)
	{
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}
	
	private void printUsage()
	{
		// Each label has its spaces replaced by underscores so that a placeholder reads as one
		// token; for example, a label "Queue Name" becomes Queue_Name. The usage line goes to both
		// the log and stderr.
		if (usagePending) 
		{
			String command = "mqbt";
			String lblCommProfile = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
			String lblProfileName = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
			String lblQueueName = StringUtil.replaceAll(messages.getString("dialog.qname").trim(), " ", "_");
			String lblEmailIniFile = StringUtil.replaceAll(messages.getString("lbl.emailinifilename").trim(), " ", "_");
			String lblUsrFolder = StringUtil.replaceAll(messages.getString("pane.usrfolder").trim(), " ", "_");
			String lblMqmdIniFile = StringUtil.replaceAll(messages.getString("lbl.mqmdinifilename").trim(), " ", "_");
	        logger.error(programName + " : " + messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " " + "[-a " + lblCommProfile + "] " + "-p " + lblProfileName +  " -q " + lblQueueName + " -e " + lblEmailIniFile + " [-i " + lblMqmdIniFile + "] [-S] [-P] [-R] [-r " + lblUsrFolder + "]");

			// Send usage info to stderr
		    System.err.println();
	        System.err.println(messages.getString("lbl.usage").trim() + ": " + command + " " + programName + " " + "[-a " + lblCommProfile + "] " + "-p " + lblProfileName +  " -q " + lblQueueName + " -e " + lblEmailIniFile + " [-i " + lblMqmdIniFile + "] [-S] [-P] [-R] [-r " + lblUsrFolder + "]");
		    System.err.println();
		    // -a is listed under the required parameters but is bracketed on the usage line,
		    // because parseArgs accepts its absence when the settings supply a comm profile path.
		    System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
		    System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
		    System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
		    System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
		    System.err.println(" -e  " + messages.getString("lbl.longhelp.emailinifilename"));
		    System.err.println();
		    System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
		    System.err.println(" -i  " + messages.getString("lbl.longhelp.mqmdinifilename"));
		    System.err.println(" -S  " + messages.getString("lbl.longhelp.formatmqstr"));
		    System.err.println(" -P  " + messages.getString("lbl.longhelp.formatmqrfh"));
		    System.err.println(" -R  " + messages.getString("lbl.longhelp.formatmqrfh2"));
		    System.err.println(" -r  " + messages.getString("lbl.longhelp.rfh2usrfolder"));
		    System.err.println();
		}
		usagePending = false;
	}
}
