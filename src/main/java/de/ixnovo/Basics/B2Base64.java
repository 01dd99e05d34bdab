/*
 * Converts bytes to standard Base64 text and back; decoding throws IllegalArgumentException for
 * text outside the Base64 alphabet.
 */
package de.ixnovo.Basics;

import java.util.Base64;

/**
 * Base64-Kodierung von Bytes (java.util.Base64).
 */
public class B2Base64 {

    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToByteArray(String text) {
        return Base64.getDecoder().decode(text);
    }
}
