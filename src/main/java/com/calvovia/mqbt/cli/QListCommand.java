/*
 * Lists the queues of a queue manager reached through a named comm profile, filtered by a name
 * mask, an optional queue type and whether system queues are included. The constructor loads the
 * locale bundle, reads the "QList" settings and parses and checks the arguments, printing usage
 * and exiting with status 1 on failure. run() must follow. It checks the licence, looks up the
 * profile, runs QueueLister, and builds one fixed-width line per queue, with optional type, depth
 * and two count columns. The text goes to a file if -f was given, otherwise to standard output.
 */
package com.calvovia.mqbt.cli;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.backup.QueueLister;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.MessageFileStore;
import com.calvovia.mqbt.util.StartupLogger;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class QListCommand
{
    public final String commandName = "QList";
    private String commProfilePath   = null;
    private String profileName       = null;
    private String  outputFileName   = null;
    /**
     * Used as the name filter unless -k replaces it. A -k with no value sets it to "".
     */
    private String  mask             = "*";
    /**
     * Lists every queue type unless -t narrows it to one.
     */
    private int     queueType        = MQConstants.MQQT_ALL;   
    /**
     * The four show flags only choose which extra columns run() appends after the queue name. They
     * do not change what QueueLister fetches.
     */
    private boolean  showQueueDepth   = false;
    private boolean  showQueueType    = false;
    private boolean  showIpProcs      = false;
    private boolean  showOpProcs      = false;
    /**
     * Passed to QueueLister by -S; without it, system queues are excluded from the request.
     */
    private boolean includeSystemQueues = false;
    private PropertiesIni settings   = null;
    private boolean showUsage        = true;
    final private Logger logger = Logger.getLogger(MQBT.class);
    private ResourceBundle messages;

    /**
     * The bundle loads first because logStartup, parseArgs and printUsage read it. Any exception
     * from parsing, including IllegalArgumentException from a failed check, exits with status 1
     * after usage is printed.
     */
    public QListCommand(String[] args)
    {
        super();
        
        loadResources(Locale.getDefault());
        
        settings = new PropertiesIni("QList");

        StartupLogger.logStartup("QList", logger, messages);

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
     * Either returns true or throws. Errors clear options_ok so that all of them are logged, then
     * the final branch throws IllegalArgumentException.
     */
    private boolean parseArgs(String[] args) throws Exception
    {
        boolean options_ok = true;
        // Options a, p, f, t and k take values. D, T, I, O and S are flags.
        String opt_string  = "a:p:f:t:k:DTIOS";

        GetOpt go = new GetOpt(args, opt_string);
        int ch;
        
        while ((ch = go.getNextOption()) != -1) 
        {
            switch (ch) 
            {
                case 'a': 
                {
                    String optarg = go.getOptionArg();
                    // A missing value becomes "" so the option still counts as given in the
                    // required check.
                    this.commProfilePath = (null != optarg) ? optarg : "";
                    break;
                }
                case 'p': 
                {
                    String optarg = go.getOptionArg();
                    this.profileName = (null != optarg) ? optarg : "";
                    break;
                }
                case 'f':
                {
                    String optarg = go.getOptionArg();
                    this.outputFileName = (null != optarg) ? optarg : "";
                    break;
                }
                case 'k':
                {
                    String optarg = go.getOptionArg();
                    this.mask = (null != optarg) ? optarg : "";
                    break;
                }
                case 't':
                {
                    String optarg = go.getOptionArg();
                    String type   = (null != optarg) ? optarg : "";
                    // Only the first letter of the -t value is compared, ignoring case. "Local",
                    // "l" and "LQ" all map to MQQT_LOCAL, while "x" logs an invalid-type error and
                    // fails validation.
                    if ("l".equalsIgnoreCase(type.substring(0, 1)))
                    {
                        queueType = MQConstants.MQQT_LOCAL;
                    }
                    else if ("a".equalsIgnoreCase(type.substring(0, 1)))
                    {
                        queueType = MQConstants.MQQT_ALIAS;
                    }
                    else if ("r".equalsIgnoreCase(type.substring(0, 1)))
                    {
                        queueType = MQConstants.MQQT_REMOTE;
                    }
                    else if ("c".equalsIgnoreCase(type.substring(0, 1)))
                    {
                        queueType = MQConstants.MQQT_CLUSTER;
                    }
                    else
                    {
                        options_ok = false;
                        logger.error("QList : " + messages.getString("lbl.invalidqueuetype"));
                    }
                    break;
                }
                case 'D':
                {
                    showQueueDepth = true;
                    break; 
                }
                case 'T':
                {
                    showQueueType = true;
                    break; 
                }
                case 'I':
                {
                    showIpProcs = true;
                    break; 
                }
                case 'O':
                {
                    showOpProcs = true;
                    break; 
                }
                case 'S':
                {
                    includeSystemQueues = true;
                    break; 
                }
                // Usage prints here and showUsage goes false, so the constructor's catch block
                // does not repeat it.
                case '?':
                {
                    options_ok = false;
                    printUsage();
                    break;  /* -? */
                }
                default:
                {
                    options_ok = false;
                    logger.error("QList : '-" + (char)ch + " " + messages.getString("lbl.unknownoptions"));
                    break;
                }
            }
        }

        // If -a not specified then default the comm file profile
        if (null == this.commProfilePath)
        {
            // The -a option falls back to the settings' comm profile file. A null or empty default
            // leaves it null, so validation fails with the '-a' message.
            String defCommProfile = settings.getCommProfileFile();
            
            if ( (!"".equals(defCommProfile)) && 
                 (null != defCommProfile) )
            {
                this.commProfilePath = defCommProfile;
            }
        }
        
        // Only -a and -p are required. The else-if chain reports just the first one missing.
        if ( (null == this.commProfilePath) ||
             (null == this.profileName) )
        {
            options_ok = false;
            
            if (null == this.commProfilePath)
            {
                logger.error("QList : '-a' " + messages.getString("lbl.missingoption"));
            }
            else if (null == this.profileName)
            {
                logger.error("QList : '-p' " + messages.getString("lbl.missingoption"));
            }
        }

        if (options_ok) 
        {
            // The profile file's existence is checked only after the argument checks pass. A
            // missing file throws at once.
            if (false == (new File(this.commProfilePath)).exists())
            {
                logger.error("QList : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
                throw new Exception();
            }
            
            // log the user supplied parameters
            logger.info("QList : " + messages.getString("lbl.usersuppliedparms"));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20)            + "=" + this.commProfilePath);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20)                + "=" + this.profileName);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.outputfilenametitle"), " ", 20)   + "=" + ( (null == this.outputFileName) ? " " : this.outputFileName));
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.mask"), " ", 20)            + "=" + this.mask);
            // This label is only for the log. It stays "All" when -t was not given, because
            // queueType then keeps MQQT_ALL.
            String qType = "All";
            if (queueType == MQConstants.MQQT_LOCAL)
            {
                qType = "Local Queue";
            }
            else if (queueType == MQConstants.MQQT_ALIAS)
            {
                qType = "Alias Queue";
            }
            else if (queueType == MQConstants.MQQT_REMOTE)
            {
                qType = "Remote Queue";
            }
            else if (queueType == MQConstants.MQQT_CLUSTER)
            {
                qType = "Cluster Queue";
            }
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.qtype"), " ", 20)       + "=" + qType);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.showqdepth"), " ", 20)     + "=" + showQueueDepth);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.showqtype"), " ", 20)      + "=" + showQueueType);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.showipprocs"), " ", 20)    + "=" + showIpProcs);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.showopprocs"), " ", 20)    + "=" + showOpProcs);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.includesystemqueues"), " ", 20)    + "=" + includeSystemQueues);
        }
        else 
        {
            throw new IllegalArgumentException();
        }
        
        return options_ok;
    }

    /**
     * Requires a successful constructor. checkLicence may exit the JVM before the queue manager is
     * contacted.
     */
    public void run()
    {
        checkLicence(settings);
        
        CommProfileStore ps = new CommProfileStore();
        
        ps.load(this.commProfilePath);
        CommProfile cp = ps.getProfile(profileName);
        // An unknown profile name logs an error and skips listing, but the ended line is still
        // logged.
        if (cp != null)
        {
            QueueLister qLister = new QueueLister(cp, this.mask, this.queueType, this.includeSystemQueues, "QList");
            qLister.execute();
            // Each row is read as strings at indexes 0 to 4: name, type, depth, input and output counts.
            Object[][] data = qLister.getQueueList();
            // An empty result logs a no-match warning that includes the mask. No file is written
            // and nothing is printed.
            int length = data.length;
            if (length > 0)
            {
                // The initial capacity of 0x10000 (65536) characters is only a sizing hint; the
                // buffer grows if the list is longer.
                StringBuffer sb = new StringBuffer(0x10000);
                for (int x = 0; x < length; x++)
                {
                    // Rows with a null name are skipped, so they add no blank lines to the output.
                    if (null != data[x][0])
                    {
                        // The name column is padded to 50 characters. Optional columns follow in a
                        // fixed order: type padded to 10, depth to 7, and the input and output
                        // counts to 5 each, with padLeft used for the three numeric ones. With -T
                        // and -D, each line is 67 characters before the newline.
                        sb.append(StringUtil.padRight((String)data[x][0], " ", 50));
                        
                        if (showQueueType)
                        {
                            sb.append(StringUtil.padRight((String)data[x][1], " ", 10));
                        }
                        if (showQueueDepth)
                        {
                            sb.append(StringUtil.padLeft((String)data[x][2], " ", 7));
                        }
                        if (showIpProcs)
                        {
                            sb.append(StringUtil.padLeft((String)data[x][3], " ", 5));
                        }
                        if (showOpProcs)
                        {
                            sb.append(StringUtil.padLeft((String)data[x][4], " ", 5));
                        }
                        sb.append("\n");
                    }
                }
        
                if (outputFileName != null)
                {
                    MessageFileStore mfs = new MessageFileStore();
                    // getBytes() with no argument encodes with the platform default charset, so
                    // the file's bytes depend on the running JVM.
                    byte[] sba = sb.toString().getBytes();
                    try
                    {
                        mfs.appendBytes(this.outputFileName, sba, false);
                        logger.info("QList : " + messages.getString("lbl.successlistofqueuestofile") + " : " + this.outputFileName);
                    }
                    catch (IOException ioe)
                    {
                        logger.error("QList : " + ioe.getLocalizedMessage());
                    }
                }
                else
                {
                    // Without -f the list goes to standard output, while log messages go through
                    // log4j.
                    System.out.println(sb.toString());
                }
            }
            else
            {
               logger.warn("QList : " + messages.getString("lbl.nomatchingqueues") + " " + this.mask);
            }
        }
        else
        {
            logger.error("QList : " + messages.getString("popup.uniquecommprofile"));
        }
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }
    
    /**
     * If both the queue manager name and the default queue settings are non-empty, a full licence
     * is validated: 'G' continues, 'X' logs the expired message, other statuses log the invalid
     * message, and every non-'G' status exits. With either setting empty, the trial check decides
     * instead, warning when the trial is active and exiting when it has ended. run() does not use
     * the returned value.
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
                    logger.error("QList : " + messages.getString("popup.expiredlicense"));
                } 
                else 
                {
                    logger.error("QList : " + messages.getString("popup.invalidlicense"));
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
                logger.warn("QList : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - lc.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
            } 
            else 
            {
                result = false;
                logger.error("QList : " + messages.getString("popup.timetrialended"));
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                
                System.exit(0);
            }
        }
        
        return result;
    }
    
    /**
     * Loads the bundle for the given locale. A missing bundle throws MissingResourceException out
     * of the constructor, before the parsing try block.
     */
    private void loadResources(Locale l) 
    {
        // basename, locale
        this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", l);
    }
    
    /**
     * Placeholders are bundle labels, trimmed, with spaces replaced by underscores so each reads
     * as one token; for example, a label "Queue Type" shows as Queue_Type. The usage line is
     * logged, then grouped help is printed to standard error: required options first, then
     * optional ones.
     */
    private void printUsage()
    {
        if (showUsage)
        {
            String programName      = "mqbt";

            String profileUsage     = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
            String pn               = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
            String iufilename       = StringUtil.replaceAll(messages.getString("lbl.inputfilename").trim(), " ", "_");
            String mask             = StringUtil.replaceAll(messages.getString("dialog.mask").trim(), " ", "_");
            String type             = StringUtil.replaceAll(messages.getString("dialog.qtype").trim(), " ", "_");
            
            logger.error("QList : " + messages.getString("lbl.usage").trim() + ": " + programName + " " + this.commandName + " " + "[-a " + profileUsage + "] -p " + pn + " [-f " + iufilename + "] [-t " + type + "] [-k " + mask + "] [-D] [-T] [-I] [-O]");
            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": " + programName + " " + this.commandName + " " + "[-a " + profileUsage + "] -p " + pn + " [-f " + iufilename + "] [-t " + type + "] [-k " + mask + "] [-D] [-T] [-I] [-O] [-S]");
            System.err.println();
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println();
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -f  " + messages.getString("lbl.longhelp.outputfilename"));
            System.err.println(" -t  " + messages.getString("lbl.longhelp.qtype"));
            System.err.println(" -k  " + messages.getString("lbl.longhelp.mask"));
            System.err.println(" -D  " + messages.getString("lbl.longhelp.showcurdepth"));
            System.err.println(" -T  " + messages.getString("lbl.longhelp.showqtype"));
            System.err.println(" -I  " + messages.getString("lbl.longhelp.ipprocs"));
            System.err.println(" -O  " + messages.getString("lbl.longhelp.opprocs"));
            System.err.println(" -S  " + messages.getString("lbl.longhelp.systemqueues"));
            System.err.println();
        }
        // Cleared unconditionally, so any later call within this run prints nothing.
        showUsage = false;
    }
}
