/*
 * Offers stream helpers for AES encryption and decryption, file copying and logging a map through
 * B2Protocol. Both crypt methods get their cipher from getCipher, which derives the key and IV
 * from the same fixed text, so decryptStream can read back what cryptStream wrote.
 */
package de.ixnovo.Basics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hilfen für Ströme und Dateien: Ver- und Entschlüsseln (AES), Kopieren, Ausgabe einer Map.
 */
public class B2Utils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_TEXT = "kondad2.B2Utils";

    private static Cipher getCipher(int mode) throws GeneralSecurityException {
        // The 32-byte SHA-256 digest is split: bytes 0-15 become the AES-128 key and bytes 16-31
        // the IV.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
        return cipher;
    }

    /**
     * Verschlüsselt den Eingabe-Strom in den Ausgabe-Strom.
     */
    public static void cryptStream(InputStream is, OutputStream os) throws IOException, GeneralSecurityException {
        // Reads the input to its end through the cipher; neither stream is closed here, so the
        // caller owns both.
        new CipherInputStream(is, getCipher(Cipher.ENCRYPT_MODE)).transferTo(os);
        os.flush();
    }

    /**
     * Entschlüsselt den Eingabe-Strom in den Ausgabe-Strom.
     */
    public static void decryptStream(InputStream is, OutputStream os) throws IOException, GeneralSecurityException {
        new CipherInputStream(is, getCipher(Cipher.DECRYPT_MODE)).transferTo(os);
        os.flush();
    }

    public static void copyFile(String from, String to) throws IOException {
        // An existing target file is overwritten.
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void dumpMap(String title, Map<String, String> map) {
        B2Protocol.getInstance().info(title);
        // Each entry becomes a separate INFO record, indented under the title.
        map.forEach((k, v) -> B2Protocol.getInstance().info("  " + k + " = " + v));
    }
}
