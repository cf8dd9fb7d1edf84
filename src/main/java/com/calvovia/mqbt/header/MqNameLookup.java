package com.calvovia.mqbt.header;

/**
 * Turns numeric put-application type codes into text. Both methods cover the same codes, so a code
 * added to one belongs in the other.
 */
public class MqNameLookup
{
	/**
	 * Returns the constant name. Codes absent from the table, such as 16, 17, 24 and 27, come back
	 * as decimal text, e.g. 16 gives "16".
	 */
	public static String getAppTypeName(int appType)
	{
		String result = "";
		
		switch (appType)
		{
			case  1: result = "MQAT_CICS";  break;
			case  2: result = "MQAT_ZOS";  break;
			case  3: result = "MQAT_IMS";  break;
			case  4: result = "MQAT_OS2";  break;
			case  5: result = "MQAT_DOS";  break;
			case  6: result = "MQAT_UNIX";  break;
			case  7: result = "MQAT_QMGR";  break;
			case  8: result = "MQAT_OS400";  break;
			case  9: result = "MQAT_WINDOWS";  break;
			case 10: result = "MQAT_CICS_VSE";  break;
			case 11: result = "MQAT_WINDOWS_NT";  break;
			case 12: result = "MQAT_VMS";  break;
			case 13: result = "MQAT_NSK";  break;
			case 14: result = "MQAT_VOS";  break;
			case 15: result = "MQAT_OPEN_TP1";  break;
			case 18: result = "MQAT_VM";  break;
			case 19: result = "MQAT_IMS_BRIDGE";  break;
			case 20: result = "MQAT_XCF";  break;
			case 21: result = "MQAT_CICS_BRIDGE";  break;
			case 22: result = "MQAT_NOTES_AGENT";  break;
			case 23: result = "MQAT_TPF";  break;
			case 25: result = "MQAT_USER";  break;
			case 26: result = "MQAT_BROKER";  break;
			case 28: result = "MQAT_JAVA";  break;
			case 29: result = "MQAT_DQM";  break;
			case 30: result = "MQAT_CHANNEL_INITIATOR";  break;
			case 31: result = "MQAT_WLM";  break;
			case 32: result = "MQAT_BATCH";  break;
			case 33: result = "MQAT_RRS_BATCH";  break;
			case 34: result = "MQAT_SIB";  break;
			case 35: result = "MQAT_SYSTEM_EXTENSION";  break;
			case 36: result = "MQAT_MCAST_PUBLISH";  break;
			default: result = Integer.toString(appType);  
		}
		return result;
	}
	
	/**
	 * Returns a short display name. 9 and 11 both give "Windows", so a result cannot be mapped
	 * back to one code. Unknown codes come back as decimal text.
	 */
	public static String getPlatformName(int plat)
	{
		String result = "";

		switch (plat)
		{
			case  1: result = "CICS";  break;
			case  2: result = "zOS";  break;
			case  3: result = "IMS";  break;
			case  4: result = "OS/2";  break;
			case  5: result = "DOS";  break;
			case  6: result = "Unix";  break;
			case  7: result = "QMGR";  break;
			case  8: result = "OS/400";  break;
			case  9: result = "Windows";  break;
			case 10: result = "CICS_VSE";  break;
			case 11: result = "Windows";  break;
			case 12: result = "VMS";  break;
			case 13: result = "NSK";  break;
			case 14: result = "VOS";  break;
			case 15: result = "Open TP1";  break;
			case 18: result = "VM";  break;
			case 19: result = "IMS Bridge";  break;
			case 20: result = "XCF";  break;
			case 21: result = "CICS Bridge";  break;
			case 22: result = "Notes Agent";  break;
			case 23: result = "TPF";  break;
			case 25: result = "User";  break;
			case 26: result = "Broker";  break;
			case 28: result = "Java";  break;
			case 29: result = "DQM";  break;
			case 30: result = "Channel Initiator";  break;
			case 31: result = "WLM";  break;
			case 32: result = "Batch";  break;
			case 33: result = "RRS Batch";  break;
			case 34: result = "SIB";  break;
			case 35: result = "System Extension";  break;
			case 36: result = "MCast Publish";  break;
			default: result = Integer.toString(plat);  
		}
		return result;
	}
}
