/*
 * Encrypts a stream with AES in CBC mode, using a key derived from an MD5 digest of the given key
 * string plus a fixed suffix. encrypt reads the source in 10 KB chunks and writes them through a
 * CipherOutputStream. Every failure, checked or not, is rethrown as RuntimeException.
 */
package com.evsanor.pressreader.android.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StreamCrypto
{
    static void encrypt(final InputStream source, final OutputStream destination, String key)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }

        try
        {
            // The UTF-8 bytes of the key and the suffix are hashed into 16 bytes, which
            // createCipher uses as a 128-bit AES key.
            digest.update((key
                    + "SALT_PLACEHOLDER").getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }

        final Cipher cipher = createCipher(digest.digest());

        final byte[] buffer = new byte[1024 * 10];
        try
        {
            final CipherOutputStream outputStream = new CipherOutputStream(destination, cipher);
            try
            {
                int len;
                // Copies until read returns -1; the source stream is not closed here.
                while ((len = source.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, len);
                    outputStream.flush();
                }
            }
            finally
            {
                // Closing emits the final padded block, so the output is always a whole number of
                // 16-byte blocks: a 20-byte input gives 32 bytes, and an exact 16-byte input also
                // gives 32. Closing also closes destination.
                outputStream.close();
            }
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    // The digest serves both as the AES key and, via its first 16 bytes, as the IV
    private static Cipher createCipher(byte[] key)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(key, 0, 16);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
            return cipher;
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }
}
