/*
 * Implements the Restore command-line request. The constructor loads the locale's message bundle
 * and the settings, then parses -a, -p, -q and -f into fields; any parse failure prints usage and
 * ends the process with status 1. After construction, restore() checks the license, loads the
 * communication profiles from the chosen file and looks up the named profile. It then hands the
 * profile, the queue name and the input file to a RestoreWorker, which writes the file's messages
 * to the queue. Every method reads the shared message bundle, so it has to be loaded before
 * anything else runs.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.RestoreWorker;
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

public class RestoreCommand 
{
	/**
	 * Prefixes every log line, appears in the usage text and is passed on to the worker.
	 */
	public final String commandName = "Restore";
	private String commProfilePath = null;
	private String profileName = null;
	private String queueName = null;
	private String inputFile = null;
	private PropertiesIni settings = null;
	/**
	 * Cleared by the first printUsage call, so the usage text is shown at most once per instance.
	 * For example, a '?' option prints it during parsing, and the constructor's catch then calls
	 * printUsage again without repeating it.
	 */
	private boolean usagePending = true;
	private Logger logger = Logger.getLogger(MQBT.class);
	private ResourceBundle messages = null;

	//--------------------------------------------------------------------------
	//	Constructors
	//--------------------------------------------------------------------------
	public RestoreCommand(String[] args)
	{
		Locale locale = Locale.getDefault();
		// Must run first: logStartup, every parse error and the usage text all read from the
		// bundle.
		this.loadMessages(locale);
		
		// The settings supply the fallback profile file path and the queue manager and queue names
		// that checkLicense reads.
		this.settings = new PropertiesIni(commandName);
		StartupLogger.logStartup(commandName, logger, messages);		
		
		try 
		{
			this.parseArguments(args);
		} 
		catch (Exception e1) 
		{
			// Reached both for the IllegalArgumentException thrown on bad or missing options and
			// for the plain Exception thrown when the profile file does not exist.
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	//--------------------------------------------------------------------------
	//	parseArguments
	//--------------------------------------------------------------------------
	/**
	 * This is what does the work of parsing the command line arguments 
	 * of the Restore request.
	 * 
	 * @param args the command line arguments
	 * 
	 * @return <strong>true</strong> if the parsing of the arguments was 
	 * successful; otherwise an exception is thrown.
	 */
	private boolean parseArguments(String [] args) throws Exception
	{
		boolean argsOK = true;
		String ofs = null;
		
		// Each option letter is followed by a colon, so each one expects a value.
		GetOpt go = new GetOpt(args, "a:p:q:f:");
		
		int ch;
		
		while ((ch = go.getNextOption()) != -1) 
		{
			switch (ch) 
			{
				case '?':	//	help
					argsOK = false;
					printUsage();
					break;
				case 'a':	//	path to comm profile file
					ofs = go.getOptionArg();
					// A value of null is stored as an empty string rather than null. The option
					// then counts as supplied, and for -a this also skips the settings fallback
					// below.
					this.commProfilePath = ofs != null ? ofs : "";
					break;
				case 'p':	//	profile name
					ofs = go.getOptionArg();
					this.profileName = ofs != null ? ofs : "";
					break;
				case 'q':	//	queue name
					ofs = go.getOptionArg();
					this.queueName = ofs != null ? ofs : "";
					break;
				case 'f':	//	input file name
					ofs = go.getOptionArg();
					this.inputFile = ofs != null ? ofs : "";
					break;
					
				// Any letter not listed in the switch marks the arguments as bad, but parsing
				// continues so the remaining options are still examined.
				default:
					argsOK = false;
					logger.error(commandName + " : '-" + (char)ch + " " + messages.getString("lbl.unknownoptions"));
					break;
			}
		}

		// The path from the settings is used only when -a was not given at all; an empty or null
		// settings value leaves the path null, so the missing-option error follows.
		if (this.commProfilePath == null)
		{
			String iniPath = this.settings.getCommProfileFile();
			if ("".equals(iniPath) || iniPath == null)
			{
				//	do nothing
			}
			else
			{
				this.commProfilePath = iniPath;	
			}
		}
		
		// Only the first missing option is logged, checked in the order -a, -p, -q, -f.
		if (this.commProfilePath == null ||
				this.profileName == null ||			
				this.queueName == null || 				
				this.inputFile == null)
		{
			argsOK = false;
			if (this.commProfilePath == null) 
			{
				logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
			}
			else if (this.profileName == null) 
			{
				logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
			}
			else if (this.queueName == null) 
			{
				logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
			}
			else if (this.inputFile == null) 
			{
				logger.error(commandName + " : '-f' " + messages.getString("lbl.missingoption"));
			}			
		}
		
		// The extension check ignores case: "Backup.VEQ" passes as ".veq", while "data.txt" is
		// rejected.
		String lc = this.inputFile.toLowerCase();
		if (lc.endsWith(".veq") || lc.endsWith(".mqsdb"))
		{
			// do nothing
		}
		else
		{
			argsOK = false;
			logger.error(commandName + " : '-f' " + messages.getString("lbl.invalidfileextension"));			
		}		
						
		// The file's existence is checked only after every other rule has passed.
		if (argsOK == true) 
		{
			File commProfFileObj = new File(this.commProfilePath);   		
	   		if(!commProfFileObj.exists())
	   		{
				logger.error(commandName + " : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();
	   		}
			logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);			
			logger.info("     " + StringUtil.pad(messages.getString("dialog.qname"), " ", 20) + "=" + this.queueName);	
			logger.info("     " + StringUtil.pad(messages.getString("lbl.inputfilename"), " ", 20) + "=" + this.inputFile);
		}
		else
		{
			// The caller does not look at the return value; any failure reaches the constructor's
			// catch as an exception.
			throw new IllegalArgumentException();			
		}			
		
		return argsOK;
	}

	//--------------------------------------------------------------------------
	//	restore
	//--------------------------------------------------------------------------
	/**
	 * Restores the messages of the input file to the queue.
	 */
	public void restore()
	{
		// checkLicense either returns or ends the process. Its result is ignored here, so licensed
		// runs and trial runs continue the same way.
		this.checkLicense(this.settings);
			
		CommProfileStore pStore = new CommProfileStore();
		pStore.load(this.commProfilePath);
		// Returns null when the loaded file has no profile with this name, which leads to the
		// error branch below.
		CommProfile profile = pStore.getProfile(this.profileName);
		if (profile != null)
		{
	        GetOptions getMQMDOptions = new GetOptions();
	        getMQMDOptions.setQueueName(this.queueName);
	        getMQMDOptions.setOptions(2048);
	        
	        RestoreWorker rw = new RestoreWorker(profile, getMQMDOptions, this.inputFile, commandName);
	        rw.writeMessages();
	        // The "restored" message appears only when at least one message was written; the total
	        // is logged even when it is zero.
	        if (rw.getMessagesWritten() > 0)
	        {
	        	logger.info(commandName + " : " + this.inputFile + " " + messages.getString("lbl.veqfilerestored"));
	        }
	        logger.info(commandName + " : " + messages.getString("lbl.totalmessageswritten") + " " + rw.getMessagesWritten());
		}
		else
		{
			logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}
        // Logged on both branches, so every run that gets this far ends with the same closing
        // line.
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));        
	}

	//--------------------------------------------------------------------------
	//	checkLicense
	//--------------------------------------------------------------------------
	/** 
	 * used to ensure that a valid license key is present. If the application 
	 * is in trial mode, a warning with the remaining trial days is logged.
	 * The application exits when the license is invalid or expired or the 
	 * trial is over.
	 * 
	 * @return <strong>true</strong> if licensed <br>
	 * <strong>false</strong> if running in trial mode
	 */
	private boolean checkLicense(PropertiesIni settings)
	{
		String messageText = "";
		int rc = 0;
		LicenseChecker check = new LicenseChecker();
		
		// When either the queue manager name or the default queue is empty, the node license check
		// is skipped and only the trial status is checked.
		if ("".equals(settings.getQueueManagerName()) || "".equals(settings.getDefaultQueue()))
		{
			//	check the trial status
		}
		else
		{
			char rcch = check.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			// The validator's one-character result is read as 'G' for a good license and 'X' for
			// expired; any other character is treated as invalid.
			if ('G' == rcch)
			{
				// license is good for this node and queue manager and queue name
				return true;
			}
			else
			if ('X' == rcch)
			{
				// license expired
				messageText = messages.getString("popup.expiredlicense");
				logger.error(commandName + " : " + messageText);
				rc = 0;
			}
			else
			{
				// license invalid		
				messageText = messages.getString("popup.invalidlicense");
				logger.error(commandName + " : " + messageText);
				rc = 0;
			}					

			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));        			
			// The rc variable is 0 on every path here, so the process exits with status 0 after
			// logging the reason.
			System.exit(rc);
		}
		// Trial status is checked only when no license check was made.
		boolean prodOK = check.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);

		rc = 0;		
		if (prodOK)
		{
			// The remaining days are 30 minus the days used; for example, 12 days used logs 18
			// remaining.
			messageText = messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - check.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2");
			logger.warn(commandName + " : " + messageText);			
			rc = 0;
		}
		else
		{
			// time trial is over
			messageText = messages.getString("popup.timetrialended");
			logger.error(commandName + " : " + messageText);
			rc = 0;

			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));        			
			System.exit(rc);
		}
		
		// The method returns false only while the trial is still running.
		return false;
	}
	
	//--------------------------------------------------------------------------
    //  loadMessages
    //--------------------------------------------------------------------------
    /**
     * This loads the proper messages based on the passed in locale.
     * 
     * @param locale the Locale to use
     */
    private void loadMessages(Locale locale)
	{
    	// The bundle is loaded from the constructor outside its try block, so a
    	// MissingResourceException from getBundle is not caught there.
    	this.messages = java.util.ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}	

	//--------------------------------------------------------------------------
	//	printUsage
	//--------------------------------------------------------------------------
	/**
	 * The prints out the usage of the command.
	 */
	private void printUsage()
	{
		if (this.usagePending)
		{
			String application_name = "mqbt";
			// Each label is trimmed and its spaces are turned into underscores so that it shows as
			// one placeholder token; for example, "Comm Profile" becomes "Comm_Profile".
			String lblCommProfile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
			String lblProfileName = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
			String lblQueueName = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");
			String lblInputFile = StringUtil.replace(messages.getString("lbl.inputfilename").trim(), " ", "_");
	
			
			// The usage line goes to the log at error level and is also printed with the full help
			// to standard error.
			logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": " + application_name + " " + commandName + " [-a " + lblCommProfile + "] -p " + lblProfileName + " -q " + lblQueueName + " -f " + lblInputFile + "");
	
			System.err.println();
			System.err.println(messages.getString("lbl.usage").trim() + ": " + application_name + " " + commandName + " [-a " + lblCommProfile + "] -p " + lblProfileName + " -q " + lblQueueName + " -f " + lblInputFile + "");
			System.err.println();		
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));		
			System.err.println(" -f  " + messages.getString("lbl.longhelp.restoreinputfile"));
			System.err.println();
		}
		// Set on every call, so later calls print nothing.
		this.usagePending = false;
	}
}
