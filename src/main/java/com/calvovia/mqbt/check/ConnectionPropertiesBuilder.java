/*
 * Turns a comm profile into the property table of an MQ client connection. build fills in
 * transport, address, channel and optional credentials, then the SSL settings, then up to three
 * exits through putExit, which loads each exit class by reflection. The key and trust stores are
 * not table entries: setStore writes them as JVM system properties, so they also reach later
 * connections in the same process. Any failure, such as a missing store file or an exit class that
 * cannot load, is thrown out of build and no table is returned.
 */
package com.calvovia.mqbt.check;

import com.calvovia.mqbt.event.format.CipherSpecs;
import com.calvovia.mqbt.model.CommProfile;
import com.ibm.mq.MQReceiveExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.MQSendExit;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.CertStore;
import java.security.cert.LDAPCertStoreParameters;
import java.util.Collections;
import java.util.Hashtable;

/**
 * The connection properties of a client connection, with or without SSL, built from a comm
 * profile: host, port, channel, user, the exits and the SSL settings.
 */
public class ConnectionPropertiesBuilder
{
    /**
     * Each optional setting is left out when its profile field is null or empty, except the FIPS
     * flag, which is always put.
     */
    public Hashtable<String, Object> build(CommProfile profile) throws Exception
    {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
        props.put(CMQC.HOST_NAME_PROPERTY, profile.hostName);
        props.put(CMQC.PORT_PROPERTY, profile.port);
        props.put(CMQC.CHANNEL_PROPERTY, profile.channelName);
        // Credentials are put only with a non-empty user id. MQCSP authentication is the inverse
        // of userIdCompatibility, so a true compatibility flag turns MQCSP off.
        if (profile.userId != null && !"".equals(profile.userId))
        {
            props.put(CMQC.USER_ID_PROPERTY, profile.userId);
            props.put(CMQC.PASSWORD_PROPERTY, profile.password);
            props.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, !profile.userIdCompatibility);
        }
        // The cipher suite is set only when CipherSpecs accepts the spec name, and then to
        // getCipherName's result; an unknown name sets no suite.
        if (profile.cipherSpecName != null && CipherSpecs.isKnownCipher(profile.cipherSpecName))
        {
            props.put(CMQC.SSL_CIPHER_SUITE_PROPERTY, CipherSpecs.getCipherName(profile.cipherSpecName));
        }
        if (profile.peerName != null && !"".equals(profile.peerName))
        {
            props.put(CMQC.SSL_PEER_NAME_PROPERTY, profile.peerName);
        }
        props.put(CMQC.SSL_FIPS_REQUIRED_PROPERTY, profile.fipsRequired);
        // The stores are set before the exits are loaded, so a missing store file stops build
        // before any exit class is touched.
        setStore("javax.net.ssl.keyStore", profile.keyStorePath, profile.keyStorePassword);
        setStore("javax.net.ssl.trustStore", profile.trustedStorePath, profile.trustedStorePassword);
        // The list holds one LDAP CertStore for the profile's server and port, and
        // CertStore.getInstance throws if no LDAP provider is available.
        if (profile.ldapServer != null && !"".equals(profile.ldapServer))
        {
            // certificate revocation lists from the LDAP server
            props.put(CMQC.SSL_CERT_STORE_PROPERTY, Collections.singletonList(CertStore.getInstance("LDAP",
                    new LDAPCertStoreParameters(profile.ldapServer, profile.ldapPort))));
        }
        // The three exits take the same route, and each call names its own pair of MQ exit keys
        // and pair of channel exit keys.
        putExit(props, profile.securityExitName, profile.securityExitPath, profile.securityExitData, MQSecurityExit.class,
                CMQC.SECURITY_EXIT_PROPERTY, CMQC.SECURITY_EXIT_USER_DATA_PROPERTY,
                CMQC.CHANNEL_SECURITY_EXIT_PROPERTY, CMQC.CHANNEL_SECURITY_EXIT_USER_DATA_PROPERTY);
        putExit(props, profile.sendExitName, profile.sendExitPath, profile.sendExitData, MQSendExit.class,
                CMQC.SEND_EXIT_PROPERTY, CMQC.SEND_EXIT_USER_DATA_PROPERTY,
                CMQC.CHANNEL_SEND_EXIT_PROPERTY, CMQC.CHANNEL_SEND_EXIT_USER_DATA_PROPERTY);
        putExit(props, profile.receiveExitName, profile.receiveExitPath, profile.receiveExitData, MQReceiveExit.class,
                CMQC.RECEIVE_EXIT_PROPERTY, CMQC.RECEIVE_EXIT_USER_DATA_PROPERTY,
                CMQC.CHANNEL_RECEIVE_EXIT_PROPERTY, CMQC.CHANNEL_RECEIVE_EXIT_USER_DATA_PROPERTY);
        return props;
    }

    /**
     * Loads the named exit class from its jar or folder and puts an instance of it, with its user
     * data, under the properties that fit it: an MQ*Exit's, else (a WMQ*Exit) the channel exit's.
     */
    private void putExit(Hashtable<String, Object> props, String className, String path, String data, Class<?> mqExit,
                         String exitKey, String dataKey, String channelExitKey, String channelDataKey) throws Exception
    {
        if (className == null || "".equals(className))
            return;
        // Without a path the new loader adds no location, so the exit must be on the application's
        // own class path; a path may name a jar or a folder.
        URL[] urls = (path == null || "".equals(path)) ? new URL[0] : new URL[] { new File(path).toURI().toURL() };
        // Each exit gets a new URLClassLoader whose parent is this class's loader, so the MQ exit
        // interfaces resolve to the same classes. The class is initialized when it is loaded.
        Class<?> exit = Class.forName(className, true, new URLClassLoader(urls, getClass().getClassLoader()));
        // A class implementing the given MQ*Exit interface goes under exitKey and dataKey, and any
        // other class goes under the channel exit keys.
        boolean mq = mqExit.isAssignableFrom(exit);
        // The class needs a no-argument constructor that can be called from here; otherwise the
        // reflection exception leaves build.
        props.put(mq ? exitKey : channelExitKey, exit.getDeclaredConstructor().newInstance());
        // Hashtable takes no null values, so null data puts nothing, while an empty string is put
        // as it is.
        if (data != null)
            props.put(mq ? dataKey : channelDataKey, data);
    }

    /**
     * The JSSE key and trust stores are set for the whole JVM.
     */
    private void setStore(String property, String path, String password) throws FileNotFoundException
    {
        if (path == null || "".equals(path))
            return;
        // A wrong path fails here with the path as the message, before any system property is
        // changed.
        if (!new File(path).exists())
            throw new FileNotFoundException(path);
        System.setProperty(property, path);
        // The password property is the store property plus "Password", for example
        // javax.net.ssl.keyStorePassword.
        if (password != null)
            System.setProperty(property + "Password", password);
    }
}
