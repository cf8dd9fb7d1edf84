/*
 * Runs a console subscription that retrieves messages from a topic through one named communication
 * profile. The constructor loads messages, reads the license settings, logs startup and parses the
 * options, exiting with status 1 if parsing throws. parseArgs checks the profile path, profile
 * name and topic, and needs at least one limit (-d, -h, -m or -n). It turns the time limits into
 * durationMillis. run() then checks the license, finds the profile, and passes the topic,
 * message-count limit and duration to a MessageRetriever. After that it logs the throughput, count
 * and elapsed seconds.
 */
package com.calvovia.mqbt.getserver;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.engine.subscribe.retrieve.MessageRetriever;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * This class is the console version of the subscribe service.
 * 
 *
 */
public class SubscribeServer 
{
	public final String serviceName = "SubscribeServer";
	private String  commProfilePath 	= null;
	private String  profileName 	    = null;
	private String  topicString 	 	= null;
	/**
	 * Zero means no count limit was given, and the parameter log shows it as "*".
	 */
	private int		maxMessageCount     = 0;
	/**
	 * -1 marks days, hours and minutes as not given, which is separate from a rejected value below
	 * 1.
	 */
	private int 	days 				= -1;
	private int 	hours 				= -1;
	private int 	minutes 			= -1;	
	/**
	 * Sum of the given time limits in milliseconds. It stays 0 when only -n is used.
	 */
	private long	durationMillis 	    = 0L;
	/**
	 * Nothing in this class changes it, so run() always asks the retriever not to remove messages.
	 */
	private boolean browseOnly 			= true;
	private PropertiesIni  licenseConfig;
	private boolean usagePending = true;
	private Logger logger = Logger.getLogger(MQBT.class);
	private ResourceBundle messages;
	
	/**
	 * Constructor
	 * @param args the command line arguments
	 */
	public SubscribeServer(String[] args) 
	{
	    loadBundle(Locale.getDefault());
        this.licenseConfig = new PropertiesIni(SubscribeServer.this.serviceName);
        StartupLogger.logStartup(SubscribeServer.this.serviceName, logger, messages);		
		try 
		{
			this.parseArgs(args);		      
		} 
	    catch (Exception e) 
		{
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
	    
	    // Every option here takes an argument: a profile path, profile name, topic, days, hours,
	    // minutes and message count.
	    go = new GetOpt(args, "a:p:T:d:h:m:n:");
	
	    while ((c = go.getNextOption()) != -1) 
	    {
	        switch (c) 
	        {
	            case 'a':
	            	str = go.getOptionArg();
	            	this.commProfilePath = (str != null) ? str : "";
	            	break;	            		
   	            case 'p':
   	            	str = go.getOptionArg();
	            	this.profileName = (str != null) ? str : "";
   	            	break;
 	            case 'T':
 	            	str = go.getOptionArg();
	            	// As with -a and -p, a null argument becomes an empty string so -T still
	            	// counts as given.
	            	this.topicString = (str != null) ? str : "";
   	            	break;
   	            case 'd':
   	            	str = go.getOptionArg();
   	            	try
   	            	{
   	            		// A null argument becomes "", which parseInt rejects, so it goes to the
   	            		// catch and is logged as an invalid number.
   	            		this.days = Integer.parseInt((str != null) ? str : "");
   	            		// Zero and negative values are rejected, for example "-d 0". The field
   	            		// keeps the parsed value, but valid is false, so parseArgs throws before
   	            		// it is used.
   	            		if (this.days < 1)
   	            		{
   	            			valid = false;
   	            			logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((str != null) ? str : ""));
   	            		}
   	            	}
   	            	catch(NumberFormatException ex)
   	            	{
   	            		valid = false;
   	            		logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -d " + ((str != null) ? str : ""));
   	            	}
   	            	break;
   	            case 'h':
   	            	str = go.getOptionArg();
   	            	try
   	            	{
	            		// Hours follow the same rules as days: the value must be a whole number of
	            		// at least 1.
	            		this.hours = Integer.parseInt((str != null) ? str : "");
   	            		if (this.hours < 1)
   	            		{
   	            			valid = false;
   	            			logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -h " + ((str != null) ? str : ""));
   	            		}
   	            	}
   	            	catch(NumberFormatException ex)
   	            	{
   	            		valid = false;
   	            		logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -h " + ((str != null) ? str : ""));
   	            	}
   	            	break;
   	            case 'm':
   	            	str = go.getOptionArg();
   	            	try
   	            	{
   	            		// Minutes follow the same rules: the value must be a whole number of at
   	            		// least 1.
   	            		this.minutes = Integer.parseInt((str != null) ? str : "");
   	            		if (this.minutes < 1)
   	            		{
   	            			valid = false;
   	            			logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -m " + ((str != null) ? str : ""));
   	            		}
   	            	}
   	            	catch(NumberFormatException ex)
   	            	{
   	            		valid = false;
   	            		logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -m " + ((str != null) ? str : ""));
   	            	}
   	            	break;
   	            case 'n':
   	            	str = go.getOptionArg();
   	            	try
   	            	{
   	            		// The count must be at least 1, because 0 is kept to mean that no count
   	            		// limit was given.
   	            		this.maxMessageCount = Integer.parseInt((str != null) ? str : "");
   	            		if (this.maxMessageCount < 1)
   	            		{
   	            			valid = false;
   	            			logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -n " + ((str != null) ? str : ""));
   	            		}
   	            	}
   	            	catch(NumberFormatException ex)
   	            	{
   	            		valid = false;
   	            		logger.error(SubscribeServer.this.serviceName + " : " + messages.getString("popup.invalidnumber") + " : -n " + ((str != null) ? str : ""));
   	            	}
   	            	break;
	            // '?' reports an unrecognised option. Usage is printed here, and the usagePending
	            // flag stops the constructor's catch from printing it again.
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
    		this.profileName == null || 
    		this.topicString == null)
	    {
	    	valid = false;
	    	// Only the first missing option of -a, -p and -T is reported, in that order.
	    	if (this.commProfilePath == null)
	    	{
	    		logger.error(this.serviceName + " : '-a' " + messages.getString("lbl.missingoption"));
	    	}
	    	else if (this.profileName == null)
	    	{
	    		logger.error(this.serviceName + " : '-p' " + messages.getString("lbl.missingoption"));
	    	}
	    	else if (this.topicString == null)
	    	{
	    		logger.error(this.serviceName + " : '-T' " + messages.getString("lbl.missingoption"));	    		
	    	}
	    }
	
	    // Fails only if none of the four limits was given. A rejected value such as "-d 0" is no
	    // longer -1, so it passes here but has already set valid to false.
	    if (this.days == -1 && this.hours == -1 && this.minutes == -1 && this.maxMessageCount == 0)
		{
			valid = false;
			logger.error(this.serviceName + " : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m -n}");			
		}
	    else
	    {
	    	if (this.days != -1)
	    	{
	    		// The long literal keeps the product in long arithmetic. In int it would overflow
	    		// from 25 days up. For example, -d 1 -h 2 -m 30 gives 86400000 + 7200000 + 1800000
	    		// = 95400000 ms.
	    		this.durationMillis += (this.days * 86400000L);
	    	}
	    	if (this.hours != -1)
	    	{
	    		this.durationMillis += (this.hours * 3600000L);
	    	}
	    	if (this.minutes != -1)
	    	{
	    		this.durationMillis += (this.minutes * 60000L);
	    	}
	    }
	    
	    if (valid)
	    {
	    	// The profile file is checked only once every option is valid, and a missing file
	    	// throws a plain Exception that the constructor treats like bad arguments.
	    	File temp = new File(this.commProfilePath);
	    	if (!temp.exists())
	    	{
		        logger.error(this.serviceName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
	    		throw new Exception();
	    	}
			logger.info(SubscribeServer.this.serviceName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
			logger.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ", 20) + "=" + this.topicString);
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.maxmessagecount"), " ", 20) + "=" + (this.maxMessageCount == 0? "*" : this.maxMessageCount + ""));
			// Time limits that were not given are logged as 0 rather than their -1 marker.
			logger.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + "=" + (this.days == -1? 0 : this.days));
			logger.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + "=" + (this.hours == -1? 0 : this.hours));
			logger.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + "=" + (this.minutes == -1? 0 : this.minutes));
	    }	    
	    else
	    {
	        // Any invalid case throws here, so parseArgs only ever returns true.
	        throw new IllegalArgumentException();
	    }
	
	    return valid;
	}
	
	/**
	 * This is the body of the run
	 */
	public void run() 
	{
		// The returned flag is ignored, because checkLicense either returns or ends the JVM.
		this.checkLicense(this.licenseConfig); 

		CommProfileStore store = new CommProfileStore();
		store.load(this.commProfilePath);
		CommProfile profile = store.getProfile(this.profileName);
		if (profile != null)
		{
			ConnectionSettings qcs = new ConnectionSettings();
	    	qcs.setTopic(this.topicString);
	    	// With browseOnly at true, this sets removeMessages to false.
	    	qcs.setRemoveMessages(!this.browseOnly);
			MessageRetriever mr = new MessageRetriever(profile, qcs, this.maxMessageCount, this.durationMillis, this.serviceName);
			mr.run();
			// Integer division drops the fraction, so 250 messages over 60 seconds logs 4 per
			// second.
			int msgPerSec = mr.getMessageCount() / mr.getElapsedSeconds();			
			logger.info(this.serviceName + " : " + messages.getString("lbl.messagespersecond") + " " + msgPerSec);
			logger.info(this.serviceName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + mr.getMessageCount());
			logger.info(this.serviceName + " : " + messages.getString("lbl.elapsedtime") + " " + mr.getElapsedSeconds());
		}
		else
		{
			// Logged when getProfile finds no profile of the given name in the loaded file. The
			// ended line is still logged after it.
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
		
		// The days left are 30 minus the days used. For example, 25 days used shows 5.
		logger.warn(this.serviceName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
				    messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + 
				    messages.getString("popup.timetrialremaining2")); 			
		
		// False here means the run goes on under the trial.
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
		// Stays false after the first call, so the usage text prints at most once.
		if (this.usagePending)
		{
			String command = "mqbt";
			String profile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
			String pname   = StringUtil.replace(messages.getString("lbl.profilename").trim(),  " ", "_");
			// Each label has its spaces turned into underscores so it reads as one placeholder
			// word in the usage line.
			String topic   = StringUtil.replace(messages.getString("dialog.topicstring").trim(), " ", "_");
			String days    = StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");
			String minutes = StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");
			String hours   = StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");
			String maxmsg  = StringUtil.replace(messages.getString("lbl.maxmessagecount").trim(),  " ", "_");

			// The braces around the -d, -h, -m and -n group show that at least one of them is
			// needed, which matches the check in parseArgs.
			logger.error(this.serviceName + " : " + messages.getString("lbl.usage").trim() + ": " + command + " " + this.serviceName + " [-a " + profile + "] -p " + pname + " -T " + topic + " {[-d " + days + "] [-h " + hours + "]  [-m " + minutes + "] [-n " + maxmsg + "]}");
		    System.err.println();
			System.err.println( messages.getString("lbl.usage").trim() + ": " + command + " " + this.serviceName + " [-a " + profile + "] -p " + pname + " -T " + topic + " {[-d " + days + "] [-h " + hours + "]  [-m " + minutes + "] [-n " + maxmsg + "]}");
	        System.err.println();
			System.err.println( messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println(" -T  " + messages.getString("lbl.longhelp.topicstring"));
			System.err.println();
			// Lists the limit options, at least one of which parseArgs requires.
			System.err.println( messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));
			System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
			System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
			System.err.println(" -n  " + messages.getString("lbl.longhelp.numbermessagestoberead"));
			System.err.println();
	     }		
		 this.usagePending = false;
	}
}
