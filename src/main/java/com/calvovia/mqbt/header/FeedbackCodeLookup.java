/*
 * Maps IBM MQ feedback code values to their symbolic constant names and to longer descriptive
 * texts, using two arrays of CodeEntry pairs keyed by MQConstants values. lookupName searches the
 * name table and lookupDescription searches the text table. Both pass the table to
 * SearchUtil.indexOfCode, treat -1 as "not found", and otherwise read the text of the entry at the
 * returned index. The two tables are searched independently, so nothing ties a name to a
 * description. The only state is the pair of per-instance arrays, which the methods only read, so
 * the calls can be made in any order.
 */
package com.calvovia.mqbt.header;

import com.ibm.mq.constants.MQConstants;
import com.calvovia.common.data.CodeEntry;
import com.calvovia.common.util.SearchUtil;

/**
 * This class provides a lookup table for IBM MQ Feedback Code names and feedback-code-specific information.
 */
public class FeedbackCodeLookup
{
    /**
     * Name table, where each entry pairs a feedback constant with the exact spelling of that
     * constant's name. For example, lookupName(MQConstants.MQFB_COA) yields "MQFB_COA". Range
     * markers such as MQFB_SYSTEM_FIRST, MQFB_IMS_LAST and MQFB_APPL_LAST are entries in their own
     * right, so a value equal to a marker returns the marker's name. The array is an instance
     * field, not static, so every FeedbackCodeLookup builds its own copy when it is constructed.
     * Any code added here needs a matching entry in feedbackTexts, or lookupDescription falls back
     * to its default message for that code.
     */
    private CodeEntry[] feedbackCodes = {
        new CodeEntry(MQConstants.MQFB_NONE, "MQFB_NONE"),
        new CodeEntry(MQConstants.MQFB_SYSTEM_FIRST, "MQFB_SYSTEM_FIRST"),
        new CodeEntry(MQConstants.MQFB_QUIT, "MQFB_QUIT"),
        new CodeEntry(MQConstants.MQFB_EXPIRATION, "MQFB_EXPIRATION"),
        new CodeEntry(MQConstants.MQFB_COA, "MQFB_COA"),
        new CodeEntry(MQConstants.MQFB_COD, "MQFB_COD"),
        new CodeEntry(MQConstants.MQFB_CHANNEL_COMPLETED, "MQFB_CHANNEL_COMPLETED"),
        new CodeEntry(MQConstants.MQFB_CHANNEL_FAIL_RETRY, "MQFB_CHANNEL_FAIL_RETRY"),
        new CodeEntry(MQConstants.MQFB_CHANNEL_FAIL, "MQFB_CHANNEL_FAIL"),
        new CodeEntry(MQConstants.MQFB_APPL_CANNOT_BE_STARTED, "MQFB_APPL_CANNOT_BE_STARTED"),
        new CodeEntry(MQConstants.MQFB_TM_ERROR, "MQFB_TM_ERROR"),
        new CodeEntry(MQConstants.MQFB_APPL_TYPE_ERROR, "MQFB_APPL_TYPE_ERROR"),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_MSG_EXIT, "MQFB_STOPPED_BY_MSG_EXIT"),
        new CodeEntry(MQConstants.MQFB_ACTIVITY, "MQFB_ACTIVITY"),
        new CodeEntry(MQConstants.MQFB_XMIT_Q_MSG_ERROR, "MQFB_XMIT_Q_MSG_ERROR"),
        new CodeEntry(MQConstants.MQFB_PAN, "MQFB_PAN"),
        new CodeEntry(MQConstants.MQFB_NAN, "MQFB_NAN"),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_CHAD_EXIT, "MQFB_STOPPED_BY_CHAD_EXIT"),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_PUBSUB_EXIT, "MQFB_STOPPED_BY_PUBSUB_EXIT"),
        new CodeEntry(MQConstants.MQFB_NOT_A_REPOSITORY_MSG, "MQFB_NOT_A_REPOSITORY_MSG"),
        new CodeEntry(MQConstants.MQFB_BIND_OPEN_CLUSRCVR_DEL, "MQFB_BIND_OPEN_CLUSRCVR_DEL"),
        new CodeEntry(MQConstants.MQFB_MAX_ACTIVITIES, "MQFB_MAX_ACTIVITIES"),
        new CodeEntry(MQConstants.MQFB_NOT_FORWARDED, "MQFB_NOT_FORWARDED"),
        new CodeEntry(MQConstants.MQFB_NOT_DELIVERED, "MQFB_NOT_DELIVERED"),
        new CodeEntry(MQConstants.MQFB_UNSUPPORTED_FORWARDING, "MQFB_UNSUPPORTED_FORWARDING"),
        new CodeEntry(MQConstants.MQFB_UNSUPPORTED_DELIVERY, "MQFB_UNSUPPORTED_DELIVERY"),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_ZERO, "MQFB_DATA_LENGTH_ZERO"),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_NEGATIVE, "MQFB_DATA_LENGTH_NEGATIVE"),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_TOO_BIG, "MQFB_DATA_LENGTH_TOO_BIG"),
        new CodeEntry(MQConstants.MQFB_BUFFER_OVERFLOW, "MQFB_BUFFER_OVERFLOW"),
        new CodeEntry(MQConstants.MQFB_LENGTH_OFF_BY_ONE, "MQFB_LENGTH_OFF_BY_ONE"),
        new CodeEntry(MQConstants.MQFB_IIH_ERROR, "MQFB_IIH_ERROR"),
        new CodeEntry(MQConstants.MQFB_NOT_AUTHORIZED_FOR_IMS, "MQFB_NOT_AUTHORIZED_FOR_IMS"),
        new CodeEntry(MQConstants.MQFB_IMS_ERROR, "MQFB_IMS_ERROR"),
        new CodeEntry(MQConstants.MQFB_IMS_FIRST, "MQFB_IMS_FIRST"),
        new CodeEntry(MQConstants.MQFB_IMS_LAST, "MQFB_IMS_LAST"),
        new CodeEntry(MQConstants.MQFB_CICS_INTERNAL_ERROR, "MQFB_CICS_INTERNAL_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_NOT_AUTHORIZED, "MQFB_CICS_NOT_AUTHORIZED"),
        new CodeEntry(MQConstants.MQFB_CICS_BRIDGE_FAILURE, "MQFB_CICS_BRIDGE_FAILURE"),
        new CodeEntry(MQConstants.MQFB_CICS_CORREL_ID_ERROR, "MQFB_CICS_CORREL_ID_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_CCSID_ERROR, "MQFB_CICS_CCSID_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_ENCODING_ERROR, "MQFB_CICS_ENCODING_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_CIH_ERROR, "MQFB_CICS_CIH_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_UOW_ERROR, "MQFB_CICS_UOW_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_COMMAREA_ERROR, "MQFB_CICS_COMMAREA_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_APPL_NOT_STARTED, "MQFB_CICS_APPL_NOT_STARTED"),
        new CodeEntry(MQConstants.MQFB_CICS_APPL_ABENDED, "MQFB_CICS_APPL_ABENDED"),
        new CodeEntry(MQConstants.MQFB_CICS_DLQ_ERROR, "MQFB_CICS_DLQ_ERROR"),
        new CodeEntry(MQConstants.MQFB_CICS_UOW_BACKED_OUT, "MQFB_CICS_UOW_BACKED_OUT"),
        new CodeEntry(MQConstants.MQFB_PUBLICATIONS_ON_REQUEST, "MQFB_PUBLICATIONS_ON_REQUEST"),
        new CodeEntry(MQConstants.MQFB_SUBSCRIBER_IS_PUBLISHER, "MQFB_SUBSCRIBER_IS_PUBLISHER"),
        new CodeEntry(MQConstants.MQFB_MSG_SCOPE_MISMATCH, "MQFB_MSG_SCOPE_MISMATCH"),
        new CodeEntry(MQConstants.MQFB_SELECTOR_MISMATCH, "MQFB_SELECTOR_MISMATCH"),
        new CodeEntry(MQConstants.MQFB_NOT_A_GROUPUR_MSG, "MQFB_NOT_A_GROUPUR_MSG"),
        new CodeEntry(MQConstants.MQFB_IMS_NACK_1A_REASON_FIRST, "MQFB_IMS_NACK_1A_REASON_FIRST"),
        new CodeEntry(MQConstants.MQFB_IMS_NACK_1A_REASON_LAST, "MQFB_IMS_NACK_1A_REASON_LAST"),
        new CodeEntry(MQConstants.MQFB_SYSTEM_LAST, "MQFB_SYSTEM_LAST"),
        new CodeEntry(MQConstants.MQFB_APPL_FIRST, "MQFB_APPL_FIRST"),
        new CodeEntry(MQConstants.MQFB_APPL_LAST, "MQFB_APPL_LAST")
    };
    
    /**
     * Description table, keyed by the same constants as feedbackCodes and listed in the same
     * order. Order only matters for keeping the two tables easy to compare: each table is searched
     * on its own, and nothing checks that both hold the same set of codes. The texts are
     * multi-line strings with embedded "\n" separators, some spanning several paragraphs. A caller
     * that prints a description must therefore be ready for more than one line. Removing an entry
     * here, but not from feedbackCodes, leaves a code that has a name but no description.
     */
    private CodeEntry[] feedbackTexts = {
        new CodeEntry(MQConstants.MQFB_NONE, "No feedback provided\n."),
        new CodeEntry(MQConstants.MQFB_SYSTEM_FIRST, "Lowest value for system-generated feedback\n."),
        new CodeEntry(MQConstants.MQFB_QUIT, 
                "End application.\n\nThis can be used by a workload scheduling program to control the number of instances of an application program that are running. Sending an MQMT_REPORT message with this feedback code to an instance of the application program indicates to that instance that it should stop processing. However, adherence to this convention is a matter for the application; it is not enforced by the queue manager\n."),
        new CodeEntry(MQConstants.MQFB_EXPIRATION, 
                "Message was discarded because it had not been removed from the destination queue before its expiry time had elapsed\n."),
        new CodeEntry(MQConstants.MQFB_COA, "Confirmation of arrival on the destination queue (see MQRO_COA)\n."),
        new CodeEntry(MQConstants.MQFB_COD, "Confirmation of delivery to the receiving application (see MQRO_COD)\n."),
        new CodeEntry(MQConstants.MQFB_CHANNEL_COMPLETED, "A channel ended normally\n."),
        new CodeEntry(MQConstants.MQFB_CHANNEL_FAIL_RETRY, "A channel ended abnormally and goes into RETRY state\n."),
        new CodeEntry(MQConstants.MQFB_CHANNEL_FAIL, "A channel ended abnormally and goes into STOPPED state\n."),
        new CodeEntry(MQConstants.MQFB_APPL_CANNOT_BE_STARTED, 
                "Application cannot be started.\nAn application processing a trigger message was unable to start the application named in the ApplId field of the trigger message (see Chapter 21, MQTM - Trigger message).\n\nOn z/OS, the CKTI CICS transaction is an example of an application that processes trigger messages.\n\n\n"),
        new CodeEntry(MQConstants.MQFB_TM_ERROR, 
                "MQTM structure not valid or missing.\nThe Format field in MQMD specifies MQFMT_TRIGGER, but the message does not begin with a valid MQTM structure. For example, the StrucId mnemonic eye-catcher may not be valid, the Version may not be recognized, or the length of the trigger message may be insufficient to contain the MQTM structure.\n\nOn z/OS, the CKTI CICS transaction is an example of an application that processes trigger messages and can generate this feedback code.\n\n\n"),
        new CodeEntry(MQConstants.MQFB_APPL_TYPE_ERROR, 
                "Application type error.\nAn application processing a trigger message was unable to start the application because the ApplType field of the trigger message is not valid (see Chapter 21, MQTM - Trigger message).\n\nOn z/OS, the CKTI CICS transaction is an example of an application that processes trigger messages.\n\n\n"),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_MSG_EXIT, "Message stopped by channel message exit.\n\n"),
        new CodeEntry(MQConstants.MQFB_ACTIVITY, "Used with the MQFMT_EMBEDDED_PCF format to allow the option of user data following activity reports.\n\n"),
        new CodeEntry(MQConstants.MQFB_XMIT_Q_MSG_ERROR, 
                "Message on transmission queue not in correct format.\nA message channel agent has found that a message on the transmission queue is not in the correct format. The message channel agent puts the message on the dead-letter queue using this feedback code.\n"),
        new CodeEntry(MQConstants.MQFB_PAN, "Positive action notification (see MQRO_PAN)\n."),
        new CodeEntry(MQConstants.MQFB_NAN, "Negative action notification (see MQRO_NAN)\n."),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_CHAD_EXIT, "Message stopped by channel auto-definition exit.\n\n"),
        new CodeEntry(MQConstants.MQFB_STOPPED_BY_PUBSUB_EXIT, "MQFB_STOPPED_BY_PUBSUB_EXIT"),
        new CodeEntry(MQConstants.MQFB_NOT_A_REPOSITORY_MSG, "Message is not a repository message.\n\n"),
        new CodeEntry(MQConstants.MQFB_BIND_OPEN_CLUSRCVR_DEL, 
                "Cluster-receiver channel deleted.\nThe message was on the SYSTEM.CLUSTER.TRANSMIT.QUEUE intended for a cluster queue that had been opened with the MQOO_BIND_ON_OPEN option, but the remote cluster-receiver channel to be used to transmit the message to the destination queue was deleted before the message could be sent. Because MQOO_BIND_ON_OPEN was specified, only the channel selected when the queue was opened can be used to transmit the message. As this channel is not longer available, the message has been placed on the dead-letter queue.\n\n\n"),
        new CodeEntry(MQConstants.MQFB_MAX_ACTIVITIES,
                "Returned when the trace-route message is discarded because the number of activities the message has been involved in exceeds the maximum activities limit\n."),
        new CodeEntry(MQConstants.MQFB_NOT_FORWARDED, "MQFB_NOT_FORWARDED"),
        new CodeEntry(MQConstants.MQFB_NOT_DELIVERED,
                "Returned when the trace-route message is discarded because it is about to be sent to a remote queue manager that does not support trace-route messages\n."),
        new CodeEntry(MQConstants.MQFB_UNSUPPORTED_FORWARDING,
                "Returned when the trace-route message is discarded because a value in the forwarding parameter is unrecognized, and is in the rejected bit mask\n."),
        new CodeEntry(MQConstants.MQFB_UNSUPPORTED_DELIVERY,
                "Returned when the trace-route message is discarded because a value in the delivery parameter is unrecognized, and is in the rejected bit mask\n."),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_ZERO, "A segment length was zero in the application data of the message\n."),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_NEGATIVE, "A segment length was negative in the application data of the message\n."),
        new CodeEntry(MQConstants.MQFB_DATA_LENGTH_TOO_BIG, "A segment length was too large in the application data of the message\n."),
        new CodeEntry(MQConstants.MQFB_BUFFER_OVERFLOW, "The value of one of the length fields would cause the data to overflow the message buffer\n."),
        new CodeEntry(MQConstants.MQFB_LENGTH_OFF_BY_ONE, "The value of one of the length fields was 1 byte too short\n."),
        new CodeEntry(MQConstants.MQFB_IIH_ERROR, "The Format field in MQMD specifies MQFMT_IMS, but the message does not begin with a valid MQIIH structure\n."),
        new CodeEntry(MQConstants.MQFB_NOT_AUTHORIZED_FOR_IMS, 
                "The user ID contained in the message descriptor MQMD, or the password contained in the Authenticator field in the MQIIH structure, failed the validation performed by the IMS bridge. As a result the message was not passed to IMS\n."),
        new CodeEntry(MQConstants.MQFB_IMS_ERROR,
                "An unexpected error was returned by IMS. Consult the IBM\u00ae MQ error log on the system on which the IMS bridge resides for more information about the error\n."),
        new CodeEntry(MQConstants.MQFB_IMS_FIRST,
                "When the IMS-OTMA sense code is not 0x1A, IMS-generated feedback codes are in the range MQFB_IMS_FIRST (300) through MQFB_IMS_LAST (399). The IMS-OTMA sense code itself is Feedback minus MQFB_IMS_ERROR\n."),
        new CodeEntry(MQConstants.MQFB_IMS_LAST, "Highest value for IMS-generated feedback when the sense code is not 0x1A\n."),
        new CodeEntry(MQConstants.MQFB_CICS_INTERNAL_ERROR, 
                "CICS bridge encountered an unexpected error.\n\nThis feedback code occurs only in the Reason field of the MQDLH structure\n."),
        new CodeEntry(MQConstants.MQFB_CICS_NOT_AUTHORIZED,
                "User identifier not authorized or password not valid.\n\nThis feedback code occurs only in the Reason field of the MQDLH structure\n."),
        new CodeEntry(MQConstants.MQFB_CICS_BRIDGE_FAILURE,
                "CICS bridge terminated abnormally without completing normal error processing\n."),
        new CodeEntry(MQConstants.MQFB_CICS_CORREL_ID_ERROR, "Correlation identifier not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_CCSID_ERROR, "Character set identifier not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_ENCODING_ERROR, "Encoding not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_CIH_ERROR, "CICS information header structure missing or not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_UOW_ERROR, "Unit-of-work control field UOWControl not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_COMMAREA_ERROR, "Length of CICS COMMAREA not valid\n."),
        new CodeEntry(MQConstants.MQFB_CICS_APPL_NOT_STARTED, 
                "The EXEC CICS LINK for the application program specified in the message failed.\n\nThis feedback code occurs only in the Reason field of the MQDLH structure\n."),
        new CodeEntry(MQConstants.MQFB_CICS_APPL_ABENDED,
                "The application program specified in the message abnormally ended.\n\nThis feedback code occurs only in the Reason field of the MQDLH structure\n."),
        new CodeEntry(MQConstants.MQFB_CICS_DLQ_ERROR,
                "The CICS bridge task was unable to copy a reply to this request to the dead-letter queue. The request was backed out\n."),
        new CodeEntry(MQConstants.MQFB_CICS_UOW_BACKED_OUT,
                "The unit of work was backed out, for one of the following reasons:\n- A failure was detected while processing another request within the same unit of work.\n- A CICS abend occurred while the unit of work was in progress\n."),
        new CodeEntry(MQConstants.MQFB_PUBLICATIONS_ON_REQUEST, "Publications on request\n."),
        new CodeEntry(MQConstants.MQFB_SUBSCRIBER_IS_PUBLISHER, "Subscriber is publisher\n."),
        new CodeEntry(MQConstants.MQFB_MSG_SCOPE_MISMATCH, "Message scope mismatch\n."),
        new CodeEntry(MQConstants.MQFB_SELECTOR_MISMATCH, "Selector mismatch\n."),
        new CodeEntry(MQConstants.MQFB_NOT_A_GROUPUR_MSG, "Not a GROUPUR message\n."),
        new CodeEntry(MQConstants.MQFB_IMS_NACK_1A_REASON_FIRST,
                "When the sense code is 0x1A, IMS-generated feedback codes are in the range MQFB_IMS_NACK_1A_REASON_FIRST (600) through MQFB_IMS_NACK_1A_REASON_LAST (855)\n."),
        new CodeEntry(MQConstants.MQFB_IMS_NACK_1A_REASON_LAST, "Highest value for IMS-generated feedback when the sense code is 0x1A\n."),
        new CodeEntry(MQConstants.MQFB_SYSTEM_LAST, "Highest value for system-generated feedback\n."),
        new CodeEntry(MQConstants.MQFB_APPL_FIRST, "Lowest value for application-generated feedback\n."),
        new CodeEntry(MQConstants.MQFB_APPL_LAST, "Highest value for application-generated feedback.")
    };
    
    /**
     * This method returns the name of the IBM MQ Feedback Code.
     * @param code
     * @return String
     */
    public String lookupName(int code) 
    {
    	// The empty string is the result whenever no entry in feedbackCodes matches the code.
    	// Callers can test for a missing name with isEmpty().
    	String result = "";
    	
        // rc is the position of the matching entry in feedbackCodes as reported by
        // SearchUtil.indexOfCode. The value -1 means no entry was found; any other value is used
        // directly as an index into the same array that was searched.
        int rc = SearchUtil.indexOfCode(feedbackCodes, code);
        // Only a non-negative index replaces the default. An unknown code, such as a value between
        // two listed constants, therefore leaves result as the empty string rather than throwing.
        if (-1 != rc) {
        	// The entry's text is the constant's symbolic name, so this returns a string like
        	// "MQFB_EXPIRATION" rather than a description.
        	result = feedbackCodes[rc].getText();
        }
        // The result is either the empty string or the name of the first entry the search reports
        // for this code.
        return result;
    }

    /**
     * This method returns the detailed information on the IBM MQ Feedback Code.
     * @param code
     * @return String
     */
    public String lookupDescription(int code) 
    {
    	// Unlike lookupName, this method falls back to a readable sentence rather than an empty
    	// string. A caller that needs to tell a known code from an unknown one cannot test for
    	// emptiness here. It must compare against this exact message, or call lookupName and check
    	// for an empty result instead.
    	String result = "Sorry, no information is available.";

        // The search runs over feedbackTexts only. A code present in feedbackCodes but absent from
        // this table still gets the default sentence, even though lookupName finds its name.
        int rc = SearchUtil.indexOfCode(feedbackTexts, code);
        // The same -1 convention as in lookupName applies: any other value indexes feedbackTexts,
        // the array that was just searched.
        if (-1 != rc) {
            // The returned text can contain several lines. For example, the MQFB_QUIT entry has a
            // one-line summary followed by a blank line and a paragraph about workload scheduling,
            // all in one string.
            result = feedbackTexts[rc].getText();
        }
        // The result is either the matching description or the default sentence set above.
        return result;
    }
}
