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
			cipher.process(buffer, byteOffset, temp, readResult);
			System.arraycopy(temp, 0, buffer, byteOffset, readResult);
		}
    	return readResult;
    }
}
