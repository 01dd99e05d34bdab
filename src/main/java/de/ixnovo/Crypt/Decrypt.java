/*
 * Command-line tool that mirrors Crypt: it runs one file, or every .ini file of a directory,
 * through B2Utils.decryptStream. main checks the two paths and chooses decryptFile or decryptDir;
 * decryptDir builds each .def target name and calls decryptFile, which owns its streams. The
 * B2Protocol timer is stopped in a finally block. decryptStream gives other code the same decoding
 * for streams it already holds.
 */
package de.ixnovo.Crypt;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Decrypt {

    /**
     * Entschlüssele eine Parameter-Datei oder alle Ini-Dateien eines Verzeichnisses.
     * 
     * @param args  Argument 1 ist die zu entschlüsselnde Datei, Argument 2 ist die Ziel-Datei.
     */
    public static void main(String[] args) {
        B2Protocol.startTimer(100, Decrypt.class.getSimpleName());
        try {
            B2Protocol.protocol(100, "Aufruf-Parameter: " + args[0] + " " + args[1]);
            File iniFile = new File(args[0]);
            File defFile = new File(args[1]);
            if (iniFile.exists()) {
                // A target that does not exist yet counts as a file, since isDirectory is false
                // for it; the directory case needs an existing target directory.
                if (iniFile.isFile() && !defFile.isDirectory())
                    decryptFile(iniFile, defFile);
                else if (iniFile.isDirectory() && defFile.isDirectory())
                    decryptDir(iniFile, defFile);
                else
                    B2Protocol.protocol(0, "Parameter müssen vom gleichen Typ sein (Datei oder Verzeichnis).");
            }
            else
                B2Protocol.protocol(0, "Datei oder Verzeichnis " + args[0] + " existiert nicht.");
        }
        finally {
            B2Protocol.stopTimer(100, Decrypt.class.getSimpleName());
        }
    }

    private static void decryptDir(File source, File destDir) {
        String[] iniFilenames = source.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matching on the uppercased name accepts any case of the ".ini" ending.
                return name.toUpperCase().endsWith(".INI");
            }
        });
        if (iniFilenames.length == 0) 
            B2Protocol.protocol(0, "Keine Ini-Dateien gefunden");     
        for (int i=0; i < iniFilenames.length; i++) {
            File iniFile = new File(source.getPath() + "/" + iniFilenames[i]);
            // Drops the last three characters and adds "def", so "param.INI" becomes "param.def"
            // in destDir.
            File defFile = new File(destDir.getPath() + "/" + iniFile.getName().substring(0, iniFile.getName().length()-3) + "def");
            decryptFile(iniFile, defFile);
        }
    } 
    
    /**
     * Logged and swallowed errors let decryptDir go on with the remaining files; the target is
     * only created or overwritten once the source opened.
     */
    private static void decryptFile(File source, File dest) {
        B2Protocol.protocol(100, 
                source.getAbsolutePath() + " -> "  + dest.getAbsolutePath());
        FileInputStream  fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);
            B2Utils.decryptStream(fis, fos);
        } catch (Exception e) {
            B2Protocol.protocol(0, "Unable to decrypt file :" + e.getMessage());
            B2Protocol.getInstance().error(e);
        }
        finally {
            // Runs after success or failure; the null checks skip streams that were never opened.
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                B2Protocol.getInstance().error(e);
            }
        }
    }
    
    /**
     * Any exception is logged at level 0 with its toString and not rethrown, so callers get no
     * failure signal. The streams are left open; the caller owns them.
     */
    public static void decryptStream(InputStream is, OutputStream os) {
        try {
            B2Utils.decryptStream(is, os);
        } catch (Exception e) {
            B2Protocol.protocol(0, "Unable to read Input-Stream (" + e + ")");
        }
    }
}
