/*
 * Prints the Base64 form of the single argument's bytes, taken in the platform default charset, as
 * the password value; DecryptPwd reverses it.
 */
package de.ixnovo.Crypt;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;

public class CryptPwd {

    /**
     * Verschlüssele Passwort.
     * 
     */
    public static void main(String[] args) throws Exception {
        B2Protocol.startTimer(100, CryptPwd.class.getSimpleName());
        B2Protocol.protocol(100, 
                "Aufruf-Parameter: " + args[0]);
        B2Protocol.protocol(0, 
                "Verlschüsseltes Passwort: " + B2Base64.byteArrayToBase64(args[0].getBytes()));
        B2Protocol.stopTimer(100, 
                CryptPwd.class.getSimpleName());
    }
}
