/*
 * Parses the Publish command's options, checks them against each other and against files on disk,
 * and then publishes to a topic. After a license or trial check, it loads a named communication
 * profile and hands the options to ImportTopicTask. The constructor fills the option fields
 * through parseArgs, and run must be called afterwards to read them. A parse failure prints usage
 * and ends the process with status 1, while a rejected license or an ended trial ends it with
 * status 0. Settings and results go to the log4j logger, with text from a locale resource bundle.
 */
package com.calvovia.mqbt.cli.publish;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.ConnectionSettings;
import com.calvovia.mqbt.reader.ImportTopicTask;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class PublishLauncher {
    /**
     * Prefix for most log messages, and the name passed to PropertiesIni when reading preferences.
     */
    public final String _commandName = "Publish";
    
    private String _commProfilePath = null;
	private String _profileName     = null;
    private String _topicString     = null;
    private String _inputFileName   = null;
    private String _textString      = null;
    /**
     * Eight-character blank-padded MQMD format, all blanks unless -S, -P or -R sets it; -r is only
     * accepted when it holds the -P or -R value.
     */
    private String _mqmdFormat      = "        ";
    private String _usrFolder       = null;
    private String _mqmdIniFileName = null;
    /**
     * Set by -1; parseArgs rejects it whenever -t was also given, even together with -f.
     */
    private boolean _recordPerMessage = false;
    
    private PropertiesIni _pref;
    /**
     * Lets printUsage print the help only once, even when the '?' case and the later failure both
     * call it.
     */
    private boolean _showUsage = true;
	private Logger _log = Logger.getLogger(MQBT.class);
	private ResourceBundle _rb;
    
    /**
     * The bundle must load before StartupLogger and parseArgs, because both read _rb. Any
     * exception from parseArgs prints usage, logs the end and exits with status 1. That includes
     * the IllegalArgumentException for failed checks and the plain Exception for a missing file,
     * so a constructed instance holds options that passed every check.
     */
    public PublishLauncher(String[] args) {
    	_rb = loadBundle(Locale.getDefault());
    	
    	_pref = new PropertiesIni(_commandName);
    	StartupLogger.logStartup(_commandName, _log, _rb);

        try {
        	parseArgs(args);
	    } catch (Exception e) {
	    	printUsage();
			_log.info(_rb.getString("mqbt.name") + " : " + _rb.getString("lbl.ended"));
			System.exit(1);
	    } 
    }

	/**
	 * Collects option values first, then runs the cross-checks in order. A check that clears
	 * success lets later checks still log their problems, but a missing -i or -a file throws at
	 * once. It either returns true or throws, so the caller never sees false.
	 */
	private boolean parseArgs(String[] args) throws Exception {
		boolean success = true;		
		boolean sOpt = false;
		boolean pOpt = false;
		boolean rOpt = false;
		boolean iOpt = false;

        // Letters followed by ':' take an argument (a, p, T, f, t, r, i), and P, S, R and 1 are
        // plain flags.
        GetOpt go = new GetOpt(args, "a:p:T:f:t:r:i:PSR1");
        int ch = -1;
        while((ch = go.getNextOption()) != -1) {
            switch (ch) {
            case 'a':
            	String tempStr = go.getOptionArg();
            	// A null argument is stored as an empty string, so the option still counts as
            	// given for the missing-option check.
            	_commProfilePath = tempStr != null ? tempStr : "";
                break;
            case 'p':
            	tempStr = go.getOptionArg();
            	_profileName = tempStr != null ? tempStr : "";
            	break;
            case 'T':
            	tempStr = go.getOptionArg();
            	_topicString  = tempStr != null ? tempStr : "";
            	break;
            case 'f':
            	tempStr = go.getOptionArg();
            	_inputFileName  = tempStr != null ? tempStr : "";
            	break;
            case 't':
            	tempStr = go.getOptionArg();
            	_textString  = tempStr != null ? tempStr : "";
            	break;
            case 'r':
            	tempStr = go.getOptionArg();
            	_usrFolder  = tempStr != null ? tempStr : "";
            	break;
            case 'i':
            	iOpt = true;
            	tempStr = go.getOptionArg();
            	_mqmdIniFileName = tempStr != null ? tempStr : "";            	
            	break;
            case 'P':
            	pOpt = true;
            	_mqmdFormat = "MQHRF   ";
            	break;
            case 'R':
            	rOpt = true;
            	_mqmdFormat = "MQHRF2  ";
            	break;
            case 'S':
            	sOpt = true;
            	_mqmdFormat = "MQSTR   ";
            	break;
            case '1':
            	_recordPerMessage = true;
            	break;
            // GetOpt reports an unrecognised option as '?'; usage prints here, and _showUsage
            // keeps the constructor's later call silent.
            case '?':
                success = false;
                printUsage();
                break;
            default:
                success = false;
                _log.error(_commandName + " : '-" + (char) ch + " " + _rb.getString("lbl.unknownoptions"));
                break;
            }
        }

	    // Fall back to the comm profile path stored in the preferences
	    if (_commProfilePath == null) {
	    	// Only a non-null, non-empty preference value replaces a missing -a.
	    	String tempStr = _pref.getCommProfileFile();
	    	if ("".equals(tempStr) == false) {
	    		if (tempStr != null) {
	    			_commProfilePath = tempStr;
	    		}
	    	}
	    }
        
        // Only the first gap in the order -a, -p, -T, then -f/-t is logged; for example, omitting
        // both -p and -T logs only -p.
        if (   _commProfilePath == null 
            || _profileName     == null 
            || _topicString     == null
            || (_inputFileName == null && _textString == null)  
           ) 
        {
        	success = false;
        	if (_commProfilePath == null) {
        		_log.error(_commandName + " : '-a' " + _rb.getString("lbl.missingoption"));
        	} else if (_profileName == null) {
        		_log.error(_commandName + " : '-p' " + _rb.getString("lbl.missingoption"));
        	} else if (_topicString == null) {
        		_log.error(_commandName + " : '-T' " + _rb.getString("lbl.missingoption"));
        	} else if (_inputFileName == null && _textString == null) {
        		_log.error(_commandName + " : '-f' or '-t' " + _rb.getString("lbl.missingoption"));
        	}
        }
        
        if (_recordPerMessage == true) {
        	if (_textString != null) {
        		success = false;
        		_log.error(_commandName + " : " + _rb.getString("lbl.separaterecordoptionerror"));
        	}
        }
        
        // This file check runs before the exclusivity and -r checks, so a missing file stops
        // parsing before those are logged.
        if (_mqmdIniFileName != null) {
        	File file = new File(_mqmdIniFileName);
			if (file.exists() == false) {
				_log.error(_commandName + " : " + _mqmdIniFileName + " " + _rb.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
		}
        
        // At most one of -i, -S, -P and -R may be given. For example, -S -R sets sOpt and rOpt and
        // fails, while _mqmdFormat holds whichever flag came last.
        if ((sOpt && pOpt) || (sOpt && rOpt) || (sOpt && iOpt) || (pOpt && rOpt) || (pOpt && iOpt) || (rOpt && iOpt)) {
        	success = false;
        	_log.error(_commandName + " : '-i', '-S', '-P', '-R' " + _rb.getString("lbl.mutuallyexclusive"));
        }

        // -r needs the -P or -R format. With -S, with -i, or with no format flag, the value is
        // MQSTR or blanks, so "-S -r usr" fails here.
        if (_usrFolder != null) {
		    if (!"MQHRF   ".equals(_mqmdFormat) 
		    		&& !"MQHRF2  ".equals(_mqmdFormat)) 
		    {
		    	success = false;
	        	_log.error(_commandName + " : " + _rb.getString("lbl.invalidusrfolderoption"));
		    }
        }

	    if (success) {
	    	// The profile file is only looked up once every other check has passed.
	    	File file = new File(_commProfilePath);
			if (file.exists() == false) {
				_log.error(_commandName + " : " + _commProfilePath + " " + _rb.getString("popup.findnofoundtitle"));
				throw new Exception();
			}
			
        	_log.info(_commandName + " : " + _rb.getString("lbl.usersuppliedparms"));
        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.commprofile"), " ", 20) + "=" + _commProfilePath);
        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.profilename"), " ", 20) + "=" + _profileName);
        	_log.info("     " + StringUtil.padRight(_rb.getString("dialog.topicstring"), " ", 20) + "=" + _topicString);
        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.inputfilename"), " ", 20) + "=" + (_inputFileName == null ? " " : _inputFileName));
        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.textstring"), " ", 20) + "=" + (_textString == null ? " " : _textString));
        	// With -i, the format and user-folder lines are left out of the logged settings.
        	if (_mqmdIniFileName != null) {
        		_log.info("     " + StringUtil.padRight(_rb.getString("lbl.mqmdinifilename"), " ", 20) + "=" + _mqmdIniFileName);
        	} else {
	        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.mqmdformat"), " ", 20) + "=" + _mqmdFormat);
	        	_log.info("     " + StringUtil.padRight(_rb.getString("pane.usrfolder"), " ", 20) + "=" + (_usrFolder == null ? " " : _usrFolder));
        	}
        	_log.info("     " + StringUtil.padRight(_rb.getString("lbl.recordpermessage"), " ", 20) + "=" + _recordPerMessage);
	    } else {
	    	// Caught by the constructor, which prints usage and exits.
	    	throw new IllegalArgumentException();
	    } 
	    
	    return success;
	}

    /**
     * checkLicense may end the process before any profile is loaded. The -T topic goes into a
     * fresh ConnectionSettings, and the other options go straight to ImportTopicTask. An unknown
     * profile name only logs an error, and nothing is published.
     */
    public void run() {
        checkLicense(_pref);

		CommProfileStore profileStore = new CommProfileStore();
		profileStore.load(_commProfilePath);
		
        CommProfile commProfile = profileStore.getProfile(_profileName);
        if (commProfile != null) {
        	ConnectionSettings props = new ConnectionSettings();
        	props.setTopic(_topicString);

        	ImportTopicTask publisher = new ImportTopicTask(commProfile, props, _inputFileName, _mqmdIniFileName, _textString, 
    				_mqmdFormat, _usrFolder, _recordPerMessage, _commandName);
        	publisher.publish();
        	
        	// The restored-file line is logged only for -f runs that wrote at least one message,
        	// while the total is logged whenever the profile was found.
        	if (_inputFileName != null) {
	        	if (publisher.getMessageCount() > 0) {
	        		_log.info(_commandName + " : " + _inputFileName + " " + _rb.getString("lbl.veqfilerestored"));
	        	}
        	}
			_log.info(_commandName + " : " + _rb.getString("lbl.totalmessageswritten") + " " + publisher.getMessageCount());
		} else {
			_log.error(_commandName + " : " + _rb.getString("popup.uniquecommprofile"));
		} 
        
		_log.info(_rb.getString("mqbt.name") + " : " + _rb.getString("lbl.ended"));
    }
    
    /**
     * A key check runs only when both the queue manager name and the default queue in the
     * preferences are non-empty. A 'G' result returns true, and any other result exits with status
     * 0. Without a valid key the trial check runs: during the trial it warns and returns false,
     * and after the trial it exits with status 0. run ignores the result, so returning at all
     * means publishing continues.
     */
    private boolean checkLicense(PropertiesIni prefs) {
		boolean isValid = false;
		int daysLeft = 0;
		LicenseChecker licenseKey = new LicenseChecker();
		int trialPeriod = 30;

		if ("".equals(prefs.getQueueManagerName()) == false && "".equals(prefs.getDefaultQueue()) == false) {

			// 'G' is a valid license, 'X' an expired one
			char value = licenseKey.validateLicense("MQBT", prefs.getQueueManagerName(), prefs.getDefaultQueue(), LicenseKeys
					.getKey(), SystemInfo.getSystemId());

			if ('G' == value) {
				isValid = true;
			} else {
				if ('X' == value) {
					_log.error(_commandName + " : " + _rb.getString("popup.expiredlicense"));
				} else {
					_log.error(_commandName + " : " + _rb.getString("popup.invalidlicense"));
				}
				daysLeft = 0;
				_log.info(_rb.getString("mqbt.name") + " : " + _rb.getString("lbl.ended"));
		        System.exit(0);
			}
		}

		if (isValid == false) {
			boolean inTimeTrial = licenseKey.checkTrial("MQBT", LicenseKeys
					.getKey(), SystemInfo.getSystemId(), MQBT.class);

			if (inTimeTrial) {
				isValid = false;
				// Remaining days are the 30-day period minus the days used; for example, 12 days
				// used leaves 18.
				daysLeft = trialPeriod - licenseKey.getTrialDaysUsed();
				_log.warn(_commandName + " : " + _rb.getString("popup.unregisteredtitle") + " - " 
                  + _rb.getString("popup.timetrialremaining1") + " " + daysLeft + " " 
				  + _rb.getString("popup.timetrialremaining2"));
			} else {
				isValid = false;
				_log.error(_commandName + " : " + _rb.getString("popup.timetrialended"));
				_log.info(_rb.getString("mqbt.name") + " : " + _rb.getString("lbl.ended"));
		        System.exit(0);
			}
		}
		
		return isValid;
	}

    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle matches, which would
     * stop the constructor before option parsing.
     */
    private ResourceBundle loadBundle(Locale locale) {
	    return ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
	}

	/**
	 * Builds placeholder names from the localized labels, trimmed and with spaces replaced by
	 * underscores. It logs a one-line usage at error level and prints that line plus the
	 * per-option help to standard error. Clearing _showUsage after the first call makes every
	 * later call print nothing.
	 */
	private void printUsage() { 
		if (_showUsage) {
			String prefixMQBT = "mqbt";
	        String parmCommProfileUsage = StringUtil.replace(_rb.getString("lbl.commprofile").trim(), " ", "_");
	        String parmProfileNameUsage = StringUtil.replace(_rb.getString("lbl.profilename").trim(), " ", "_");
	        String parmTopicStringUsage = StringUtil.replace(_rb.getString("dialog.topicstring").trim(), " ", "_");
	        String parmInputFileUsage   = StringUtil.replace(_rb.getString("lbl.inputfilename").trim(), " ", "_");
	        String parmTextStringUsage  = StringUtil.replace(_rb.getString("lbl.textstring").trim(), " ", "_");
	        String parmRFHUsrFolder     = StringUtil.replace(_rb.getString("pane.usrfolder").trim(), " ", "_");
	        String parmIniFileUsage     = StringUtil.replace(_rb.getString("lbl.mqmdinifilename").trim(), " ", "_");
	        _log.error(_commandName + " : " + _rb.getString("lbl.usage").trim() + ": " + prefixMQBT + " " + _commandName + " [-a " + parmCommProfileUsage 
	        		 + "] -p " + parmProfileNameUsage + " -T " + parmTopicStringUsage 
	        		 + " {-f " + parmInputFileUsage + " -t " + parmTextStringUsage + "} [-i " + parmIniFileUsage
	        		 + "] [-S] [-P] [-R] [-r " + parmRFHUsrFolder + "]"); 
	        System.err.println();
	        System.err.println(_rb.getString("lbl.usage").trim() + ": " + prefixMQBT + " " + _commandName + " [-a " + parmCommProfileUsage 
	        		 + "] -p " + parmProfileNameUsage + " -T " + parmTopicStringUsage 
	        		 + " {-f " + parmInputFileUsage + " -t " + parmTextStringUsage + "} [-i " + parmIniFileUsage
	        		 + "] [-S] [-P] [-R] [-r " + parmRFHUsrFolder + "]");
	        System.err.println();
	        System.err.println(_rb.getString("lbl.requiredparameters").trim() + ": ");
	        System.err.println(" -a  " + _rb.getString("lbl.longhelp.pathcommprofile"));
	        System.err.println(" -p  " + _rb.getString("lbl.longhelp.profilename"));
	        System.err.println(" -T  " + _rb.getString("lbl.longhelp.topicstring"));
	        System.err.println();
	        System.err.println(_rb.getString("lbl.requiresatleastoneparameter").trim() + ": ");
	        System.err.println(" -f  " + _rb.getString("lbl.longhelp.inputfilename"));
	        System.err.println(" -t  " + _rb.getString("lbl.longhelp.textstring"));
	        System.err.println();
	        System.err.println(_rb.getString("lbl.optionalparameters").trim() + ": ");
	        System.err.println(" -i  " + _rb.getString("lbl.longhelp.mqmdinifilename"));
	        System.err.println(" -S  " + _rb.getString("lbl.longhelp.formatmqstr"));
	        System.err.println(" -P  " + _rb.getString("lbl.longhelp.formatmqrfh"));
	        System.err.println(" -R  " + _rb.getString("lbl.longhelp.formatmqrfh2"));
	        System.err.println(" -r  " + _rb.getString("lbl.longhelp.rfh2usrfolder"));
	        System.err.println(" -1  " + _rb.getString("lbl.longhelp.separaterecordoption"));
	        System.err.println();
		}
		_showUsage = false;
	}
}
