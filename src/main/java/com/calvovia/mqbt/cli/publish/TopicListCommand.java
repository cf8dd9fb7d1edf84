/*
 * Runs a command-line action that lists the topics matching a mask for one communication profile.
 * The constructor loads the message bundle and settings, logs startup, and parses the options; a
 * parse failure prints usage and exits with status 1. A caller then invokes run(), which checks
 * the license, loads the profile file, finds the named profile and has ListTopicsTask collect the
 * matching rows. run() formats those rows as fixed-width text and writes it either to the file
 * given with -f or to standard output.
 */
package com.calvovia.mqbt.cli.publish;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.reader.ListTopicsTask;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class TopicListCommand {
	/**
	 * Used as the prefix of each log line and as the settings section name given to PropertiesIni.
	 */
	public final String commandName = "TopicList";

	// These are the user supplied options.
    private String     commProfilePath = null;
    private String	   profileName     = null;
    /**
     * Null means the listing is printed to standard output instead of written to a file.
     */
    private String     outputFile      = null;
    /**
     * "#" is used unless -k is given; -k with no argument leaves an empty mask.
     */
    private String     topicMask       = "#";
    private boolean    includeSystemTopics = false;
    
    private PropertiesIni settings = null;
    /**
     * Ensures printUsage prints only once per run, although both the '?' option case and the
     * constructor's catch block may call it.
     */
    private boolean    usagePending  = true;    
    private Logger     logger      = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    public TopicListCommand(String[] args) {    	
    	Locale currentLocale = Locale.getDefault();
    	loadMessages(currentLocale);    

        // Load up the settings.
    	settings = new PropertiesIni(commandName);
    	
		StartupLogger.logStartup(commandName, logger, messages);
	    
	    // A missing-option IllegalArgumentException and a missing-file Exception both lead to
	    // usage, the end line and exit status 1.
	    try {
	    	parseArguments(args);
	    } catch (Exception e) {
	    	printUsage();
	    	logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	    	System.exit(1);
	    }
    }
    
    /**
     * Collects every error in argsValid before deciding, then throws when invalid, so a normal
     * return always means valid. The option string takes arguments for -a, -p, -f and -k; -S is a
     * plain flag.
     */
    private boolean parseArguments(String[] args) throws Exception {
		boolean argsValid = true;
	
		GetOpt opt = new GetOpt(args, "a:p:f:k:S");
        int c;

        while ((c = opt.getNextOption()) != -1) {
            switch (c)
            {
                case 'a':
                    String optarg = opt.getOptionArg();
                    // An absent argument becomes an empty string, so the option still counts as
                    // supplied for the null checks below.
                    commProfilePath = optarg != null ? optarg : "";                    
                    break;

                case 'p':
                    optarg = opt.getOptionArg();
                    profileName = optarg != null ? optarg : "";
                    break;

                case 'f':
                    optarg = opt.getOptionArg();
                    outputFile = optarg != null ? optarg : "";
                    break;

                case 'k':
                    optarg = opt.getOptionArg();
                    topicMask = optarg != null ? optarg : "";                    
                    break;

                case 'S':
                    includeSystemTopics = true;                    
                	break;

                // Prints usage at once; usagePending keeps the constructor from printing it again.
                case '?':
	                argsValid = false;
                    printUsage();
                    break;

                default:
                    argsValid = false;
                    logger.error(commandName + " : '-" + ((char) c) + " " + messages.getString("lbl.unknownoptions"));
            }
        }
        
        // The settings file supplies the profile path only when -a was not given and the setting
        // is neither null nor empty.
        if (commProfilePath == null) {
        	String temp = settings.getCommProfileFile();
        	if (!"".equals(temp) && temp != null) {
        		commProfilePath = temp;
        	}
        }
        
        // Only the first missing option is logged, -a before -p.
        if (commProfilePath == null || profileName == null) {
        	argsValid = false;
        	if (commProfilePath == null) {
        		logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
        	} else if (profileName == null) {
        		logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
        	}
        }

        if (argsValid) {
        	File file = new File(commProfilePath);
        	
        	// Checked only after all option checks pass; the constructor handles the plain
        	// Exception thrown here by exiting with status 1.
        	if (!file.exists()) {
        		logger.error(commandName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
        		throw new Exception(); 
        	}
            logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
            logger.info("     " + StringUtil.pad(messages.getString("lbl.commprofile"),          " ", 20) + "=" + commProfilePath);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.profilename"),          " ", 20) + "=" + profileName);
            // A missing output file is logged as a single space, since stdout will be used.
            logger.info("     " + StringUtil.pad(messages.getString("dialog.outputfilenametitle")," ", 20) + "=" + (outputFile == null ? " " : outputFile));
            logger.info("     " + StringUtil.pad(messages.getString("dialog.mask"),               " ", 20) + "=" + topicMask);
            logger.info("     " + StringUtil.pad(messages.getString("lbl.includesystemtopics"),   " ", 20) + "=" + includeSystemTopics);
        } else {
        	throw new IllegalArgumentException();
        }
        return argsValid;
    }
    
    /**
     * Must follow the constructor; checkLicense may exit the process before any work is done.
     */
    public void run() {
    	/**************************************************************************************/
		/* check license                                                                      */
		/**************************************************************************************/
		checkLicense(settings);

		CommProfileStore commProfileStore = new CommProfileStore();
    	commProfileStore.load(commProfilePath);

		CommProfile profile = commProfileStore.getProfile(profileName);
		
		if (profile != null) {
			ListTopicsTask task = new ListTopicsTask(profile, topicMask, includeSystemTopics, commandName);
			task.listTopics();
			// Each row is read as at least eight String columns. Rows whose first column is null
			// are skipped below.
			Object[][] rows = task.getRows();
			
			if (rows.length > 0) {
				// The initial capacity of 64K characters only avoids early regrowth; the buffer
				// grows for longer listings.
				StringBuffer rsBuff = new StringBuffer(64 * 1024);
		
				int len = rows.length;
				for (int i=0; i < len; i++) {
					if (rows[i][0] != null) {
						// Cells are padded with spaces to the widths 35, 35, 7, 7, 10, 10, 7 and
						// 7, giving aligned columns, and each row ends with a newline.
						rsBuff.append(StringUtil.pad((String)rows[i][0], " ", 35));
						rsBuff.append(StringUtil.pad((String)rows[i][1], " ", 35));
						rsBuff.append(StringUtil.pad((String)rows[i][2], " ",  7));
						rsBuff.append(StringUtil.pad((String)rows[i][3], " ",  7));
						rsBuff.append(StringUtil.pad((String)rows[i][4], " ", 10));
						rsBuff.append(StringUtil.pad((String)rows[i][5], " ", 10));
						rsBuff.append(StringUtil.pad((String)rows[i][6], " ",  7));
						rsBuff.append(StringUtil.pad((String)rows[i][7], " ",  7));
						rsBuff.append("\n");
					}
				}
		
				if (outputFile != null) {
					// write the users needs to a file
					MessageFileStore fs = new MessageFileStore();
					// getBytes() uses the platform default charset, so the file's encoding follows
					// the machine it runs on.
					byte[] bb = rsBuff.toString().getBytes();
					
					try {
						fs.appendBytes(outputFile, bb, false);
						logger.info(commandName + " : " + messages.getString("lbl.successlistofqueuestofile") + " : " + outputFile);
					} catch (IOException e) {
						// A write failure is only logged; run still reaches the end line and does
						// not exit with an error status.
						logger.error(commandName + " : " + e.getLocalizedMessage());
					} 
				} else {
					// println adds one more newline after the last row's own "\n".
					System.out.println(rsBuff.toString());
				}				
			} else {
				// An empty result is a warning, not an error, and names the mask that matched
				// nothing.
				logger.warn(commandName + " : " + messages.getString("lbl.nomatchingqueues") + " " + topicMask);
			}
		} else {
            // Reached when getProfile finds no profile with the given name.
            logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
		}        
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /**
     * Same logic as the subscribe command. When the queue manager name and default queue settings
     * are both non-empty, only 'G' returns; other results log an expired ('X') or invalid message
     * and exit with status 0. Otherwise a passed trial logs 30 minus the days used (for example, 5
     * used gives 25), and a failed trial exits with status 0.
     */
    private boolean checkLicense(PropertiesIni settings) {
        LicenseChecker lc = new LicenseChecker();
        
        if (!"".equals(settings.getQueueManagerName()) && !"".equals(settings.getDefaultQueue())) {
	        char ret = lc.validateLicense("MQBT", settings.getQueueManagerName(), settings.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
	        if ('G' == ret)
	        {
	            return true;
	        } else if ('X' == ret)
	        {
	            logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
	        } else
	        {
	            logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
	        }
	        
	        // Reached only for a result other than 'G', so the process always ends here.
	        boolean ok = false;
	        if (!ok)
	        {
	            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	            System.exit(0);
	        }
        }
        
        boolean ok = false;
        if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
        {
            ok = false;
            logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") + 
            		                      " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - lc.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));         
        } else
        {
            ok = false;
            logger.error(commandName + " : " + messages.getString("popup.timetrialended"));
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(0);
        }
        return ok;
    }

	private void loadMessages(Locale currentLocale) {
		// Create an instance of ResourceBundle
		messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", currentLocale);
    }    

	/**
	 * Builds one-token placeholders by replacing spaces in the labels with underscores. It logs
	 * the usage line at error level and prints the full help, split into required and optional
	 * parameters, to stderr.
	 */
	private void printUsage() {
		if (usagePending) {
	        String mqbt = "mqbt";
	        String sCommProfile = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
	        String sProfileName = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
	        String sOutputFile = StringUtil.replace(messages.getString("lbl.inputfilename").trim(), " ", "_");
	        String sMask       = StringUtil.replace(messages.getString("dialog.topicmask").trim(), " ", "_");
        
	        logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": " + mqbt + " " + commandName + " [-a " + sCommProfile + "] -p " + sProfileName + " [-f " + sOutputFile + "] [-k " + sMask + "] [-S]");
	    	System.err.println();
			System.err.println(messages.getString("lbl.usage").trim() + ": " + mqbt + " " + commandName + " [-a " + sCommProfile + "] -p " + sProfileName + " [-f " + sOutputFile + "] [-k " + sMask + "] [-S]");
	    	System.err.println();
	    	System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	    	System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	    	System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	    	System.err.println();
	    	System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
	    	System.err.println(" -f  " + messages.getString("lbl.longhelp.outputfilename"));
	    	System.err.println(" -k  " + messages.getString("lbl.longhelp.topicmask"));
	    	System.err.println(" -S  " + messages.getString("lbl.longhelp.systemtopic"));
	    	System.err.println();		
		}
		// Set after the first call, printed or not, so repeated calls write nothing.
		usagePending = false;
	}
}
