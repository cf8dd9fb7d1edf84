/*
 * Implements the GetServer command, which reads messages from a queue for a bounded run. The
 * constructor loads the message bundle and the settings, then parses -a, -p and -q plus at least
 * one of -d, -h, -m and -n; any failure prints usage and exits with status 1. The day, hour and
 * minute counts are summed into a single timeout in milliseconds, while -n caps the number of
 * messages read. retrieve() then checks the license, resolves the named profile from the profile
 * file and runs a MessageReader in browse mode. Afterwards it logs the messages per second, the
 * total read and the elapsed seconds.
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
import com.calvovia.mqbt.reader2.MessageReader;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class GetServerCommand 
{
	/**
	 * Prefixes every log line, appears in the usage text and is passed on to the reader.
	 */
	public final String commandName = "GetServer";
	
	private String commProfilePath = null;
	private String profileName = null;	
	private String queueName = null;
	/**
	 * A value of 0 means no limit was given with -n; the parameter log shows it as "*".
	 */
	private int maxMessageCount = 0;
	/**
	 * A value of -1 means the option was not given. Parsing rejects anything below 1, so -1 can
	 * only come from this default.
	 */
	private int days = -1;
	private int hours = -1;
	private int minutes = -1;
	/**
	 * The sum of the day, hour and minute durations. It stays 0 when only -n was given.
	 */
	private long timeoutMillis = 0;
	/**
	 * Never reassigned in this class, so retrieve always asks for browse mode.
	 */
	private boolean keepMessages = true;
	private PropertiesIni settings = null;
	/**
	 * Cleared by the first printUsage call, so a '?' option followed by the constructor's catch
	 * prints the usage text only once.
	 */
	private boolean usagePending = true;
	private Logger logger = Logger.getLogger(MQBT.class);
	private ResourceBundle messages = null;

	public GetServerCommand(String[] args)
	{
		Locale locale = Locale.getDefault();
		// Must run first, because the startup log, every parse error and the usage text read from
		// the bundle.
		this.loadMessages(locale);
		
		this.settings = new PropertiesIni(commandName);
		StartupLogger.logStartup(commandName, logger, messages);		
		
		try 
		{
			this.parseArguments(args);
		} 
		catch (Exception e1) 
		{
			// Handles both the IllegalArgumentException from bad or missing options and the plain
			// Exception for a missing profile file.
			printUsage();
			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	private boolean parseArguments(String [] args) throws Exception
	{
		boolean argsOK = true;
		String ofs = null;
		
		// Every option letter takes a value, including the four numeric limits.
		GetOpt go = new GetOpt(args, "a:p:q:d:h:m:n:");
		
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
				// A value of null is stored as an empty string, so the option counts as supplied;
				// for -a this also skips the settings fallback.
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
				
			case 'd':	//	number of days to run
				ofs = go.getOptionArg();
				try
				{
					// A missing value becomes an empty string, which makes parseInt throw. So
					// "-d", "-d x" and "-d 0" all log the same invalid-number error.
					String day = ofs != null ? ofs : "";
					this.days = Integer.parseInt(day);
					if (this.days < 1)
					{
						argsOK = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (ofs != null ? ofs : ""));            
					}				
				}
				catch (NumberFormatException nfe)
				{
					argsOK = false;
					logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -d " + (ofs != null ? ofs : ""));            
				}
				break;
			case 'h':	//	number of hours to run
				ofs = go.getOptionArg();
				try
				{
					String hour = ofs != null ? ofs : "";
					this.hours = Integer.parseInt(hour);
					if (this.hours < 1)
					{
						argsOK = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -h " + (ofs != null ? ofs : ""));            
					}				
				}
				catch (NumberFormatException nfe)
				{
					argsOK = false;
					logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -h " + (ofs != null ? ofs : ""));            
				}
				break;
			case 'm':	//	number of minutes to run
				ofs = go.getOptionArg();
				try
				{
					String minute = ofs != null ? ofs : "";
					this.minutes = Integer.parseInt(minute);
					if (this.minutes < 1)
					{
						argsOK = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -m " + (ofs != null ? ofs : ""));            
					}				
				}
				catch (NumberFormatException nfe)
				{
					argsOK = false;
					logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -m " + (ofs != null ? ofs : ""));            
				}
				break;

			case 'n':	//	maximum number of messages to read
				ofs = go.getOptionArg();
				try
				{
					String mmc = ofs != null ? ofs : "";
					// The same rule as the time options: a count of 0, a negative count or a
					// non-number is rejected, so 0 stays reserved for "no limit".
					this.maxMessageCount = Integer.parseInt(mmc);
					if (this.maxMessageCount < 1)
					{
						argsOK = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -n " + (ofs != null ? ofs : ""));            
					}				
				}
				catch (NumberFormatException nfe)
				{
					argsOK = false;
					logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -n " + (ofs != null ? ofs : ""));            
				}
				break;
				
			// Any letter not in the switch marks the arguments as bad, but the loop continues over
			// the rest.
			default:
				argsOK = false;				
				logger.error(commandName + " : '-" + (char)ch + " " + messages.getString("lbl.unknownoptions"));
				break;
			}
		}
		
		// The settings path is used only when -a was absent; an empty or null settings value
		// leaves the path null for the missing-option check.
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
		
		// Only the first missing option is logged, in the order -a, -p, -q.
		if (this.commProfilePath == null ||
			this.profileName == null ||			
			this.queueName == null)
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
		}
		
		// At least one limit is required; unset options keep the values -1 and 0.
		if (days == -1 && hours == -1 && minutes == -1 && maxMessageCount == 0)
		{
			argsOK = false;
			logger.error(commandName + " : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m -n}");
		}
		else
		{
			// The long literals make each product long. For example, -d 1 -h 2 -m 30 gives
			// 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
			if (days != -1)
				timeoutMillis += days*86400000L;
			if (hours != -1)
				timeoutMillis += hours*3600000L;
			if (minutes != -1)
				timeoutMillis += minutes*60000L;
		}
							
		// The profile file's existence is checked only after all other rules have passed.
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
			logger.info("     " + StringUtil.pad(messages.getString("lbl.maxmessagecount"), " ", 20) + "=" + (this.maxMessageCount == 0 ? "*" : this.maxMessageCount+""));

			// Unset time options are logged as 0 rather than -1.
			logger.info("     " + StringUtil.pad(messages.getString("radio.daysrb"), " ", 20) + "=" + (this.days == -1 ? 0 : this.days));
			logger.info("     " + StringUtil.pad(messages.getString("radio.hoursrb"), " ", 20) + "=" + (this.hours == -1 ? 0 : this.hours));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.minutes"), " ", 20) + "=" + (this.minutes == -1 ? 0 : this.minutes));
		}
		else
		{
			// The return value is unused; failures reach the constructor's catch as exceptions.
			throw new IllegalArgumentException();			
		}			
		
		return argsOK;
	}
	
	public void retrieve()
	{
		// Either returns or ends the process, so the code below runs only for a license or an
		// active trial.
		this.checkLicense(this.settings);
			
		CommProfileStore pStore = new CommProfileStore();
		pStore.load(this.commProfilePath);
		// Returns null when no profile has this name, which leads to the error branch.
		CommProfile profile = pStore.getProfile(this.profileName);
		if (profile != null)
		{
	        GetOptions getMQMDOptions = new GetOptions();
	        getMQMDOptions.setQueueName(this.queueName);
	        getMQMDOptions.setBrowse(this.keepMessages);
	        	        
	        // The reader receives both limits, the message count (0 for none) and the timeout (0
	        // when no time option was given).
	        MessageReader mr = new MessageReader(profile, getMQMDOptions, this.maxMessageCount, this.timeoutMillis, commandName);
	        mr.readMessages();
	        // Uses integer division, so the rate is truncated; for example, 1,000 messages over 8
	        // seconds logs 125, and 1,000 over 3 seconds logs 333.
	        int msgsPerSecond = mr.getMessagesRead() / mr.getElapsedSeconds();
	        logger.info(commandName + " : " + messages.getString("lbl.messagespersecond") + " " + msgsPerSecond);
	        logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + mr.getMessagesRead());
	        logger.info(commandName + " : " + messages.getString("lbl.elapsedtime") + " " + mr.getElapsedSeconds());
		}
		else
		{
			logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));        
	}
	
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
		
		// An empty queue manager name or default queue skips the node license check and goes
		// straight to the trial check.
		if ("".equals(settings.getQueueManagerName()) || "".equals(settings.getDefaultQueue()))
		{
			//	check the trial status
		}
		else
		{
			char rcch = check.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
			// 'G' is a good license and 'X' is expired; any other result is reported as an invalid
			// license.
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
			// The rc variable is 0 on every path, so the process exits with status 0 after logging
			// the reason.
			System.exit(rc);
		}
		boolean prodOK = check.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);

		rc = 0;		
		if (prodOK)
		{
			// The remaining days are 30 minus the days used; for example, 25 days used logs 5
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
	
	private void loadMessages(Locale locale)
	{
		// Called from the constructor outside its try block, so a MissingResourceException from
		// getBundle is not caught there.
		this.messages = java.util.ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}	

	private void printUsage()
	{
		if (this.usagePending)
		{
			String application_name = "mqbt";
			// Labels are trimmed and their spaces turned into underscores so that each placeholder
			// reads as one token, for example "Max Message Count" becoming "Max_Message_Count".
			String lblCommProfile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
			String lblProfileName = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
			String lblQueueName = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");		
			String lblDays = StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");		
			String lblHours = StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");		
			String lblMinutes = StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");		
			String lblMaxMessageCount = StringUtil.replace(messages.getString("lbl.maxmessagecount").trim(), " ", "_");

			// The braces group the four limits, of which parsing requires at least one. The line
			// is logged at error level and also printed to standard error.
			logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": " + application_name + " " + commandName + " [-a " + lblCommProfile + "] -p " + lblProfileName + " -q " + lblQueueName + " {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-n " + lblMaxMessageCount + "]}");			
	
			System.err.println();
			System.err.println(messages.getString("lbl.usage").trim() + ": " + application_name + " " + commandName + " [-a " + lblCommProfile + "] -p " + lblProfileName + " -q " + lblQueueName + " {[-d " + lblDays + "] [-h " + lblHours + "]  [-m " + lblMinutes + "] [-n " + lblMaxMessageCount + "]}");
			System.err.println();		
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
			System.err.println();	
			System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -d  " + messages.getString("lbl.longhelp.daystorun"));
			System.err.println(" -h  " + messages.getString("lbl.longhelp.hourstorun"));
			System.err.println(" -m  " + messages.getString("lbl.longhelp.minutestorun"));
			System.err.println(" -n  " + messages.getString("lbl.longhelp.numbermessagestoberead"));
			System.err.println();
		}
		// Set on every call, so later calls print nothing.
		this.usagePending = false;
	}	
}
