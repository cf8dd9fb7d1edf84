package com.calvovia.mqbt.model;

/**
 * One named connection profile of the comm profile file: the queue manager to connect to and, for
 * a client or SSL connection, how to reach it. Kept by store.CommProfileStore.
 */
public class CommProfile
{
    public String name;
    public String queueManagerName;
    // 'A' any, 'D' distributed, 'M' mainframe
    public char platform = 'A';

    public String hostName;
    public int port;
    public String channelName;
    public String userId;
    public String password;
    public boolean userIdCompatibility;

    public String securityExitName;
    public String securityExitPath;
    public String securityExitData;
    public String sendExitName;
    public String sendExitPath;
    public String sendExitData;
    public String receiveExitName;
    public String receiveExitPath;
    public String receiveExitData;

    public String cipherSpecName;
    public String peerName;
    public boolean fipsRequired;
    public String trustedStorePath;
    public String trustedStorePassword;
    // The SSL key repository: an empty one means a connection without SSL.
    public String keyStorePath;
    public String keyStorePassword;
    public String ldapServer;
    public int ldapPort;

    public String ccsid;
    public String encoding;
}
