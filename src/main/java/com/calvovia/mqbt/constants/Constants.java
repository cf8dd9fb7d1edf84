/*
 * String constants used as ini section and key names, grouped by file: the main MQBT.ini with its
 * global section, the e-mail ini with separate smtp and pop sections, and the MQMD ini with its
 * mqmd section. Several constants in different groups hold the same string, so only the section a
 * key is looked up in tells them apart.
 */
package com.calvovia.mqbt.constants;

/**
 * Section and key names of the ini files. IniFile lower-cases the names it reads, so each value is
 * lower case.
 */
public class Constants
{
    // MQBT.ini
    public static final String GLOBAL_SECTION = "global";
    /**
     * These are compile-time constants, so Java copies their values into every class that uses
     * them; after changing one, rebuild those classes too.
     */
    public static final String COMM_PROFILE_FILE = "commprofilefile";
    public static final String QMGR_PREFIX = "qmgrprefix";
    public static final String LOG_FILE = "logfile";
    public static final String DEBUG = "debug";
    public static final String HOSTNAME = "hostname";
    public static final String USER_ID = "userid";
    public static final String QMGR_NAME = "qmgrname";
    public static final String DEFAULT_QUEUE = "defaultqueue";
    public static final String LISTEN_ADDRESS = "listenaddress";
    public static final String HTTP_PORT = "httpport";

    // e-mail ini
    public static final String SMTP_SECTION = "smtp";
    /**
     * The smtp and pop sections share the e-mail key constants that follow.
     */
    public static final String POP_SECTION = "pop";
    /**
     * This holds the same value as the global HOSTNAME, just as EMAIL_USER_ID matches USER_ID.
     */
    public static final String EMAIL_HOSTNAME = "hostname";
    public static final String EMAIL_PORT = "port";
    public static final String EMAIL_USE_SSL = "usessl";
    public static final String EMAIL_USE_AUTH = "useauth";
    public static final String EMAIL_USER_ID = "userid";
    public static final String EMAIL_PASSWORD = "password";
    public static final String EMAIL_FROM_ADDRESS = "fromaddress";
    public static final String EMAIL_TO_ADDRESS = "toaddress";
    public static final String EMAIL_CC_ADDRESS = "ccaddress";
    public static final String EMAIL_BCC_ADDRESS = "bccaddress";
    public static final String EMAIL_SUBJECT = "subject";
    public static final String EMAIL_FOLDER = "folder";
    public static final String EMAIL_DELETE = "delete";

    // MQMD ini
    public static final String MQMD_SECTION = "mqmd";
    /**
     * The mqmd keys are message-descriptor field names written without separators, so for example
     * MQMD_CORREL_ID is "correlid".
     */
    public static final String MQMD_ACCOUNTING_TOKEN = "accountingtoken";
    public static final String MQMD_APPL_ID_DATA = "appliddata";
    public static final String MQMD_APPL_ORIGIN_DATA = "applorigindata";
    public static final String MQMD_CHARACTER_SET = "characterset";
    public static final String MQMD_CORREL_ID = "correlid";
    public static final String MQMD_ENCODING = "encoding";
    public static final String MQMD_EXPIRY = "expiry";
    public static final String MQMD_FEEDBACK = "feedback";
    public static final String MQMD_FORMAT = "format";
    public static final String MQMD_GROUP_ID = "groupid";
    public static final String MQMD_MSG_ID = "msgid";
    public static final String MQMD_MSG_TYPE = "msgtype";
    public static final String MQMD_PERSISTENCE = "persistence";
    public static final String MQMD_PRIORITY = "priority";
    public static final String MQMD_PUT_APPL_NAME = "putapplname";
    public static final String MQMD_PUT_APPL_TYPE = "putappltype";
    public static final String MQMD_REPLY_TO_QMGR = "replytoqmgr";
    public static final String MQMD_REPLY_TO_Q = "replytoq";
    public static final String MQMD_REPORT = "report";
    /**
     * This holds the same value as USER_ID and EMAIL_USER_ID, and only the mqmd section separates
     * it from them.
     */
    public static final String MQMD_USER_ID = "userid";
}
