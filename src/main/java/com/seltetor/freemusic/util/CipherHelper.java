/*
 * Masks a byte array in place with a repeating key; no state is kept.
 */
package com.seltetor.freemusic.util;

public class CipherHelper {
    /**
     * Turns data in place with the key repeated over it. The same call both encodes and decodes.
     */
    public static void Exec(byte[] data, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            // With a 3-byte key, data bytes use key bytes 0, 1, 2, 0, 1 and so on.
            data[i] ^= key[i % key.length];
        }
    }
}
