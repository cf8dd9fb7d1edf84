/*
 * Runs the find command from the command line: it counts messages on a queue that match, or with
 * -X do not match, a search text. The constructor loads the message bundle and settings, then
 * parses and validates the arguments into fields; any failure prints usage and ends the process
 * with status 1. execute checks the license, loads the named communication profile and runs a
 * FindTask with the parsed values, then logs how many messages were found and browsed. printUsage
 * prints at most once per instance, guarded by showUsage.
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
import com.calvovia.mqbt.backup.batch.tasks.FindTask;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import lombok.SneakyThrows;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class FindCommand {
	public final String commandName = "Find";
	
	private String  profilePath = null;
	private String  commProfileName = null;	
	private String  queueName = null;
	private String  searchText = null;
	private int     startPosition = 1; 
	/**
	 * Zero means no limit and is logged as "*"; "-c 0" is rejected, so zero remains only when -c
	 * is absent.
	 */
	private int     messageCount = 0;
	/**
	 * Only -I clears this, making the search case-insensitive.
	 */
	private boolean caseSensitive = true;
	/**
	 * Only -X clears this, so the task looks for messages that do not contain the search text.
	 */
	private boolean findMatching = true;
	private boolean convertOnGet = false;	
	
	private PropertiesIni    settings = null;	
	
	private boolean showUsage = true;
	private Logger logger = Logger.getLogger(MQBT.class); 
	private ResourceBundle messages;
	
	/**
	 * [-a <Path to the Comm profile XML file>]
	 * -p  <Profile name> 
	 * -q  <Queue Name> 
	 * -t  <Text string to search for>
	 * [-s <Start position>]
	 * [-c <Message count>]
	 * [-I (case insensitive search)]
	 * [-X (Find messages NOT matching the search text)]
	 */
	public FindCommand(String[] args) {
		// The bundle is loaded before anything else because the startup log and argument parsing
		// read messages from it.
		loadBundle(Locale.getDefault());
		
		settings = new PropertiesIni(commandName);	
		
		StartupLogger.logStartup(commandName, logger, messages);

		try {
			parseArguments(args);
		}
		catch(Exception e) {
			// Any exception from parsing lands here, including the missing-profile-file Exception
			// and the validation IllegalArgumentException.
			printUsage();

			logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));

			System.exit(1);
		}
	}

	/**
	 * SneakyThrows lets the checked Exception for a missing profile file propagate to the
	 * constructor undeclared.
	 */
	@SneakyThrows
	private boolean parseArguments(String args[]) {
		int c;
		boolean success = true;
		String optarg = null;
		
		GetOpt go = new GetOpt(args, "a:p:q:t:s:c:CXI");		
		while ((c = go.getNextOption()) != -1) {
			switch (c) {
				case 'a':
					optarg = go.getOptionArg();
					if (optarg != null) {
						profilePath = optarg;	
					}
					else {
						// A null value is stored as an empty string, so the missing-option check
						// treats the option as given.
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
				case 't':
					optarg = go.getOptionArg();
					if (optarg != null) {
						searchText = optarg;	
					}
					else {
						searchText = "";
					}
					break;
				case 's':
					optarg = go.getOptionArg();
					try {
						if (optarg != null) {
							startPosition = Integer.parseInt(optarg);
						}
						else {
							// Parsing the empty string throws NumberFormatException, which is
							// logged as an invalid number.
							optarg = "";
							startPosition = Integer.parseInt(optarg);
						
						}
						
						// For example "-s 0" is rejected here and "-s abc" by the catch; parsing
						// continues so each bad value is logged.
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
						if (messageCount < 1) {
							success = false;
							logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-c " + (optarg != null ? optarg : ""));								
						}
					} catch (NumberFormatException nfe) {
						success = false;
						logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : " + "-c " + (optarg != null ? optarg : ""));
					}
					break;					
				case 'C':
					convertOnGet = true;
					break;	
				case 'I':
					caseSensitive = false;
					break;	
				case 'X':
					findMatching = false;
					break;
				// Usage is printed here; the later exception path calls printUsage again but
				// showUsage keeps it from printing twice.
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

		// Without -a, a non-empty profile file path from the settings is used instead.
		if (profilePath == null) {
			String cpFile = settings.getCommProfileFile();
			if (!"".equals(cpFile) && cpFile != null) {
				profilePath = cpFile;
			}
		}		
		
		// Only the first missing option is logged, in the order -a, -p, -q, -t.
		if (profilePath == null || commProfileName == null || queueName == null || searchText == null) {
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
			else if (searchText == null) {
				logger.error(commandName + " : '-t' " + messages.getString("lbl.missingoption"));
			}
		}		
		if (success) {
			// This runs only when all required options are present, and the thrown checked
			// Exception goes to the constructor's catch.
			if (!(new File(profilePath).exists())) {
				logger.error(commandName + " : " + profilePath + " " + messages.getString("popup.findnofoundtitle"));
				throw new Exception();				
			}
			
			logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
			logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"), " ", 20) + "=" + profilePath);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"), " ", 20) + "=" + commProfileName);
			logger.info("     " + StringUtil.pad(messages.getString("dialog.qname"), " ", 20) + "=" + queueName);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.textstring"), " ", 20) + "=" + searchText);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.startposition"), " ", 20) + "=" + startPosition);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.messagecount"), " ", 20) + "=" + (messageCount == 0 ? "*" : messageCount+""));
			logger.info("     " + StringUtil.pad(messages.getString("dialog.findcasesensitive"), " ", 20) + "=" + caseSensitive);
			logger.info("     " + StringUtil.pad(messages.getString("lbl.findmsgmatching"), " ", 20) + "=" + findMatching);
			logger.info("     " + StringUtil.pad(messages.getString("cb.convertonget"), " ", 20) + "=" + convertOnGet);
		}	
		else {
			// Every failure ends in an exception, so the method never returns false.
			throw new IllegalArgumentException();
		}
		
		return success;
	}

	/**
	 * Execute the find CLI
	 * 
	 */
	public void execute () {
		// check to see if the current license is valid or not	
		checkLicense(settings);
		
		CommProfileStore cps = new CommProfileStore();        		
		cps.load(profilePath);

		// A null result means no profile with the -p name was found in the loaded file.
		CommProfile cp = cps.getProfile(commProfileName);
		if (cp != null) {
			// The queue name and search settings go straight to the task as separate arguments,
			// with no get-options object.
			FindTask frame = new FindTask(cp, queueName, searchText, 
					caseSensitive, findMatching, convertOnGet, 
					startPosition, messageCount,
					commandName
			);
			// Runs on the calling thread, so both counts below are read after the search has
			// finished.
			frame.run();
			logger.info(commandName + " : " + messages.getString("lbl.findcount") + " " + frame.getFoundCount());
			logger.info(commandName + " : " + messages.getString("lbl.totalmessagesbrowsed") + " " + frame.getBrowsedCount());
		}
		else {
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
		
        // An empty queue manager name or default queue selects the time trial; null values go to
        // full license validation instead.
        if ("".equals(s.getQueueManagerName()) || "".equals(s.getDefaultQueue())) {
    		// check for Time Trial
    		if (cl.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
    			// The remaining days are 30 minus the days used, e.g. 25 days used logs 5.
    			logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") 
    					+ " - " + messages.getString("popup.timetrialremaining1") 
    					+ " " + (30 - cl.getTrialDaysUsed()) + " " 
    					+ messages.getString("popup.timetrialremaining2")
    					);

    			// A running trial returns without exiting, so execute carries on.
    			return false;
    		} 
    		else {
    			logger.error(commandName + " : " + messages.getString("popup.timetrialended"));    			
    		}
        }
        else {
    		// check for registered copy 
    		char l = cl.validateLicense("MQBT", s.getQueueManagerName(), s.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
    		// Only 'G' returns true, with no log line.
    		if ('G' == l) {
    			return true;
    		}
    		else {
    			// 'X' selects the expired message and any other character the invalid one; both
    			// paths then exit.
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
		
		// Every path that reaches here terminates the process with status 0, so the find does not
		// run.
		System.exit(0);        

		return false;
	}
	
	private void loadBundle(Locale locale) {
        this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);      
    }
	
    private void printUsage() {
    	if (showUsage) {
	    	String appName = "mqbt";
	    	String cp = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
	    	String pn = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
	    	String qn = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");
	    	// Labels are trimmed and their spaces replaced with underscores so each placeholder is
	    	// a single token in the usage line.
	    	String ss = StringUtil.replace(messages.getString("lbl.textstring").trim(), " ", "_");
	    	String sp = StringUtil.replace(messages.getString("lbl.startposition").trim(), " ", "_");
	    	String mc = StringUtil.replace(messages.getString("lbl.messagecount").trim(), " ", "_");
	    	
	    	// The usage line is written both to the logger and to standard error.
	    	logger.error(commandName + " : " + messages.getString("lbl.usage").trim() 
	    			+ ": " + appName + " " + commandName + " [-a " + cp + "] -p " + pn + " -q " + qn + " -t " + ss + " "
	    			+ "[-s " + sp + "] [-c " + mc + "] [-X] [-I]"
	    	);
	    	
	    	System.err.println();	
	    	
	    	System.err.println(messages.getString("lbl.usage").trim() + ": " 
	    			+ appName + " " + commandName + " [-a " + cp + "] -p " + pn + " -q " + qn + " -t " + ss + " "
	    			+ "[-s " + sp + "] [-c " + mc + "] [-X] [-I]"); 
			
			System.err.println();
			
			System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	    	System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	    	System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	    	System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
	    	System.err.println(" -t  " + messages.getString("lbl.longhelp.searchtextstring"));
	    	
			System.err.println();
			
			System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
	    	System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
	    	System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
	    	System.err.println(" -I  " + messages.getString("lbl.longhelp.caseinsensitivesearch"));
	    	System.err.println(" -X  " + messages.getString("lbl.longhelp.findnotmatching"));
			System.err.println();
    	}
    	// Cleared on each call so that only the first call prints.
    	showUsage = false;
    }	
}
