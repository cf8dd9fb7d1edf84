/*
 * Sends the messages of a queue as e-mails from the command line. The constructor loads the bundle
 * and settings and parses the options; on any failure it prints usage and exits with status 1. run
 * checks the license, loads the named profile, and builds get options from the queue name and the
 * -C and -D flags. It then passes them, with the start position, count, e-mail settings file,
 * trailer text and -X flag, to an EmailSender and logs how many were sent. parseArgs fills the
 * fields and run reads them, so run depends on a constructor that returned.
 */
package com.calvovia.mqbt.register.email;

import com.calvovia.common.license.LicenseChecker;
import com.calvovia.common.license.LicenseKeys;
import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;
import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.model.GetOptions;
import com.calvovia.mqbt.store.CommProfileStore;
import com.calvovia.mqbt.backup.EmailSender;
import com.calvovia.mqbt.util.StartupLogger;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;
import org.apache.log4j.Logger;

/**
 * Command line runner that sends the messages of a queue as e-mails.
 */
public class SendEmailRunner 
{
   /**
    * Used as the settings name, the log prefix and the usage text, and passed to EmailSender.
    */
   public final String programName = "SendEmail";

   private String commProfilePath    = null;
   private String profileName        = null;
   private String queueName          = null;  
   /**
    * Path of the e-mail settings file. -e is required, and the value is passed to EmailSender as
    * given.
    */
   private String emailIniFileName   = null;
   /**
    * Null unless -t is given. parseArgs replaces each literal backslash-n in it with the line
    * separator.
    */
   private String trailerText        = null;
   /**
    * Defaults to 1; -s must be at least 1.
    */
   private int    startPosition      = 1;
   /**
    * 0 means no -c was given, since -c values below 1 are rejected. The parameter log shows it as
    * "*".
    */
   private int    messageCount       = 0;
   /**
    * Set by -D; run passes its inverse to setBrowse.
    */
   private boolean destructiveGet    = false;
   private boolean convertOnGet      = false;
   private boolean removeMqHeader    = false;
   
   /**
    * Supplies the fallback profile path, the license queue settings and the debug flag given to
    * EmailSender.
    */
   private PropertiesIni config = null;
   /**
    * Keeps printUsage to a single print when both the '?' case and the constructor's catch call
    * it.
    */
   private boolean usagePending = true;

   private ResourceBundle messages = null;
   private Logger log = Logger.getLogger(MQBT.class);   
   
    /**
     * Constructor
     *
     * @param args String[]
     */
    public SendEmailRunner(String args[])
    {
    	// Messages are loaded before startup logging and option parsing, which both read them.
    	// config is created before parseArgs needs its profile path.
    	Locale deflt = Locale.getDefault();
    	loadBundle(deflt);
    	
    	config = new PropertiesIni(programName);
    	
    	StartupLogger.logStartup(programName, log, messages);	   	
    	
    	try 
       {
          // Any exception from parsing, including a missing profile file, ends in usage plus exit
          // status 1.
          parseArgs(args);
       } 
    	catch(Exception ex) 
       {
          printUsage();
          log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
          System.exit(1);
       }
    }

    /* 
     * parseArgs
     */
    /**
     * Parse the arguments passed in.
     * 
     * @param argv
     * @return boolean
     */
    private boolean parseArgs(String argv[]) throws Exception
    {
        // Cleared by each bad option while the loop continues, so one run logs every problem it
        // finds.
        boolean allOptionsOK = true;
        String optionArg = null;

        // Seven options take a value; C, D and X are bare flags.
        GetOpt go = new GetOpt(argv, "a:p:q:e:c:s:t:CDX");
        int c;
        while((c = go.getNextOption()) != -1)
        {
            switch(c)
            {
                case 'a': //  commprofile path
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        // A null value becomes an empty string, so the option still counts as
                        // present for the required-option check.
                        optionArg = "";                   
                    }
                    this.commProfilePath = optionArg;
                    break;
                }
                
                case 'p': // profile name
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    this.profileName = optionArg;
                    break;
                }
                
                case 'q': // queue name
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    this.queueName = optionArg;
                    break;
                }                
                
                case 'e': // email.ini filename
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    this.emailIniFileName = optionArg;
                    break;
                }               
                
                case 's': // start position
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    try
                    {
                       // "0" is flagged below and "abc" through the catch. Either way the method
                       // throws, so the stored value is never used.
                       this.startPosition = Integer.parseInt(optionArg);
                       if (startPosition < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -s " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -s " + optionArg);
                    }
                    break;
                }
                
                case 'c': // message count
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    try
                    {
                       // Accepts 1 and up; a given count can never be 0, which keeps 0 free to
                       // mean "not given".
                       this.messageCount = Integer.parseInt(optionArg);
                       if (messageCount < 1)
                       {
                           allOptionsOK = false;
                           log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -c " + optionArg);
                       }
                    }
                    catch(NumberFormatException nfe)
                    {
                       allOptionsOK = false;
                       log.error(programName + " : " + messages.getString("popup.invalidnumber") + " : -c " + optionArg);
                    }
                    break;
                } 
                
                case 't': // trailer text
                {
                    optionArg = go.getOptionArg();
                    if (optionArg == null)
                    {
                        optionArg = "";                   
                    }
                    // Stored as typed; the newline conversion happens only after validation.
                    this.trailerText = optionArg;
                    break;
                }                 

                case 'C': 
                {
                	this.convertOnGet = true;
                    break;
                }

                case 'D': 
                {
                	this.destructiveGet = true;
                    break;
                }

                case 'X': 
                {
                	this.removeMqHeader = true;
                    break;
                }
                
                // Reached when the parser reports '?'. Usage prints here, and the cleared flag
                // makes the method throw after the loop.
                case '?':
                {
                	allOptionsOK = false;
                	printUsage();
                	break;
                }
              
                // Any other letter ends up here, logged with the int cast back to its character.
                default:
                {
                	allOptionsOK = false;
                    log.error(programName + " : '-" + (char)c + " " + messages.getString("lbl.unknownoptions"));
                    break;
                }
            } // end switch
        } // end while

        // Without -a, the path from the settings is used, but only when it is neither null nor
        // empty.
        if (commProfilePath == null)
        {
        	String commProfileFile = this.config.getCommProfileFile();
        	if ((!"".equals(commProfileFile)) && (commProfileFile != null))
        	{
        	   commProfilePath = commProfileFile;
        	}
        }
        
        // -a, -p, -q and -e are all required. Only the first missing one in that order is logged;
        // with both -q and -e absent, only -q is named.
        if ((commProfilePath == null) || (profileName == null) || (queueName == null) || (this.emailIniFileName == null))
        {
        	allOptionsOK = false;
        	
        	   if (this.commProfilePath == null)
        	      log.error(programName + " : '-a' " + messages.getString("lbl.missingoption"));
        	   else if (this.profileName == null)
        		  log.error(programName + " : '-p' " + messages.getString("lbl.missingoption"));
        	   else if (this.queueName == null)
         		  log.error(programName + " : '-q' " + messages.getString("lbl.missingoption"));
            else if (this.emailIniFileName == null)
         		  log.error(programName + " : '-e' " + messages.getString("lbl.missingoption")); 	
        }

        if (allOptionsOK)
        {
           // Existence of the profile file is checked only after all options passed.
           File profileFile = new File(commProfilePath);
           if (profileFile.exists())
           {
               log.info(programName + " : " + messages.getString("lbl.usersuppliedparms"));
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.commprofile"), " ", 20) + "=" + this.commProfilePath);
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.profilename"), " ", 20) + "=" + this.profileName);  
               log.info("     " + StringUtil.rightPad(messages.getString("dialog.qname"), " ", 20) + "=" + this.queueName);  
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.emailinifilename"), " ", 20) + "=" + this.emailIniFileName);    
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.startposition"), " ", 20) + "=" + this.startPosition);           
               // The count shows as "*" when no -c was given.
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.messagecount"), " ", 20) + "=" + (this.messageCount == 0 ? "*" : this.messageCount + ""));
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.trailertext"), " ", 20) + "=" + (this.trailerText == null ? "" : this.trailerText));
               log.info("     " + StringUtil.rightPad(messages.getString("cb.convertonget"), " ", 20) + "=" + this.convertOnGet);
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.destructiveget"), " ", 20) + "=" + this.destructiveGet);
               log.info("     " + StringUtil.rightPad(messages.getString("lbl.removemqheader"), " ", 20) + "=" + this.removeMqHeader);
               
               // Runs after logging, so the log shows the text as typed. The pattern is the two
               // characters backslash and n, so -t "Regards\nTeam" becomes two lines joined by the
               // platform's line separator.
               if (trailerText != null)
               {
            	   this.trailerText = StringUtil.replace(trailerText, "\\n", System.getProperty("line.separator"));
               }
           }
           else 
           {
	            log.error(programName + " : " + this.commProfilePath + " " + messages.getString("popup.findnofoundtitle"));
	            // Caught by the constructor like the IllegalArgumentException below.
	            throw new Exception();           	
           }   
        }
        else
        {
        	throw new IllegalArgumentException();
        }
               
        // Only reached when allOptionsOK is true; every failure path throws first.
        return allOptionsOK;
    }

    /**
     * Run the SendEmail runner.
     * 
     */    
    public void run()
    {
    	// check the license key
    	checkLicense(this.config);
    	
    	// checkLicense has either exited or returned by now, and its result isn't used.
    	CommProfileStore store = new CommProfileStore();
    	store.load(this.commProfilePath);
    	
    	// A null profile, such as an unknown -p name, skips sending and logs an error.
    	CommProfile commProfile = store.getProfile(this.profileName);
    	if (commProfile != null)
    	{				
    		// Only the queue name, buffer size, conversion and browse settings are set here.
    		GetOptions gOpts = new GetOptions();
    		gOpts.setQueueName(this.queueName);
    		// The buffer size is fixed at 2048 and cannot be set from the command line.
    		gOpts.setBufferSize(2048);
    		gOpts.setConvert(this.convertOnGet);
    		// Without -D, setBrowse receives true; with -D it receives false.
    		gOpts.setBrowse(!this.destructiveGet);

    		// The debug flag comes from the settings, not from an option.
    		EmailSender sender = new EmailSender(commProfile, gOpts, this.startPosition, this.messageCount, this.emailIniFileName, this.trailerText, this.removeMqHeader, config.isDebug(), this.programName);
    		sender.sendMessages();

    		// The count is read after sendMessages returns.
    		log.info(programName + " : " + messages.getString("lbl.totalemailmessagessent") + " " + sender.getSentCount());
    	}
    	else
    	{
    		log.error(programName + " : " + messages.getString("popup.uniquecommprofile"));
    	}
        // Logged whether or not the profile was found.
        log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
    }

    /*
     * checkLicense
     * 
     */
    /**
     * Check the MQBT registration key. 
     * 
     * @param config PropertiesIni
     * @return true if a valid license was found
     */
    private boolean checkLicense(PropertiesIni config)
    {
       // When the settings name both a queue manager and a default queue, the key is validated
       // against them. Otherwise only the trial check runs.
       int licenseStatus = 0;

       LicenseChecker checker = new LicenseChecker();

       // If a queue manager and queue are configured, check the license against them
       if (! "".equals(config.getQueueManagerName()) && ! "".equals(config.getDefaultQueue()))
       {
           licenseStatus = checker.validateLicense("MQBT", 
        		                            config.getQueueManagerName(),  
                                            config.getDefaultQueue(),  
                                            LicenseKeys.getKey(), 
                                            SystemInfo.getSystemId());
           // Only 'G' returns true. 'X' gets the expired message and any other status the invalid
           // one, and then the program exits.
           if ('G' == licenseStatus)
           {
               return true;
           }
           else if ('X' == licenseStatus)
           {
               log.error(programName + " : " + messages.getString("popup.expiredlicense"));
           }
           else
           {
               log.error(programName + " : " + messages.getString("popup.invalidlicense"));
           }
           log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
           // Exits with status 0 on a rejected license, while usage errors exit with 1.
           System.exit(0);
       }

       // Reached only when the queue manager or default queue setting is empty. true continues
       // with a warning and false ends the program.
       boolean isTrialExpired = checker.checkTrial("MQBT",
    		                             LicenseKeys.getKey(),
    		                             SystemInfo.getSystemId(),
    		                             MQBT.class);

       if (isTrialExpired)
       {
           // Days left equal 30 minus days used; after 25 days the warning shows 5.
           log.warn(programName + " : " + messages.getString("popup.unregisteredtitle") + " - " + messages.getString("popup.timetrialremaining1") + " " + (30 - checker.getTrialDaysUsed()) + " " + messages.getString("popup.timetrialremaining2"));
           return false;
       }
       else
       {
           log.error(programName + " : " + messages.getString("popup.timetrialended"));
           log.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.ended"));
           System.exit(0);
       }
       // Java needs this return because it cannot tell that System.exit never returns.
       return false;
    }

	private void loadBundle(Locale deflt) 
	{
		// The bundle is looked up for the default locale. The constructor calls this before its
		// try block, so a missing bundle does not lead to the usage exit.
		String s = "com.calvovia.mqbt.lang/Lang";
    	messages = ResourceBundle.getBundle(s, deflt);
	}    
    
	/*
	 * printUsage
	 * 
	 */
	/**
	 * Print out the usage info to STDERR.
	 * 
	 */
    private void printUsage() 
    {
    	// Skips printing when usage has already been shown in this run.
    	if (usagePending)
    	{
            String lbl_usage 			 = messages.getString("lbl.usage").trim();	
            String lbl_required          = messages.getString("lbl.requiredparameters").trim();
            String lbl_optional          = messages.getString("lbl.optionalparameters").trim();
            
            String product = "mqbt";            
     	
            // Labels are trimmed and spaces replaced by underscores so each reads as one
            // placeholder; for example, "Queue Name" becomes Queue_Name.
            String lbl_commProfile       = messages.getString("lbl.commprofile").trim();
            String CP                    = StringUtil.replace(lbl_commProfile, " ", "_");
            
            String lbl_profileName       = messages.getString("lbl.profilename").trim();
            String PN                    = StringUtil.replace(lbl_profileName, " ", "_");
             
            String lbl_queueName         = messages.getString("dialog.qname").trim();
            String QN               = StringUtil.replace(lbl_queueName, " ", "_");
            
            String lbl_emailIni          = messages.getString("lbl.emailinifilename").trim();
            String EA                	 = StringUtil.replace(lbl_emailIni, " ", "_");
            
            String lbl_startPosition     = messages.getString("lbl.startposition").trim();
            String SP               	 = StringUtil.replace(lbl_startPosition, " ", "_");  
            
            String lbl_messageCount      = messages.getString("lbl.messagecount").trim();
            String MC                	 = StringUtil.replace(lbl_messageCount, " ", "_");  
            
            String lbl_trailerText       = messages.getString("lbl.trailertext").trim();
            String TT               	 = StringUtil.replace(lbl_trailerText, " ", "_");  
            
            // The same usage line is written to the log at error level and to standard error.
            log.error(programName + " : " + lbl_usage + ": " + product + " " + this.programName + " [-a " + CP + "] -p " + PN + " -q " + QN + " -e " + EA + " [-s " + SP + "] [-c " + MC + "] [-t " + TT + " ] [-C] [-D] [-X]");
            
            System.err.println();
            System.err.println(lbl_usage + ": " + product + " " + this.programName + " [-a " + CP + "] -p " + PN + " -q " + QN + " -e " + EA + " [-s " + SP + "] [-c " + MC + "] [-t " + TT + " ] [-C] [-D] [-X]");
           
            System.err.println();
            System.err.println(lbl_required  + ": ");
            
            System.err.println(" -a  " + messages.getString("lbl.longhelp.pathcommprofile"));   
           
            System.err.println(" -p  " + messages.getString("lbl.longhelp.profilename"));
            
            System.err.println(" -q  " + messages.getString("lbl.longhelp.qname"));
            
            System.err.println(" -e  " + messages.getString("lbl.longhelp.emailinifilename"));
                  
            System.err.println();
            System.err.println(lbl_optional  + ": ");
            System.err.println(" -s  " + messages.getString("lbl.longhelp.startpos"));
            System.err.println(" -c  " + messages.getString("lbl.longhelp.msgcount"));
            System.err.println(" -t  " + messages.getString("lbl.longhelp.trailertext"));         
            System.err.println(" -C  " + messages.getString("cb.convertonget"));    
            System.err.println(" -D  " + messages.getString("lbl.longhelp.removemessages"));
            System.err.println(" -X  " + messages.getString("lbl.longhelp.removemqheader"));
            System.err.println();
    	}
    	// Cleared whether or not printing happened, so only the first call prints.
    	this.usagePending = false;
    }
    
}
