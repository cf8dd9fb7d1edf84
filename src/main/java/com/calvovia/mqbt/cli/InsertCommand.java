/*
 * Puts messages onto a queue from the command line. The constructor loads the locale bundle, reads
 * the "Insert" settings, logs startup, and parses and checks the arguments, printing usage and
 * exiting with status 1 on any failure. run() must be called after that. It checks the licence,
 * loads the comm profile file, finds the named profile and hands the queue name, the input file or
 * text, the MQMD source or format, the usr folder and the per-record flag to MessageInserter. It
 * then logs how many messages were written. The fields set by parseArgs are the only
 * per-invocation state run() reads, apart from settings and messages.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.MessageInserter;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class InsertCommand
{
    public final String commandName = "Insert";
    private String commProfilePath  = null;
    private String profileName      = null;
	private String queueName        = null;
	private String inputFileName   = null;
	private String textString       = null;
	/**
	 * Defaults to eight blanks, the MQ "no format" value, so the format stays blank unless -S, -P
	 * or -R sets it.
	 */
	private String mqmdFormat       = "        ";
	private String usrFolder        = null;
	private String mqmdIniFileName = null;
	private boolean recordPerMessage = false;
	private PropertiesIni settings   = null;
	/**
	 * Lets usage print at most once: both the '?' option and the constructor's catch block call
	 * printUsage.
	 */
	private boolean showUsage        = true;
	/**
	 * Logs under the MQBT class, so every command writes to one shared log category.
	 */
	final private Logger logger = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    /**
     * The bundle must load first because logStartup, parseArgs and printUsage all read messages.
     * Any exception from parsing ends the JVM here, so a constructed instance always holds
     * arguments that passed validation.
     */
    public InsertCommand(String[] args)
    {
        super();
        
        loadResources(Locale.getDefault());
        
        settings = new PropertiesIni("Insert");

        StartupLogger.logStartup("Insert", logger, messages);
        
        try 
        {
            parseArgs(args);
        } 
        catch (Exception e) 
        {
            printUsage();
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(1);
        }
    }

    /**
     * Either returns true or throws. Most problems only clear options_ok so that every error gets
     * logged. Any false result becomes an IllegalArgumentException at the end, which the
     * constructor turns into usage output and exit status 1.
     */
    private boolean parseArgs(String[] args) throws Exception
    {
        boolean options_ok    = true;
        // A letter followed by a colon takes a value (a, p, q, f, t, r, i). P, S, R and 1 are bare
        // flags.
        String opt_string     = "a:p:q:f:t:r:i:PSR1";
        // These flags record which format sources were given, because mqmdFormat only keeps the
        // last one. The exclusivity check after the loop needs all of them.
        boolean iFlag     = false;
        boolean SFlag     = false;
        boolean PFlag     = false;
        boolean RFlag     = false;

        GetOpt go = new GetOpt(args, opt_string);
        int ch;
        
        while ((ch = go.getNextOption()) != -1) 
        {
            switch (ch) 
            {
                case 'a': 
                {
                    String optarg = go.getOptionArg();
                    // An option given without a value becomes "" rather than null, so it still
                    // counts as supplied in the required-option check below.
                    this.commProfilePath = (null != optarg) ? optarg : "";
                    break;
                }
                case 'p': 
                {
                    String optarg = go.getOptionArg();
                    this.profileName = (null != optarg) ? optarg : "";
                    break;
                }
                case 'q': 
                {
                    String optarg = go.getOptionArg();
                    this.queueName = (null != optarg) ? optarg : "";
                    break;
                }
                case 'f':
                {
                    String optarg = go.getOptionArg();
                    this.inputFileName = (null != optarg) ? optarg : "";
                    break;
                }
                case 't':
                {
                    String optarg = go.getOptionArg();
                    this.textString = (null != optarg) ? optarg : "";
                    break;
                }
                case 'r':
                {
                    String optarg = go.getOptionArg();
                    this.usrFolder = (null != optarg) ? optarg : "";
                    break;
                }
                case 'i':
                {
                    String optarg = go.getOptionArg();
                    iFlag = true;
                    this.mqmdIniFileName = (null != optarg) ? optarg : "";
                    break;
                }
                case 'S':
                {
                	SFlag = true;
                	// The -S, -P and -R cases each overwrite mqmdFormat. With "-S -R" the field
                	// would end up as RFH2, but the exclusivity check rejects that pair anyway.
                	this.mqmdFormat = MQConstants.MQFMT_STRING;
                    break;
                }
                case 'P':
                {
                	PFlag = true;
                	this.mqmdFormat = MQConstants.MQFMT_RF_HEADER;;
                    break;
                }
                case 'R':
                {
                	RFlag = true;
                	this.mqmdFormat = MQConstants.MQFMT_RF_HEADER_2;
                    break;
                }
                case '1':
                {
                    this.recordPerMessage = true;
                    break;
                }
                // After usage prints here, showUsage is false, so the constructor's catch block
                // does not print it a second time.
                case '?':
                {
                	options_ok = false;
                    printUsage();
                    break;  /* -? */
                }
                default:
                {
                    options_ok = false;
                    logger.error("Insert : '-" + (char)ch     + " " + messages.getString("lbl.unknownoptions"));
                    break;
                }
            }
        }

        // If -a not specified then default the comm file profile
        if (null == this.commProfilePath)
        {
            // The -a option falls back to the comm profile file from the settings. A null or empty
            // default leaves the path null, so the required-option check fails.
            String defCommProfile = settings.getCommProfileFile();
            
        	if ( (!"".equals(defCommProfile)) && 
        		 (null != defCommProfile) )
        	{
        		this.commProfilePath = defCommProfile;
        	}
        }

        // The else-if chain logs only the first missing option. With both -p and -q absent, only
        // the '-p' message appears.
        if ( (null == this.commProfilePath) ||
             (null == this.profileName)     ||
             (null == this.queueName)       || 
             ( (null == this.inputFileName) && (null == this.textString) ) )
        {
            options_ok = false;
            
            if (null == this.commProfilePath)
            {
                logger.error("Insert : '-a' " + messages.getString("lbl.missingoption"));
            }
            else if (null == this.profileName)
            {
                logger.error("Insert : '-p' " + messages.getString("lbl.missingoption"));
            }
            else if (null == this.queueName)
            {
                logger.error("Insert : '-q' " + messages.getString("lbl.missingoption"));
            }
            else if ( (null == this.inputFileName) && (null == this.textString) )
            {
                logger.error("Insert : '-f' or '-t' " + messages.getString("lbl.missingoption"));
            }
        }

		// One message per record (-1) applies only to file input, so combining it with -t fails
		// validation.
		if (   (recordPerMessage)  &&
			   (textString != null) )
		{
			options_ok = false;
			logger.error("Insert : " + messages.getString("lbl.separaterecordoptionerror"));
		}
		
		// A missing MQMD ini file throws at once instead of accumulating, so the errors after this
		// point are not logged in that case.
		if (null != this.mqmdIniFileName)
        {
            File ifile = new File(this.mqmdIniFileName);
            if (false == ifile.exists())
            {
                logger.error("Insert : " + this.mqmdIniFileName + " " + messages.getString("popup.findnofoundtitle"));
                throw new Exception();
            }
        }
		
		// Pairwise test that at most one of -i, -S, -P and -R was given. For example, "-S -i" sets
		// SFlag and iFlag and fails.
		if (   (SFlag && PFlag) ||
			   (SFlag && RFlag) ||
			   (SFlag && iFlag) ||
			   (PFlag && RFlag) ||
			   (PFlag && iFlag) ||
			   (RFlag && iFlag) )
		{
			options_ok = false;
			logger.error("Insert : '-i', '-S', '-P', '-R' " + messages.getString("lbl.mutuallyexclusive"));
		}
		
		// A usr folder needs an RFH or RFH2 format, so -r is accepted only with -P or -R. With -i
		// or no format flag, mqmdFormat is not an RF header, and -r is rejected.
		if (   (null != this.usrFolder) &&
			   ( (!MQConstants.MQFMT_RF_HEADER.equals(this.mqmdFormat)) &&
			     (!MQConstants.MQFMT_RF_HEADER_2.equals(this.mqmdFormat)) ) )
		{
			options_ok = false;
			logger.error("Insert : " + messages.getString("lbl.invalidusrfolderoption"));
		}
		
        if (options_ok)
        {
            // The comm profile file is checked on disk only after all argument checks pass. A
            // missing file throws rather than clearing options_ok.
            if (false == (new File(this.commProfilePath)).exists())
            {
                logger.error("Insert : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
                throw new Exception();
            }
            
        	logger.info("Insert : " + messages.getString("lbl.usersuppliedparms"));
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20)     + "=" + this.profileName);
        	logger.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ", 20)        + "=" + this.queueName);
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.inputfilename"), " ", 20)   + "=" + ( (null == this.inputFileName) ? " " : this.inputFileName));
        	logger.info("     " + StringUtil.padRight(messages.getString("lbl.textstring"), " ", 20)   + "=" + ( (null == this.textString) ? " " : this.textString ));

            // When an ini file supplies the MQMD, the format and usr folder are not logged, since
            // they are not in play.
            if (null != this.mqmdIniFileName)
            {
            	logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdinifilename"), " ", 20) + "=" + this.mqmdIniFileName);
            }
            else
            {
            	logger.info("     " + StringUtil.padRight(messages.getString("lbl.mqmdformat"), " ", 20) + "=" + this.mqmdFormat);
            	logger.info("     " + StringUtil.padRight(messages.getString("pane.usrfolder"), " ", 20) + "=" + ( (null == this.usrFolder) ? " " : this.usrFolder) );
            }
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.recordpermessage"), " ", 20) + "=" + this.recordPerMessage);
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return options_ok;
	}

    /**
     * Requires a successful constructor. checkLicence may end the JVM before any queue work
     * starts.
     */
    public void run()
    {
        checkLicence(settings);
    	
    	CommProfileStore ps = new CommProfileStore();
    	
    	ps.load(this.commProfilePath);
    	CommProfile cp = ps.getProfile(profileName);
    	// An unknown profile name gives null. An error is logged and nothing is inserted, but the
    	// ended line is still written.
    	if (cp != null)
    	{
    	    GetOptions getOptions = new GetOptions();
    	    getOptions.setQueueName(this.queueName);

    		MessageInserter inserter = new MessageInserter(cp, getOptions, this.inputFileName, this.mqmdIniFileName, this.textString, this.mqmdFormat, this.usrFolder, this.recordPerMessage, "Insert");
    		inserter.execute();    	

            // The file-restored message appears only for -f input that produced at least one
            // message. Text input gets only the total.
            if (this.inputFileName != null && inserter.getMessagesWritten() > 0)
            {
                logger.info("Insert : " + this.inputFileName + " " + messages.getString("lbl.veqfilerestored"));
            }

            logger.info("Insert : " + messages.getString("lbl.totalmessageswritten") + " " + inserter.getMessagesWritten());
    	}
    	else
    	{
            logger.error("Insert : " + messages.getString("popup.uniquecommprofile"));
    	}
	
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }
    
    /**
     * If both the queue manager name and the default queue settings are non-empty, a full licence
     * is validated. 'G' lets the run continue; 'X' logs the expired message; any other status logs
     * the invalid message, and both non-'G' cases exit. Otherwise the trial is checked: an active
     * trial only warns, and an ended trial exits. run() ignores the returned value.
     */
    private boolean checkLicence(PropertiesIni settings) 
    {
        boolean result = true;
        int reason = 0;
        
        LicenseChecker lc = new LicenseChecker();
        
        if (!"".equals(settings.getQueueManagerName()) && 
            !"".equals(settings.getDefaultQueue())) 
        {
            char status = lc.validateLicense("MQBT",
                                       settings.getQueueManagerName(), 
                                       settings.getDefaultQueue(),
                                       LicenseKeys.getKey(), 
                                       SystemInfo.getSystemId());
            
            if ('G' == status) 
            {
                result = true;
            } 
            else 
            {
                if ('X' == status) 
                {
                    logger.error("Insert : " + messages.getString("popup.expiredlicense"));
                } 
                else 
                {
                    logger.error("Insert : " + messages.getString("popup.invalidlicense"));
                }
                
                reason = 0;
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                
                System.exit(reason);
            }
        } 
        else 
        {
            if (lc.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) 
            {
                result = false;
                // Remaining days are 30 minus getTrialDaysUsed(), so 12 days used prints 18.
                logger.warn("Insert : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - lc.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
            } 
            else 
            {
                result = false;
                logger.error("Insert : " + messages.getString("popup.timetrialended"));
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                
                System.exit(0);
            }
        }
        return result;
    }
    
    private void loadResources(Locale l) 
    {
        // Uses the default locale passed by the constructor. A missing bundle throws
        // MissingResourceException before any logging can happen.
        this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", l);
    }
	   
    /**
     * Each placeholder is a bundle label, trimmed, with spaces turned into underscores so it reads
     * as one token; for example, a label "Profile Name" shows as Profile_Name. The usage line goes
     * to the log, then the full grouped help goes to standard error.
     */
    private void printUsage()
    {
        if (showUsage)
        {
        	String programName = "mqbt";
        	
            String profileUsage   = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
            String pn             = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
            String qn             = StringUtil.replaceAll(messages.getString("dialog.qname").trim(), " ", "_");
            String iufilename     = StringUtil.replaceAll(messages.getString("lbl.inputfilename").trim(), " ", "_");
            String tstring        = StringUtil.replaceAll(messages.getString("lbl.textstring").trim(), " ", "_");
            String usrFolder      = StringUtil.replaceAll(messages.getString("pane.usrfolder").trim(), " ", "_");
            String iniFileName    = StringUtil.replaceAll(messages.getString("lbl.mqmdinifilename").trim(), " ", "_");
            
            logger.error("Insert : " + messages.getString("lbl.usage").trim() + ": " + programName + " " + this.commandName + " " + "[-a " + profileUsage + "] -p " + pn + " -q " + qn + " {-f " + iufilename + " -t " + tstring + "} [-i " + iniFileName + "] [-S] [-P] [-R] [-r " + usrFolder + "]");
            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": " + programName + " " + this.commandName + " " + "[-a " + profileUsage + "] -p " + pn + " -q " + qn + " {-f " + iufilename + " -t " + tstring + "} [-i " + iniFileName + "] [-S] [-P] [-R] [-r " + usrFolder + "]");
            System.err.println();
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
            System.err.println();
            System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
            System.err.println(" -f  " + messages.getString("lbl.longhelp.inputfilename"));
            System.err.println(" -t  " + messages.getString("lbl.longhelp.textstring"));
            System.err.println();
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -i  " + messages.getString("lbl.longhelp.mqmdinifilename"));
            System.err.println(" -S  " + messages.getString("lbl.longhelp.formatmqstr"));
            System.err.println(" -P  " + messages.getString("lbl.longhelp.formatmqrfh"));
            System.err.println(" -R  " + messages.getString("lbl.longhelp.formatmqrfh2"));
            System.err.println(" -r  " + messages.getString("lbl.longhelp.rfh2usrfolder"));
            System.err.println(" -1  " + messages.getString("lbl.longhelp.separaterecordoption"));
            System.err.println();
        }
        // Cleared even on the first call, so later calls print nothing.
        showUsage = false;
    }
}
