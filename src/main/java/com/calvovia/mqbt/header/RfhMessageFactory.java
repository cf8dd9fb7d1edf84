package com.calvovia.mqbt.header;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.calvovia.common.util.StringUtil;
import com.calvovia.mqbt.settings.MqmdIni;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.constants.CMQC;

/**
 * Class to create an MQ message carrying an RFH1 header (newRfh1Message)
 * or a JMS style RFH2 header (newRfh2JmsMessage), or the message to put
 * in any format (newMessage).
 */
public class RfhMessageFactory {

    /**
     * This method creates the message to put: an RFH1 or RFH2 message for
     * those formats, else the MQMD of the ini file, whose context flag is
     * added to the put options (SET_ALL when it has application fields,
     * else SET_IDENTITY when it has identifiers), else a new MQMD with no
     * ids in the format.
     * 
     * @param usrFolder
     * @param body
     * @param format
     * @param destinationName
     * @param mqmd the MQMD ini, or null
     * @param pmo the put options of this message
     * @return MQMessage
     * @throws IOException
     */
    public static MQMessage newMessage(String usrFolder, byte[] body, String format,
            String destinationName, MqmdIni mqmd, MQPutMessageOptions pmo) throws IOException {
        MQMessage msg;

        if (CMQC.MQFMT_RF_HEADER.equals(format))
            return newRfh1Message(usrFolder, body, format, null);
        if (CMQC.MQFMT_RF_HEADER_2.equals(format))
            return newRfh2JmsMessage(usrFolder, body, format, destinationName, null);

        if (mqmd != null) {
            msg = mqmd.buildMessage("", "");
            if (mqmd.hasApplicationFields())
                pmo.options |= CMQC.MQPMO_SET_ALL_CONTEXT;
            else if (mqmd.hasIdentifiers())
                pmo.options |= CMQC.MQPMO_SET_IDENTITY_CONTEXT;
        } else {
            msg = new MQMessage();
            msg.messageId = CMQC.MQMI_NONE;
            msg.correlationId = CMQC.MQCI_NONE;
            msg.format = format;
        }
        msg.write(body);
        return msg;
    }

    /**
     * This method creates an RFH1 message.
     * 
     * @param usrFolder
     * @param body
     * @param format
     * @param replyToQueueName
     * @return MQMessage
     * @throws IOException
     */
    public static MQMessage newRfh1Message(String usrFolder, byte[] body,
            String format, String replyToQueueName) throws IOException {
        String NV = null;
        int NVlength = 0;
        int msgLength = 0;

        // Name/value data is padded with spaces to a multiple of 4 characters, so 13 characters
        // become 16. A null usrFolder leaves the length at 0, and no name/value data is written.
        if (usrFolder != null)
            NVlength = (usrFolder.length() + 3) / 4 * 4;

        if (usrFolder != null)
            NV = StringUtil.padRight(usrFolder, " ", NVlength);
        
        // Create a message buffer that will be used to construct the complete message.
        MQMessage newMessageBuffer = new MQMessage();
        
        // MQCCSI_INHERIT makes the data after this header take its character set from the header.
        int rfh1CodedCharSetId = CMQC.MQCCSI_INHERIT;
        
        // The fixed RFH1 part is 32 bytes: StrucId, Version, StrucLength, Encoding and
        // CodedCharSetId at 4 each, Format at 8 and Flags at 4. StrucLength covers that part plus
        // the padded name/value data, and is counted in characters.
        msgLength = 32 + NVlength;

        newMessageBuffer.writeString("RFH ");
        newMessageBuffer.writeInt(CMQC.MQRFH_VERSION_1); // Version
        
        newMessageBuffer.writeInt(msgLength); // StrucLength
        newMessageBuffer.writeInt(CMQC.MQENC_NATIVE); // Integer Encoding
        newMessageBuffer.writeInt(rfh1CodedCharSetId); // Character Set
        newMessageBuffer.writeString(CMQC.MQFMT_NONE); // Format
        newMessageBuffer.writeInt(CMQC.MQRFH_NONE); // Flags
        
        if (usrFolder != null)
            newMessageBuffer.writeString(NV);

        // The body follows the header unchanged and is not counted in StrucLength.
        newMessageBuffer.write(body);

        // Reset message descriptor values
        newMessageBuffer.messageId = CMQC.MQMI_NONE;
        // Both ids are cleared, so with MQMI_NONE the queue manager generates a new message id on
        // put.
        newMessageBuffer.correlationId = CMQC.MQCI_NONE;
        // The descriptor Format comes from the caller and describes what starts the message data.
        // The header's own Format field describes what follows the header.
        newMessageBuffer.format = format;

        // Set reply Queue if necessary
        if (replyToQueueName != null) {
            // Without a reply-to queue, the message type keeps the MQMessage default.
            newMessageBuffer.messageType = CMQC.MQMT_REQUEST;
            newMessageBuffer.replyToQueueName = replyToQueueName;
        }

        return newMessageBuffer;
    }
    
    
    /**
     * This method creates an RFH2 message.
     * 
     * @param usrFolder
     * @param body
     * @param format
     * @param queueName
     * @param replyToQueueName
     * @return MQMessage
     * @throws IOException
     */
    public static MQMessage newRfh2JmsMessage(String usrFolder, byte[] body,
            String format, String queueName, String replyToQueueName) throws IOException {
        String NVmcd = null;
        String NVjms = null;
        int NVlength = 0;
        int NVmcdLength = 0;
        int NVjmsLength = 0;
        int NVusrLength = 0;
        int RFH2length = 0;
        // The fixed RFH2 part is 36 bytes (MQRFH_STRUC_LENGTH_FIXED_2): the RFH1 fields plus
        // NameValueCCSID.
        int msgLength = 36;

        // Example: this mcd folder is 30 characters, so it is padded with two spaces to 32.
        NVmcd = "<mcd><Msd>jms_text</Msd></mcd>";
        // queueName and replyToQueueName are embedded as given. Rto appears only when a reply-to
        // queue is passed.
        if (replyToQueueName != null)
            NVjms = "<jms><Dst>queue:///" + queueName + "</Dst><Pri>0</Pri><Rto>queue:///" + replyToQueueName + "</Rto></jms>";
        else
            NVjms = "<jms><Dst>queue:///" + queueName + "</Dst><Pri>0</Pri></jms>";

        // NVjmsLength keeps the unpadded UTF-8 byte length. The padded UTF-8 bytes of NVjms are
        // what is counted and written.
        NVjmsLength = NVjms.getBytes(StandardCharsets.UTF_8).length;
        NVmcdLength = (NVmcd.length() + 3) / 4 * 4;

        NVmcd = StringUtil.padRight(NVmcd, " ", NVmcdLength);
        NVjms = StringUtil.padRight(NVjms, " ", NVjms.length() + (NVjmsLength + 3) / 4 * 4 - NVjmsLength);
        // Each folder adds a 4-byte NameValueLength plus its padded text.
        msgLength += 4 + NVmcdLength + 4 + NVjms.getBytes(StandardCharsets.UTF_8).length;

        // A null or empty usrFolder writes no third folder.
        if (usrFolder == null)
            usrFolder = "";
        if (usrFolder.length() != 0) {
            NVlength = usrFolder.getBytes(StandardCharsets.UTF_8).length;
            usrFolder = StringUtil.padRight(usrFolder, " ", usrFolder.length() + (NVlength + 3) / 4 * 4 - NVlength);
            msgLength += 4 + usrFolder.getBytes(StandardCharsets.UTF_8).length;
        }

        // Create a message buffer that will be used to construct the complete message.
        MQMessage newMessageBuffer = new MQMessage();
        
        int rfh2CodedCharSetId = CMQC.MQCCSI_INHERIT;
        
        // All lengths are worked out before writing because StrucLength precedes the folders it
        // covers.
        newMessageBuffer.writeString("RFH ");
        newMessageBuffer.writeInt(CMQC.MQRFH_VERSION_2); // Version
        
        newMessageBuffer.writeInt(msgLength); // StrucLength
        newMessageBuffer.writeInt(CMQC.MQENC_NATIVE); // Integer Encoding
        newMessageBuffer.writeInt(rfh2CodedCharSetId); // Character Set
        // MQFMT_STRING marks the data after the header as character data.
        newMessageBuffer.writeString(CMQC.MQFMT_STRING); // Format
        newMessageBuffer.writeInt(CMQC.MQRFH_NONE); // Flags
        // 1208 is the UTF-8 CCSID, and it applies to the folder text.
        newMessageBuffer.writeInt(1208); // NameValueCCSID

        // Each NameValueLength equals the padded folder written after it, always a multiple of 4.
        newMessageBuffer.writeInt(NVmcdLength); // NameValueLength
        newMessageBuffer.writeString(NVmcd); // MCD folder
        newMessageBuffer.writeInt(NVjms.getBytes(StandardCharsets.UTF_8).length); // NameValueLength
        newMessageBuffer.write(NVjms.getBytes(StandardCharsets.UTF_8)); // JMS folder

        if (usrFolder.length() != 0) {
            newMessageBuffer.writeInt(usrFolder.getBytes(StandardCharsets.UTF_8).length); // NameValueLength
            newMessageBuffer.write(usrFolder.getBytes(StandardCharsets.UTF_8)); // NameValueData
        }
        newMessageBuffer.write(body);
        
        // Reset message descriptor values
        newMessageBuffer.messageId = CMQC.MQMI_NONE;
        newMessageBuffer.correlationId = CMQC.MQCI_NONE;
        newMessageBuffer.format = format;
        
        // Set reply Queue if necessary
        if (replyToQueueName != null) {
            newMessageBuffer.messageType = CMQC.MQMT_REQUEST;
            newMessageBuffer.replyToQueueName = replyToQueueName;
        }
        
        return newMessageBuffer;
    }
}
