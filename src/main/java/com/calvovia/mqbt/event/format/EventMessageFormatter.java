/*
 * Turns a PCF-format MQ message into a LogEntry of named values. handleMessage reads the PCF
 * header; statistics, accounting and activity-trace commands only have their first parameter
 * logged, while any other command goes to formatEvent. formatEvent reads every remaining parameter
 * into one flat list through addParameters and addGroupParameters, which share the insertIndex
 * counter so that a group's members follow the group itself. Each non-group parameter becomes a
 * name/value pair, with integer codes named through MqConstantLookup, and the finished entry is
 * kept in the event field until getEvent reads it, so handleMessage must run first.
 */
package com.calvovia.mqbt.event.format;

import com.calvovia.common.data.NameValuePair;
import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.header.LogEntry;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.pcf.MQCFBF;
import com.ibm.mq.headers.pcf.MQCFGR;
import com.ibm.mq.headers.pcf.MQCFH;
import com.ibm.mq.headers.pcf.MQCFIF;
import com.ibm.mq.headers.pcf.MQCFSF;
import com.ibm.mq.headers.pcf.PCFParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class EventMessageFormatter
{
    /**
     * Next insert position in the flattened parameter list; formatEvent resets it to 0, and both
     * addParameters and addGroupParameters advance it after every add, so it always equals the
     * list size and each add lands at the end.
     */
    private int insertIndex = 0;
    /**
     * Entry built by the latest formatEvent call; it stays null until a non-statistics message is
     * handled, and a later statistics, accounting or activity-trace message leaves the previous
     * entry in place.
     */
    private LogEntry event = null;
	/**
	 * Logger keyed to the MQBT class, so this class's debug output appears under that logger's
	 * name.
	 */
	private Logger log = Logger.getLogger(MQBT.class);
    /**
     * Supplies the before/after labels under the keys pane.before and pane.after;
     * ResourceBundle.getString throws MissingResourceException if either key is absent.
     */
    private ResourceBundle messages;

    public EventMessageFormatter(ResourceBundle iMessages)
    {
    	messages = iMessages;
    	log.debug("");
    }
    
    public void handleMessage(MQMessage iBuffer) throws MQDataException, IOException
    {
    	log.debug("");
        
        PCFParameter parm = null;
        int parmCount, command;
        
        parm = null;
        
        // Constructing MQCFH reads the header from the message's current position, so the cursor
        // must sit at the start of the PCF data, and it is left on the first parameter.
        MQCFH header = new MQCFH( iBuffer );
        parmCount = header.getParameterCount();
        command = header.getCommand();
        
        // The six statistics, accounting and activity-trace commands build no LogEntry; every
        // other command value, known or not, falls to the default branch and is formatted as an
        // event.
        switch(command)
         {
            case MQConstants.MQCMD_STATISTICS_MQI:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }
            case MQConstants.MQCMD_STATISTICS_Q:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }
            case MQConstants.MQCMD_STATISTICS_CHANNEL:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }
            case MQConstants.MQCMD_ACCOUNTING_MQI:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }
            case MQConstants.MQCMD_ACCOUNTING_Q:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }
            case MQConstants.MQCMD_ACTIVITY_TRACE:
            {
                parm = PCFParameter.nextParameter( iBuffer );
                parmCount--;
                String text = parm.getStringValue().trim();
            	log.debug("cmd:" + command + " : string=" + text);
                break;
            }          
            default:
            {
            	// parmCount reaches formatEvent unchanged, because no parameter has been read on
            	// this path.
            	formatEvent(iBuffer, parmCount, command, header);
                break;
            }
         }
        
    }

	/**
	 * Names the command and reason, reads and flattens all remaining parameters, and turns each
	 * non-group parameter into a NameValuePair in read order; the finished LogEntry replaces the
	 * event field.
	 */
	private void formatEvent(MQMessage iBuffer, int parmCount, int command, MQCFH cfh)
    {
    	ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
        int groupLevel = 0;
        int parmTotal = parmCount;
        String rowNum = "";
        int numParms = 0;
        String logLine = "";
        PCFParameter parm = null;
        
		// typeStr and reasonStr are the names MqConstantLookup returns for the command under
		// MQCMD_ and for the header's reason code under MQRC_.
		String typeStr = MqConstantLookup.findConstantName(command, "MQCMD_");        
        log.debug("Event Type:" + typeStr);
        int reasonCode = cfh.getReason();
        String reasonStr = MqConstantLookup.findConstantName(reasonCode, "MQRC_");
		String pcfEvtStr = "";
		
       	log.debug("Reason: " + reasonCode + " : " + reasonStr);

       	// For a configuration-change event, a control of MQCFC_LAST labels the entry as the after
       	// image and any other control value as the before image, e.g. reasonStr becomes "<reason
       	// name>   [<pane.after text>]".
       	int control = cfh.getControl();   	
        if (reasonCode == MQConstants.MQRC_CONFIG_CHANGE_OBJECT)
        {
        	if (control == MQConstants.MQCFC_LAST)
        	{
        		reasonStr = reasonStr + "   [" + messages.getString("pane.after") + "]";
        		log.debug(typeStr + " - After Change");
        	}
        	else
    		{
        		reasonStr = reasonStr + "   [" + messages.getString("pane.before") + "]";
        		log.debug(typeStr + " - Before Change");
    		}
        }

        ArrayList<PCFParameter> fullParms = new ArrayList<PCFParameter>();
        // Reset before reading because the counter outlives each call; left at the previous
        // message's count, the first add into this new empty list would throw
        // IndexOutOfBoundsException.
        insertIndex = 0;
        addParameters(fullParms,iBuffer);

		for (int i = 0; i < fullParms.size(); i++)
		{
			PCFParameter aParm = fullParms.get(i);
			
			int num = 0;
			long longParmValue = 0;
			String valueName = "";
			String parmName = "";
			String name = "";
			String value = "";

			// A group yields no pair: only logLine is set, name stays empty so the check below
			// skips it, and its members already follow it in fullParms.
			if (aParm instanceof MQCFGR)
			{
                MQCFGR gr = (MQCFGR) aParm;
                int count = gr.getParameterCount();
                groupLevel += 2;
                logLine = gr.getParameterName();
			}
			else
			{
                switch (aParm.getType())
                {
	                case MQConstants.MQCFT_INTEGER:
	                {
	                    // The parameter's name comes from the MQIA prefix; the inner switch then
	                    // picks, by parameter id, the prefix used to name the value.
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQIA");
	        			log.debug("outter switch case 3 : string4=" + parmName);

	                    // An integer parameter's value arrives as an Integer and is unboxed for
	                    // the lookups below.
	                    int intParmValue = ((Integer) aParm.getValue()).intValue();
	        			switch (aParm.getParameter())
	        			{
	        			    case MQConstants.MQIA_APPL_TYPE:
	        			    case MQConstants.MQIACF_EVENT_APPL_TYPE:
	        			    {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQAT_");
	        	    			log.debug("outter switch case 3 : inner case 1 or 1010 : string4=" + parmName + " : string3=" + valueName);
	        			    	break;
	        			    }
	                    	case MQConstants.MQIA_Q_TYPE:
	        			    {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQQT_");
			    				log.debug("outter switch case 3 : inner case 20 : string4=" + parmName + " : string3=" + valueName);
	            				break;
	        			    }
	                        case MQConstants.MQIACF_EVENT_ORIGIN:
	                        {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQEVO_");
	        					log.debug("outter switch case 3 : inner case 1011 : string4=" + parmName + " : string3=" + valueName);


	                            if (intParmValue == MQConstants.MQEVO_MQSET)
	                            {
	                                num = 1;
	                            }
	                            break;
	                        }
	                        case MQConstants.MQIACF_ERROR_IDENTIFIER:
	        			    {
	        					// Error identifiers are shown as eight-digit hex rather than
	        					// looked up.
	        					valueName = formatHexValue(intParmValue);
			    				log.debug("outter switch case 3 : inner case 1013 : string4=" + parmName + " : string3=" + valueName);
	        			    	break;
	        			    }
	        		    	case MQConstants.MQIACF_OBJECT_TYPE:
	                        {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQOT_");
		    					log.debug("outter switch case 3 : inner case 1016 : string4=" + parmName + " : string3=" + valueName);
	                            break;
	                        }
	        			    case MQConstants.MQIACF_REASON_QUALIFIER:
	        			    {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQRQ_");
	    	    				log.debug("outter switch case 3 : inner case 1020 : string4=" + parmName + " : string3=" + valueName);
	    	    				break;
	        			    }
	    	                case MQConstants.MQIACF_COMMAND:
	    	                {
	    	                    valueName = MqConstantLookup.findConstantName(intParmValue, "MQCMD_");
	    	    				log.debug("outter switch case 3 : inner case 1021 : string4=" + parmName + " : string3=" + valueName);
	    	                    break;                
	    	                }
	    	                case MQConstants.MQIACF_OPEN_OPTIONS:
	                        {
	                        	String lBuffer = formatHexValue(intParmValue);
	                            // Open options show the hex word followed by the decoded flags,
	                            // e.g. 2 gives "0x00000002 [MQOO_INPUT_SHARED ]".
	                            valueName = lBuffer + " " + formatOpenOptions(intParmValue);
                				log.debug("outter switch case 3 : inner case 1022 : string4=" + parmName + " : string3=" + valueName);
	                            break;
	                        }
	                        case MQConstants.MQIACF_REFRESH_TYPE:
	                        {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQRT_");
	        					log.debug("outter switch case 3 : inner case 1078 : string4=" + parmName + " : string3=" + valueName);
	        					break;
	                        }                
	                        case MQConstants.MQIACF_ACTION:
	        			    {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQACT_");
	        					log.debug("outter switch case 3 : inner case 1086 : string4=" + parmName + " : string3=" + valueName);
	        			    	break;
	        			    }
	        			    case MQConstants.MQIACF_Q_STATUS_TYPE:
	        			    {
	        					// Values of this parameter are named against the MQIACF_ prefix
	        					// rather than a prefix of their own.
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQIACF_");
	            				log.debug("outter switch case 3 : inner case 1103 : string4=" + parmName + " : string3=" + valueName);
	            				break;
	        			    }
	                        case MQConstants.MQIACF_REASON_CODE:
	                        {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQRC_");
	        					log.debug("outter switch case 3 : inner case 1254 : string4=" + parmName + " : string3=" + valueName);
	                            break;                
	                        }
	                        case MQConstants.MQIACH_CHANNEL_TYPE:
	        			    {
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQCHT_");
	    	    				log.debug("outter switch case 3 : inner case 1511 : string4=" + parmName + " : string3=" + valueName);
	    	    				break;
	        			    }
	        			    case MQConstants.MQIACH_CHANNEL_INSTANCE_TYPE:
	        			    {
	        					// Channel instance types are named from the object-type prefix
	        					// MQOT_.
	        					valueName = MqConstantLookup.findConstantName(intParmValue, "MQOT_");
		        				log.debug("outter switch case 3 : inner case 1523 : string4=" + parmName + " : string3=" + valueName);
		        				break;
	        			    }
	                        case MQConstants.MQIACH_HDR_COMPRESSION:
	                        case MQConstants.MQIACH_MSG_COMPRESSION:
	                        {
	                            valueName = MqConstantLookup.findConstantName(intParmValue, "MQCOMPRESS_");
	        					log.debug("outter switch case 3 : inner case 1575 or 1576 : string4=" + parmName + " : string3=" + valueName);	                            
	                            break;
	                        }
	                        default:
	                        {
	                        	// any other id shows its value as a plain number
	                        	valueName = null;
	            				log.debug("outter switch case 3 : inner case default : string4=" + parmName + " : string3=" + valueName);	        			    	
	                        }
	        			}
	
	        			// A null valueName means no id-specific mapping applied, so the raw
	        			// integer is shown; a mapped name is trimmed in both the log line and the
	        			// pair.
	        			if (valueName != null)
	        			{
	                    	logLine = parmName + " : " + valueName.trim();
	                    	name = parmName;
	                    	value = valueName.trim();
	        			}
	        			else
	        			{
	        				logLine = parmName + " : " + intParmValue;
	        				name = parmName;
	        				value = intParmValue + "";
	        			}
	                    break;
	                }
	                case MQConstants.MQCFT_STRING:
	                {
	                    int parameterId = aParm.getParameter();
	                    parmName = MqConstantLookup.findConstantName(parameterId, "MQCA");
	        			log.debug("outter switch case 4 : string4=" + parmName);
	                    // The pair keeps the string untrimmed, blank padding included, while
	                    // logLine shows it trimmed.
	                    String stringParmValue = (String) aParm.getValue();
	                    logLine = parmName + " : " + stringParmValue.trim();
	                    name = parmName;
	                    value = stringParmValue;
	                    
	                    switch (parameterId)
	                    {
	                        case MQConstants.MQCACF_APPL_NAME:
	                        {
	                            String qualString = stringParmValue.trim();
	        					break;
	                        }
	                        case MQConstants.MQCA_Q_NAME:
	                        {
	                            String qualString2 = stringParmValue.trim();
	        					break;
	                        }
	                    }
	                    break;
	                }
	                case MQConstants.MQCFT_INTEGER_LIST:
	                {
	                    int parameterId = aParm.getParameter();
	                    parmName = MqConstantLookup.findConstantName(parameterId, "MQIA");
	        			log.debug("outter switch case 5 : string4=" + parmName);
	        			logLine = parmName + " : ";
		                name = parmName;
		                value = "";
	                    
	                    String theStr = "";
	                    // Each element is named on its own; the first is written bare and later
	                    // ones after " + ", so {a, b, c} gives "A + B + C", and an empty array
	                    // leaves value empty.
	                    int[] values = (int[]) aParm.getValue();
	                    for (int k = 0; k < values.length; k++)
	                    {
	                        switch (parameterId)
	                        {
	                            case MQConstants.MQIA_SUITE_B_STRENGTH:
	                            {
	                                theStr = MqConstantLookup.findConstantName(values[k], "MQ_SUITE_");
	                                break;
	                            }
	                            case MQConstants.MQIACF_MCAST_REL_INDICATOR:
	                            {
	                                // Multicast reliability indicators stay as plain numbers.
	                                theStr = Integer.toString(values[k]);
	                                break;
	                            }              
	                            case MQConstants.MQIACH_HDR_COMPRESSION:
	                            case MQConstants.MQIACH_MSG_COMPRESSION:
	                            {
	                                theStr = MqConstantLookup.findConstantName(values[k], "MQCOMPRESS_");
	                                break;
	                            }
	                            default:
	                            {
	            					// Any other list parameter is named through
	            					// findAnyConstantName, which is given no prefix to narrow the
	            					// lookup.
	            					theStr = MqConstantLookup.findAnyConstantName(values[k]);
	                            }
	                        }
	                        
	                        if (k == 0)
	                        {
	                        	logLine += theStr;
	                            value += theStr;
	                        }
	                        else
	                        {
	                        	logLine += " + " + theStr;
	                            value += " + " + theStr;
	                        }
	                    }
	                    break;
	                }
	                case MQConstants.MQCFT_STRING_LIST:
	                {
	                    int parameterId = aParm.getParameter();
	                    parmName = MqConstantLookup.findConstantName(parameterId, "MQCA");
	        			log.debug("outter switch case 6 : string4=" + parmName);
	                    name = parmName;
	                    
	                    String[] strs = (String[]) aParm.getValue();

	                    // One string gives its trimmed text; two or more are each appended after "
	                    // + ", so the value starts with the separator: {"A","B"} gives " + A + B".
	                    // An empty array also takes the else branch and leaves value empty.
	                    if (strs.length == 1)
	                    {
	                    	logLine = parmName + " : " + strs[0].trim();
	                        value = strs[0].trim();
	                    }
	                    else
	                    {
	                    	logLine = parmName;
	                        for (int j = 0; j < strs.length; j++)
	                        {
	                        	logLine += " +  : " + strs[j].trim();
	                            value += " + " + strs[j].trim();
	                        }
	                    }
	                    break;
	                }
	                case MQConstants.MQCFT_BYTE_STRING:
	                {
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQBA");
	        			log.debug("outter switch case 9 : string4=" + parmName);
	                    String aString = aParm.getStringValue();
	                    logLine = parmName + " : " + aString;
	                    name = parmName;
	                    value = aString;
	                    
	                    break;
	                }
	                case MQConstants.MQCFT_BYTE_STRING_FILTER:
	                {
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQBA");
	        			log.debug("outter switch case 15 : string4=" + parmName);
	                    String pname = aParm.getParameterName();
	                    byte[] bytes = ((MQCFBF) aParm).getFilterValue();
	                    // Filter bytes become lowercase hex, two digits per byte, quoted in the
	                    // line below.
	                    String hex = bytesToHex(bytes);
	                    
	                    logLine = "    FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFBF) aParm).getOperator()) + " '" + hex + "'";
	                    name = parmName;
	                    value = "FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFBF) aParm).getOperator()) + " '" + hex + "'";
	                    break;
	                }
	                case MQConstants.MQCFT_INTEGER_FILTER:
	                {
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQIA");
	        			log.debug("outter switch case 13 : string4=" + parmName);
	                    String pname = aParm.getParameterName();
	                    
	                    // Filters read as a WHERE clause, e.g. operator MQCFOP_GREATER with filter
	                    // value 5 gives "FILTER WHERE <name> > 5"; logLine has a four-space indent
	                    // that value lacks.
	                    logLine = "    FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFIF) aParm).getOperator()) + " " + ((MQCFIF) aParm).getFilterValue();
	                    name = parmName;
	                    value = "FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFIF) aParm).getOperator()) + " " + ((MQCFIF) aParm).getFilterValue();
	                    break;
	                }         
	                case MQConstants.MQCFT_INTEGER64:
	                {
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQIA");
	        			log.debug("outter switch case 23 : string4=" + parmName);
	                    // 64-bit values arrive as Long and are shown in decimal.
	                    longParmValue = ((Long) aParm.getValue()).longValue();
	                    logLine = parmName + " : " + longParmValue;
	                    name = parmName;
	                    value = longParmValue + "";
	                    
	                    break;
	                }
	                case MQConstants.MQCFT_STRING_FILTER:
	                {
	                    parmName = MqConstantLookup.findConstantName(aParm.getParameter(), "MQCA");
	        			log.debug("outter switch case 14 : string4=" + parmName);
	                    String pname = aParm.getParameterName();
	                    
	                    logLine = "    FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFSF) aParm).getOperator()) + " '" + ((MQCFSF) aParm).getFilterValue() + "'";
	                    name = parmName;
	                    value = "FILTER WHERE " + parmName.trim() + " " + operatorName(((MQCFSF) aParm).getOperator()) + " '" + ((MQCFSF) aParm).getFilterValue() + "'";
	                    break;
	                }
	                default:
	                {
	                    // An unhandled parameter type is named by its type number and parameter
	                    // name.
	                    logLine = aParm.getType() + " : " + aParm.getParameterName();
	        			log.debug("outter switch case default : string=" + logLine);
	                    name = aParm.getType() + " : " + aParm.getParameterName();
	                    value = (String) aParm.getValue();
	                }
                }
			}
			
			log.debug("[" + i + "] " + logLine);
			log.debug("[" + i + "] " + "parmName=" + name + " : parmValue=" + value);
			// Only a non-blank name is kept, which drops groups and any parameter whose name
			// lookup came back empty.
			if (!(name == null || "".equals(name.trim())))
			{
				NameValuePair nvp = new NameValuePair(name, value);
				parms.add(nvp);
			}
		}
	  	
	  	// The entry is stamped with the message's putDateTime field, not with the time of
	  	// formatting.
	  	event = new LogEntry(iBuffer.putDateTime,typeStr,reasonCode,reasonStr,parms);
    }
    
    /**
     * Returns the entry from the latest formatEvent call, or null if none has run on this
     * instance.
     */
    public LogEntry getEvent()
    {
    	return event;
    }

    /**
     * Reads parameters until nextParameter returns null, appending each at insertIndex and, for a
     * group, adding its members straight after it. An MQDataException or IOException is logged at
     * debug level and ends the read, so the list keeps what was read so far and formatEvent still
     * builds a partial entry.
     */
    private void addParameters(ArrayList<PCFParameter> theparms,MQMessage buffer)
    {        
        int ss = 0;
        PCFParameter aParm = null;
        
        try
        {
            while( (aParm = PCFParameter.nextParameter(buffer)) != null )
            {
                log.debug("addGroupParms: ss=" + ss++);
            	theparms.add(insertIndex++,aParm);
                if (aParm instanceof MQCFGR)
                {
                    log.debug("addSingleParms: Found group at " + insertIndex);
                    addGroupParameters(theparms,aParm);
                }
            }
        }
        catch (MQDataException dex)
        {
            log.debug(dex.getMessage());
        }
        catch (IOException ioex)
        {
            log.debug(ioex.getMessage());
        }
    }

    /**
     * Takes members from the group object rather than the buffer and recurses into nested groups,
     * so the order is depth-first: group A {x, group B {y}, z} gives A, x, B, y, z.
     */
    private void addGroupParameters(ArrayList<PCFParameter> theparms,PCFParameter aParm)
    {
        int gg = 0;
        MQCFGR gr = (MQCFGR)aParm;
        Enumeration parms = gr.getParameters();
        while (parms.hasMoreElements())
        {
            log.debug("addGroupParms: gg=" + gg++);
            PCFParameter parm = (PCFParameter)parms.nextElement();
            theparms.add(insertIndex++,parm);
            if (parm instanceof MQCFGR)
            {
                log.debug("addGroupParms: Found group at " + insertIndex);
                addGroupParameters(theparms,parm);
            }
        }        
    }
    
    /**
     * Pads the hex digits to at least eight and keeps the last eight, so 255 gives 0x000000ff and
     * -1, already eight digits, gives 0xffffffff.
     */
    private String formatHexValue(int iValue)
    {
    	String hex = "00000000" + Integer.toHexString(iValue);
    	int len = hex.length();
    	String retVal = "0x" + hex.substring(len - 8);
    	
    	return retVal;
    }
    
    /**
     * Returns null for null and "" for an empty array, otherwise two lowercase digits per byte;
     * masking after the shift drops sign extension, so byte -1 gives "ff".
     */
    private String bytesToHex(byte[] bs)
    {
        if (bs == null)
            return null;

        StringBuffer out = new StringBuffer(bs.length*2);
        for (int i=0; i<bs.length; i++)
        {
            byte b = bs[i];
            out.append(Character.forDigit((b>>4)&0xf, 16));
            out.append(Character.forDigit(b&0xf, 16));
        }
        
        return new String(out);
    }
    
    /**
     * Gives the text used between name and value in a FILTER WHERE line; an unknown operator
     * returns null, which string concatenation prints as "null".
     */
    private String operatorName(int op)
    {
        String name = null;

        switch (op)
        {
            case MQConstants.MQCFOP_LESS:
                name = "<";
                break;
            case MQConstants.MQCFOP_EQUAL:
                name = "=";
                break;
            case MQConstants.MQCFOP_NOT_GREATER:
                name = "not >";
                break;
            case MQConstants.MQCFOP_GREATER:
                name = ">";
                break;
            case MQConstants.MQCFOP_NOT_EQUAL:
                name = "not =";
                break;
            case MQConstants.MQCFOP_NOT_LESS:
                name = " not <";
                break;
            case MQConstants.MQCFOP_CONTAINS:
                name = "contains";
                break;
            case MQConstants.MQCFOP_CONTAINS_GEN:
                name = "contains generic";
                break;
            case MQConstants.MQCFOP_EXCLUDES:
                name = "excludes";
                break;
            case MQConstants.MQCFOP_EXCLUDES_GEN:
                name = "excludes generic";
                break;
            case MQConstants.MQCFOP_LIKE:
                name = "like";
                break;
            case MQConstants.MQCFOP_NOT_LIKE:
                name = "not like";
                break;      
                
            default:
                name = null;
        }
        return name;
    }
    
    /**
     * Lists, inside brackets and in the order of the checks below, the name of each flag whose bit
     * is set, each followed by a space; e.g. MQOO_INPUT_SHARED | MQOO_INQUIRE gives
     * "[MQOO_INPUT_SHARED MQOO_INQUIRE ]".
     */
    private String formatOpenOptions(int options)
    {
        StringBuffer options_string = new StringBuffer();
        options_string.append("[");

        // Zero has no bits to test, so it returns a fixed text naming the two zero-valued
        // defaults, and the "[" already appended is discarded.
        if(options == 0)
            return "[MQOO_BIND_AS_Q_DEF MQOO_READ_AHEAD_AS_Q_DEF]";

        if((options & MQConstants.MQOO_ALTERNATE_USER_AUTHORITY) != 0)
            options_string.append("MQOO_ALTERNATE_USER_AUTHORITY ");

        if((options & MQConstants.MQOO_BIND_ON_OPEN) != 0)
            options_string.append("MQOO_BIND_ON_OPEN ");

        if((options & MQConstants.MQOO_BIND_NOT_FIXED) != 0)
            options_string.append("MQOO_BIND_NOT_FIXED ");

        if((options & MQConstants.MQOO_BIND_AS_Q_DEF) != 0)
            options_string.append("MQOO_BIND_AS_Q_DEF ");

        if((options & MQConstants.MQOO_BROWSE) != 0)
            options_string.append("MQOO_BROWSE ");

        if((options & MQConstants.MQOO_CO_OP) != 0)
            options_string.append("MQOO_CO_OP ");

        if((options & MQConstants.MQOO_FAIL_IF_QUIESCING) != 0)
            options_string.append("MQOO_FAIL_IF_QUIESCING ");

        if((options & MQConstants.MQOO_INPUT_AS_Q_DEF) != 0)
            options_string.append("MQOO_INPUT_AS_Q_DEF ");

        if((options & MQConstants.MQOO_INPUT_SHARED) != 0)
            options_string.append("MQOO_INPUT_SHARED ");

        if((options & MQConstants.MQOO_INPUT_EXCLUSIVE) != 0)
            options_string.append("MQOO_INPUT_EXCLUSIVE ");

        if((options & MQConstants.MQOO_INQUIRE) != 0)
            options_string.append("MQOO_INQUIRE ");

        if((options & MQConstants.MQOO_NO_READ_AHEAD) != 0)
            options_string.append("MQOO_NO_READ_AHEAD ");
        
        if((options & MQConstants.MQOO_OUTPUT) != 0)
            options_string.append("MQOO_OUTPUT ");

        if((options & MQConstants.MQOO_PASS_ALL_CONTEXT) != 0)
            options_string.append("MQOO_PASS_ALL_CONTEXT ");

        if((options & MQConstants.MQOO_PASS_IDENTITY_CONTEXT) != 0)
            options_string.append("MQOO_PASS_IDENTITY_CONTEXT ");

        if((options & MQConstants.MQOO_READ_AHEAD) != 0)
            options_string.append("MQOO_READ_AHEAD ");

        if((options & MQConstants.MQOO_READ_AHEAD_AS_Q_DEF) != 0)
            options_string.append("MQOO_READ_AHEAD_AS_Q_DEF ");

        if((options & MQConstants.MQOO_RESOLVE_LOCAL_Q) != 0)
            options_string.append("MQOO_RESOLVE_LOCAL_Q ");

        if((options & MQConstants.MQOO_SAVE_ALL_CONTEXT) != 0)
            options_string.append("MQOO_SAVE_ALL_CONTEXT ");

        if((options & MQConstants.MQOO_SET) != 0)
            options_string.append("MQOO_SET ");

        if((options & MQConstants.MQOO_SET_ALL_CONTEXT) != 0)
            options_string.append("MQOO_SET_ALL_CONTEXT ");

        if((options & MQConstants.MQOO_SET_IDENTITY_CONTEXT) != 0)
            options_string.append("MQOO_SET_IDENTITY_CONTEXT ");
        
        if((options & MQConstants.MQOO_RESOLVE_NAMES) != 0)
            options_string.append("MQOO_RESOLVE_NAMES ");
        
        options_string.append("]");

        return options_string.toString();
    }
}
