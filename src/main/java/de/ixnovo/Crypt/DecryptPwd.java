/*
 * Decodes the single Base64 argument back to bytes and prints them as a String in the platform
 * default charset, reversing CryptPwd's output.
 */
package de.ixnovo.Crypt;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;

public class DecryptPwd {

    /**
     * Entschlüssele Passwort.
     * 
     */
    public static void main(String[] args) throws Exception {
        B2Protocol.startTimer(100, DecryptPwd.class.getSimpleName());
        B2Protocol.protocol(100, 
                "Aufruf-Parameter: " + args[0]);
        B2Protocol.protocol(0, 
                "Entschlüsseltes Passwort: " + new String(B2Base64.base64ToByteArray(args[0])));
        B2Protocol.stopTimer(100, 
                DecryptPwd.class.getSimpleName());
    }
}
