/*
 * Runs a command-line check-up against one named communication profile. The constructor loads the
 * message bundle for the default locale, reads the license settings, logs startup and parses -a
 * (profile file path) and -p (profile name). If parsing throws, the JVM exits with status 1. run()
 * must come after construction: it checks the license, which may end the JVM, then loads the
 * profile file, looks up the named profile and passes it to MQCheckUp. parseArgs and the
 * constructor's catch share the usagePending flag, so the usage text prints at most once per
 * instance.
 */
package com.calvovia.mqbt.checkup2;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.checkup.MQCheckUp;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class CheckUp 
{
	public final String serviceName = "CheckUp";
	private String  commProfilePath 	= null;
	private String  profileName 	    = null;
	private PropertiesIni  licenseConfig;
	/**
	 * Stays true until printUsage first runs, so a second call prints nothing.
	 */
	private boolean usagePending = true;
	/**
	 * Logs under the MQBT class category rather than this class, so output lands with the rest of
	 * the application's log.
	 */
	private Logger logger = Logger.getLogger(MQBT.class);
	private ResourceBundle messages;
	
	/**
	 * Constructor
	 * @param args the command line arguments
	 */
	public CheckUp(String[] args) 
	{
	    // Must run first: the startup log, every error message and the usage text read from
	    // messages, which stays null until this call.
	    loadBundle(Locale.getDefault());
        this.licenseConfig = new PropertiesIni(CheckUp.this.serviceName);
        StartupLogger.logStartup(CheckUp.this.serviceName, logger, messages);		
		try 
		{
			this.parseArgs(args);		      
		} 
	    catch (Exception e) 
		{
	        // Reached both for invalid arguments and for a missing profile file, since parseArgs
	        // throws in both cases.
	        this.printUsage();
	        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended")); 
	        System.exit(1);
	    }
	}
	
	/**
	 * This method parse the command line
	 * @param args the command line arguments
	 * @return true if the parameters are valid
	 */
	@SuppressWarnings("fallthrough")
	private boolean parseArgs(String[] args) throws Exception
	{
	    int          c;
	    boolean		 valid = true;
	    String		 str;
	    GetOpt 		 go;	
	    
	    // In "a:p:" the colon after each letter means that option takes an argument.
	    go = new GetOpt(args, "a:p:");
	
	    while ((c = go.getNextOption()) != -1) 
	    {
	        switch (c) 
	        {
	            case 'a':
	            	str = go.getOptionArg();
	            	// A null argument is stored as an empty string so the option still counts as
	            	// given, because the missing-option check below tests only for null.
	            	this.commProfilePath = (str != null) ? str : "";
	            	break;	            		
   	            case 'p':
   	            	str = go.getOptionArg();
	            	this.profileName = (str != null) ? str : "";
   	            	break;
	            // Usage prints here right away, and the flag keeps the constructor's catch from
	            // printing it again.
	            case '?':
	            	valid = false;
	                this.printUsage();
	                break;
	            default:
	            	valid = false;
	                logger.error(this.serviceName + " : '-" + (char) c +" " + messages.getString("lbl.unknownoptions"));
	        }
	    }
	    
	    // Without -a, the path falls back to the profile file in the license settings, and an
	    // empty or null setting leaves it null.
	    if (this.commProfilePath == null)
	    {
	    	String temp = this.licenseConfig.getCommProfileFile();
	    	if (!"".equals(temp) && temp != null)
	    	{
	    		this.commProfilePath = temp;
	    	}
	    }
	    
	    if (this.commProfilePath == null || 
    		this.profileName == null)
	    {
	    	valid = false;
	    	// Only the first missing option is reported: with neither -a nor -p given, only '-a'
	    	// is logged.
	    	if (this.commProfilePath == null)
	    	{
	    		logger.error(this.serviceName + " : '-a' " + messages.getString("lbl.missingoption"));
	    	}
	    	else if (this.profileName == null)
	    	{
	    		logger.error(this.serviceName + " : '-p' " + messages.getString("lbl.missingoption"));
	    	}
	    }
	    
	    if (valid)
	    {
	    	// The file is checked only after the options are valid, and a missing file throws a
	    	// plain Exception that the constructor handles like bad arguments.
	    	File temp = new File(this.commProfilePath);
	    	if (!temp.exists())
	    	{
		        logger.error(this.serviceName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
	    		throw new Exception();
	    	}
			logger.info(CheckUp.this.serviceName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
	    }	    
	    else
	    {
	        // Any invalid case throws, so when parseArgs returns, the value is always true.
	        throw new IllegalArgumentException();
	    }
	
	    return valid;
	}
	
	/**
	 * This is the body of the run
	 */
	public void run() 
	{
		// The returned flag is ignored: checkLicense either returns or ends the JVM, so reaching
		// the next line means the run may go on.
		this.checkLicense(this.licenseConfig); 

		CommProfileStore store = new CommProfileStore();
		store.load(this.commProfilePath);
		CommProfile profile = store.getProfile(this.profileName);
		// getProfile gives null when the name is not in the file, and the run then logs an error
		// but still logs its ended line.
		if (profile != null)
		{
			new MQCheckUp(profile, this.serviceName).runCheckUp();
		}
		else
		{
			logger.error(this.serviceName + " : " + messages.getString("popup.uniquecommprofile"));
		}
    	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended")); 
	}	
		
	/**
	 * This method checks the application license to see if it is valid
	 * @param licenseConfig - the licence info
	 * @return true if a full license was found
	 */
	private boolean checkLicense(PropertiesIni licenseConfig)
	{
		// A full check is tried only when both a queue manager name and a default queue are set.
		// Otherwise only the trial check runs.
		LicenseChecker checker = new LicenseChecker();		
		
    	// check us against a specific queue manager and queue for a GREEN license
		if (!"".equals(licenseConfig.getQueueManagerName()) && !"".equals(licenseConfig.getDefaultQueue()))
		{
			char result = checker.validateLicense("MQBT", licenseConfig.getQueueManagerName(), licenseConfig.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			// Any result other than 'G' ends the JVM below, so the trial check runs only when the
			// full check was skipped.
			if ('G' == result)
			{
				return true;
			}
			else
			{
				if ('X' == result)  // EXPIRED LICENSE
				{
    				logger.error(this.serviceName + " : " + messages.getString("popup.expiredlicense"));    					
				}
				else
				{
					logger.error(this.serviceName + " : " + messages.getString("popup.invalidlicense"));
				}
				logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
				// Exits with status 0 even though the license failed.
				System.exit(0);
			}
		}
		
	    // check us for a default YELLOW or RED license
		if (checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class) == false)
		{
			logger.error(this.serviceName + " : " + messages.getString("popup.timetrialended"));
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(0);
			return false;
		}		
		
		// The days left are 30 minus the days used. For example, 12 days used shows 18.
		logger.warn(this.serviceName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
				    messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + 
				    messages.getString("popup.timetrialremaining2")); 		
		
		// False here means the run goes on under the trial, not that it failed.
		return false;
	}

	private void loadBundle(Locale locale)
	{
		this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * This method prints out usage to the console if the command line is incorrect.
	 */
	private void printUsage()
	{
		if (this.usagePending)
		{
			String command = "mqbt";
			// Spaces become underscores so each label reads as a single placeholder word, for
			// example "Profile Name" becomes "Profile_Name".
			String profile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
			String pname   = StringUtil.replace(messages.getString("lbl.profilename").trim(),  " ", "_");

			// The usage line goes both to the log and to standard error, followed by help for each
			// option.
			logger.error(this.serviceName + " : " + messages.getString("lbl.usage").trim() + ": " + command + " " + this.serviceName + " [-a " + profile + "] -p " + pname + " ");
		    System.err.println();
			System.err.println( messages.getString("lbl.usage").trim() + ": " + command + " " + this.serviceName + " [-a " + profile + "] -p " + pname + " ");
	        System.err.println();
			System.err.println( messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println();
	     }		
		 this.usagePending = false;
	}
}
