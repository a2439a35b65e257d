/*
 * Holds RC4 keystream state. The constructor runs the key schedule over a 256-byte permutation,
 * and each process call XORs its input with the next keystream bytes. The permutation and the i
 * and j pointers persist, so successive calls continue one stream, and the same operation both
 * encrypts and decrypts.
 */
package com.evsanor.pressreader.android.core.xml.crypto;

public final class Rc4Cipher {
    final byte[] sBox = new byte[256];
    /**
     * Index pointers used in stream generation.
     */
	int i, j; 
	
	public Rc4Cipher(byte[] sbx){
		initKey(sbx);
	}
	
	private synchronized void transform(byte[] in, int inOffset, byte[] out, int length){
		int end = inOffset + length;
        int out_i = 0;
        
        // Output always starts at out[0], whatever inOffset is; inOffset 10 and length 4 read
        // in[10..13] into out[0..3].
        for (int k = inOffset; k < end; k++){
            int c = in[k];
            i = (i + 1) & 0xff;
            j = (j + sBox[i]) & 0xff;
            byte t = sBox[j];
            sBox[j] = sBox[i];
            sBox[i] = t;
            out[out_i] = (byte)((c ^ sBox[(sBox[j] + sBox[i]) & 0xff]) & 0xff);
            out_i++;
        }
	}
	
	public final void process(byte[] in, int inOffset, byte[] out, int length){
		transform(in, inOffset, out, length);
	}
	
	private void initKey(byte[] sbx){
        int i, j, t;

        for (i = 0; i < 256; i++) {
            sBox[i] = (byte) i;
        }

        j = 0;
        int sbx_i = 0;
        for (i = 0; i < 256; i++) {
            int s_i = (sBox[i]);
            // Key bytes cycle, so with an 8-byte key, byte 0 is used at steps 0, 8, 16 and so on;
            // an empty key throws at the first access.
            j = (j + (sbx[sbx_i] & 0xff) + s_i) & 0xff;

            t = (sBox[j] & 0xff);
            sBox[j] = (byte) s_i;
            sBox[i] = (byte) t;

            sbx_i++;
            if (sbx_i >= sbx.length){
            	sbx_i = 0;
            }
        }
    }
}
