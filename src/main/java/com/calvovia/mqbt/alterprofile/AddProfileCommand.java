/*
 * Adds one named connection profile to a comm profile file, using command-line options. The
 * constructor loads the localized message bundle and the command's PropertiesIni settings. It then
 * calls parseArgs, which reads each option into a field, fills in defaults, cross-checks related
 * options and logs the accepted values. Any parsing failure prints usage once and ends the JVM
 * with status 1. The caller then runs saveProfile, which first goes through checkLicense (this can
 * also end the JVM), creates the file if it is absent, and stores a CommProfile built from the
 * fields unless that profile name is already taken.
 */
package com.calvovia.mqbt.alterprofile;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.event.format.CipherSpecs;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * The add Profile command
 */
public class AddProfileCommand {
    /** The name of the command. */
    public final String commandName = "AddProfile";

    /**
     * Path of the comm profile file. It stays null until -a is given or parseArgs reads a
     * non-empty default from settings, and null after parsing means the required check fails.
     */
    private String       commProfile;
    /**
     * Key of the new profile inside the file. It is required, and saveProfile uses it both to
     * detect a duplicate and to store the new entry.
     */
    private String      profileName;
    private String          qmgrName;
    /**
     * Platform code, one of 'A', 'D' or 'M'. It starts as 'A', and the last of -A, -D or -M on the
     * command line wins because each one simply overwrites it.
     */
    private char            platform;
    private String           userId;
    private String         password;
    private boolean   userIdCompatibility;
    /**
     * Null means no host was given. parseArgs requires the host and channel to be both present or
     * both absent, and saveProfile stores empty strings and port 0 when the host is null.
     */
    private String         hostName;
    private String      channelName;
    /**
     * -1 marks a port that was not given. parseArgs replaces it with 1414 when a host is set, and
     * an explicit -n must parse to 1 or more.
     */
    private int                  port;
    /**
     * The exit fields start as empty strings rather than null, so the name/jar pairing checks in
     * parseArgs can rely on "".equals alone.
     */
    private String   securityExitName;
    private String    securityExitJar;
    private String   securityExitData;
    private String       sendExitName;
    private String        sendExitJar;
    private String       sendExitData;
    private String    receiveExitName;
    private String     receiveExitJar;
    private String    receiveExitData;
    /**
     * An empty value means no cipher spec. A non-empty value must be accepted by
     * CipherSpecs.isKnownCipher or parsing fails.
     */
    private String      cipherSpecName;
    private String            peerName;
    private boolean        fipsRequired;
    /**
     * An empty value skips the existence, isFile and canRead checks. A non-empty path must pass
     * all three.
     */
    private String      trustedStore;
    private String trustedStorePassword;
    private String          keyStore;
    private String   keyStorePassword;
    /**
     * Null means -l was not given. When the value is non-empty and -o was absent, parseArgs sets
     * the port to 389.
     */
    private String          ldapServer;
    private int                ldapPort;

    /**
     * Command settings, read by parseArgs for a default profile file and by checkLicense for the
     * license inputs.
     */
    private PropertiesIni settings;
    /**
     * Cleared by the first printUsage call. When a '?' option has already printed usage, the
     * constructor's failure handler then prints nothing more.
     */
    private boolean showUsage;
    /**
     * Messages go to the logger registered for the MQBT class, not one named after this command.
     */
    private Logger log = Logger.getLogger(MQBT.class);
    /**
     * Localized labels. They are loaded first in the constructor because startup logging, parsing
     * errors and usage text all read from them.
     */
    private ResourceBundle messages;

    /**
     * Constructor
     */
    public AddProfileCommand(String[] ar) {
        super();

        // Every field is set explicitly because the sentinels carry meaning. Null marks the
        // required, host, channel and LDAP options as absent, "" marks exits and stores as absent,
        // and -1 marks a port as not given.
        this.commProfile             = null;
        this.profileName             = null;
        this.qmgrName                = null;
        this.platform                = 'A';
        this.userId                  = "";
        this.password                = "";
        this.userIdCompatibility     = false;
        this.hostName                = null;
        this.channelName             = null;
        this.port                    = -1;
        this.securityExitName        = "";
        this.securityExitJar         = "";
        this.securityExitData        = "";
        this.sendExitName            = "";
        this.sendExitJar             = "";
        this.sendExitData            = "";
        this.receiveExitName         = "";
        this.receiveExitJar          = "";
        this.receiveExitData         = "";
        this.cipherSpecName          = "";
        this.peerName                = "";
        this.fipsRequired            = false;
        this.trustedStore            = "";
        this.trustedStorePassword    = "";
        this.keyStore                = "";
        this.keyStorePassword        = "";
        this.ldapServer              = null;
        this.ldapPort                = -1;

        this.settings = null;
        this.showUsage = true;
        
        // This must run before anything else here, since StartupLogger, parseArgs and printUsage
        // all call messages.getString.
        loadMessages(Locale.getDefault());

        // Settings must exist before parseArgs, which falls back to settings.getCommProfileFile
        // when -a is absent.
        this.settings = new PropertiesIni(this.commandName);

        StartupLogger.logStartup(this.commandName, this.log, this.messages);

        // parseArgs either returns true or throws. Any exception, including one from a missing
        // bundle key or from GetOpt itself, takes the failure path below.
        try {
            parseArgs(ar);
        } catch (Exception e) {
            // If usage was already shown during parsing, this call does nothing.
            printUsage();

            log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            // Exiting with status 1 means a caller never reaches saveProfile with invalid or
            // incomplete fields.
            System.exit(1);
        }
    }

    /**
     * Parse the command line arguments.
     * @return true if all arguments are valid, otherwise an IllegalArgumentException is thrown
     */
    private boolean parseArgs(String[] ar) throws Exception {
        int 	  c;
        String value;
        // Errors only clear this flag instead of returning early, so every problem is logged in a
        // single run. The method throws only at the end.
        boolean argsFlag = true;

        // Every letter here needs a matching case in the switch below, and a letter followed by
        // ':' takes an argument. C, A, D, M and F are flags without one.
        GetOpt opts = new GetOpt(ar, "a:p:m:u:w:h:n:c:x:f:g:i:b:e:r:q:z:s:d:t:v:k:j:l:o:CADMF");

        // Reads options one by one until GetOpt returns -1. Each case stores its argument or sets
        // a flag.
        while ((c = opts.getNextOption()) != -1) {
            switch (c) {
                case 'a':
                    value  = opts.getOptionArg();
                    // A null argument becomes an empty string, so an option that was given always
                    // leaves its field non-null. The same conversion repeats for every option that
                    // takes a value.
                    this.commProfile = ((value != null) ? value : "");
                    break;

                case 'p':
                    value  = opts.getOptionArg();
                    this.profileName = ((value != null) ? value : "");
                    break;

                case 'm':
                    value  = opts.getOptionArg();
                    this.qmgrName = ((value != null) ? value : "");
                    break;

                case 'u':
                    value  = opts.getOptionArg();
                    this.userId = ((value != null) ? value : "");
                    break;

                case 'w':
                    value  = opts.getOptionArg();
                    this.password = ((value != null) ? value : "");
                    break;
                    
                case 'h':
                    value  = opts.getOptionArg();
                    this.hostName = ((value != null) ? value : "");
                    break;

                case 'n':
                    value  = opts.getOptionArg();
                    try {
                        // -n must be an integer of at least 1. "-n 0" fails the range test, while
                        // "-n abc" or an empty argument throws NumberFormatException. Both log the
                        // bad text and clear argsFlag without stopping the loop.
                        this.port = Integer.parseInt(((value != null) ? value : ""));
                        if (this.port < 1) {
                            argsFlag = false;
                            log.error("AddProfile : " + messages.getString("popup.invalidnumber") + " : -n " + ((value != null) ? value : ""));
                        }
                    } catch (NumberFormatException nfe) {
                        argsFlag = false;
                        log.error("AddProfile : " + messages.getString("popup.invalidnumber") + " : -n " + ((value != null) ? value : ""));
                    }
                    break;

                case 'c':
                    value  = opts.getOptionArg();
                    this.channelName = ((value != null) ? value : "");
                    break;

                case 'x':
                    value  = opts.getOptionArg();
                    // The security exit triplet is -x class name, -f jar path and -g data. The
                    // name and jar are cross-checked after the loop.
                    this.securityExitName = ((value != null) ? value : "");
                    break;
                case 'f':
                    value  = opts.getOptionArg();
                    this.securityExitJar = ((value != null) ? value : "");
                    break;
                case 'g':
                    value  = opts.getOptionArg();
                    this.securityExitData = ((value != null) ? value : "");
                    break;

                case 'i':
                    value  = opts.getOptionArg();
                    // The send exit triplet is -i class name, -b jar path and -e data.
                    this.sendExitName = ((value != null) ? value : "");
                    break;
                case 'b':
                    value  = opts.getOptionArg();
                    this.sendExitJar = ((value != null) ? value : "");
                    break;
                case 'e':
                    value  = opts.getOptionArg();
                    this.sendExitData = ((value != null) ? value : "");
                    break;

                case 'r':
                    value  = opts.getOptionArg();
                    // The receive exit triplet is -r class name, -q jar path and -z data.
                    this.receiveExitName = ((value != null) ? value : "");
                    break;
                case 'q':
                    value  = opts.getOptionArg();
                    this.receiveExitJar = ((value != null) ? value : "");
                    break;
                case 'z':
                    value  = opts.getOptionArg();
                    this.receiveExitData = ((value != null) ? value : "");
                    break;

                case 's':
                    value  = opts.getOptionArg();
                    this.cipherSpecName = ((value != null) ? value : "");
                    break;

                case 'd':
                    value  = opts.getOptionArg();
                    this.peerName = ((value != null) ? value : "");
                    break;

                case 'F':
                    // A flag with no argument. Giving it more than once has the same effect as
                    // giving it once.
                    this.fipsRequired = true;
                    break;

                case 't':
                    value  = opts.getOptionArg();
                    this.trustedStore = ((value != null) ? value : "");
                    break;

                case 'v':
                    value  = opts.getOptionArg();
                    this.trustedStorePassword = ((value != null) ? value : "");
                    break;

                case 'k':
                    value  = opts.getOptionArg();
                    this.keyStore = ((value != null) ? value : "");
                    break;

                case 'j':
                    value  = opts.getOptionArg();
                    this.keyStorePassword = ((value != null) ? value : "");
                    break;
                    
                case 'l':
                    value  = opts.getOptionArg();
                    this.ldapServer = ((value != null) ? value : "");
                    break;
                    
                case 'o':
                    value  = opts.getOptionArg();
                    try {
                        // Same rule as -n: "-o 0" and non-numeric text both log an error and clear
                        // argsFlag.
                        this.ldapPort = Integer.parseInt(((value != null) ? value : ""));
                        if (this.ldapPort < 1) {
                            argsFlag = false;
                            log.error("AddProfile : " + messages.getString("popup.invalidnumber") + " : -o " + ((value != null) ? value : ""));
                        }
                    } catch (NumberFormatException nfe) {
                        argsFlag = false;
                        log.error("AddProfile : " + messages.getString("popup.invalidnumber") + " : -o " + ((value != null) ? value : ""));
                    }
                    break;

                // The three platform flags overwrite one field. For example, "-D -M" ends with
                // 'M'.
                case 'A':
                    this.platform = 'A';
                    break;
                    
                case 'D':
                    this.platform = 'D';
                    break;
                    
                case 'M':
                    this.platform = 'M';
                    break;
                    
                case 'C':
                    // Flag without an argument. It is copied unchanged into the saved profile's
                    // userIdCompatibility.
                    this.userIdCompatibility = true;
                    break;
                    
                case '?':
                    // Prints usage right away and sets showUsage false, so the constructor's later
                    // printUsage call adds nothing.
                    argsFlag = false;
                    printUsage();
                    break;

                default:
                    // Reached by a letter accepted by the option string that has no case above.
                    // The letter is echoed in the error.
                    argsFlag = false;
                    log.error("AddProfile : '-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
                    break;
            }
        } // end-while
        
        // An explicit -a, even an empty one, wins over settings. The settings value is used only
        // when it is non-null and non-empty.
        if (this.commProfile == null) {
            String profile = this.settings.getCommProfileFile();
            if (!"".equals(profile) && (profile != null)) {
                this.commProfile = profile;
            }
        }
        // check for missing required arguments
        if ((this.commProfile != null) && (this.profileName != null) && (this.qmgrName != null)) {
            // we have all the required args - continue
        } else {
            // Only the first missing option in the order -a, -p, -m is logged. For example, with
            // both -p and -m absent, only "-p" is reported. After the user fixes it, the next run
            // reports "-m".
            argsFlag = false;
            if (this.commProfile == null) {
                log.error("AddProfile : '-a' " + this.messages.getString("lbl.missingoption"));
            } else {
                if (this.profileName == null) {
                    log.error("AddProfile : '-p' " + this.messages.getString("lbl.missingoption"));
                } else {
                    if (this.qmgrName == null) {
                        log.error("AddProfile : '-m' " + this.messages.getString("lbl.missingoption"));
                    }
                }
            }
        }

        // The host and channel must come together. For example, "-h myhost" without -c logs a
        // missing "-c", and "-c CHAN" without -h logs a missing "-h".
        if (((this.hostName == null) && (this.channelName != null)) ||
            ((this.hostName != null) && (this.channelName == null))) {
            argsFlag = false;
            if (this.hostName == null) {
                log.error("AddProfile : '-h' " + this.messages.getString("lbl.missingoption"));
            } else {
                if (this.channelName == null) {
                    log.error("AddProfile : '-c' " + this.messages.getString("lbl.missingoption"));
                }
            }
        }
        // For example, "-h myhost -c CHAN" with no -n ends with port 1414. A valid -n value is
        // kept, and the port stays -1 when there is no host.
        if (this.hostName != null) {
            if (this.port == -1) {
                this.port = 1414;
            }
        }
        // security exit check
        if (("".equals(this.securityExitName) && !"".equals(this.securityExitJar)) ||
            (!"".equals(this.securityExitName) && "".equals(this.securityExitJar))) {
            // The class name and jar path must be given together. The -g data is not part of this
            // pairing and may be given alone.
            argsFlag = false;
            if ("".equals(this.securityExitName)) {
                log.error("AddProfile : '-x' " + this.messages.getString("lbl.missingoption"));
            } else {
                if ("".equals(this.securityExitJar)) {
                    log.error("AddProfile : '-f' " + this.messages.getString("lbl.missingoption"));
                }
            }
        } else {
            // With both given, only the jar path's existence is tested. The class name is not
            // looked up in the jar.
            if (!"".equals(this.securityExitName) && !"".equals(this.securityExitJar)) {
                File f = new File(this.securityExitJar);
                if (!f.exists()) {
                    argsFlag = false;
                    log.error("AddProfile : '-f' " + this.messages.getString("dialog.jarfiledoesnotexist"));
                }
            }
        }
        // send exit check
        if (("".equals(this.sendExitName) && !"".equals(this.sendExitJar)) ||
            (!"".equals(this.sendExitName) && "".equals(this.sendExitJar))) {
            // The same pairing rule as the security exit, applied to -i and -b.
            argsFlag = false;
            if ("".equals(this.sendExitName)) {
                log.error("AddProfile : '-i' " + this.messages.getString("lbl.missingoption"));
            } else {
                if ("".equals(this.sendExitJar)) {
                    log.error("AddProfile : '-b' " + this.messages.getString("lbl.missingoption"));
                }
            }
        } else {
            if (!"".equals(this.sendExitName) && !"".equals(this.sendExitJar)) {
                // Only existence of the send exit jar path is tested, as with the security exit.
                File f = new File(this.sendExitJar);
                if (!f.exists()) {
                    argsFlag = false;
                    log.error("AddProfile : '-b' " + this.messages.getString("dialog.jarfiledoesnotexist"));
                }
            }
        }
        // receive exit check
        if (("".equals(this.receiveExitName) && !"".equals(this.receiveExitJar)) ||
            (!"".equals(this.receiveExitName) && "".equals(this.receiveExitJar))) {
            // The same pairing rule, applied to -r and -q.
            argsFlag = false;
            if ("".equals(this.receiveExitName)) {
                log.error("AddProfile : '-r' " + this.messages.getString("lbl.missingoption"));
            } else {
                if ("".equals(this.receiveExitJar)) {
                    log.error("AddProfile : '-q' " + this.messages.getString("lbl.missingoption"));
                }
            }
        } else {
            if (!"".equals(this.receiveExitName) && !"".equals(this.receiveExitJar)) {
                // Only existence of the receive exit jar path is tested.
                File f = new File(this.receiveExitJar);
                if (!f.exists()) {
                    argsFlag = false;
                    log.error("AddProfile : '-q' " + this.messages.getString("dialog.jarfiledoesnotexist"));
                }
            }
        }
        // cipher spec name check
        if ((this.cipherSpecName != null) && !"".equals(this.cipherSpecName)) {
            // The name is validated only when non-empty, so omitting -s is allowed.
            if (!CipherSpecs.isKnownCipher(this.cipherSpecName)) {        
                argsFlag = false;
                log.error("AddProfile : '-s' " + this.messages.getString("lbl.invalidcipherspecname"));                
            }
        }
        // Three independent checks, each logging its own tag. A missing path fails all three and
        // logs [A], [B] and [C]. A directory logs [B] and possibly [C]. A readable regular file
        // logs nothing.
        if ((this.trustedStore != null) && !"".equals(this.trustedStore)) {
            File obj = new File(this.trustedStore);
            if (!obj.exists()) {
                argsFlag = false;
                log.error("AddProfile : '-t' " + this.messages.getString("lbl.trustedstorenotexist") + " - [A]");                
            }
            obj = new File(this.trustedStore);
            if (!obj.isFile()) {
                argsFlag = false;
                log.error("AddProfile : '-t' " + this.messages.getString("lbl.trustedstorenotexist") + " - [B]");                
            }
            obj = new File(this.trustedStore);
            if (!obj.canRead()) {
                argsFlag = false;
                log.error("AddProfile : '-t' " + this.messages.getString("lbl.trustedstorenotexist") + " - [C]");                
            }
        }
        // The same three-step check as the trusted store, with the key store message and the -k
        // option.
        if ((this.keyStore != null) && !"".equals(this.keyStore)) {
            File obj = new File(this.keyStore);
            if (!obj.exists()) {
                argsFlag = false;
                log.error("AddProfile : '-k' " + this.messages.getString("lbl.keystorenotexist") + " - [A]");                
            }
            obj = new File(this.keyStore);
            if (!obj.isFile()) {
                argsFlag = false;
                log.error("AddProfile : '-k' " + this.messages.getString("lbl.keystorenotexist") + " - [B]");                
            }
            obj = new File(this.keyStore);
            if (!obj.canRead()) {
                argsFlag = false;
                log.error("AddProfile : '-k' " + this.messages.getString("lbl.keystorenotexist") + " - [C]");                
            }
        }
        // The default applies only to a non-empty server with no -o. For example, "-l ldaphost"
        // gives 389, while "-l ldaphost -o 636" keeps 636.
        if ((this.ldapServer != null) && !"".equals(this.ldapServer)) {
            if (this.ldapPort == -1) {
                this.ldapPort = 389;
            }
        }        

        // The accepted values are echoed only when every check passed. A failed run logs just its
        // errors before the usage text.
        if (argsFlag) {
            String maskedIt;
            
            log.info("AddProfile : " + this.messages.getString("lbl.usersuppliedparms"));
            // Top-level labels get 5 spaces and are padded to 25 characters. Exit sub-lines get 8
            // spaces and are padded to 22, so every "=" lands in column 30 (5+25 = 8+22).
            log.info("     " + StringUtil.padRight(this.messages.getString("lbl.commprofile"), " ", 25) + "=" + this.commProfile);
            log.info("     " + StringUtil.padRight(this.messages.getString("lbl.profilename"), " ", 25) + "=" + this.profileName);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.qmgrname"), " ", 25) + "=" + ((this.qmgrName == null) ? "" : this.qmgrName));
            log.info("     " + StringUtil.padRight(this.messages.getString("lbl.supplieduserid"), " ", 25) + "=" + ((this.userId == null) ? "" : this.userId));
            // Passwords are never echoed. A non-empty value shows as eight asterisks and an empty
            // one shows as blank.
            maskedIt = "";
            if ((this.password != null) && !"".equals(this.password)) {
                maskedIt = "********";
            }            
            log.info("     " + StringUtil.padRight(this.messages.getString("pane.password"), " ", 25) + "=" + ((this.userId == null) ? "" : maskedIt));
            log.info("     " + StringUtil.padRight(this.messages.getString("cb.useridcompatibilitymode"), " ", 25) + "=" + this.userIdCompatibility);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.hostname"), " ", 25) + "=" + ((this.hostName == null) ? "" : this.hostName));
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.port"), " ", 25) + "=" + ((this.port == -1) ? "" : (this.port + "")));
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.channelname"), " ", 25) + "=" + ((this.channelName == null) ? "" : this.channelName));
            // Maps the platform code back to a localized label. Any value outside 'A', 'D' and 'M'
            // is shown as the 'A' label.
            if ('A' == this.platform) {
                log.info("     " + StringUtil.padRight(this.messages.getString("ldl.platform"), " ", 25) + "=" + this.messages.getString("cb.any"));
            } else if ('D' == this.platform) {
                log.info("     " + StringUtil.padRight(this.messages.getString("ldl.platform"), " ", 25) + "=" + this.messages.getString("cb.distrbuted"));
            } else if ('M' == this.platform) {
                log.info("     " + StringUtil.padRight(this.messages.getString("ldl.platform"), " ", 25) + "=" + this.messages.getString("cb.mainframe"));
            } else { // unknown platform - default to ANY
                log.info("     " + StringUtil.padRight(this.messages.getString("ldl.platform"), " ", 25) + "=" + this.messages.getString("cb.any"));
            }
            log.info("     " + this.messages.getString("dialog.securityexit") + ":");
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.classname"), " ", 22) + "=" + this.securityExitName);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + this.securityExitJar);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.securityexitdata"), " ", 22) + "=" + this.securityExitData);
            log.info("     " + this.messages.getString("dialog.sendexit") + ":");
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.classname"), " ", 22) + "=" + this.sendExitName);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + this.sendExitJar);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.sendexitdata"), " ", 22) + "=" + this.sendExitData);
            log.info("     " + this.messages.getString("dialog.receiveexit") + ":");
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.classname"), " ", 22) + "=" + this.receiveExitName);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + this.receiveExitJar);
            log.info("        " + StringUtil.padRight(this.messages.getString("dialog.receiveexitdata"), " ", 22) + "=" + this.receiveExitData);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.cipherspecname").trim(), " ", 25) + "=" + ((this.cipherSpecName == null) ? "" : this.cipherSpecName));
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.peername").trim(), " ", 25) + "=" + ((this.peerName == null) ? "" : this.peerName));
            log.info("     " + StringUtil.padRight(this.messages.getString("lbl.fipsrequired"), " ", 25) + "=" + this.fipsRequired);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.trustedstore").trim(), " ", 25) + "=" + this.trustedStore);
            // Resets the mask for the trusted store password, so a set user password does not
            // carry over into this line.
            maskedIt = "";
            if ((this.trustedStorePassword != null) && !"".equals(this.trustedStorePassword)) {
                maskedIt = "********";
            }            
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.trustedstorepasswd").trim(), " ", 25) + "=" + maskedIt);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.keystore").trim(), " ", 25) + "=" + this.keyStore);
            // Resets the mask again for the key store password.
            maskedIt = "";
            if ((this.keyStorePassword != null) && !"".equals(this.keyStorePassword)) {
                maskedIt = "********";
            }            
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.keystorepasswd").trim(), " ", 25) + "=" + maskedIt);
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.ldapserver"), " ", 25) + "=" + ((this.ldapServer == null) ? "" : this.ldapServer));
            // A port of -1 means no LDAP server was given and is shown as blank.
            log.info("     " + StringUtil.padRight(this.messages.getString("dialog.ldapserverportnum").trim(), " ", 25) + "=" + ((this.ldapPort == -1) ? "" : (this.ldapPort + "")));
        }
        
        if (argsFlag == false) {
            // The constructor catches this exception and exits. Callers therefore never see a
            // false return.
            throw new IllegalArgumentException();
        }

        // Only reached when argsFlag is true.
        return argsFlag;
    }

    /**
     * Save user specified comm profile.
     */
    public void saveProfile() {
        // The license check comes first. It can end the JVM before the profile file is created or
        // changed.
        checkLicense(this.settings);
        File f = new File(commProfile);
        // A missing file is created empty so that store.load always has a file to read. An
        // IOException here is ignored and left to the load and save calls.
        if (!f.exists()) {
            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(commProfile, "rw");
                raf.close();
            } catch (IOException e) {
                // ignore
            }
        }
        
        CommProfileStore store = new CommProfileStore();
        // Loads the existing profiles so the new one is added alongside them and the duplicate
        // check sees every stored name.
        store.load(commProfile);
        
        CommProfile existingProfile = store.getProfile(this.profileName);
        // A duplicate name logs an error and leaves the file unchanged. The method still returns
        // normally, with no exit status.
        if (existingProfile != null) {
            this.log.error("AddProfile : " + this.messages.getString("popup.uniquecommprofile"));
        } else {
            CommProfile c = new CommProfile();
            
            c.queueManagerName = qmgrName;
            
            c.userId = userId;
            c.password = password;
            c.userIdCompatibility = userIdCompatibility;
            
            // Without a host, the stored profile has port 0 and an empty host and channel. With a
            // host, the port is the validated or defaulted value from parseArgs.
            if (this.hostName != null) {
                c.hostName = this.hostName;
                c.port = this.port;
                c.channelName = this.channelName;
            } else {
                c.port = 0;
                c.hostName = "";
                c.channelName = "";
            }
            
            c.platform = this.platform;
            
            // The jar path options map to the profile's *ExitPath fields. Data values are stored
            // even when no exit name was given.
            c.securityExitName = this.securityExitName;
            c.securityExitPath  = this.securityExitJar;
            c.securityExitData = this.securityExitData;

            c.sendExitName = this.sendExitName;
            c.sendExitPath  = this.sendExitJar;
            c.sendExitData = this.sendExitData;

            c.receiveExitName = this.receiveExitName;
            c.receiveExitPath  = this.receiveExitJar;
            c.receiveExitData = this.receiveExitData;

            c.cipherSpecName = this.cipherSpecName;
            c.peerName = this.peerName;
            
            c.fipsRequired = this.fipsRequired;

            c.trustedStorePath = this.trustedStore;
            c.trustedStorePassword = this.trustedStorePassword;

            c.keyStorePath = this.keyStore;
            c.keyStorePassword = this.keyStorePassword;

            // Without -l, the profile stores an empty server and port 0.
            if (this.ldapServer != null) {
                c.ldapServer = this.ldapServer;
                c.ldapPort = this.ldapPort;
            } else {
                c.ldapServer = "";
                c.ldapPort = 0;
            }
            // Adds the profile under its name, then writes the whole store back to the same path
            // it was loaded from.
            store.putProfile(this.profileName, c);
            store.save(this.commProfile);
            
            this.log.info("AddProfile : " + this.messages.getString("lbl.successsavedprofile"));
        }
        
        // The ended line is logged in both the saved and the duplicate case.
        this.log.info(this.messages.getString("mqbt.name") + " : " + this.commandName + " : " + this.messages.getString("lbl.ended"));
    }
    
    /**
     * Check the licensing; exits when the license is invalid or the time trial has ended.
     * @param iniSettings the settings properties
     * @return true if licensed else false (time trial mode).
     */
    private boolean checkLicense(PropertiesIni iniSettings) {
        LicenseChecker checker = new LicenseChecker();
        
        // The licensed path runs only when both the queue manager name and the default queue in
        // settings are non-empty. Otherwise control falls through to the trial check.
        if (!"".equals(iniSettings.getQueueManagerName()) && !"".equals(iniSettings.getDefaultQueue())) {
            // Validation combines the two settings values with the product key and this machine's
            // system id.
            char result = checker.validateLicense("MQBT", iniSettings.getQueueManagerName(), iniSettings.getDefaultQueue(),
                               LicenseKeys.getKey(), SystemInfo.getSystemId());
            // 'G' returns true and lets the save continue. 'X' logs the expired message, and any
            // other result logs the invalid message. Both of those fall through to the exit below.
            if ('G' == result) {
                return true;
            } else
            if ('X' == result) {
                this.log.error("AddProfile : " + this.messages.getString("popup.expiredlicense"));
            } else {
                this.log.error("AddProfile : " + this.messages.getString("popup.invalidlicense"));
            }
            int rc = 0;
            this.log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
            // The JVM ends with status 0 even though the license was rejected, so the exit code
            // alone cannot tell this case apart from success.
            System.exit(rc);
        }
        
        // no license configured, so we must only be in the time trial window
        if (checker.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class)) {
            // Remaining days are 30 minus the days used. For example, 12 days used logs 18
            // remaining. This is a warning only, and saving continues.
            this.log.warn("AddProfile : " + this.messages.getString("popup.unregisteredtitle") + " - " + 
                    this.messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + this.messages.getString("popup.timetrialremaining2"));
        } else {
            // When the trial check fails, an error and the ended line are logged and the JVM exits
            // with status 0, so no profile is written.
            this.log.error("AddProfile : " + this.messages.getString("popup.timetrialended"));
            this.log.info(this.messages.getString("mqbt.name") + " : " + this.messages.getString("lbl.ended"));
            System.exit(0);
        }
 
        // Returns false to mark trial mode. No caller here uses the return value.
        return false;
    }

    /**
     * Used to retrieve text labels from the language bundle.
     * @param lang the locale of the bundle
     */
    private void loadMessages(Locale lang) {
        // Looks up the Lang bundle for the given locale, with the usual ResourceBundle fallback to
        // less specific locales.
        this.messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", lang);
    }
    
    /**
     * Display usage, only the first time it is called.
     */
    private void printUsage() {
        // Runs only on the first call. Because the flag is cleared after this block, repeated
        // failures never repeat the text.
        if (this.showUsage) {
            String progName   = "mqbt"; 

            // Each placeholder is a trimmed label with spaces turned into underscores, so a label
            // like "Host Name" becomes "Host_Name". The exit class placeholders join two labels
            // with "_".
            String a = StringUtil.replace(this.messages.getString("lbl.commprofile").trim(), " ", "_");
            String p = StringUtil.replace(this.messages.getString("lbl.profilename").trim(), " ", "_");
            String m = StringUtil.replace(this.messages.getString("dialog.qmgrname").trim(), " ", "_");
            String u = StringUtil.replace(this.messages.getString("lbl.supplieduserid").trim(), " ", "_");
            String w = StringUtil.replace(this.messages.getString("pane.password").trim(), " ", "_");
            String h = StringUtil.replace(this.messages.getString("dialog.hostname").trim(), " ", "_");
            String n = StringUtil.replace(this.messages.getString("dialog.port").trim(), " ", "_");
            String c = StringUtil.replace(this.messages.getString("dialog.channelname").trim(), " ", "_");
            String x = StringUtil.replace(this.messages.getString("dialog.securityexit").trim() + "_" + this.messages.getString("dialog.classname").trim(), " ", "_");
            String f = StringUtil.replace(this.messages.getString("dialog.jarfilelocation").trim(), " ", "_");
            String g = StringUtil.replace(this.messages.getString("dialog.securityexitdata").trim(), " ", "_");
            String i = StringUtil.replace(this.messages.getString("dialog.sendexit").trim() + "_" + this.messages.getString("dialog.classname").trim(), " ", "_");
            String b = StringUtil.replace(this.messages.getString("dialog.jarfilelocation").trim(), " ", "_");
            String e = StringUtil.replace(this.messages.getString("dialog.sendexitdata").trim(), " ", "_");
            String r = StringUtil.replace(this.messages.getString("dialog.receiveexit").trim() + "_" + this.messages.getString("dialog.classname").trim(), " ", "_");
            String q = StringUtil.replace(this.messages.getString("dialog.jarfilelocation").trim(), " ", "_");
            String z = StringUtil.replace(this.messages.getString("dialog.receiveexitdata").trim(), " ", "_");
            String s   = StringUtil.replace(this.messages.getString("dialog.cipherspecname").trim(), " ", "_");
            String d   = StringUtil.replace(this.messages.getString("dialog.peername").trim(), " ", "_");
            String t   = StringUtil.replace(this.messages.getString("dialog.trustedstore").trim(), " ", "_");
            String v   = StringUtil.replace(this.messages.getString("dialog.trustedstorepasswd").trim(), " ", "_");
            String k   = StringUtil.replace(this.messages.getString("dialog.keystore").trim(), " ", "_");
            String j   = StringUtil.replace(this.messages.getString("dialog.keystorepasswd").trim(), " ", "_");
            String l   = StringUtil.replace(this.messages.getString("dialog.ldapserver").trim(), " ", "_");
            String o   = StringUtil.replace(this.messages.getString("dialog.ldapserverportnum").trim(), " ", "_");

            // The same synopsis goes to the log at error level and to standard error. Square
            // brackets mark optional options, and -p and -m appear unbracketed as required.
            this.log.error("AddProfile : " + this.messages.getString("lbl.usage").trim() + ": " + progName + " " + this.commandName + " [-a " + a + "] -p " + p + " -m " + m +
                               " [-h " + h + "] [-n " + n + "] [-c " + c + "] [-u " + u + "] [-w " + w + "] [-x " + x + "] [-f " + f + "] " +
                               " [-g " + g + "] [-i " + i + "] [-b " + b + "] " +
                               " [-e " + e + "] [-r " + r + "] [-q " + q + "] " +
                               " [-z " + z + "] [-s " + s + "] " +
                               " [-d " + d + "] " + " [-t " + t + "] " + " [-v " + v + "] " + " [-k " + k + "] " + " [-j " + j + "]" +
                               " [-l " + l + "]" + " [-o " + o + "] [-C] [-A] [-D] [-M] [-F]");
            System.err.println();
            System.err.println(this.messages.getString("lbl.usage").trim() + ": " + progName + " " + this.commandName + " [-a " + a + "] -p " + p + " -m " + m +
                    " [-h " + h + "] [-n " + n + "] [-c " + c + "] [-u " + u + "] [-w " + w + "] [-x " + x + "] [-f " + f + "] " +
                    " [-g " + g + "] [-i " + i + "] [-b " + b + "] " +
                    " [-e " + e + "] [-r " + r + "] [-q " + q + "] " +
                    " [-z " + z + "] [-s " + s + "] " +
                    " [-d " + d + "] " + " [-t " + t + "] " + " [-v " + v + "] " + " [-k " + k + "] " + " [-j " + j + "]" +
                    " [-l " + l + "]" + " [-o " + o + "] [-C] [-A] [-D] [-M] [-F]");
            System.err.println();
            // Lists the required options first, then every optional one with its localized long
            // help text.
            System.err.println(this.messages.getString("lbl.requiredparameters").trim() + ": ");
            System.err.println(" -a  " + this.messages.getString("lbl.longhelp.pathcommprofile"));
            System.err.println(" -p  " + this.messages.getString("lbl.longhelp.profilename"));
            System.err.println(" -m  " + this.messages.getString("lbl.longhelp.qmgrname"));
            System.err.println();
            System.err.println(this.messages.getString("lbl.optionalparameters").trim() + ": ");
            System.err.println(" -h  " + this.messages.getString("lbl.longhelp.hostname"));
            System.err.println(" -n  " + this.messages.getString("lbl.longhelp.port"));
            System.err.println(" -c  " + this.messages.getString("lbl.longhelp.channelname"));
            System.err.println(" -u  " + this.messages.getString("lbl.longhelp.userid"));
            System.err.println(" -w  " + this.messages.getString("lbl.longhelp.password"));
            System.err.println(" -x  " + this.messages.getString("lbl.longhelp.securityexitname"));
            System.err.println(" -f  " + this.messages.getString("lbl.longhelp.pathtosecurityexit"));
            System.err.println(" -g  " + this.messages.getString("lbl.longhelp.securityexitdata"));
            System.err.println(" -i  " + this.messages.getString("lbl.longhelp.sendexitname"));
            System.err.println(" -b  " + this.messages.getString("lbl.longhelp.pathtosendexit"));
            System.err.println(" -e  " + this.messages.getString("lbl.longhelp.sendexitdata"));
            System.err.println(" -r  " + this.messages.getString("lbl.longhelp.receiveexitname"));
            System.err.println(" -q  " + this.messages.getString("lbl.longhelp.pathtosendexit"));
            System.err.println(" -z  " + this.messages.getString("lbl.longhelp.receiveexitdata"));
            System.err.println(" -s  " + this.messages.getString("lbl.longhelp.cipherspecname"));
            System.err.println(" -d  " + this.messages.getString("lbl.longhelp.peername"));
            System.err.println(" -F  " + this.messages.getString("lbl.longhelp.fips"));
            System.err.println(" -t  " + this.messages.getString("lbl.longhelp.trustedstore"));
            System.err.println(" -v  " + this.messages.getString("lbl.longhelp.trustedstorepasswd"));
            System.err.println(" -k  " + this.messages.getString("lbl.longhelp.keystore"));
            System.err.println(" -j  " + this.messages.getString("lbl.longhelp.keystorepasswd"));
            System.err.println(" -l  " + this.messages.getString("lbl.longhelp.ldapserver"));
            System.err.println(" -o  " + this.messages.getString("lbl.longhelp.ldapserverportnum"));
            System.err.println(" -C  " + this.messages.getString("lbl.longhelp.useridcompatibilitymode"));
            System.err.println(" -A  " + this.messages.getString("lbl.longhelp.any"));
            System.err.println(" -D  " + this.messages.getString("lbl.longhelp.distributed"));
            System.err.println(" -M  " + this.messages.getString("lbl.longhelp.mainframe"));
            System.err.println(" -F  " + this.messages.getString("lbl.longhelp.fips"));
            System.err.println();
        }

        // Cleared outside the if, so showUsage stays false after any call.
        this.showUsage = false;
    }
}
