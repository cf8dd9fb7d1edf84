/*
 * Maps short cipher-spec keys to CipherSuite entries and returns the suite name that suits the
 * running JVM. A static table is filled once when the class loads. getCipherName reads the
 * java.vendor property on every call and picks either the IBM-style or the Oracle-style name from
 * the entry. isKnownCipher only tests whether a key is present. Checking a key with isKnownCipher
 * first avoids the exception that getCipherName hits on an unknown key.
 */
package com.calvovia.mqbt.event.format;

import com.calvovia.mqbt.event.security.CipherSuite;

import java.util.Hashtable;

public class CipherSpecs
{
    /**
     * Keyed by the short spec names used in the puts below. The capacity is 100 while 34 entries
     * are stored, so the table never needs to grow as it stands. Hashtable rejects null keys, so a
     * null argument throws NullPointerException in both methods.
     */
    private static Hashtable cipherSpecTable = new Hashtable(100);

    /**
     * Runs once when the class is first used, so the table is complete before either static method
     * can read it; nothing in this class removes or replaces entries afterwards.
     */
    static
    {
        // The ANY entries pass the same wildcard string as both names, so whichever vendor branch
        // getCipherName takes, the text it hands back for these keys is the same.
        cipherSpecTable.put("ANY"                              , new CipherSuite("*ANY", "*ANY", "Multiple", false));
        cipherSpecTable.put("ANY_TLS12"                        , new CipherSuite("*TLS12", "*TLS12", "TLS 1.2", true));
        cipherSpecTable.put("ANY_TLS12_OR_HIGHER"              , new CipherSuite("*TLS12ORHIGHER", "*TLS12ORHIGHER", "TLS V1.2 and above", false));
        cipherSpecTable.put("ANY_TLS13"                        , new CipherSuite("*TLS13", "*TLS13", "TLS V13", false));
        cipherSpecTable.put("ANY_TLS13_OR_HIGHER"              , new CipherSuite("*TLS13ORHIGHER", "*TLS13ORHIGHER", "TLS V1.3 and above", false));
        // Keys and suite strings do not always agree: this key ends in SHA256 while both suite
        // strings end in SHA. Lookups match the key text exactly, so keys must stay as written or
        // callers' lookups stop finding them.
        cipherSpecTable.put("ECDHE_ECDSA_3DES_EDE_CBC_SHA256"  , new CipherSuite("SSL_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_ECDSA_AES_128_CBC_SHA256"   , new CipherSuite("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_ECDSA_AES_128_GCM_SHA256"   , new CipherSuite("SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_ECDSA_AES_256_CBC_SHA384"   , new CipherSuite("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_ECDSA_AES_256_GCM_SHA384"   , new CipherSuite("SSL_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_ECDSA_NULL_SHA256"          , new CipherSuite("SSL_ECDHE_ECDSA_WITH_NULL_SHA", "TLS_ECDHE_ECDSA_WITH_NULL_SHA", "TLS 1.2", false));
        cipherSpecTable.put("ECDHE_ECDSA_RC4_128_SHA256"       , new CipherSuite("SSL_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS 1.2", false));
        cipherSpecTable.put("ECDHE_RSA_3DES_EDE_CBC_SHA256"    , new CipherSuite("SSL_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_RSA_AES_128_CBC_SHA256"     , new CipherSuite("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_RSA_AES_128_GCM_SHA256"     , new CipherSuite("SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_RSA_AES_256_CBC_SHA384"     , new CipherSuite("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_RSA_AES_256_GCM_SHA384"     , new CipherSuite("SSL_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS 1.2", true));
        cipherSpecTable.put("ECDHE_RSA_NULL_SHA256"            , new CipherSuite("SSL_ECDHE_RSA_WITH_NULL_SHA", "TLS_ECDHE_RSA_WITH_NULL_SHA", "TLS 1.2", false));
        cipherSpecTable.put("ECDHE_RSA_RC4_128_SHA256"         , new CipherSuite("SSL_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS 1.2", false));
        // The TLS V1.3 entries also pass one identical string twice, so the vendor check has no
        // effect on them.
        cipherSpecTable.put("TLS_AES_128_CCM_8_SHA256"         , new CipherSuite("TLS_AES_128_CCM_8_SHA256", "TLS_AES_128_CCM_8_SHA256", "TLS V1.3", false));
        cipherSpecTable.put("TLS_AES_128_CCM_SHA256"           , new CipherSuite("TLS_AES_128_CCM_SHA256", "TLS_AES_128_CCM_SHA256", "TLS V1.3", false));
        cipherSpecTable.put("TLS_AES_128_GCM_SHA256"           , new CipherSuite("TLS_AES_128_GCM_SHA256", "TLS_AES_128_GCM_SHA256", "TLS V1.3", false));
        cipherSpecTable.put("TLS_AES_256_GCM_SHA384"           , new CipherSuite("TLS_AES_256_GCM_SHA384", "TLS_AES_256_GCM_SHA384", "TLS V1.3", false));
        cipherSpecTable.put("TLS_CHACHA20_POLY1305_SHA256"     , new CipherSuite("TLS_CHACHA20_POLY1305_SHA256", "TLS_CHACHA20_POLY1305_SHA256", "TLS V1.3", false));
        cipherSpecTable.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA"    , new CipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS 1.0", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_128_CBC_SHA"     , new CipherSuite("SSL_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS 1.0", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_128_CBC_SHA256"  , new CipherSuite("SSL_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_128_GCM_SHA256"  , new CipherSuite("SSL_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_256_CBC_SHA"     , new CipherSuite("SSL_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS 1.0", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_256_CBC_SHA256"  , new CipherSuite("SSL_RSA_WITH_AES_256_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS 1.2", true));
        cipherSpecTable.put("TLS_RSA_WITH_AES_256_GCM_SHA384"  , new CipherSuite("SSL_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS 1.2", true));
        // Here, and in the RC4 entry below, both strings carry the SSL_ prefix, unlike the other
        // TLS 1.0 and TLS 1.2 entries, which pair an SSL_ name with a TLS_ name.
        cipherSpecTable.put("TLS_RSA_WITH_DES_CBC_SHA"         , new CipherSuite("SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA", "TLS 1.0", false));
        cipherSpecTable.put("TLS_RSA_WITH_NULL_SHA256"         , new CipherSuite("SSL_RSA_WITH_NULL_SHA256", "TLS_RSA_WITH_NULL_SHA256", "TLS 1.2", false));
        cipherSpecTable.put("TLS_RSA_WITH_RC4_128_SHA256"      , new CipherSuite("SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_SHA", "TLS 1.2", false));
    }
    
    /**
     * Looks up the key, then picks a name by JVM vendor. The key must be present: for an unknown
     * key get returns null and the getter call then throws NullPointerException, so test the key
     * with isKnownCipher first.
     */
    public static String getCipherName(String cipherStr)
    {
        CipherSuite cipherSuite = (CipherSuite) cipherSpecTable.get(cipherStr);
        // IBM JREs use a different naming scheme for cipher suites
        if (System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1)
        {
            // The vendor test is a case-insensitive substring match, so any java.vendor value
            // containing ibm, such as IBM Corporation, takes this branch. If the property were
            // unset, getProperty would return null and toLowerCase would throw.
            return cipherSuite.getIbmName();
        }
        else
        {
            // Every vendor whose name lacks ibm gets the Oracle-style name.
            return cipherSuite.getOracleName();
        }
    }
    
    /**
     * True only for an exact, case-sensitive key match: ECDHE_RSA_AES_128_GCM_SHA256 is known, but
     * the same text in lower case is not.
     */
    public static boolean isKnownCipher(String cipherStr)
    {
        if (null != cipherSpecTable.get(cipherStr))
        {
            return true;
        }
        return false;
    }
}
