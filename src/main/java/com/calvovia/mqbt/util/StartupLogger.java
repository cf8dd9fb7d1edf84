/*
 * Writes a block of start-up facts to the given logger. These are a fixed version line, JVM vendor
 * and version, OS name, user ID, host names and address, the name and version VersionInfo reports,
 * and four values read from the settings file named by propsFileName. Labels come from the
 * resource bundle or are fixed strings, each passed through StringUtil.padRight with a space and
 * 20. The last two settings pass through mask before they are logged.
 */
package com.calvovia.mqbt.util;

import com.calvovia.common.util.StringUtil;
import com.calvovia.common.util.SystemInfo;
import com.calvovia.mqbt.check.VersionInfo;
import com.calvovia.mqbt.settings.PropertiesIni;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class StartupLogger 
{
	/**
	 * The private constructor means no instances can be made; the class is used only through its
	 * static method.
	 */
	private StartupLogger()
	{
		
	}
	
	public static void logStartup(String propsFileName, Logger logger, ResourceBundle messages)
	{
        // System.getProperties returns the live JVM properties; a key that was never set, such as
        // either host name key, logs as "null".
        Properties props = System.getProperties();
        logger.info("----------------------------------------------------------------------------");
        logger.info("MQBT version 3.2.3.0 is now starting.");
        // ResourceBundle.getString throws MissingResourceException for an absent key, and nothing
        // here catches it, so a missing label stops the rest of the log.
        logger.info(messages.getString("mqbt.name") + " : " + messages.getString("lbl.sysinfo"));
        String s_jvm  = StringUtil.padRight(messages.getString("sys.jvm"), " ", 20);
        String s_os   = StringUtil.padRight(messages.getString("sys.os"), " ", 20);
        String s_uid  = StringUtil.padRight("UserID", " ", 20);
        String s_host = StringUtil.padRight("Hostname", " ", 20);
        String s_addr = StringUtil.padRight("HostAddress", " ", 20);
        String s_ch   = StringUtil.padRight("Canonical Hostname", " ", 20);
        logger.info("     " + s_jvm  + "=" + props.getProperty("java.vendor") + " " + props.getProperty("java.version"));
        logger.info("     " + s_os   + "=" + props.getProperty("os.name"));
        logger.info("     " + s_uid  + "=" + SystemInfo.getUserId());
        logger.info("     " + s_host + "=" + props.getProperty("Calvovia.Program.Hostname"));
        logger.info("     " + s_addr + "=" + SystemInfo.getHostAddress());
        logger.info("     " + s_ch   + "=" + props.getProperty("Calvovia.Program.Canonical.Hostname"));

        // A failure while reading the library version only prints a stack trace to standard error;
        // the remaining lines are still logged.
        try
        {
            VersionInfo mqv = new VersionInfo();

            String msg = "     " + StringUtil.padRight(messages.getString("mq.jarversion"), " ", 20);
            logger.info(msg + "=" + mqv.getName() + " V" + mqv.getVersion());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PropertiesIni props2 = new PropertiesIni(propsFileName);

        // Each value is wrapped in single quotes, so an empty setting shows as '' rather than
        // nothing.
        logger.info("     " + StringUtil.padRight("Name", " ", 20) +          "='" + props2.getHostName() + "'");
        logger.info("     " + StringUtil.padRight("Email Address", " ", 20) + "='" + props2.getUserId() + "'");
        logger.info("     " + StringUtil.padRight("License Key", " ", 20) +   "='" + mask(props2.getQueueManagerName()) + "'");
        logger.info("     " + StringUtil.padRight("Access Code", " ", 20) +   "='" + mask(props2.getDefaultQueue()) + "'");
	}

	/** Hides a secret value in the log; null and empty values are shown as they are. */
	private static String mask(String value)
	{
		return (value == null || value.isEmpty()) ? value : "********";
	}
}
