/*
 * Translates raw key codes into Android key codes using a table loaded from a text file. Both
 * methods lock the same map, so a lookup never runs while a load is in progress.
 */
package com.evsanor.pressreader.android.core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class KeyCodeMapper {

	private static final SparseIntArray keyCodeMap = new SparseIntArray();
	
	/**
	 * SparseIntArray returns 0 for missing keys, so an unmapped code passes through unchanged.
	 */
	public static int mapKeyCode(KeyEvent event) {
		synchronized(keyCodeMap) {
			int newCode = keyCodeMap.get(event.getKeyCode());
			return newCode != 0 ? newCode : event.getKeyCode();	
		}
	}

	/**
	 * keyCodeFromString needs API 12, so on older devices the map stays empty.
	 */
	@TargetApi(12)
    public static void loadKeyMap(File keyMap) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			return;

        if (keyMap.exists() && keyMap.length() > 0) {
        	 BufferedReader br = null;
             try {
                 br = new BufferedReader(new FileReader(keyMap));
                 String line = null;

                 synchronized(keyCodeMap) {
                     keyCodeMap.clear();
                     while ((line = br.readLine()) != null) {
                         // The line "KEYCODE_BACK=158;" splits into "KEYCODE_BACK" and "158",
                         // which maps device code 158 to the Android back key. Unknown names and
                         // lines without exactly one '=' are skipped.
                         line = line.replace(";", "").trim();
                         String[] parts = line.split("=");
                         if(parts != null && parts.length == 2) {
                             int androidKey = KeyEvent.keyCodeFromString(parts[0].trim());
                             if (androidKey != KeyEvent.KEYCODE_UNKNOWN) {
                                 keyCodeMap.put(Integer.parseInt(parts[1].trim()), androidKey);
                             }
                         }
                     }
                 }
             } catch (Throwable ignore) {
                 // A malformed number ends the load early, leaving the map partly filled after the
                 // clear above.
                 ignore.printStackTrace();
             } finally {
                 FileUtils.closeQuietly(br);
             }
		}
	}
}
