/*
 * Wraps a stream so that every byte read passes through an Rc4Cipher built from the given key,
 * over a 64 KiB buffer. The cipher state advances once per byte, so bytes must be consumed
 * strictly in order. All read and skip paths go through the bulk read, which keeps the keystream
 * aligned with the position in the stream.
 */
package com.evsanor.pressreader.android.core.xml.crypto;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends BufferedInputStream {
	private final Rc4Cipher cipher;

    public DecryptingInputStream(InputStream in, byte[] key) {
        super(in, 65536);
        cipher = new Rc4Cipher(key);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    	int readResult = super.read(buffer, byteOffset, byteCount);
    	if (readResult>0){
			byte[] temp = new byte[readResult];
			// process writes from index 0 of its output, so decrypting into temp and copying back
			// at byteOffset keeps the caller's offset right.
			cipher.process(buffer, byteOffset, temp, readResult);
			System.arraycopy(temp, 0, buffer, byteOffset, readResult);
		}
    	return readResult;
    }

    @Override
    public synchronized int read() throws IOException {
    	byte[] one = new byte[1];
    	int readResult = read(one, 0, 1);
    	return readResult > 0 ? (one[0] & 0xff) : -1;
    }

    @Override
    public synchronized long skip(long byteCount) throws IOException {
    	if (byteCount <= 0) {
    		return 0;
    	}
    	// Skipped bytes are read and decrypted in chunks of up to 8192 rather than jumped over,
    	// otherwise later bytes would meet the wrong keystream.
    	byte[] scratch = new byte[(int) Math.min(byteCount, 8192)];
    	long skipped = 0;
    	while (skipped < byteCount) {
    		int readResult = read(scratch, 0, (int) Math.min(byteCount - skipped, scratch.length));
    		if (readResult < 0) {
    			break;
    		}
    		skipped += readResult;
    	}
    	return skipped;
    }
}
