/*
 * Reads the second line of the zip's "manifest" entry and builds an Rc4Cipher key from eight
 * characters of that same line. It returns the line's bytes run through the cipher. The result is
 * null for a null zip, a missing entry or any failure while reading.
 */
package com.evsanor.pressreader.android.core.xml.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ManifestReader {

	public static byte[] readManifest(ZipFile zipFile) {
		if (zipFile == null) {
			return null;
		}
		
		ZipEntry entry = zipFile.getEntry("manifest");
		if (entry != null) {
			byte[] readData = null;
        	BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
				reader.readLine();
				String line = reader.readLine();
				// Characters 3–4 and 12–17 form the key; a missing second line, or one shorter
				// than 18 characters, throws, is caught, and makes the method return null.
				String sbx = line.substring(3, 5) + line.substring(12, 18);
				Rc4Cipher cipher = new Rc4Cipher(sbx.getBytes());
				int length = line.length();
				readData = new byte[length];
				cipher.process(line.getBytes(), 0, readData, length);
			} catch (Exception er) {
				er.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {	}
				}
			}
			return readData;
		}
		return null;
	}
}
