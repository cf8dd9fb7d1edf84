/*
 * Turns an integer value into the name of a matching IBM MQ constant. findConstantName queries
 * MQConstants.lookup with a name pattern, trying several constant families in turn for the MQIA
 * and MQCA shorthands. It then maps an empty result to null or NONE and prunes multi-name results
 * joined by slashes. findAnyConstantName calls it with a fixed series of prefixes and keeps the
 * first non-null answer.
 */
package com.calvovia.mqbt.event.format;

import com.calvovia.mqbt.MQBT;
import com.ibm.mq.constants.MQConstants;

import org.apache.log4j.Logger;

public class MqConstantLookup 
{
    /**
     * Names dropped from a multi-name result. They are checked only inside the slash-splitting
     * loop, so a lookup whose sole result is one of these names still returns it.
     */
    private final static String[] excludedConstants = {"MQAT_DEFAULT", 
                                                       "MQRC_TRUNCATED", 
                                                       "MQRC_PAGESET_FULL",
                                                       "MQIACF_ERROR_IDENTIFIER",
                                                       "MQIACF_MODE",
                                                       "MQIACH_BYTES_RECEIVED",
                                                       "MQIACH_BUFFERS_RECEIVED",
                                                       "MQIACH_CURRENT_SEQUENCE_NUMBER",
                                                       "MQAT_AIX",
                                                       "MQAT_MVS",
                                                       "MQAT_OS390",
                                                       "MQAT_GUARDIAN",
                                                       "MQAT_BROKER",
                                                       "MQPL_AIX",
                                                       "MQPL_MVS",
                                                       "MQPL_OS390",
                                                       "MQPL_NSS",
                                                       "MQRCCF_QUIESCE_VALUE_ERROR"};
    /**
     * Logs under the MQBT class's logger name rather than this class's.
     */
    private static Logger logger = Logger.getLogger(MQBT.class);
    
    /**
     * filter is either the shorthand MQIA or MQCA, or a prefix that becomes the regex prefix plus
     * .*; a null filter throws at the first equals. Returns null when nothing matches and the
     * value is non-zero.
     */
    public static String findConstantName(int value, String filter)
    {
        String name = null;

        // Each fallback runs only while the previous family found nothing, so the first family
        // with a match wins; a value named in both MQIA_ and MQIACF_ comes back with the MQIA_
        // name.
        if (filter.equals("MQIA"))
        {
            name = MQConstants.lookup(value, "MQIA_.*");
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQIACF_.*");
            }
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQIACH_.*");
            }
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQIAMO_.*");
            }
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQIAMO64_.*");
            }
        }
        else if (filter.equals("MQCA"))
        {
            name = MQConstants.lookup(value, "MQCA_.*");
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQCACF_.*");
            }
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQCACH_.*");
            }
            if (name == null || name.isEmpty())
            {
                name = MQConstants.lookup(value, "MQCAMO_.*");
            }
        }
        else
        {
            // Any other filter is used as a literal regex prefix; an empty filter gives .*, which
            // matches constants of every family.
            name = MQConstants.lookup(value, filter + ".*");
        }
        
        // MQConstants.lookup gives "" (not null) when no constant matches.
        if (name == null || name.isEmpty())
        {
            logger.info("NULL returned for Value: " + value + " Filter: " + filter);
            // Reset so an empty string never leaves this block; only zero is given a name.
            name = null;
            if (value == 0)
                name = "NONE";
        }

        //
        // Removes range markers, duplicate NONE entries and excluded names
        // from a multi-name ("A/B/C") lookup result
        //
        if (name != null && name.indexOf("/") != -1)
        {
            // Worked example: MQXX_FIRST/MQXX_A/MQYY_NONE/MQZZ_NONE yields MQXX_A/NONE. The range
            // marker is skipped, the first _NONE part becomes NONE, and the second becomes empty
            // and is not appended.
            String[] parts = name.split("/");
            name = "";
            boolean first = true;
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].endsWith("_FIRST"))
                {
                    continue;
                }
                if (parts[i].endsWith("_LAST"))
                {
                    continue;
                }
                // Needs its own test because endsWith _LAST does not match names ending in
                // _LAST_USED.
                if (parts[i].endsWith("_LAST_USED"))
                {
                    continue;
                }
                if (parts[i].endsWith("_NONE"))
                {
                    // first flips only on a _NONE part, so at most one NONE survives however many
                    // _NONE names the lookup joined.
                    if (first)
                    {
                        parts[i] = "NONE";
                        first = false;
                    }
                    else
                    {
                        parts[i] = "";                    
                    }
                }
                
                //
                // List of excluded return values
                //
                boolean exclude = false;
                for (int j = 0; j < excludedConstants.length; j++)
                {
                    if (parts[i].equals(excludedConstants[j]))
                    {
                        exclude = true;
                    }
                }
                if (exclude)
                {
                    continue;
                }

                // If every part is dropped, the result is an empty string rather than null, and
                // findAnyConstantName treats that as a found name and stops.
                if (parts[i] != null && parts[i].equals("") == false)
                {
                    name = name + parts[i];
                    name = name + "/";
                }
            }
            // Trims the separator added after the last kept part.
            if (name.endsWith("/"))
            {
                name = name.substring(0, name.length() - 1);
            }
        }
        
        return name;
    }
    
    /**
     * Tries the prefixes in order and stops at the first non-null name. For value 0 the first call
     * already returns a name, at worst NONE, so no later prefix is tried. The final empty prefix
     * matches constants of every family.
     */
    public static String findAnyConstantName(int value)
    {
        String s = null;

        s = findConstantName(value, "MQIA_");
        if (s == null)
        {
            s = findConstantName(value, "MQIACF_");
        }
        if (s == null)
        {
            s = findConstantName(value, "MQIACH_");
        }
        if (s == null)
        {
            s = findConstantName(value,"MQCA_");
        }
        if (s == null)
        {
            s = findConstantName(value,"MQCACF_");
        }
        if (s == null)
        {
            s = findConstantName(value, "MQCACH_");
        }
        if (s == null)
        {
            s = findConstantName(value, "MQBA_");
        }
        if (s == null)
        {
            s = findConstantName(value, "");
        }

        return s;
    }
}
