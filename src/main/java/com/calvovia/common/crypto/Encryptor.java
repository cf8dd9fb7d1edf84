package com.calvovia.common.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts data with a key given as bytes (Blowfish, which takes keys of 4 to 56 bytes).
 */
public class Encryptor
{
    private SecretKeySpec key;

    public Encryptor(byte[] key)
    {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    /**
     * @return the first length bytes of data, encrypted
     */
    public byte[] encrypt(byte[] data, int length)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data, 0, length);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Encryptor : " + e.getLocalizedMessage(), e);
        }
    }
}
