/*
 * Copies messages from a source queue to a target queue from the command line. The constructor
 * loads the message bundle, reads settings for this command, logs startup and parses the
 * arguments; a parse failure prints usage at most once and exits with status 1. parseArguments
 * fills the option fields, takes the comm profile path from settings when -a is absent, and throws
 * unless the profile, both queues and an existing profile file are all present. execute runs the
 * license check and loads the profile. It then builds GetOptions for the source queue and passes
 * them, with start position, count, target queue and the -L flag, to BackupQueueDeliverer, and
 * logs the processed count.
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
import com.calvovia.mqbt.backup.BackupQueueDeliverer;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class CopyQueue
{
    /**
     * Used as the settings section, as the log-line prefix and as the command word in the usage
     * synopsis.
     */
    public final String commandName = "Copy";

    // Copy parms
    private String  commProfilePath    = null;
    /**
     * Null means not supplied; the required-option check after parsing tests each string field for
     * null.
     */
    private String  profileName        = null;
    private String  sourceQueue        = null;
    private String  targetQueue        = null;
    /**
     * Counted from 1; parsing rejects values below 1.
     */
    private int     startPosition      = 1;
    /**
     * Zero means no limit and is logged as "*". A given -c must be at least 1, so zero only arises
     * when the option is absent.
     */
    private int     messageCount       = 0;
    /**
     * Set only by -L, which takes no argument, and passed to the deliverer unchanged.
     */
    private boolean removeDlh          = false;
    /**
     * printUsage clears this on its first call, so the '?' case and the constructor's catch
     * together print usage only once.
     */
    private boolean showUsage          = true;

    private PropertiesIni settings;

    private ResourceBundle messages = null;
    private Logger logger = Logger.getLogger(MQBT.class);

    public CopyQueue(String[] args)
    {
        // Loaded before anything else, because the startup log and every message below read from
        // the bundle.
        loadMessages(Locale.getDefault());
                
        settings = new PropertiesIni(commandName);
        
        StartupLogger.logStartup(commandName, logger, messages);
        
        try
        {
            // The return value is ignored; failure is signalled only by an exception.
            parseArguments(args);
        }
        catch (Exception ex)
        {
            printUsage();

            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // The process ends here on bad arguments, so execute only ever sees validated options.
            System.exit(1);
        }
    }

    private boolean parseArguments(String args[]) throws Exception
    {
        boolean result = true;
        // All options take an argument except L, which has no colon after it in the spec.
        GetOpt opt = new GetOpt(args, "a:p:q:t:c:s:L");

        int c = 0;
        while ((c = opt.getNextOption()) != -1)
        {
            switch (c)
            {

                case 'a':
                {
                    String temp = opt.getOptionArg();
                    
                    // A null argument becomes "", which still counts as supplied for the string
                    // options and fails parseInt for the numeric ones.
                    if (temp == null)
                        temp = "";
                    this.commProfilePath = temp;
                    break;
                }

                case 'p':
                {
                    String temp = opt.getOptionArg();
                    
                    if (temp == null)
                        temp = "";
                    this.profileName = temp;
                    break;
                }

                case 'q':
                {
                    String temp = opt.getOptionArg();
                    
                    if (temp == null)
                        temp = "";
                    this.sourceQueue = temp;
                    break;
                }

                case 's':
                {
                    String temp = opt.getOptionArg();
                    
                    if (temp == null)
                        temp = "";
                    try
                    {
                        this.startPosition = Integer.parseInt(temp);
                        // An invalid value sets result to false but parsing continues, so every
                        // bad option is logged before the method throws.
                        if (this.startPosition < 1)
                        {
                            result = false;

                            logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + temp);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        result = false;

                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -s " + temp);
                    }
                    break;
                }

                case 'c':
                {
                    String temp = opt.getOptionArg();
                    
                    if (temp == null)
                        temp = "";
                    try
                    {
                        this.messageCount = Integer.parseInt(temp);
                        if (this.messageCount < 1)
                        {
                            result = false;

                            logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + temp);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        result = false;

                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -c " + temp);
                    }
                    break;
                }

                case 'L':
                {

                    this.removeDlh = true;
                    break;
                }

                case 't':
                {
                    String temp = opt.getOptionArg();
                    
                    if (temp == null)
                        temp = "";
                    this.targetQueue = temp;
                    break;
                }

                // Usage is printed here and showUsage is cleared, so the constructor's catch adds
                // no second copy.
                case '?':
                {
                    result = false;

                    printUsage();
                    break;
                }

                default:
                {
                    result = false;

                    // Any other option character is logged as unknown and fails the parse.
                    logger.error(commandName + " : '-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
                    break;
                }
            }
        }

        // Falls back to the settings file only when -a was absent. An empty or null setting leaves
        // the path null, and the check below then reports it.
        if (this.commProfilePath == null)
        {
            String settings_path = settings.getCommProfileFile();
            if (!"".equals(settings_path) && settings_path != null)
                this.commProfilePath = settings_path;
        }

        // All four of the profile path, profile name, source queue and target queue are required;
        // the else-if chain logs only the first one missing, in that order.
        if (this.commProfilePath == null || this.profileName == null || this.sourceQueue == null || this.targetQueue == null)
        {
            result = false;

            if (this.commProfilePath == null)
                logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
            else if (this.profileName == null)
                logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
            else if (this.sourceQueue == null)
                logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
            else if (this.targetQueue == null)
                logger.error(commandName + " : '-t' " + messages.getString("lbl.missingoption"));
        }

        // Only a fully valid set of options reaches the file check. A missing profile file throws
        // a plain Exception, while bad options throw IllegalArgumentException below.
        if (result == true)
        {
            File temp = new File(this.commProfilePath);
            if (temp.exists() == false)
            {
                logger.error(commandName + " : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));

                throw new Exception();
            }
            else
            {
                logger.info(commandName + " : " + messages.getString("lbl.usersuppliedparms"));
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.sourceq"), " ", 20) + "=" + this.sourceQueue);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.targetq"), " ", 20) + "=" + this.targetQueue);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.startposition"), " ", 20) + "=" + this.startPosition);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.messagecount"), " ", 20) + "=" + (this.messageCount == 0 ? "*" : this.messageCount + ""));
                logger.info("     " + StringUtil.padRight(messages.getString("cb.removedlh"), " ", 20) + "=" + this.removeDlh);
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
        
        // Reaching this line means result is still true.
        return result;
    }

    public void execute()
    {
        // May end the process before any queue work; the returned value is not used.
        checkLicense(settings);
        
        CommProfileStore store = new CommProfileStore();
        
        store.load(this.commProfilePath);
        
        // Null means the profile name was not found in the store loaded from the path. The else
        // branch logs an error and copies nothing.
        CommProfile copyMgrProf = store.getProfile(this.profileName);
        if (copyMgrProf != null)
        {
            // Reads from the source queue with the browse flag set; the numeric option value is
            // passed through as written.
            GetOptions options = new GetOptions();
            options.setQueueName(this.sourceQueue);
            options.setOptions(2048);
            options.setBrowse(true);

            // The target queue, start position, count and -L flag go straight to the deliverer,
            // which does the copying.
            BackupQueueDeliverer copier = new BackupQueueDeliverer(copyMgrProf, options, this.startPosition, this.messageCount, this.targetQueue, this.removeDlh, commandName);
            copier.deliverBackedUpMessages();
            logger.info(commandName + " : " + messages.getString("lbl.totalmessagesretrieve") + " " + copier.getProcessedCount());
        }
        else
        {
            logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /**
     * With both the queue manager name and the default queue set in settings (null counts as set,
     * since "".equals(null) is false), validateLicense decides. 'G' returns true; 'X' logs expired
     * and any other status logs invalid, and both then exit. Otherwise an active trial logs the
     * days left and returns false, and an ended trial logs and exits. Both exits use status 0.
     */
    private boolean checkLicense(PropertiesIni settingsInstance)
    {
        boolean result = false;
        int remaining_days = 0;
        LicenseChecker lic = new LicenseChecker();

        if ("".equals(settingsInstance.getQueueManagerName()) != true && "".equals(settingsInstance.getDefaultQueue()) != true)
        {
            char lic_status = lic.validateLicense("MQBT", settingsInstance.getQueueManagerName(), settingsInstance.getDefaultQueue(), LicenseKeys.getKey(), SystemInfo.getSystemId());
            if ('G' == lic_status)
            {
                return true;
            }
            else if ('X' == lic_status)
            {
                logger.error(commandName + " : " + messages.getString("popup.expiredlicense"));
            }
            else
            {
                logger.error(commandName + " : " + messages.getString("popup.invalidlicense"));
            }

            result = false;
            
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(result ? 0 : 0);
        }

        if (lic.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class))
        {
            result = false;
            
            // Example: 25 trial days used leaves 30 - 25 = 5 days reported.
            remaining_days = 30 - lic.getTrialDaysUsed();
            
            logger.warn(commandName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + remaining_days + " " + messages.getString("popup.timetrialremaining2"));
        }
        else
        {
            result = false;
            
            logger.error(commandName + " : " + messages.getString("popup.timetrialended"));
            
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            System.exit(result ? 0 : 0);
        }
        
        return result;
    }

    private void loadMessages(Locale locale)
    {
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
    }
    
    private void printUsage()
    {
        if (showUsage)
        {
            // Spaces in each localized label become underscores so every placeholder is one token;
            // for example, "Target Queue" becomes "Target_Queue".
            String aqmgrarg     = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
            String qmgrarg      = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
            String sqarg        = StringUtil.replace(messages.getString("lbl.sourceq").trim(), " ", "_");
            String tqarg        = StringUtil.replace(messages.getString("lbl.targetq").trim(), " ", "_");
            String startarg     = StringUtil.replace(messages.getString("lbl.startposition").trim(), " ", "_");
            String msgcountarg  = StringUtil.replace(messages.getString("lbl.messagecount").trim(), " ", "_");

            // The synopsis goes to the log at error level and to stderr; the detailed option list
            // goes to stderr only.
            logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": "+ "mqbt" + " " + commandName + " [-a " + aqmgrarg + "] -p " + qmgrarg + " -q " + sqarg + " -t " + tqarg + " " + "[-s " + startarg + "] [-c " + msgcountarg + "] [-L]");
            
            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": "+ "mqbt" + " " + commandName + " [-a " + aqmgrarg + "] -p " + qmgrarg + " -q " + sqarg + " -t " + tqarg + " " + "[-s " + startarg + "] [-c " + msgcountarg + "] [-L]");
            System.err.println();
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
            System.err.println(" -t  " + messages.getString("lbl.longhelp.qtargetname"));
            System.err.println();
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
            System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
            System.err.println(" -L  " + messages.getString("cb.removedlh"));
            System.err.println();
        }
        
        // Cleared unconditionally, so any later call prints nothing.
        showUsage = false;
    }
}
