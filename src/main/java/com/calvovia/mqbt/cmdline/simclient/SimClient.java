/*
 * Runs a command-line client that checks its options, checks the license, then hands a connection
 * profile, queue options and a message source to a worker client that puts messages and collects
 * replies. The constructor loads the locale's message bundle first, because startup logging,
 * parseArgs and printUsage all read it. parseArgs then fills the instance fields, and any
 * exception it throws makes the constructor print usage and exit the JVM with status 1. run must
 * be called afterwards: it checks the license, finds the named profile in the store loaded from
 * the profile file, builds get options for the target queue and the optional reply queue, runs the
 * worker and logs its totals.
 */
package com.calvovia.mqbt.cmdline.simclient;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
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

/**
 * SimClient (puts messages to a queue manager from command line). 
 *  
 */
public class SimClient
{
	/**
	 * Prefixes the error and option log lines this class writes and is passed to the worker client
	 * as its name.
	 */
	public final String		appName = "SIMClient";
	
	/**
	 * Set by -a, or taken from the settings ini file when -a is absent; it must name an existing
	 * file or parseArgs throws.
	 */
	private String			commProfilePath = null;
	private String			profileName = null;
	private String			queueName = null;
	private String			replyQueueName = null;
	/**
	 * At least one of inputFileName (-f) and textString (-t) must be supplied, or validation
	 * fails.
	 */
	private String			inputFileName = null;	
	private String			textString = null;
	/**
	 * Eight characters wide. It stays blank unless -S, -P or -R is given; each of those switches
	 * overwrites it, but any two of them together are rejected.
	 */
	private String			mqmdFormat = "        ";
	private String			userFolder = null;
	/**
	 * Set by -i. The file must exist, and -i cannot be combined with -S, -P or -R.
	 */
	private String			mqmdIniFileName = null;
	
	/**
	 * Stays 0 unless -n is given, and the check after parsing rejects anything below 1, so -n is
	 * in effect required.
	 */
	private int 			maxMessages = 0;
	/**
	 * Stays 0 when -d is absent; an explicit -d value must be 1 or more.
	 */
	private int 			delayBetweenPuts = 0;
	
	private boolean 		getByCorrelId = false;
	
	/**
	 * Supplies the fallback profile path in parseArgs and the queue manager and queue values that
	 * checkLicense reads.
	 */
	private PropertiesIni	licenseInfo;

	/**
	 * Lets usage print at most once, although both the '?' case and the constructor's catch call
	 * printUsage.
	 */
	private boolean 		usageNotPrinted = true;

	/**
	 * The logger is obtained for the MQBT class, so output goes to that category rather than one
	 * named for this class.
	 */
	private Logger          log = Logger.getLogger(MQBT.class);
	
	private ResourceBundle  messages;
	
	/**
	 * Constructor
	 * 
	 * @param args the command line parameters
	 */
	public SimClient(String[] args)
	{
		super();
		
		// get the messages for the default locale.
		loadMessages(Locale.getDefault());

		// Created before parseArgs runs, because parseArgs reads the fallback profile path from
		// it.
		this.licenseInfo = new PropertiesIni("SIMClient");
		
		// log startup info.
		StartupLogger.logStartup("SIMClient", this.log, this.messages);
		
		// Validation failure arrives as IllegalArgumentException and a missing file as a plain
		// Exception; the catch handles both the same way, with usage and exit code 1.
		try 
		{
			// process the parameters.
			parseArgs(args);
		}
		catch (Exception e) 
		{
			printUsage();
			this.log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
			System.exit(1);
		}
	}
	
	/**
	 * Parse the command line parameters
	 * 
	 * @param args all command line parameters
	 */
	private boolean parseArgs(String[] args) throws Exception
	{
		boolean args_valid = true;
		// Each of these flags is 0 or 1 and records which format option was seen, for the pairwise
		// exclusivity test after the loop.
		int		strCommandLine = 0;
		int		rfh2CommandLine = 0;
		int		rfhCommandLine = 0;
		int		rfhutilCommandLine = 0;

		// Letters followed by ':' take an argument. P, S, R and Z are bare switches.
		GetOpt getOpt = new GetOpt(args, "a:p:q:o:f:t:r:n:d:i:PSRZ");
		int c;
		
		// process each command line parameter and store its value.
		while ( (c=getOpt.getNextOption()) != -1 )
		{
			switch (c)
			{
				// Marks the arguments invalid and prints usage. The usage guard then keeps the
				// constructor's later printUsage call from repeating the text.
				case '?':
				{
					args_valid = false;
					printUsage();
					break;
				}
				case 'a':
				{
					String optarg = getOpt.getOptionArg();		            	
					// A null argument is stored as an empty string, so the option still counts as
					// supplied in the null checks below; an empty path later fails the
					// file-existence check, because new File("") does not exist.
					this.commProfilePath = (optarg != null) ? optarg : "";
					break;
				}					
				case 'f':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.inputFileName = (optarg != null) ? optarg : "";
					break;
				}					
				case 'o':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.replyQueueName = (optarg != null) ? optarg : "";
					break;
				}					
				case 'p':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.profileName = (optarg != null) ? optarg : "";
					break;
				}
				case 'q':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.queueName = (optarg != null) ? optarg : "";
					break;
				}
				case 't':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.textString = (optarg != null) ? optarg : "";
					break;
				}					
				case 'i':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.mqmdIniFileName = (optarg != null) ? optarg : "";
					rfhutilCommandLine = 1;
					break;
				}					
				case 'S':
				{
					strCommandLine = 1;
					this.mqmdFormat = "MQSTR   ";
					break;
				}
				case 'P':
				{
					rfh2CommandLine = 1;
					this.mqmdFormat = "MQHRF   ";
					break;
				}
				case 'R':
				{
					rfhCommandLine = 1;
					this.mqmdFormat = "MQHRF2  ";
					break;
				}
				case 'Z':
				{
					this.getByCorrelId = true;
					break;
				}
				case 'r':
				{
					String optarg = getOpt.getOptionArg();		            	
					this.userFolder = (optarg != null) ? optarg : "";
					break;
				}					
				case 'd':
				{
					String optarg = getOpt.getOptionArg();
					try 
					{
						// Integer.parseInt("") throws NumberFormatException, so a missing argument
						// goes to the catch. For example, "-d 0" parses but fails the below-1
						// check, while "-d abc" is caught.
						this.delayBetweenPuts = Integer.parseInt((optarg != null) ? optarg : "");
						if (this.delayBetweenPuts < 1)
						{
							args_valid = false;
							String message = this.appName + " : " + this.messages.getString("popup.invalidnumber") + " : -d " + ((optarg != null) ? optarg : "");
							this.log.error(message);
						}
					}
					catch (NumberFormatException nfe) 
					{
						args_valid = false;
						String message = this.appName + " : " + this.messages.getString("popup.invalidnumber") + " : -d " + ((optarg != null) ? optarg : "");
						this.log.error(message);
					}
					break;
				}
				case 'n':
				{
					String optarg = getOpt.getOptionArg();
					try 
					{
						// No range check is made here; "-n 0", or leaving -n out, is caught by the
						// below-1 check after the loop.
						this.maxMessages = Integer.parseInt((optarg != null) ? optarg : "");
					}
					catch (NumberFormatException nfe) 
					{
						args_valid = false;
						String message = this.appName + " : " + this.messages.getString("popup.invalidnumber") + " : -n " + ((optarg != null) ? optarg : "");
						this.log.error(message);
					}
					break;
				}
				default:
			    {
					args_valid = false;
					// Any other option character returned by GetOpt is logged as unknown and makes
					// the arguments invalid.
					this.log.error(this.appName + " : '-" + (char)c +  " " + this.messages.getString("lbl.unknownoptions"));
			    	break;
			    }
			}
		}

		// The ini fallback applies only when -a was absent; an empty -a value stays empty and is
		// not replaced.
		if (this.commProfilePath == null)
		{
			String cp_from_ini = this.licenseInfo.getCommProfileFile();
			// A null or empty ini value leaves the path null, so the missing '-a' error follows.
			if ("".equals(cp_from_ini) == false &&
				cp_from_ini != null)
			{
				this.commProfilePath = cp_from_ini;
			}
		}
		
		// Only the first missing option is logged, checked in the order -a, -p, -q, then -f/-t.
		if (this.commProfilePath == null ||
			this.profileName == null ||
			this.queueName == null ||
			(this.inputFileName == null && this.textString == null))
		{
			args_valid = false;
			if (this.commProfilePath == null)
			{
				String missing = this.appName + " : '-a' " + this.messages.getString("lbl.missingoption");
				this.log.error(missing);
			}
			else if (this.profileName == null)
			{
				String missing = this.appName + " : '-p' " + this.messages.getString("lbl.missingoption");
				this.log.error(missing);
			}
			else if (this.queueName == null)
			{
				String missing = this.appName + " : '-q' " + this.messages.getString("lbl.missingoption");
				this.log.error(missing);
			}
			else if (this.inputFileName == null &&
					 this.textString == null)
			{
				String missing = this.appName + " : '-f' or '-t' " + this.messages.getString("lbl.missingoption");
				this.log.error(missing);
			}
		}

		// This check throws at once instead of adding to args_valid, so the checks after it are
		// skipped.
		if (this.mqmdIniFileName != null)
		{
			File inifile = new File(this.mqmdIniFileName);
			if (inifile.exists() == false)
			{
				String message = this.appName + " : " + this.mqmdIniFileName + " " + this.messages.getString("popup.findnofoundtitle");
				this.log.error(message);
				throw new Exception();
			}
		}
		
		// Rejects any pair among -S, -P, -R and -i. For example, "-S -P" sets both strCommandLine
		// and rfh2CommandLine to 1 and matches the first clause.
		if ((strCommandLine == 1 && rfh2CommandLine == 1) ||
			(strCommandLine == 1 && rfhCommandLine == 1) ||
			(strCommandLine == 1 && rfhutilCommandLine == 1) ||
			(rfh2CommandLine == 1 && rfhCommandLine == 1) ||
			(rfh2CommandLine == 1 && rfhutilCommandLine == 1) ||
			(rfhCommandLine == 1 && rfhutilCommandLine == 1))
		{
			args_valid = false;
			String message = this.appName + " : '-i', '-S', '-P', '-R' " + this.messages.getString("lbl.mutuallyexclusive");
			this.log.error(message);				
		}
		if (this.maxMessages < 1)
		{
			args_valid = false;
			String message = this.appName + " : " + this.messages.getString("popup.invalidnumber") + " : -n " + this.maxMessages;
			this.log.error(message);
		}
		// A user folder is accepted only with the two header formats set by -P or -R; with -S or
		// no format switch it is rejected.
		if (this.userFolder != null)
		{
			if ("MQHRF   ".equals(this.mqmdFormat) == false &&
				"MQHRF2  ".equals(this.mqmdFormat) == false)
			{
				args_valid = false;
				String message = this.appName + " : " + this.messages.getString("lbl.invalidusrfolderoption");
				this.log.error(message);								
			}
		}
		// The profile file is checked for existence only after every other check has passed; a
		// missing file throws at once.
		if (args_valid)
		{
			File tstpath = new File(this.commProfilePath);
			if (tstpath.exists() == false)
			{
				String message = this.appName + " : " + this.commProfilePath + " " + this.messages.getString("popup.findnofoundtitle");
				this.log.error(message);
				throw new Exception();
			}
			// log the options that the user specified
			log.info(this.appName + " : " + this.messages.getString("lbl.usersuppliedparms"));
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.commprofile"), " ", 20) + "=" + commProfilePath);
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.profilename"), " ", 20) + "=" + profileName);
			log.info("     " + StringUtil.padRight(this.messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
			// Unset optional values are logged as a single space.
			log.info("     " + StringUtil.padRight(this.messages.getString("dialog.reply.qname"), " ", 20) + "=" + ((this.replyQueueName == null) ? " " : this.replyQueueName) );
			log.info("     " + StringUtil.padRight(this.messages.getString("dialog.getbycorrelid"), " ", 20) + "=" + getByCorrelId);
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.inputfilename"), " ", 20) + "=" + ((this.inputFileName == null) ? " " : this.inputFileName));
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.textstring"), " ", 20) + "=" + ((this.textString == null) ? " " : this.textString));
			// With -i the ini file name is logged in place of the format and user folder.
			if (this.mqmdIniFileName != null)
			{
				log.info("     " + StringUtil.padRight(this.messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + this.mqmdIniFileName);
			}
			else
			{
				log.info("     " + StringUtil.padRight(this.messages.getString("lbl.mqmdformat"), " ", 20) + "=" + mqmdFormat);
				log.info("     " + StringUtil.padRight(this.messages.getString("pane.usrfolder"), " ", 20) + "=" + ((this.userFolder == null) ? " " : this.userFolder));
			}
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.maxnumbermessagestoput"), " ", 20) + "=" + maxMessages);
			log.info("     " + StringUtil.padRight(this.messages.getString("lbl.delaybetweenputs"), " ", 20) + "=" + delayBetweenPuts);
		}
		else
		{
			// An invalid option set is reported by throwing, so the constructor's catch prints
			// usage and exits.
			throw new IllegalArgumentException();
		}
	
		return args_valid;
	}

	/**
	 * Perform the function of SIMClient.
	 */
	public void run()
	{
		// The license check can exit the JVM with status 0, and then nothing below runs.
		checkLicense(this.licenseInfo);
		
		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(this.commProfilePath);
		CommProfile profile;
		// getProfile returns null when the name is not in the loaded store, which leads to the
		// error branch.
		profile = commProfileStore.getProfile(this.profileName);
		if (profile != null)
		{
			GetOptions getOptions = new GetOptions();
			getOptions.setQueueName( this.queueName );
			getOptions.setOptions(2048);
			
			GetOptions replyOptions = null;

			// Reply options are built only when -o gave a non-empty name; otherwise null is passed
			// to the worker.
			if (this.replyQueueName != null &&
				"".equals(this.replyQueueName) == false)
			{
				replyOptions = new GetOptions();
				replyOptions.setQueueName( this.replyQueueName );
				replyOptions.setOptions(32);
			}
			
			// The arguments are passed by position, so their order must match the worker's
			// constructor.
			com.calvovia.mqbt.reader2.SimClient simClient = new com.calvovia.mqbt.reader2.SimClient(profile,
												getOptions,
										        replyOptions,
										        this.inputFileName,
										        this.mqmdIniFileName,
										        this.maxMessages,
										        this.delayBetweenPuts,
										        this.textString,
												this.mqmdFormat,
												this.userFolder,
										        this.getByCorrelId,
										        this.appName);
						
			simClient.execute();
			
			// The restored-file message is logged only when input came from a file and at least
			// one message was sent.
			if (this.inputFileName != null &&
				simClient.getMessagesSent() > 0)
			{
				String info = this.appName + " : " + this.inputFileName + " " + this.messages.getString("lbl.veqfilerestored");
				this.log.info(info);				
			}
			
	    	// Integer division truncates the rate: 250 messages in 3 seconds logs 83.
	    	int rate = simClient.getMessagesSent() / simClient.getElapsedSeconds();
	    	log.info(this.appName + " : " + this.messages.getString("lbl.messagespersecond") + " " + rate);
	    	log.info(this.appName + " : " + this.messages.getString("lbl.totalmessageswritten") + " " + simClient.getMessagesSent());
			log.info(this.appName + " : " + this.messages.getString("lbl.totalmessagesretrieve") + " " + simClient.getRepliesReceived());
			log.info(this.appName + " : " + this.messages.getString("lbl.elapsedtime") + " " + simClient.getElapsedSeconds());			
		}
		else
		{
			// Reached when the profile name was not found in the store.
			log.error(this.appName + " : " + this.messages.getString("popup.uniquecommprofile"));
		}	
		
		log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
	}
	
	/**
	 * Check the license for this SIMClient
	 */
	private boolean checkLicense(PropertiesIni ini)
	{
		boolean validTrial = false;
		int minutesLeft = 0;
		LicenseChecker lc = new LicenseChecker();
		
		/* check for locked key */
		if ("".equals(ini.getQueueManagerName()) == false) 
		{
			if ("".equals(ini.getDefaultQueue()) == false) 
			{
				char rc = lc.validateLicense("MQBT", ini.getQueueManagerName(), ini.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
				// 'G' returns true at once. 'X' logs the expired message, and any other code logs
				// the invalid message; both then exit with status 0.
				if ('G' == rc) 
				{
					return true;
				}
				else if ('X' == rc) 
				{
					log.error(appName + " : " + messages.getString("popup.expiredlicense"));
				}
				else 
				{					
					log.error(appName + " : " + messages.getString("popup.invalidlicense"));
				}
				
				minutesLeft = 0;
				
				log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
				System.exit(0);
			}
		}

		// check for unlocked key
		validTrial = lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);
		if (validTrial)
		{
			// The trial branch returns false even when the trial is valid, so true comes only from
			// the locked-key branch.
			validTrial = false;			
			minutesLeft = lc.getTrialDaysUsed();
			// Remaining trial time is 30 minus the days already used; 12 days used logs 18.
			minutesLeft = (30 - minutesLeft);
			log.warn(appName + " : " + messages.getString("popup.unregisteredtitle") + " - " + 
					 messages.getString("popup.timetrialremaining1") + " " + minutesLeft + " " + messages.getString("popup.timetrialremaining2"));			
		}
		else
		{
			validTrial = false;
			minutesLeft = 0;
			
			log.error(appName + " : " + messages.getString("popup.timetrialended"));
			log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
			System.exit(0);
		}
		
		return validTrial;
	}
	
	/**
	 * Load the Lang resource bundle.
	 */
	private void loadMessages(Locale locale)
	{
		// Loads the "Lang" bundle under the "com.calvovia.mqbt.lang" path for the given locale.
		this.messages = ResourceBundle.getBundle( "com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * Print the usage for this command.
	 */
	private void printUsage()
	{
		if (this.usageNotPrinted)
		{
			// This local variable hides the field, so the usage line reads "mqbt SIMClient ..."
			// with the local name first and the field second.
			String appName = "mqbt";
			// Each label is trimmed and its spaces become underscores, so a placeholder reads as
			// one token; "Profile Name" becomes "Profile_Name".
			String ap  = StringUtil.replace(this.messages.getString("lbl.commprofile").trim(), " ", "_");
			String pf  = StringUtil.replace(this.messages.getString("lbl.profilename").trim(), " ", "_");
			String qn  = StringUtil.replace(this.messages.getString("dialog.qname").trim(), " ", "_");
			String rq  = StringUtil.replace(this.messages.getString("dialog.reply.qname").trim(), " ", "_");
			String anz = StringUtil.replace(this.messages.getString("lbl.maxnumbermessagestoput").trim(), " ", "_");
			String infn = StringUtil.replace(this.messages.getString("lbl.inputfilename").trim(), " ", "_");
			String ts   = StringUtil.replace(this.messages.getString("lbl.textstring").trim(), " ", "_");
			String fr   = StringUtil.replace(this.messages.getString("pane.usrfolder").trim(), " ", "_");
			String d    = StringUtil.replace(this.messages.getString("lbl.delaybetweenputs").trim(), " ", "_");
			String mif  = StringUtil.replace(this.messages.getString("lbl.mqmdinifilename").trim(), " ", "_");

			// The same synopsis is written to the log as an error and also to stderr.
			this.log.error(this.appName + " : " + this.messages.getString("lbl.usage").trim() + ": " +
					  appName + " " + this.appName + " " + 
					 "[-a " + ap + "] -p " + pf + " -q " + qn + " -n " + anz + " {-f " + infn + " -t " + ts + "} [-i " + mif + "] [-o " + rq + "] [-Z] [-S] [-P] [-R] [-r " + fr + "] " +
					 "[-d " + d + "]");			

			System.err.println();
			
			System.err.println(this.messages.getString("lbl.usage").trim() + ": " +
					  appName + " "  + this.appName + " " + 
					 "[-a " + ap + "] -p " + pf + " -q " + qn + " -n " + anz + " {-f " + infn + " -t " + ts + "} [-i " + mif + "] [-o " + rq + "] [-Z] [-S] [-P] [-R] [-r " + fr + "] " +
					 "[-d " + d + "]");			

			System.err.println();
		
			System.err.println(this.messages.getString("lbl.requiredparameters").trim() + ": ");
			System.err.println(" -a  " + this.messages.getString("lbl.longhelp.pathcommprofile"));
			System.err.println(" -p  " + this.messages.getString("lbl.longhelp.profilename"));
			System.err.println(" -q  " + this.messages.getString("lbl.longhelp.qname"));
			System.err.println(" -n  " + this.messages.getString("lbl.maxnumbermessagestoput"));
	
			System.err.println();
			
			System.err.println(this.messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
			System.err.println(" -f  " + this.messages.getString("lbl.longhelp.inputfilename"));
			System.err.println(" -t  " + this.messages.getString("lbl.longhelp.textstring"));

			System.err.println();
						
			System.err.println(this.messages.getString("lbl.optionalparameters").trim() + ": ");			
			System.err.println(" -o  " + this.messages.getString("lbl.longhelp.replyqname"));
			System.err.println(" -i  " + this.messages.getString("lbl.longhelp.mqmdinifilename"));
			System.err.println(" -Z  " + this.messages.getString("lbl.longhelp.getbycorrelid"));
			System.err.println(" -S  " + this.messages.getString("lbl.longhelp.formatmqstr"));
			System.err.println(" -P  " + this.messages.getString("lbl.longhelp.formatmqrfh"));
			System.err.println(" -R  " + this.messages.getString("lbl.longhelp.formatmqrfh2"));
			System.err.println(" -r  " + this.messages.getString("lbl.longhelp.rfh2usrfolder"));
			System.err.println(" -d  " + this.messages.getString("lbl.delaybetweenputs"));

			System.err.println();
		}
		// Set outside the if, so every later call skips printing.
		this.usageNotPrinted = false;
	}
}
