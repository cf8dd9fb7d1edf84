package com.calvovia.mqbt.check;

import com.calvovia.mqbt.event.format.CipherSpecs;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

/**
 * The connection properties of a client connection over SSL, built from a comm profile.
 */
public class ConnectionPropertiesBuilder
{
    public Hashtable<String, Object> build(CommProfile profile) throws Exception
    {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
        props.put(CMQC.HOST_NAME_PROPERTY, profile.hostName);
        props.put(CMQC.PORT_PROPERTY, profile.port);
        props.put(CMQC.CHANNEL_PROPERTY, profile.channelName);
        if (profile.userId != null && !"".equals(profile.userId))
        {
            props.put(CMQC.USER_ID_PROPERTY, profile.userId);
            props.put(CMQC.PASSWORD_PROPERTY, profile.password);
            props.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, !profile.userIdCompatibility);
        }
        if (profile.cipherSpecName != null && CipherSpecs.isKnownCipher(profile.cipherSpecName))
        {
            props.put(CMQC.SSL_CIPHER_SUITE_PROPERTY, CipherSpecs.getCipherName(profile.cipherSpecName));
        }
        if (profile.peerName != null && !"".equals(profile.peerName))
        {
            props.put(CMQC.SSL_PEER_NAME_PROPERTY, profile.peerName);
        }
        props.put(CMQC.SSL_FIPS_REQUIRED_PROPERTY, profile.fipsRequired);
        setStore("javax.net.ssl.keyStore", profile.keyStorePath, profile.keyStorePassword);
        setStore("javax.net.ssl.trustStore", profile.trustedStorePath, profile.trustedStorePassword);
        return props;
    }

    /**
     * The JSSE key and trust stores are set for the whole JVM.
     */
    private void setStore(String property, String path, String password) throws FileNotFoundException
    {
        if (path == null || "".equals(path))
            return;
        if (!new File(path).exists())
            throw new FileNotFoundException(path);
        System.setProperty(property, path);
        if (password != null)
            System.setProperty(property + "Password", password);
    }
}
