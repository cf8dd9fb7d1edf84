/*
 * Drives the Report command from the command line: it collects queue, profile, layout and content
 * options and passes them to ReportMessages, which generates the report. The constructor loads
 * localized messages and INI settings, then parses and validates the arguments; on any failure it
 * prints usage and exits with status 1. execute checks the license or trial, which may end the
 * process, and finds the named profile in the profile file. It then turns the flags into
 * GetOptions for retrieval and ReportOptions for layout and content. printUsage prints at most
 * once per object through the showUsage flag.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.ReportMessages;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.model.ReportOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * This class allows a user to report in a command line manner
 * 
 */

public class ReportCommand {
    /**
     * Used as the prefix of every log line, as the name given to PropertiesIni, in the usage
     * synopsis and as the last argument to ReportMessages.
     */
    public final String commandName = "Report";
    private String commProfilePath = null;
    private String profileName = null;
    private String queueName = null;
    /**
     * First message to report, counted from 1; parseArgs rejects anything below 1.
     */
    private int startPosition = 1;
    /**
     * 0 means no limit and is logged as '*'; only the default can be 0, because -c rejects values
     * below 1.
     */
    private int messageCount = 0;
    /**
     * Inverted into the browse flag in execute, so by default messages stay on the queue.
     */
    private boolean destructiveGet = false;
    private boolean convertOnGet = false;
    private boolean displayMqmd = false;
    /**
     * Set by -N and passed on as ReportOptions.includeProperties.
     */
    private boolean displayNp = false;
    /**
     * At most one of displayHex and displayHexEbcdic can be set after parsing; execute maps them
     * to the data format 'H' or 'E', and to 'R' when neither is set.
     */
    private boolean displayHex = false;
    private boolean displayHexEbcdic = false;
    // 1 = pdf, 2 = rtf, 3 = html
    private int reportLayout = 1;

    private PropertiesIni settings = null;
    
    /**
     * Cleared by the first printUsage call, so usage printed by the '?' case is not repeated when
     * the constructor catches the parse failure.
     */
    private boolean showUsage = true;

    /**
     * Logs under the MQBT class category rather than under this class.
     */
    private Logger logger = Logger.getLogger(MQBT.class);
    /**
     * Filled by loadMessages first, because every log line and the usage text read their wording
     * from it.
     */
    private ResourceBundle messages;

    /**
     * Sets up messages, then settings, then startup logging, because parseArgs needs both the
     * messages and the INI default for -a. Any exception from parseArgs, from a rejected option or
     * a missing profile file, prints usage and ends the process, so execute only sees valid
     * fields.
     */
    public ReportCommand(final String args[])
    {
        Locale locale = Locale.getDefault();
        loadMessages(locale);
        
        // *****************************************************************
        // Initialize the properties INI file settings
        // *****************************************************************
        settings = new PropertiesIni(commandName);
        
        StartupLogger.logStartup(commandName, logger, messages);
        
        try {
            /* *********************** */
            /* parse the command Args  */
            /* **********************  */
            parseArgs(args);
        }
        catch (Exception e) {
            printUsage();
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // Exit status 1 marks bad arguments; the license and trial exits in checkLicense use
            // 0.
            System.exit(1);
        }
    }
    
    /**
     * Reads options with GetOpt, where a letter followed by ':' takes an argument, then applies
     * the INI default, required-option and conflict checks. Errors only clear rc, so each bad
     * option is logged before failing. The method never returns false: a false rc throws
     * IllegalArgumentException and a missing profile file throws Exception. A repeated option
     * overwrites the earlier value, so -l pdf -l rtf gives layout 2.
     */
    private boolean parseArgs(final String args[]) throws Exception {
        int c;
        String str;
        boolean rc = true;

        GetOpt go = new GetOpt(args, "a:p:q:c:s:l:CDMNHE");
        
        while ((c=go.getNextOption()) != -1) {
            switch (c) {
            case 'a':  // optional if set in the INI file
                str = go.getOptionArg();
                // A null argument becomes the empty string, which satisfies the missing-option
                // check but then fails the file existence check.
                commProfilePath = str != null ? str : "";
                break;
            case 'p':  // mandatory
                str = go.getOptionArg();
                profileName = str != null ? str : "";
                break;
            case 'q':  // mandatory
                str = go.getOptionArg();
                queueName = str != null ? str : "";
                break;
                
            case 's':  // optional
                str = go.getOptionArg();
                try {
                    // A missing argument is parsed as the empty string and throws
                    // NumberFormatException, reported like -s abc; the rejected value stays in the
                    // field, but the false rc stops the run.
                    startPosition = Integer.parseInt(str != null ? str : "");
                    if (startPosition < 1) {
                        rc = false;
                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + (str != null ? str : ""));
                    }
                }
                catch (NumberFormatException nfe) {
                    rc = false;
                    logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + (str != null ? str : ""));
                }
                break;
            case 'c':  // optional
                str = go.getOptionArg();
                try {
                    // Same rules as -s: -c 5 limits the report to five messages, while -c 0 or -c
                    // x is logged and fails.
                    messageCount = Integer.parseInt(str != null ? str : "");
                    if (messageCount < 1) {
                        rc = false;
                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + (str != null ? str : ""));
                    }
                }
                catch (NumberFormatException nfe) {
                    rc = false;
                    logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + (str != null ? str : ""));
                }
                break;
            case 'l':  // optional
                str = go.getOptionArg();
                // Matching ignores case, so -l HTML selects 3. Any other word, or a missing
                // argument logged as null, fails the parse, and reportLayout keeps its earlier
                // value.
                if ("pdf".equalsIgnoreCase(str)) {
                    reportLayout = 1;
                }
                else if ("rtf".equalsIgnoreCase(str)) {
                    reportLayout = 2;
                }
                else if ("html".equalsIgnoreCase(str)) {
                    reportLayout = 3;
                }
                else {
                    rc = false;
                    logger.error(commandName + " : " + messages.getString("lbl.invalidlayout") + " : '-l " + str + "'");
                }
                break;
                
            case 'C':  // optional
                convertOnGet = true;
                break;
            case 'D':  // optional
                destructiveGet = true;
                break;
            case 'M':  // optional
                displayMqmd = true;
                break;
            case 'N':  // optional
                displayNp= true;
                break;
            
            case 'H':  // optional
                displayHex = true;
                break;
            case 'E':  // optional
                displayHexEbcdic = true;
                break;
                
            case '?':
                // Prints usage at once; the cleared showUsage flag stops the constructor's catch
                // from printing it again.
                rc = false;
                printUsage();
                break;
            default:
                // Any other character is logged with its letter and fails the parse.
                rc = false;
                logger.error(commandName + " : '-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
                break;
            }
        }
        
        // *****************************************************************
        // See if the user used the -a switch.
        // If the -a switch was not used, let's see if it is populated in
        // the INI settings and if it is then we'll default to that file.
        // *****************************************************************
        if (commProfilePath == null) {
            String defaultPath = settings.getCommProfileFile();
            // Only an INI value that is neither null nor empty is used; otherwise commProfilePath
            // stays null and is reported below as a missing -a.
            if ("".equals(defaultPath) == false && defaultPath != null) {
                commProfilePath=defaultPath;
            }
        }
        
        // if any mandatory options were not specified
        if (commProfilePath == null || profileName == null || queueName == null) {
            // Only the first missing option in the order -a, -p, -q is logged, so with -p and -q
            // both absent only -p is reported.
            rc = false;
            if (commProfilePath == null) {
                logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
            }
            else if (profileName == null) {
                logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
            }
            else if (queueName == null) {
                logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
            }
        }

        // Hex and EBCDIC hex display are exclusive; giving both fails even when all other options
        // are valid.
        if (displayHex && displayHexEbcdic) {
            rc = false;
            logger.error(commandName + " : '-H', '-E' " + messages.getString("lbl.mutuallyexclusive"));
        }
        
        if (rc) {            
            // Checked only after every flag check passes, and raised as a plain Exception so the
            // constructor treats it like any other parse failure.
            File file = new File(commProfilePath);
            if (!file.exists()) {
                logger.error(commandName + " : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
                throw new Exception();
            }
            
            // Maps the layout number back to its name for the log line only; the 'pdf' default
            // also covers any value outside 1 to 3.
            String layoutStr = "pdf";
            if (reportLayout == 1) {
                layoutStr = "pdf";
            }
            else if (reportLayout == 2) {
                layoutStr = "rtf";
            }
            else if (reportLayout == 3) {
                layoutStr = "html";
            }
            
            // Echoes the accepted options, each label padded to 20 characters so the '=' signs
            // line up.
            logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ",20) + "=" + commProfilePath);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ",20) + "=" + profileName);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ",20) + "=" + queueName);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.startposition"), " ",20) + "=" + startPosition);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.messagecount"), " ",20) + "=" + (messageCount==0 ? "*" : messageCount+""));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.layout"), " ",20) + "=" + layoutStr);
            logger.info("     " + StringUtil.padRight(messages.getString("cb.convertonget"), " ",20) + "=" + convertOnGet);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.destructiveget"), " ",20) + "=" + destructiveGet);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.displaymqmd"), " ",20) + "=" + displayMqmd);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.displaynp"), " ",20) + "=" + displayNp);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.displayhex"), " ",20) + "=" + displayHex);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.displayhexebcdic"), " ",20) + "=" + displayHexEbcdic);
        }
        else {
            throw new IllegalArgumentException();
        }

        return rc;
    }
    
    /**
     * Must follow a successful constructor, since it relies on the validated fields. The closing
     * 'ended' line is logged whether or not the profile was found.
     */
    public void execute() {
        checkLicense(settings);
        
        CommProfileStore commProfileStore = new CommProfileStore();
        commProfileStore.load(commProfilePath);
        // A null result means the name is not in the loaded file; this is logged as an error and
        // the command still ends normally.
        CommProfile commProfile = commProfileStore.getProfile(profileName);

        if (commProfile != null) {
            // *****************************************************************
            // Instantiate and populate the GetOptions object
            // *****************************************************************
            GetOptions options = new GetOptions();
            options.setQueueName(queueName);
            // Fixed buffer size of 2048; no command option changes it.
            options.setBufferSize(2048); 
            options.setConvert(convertOnGet);
            // Browse unless -D was given, so a plain Report leaves the queue contents in place.
            options.setBrowse(!destructiveGet);

            // Carries the layout and content choices separately from the retrieval options in
            // GetOptions.
            ReportOptions reportOptions = new ReportOptions();
            reportOptions.layout = reportLayout;
            reportOptions.includeDescriptor = displayMqmd;
            // Message data is always included; only the descriptor and the properties depend on -M
            // and -N.
            reportOptions.includeData = true;
            reportOptions.includeProperties = displayNp;
            // Because parseArgs rejects -H together with -E, at most one of these flags is set
            // here; with neither, the format is 'R'.
            if (displayHex) {
                reportOptions.dataFormat = 'H';			
            }
            else if (displayHexEbcdic) {
                reportOptions.dataFormat = 'E';			
            }
            else {
                reportOptions.dataFormat = 'R';			
            }

            ReportMessages reportTask = new ReportMessages(commProfile, options, startPosition, messageCount, reportOptions, 
                                                           settings.isDebug(), commandName);
            reportTask.generateReport();
            // getReportedCount is read only after generateReport returns, giving the number logged
            // as retrieved.
            logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + reportTask.getReportedCount());
        }
        else {
            // Display error message - profile not found
            logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }
    
    /**
     * When the INI queue manager name and default queue both differ from the empty string, the
     * license is validated, and any status other than 'G' logs an error and exits with status 0.
     * Otherwise the trial is checked, and an ended trial also exits with status 0.
     */
    private boolean checkLicense(PropertiesIni settings)
    {
        boolean rc = false;
        int retries = 0;

        LicenseChecker lchecker = new LicenseChecker();

        if ("".equals(settings.getQueueManagerName()) == false && "".equals(settings.getDefaultQueue()) == false) {
	        char status = lchecker.validateLicense("MQBT", 
	        		                     settings.getQueueManagerName(), 
	        		                     settings.getDefaultQueue(),
	                                     LicenseKeys.getKey(), SystemInfo.getSystemId());
	        switch(status) {
	            case 'G':
	        	    // A 'G' status returns at once and skips the trial check.
	        	    return true;
	            case 'X':  // Expired license key
	                retries = 0;
                    logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
	                break;
	            default:
	                retries = 0;
                    logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
	                break;
	        }
            // Every status other than 'G' reaches this point and ends the process.
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(0);
        }
        
        if (lchecker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
        	rc = false;
            // Remaining days are 30 minus the days used, so 12 used days prints 18.
            logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") + " - " +
                      messages.getString("popup.timetrialremaining1") + " " + (30 - lchecker.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
        }
        else {
        	rc = false;
            logger.error(commandName + " : " + messages.getString("popup.timetrialended"));
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(0);
        }
        
        return rc;
    }
    
    private void loadMessages(Locale loc) {
        // Looks up the Lang bundle for the locale; ResourceBundle throws MissingResourceException
        // if none is found, and nothing here catches it.
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", loc);
    }

    /**
     * Builds the synopsis from localized labels, trimmed and with spaces turned into underscores
     * so each placeholder reads as one word; a label 'Report layout' would become 'Report_layout'.
     * The synopsis goes to the log as an error, and then, together with the help for each option,
     * including -l and -N, to standard error.
     */
    private void printUsage() 
    {
        if (showUsage) {
	        String prgName = "mqbt";
	        
	        String commProfileStr = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
	        String profileNameStr = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
	        String queueNameStr = StringUtil.replaceAll(messages.getString("dialog.qname").trim(), " ", "_");
	        String startPositionStr = StringUtil.replaceAll(messages.getString("lbl.startposition").trim(), " ", "_");
	        String messageCountStr = StringUtil.replaceAll(messages.getString("lbl.messagecount").trim(), " ", "_");
	        String layoutStr = StringUtil.replaceAll(messages.getString("lbl.layout").trim(), " ", "_");
	        
	        logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": " + prgName + " " + commandName +
	                           " [-a " + commProfileStr + "]" +
	                           " -p " + profileNameStr + 
	                           " -q " + queueNameStr + 
	                           " [-s " + startPositionStr + "]" +
	                           " [-c " + messageCountStr + "]"  +
	                           " [-l " + layoutStr + "]"  +
	                           " [-C]" +
	                           " [-D]" +
	                           " [-M]" +
	                           " [-N]" +
	                           " [-H]" +
	                           " [-E]");
	
	        System.err.println();
	        System.err.println(messages.getString("lbl.usage").trim() + ": " + prgName + " " + commandName +
	                           " [-a " + commProfileStr + "]" +
	                           " -p " + profileNameStr + 
	                           " -q " + queueNameStr + 
	                           " [-s " + startPositionStr + "]" +
	                           " [-c " + messageCountStr + "]"  +
	                           " [-l " + layoutStr + "]"  +
	                           " [-C]" +
	                           " [-D]" +
	                           " [-M]" +
	                           " [-N]" +
	                           " [-H]" +
	                           " [-E]");
	        System.err.println();
	        System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	        System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	        System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	        System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
	        System.err.println();
	        System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
	        System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
	        System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
	        System.err.println(" -l  " + messages.getString("lbl.longhelp.layout"));
	        System.err.println(" -C  " + messages.getString("cb.convertonget"));
	        System.err.println(" -D  " + messages.getString("lbl.longhelp.removemessages"));
	        System.err.println(" -M  " + messages.getString("lbl.longhelp.displaymqmd"));
	        System.err.println(" -N  " + messages.getString("lbl.longhelp.displaynp"));
	        System.err.println(" -H  " + messages.getString("lbl.longhelp.displayhex"));
	        System.err.println(" -E  " + messages.getString("lbl.longhelp.displayhexebcdic"));
	        System.err.println();
        }
        // Cleared even on the first call, so every later call prints nothing.
        showUsage = false;
    }

}
