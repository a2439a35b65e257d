/*
 * Builds an issue zip by hand: a manifest entry holds a key line, and an image entry is encrypted
 * with RC4. The test checks that ManifestReader recovers the entry key and that
 * DecryptingInputStream restores the plain bytes, both with full reads and with a source that
 * returns at most five bytes per read.
 */
package com.evsanor.pressreader.android.core.xml.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An encrypted entry of an issue zip: the key from its manifest, the entry read through RC4. */
public class EncryptedEntryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses the JDK's ARCFOUR cipher; RC4 is symmetric, so the same call also decrypts.
     */
    private static byte[] rc4(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }

    private static byte[] readAll(InputStream in, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[chunk];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(b, 0, chunk)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void readsAnEncryptedEntryWithTheManifestKey() throws Exception {
        String line = "v1-a7b3c9d2e5f6g8h0-issue-20261214";
        // The entry key is the whole manifest line encrypted with RC4 under a key made of the
        // line's characters 3 to 4 and 12 to 17.
        byte[] key = rc4((line.substring(3, 5) + line.substring(12, 18)).getBytes(), line.getBytes());
        byte[] plain = new byte[20000];
        // The 20000 deterministic bytes take two full 8192-byte reads and a partial read of 3616.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31 + i / 7);

        File file = tmp.newFile("pages.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest"));
            // The key line is the manifest's second line, after a header line.
            zip.write(("header\n" + line + "\n").getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("p1.jpg"));
            zip.write(rc4(key, plain));
        }
        try (ZipFile zip = new ZipFile(file)) {
            byte[] manifest = ManifestReader.readManifest(zip);
            // readManifest returns the derived key bytes, not the line itself.
            assertArrayEquals(key, manifest);
            ZipEntry entry = zip.getEntry("p1.jpg");
            assertArrayEquals(plain, readAll(new DecryptingInputStream(zip.getInputStream(entry), manifest), 8192));
            // a source that hands out a few bytes at a time: each read deciphers only what it returned
            InputStream trickle = new FilterInputStream(zip.getInputStream(entry)) {
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 5));
                }
                // Reporting 0 available means the stream under test gets data only through read.
                @Override public int available() { return 0; }
            };
            // At five bytes per read the underlying stream needs 4000 reads for 20000 bytes, and
            // the keystream must advance by exactly the bytes returned each time.
            assertArrayEquals(plain, readAll(new DecryptingInputStream(trickle, manifest), 8192));
        }
    }
}
