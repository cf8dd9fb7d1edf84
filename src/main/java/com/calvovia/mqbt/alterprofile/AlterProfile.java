/*
 * Alters one stored communication profile from command-line options. The constructor loads the
 * message bundle and license properties, then parseArguments reads each option into a field,
 * checks values and file paths, and logs the accepted values; on any failure the constructor
 * prints usage and exits the JVM with status 1. saveProfile must then be called. It checks the
 * license, loads the profile store, merges the given options into the named profile, requires
 * host, channel and port to be set together, replaces null strings with empty ones and writes the
 * store back. The fields carry the parsed options between these two steps, with null, empty or -1
 * marking an option that was not given.
 */
package com.calvovia.mqbt.alterprofile;

import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.event.format.CipherSpecs;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * The AlterProfile class is a utility that alters an existing profile from its 
 * command line arguments.
 * 
 */
public class AlterProfile
{
	/**
	 * Passed to PropertiesIni and StartupLogger, and printed as the command name in the usage
	 * line.
	 */
	public final String programName = "AlterProfile";
    
    /**
     * Null means -a was absent, and parseArguments then falls back to the profile file named in
     * licenseInfo; an explicit -a "" stays empty and fails the later existence check.
     */
    private String          commProfilePath = null;
    /**
     * Null means -p was absent, which makes parseArguments fail with a missing-option error.
     */
    private String          profileName = null;
    /**
     * Null means keep the stored queue manager name; any value given, even "", replaces it.
     */
    private String          qmgrName = null; 
    /**
     * 'A', 'D' or 'M', copied to the profile on save; 0 when none of -A, -D and -M was given, so
     * the stored platform is kept.
     */
    private char            platform = 0;
    /**
     * Empty means keep the stored value, so an empty -u or -w cannot clear a stored user id or
     * password.
     */
    private String          userId = "";
    private String          password = "";
    private boolean 	    useridCompatibility = false;
    /**
     * Unlike userId, null means not given, so -h "" or -c "" does replace the stored host or
     * channel with an empty string.
     */
    private String          hostName = null;
    private String          channelName = null;
    /**
     * -1 means not given; parseArguments rejects any parsed value below 1, so a kept value is
     * always 1 or more.
     */
    private int             port = -1;
    /**
     * For all nine exit fields, empty means not given; a name and its path must be given together,
     * and saveProfile copies only non-empty values.
     */
    private String          securityExitName = "";
    private String          securityExitPath = "";
    private String          securityExitData = "";
    private String          sendExitName = "";
    private String          sendExitPath = "";
    private String          sendExitData = "";
    private String          receiveExitName = "";
    private String          receiveExitPath = "";
    private String          receiveExitData = "";
    /**
     * Null means not given; "" passes validation and clears the stored cipher spec, while any
     * other value must be known to CipherSpecs.
     */
    private String			cipherSpecName = null;
    private String			peerName = null;
    /**
     * Only ever switched on by -F; false leaves the stored flag as it is.
     */
    private boolean			fipsRequired = false;
    /**
     * Empty means not given; a non-empty path must exist on disk, and saveProfile copies only
     * non-empty values.
     */
    private String			trustedStorePath = "";
    /**
     * Null means not given, so -v "" clears the stored password; the same holds for
     * keyStorePassword.
     */
    private String			trustedStorePassword = null;
    private String			keyStorePath = "";
    private String			keyStorePassword = null;
    private String          ldapServer = null;
    /**
     * -1 means not given; it becomes 389 when -l is present without -o.
     */
    private int             ldapServerPort = -1;
    /**
     * Supplies the fallback profile file path and the license values read by checkLicense.
     */
    private PropertiesIni   licenseInfo;
    /**
     * Lets printUsage print once although it can be reached both from the '?' case and from the
     * constructor's catch.
     */
    private boolean         usagePending = true;
    private Logger			logger = Logger.getLogger(MQBT.class);
    /**
     * Read by nearly every method, so it must be loaded before parsing or logging starts.
     */
    private ResourceBundle 	messages;    
	
    /**
     * Class constructor.
     * 
     * @param args command line parameters
     */
	public AlterProfile(String[] args)
    {
        // Runs first and outside the try, because parseArguments, printUsage and the startup log
        // all read messages; a bundle that fails to load is not turned into a usage message.
        loadMessages(Locale.getDefault());
        
        // Must exist before parseArguments, which reads the fallback profile path from it.
        licenseInfo = new PropertiesIni(programName);    
        
        StartupLogger.logStartup(programName, logger, messages);

        try
        {
            // Any exception from parsing ends here, whether it comes from GetOpt, from a failed
            // check (IllegalArgumentException) or from a missing profile file.
            parseArguments(args);
        }
        catch (Exception e) 
        {
            printUsage();      
            
            logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
            
            // Exit status 1 marks bad arguments, so the JVM stops before saveProfile can run.
            System.exit(1);
        }
	}

	/**
	 * Fills the option fields, then checks them as a whole; every failed check sets rc false and
	 * logs an error, and after all checks a false rc is turned into an exception rather than
	 * returned.
	 */
	private boolean parseArguments(String[] args) throws Exception 
	{
        GetOpt  myGetOpt;
        
        boolean rc = true;
        
        // Letters followed by ':' take a value. C, A, D, M and F stand alone as flags.
        myGetOpt = new GetOpt(args, "a:p:m:u:w:h:n:c:x:f:g:i:b:e:r:q:z:s:d:t:v:k:j:l:o:CADMF");

        int option;
        
        // getNextOption returns -1 once the options are used up; each pass handles one option
        // letter.
        while( (option =  myGetOpt.getNextOption() ) != -1 ) 
        {

            // Read for every option, including the flags, which take no value and ignore it.
            String  optarg  = myGetOpt.getOptionArg();

            switch(option) 
            {
                case 'a':
                   // A value option that arrives without an argument is stored as "", so the field
                   // still counts as given.
                   commProfilePath = optarg != null ? optarg : "";
                   break;

                case 'C':
                	useridCompatibility = true;
                    break;
                    
                case 'F':
                	fipsRequired = true;
                	break;
                	
                case 'p':
                    profileName = optarg != null ? optarg : "";
                    break;
                        
                case 'm':
                    qmgrName = optarg != null ? optarg : "";
                    break;   
                    
                // -A, -D and -M share one field, so the last one wins: "-D -M" leaves 'M'.
                case 'A':
                	platform = 'A';
                	break;
                	
                case 'D':
                	platform = 'D';
                	break;
                	
                case 'M':
                	platform = 'M';                	
                	break;
                	
                case 'u':
                    userId = optarg != null ? optarg : "";
                    break;
                    
                case 'w':
                    password = optarg != null ? optarg : "";
                    break;
                    
                case 'h':
                    hostName = optarg != null ? optarg : "";
                    break;
                    
                case 'n':
                    try
                    {
                        // Example: "-n 1414" gives 1414; "-n 0" parses but fails the range test;
                        // "-n abc" or a missing value ("" after the null guard) throws
                        // NumberFormatException; both failures log the same invalid-number
                        // message.
                        port = Integer.parseInt(optarg != null ? optarg : "");
                        if (port < 1)
                        {
                        	rc = false;
                        	logger.error("AlterProfile : " + messages.getString("popup.invalidnumber") + " : -n " + (optarg != null ? optarg : ""));
                        }                    	
                    }
                    catch (NumberFormatException e)
                    {
                    	rc = false;
                    	logger.error("AlterProfile : " + messages.getString("popup.invalidnumber") + " : -n " + (optarg != null ? optarg : ""));                    	
                    }
                    break;                    
                    
                case 'c':
                    channelName = optarg != null ? optarg : "";
                    break;
                    
                case 'x':
                    securityExitName = optarg != null ? optarg : "";
                    break;
                    
                case 'f':
                    securityExitPath = optarg != null ? optarg : "";
                    break;
                    
                case 'g':
                    securityExitData = optarg != null ? optarg : "";
                    break;

                case 'i':
                    sendExitName = optarg != null ? optarg : "";
                    break;
                    
                case 'b':
                    sendExitPath = optarg != null ? optarg : "";
                    break;
                    
                case 'e':
                    sendExitData = optarg != null ? optarg : "";
                    break;
                    
                case 'r':
                    receiveExitName = optarg != null ? optarg : "";
                    break;
                    
                case 'q':
                    receiveExitPath = optarg != null ? optarg : "";
                    break;
                    
                case 'z':
                    receiveExitData = optarg != null ? optarg : "";
                    break;
                    
                case 's':
                	cipherSpecName = optarg != null ? optarg : "";
                    break;
                    
                case 'd':
                	peerName = optarg != null ? optarg : "";
                    break;
                    
                case 't':
                	trustedStorePath = optarg != null ? optarg : "";
                    break;
                    
                case 'v':
                	trustedStorePassword = optarg != null ? optarg : "";
                	break;
                	
                case 'k':
                	keyStorePath = optarg != null ? optarg : "";
                	break;
                	
                case 'j':
                	keyStorePassword  = optarg != null ? optarg : "";
                	break;
                	
                case 'l':
                	ldapServer = optarg != null ? optarg : "";
                	break;
                	
                case 'o':
                    try
                    {
                        // Same rules as -n: the value must parse as an int of at least 1.
                        ldapServerPort = Integer.parseInt(optarg != null ? optarg : "");
                        if (ldapServerPort < 1)
                        {
                        	rc = false;
                        	logger.error("AlterProfile : " + messages.getString("popup.invalidnumber") + " : -o " + (optarg != null ? optarg : ""));
                        }                    	
                    }
                    catch (NumberFormatException e)
                    {
                    	rc = false;
                    	logger.error("AlterProfile : " + messages.getString("popup.invalidnumber") + " : -o " + (optarg != null ? optarg : ""));                    	
                    }
                    break;
                    
                // Usage is printed here and again from the constructor's catch block; the
                // usagePending flag stops the second printing.
                case '?':
                    rc = false;
                    
                    printUsage();
                    break;
                    
                default:
                    // Any other value from GetOpt is logged as an unknown option, with the value
                    // cast back to a char for the message.
                    rc = false;
                    
                    logger.error("AlterProfile : '-" + (char)option + " " + messages.getString("lbl.unknownoptions"));   
                    break;
            }
        }
        
        // Falls back only when -a was absent and the properties hold a non-empty path; otherwise
        // commProfilePath stays null and fails the next check.
        if (commProfilePath == null)
        {
        	String tmpValue = licenseInfo.getCommProfileFile();
        	if ("".equals(tmpValue) == false && tmpValue != null)
        	{
        		commProfilePath = tmpValue;
        	}
        }
        
        // Only one missing option is reported per run, -a before -p.
        if (commProfilePath == null || profileName == null)
        {
        	rc = false;
        	
        	if (commProfilePath == null)
        	{
        		logger.error("AlterProfile : '-a' " + messages.getString("lbl.missingoption"));
        	}
        	else if (profileName == null)
        	{
        		logger.error("AlterProfile : '-p' " + messages.getString("lbl.missingoption"));
        	}
        }
        
        // An exit's class name and jar path must both be given or both omitted. Example: "-x
        // com.ex.Exit" without -f logs '-f' missing; "-f exit.jar" without -x logs '-x' missing.
        // Exit data (-g) is not checked.
        if ((("".equals(securityExitName)) && ("".equals(securityExitPath)) == false) ||
                ("".equals(securityExitName) == false) && ("".equals(securityExitPath)))
        {
        	rc = false;
        	if ("".equals(securityExitName))
        	{
        		logger.error("AlterProfile : '-x' " + messages.getString("lbl.missingoption"));
        	}
        	else if ("".equals(securityExitPath))
        	{
        		logger.error("AlterProfile : '-f' " + messages.getString("lbl.missingoption"));
        	}        	
        }
        else if ("".equals(securityExitName) == false && ("".equals(securityExitPath) == false))
        {
        	// With both given, the jar path must name an existing file or directory.
        	if (new File(securityExitPath).exists() == false)
        	{
	        	rc = false;
	        	logger.error("AlterProfile : '-f' " + messages.getString("dialog.jarfiledoesnotexist"));
        	}        	
        }
        
        // Same pairing rule for the send exit, using -i and -b.
        if ((("".equals(sendExitName)) && ("".equals(sendExitPath)) == false) ||
                ("".equals(sendExitName) == false) && ("".equals(sendExitPath)))        
        {
        	rc = false;
        	if ("".equals(sendExitName))
        	{
        		logger.error("AlterProfile : '-i' " + messages.getString("lbl.missingoption"));
        	}
        	else if ("".equals(sendExitPath))
        	{
        		logger.error("AlterProfile : '-b' " + messages.getString("lbl.missingoption"));
        	}        
        }
        else if ("".equals(sendExitName) == false && ("".equals(sendExitPath) == false))
        {
        	if (new File(sendExitPath).exists() == false)
        	{
	        	rc = false;
	        	logger.error("AlterProfile : '-b' " + messages.getString("dialog.jarfiledoesnotexist"));
        	}        	
        }
        
        // Same pairing rule for the receive exit, using -r and -q.
        if ((("".equals(receiveExitName)) && ("".equals(receiveExitPath)) == false) ||
                ("".equals(receiveExitName) == false) && ("".equals(receiveExitPath)))
        {
        	rc = false;
        	if ("".equals(receiveExitName))
        	{
        		logger.error("AlterProfile : '-r' " + messages.getString("lbl.missingoption"));
        	}
        	else if ("".equals(receiveExitPath))
        	{
        		logger.error("AlterProfile : '-q' " + messages.getString("lbl.missingoption"));
        	}        
        }
        else if ("".equals(receiveExitName) == false && ("".equals(receiveExitPath) == false))
        {
        	if (new File(receiveExitPath).exists() == false)
        	{
	        	rc = false;
	        	logger.error("AlterProfile : '-q' " + messages.getString("dialog.jarfiledoesnotexist"));
        	}        	
        }
        
        if (cipherSpecName != null)
        {
        	// An empty -s is accepted so that the stored cipher spec can be cleared; only a
        	// non-empty name is looked up.
        	if ("".equals(cipherSpecName) == false && CipherSpecs.isKnownCipher(cipherSpecName) == false)
        	{
        		rc = false;
        		logger.error("AlterProfile : '-s' " + messages.getString("lbl.invalidcipherspecname"));
        	}

        }
        
        if (trustedStorePath != null)
        {
        	// An empty path skips the existence test; a non-empty one must exist on disk.
        	if (("".equals(trustedStorePath) == false) && (new File(trustedStorePath).exists() == false))
        	{
        		rc = false;
        		logger.error("AlterProfile : '-t' " + messages.getString("lbl.trustedstorenotexist"));
        	}
        }
        
        if (keyStorePath != null)
        {
        	// Same rule for the key store path given by -k.
        	if (("".equals(keyStorePath) == false) && (new File(keyStorePath).exists() == false))
        	{
        		rc = false;
        		logger.error("AlterProfile : '-k' " + messages.getString("lbl.keystorenotexist"));
        	}
        }
        
        // Any -l, even an empty one, without -o sets the port to 389.
        if (ldapServer != null && ldapServerPort == -1)
        {
        	ldapServerPort = 389;
        }
        
        // only log the supplied parms if they were passed correctly
        if (rc)
        {
        	String	oldValue = "";
        	
        	// Checked only after all other checks passed; the plain Exception is caught by the
        	// constructor like any other parse failure.
        	if (new File(commProfilePath).exists() == false)
            {
                String errorMsg = "AlterProfile : " + commProfilePath + " " + messages.getString("popup.findnofoundtitle");
                logger.error(errorMsg);
                throw new Exception();
            }        	
        	        	
            // The accepted values are logged before anything is changed, with labels padded to 25
            // characters (22 for the nested exit lines) so the '=' signs line up.
            logger.info("AlterProfile : " + messages.getString("lbl.usersuppliedparms"));            
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.commprofile"),  " ", 25) + "=" + commProfilePath);
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.profilename"), " ", 25) + "=" + profileName);             
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.qmgrname"), " ", 25) + "=" + (qmgrName == null ? "" : qmgrName));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.supplieduserid"), " ", 25) + "=" + (userId == null ? "" : userId));
            oldValue = "";
            // Only whether a password was given is logged: eight asterisks for a non-empty value,
            // nothing otherwise.
            if (password != null && "".equals(password) == false)
            {
            	oldValue = "********";
            }
            logger.info("     " + StringUtil.padRight(messages.getString("pane.password"), " ", 25) + "=" + (userId == null ? "" : oldValue));            
            logger.info("     " + StringUtil.padRight(messages.getString("cb.useridcompatibilitymode"), " ", 25) + "=" + useridCompatibility);            
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.hostname"), " ", 25) + "=" + (hostName == null ? "" : hostName));
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.port"), " ", 25) + "=" + (port == -1 ? "" : (port + "")));
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.channelname"), " ", 25) + "=" + (channelName == null ? "" : channelName));        	
        	// The else branch covers platform 0, when no platform flag was given.
        	if ('A' == platform)
        	{
        		logger.info("     " + StringUtil.padRight(messages.getString("ldl.platform"), " ", 25) + "=" + messages.getString("cb.any"));
        	}
        	else if ('D' == platform)
        	{
        		logger.info("     " + StringUtil.padRight(messages.getString("ldl.platform"), " ", 25) + "=" + messages.getString("cb.distrbuted"));
        	}
        	else if ('M' == platform)
        	{
        		logger.info("     " + StringUtil.padRight(messages.getString("ldl.platform"), " ", 25) + "=" + messages.getString("cb.mainframe"));
        	}
        	else
        	{
        		logger.info("     " + StringUtil.padRight(messages.getString("ldl.platform"), " ", 25) + "=" + messages.getString("cb.any"));
        	}
            logger.info("     " + messages.getString("dialog.securityexit") + ":");
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.classname"), " ", 22) + "=" + securityExitName);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + securityExitPath);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.securityexitdata"), " ", 22) + "=" + securityExitData);
            logger.info("     " + messages.getString("dialog.sendexit") + ":");            
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.classname"), " ", 22) + "=" + sendExitName);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + sendExitPath);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.sendexitdata"), " ", 22) + "=" + sendExitData);
            logger.info("     " + messages.getString("dialog.receiveexit") + ":");            
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.classname"), " ", 22) + "=" + receiveExitName);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.jarfilelocation"), " ", 22) + "=" + receiveExitPath);
            logger.info("        " + StringUtil.padRight(messages.getString("dialog.receiveexitdata"), " ", 22) + "=" + receiveExitData);
            // These labels are trimmed before padding so that surrounding whitespace in the bundle
            // text does not shift the '='.
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.cipherspecname").trim(), " ", 25) + "=" + (cipherSpecName == null ? "" : cipherSpecName));
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.peername").trim(), " ", 25) + "=" + (peerName == null ? "" : peerName));
            logger.info("     " + StringUtil.padRight(messages.getString("lbl.fipsrequired"), " ", 25) + "=" + fipsRequired);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.trustedstore").trim(), " ", 25) + "=" + trustedStorePath); 
            oldValue = "";
            if (trustedStorePassword != null && "".equals(trustedStorePassword) == false)
            {
            	oldValue = "********";
            }
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.trustedstorepasswd").trim(), " ", 25) + "=" + oldValue);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.keystore").trim(), " ", 25) + "=" + keyStorePath);
            oldValue = "";
            if (keyStorePassword != null && "".equals(keyStorePassword) == false)
            {
            	oldValue = "********";
            }            
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.keystorepasswd").trim(), " ", 25) + "=" + oldValue);
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.ldapserver"), " ", 25) + "=" + (ldapServer == null ? "" : ldapServer)); 
            logger.info("     " + StringUtil.padRight(messages.getString("dialog.ldapserverportnum").trim(), " ", 25) + "=" + (ldapServerPort == -1 ? "" : (ldapServerPort + ""))); 
    	}
        else
        {
        	// Reached when any check set rc false; the constructor catches it, prints usage and
        	// exits.
        	throw new IllegalArgumentException();
        }

		// Reaching this line means every check passed, so the value returned is always true.
		return rc;
	}

	/**
	 * Must run after the constructor has filled the fields. Merges them into the stored profile
	 * named by -p and writes the whole store back only when the host, channel and port rule holds.
	 */
	public void saveProfile()
	{
		boolean okToWrite = true;
		
		// May end the JVM with status 0 on an invalid or expired license or an ended trial, so
		// nothing is loaded or written in those cases.
		checkLicense(licenseInfo);
		
        // load the comm profile file into memory 
		CommProfileStore commProfileStore = new CommProfileStore();
		commProfileStore.load(commProfilePath);  
		// A null result means no profile with that name exists; nothing is changed and an error is
		// logged.
		CommProfile commProfile = commProfileStore.getProfile(profileName);
        if (commProfile != null)
        {
        	// Fields whose default is null (queue manager, host, channel, cipher, peer, store
        	// passwords, LDAP server) overwrite the stored value whenever given, even as "";
        	// fields whose default is "" overwrite only with non-empty text.
        	if (qmgrName != null)
            {
        		commProfile.queueManagerName = qmgrName;
            }        	
        	// Platform is written only when -A, -D or -M was given.
        	if (platform != 0)
            {
        		commProfile.platform = platform;
            }
        	if ("".equals(userId) == false)
            {
        		commProfile.userId = userId;
            }
        	if ("".equals(password) == false)
            {
        		commProfile.password = password;
            }
        	
        	// Like -F, -C only ever sets the flag on; leaving it out keeps the stored value.
        	if (useridCompatibility)
            {
        		commProfile.userIdCompatibility = true;
            }
        	if (hostName != null)
            {
        		commProfile.hostName = hostName;
            }
        	// Example of the merged check below: stored host "mqhost", channel "SYS", port 1414,
        	// and the user passes -h "". The host becomes "", channel and port stay set, so
        	// okToWrite is false and '-h' missing is logged.
        	if (port != -1)
            {
        		commProfile.port = port;
            }
        	if (channelName != null)
            {
        		commProfile.channelName = channelName;
            }
        	if ("".equals(securityExitName) == false)
            {
        		commProfile.securityExitName = securityExitName;
            }
        	if ("".equals(securityExitPath) == false)
            {
        		commProfile.securityExitPath = securityExitPath;
            }
        	if ("".equals(securityExitData) == false)
            {
        		commProfile.securityExitData = securityExitData;
            }        	
        	if ("".equals(sendExitName) == false)
            {
        		commProfile.sendExitName = sendExitName;
            }
        	if ("".equals(sendExitPath) == false)
            {
        		commProfile.sendExitPath = sendExitPath;
            }
        	if ("".equals(sendExitData) == false)
            {
        		commProfile.sendExitData = sendExitData;
            }        	
        	if ("".equals(receiveExitName) == false)
            {
        		commProfile.receiveExitName = receiveExitName;
            }        
        	if ("".equals(receiveExitPath) == false)
            {
        		commProfile.receiveExitPath = receiveExitPath;
            }        
        	if ("".equals(receiveExitData) == false)
            {
        		commProfile.receiveExitData = receiveExitData;
            }
        	              
            // This rule is checked on the merged profile, so stored values count as well as
            // options given now. Host, channel and port must all be set or all be unset; otherwise
            // nothing is saved. It runs before null fields are replaced with "", so a stored null
            // host or channel is counted as unset.
            if ((commProfile.hostName == null || "".equals(commProfile.hostName)) && (commProfile.channelName == null || "".equals(commProfile.channelName)) && commProfile.port < 1)
            {
                // no host, channel or port given
            	okToWrite = true;
            }
            else if (commProfile.hostName != null && "".equals(commProfile.hostName) == false && commProfile.channelName != null && "".equals(commProfile.channelName) == false && commProfile.port >= 1)
            {
                // host, channel and port all given
            	okToWrite = true;
            }
            else
            {
            	okToWrite = false;
                if (commProfile.hostName == null || "".equals(commProfile.hostName))
                {
                    logger.error("AlterProfile : '-h' " + messages.getString("lbl.missingoption"));
                }
                else if (commProfile.channelName == null || "".equals(commProfile.channelName))
                {
                    logger.error("AlterProfile : '-c' " + messages.getString("lbl.missingoption"));
                }
                else if (commProfile.port == -1 || commProfile.port == 0)
                {
                    logger.error("AlterProfile : '-n' " + messages.getString("lbl.missingoption"));
                } 
            }
                 
            if (cipherSpecName != null)
            {
        	    commProfile.cipherSpecName = cipherSpecName;
            }
            if (peerName != null)
            {
            	commProfile.peerName = peerName;
            }
            // The FIPS flag, like -C, can be switched on here but never off.
            if (fipsRequired)
            {
            	commProfile.fipsRequired = fipsRequired;
            }
            if ("".equals(trustedStorePath) == false)
            {
            	commProfile.trustedStorePath = trustedStorePath;
            }
            if (trustedStorePassword != null)
            {
            	commProfile.trustedStorePassword = trustedStorePassword;
            }
            if ("".equals(keyStorePath) == false)
            {
            	commProfile.keyStorePath = keyStorePath;
            }
            if (keyStorePassword != null)
            {
            	commProfile.keyStorePassword = keyStorePassword;
            }
            if (ldapServer != null)
            {
            	commProfile.ldapServer = ldapServer;
            }
            if (ldapServerPort != -1)
            {
            	commProfile.ldapPort = ldapServerPort;
            }
            // Replaces every remaining null string with "", after the host, channel and port
            // check, so the store receives empty strings in place of nulls for these fields.
            if (commProfile.userId == null)
            {
            	commProfile.userId = ""; 
            }
            if (commProfile.password == null)
            {
            	commProfile.password = ""; 
            }
            if (commProfile.channelName == null)
            {
            	commProfile.channelName = ""; 
            }
            if (commProfile.hostName == null)
            {
            	commProfile.hostName = ""; 
            }        
            if (commProfile.securityExitName == null)
            {
            	commProfile.securityExitName = ""; 
            }
            if (commProfile.securityExitPath == null)
            {
            	commProfile.securityExitPath = ""; 
            }
            if (commProfile.securityExitData == null)
            {
            	commProfile.securityExitData = ""; 
            }                
            if (commProfile.sendExitName == null)
            {
            	commProfile.sendExitName = ""; 
            }
            if (commProfile.sendExitPath == null)
            {
            	commProfile.sendExitPath = ""; 
            }
            if (commProfile.sendExitData == null)
            {
            	commProfile.sendExitData = ""; 
            }                
            if (commProfile.receiveExitName == null)
            {
            	commProfile.receiveExitName = ""; 
            }
            if (commProfile.receiveExitPath == null)
            {
            	commProfile.receiveExitPath = ""; 
            }
            if (commProfile.receiveExitData == null)
            {
            	commProfile.receiveExitData = ""; 
            }                             
            if (commProfile.cipherSpecName == null)
            {
            	commProfile.cipherSpecName = ""; 
            }
            if (commProfile.peerName == null)
            {
            	commProfile.peerName = ""; 
            }
            if (commProfile.trustedStorePath == null)
            {
            	commProfile.trustedStorePath = ""; 
            }
            if (commProfile.trustedStorePassword == null)
            {
            	commProfile.trustedStorePassword = ""; 
            }
            if (commProfile.keyStorePath == null)
            {
            	commProfile.keyStorePath = ""; 
            }
            if (commProfile.keyStorePassword == null)
            {
            	commProfile.keyStorePassword = ""; 
            }
            if (commProfile.ldapServer == null)
            {
            	commProfile.ldapServer = ""; 
            }
        	
        	// When the host, channel and port rule failed, the merged changes are dropped and the
        	// file on disk is left untouched.
        	if (okToWrite)
        	{
        		// Puts the changed profile under the same name, then rewrites the whole store to
        		// the path it was loaded from.
        		commProfileStore.putProfile(profileName, commProfile);
                                	
        		commProfileStore.save(commProfilePath);        		
        	    logger.info("AlterProfile : " + messages.getString("lbl.successsavedprofile"));
        	}        
        }
        else
        {
        	logger.error("AlterProfile : " + messages.getString("popup.uniquecommprofile"));
        }
        
        // Logged on every path that returns, whether or not the profile was saved.
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
	}
	
    /**
     * Decides between a registered license and a time trial from two values in the properties, and
     * exits the JVM with status 0 whenever use is not allowed.
     */
    private boolean checkLicense(PropertiesIni ini) 
    {
        boolean registered = false;
        boolean inTimeTrial = false;
        
        LicenseChecker la = new LicenseChecker();
        
        // Both the queue manager name and the default queue must be non-empty for the license to
        // be validated; otherwise the trial check runs instead.
        if (("".equals(ini.getQueueManagerName()) == false) && ("".equals(ini.getDefaultQueue()) == false)) 
        {
            char rc = la.validateLicense("MQBT",
										            ini.getQueueManagerName(),
										            ini.getDefaultQueue(),
										            LicenseKeys.getKey(),
										            SystemInfo.getSystemId());
            // Only the result 'G' counts as registered; 'X' is reported as an expired license and
            // every other result as an invalid one.
            if ('G' == rc)
            {
                registered = true;
            }
            else if ('X' == rc)
            {
                logger.error("AlterProfile : " + messages.getString("popup.expiredlicense"));
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                System.exit(0);                
            }
            else
            {
                logger.error("AlterProfile : " + messages.getString("popup.invalidlicense"));
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                System.exit(0);
            }
        }
        else
        {
            // Trial state is tracked by LicenseChecker against the system id and MQBT.class.
            inTimeTrial = la.checkTrial("MQBT", LicenseKeys.getKey(), SystemInfo.getSystemId(), MQBT.class);
            if (inTimeTrial) 
            {
                registered = false;       
                // The days left are 30 minus the days used; for example, 12 days used logs 18
                // remaining.
                logger.warn("AlterProfile : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - la.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
            }
            else
            {
                registered = false;
                logger.error("AlterProfile : " + messages.getString("popup.timetrialended"));
                logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
                System.exit(0);
            }
        }
        
        // True only after a 'G' result; a running trial returns false.
        return registered;
    }

    private void loadMessages(Locale currentLocale)
    {
        // The bundle is looked up for the default locale, with the usual ResourceBundle fallback
        // to the base bundle.
        messages = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang", currentLocale);
    }

    private void printUsage() 
    {
        // Only the first call prints; every call, printing or not, clears the flag at the end.
        if (this.usagePending)
        {
	    	String bindings = "mqbt";
	    	// Each placeholder is a bundle label with spaces turned into underscores so it reads
	    	// as one token; for example, "Profile Name" becomes "Profile_Name".
	    	String commProfile = StringUtil.replaceAll(messages.getString("lbl.commprofile").trim(), " ", "_");
	    	String profileName = StringUtil.replaceAll(messages.getString("lbl.profilename").trim(), " ", "_");
	        String qmgrName = StringUtil.replaceAll(messages.getString("dialog.qmgrname").trim(), " ", "_");
	        String supplieduserId = StringUtil.replaceAll(messages.getString("lbl.supplieduserid").trim(), " ", "_");        
	        String hostname = StringUtil.replaceAll(messages.getString("dialog.hostname").trim(), " ", "_");        
	        String port = StringUtil.replaceAll(messages.getString("dialog.port").trim(), " ", "_");
	        String channelName = StringUtil.replaceAll(messages.getString("dialog.channelname").trim(), " ", "_"); 
	        String securityExit = StringUtil.replaceAll(messages.getString("dialog.securityexit").trim() + "_" + messages.getString("dialog.classname").trim(), " ", "_");
	        String securityExitPath = StringUtil.replaceAll(messages.getString("dialog.jarfilelocation").trim(), " ", "_");
	        String securityExitData = StringUtil.replaceAll(messages.getString("dialog.securityexitdata").trim(), " ", "_");
	        String sendExit = StringUtil.replaceAll(messages.getString("dialog.sendexit").trim() + "_" + messages.getString("dialog.classname").trim(), " ", "_");
	        String sendExitPath = StringUtil.replaceAll(messages.getString("dialog.jarfilelocation").trim(), " ", "_");
	        String sendExitData = StringUtil.replaceAll(messages.getString("dialog.sendexitdata").trim(), " ", "_");
	        String receiveExit = StringUtil.replaceAll(messages.getString("dialog.receiveexit").trim() + "_" + messages.getString("dialog.classname").trim(), " ", "_");
	        String receiveExitPath = StringUtil.replaceAll(messages.getString("dialog.jarfilelocation").trim(), " ", "_");
	        String receiveExitData = StringUtil.replaceAll(messages.getString("dialog.receiveexitdata").trim(), " ", "_");
	        String cipherSpecName = StringUtil.replaceAll(messages.getString("dialog.cipherspecname").trim(), " ", "_");
	        String peerName = StringUtil.replaceAll(messages.getString("dialog.peername").trim(), " ", "_");
	        String trustedStorePath = StringUtil.replaceAll(messages.getString("dialog.trustedstore").trim(), " ", "_");
	        String trustedStorePassword = StringUtil.replaceAll(messages.getString("dialog.trustedstorepasswd").trim(), " ", "_");
	        String keyStorePath = StringUtil.replaceAll(messages.getString("dialog.keystore").trim(), " ", "_");
	        String keyStorePassword = StringUtil.replaceAll(messages.getString("dialog.keystorepasswd").trim(), " ", "_");
	        String ldapServer = StringUtil.replaceAll(messages.getString("dialog.ldapserver").trim(), " ", "_");
	        String ldapServerPortNum = StringUtil.replaceAll(messages.getString("dialog.ldapserverportnum").trim(), " ", "_");
	        // The same usage line goes to the logger as an error and to standard error, so it
	        // shows both in the log and on the console.
	        logger.error("AlterProfile : " + messages.getString("lbl.usage").trim() + ": " +
	                            bindings + " " +  programName + " [-a " + commProfile + "] -p " + profileName + " -m " + qmgrName + " [-u " + supplieduserId + "] [-h " + hostname +
	                            "] [-n " + port + "] [-c " + channelName + "] [-x " + securityExit + "] [-f " + securityExitPath +
	                            "]  [-g " + securityExitData + "] [-i " + sendExit + "] [-b " + sendExitPath +
	                            "]  [-e " + sendExitData + "] [-r " + receiveExit + "] [-q " + receiveExitPath +
	                            "]  [-z " + receiveExitData + "] [-s " + cipherSpecName + "]  [-d " + peerName +
	                            "]  [-t " + trustedStorePath + "]  [-v " + trustedStorePassword +
	                            "]  [-k " + keyStorePath + "]  [-j " + keyStorePassword +
	                            "]  [-l " + ldapServer + "]  [-o " + ldapServerPortNum +
	                            "] [-C] [-A] [-D] [-M] [-F]");        

	        System.err.println();

	        System.err.println(messages.getString("lbl.usage").trim() + ": " +
	                            bindings + " " +  programName + " [-a " + commProfile + "] -p " + profileName + " -m " + qmgrName + " [-u " + supplieduserId + "] [-h " + hostname +
	                            "] [-n " + port + "] [-c " + channelName + "] [-x " + securityExit + "] [-f " + securityExitPath +
	                            "]  [-g " + securityExitData + "] [-i " + sendExit + "] [-b " + sendExitPath +
	                            "]  [-e " + sendExitData + "] [-r " + receiveExit + "] [-q " + receiveExitPath +
	                            "]  [-z " + receiveExitData + "] [-s " + cipherSpecName + "]  [-d " + peerName +
	                            "]  [-t " + trustedStorePath + "]  [-v " + trustedStorePassword +
	                            "]  [-k " + keyStorePath + "]  [-j " + keyStorePassword +
	                            "]  [-l " + ldapServer + "]  [-o " + ldapServerPortNum +
	                            "] [-C] [-A] [-D] [-M] [-F]");
	        

	        System.err.println();    

	        // The help text lists -a and -p as required; -a can still be omitted when the
	        // properties supply a profile path.
	        System.err.println(messages.getString("lbl.requiredparameters").trim() + ": ");
	        System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));
	        System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
	            
	        System.err.println();
	        System.err.println(messages.getString("lbl.optionalparameters").trim() + ": ");     
	        System.err.println(" -u  " + messages.getString("lbl.longhelp.userid"));
	        System.err.println(" -w  " + messages.getString("lbl.longhelp.password"));
	        System.err.println(" -m  " + messages.getString("lbl.longhelp.qmgrname"));
	        System.err.println(" -h  " + messages.getString("lbl.longhelp.hostname"));
	        System.err.println(" -n  " + messages.getString("lbl.longhelp.port"));
	        System.err.println(" -c  " + messages.getString("lbl.longhelp.channelname"));
	        System.err.println(" -x  " + messages.getString("lbl.longhelp.securityexitname"));
	        System.err.println(" -f  " + messages.getString("lbl.longhelp.pathtosecurityexit"));
	        System.err.println(" -g  " + messages.getString("lbl.longhelp.securityexitdata"));
	        System.err.println(" -i  " + messages.getString("lbl.longhelp.sendexitname"));
	        System.err.println(" -b  " + messages.getString("lbl.longhelp.pathtosendexit"));
	        System.err.println(" -e  " + messages.getString("lbl.longhelp.sendexitdata"));
	        System.err.println(" -r  " + messages.getString("lbl.longhelp.receiveexitname"));
	        System.err.println(" -q  " + messages.getString("lbl.longhelp.pathtosendexit"));
	        System.err.println(" -z  " + messages.getString("lbl.longhelp.receiveexitdata"));
	        System.err.println(" -s  " + messages.getString("lbl.longhelp.cipherspecname"));
	        System.err.println(" -d  " + messages.getString("lbl.longhelp.peername"));
	        System.err.println(" -F  " + messages.getString("lbl.longhelp.fips"));
	        System.err.println(" -t  " + messages.getString("lbl.longhelp.trustedstore"));
	        System.err.println(" -v  " + messages.getString("lbl.longhelp.trustedstorepasswd"));
	        System.err.println(" -k  " + messages.getString("lbl.longhelp.keystore"));
	        System.err.println(" -j  " + messages.getString("lbl.longhelp.keystorepasswd"));
	        System.err.println(" -l  " + messages.getString("lbl.longhelp.ldapserver"));
	        System.err.println(" -o  " + messages.getString("lbl.longhelp.ldapserverportnum"));
	        System.err.println(" -C  " + messages.getString("lbl.longhelp.useridcompatibilitymode"));
	        System.err.println(" -A  " + messages.getString("lbl.longhelp.any"));
	        System.err.println(" -D  " + messages.getString("lbl.longhelp.distributed"));
	        System.err.println(" -M  " + messages.getString("lbl.longhelp.mainframe"));
	        System.err.println(" -F  " + messages.getString("lbl.longhelp.fips"));
	        System.err.println();
        }
        // Cleared after printing, so a second call from the constructor's catch after the '?' case
        // prints nothing.
        this.usagePending = false;
    }
}
