/*
 * Deletes messages older than a given age from a named queue, driven from the command line. The
 * constructor loads the locale message bundle, reads settings for this command name, logs startup
 * and parses the arguments. Any parse failure prints usage at most once and ends the process with
 * status 1, so a constructed object always holds valid options. parseArguments fills the option
 * fields, falls back to the settings file for the comm profile path, and adds the day, hour and
 * minute options into ageMillis. execute runs the license check, loads the profile store, looks up
 * the profile and hands the queue, start position, count and age to TimeBasedQueueCleaner, then
 * logs how many messages it deleted.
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
import com.calvovia.mqbt.backup.TimeBasedQueueCleaner;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;
import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

public class ClearQueueByTime
{
    /**
     * Used as the settings section for PropertiesIni, as the prefix of every log line, and as the
     * command word in the usage synopsis.
     */
    public final String commandName = "ClearQByTime";

    // ClearQByTime parms
    private String commProfilePath  = null;
    /**
     * Null means the option was not given; the missing-option check after parsing depends on that,
     * so an empty argument is stored as "" rather than null.
     */
    private String profileName      = null;
    private String queueName        = null;
    /**
     * Position to start from, counted from 1; parsing rejects any value below 1.
     */
    private int    startPosition    = 1;
    /**
     * Zero means no limit and is logged as "*". Because -c must be at least 1, zero can only come
     * from leaving the option out.
     */
    private int    messageCount     = 0;
    /**
     * -1 marks an option that was not given. Parsing rejects values below 1, so a user can never
     * supply -1 itself.
     */
    private int    olderThanDays    = -1;
    private int    olderThanHours   = -1;
    private int    olderThanMinutes = -1;
    /**
     * Example: -d 1 -m 30 gives 86400000 + 1800000 = 88200000 milliseconds.
     */
    private long   ageMillis        = 0;    // (Days * 86400000) + (Hours * 3600000) + (Minutes * 60000 )

    private PropertiesIni settings;
    /**
     * printUsage prints only while this is true and then clears it, so the usage text appears at
     * most once even when both the '?' case and the constructor's catch call it.
     */
    private boolean showUsage = true;

    private Logger logger = Logger.getLogger(MQBT.class);
    
    private ResourceBundle messages;

    public ClearQueueByTime(String[] args)
    {
        // Must come first, because the startup log, every error message and printUsage all read
        // from the bundle.
        loadMessages(Locale.getDefault());

        settings = new PropertiesIni(commandName);

        StartupLogger.logStartup(commandName, logger, messages);

        try
        {
            // The boolean result is ignored; parseArguments signals failure only by throwing,
            // which sends control to the catch below.
            parseArguments(args);
        }
        catch (Exception ex)
        {
            printUsage();

            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // The constructor never returns after bad arguments, so execute is only reached with
            // fully parsed options.
            System.exit(1);
        }
    }

    /**
     * Parses the command line options; throws when they are missing or invalid.
     */
    private boolean parseArguments(String args[]) throws Exception
    {
        boolean result = true;
        // Every letter in this spec is followed by a colon, so all eight options take an argument.
        GetOpt opt = new GetOpt(args, "a:p:q:d:h:m:s:c:");
        int c = 0;
        while ((c = opt.getNextOption()) != -1)
        {
            switch (c)
            {

                case 'a':
                {
                    String temp = opt.getOptionArg();
                    // A null argument becomes "", so the option still counts as supplied and
                    // passes the null check.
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
                    this.queueName = temp;
                    break;
                }

                case 'd':
                {
                    String temp = opt.getOptionArg();
                    if (temp == null)
                        temp = "";
                    // An empty or non-numeric argument fails parseInt and is reported the same way
                    // as an out-of-range one.
                    try
                    {
                        this.olderThanDays = Integer.parseInt(temp);
                        // Errors do not stop the loop: result is set to false and parsing
                        // continues, so every bad option is logged before the method throws.
                        if (this.olderThanDays < 1)
                        {
                            result = false;

                            logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -d " + temp);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        result = false;

                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -d " + temp);
                    }
                    break;
                }

                case 'h':
                {
                    String temp = opt.getOptionArg();
                    if (temp == null)
                        temp = "";
                    try
                    {
                        this.olderThanHours = Integer.parseInt(temp);
                        if (this.olderThanHours < 1)
                        {
                            result = false;

                            logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -h " + temp);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        result = false;

                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -h " + temp);
                    }
                    break;
                }

                case 'm':
                {
                    String temp = opt.getOptionArg();
                    if (temp == null)
                        temp = "";
                    try
                    {
                        this.olderThanMinutes = Integer.parseInt(temp);
                        if (this.olderThanMinutes < 1)
                        {
                            result = false;

                            logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -m " + temp);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        result = false;

                        logger.error(commandName + " : " + messages.getString("popup.invalidnumber") + " : -m " + temp);
                    }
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

                // Usage is printed here; this clears showUsage, so the constructor's later call to
                // printUsage prints nothing more.
                case '?':
                {
                    result = false;

                    printUsage();
                    break;
                }

                default:
                {
                    result = false;

                    // Any other option character returned by GetOpt is logged as unknown and fails
                    // the parse.
                    logger.error(commandName + " : '-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
                    break;
                }
            }
        }

        // The settings file is consulted only when -a was absent. An empty or null setting leaves
        // the path null, and the check below then reports -a as missing.
        if (this.commProfilePath == null)
        {
            String settings_path = settings.getCommProfileFile();
            if (!"".equals(settings_path) && settings_path != null)
                this.commProfilePath = settings_path;
        }

        // The else-if chain names only the first missing option, in the order -a, -p, -q.
        if (this.commProfilePath == null || this.profileName == null || this.queueName == null)
        {
            result = false;

            if (this.commProfilePath == null)
                logger.error(commandName + " : '-a' " + messages.getString("lbl.missingoption"));
            else if (this.profileName == null)
                logger.error(commandName + " : '-p' " + messages.getString("lbl.missingoption"));
            else if (this.queueName == null)
                logger.error(commandName + " : '-q' " + messages.getString("lbl.missingoption"));
        }
        // At least one of -d, -h and -m must be given; they may be combined.
        if (this.olderThanDays == -1 && this.olderThanHours == -1 && this.olderThanMinutes == -1)
        {
            result = false;

            logger.error(commandName + " : " + messages.getString("lbl.missingoption") + " : " + messages.getString("lbl.requireoneparm") + " {-d -h -m}");
        }
        else
        {
            // The long literals make each product long. For example, -d 30 gives 2592000000, which
            // is above the int maximum of 2147483647.
            if (this.olderThanDays != -1)
                ageMillis = ageMillis + (this.olderThanDays * 86400000L);

            if (this.olderThanHours != -1)
                ageMillis = ageMillis + (this.olderThanHours * 3600000L);

            if (this.olderThanMinutes != -1)
                ageMillis = ageMillis + (this.olderThanMinutes * 60000L);
        }

        // The file check runs only when all options are valid. A missing file throws a plain
        // Exception and invalid options throw IllegalArgumentException; the constructor handles
        // both the same way.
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
                logger.info("     " + StringUtil.padRight(messages.getString("dialog.qname"), " ", 20) + "=" + this.queueName);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.startposition"), " ", 20) + "=" + this.startPosition);
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.messagecount"), " ", 20) + "=" + (this.messageCount == 0 ? "*" : this.messageCount + ""));
                // Units that were not given are echoed as 0 instead of the -1 marker.
                logger.info("     " + StringUtil.padRight(messages.getString("radio.daysrb"), " ", 20) + "=" + (this.olderThanDays == -1 ? 0 : this.olderThanDays));
                logger.info("     " + StringUtil.padRight(messages.getString("radio.hoursrb"), " ", 20) + "=" + (this.olderThanHours == -1 ? 0 : this.olderThanHours));
                logger.info("     " + StringUtil.padRight(messages.getString("lbl.minutes"), " ", 20) + "=" + (this.olderThanMinutes == -1 ? 0 : this.olderThanMinutes));
            }
        }
        else
            throw new IllegalArgumentException();

        // Reaching this line means result is still true.
        return result;
    }

    /**
     * Must be called after the constructor. checkLicense may end the process before any queue
     * work, and its return value is not used.
     */
    public void execute()
    {
        checkLicense(settings);

        CommProfileStore store = new CommProfileStore();
        
        store.load(this.commProfilePath);
        
        CommProfile comm_profile = store.getProfile(this.profileName);
        // A null profile means the name was not found in the loaded store. An error is logged,
        // nothing is deleted, and the ended line is still logged.
        if (comm_profile != null)
        {
            // messageCount 0 is passed through unchanged, and ageMillis is the summed age
            // threshold in milliseconds.
            TimeBasedQueueCleaner remover = new TimeBasedQueueCleaner(comm_profile, this.queueName, startPosition, this.messageCount, this.ageMillis, commandName);
            remover.process();
            logger.info(commandName + " : " + messages.getString("lbl.totalmessagesdelete") + " " + remover.getCount());
        }
        else
        {
            logger.error(commandName + " : " + messages.getString("popup.uniquecommprofile"));
        }
        
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /**
     * When both the queue manager name and the default queue in settings are non-empty,
     * validateLicense decides. 'G' returns true at once; 'X' logs the expired message and any
     * other status logs the invalid message, and both then exit. Otherwise the trial check
     * decides: an active trial logs a warning and returns false, and an ended trial logs a message
     * and exits. Both exits use status 0.
     */
    private boolean checkLicense(PropertiesIni settingsInstance)
    {
        boolean result = false;
        int remaining_days = 0;
        LicenseChecker lic = new LicenseChecker();

        // "".equals(null) is false, so a null setting counts as non-empty here.
        if ("".equals(settingsInstance.getQueueManagerName()) == false && "".equals(settingsInstance.getDefaultQueue()) == false)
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
            
            // Example: 12 trial days used gives 30 - 12 = 18 days remaining in the warning.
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
        // The bundle is looked up for the default locale, and every user-facing text in this class
        // is read from it.
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", locale);
    }

    private void printUsage()
    {
        if (showUsage)
        {
            // Localized labels have their spaces replaced by underscores, so each placeholder
            // reads as one token in the synopsis; for example, "Profile Name" becomes
            // "Profile_Name".
            String aqmgrarg = StringUtil.replace(messages.getString("lbl.commprofile").trim(), " ", "_");
            String qmgrarg  = StringUtil.replace(messages.getString("lbl.profilename").trim(), " ", "_");
            String qarg     = StringUtil.replace(messages.getString("dialog.qname").trim(), " ", "_");

            String daysarg    = StringUtil.replace(messages.getString("radio.daysrb").trim(), " ", "_");
            String hoursarg    = StringUtil.replace(messages.getString("radio.hoursrb").trim(), " ", "_");
            String minutesarg     = StringUtil.replace(messages.getString("lbl.minutes").trim(), " ", "_");

            String startarg    = StringUtil.replace(messages.getString("lbl.startposition").trim(), " ", "_");
            String msgcountarg = StringUtil.replace(messages.getString("lbl.messagecount").trim(), " ", "_");

            // The one-line synopsis goes to the log at error level and to stderr; the
            // option-by-option help below goes to stderr only.
            logger.error(commandName + " : " + messages.getString("lbl.usage").trim() + ": "+ "mqbt" + " " +
                              commandName + " [-a " + aqmgrarg + "] -p " + qmgrarg + " -q " + qarg +
                              " {[-d " + daysarg + "] [-h " + hoursarg + "]  [-m " + minutesarg + "]} [-s " + startarg + "] [-c " + msgcountarg + "]");

            System.err.println();
            System.err.println(messages.getString("lbl.usage").trim() + ": "+ "mqbt" + " " +
                    commandName + " [-a " + aqmgrarg + "] -p " + qmgrarg + " -q " + qarg +
                    " {[-d " + daysarg + "] [-h " + hoursarg + "]  [-m " + minutesarg + "]} [-s " + startarg + "] [-c " + msgcountarg + "]");
            System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
            System.err.println();
            System.err.println(messages.getString("lbl.requiresatleastoneparameter").trim() + ": ");
            System.err.println(" -d  " + messages.getString("lbl.longhelp.olderthandays"));
            System.err.println(" -h  " + messages.getString("lbl.longhelp.olderthanhours"));
            System.err.println(" -m  " + messages.getString("lbl.longhelp.olderthanminutes"));
            System.err.println();
            System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
            System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
            System.err.println();
        }
        
        // Cleared on every call, so any later call prints nothing.
        showUsage = false;
    }
}
