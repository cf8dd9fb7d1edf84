/*
 * Runs the export command from the command line and writes messages from a queue to an output
 * file. The constructor loads the message bundle and settings, then parses and validates the
 * arguments into fields; invalid arguments print a usage text and end the process with status 1.
 * execute then checks the license, loads the named communication profile from the profile file,
 * builds get options from the parsed flags and runs an ExportTask. The parsed fields are the only
 * link between construction and execute, so execute relies on a constructor that returned
 * normally.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.backup.batch.tasks.ExportTask;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import lombok.SneakyThrows;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class ExportCommand {
	public final String commandName = "Export";

	private String  profilePath = null;
	private String  commProfileName = null;	
	private String  queueName = null;
	private String  outputFileName = null;
	private String  trailerText = null;
	/**
	 * Message position to start from, counting from 1; parsing rejects any value below 1.
	 */
	private int     startPosition = 1; 
	/**
	 * Zero means no limit and is logged as "*"; because "-c 0" is rejected, it can only stay zero
	 * when -c is not given.
	 */
	private int     messageCount = 0;
	private boolean destructiveGet = false;
	private boolean convertOnGet = false;
	private boolean appendToFile = false;
	/**
	 * Starts true and only -1 clears it, so by default messages are written to separate files.
	 */
	private boolean useSeparateFiles = true;
	private boolean removeMqHeader = false;
	
	private PropertiesIni    settings = null;	
	
	/**
	 * Cleared by the first printUsage call so the usage text is printed at most once per instance.
	 */
	private boolean showUsage = true;
	private Logger logger = Logger.getLogger(MQBT.class); 
	private ResourceBundle messages;
	
	/**
	 * [-a <Path to the Comm profile XML file>]
	 * -p  <Profile name> 
	 * -q  <Queue Name> 
	 * -f  <Output file name> 
	 * [-s <Start position>]
	 * [-c <Message count>]
	 * [-t <Trailer text>]
	 * [-C (Convert on get)]	 
	 * [-D (Destructive gets i.e. remove messages)]
	 * [-A (Append to file)]
	 * [-X (Remove the MQ Header)]
	 * [-1 (All messages to the same file)]
	 */
	public ExportCommand(String[] args) {
		// The bundle must be loaded first because the startup log, argument parsing and printUsage
		// all read messages from it.
		loadBundle(Locale.getDefault());
		
		// Settings are needed before parsing, for the profile-file fallback, and later for the
		// license check and the debug flag.
		settings = new PropertiesIni(commandName);	
		
		StartupLogger.logStartup(commandName, logger, messages);

		try {
			parseArguments(args);
		}
		catch(Exception e) {
			// Reached by the IllegalArgumentException from failed validation and by the plain
			// Exception thrown for a missing profile file; either way the process exits with
			// status 1.
			printUsage();

			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));

			System.exit(1);
		}
	}

	/**
	 * SneakyThrows lets the checked Exception for a missing profile file leave this method without
	 * a throws clause, so the constructor's catch receives it.
	 */
	@SneakyThrows
	private boolean parseArguments(String args[]) {		
		int c;
		boolean success = true;
		String optarg = null;
		
		// In this option string a letter followed by a colon takes a value (a, p, q, f, c, s, t);
		// the other letters are plain flags.
		GetOpt go = new GetOpt(args, "a:p:q:f:c:s:t:CDA1X");					
		while ((c = go.getNextOption()) != -1) {
			switch (c) {
				case 'a':
					optarg = go.getOptionArg();
					if (optarg != null) {
						profilePath = optarg;	
					}
					else {
						// A null value becomes an empty string, so the option counts as supplied
						// in the missing-option check below.
						profilePath = "";
					}
					break;
				case 'p':
					optarg = go.getOptionArg();
					if (optarg != null) {
						commProfileName = optarg;	
					}
					else {
						commProfileName = "";
					}
					break;
				case 'q':
					optarg = go.getOptionArg();
					if (optarg != null) {
						queueName = optarg;	
					}
					else {
						queueName = "";
					}
					break;
				case 'f':
					optarg = go.getOptionArg();
					if (optarg != null) {
						outputFileName = optarg;	
					}
					else {
						outputFileName = "";
					}
					break;
				case 's':
					optarg = go.getOptionArg();
					try {
						if (optarg != null) {
							startPosition = Integer.parseInt(optarg);
						}
						else {
							// Parsing the empty string throws NumberFormatException, so a missing
							// value ends up in the invalid-number branch.
							optarg = "";
							startPosition = Integer.parseInt(optarg);
						
						}
						
						// For example "-s 0" parses but is rejected here, while "-s x" goes to the
						// catch; the loop keeps going, so every bad number is logged.
						if (startPosition < 1) {
							success = false;
							logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-s " + (optarg != null ? optarg : ""));								
						}
					} catch (NumberFormatException nfe) {
						success = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-s " + (optarg != null ? optarg : ""));
					}
					break;					
				case 'c':
					optarg = go.getOptionArg();
					try {
						if (optarg != null) {
							messageCount = Integer.parseInt(optarg);
						}
						else {
							optarg = "";
							messageCount = Integer.parseInt(optarg);
						}
						// "-c 0" and negative counts are rejected here, which keeps zero reserved
						// for the unlimited default.
						if (messageCount < 1) {
							success = false;
							logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-c " + (optarg != null ? optarg : ""));								
						}
					} catch (NumberFormatException nfe) {
						success = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-c " + (optarg != null ? optarg : ""));
					}
					break;
				case 't':
					optarg = go.getOptionArg();
					if (optarg != null) {
						trailerText = optarg;	
					}
					else {
						trailerText = "";
					}
					break;
				case 'C':
					convertOnGet = true;
					break;
				case 'D':
					destructiveGet = true;
					break;
				case 'A':
					appendToFile = true;
					break;
				case '1':
					useSeparateFiles = false;
					break;
				case 'X':
					removeMqHeader = true;
					break;
				// Usage is printed now; the exception thrown at the end calls printUsage again,
				// and the showUsage flag keeps that second call silent.
				case '?':
					success = false;
					printUsage();
					break;
				default:
					success = false;
					logger.error(commandName + " : '-" + (char) c + " " + messages.getString("lbl.unknownoptions"));
					break;
			}
		}		

		// Without -a, the profile file from the settings is used, unless it is null or empty.
		if (profilePath == null) {
			String cpFile = settings.getCommProfileFile();
			if (!"".equals(cpFile) && cpFile != null) {
				profilePath = cpFile;
			}
		}		
		
		// Only the first missing option is named, checked in the order -a, -p, -q, -f; any further
		// missing options go unreported.
		if (profilePath == null || commProfileName == null || queueName == null || outputFileName == null) {
			success = false;
			if (profilePath == null) {
				logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
			}
			else if (commProfileName == null) {
				logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
			}
			else if (queueName == null) {
				logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
			}
			else if (outputFileName == null) {
				logger.error(commandName + " : '-f' " + messages.getString("lbl.missingoption"));
			}
		}
		if (success) {
			// This check runs only after all validation has passed, so the not-found message
			// appears only when every required option is present.
			if (!(new File(profilePath).exists())) {
				logger.error(commandName + " : " + profilePath + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();				
			}
			
			logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"), " ", 20) + "=" + profilePath);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"), " ", 20) + "=" + commProfileName);
			logger.info("     " + StringUtil.pad(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
			logger.info("     " + StringUtil.pad(messages.getString("dialog.outputfilenametitle"), " ", 20) + "=" + outputFileName);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.startposition"), " ", 20) + "=" + startPosition);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.messagecount"), " ", 20) + "=" + (messageCount == 0 ? "*" : messageCount+""));	
			logger.info("     " + StringUtil.pad(messages.getString("lbl.trailertext"), " ", 20) + "=" + (trailerText == null ? "" : trailerText));
			logger.info("     " + StringUtil.pad(messages.getString("cb.convertonget"), " ", 20) + "=" + convertOnGet);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.destructiveget"), " ", 20) + "=" + destructiveGet);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.removemqheader"), " ", 20) + "=" + removeMqHeader);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.appenddatatofile"), " ", 20) + "=" + appendToFile);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.useseparatefiles"), " ", 20) + "=" + useSeparateFiles);
			
			// This runs after the parameters are logged, so the log shows the raw text; the two
			// characters backslash and n become the platform line separator, for example END\n
			// becomes END followed by a line break.
			if (trailerText != null) {
			   trailerText = StringUtil.replace(trailerText, "\\n", System.getProperty("line.separator"));
			}
		}	
		else {
			// Every failure leaves by an exception, so the method either returns true or throws.
			throw new IllegalArgumentException();
		}
		
		return success;
	}

	/**
	 * Execute the backup (export) CLI
	 * 
	 */
	public void execute () {
		// check to see if the current license is valid or not	
		checkLicense(settings);
		
		// The profile file is loaded in full, then a single profile is looked up by the -p name.
		CommProfileStore cps = new CommProfileStore();        		
		cps.load(profilePath);

		CommProfile cp = cps.getProfile(commProfileName);
		if (cp != null) {
			GetOptions options = new GetOptions();
			options.setQueueName(queueName);
			// Every export uses a fixed buffer size of 2048.
			options.setBufferSize(2048);
			options.setConvert(convertOnGet);
			// Gets browse unless -D was given, so only -D selects destructive gets.
			options.setBrowse(!destructiveGet);
			
			ExportTask frame = new ExportTask(cp, options, 
					startPosition, messageCount, outputFileName, trailerText, 
					appendToFile, useSeparateFiles, removeMqHeader, settings.isDebug(), 
					commandName);
			// run is called directly and blocks until it returns, so the message count read below
			// is final.
			frame.run();
			logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + frame.getMessageCount());
		}
		else {
			// A missing profile logs an error and exports nothing; the method still logs the ended
			// line.
			logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}

		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
	/**
	 * check the license for the validity of the product
	 * 
	 * @param s the application settings object to check
	 */
	private boolean checkLicense(PropertiesIni s) {        
		int ctr = 0;        		
		LicenseChecker cl = new LicenseChecker();
		
        // Only an empty string in either setting selects the time-trial path; a null value goes on
        // to validateLicense.
        if ("".equals(s.getQueueManagerName()) || "".equals(s.getDefaultQueue())) {
    		// check for Time Trial
    		if (cl.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
    			// The remaining days are 30 minus the days used, so 12 days used logs 18.
    			logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") 
    					+ " - " + messages.getString("popup.timetrialremaining1") 
    					+ " " + (30 - cl.getTrialDaysUsed()) + " " 
    					+ messages.getString("popup.timetrialremaining2")
    					);

    			// A running trial returns without exiting, so execute goes on with the export.
    			return false;
    		} 
    		else {
    			logger.error(commandName + " : " + messages.getString("popup.timetrialended"));    			
    		}
        }
        else {
    		// check for registered copy 
    		char l = cl.validateLicense("MQBT", s.getQueueManagerName(), s.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
    		// 'G' returns true without logging anything.
    		if ('G' == l) {
    			return true;
    		}
    		else {
    			// 'X' logs the expired-license message and any other character logs the
    			// invalid-license message; both then fall through to the exit below.
    			if ('X' == l) {
    				logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
    			}
    			else {
    				logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
    			}
    		}
        }

        ctr = 0;
        
		logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
		
		// Every path that reaches here ends the process with status 0 after logging the ended
		// line, so execute never runs past a failed license check.
		System.exit(0);        

		return false;
	}
	
	private void loadBundle(Locale locale) {
        // The lookup uses the given locale and falls back through ResourceBundle's usual candidate
        // bundles.
        this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);      
    }
	
    private void printUsage() {
    	if (showUsage) {
	    	String appName = "mqbt";
	    	// Each label is trimmed and its spaces become underscores so it reads as one
	    	// placeholder token, for example "Start position" becomes Start_position.
	    	String cp = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
	    	String pn = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
	    	String qn = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");
	    	String ofn = StringUtil.replace(messages.getString("dialog.outputfilenametitle").trim(), " ", "_");
	    	String sp = StringUtil.replace(messages.getString("lbl.startposition").trim(), " ", "_");
	    	String mc = StringUtil.replace(messages.getString("lbl.messagecount").trim(), " ", "_");
	    	String tt = StringUtil.replace(messages.getString("lbl.trailertext").trim(), " ", "_");
	    	
	    	// The same usage line goes to the logger and to standard error.
	    	logger.error(commandName + " : " + messages.getString("lbl.usage").trim() 
	    			+ ": " + appName + " " + commandName + " [-a " + cp + "] -p " + pn + " -q " + qn + " -f " + ofn + " "
	    			+ "[-s " + sp + "] [-c " + mc + "] [-t " + tt + " ] [-C] [-D] [-A] [-X] [-1]"
	    	);
	    	
	    	System.err.println();	
	    	
	    	System.err.println(messages.getString("lbl.usage").trim() + ": " 
	    			+ appName + " " + commandName + " [-a " + cp + "] -p " + pn + " -q " + qn + " -f " + ofn + " "
	    			+ "[-s " + sp + "] [-c " + mc + "] [-t " + tt + " ] [-C] [-D] [-A] [-X] [-1]"); 
			
			System.err.println();
			
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	    	System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	    	System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	    	System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
	    	System.err.println(" -f  " + messages.getString("lbl.longhelp.outputfilename"));
	    	
			System.err.println();
			
			System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
	    	System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
	    	System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
	    	System.err.println(" -t  " + messages.getString("lbl.longhelp.trailertext"));
	    	System.err.println(" -C  " + messages.getString("cb.convertonget"));
	    	System.err.println(" -D  " + messages.getString("lbl.longhelp.removemessages"));
	    	System.err.println(" -A  " + messages.getString("lbl.longhelp.appendtofile"));
	    	System.err.println(" -X  " + messages.getString("lbl.longhelp.removemqheader"));
	    	System.err.println(" -1  " + messages.getString("lbl.longhelp.allmessagestosamefile"));
			System.err.println();
    	}
    	// Set on every call, so later calls print nothing.
    	showUsage = false;
    }	
}
