/*
 * Turns MQ application-type codes into text in two styles: getAppTypeName gives the constant's own
 * name, and getPlatformName gives a short readable label. Both switch on the same set of
 * MQConstants values and fall back to the number in decimal, so a code that is not listed still
 * yields a non-empty string.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.constants.MQConstants;
public class MqNameLookup
{
	/**
	 * Returns the MQConstants name of a known application type; for example, MQConstants.MQAT_JAVA
	 * gives "MQAT_JAVA". A code that is not listed comes back as its decimal digits, with a
	 * leading minus sign if negative.
	 */
	public static String getAppTypeName(int appType)
	{
		// Every case and the default assign result, so this empty start value is always replaced.
		String result = "";
		
		// Case labels must be distinct compile-time constants, so if two of these MQConstants
		// names ever share a value the class no longer compiles. A new type needs a case here and
		// a matching one in getPlatformName to keep the two lookups aligned.
		switch (appType)
		{
			case MQConstants.MQAT_CICS: result = "MQAT_CICS";  break;
			case MQConstants.MQAT_ZOS: result = "MQAT_ZOS";  break;
			case MQConstants.MQAT_IMS: result = "MQAT_IMS";  break;
			case MQConstants.MQAT_OS2: result = "MQAT_OS2";  break;
			case MQConstants.MQAT_DOS: result = "MQAT_DOS";  break;
			case MQConstants.MQAT_UNIX: result = "MQAT_UNIX";  break;
			case MQConstants.MQAT_QMGR: result = "MQAT_QMGR";  break;
			case MQConstants.MQAT_OS400: result = "MQAT_OS400";  break;
			case MQConstants.MQAT_WINDOWS: result = "MQAT_WINDOWS";  break;
			case MQConstants.MQAT_CICS_VSE: result = "MQAT_CICS_VSE";  break;
			case MQConstants.MQAT_WINDOWS_NT: result = "MQAT_WINDOWS_NT";  break;
			case MQConstants.MQAT_VMS: result = "MQAT_VMS";  break;
			case MQConstants.MQAT_NSK: result = "MQAT_NSK";  break;
			case MQConstants.MQAT_VOS: result = "MQAT_VOS";  break;
			case MQConstants.MQAT_OPEN_TP1: result = "MQAT_OPEN_TP1";  break;
			case MQConstants.MQAT_VM: result = "MQAT_VM";  break;
			case MQConstants.MQAT_IMS_BRIDGE: result = "MQAT_IMS_BRIDGE";  break;
			case MQConstants.MQAT_XCF: result = "MQAT_XCF";  break;
			case MQConstants.MQAT_CICS_BRIDGE: result = "MQAT_CICS_BRIDGE";  break;
			case MQConstants.MQAT_NOTES_AGENT: result = "MQAT_NOTES_AGENT";  break;
			case MQConstants.MQAT_TPF: result = "MQAT_TPF";  break;
			case MQConstants.MQAT_USER: result = "MQAT_USER";  break;
			case MQConstants.MQAT_BROKER: result = "MQAT_BROKER";  break;
			case MQConstants.MQAT_JAVA: result = "MQAT_JAVA";  break;
			case MQConstants.MQAT_DQM: result = "MQAT_DQM";  break;
			case MQConstants.MQAT_CHANNEL_INITIATOR: result = "MQAT_CHANNEL_INITIATOR";  break;
			case MQConstants.MQAT_WLM: result = "MQAT_WLM";  break;
			case MQConstants.MQAT_BATCH: result = "MQAT_BATCH";  break;
			case MQConstants.MQAT_RRS_BATCH: result = "MQAT_RRS_BATCH";  break;
			case MQConstants.MQAT_SIB: result = "MQAT_SIB";  break;
			case MQConstants.MQAT_SYSTEM_EXTENSION: result = "MQAT_SYSTEM_EXTENSION";  break;
			case MQConstants.MQAT_MCAST_PUBLISH: result = "MQAT_MCAST_PUBLISH";  break;
			// The default has no break because it is the last branch; a case added after it would
			// need one.
			default: result = Integer.toString(appType);  
		}
		return result;
	}
	
	/**
	 * Takes the same codes as getAppTypeName but returns display labels; for example, MQAT_OS400
	 * gives "OS/400" and MQAT_CHANNEL_INITIATOR gives "Channel Initiator".
	 */
	public static String getPlatformName(int plat)
	{
		String result = "";

		switch (plat)
		{
			case MQConstants.MQAT_CICS: result = "CICS";  break;
			case MQConstants.MQAT_ZOS: result = "zOS";  break;
			case MQConstants.MQAT_IMS: result = "IMS";  break;
			case MQConstants.MQAT_OS2: result = "OS/2";  break;
			case MQConstants.MQAT_DOS: result = "DOS";  break;
			case MQConstants.MQAT_UNIX: result = "Unix";  break;
			case MQConstants.MQAT_QMGR: result = "QMGR";  break;
			case MQConstants.MQAT_OS400: result = "OS/400";  break;
			case MQConstants.MQAT_WINDOWS: result = "Windows";  break;
			case MQConstants.MQAT_CICS_VSE: result = "CICS_VSE";  break;
			// Both Windows codes map to the same label, so this result cannot tell them apart;
			// getAppTypeName keeps the two distinct.
			case MQConstants.MQAT_WINDOWS_NT: result = "Windows";  break;
			case MQConstants.MQAT_VMS: result = "VMS";  break;
			case MQConstants.MQAT_NSK: result = "NSK";  break;
			case MQConstants.MQAT_VOS: result = "VOS";  break;
			case MQConstants.MQAT_OPEN_TP1: result = "Open TP1";  break;
			case MQConstants.MQAT_VM: result = "VM";  break;
			case MQConstants.MQAT_IMS_BRIDGE: result = "IMS Bridge";  break;
			case MQConstants.MQAT_XCF: result = "XCF";  break;
			case MQConstants.MQAT_CICS_BRIDGE: result = "CICS Bridge";  break;
			case MQConstants.MQAT_NOTES_AGENT: result = "Notes Agent";  break;
			case MQConstants.MQAT_TPF: result = "TPF";  break;
			case MQConstants.MQAT_USER: result = "User";  break;
			case MQConstants.MQAT_BROKER: result = "Broker";  break;
			case MQConstants.MQAT_JAVA: result = "Java";  break;
			case MQConstants.MQAT_DQM: result = "DQM";  break;
			case MQConstants.MQAT_CHANNEL_INITIATOR: result = "Channel Initiator";  break;
			case MQConstants.MQAT_WLM: result = "WLM";  break;
			case MQConstants.MQAT_BATCH: result = "Batch";  break;
			case MQConstants.MQAT_RRS_BATCH: result = "RRS Batch";  break;
			case MQConstants.MQAT_SIB: result = "SIB";  break;
			case MQConstants.MQAT_SYSTEM_EXTENSION: result = "System Extension";  break;
			case MQConstants.MQAT_MCAST_PUBLISH: result = "MCast Publish";  break;
			// As in getAppTypeName, a code that is not listed is returned as its decimal string.
			default: result = Integer.toString(plat);  
		}
		return result;
	}
}
