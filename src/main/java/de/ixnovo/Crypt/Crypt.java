/*
 * Command-line tool that runs one file, or every .def file of a directory, through
 * B2Utils.cryptStream, logging each step via B2Protocol. main checks the two path arguments and
 * chooses between cryptFile and cryptDir; cryptDir builds each target name and calls cryptFile,
 * which opens, processes and closes the streams. The B2Protocol timer is started first and stopped
 * in a finally block, so it stops even when the arguments are missing.
 */
package de.ixnovo.Crypt;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class Crypt {

    /**
     * Verschlüssele eine Parameter-Datei oder alle Def-Dateien eines Verzeichnisses.
     * 
     * @param args  Argument 1 ist die zu verschlüsselnde Datei, Argument 2 ist die Ziel-Datei.
     */
    public static void main(String[] args) {
        B2Protocol.startTimer(100, Crypt.class.getSimpleName());
        try {
            B2Protocol.protocol(100, "Aufruf-Parameter: " + args[0] + " " + args[1]);
            File defFile = new File(args[0]);
            File iniFile = new File(args[1]);
            if (defFile.exists()) {
                // A target that does not exist yet counts as a file here, because isDirectory is
                // false for it; in the directory case below, the target must already exist.
                if (defFile.isFile() && !iniFile.isDirectory())
                    cryptFile(defFile, iniFile);
                else if (defFile.isDirectory() && iniFile.isDirectory())
                    cryptDir(defFile, iniFile);
                else
                    B2Protocol.protocol(0, "Parameter müssen vom gleichen Typ sein (Datei oder Verzeichnis).");
            }
            else
                B2Protocol.protocol(0, "Datei oder Verzeichnis " + args[0] + " existiert nicht.");
        }
        finally {
            B2Protocol.stopTimer(100, Crypt.class.getSimpleName());
        }
    }

    private static void cryptDir(File source, File destDir) {
        String[] defFilenames = source.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Uppercasing the name makes the match case-insensitive, so "a.def", "a.Def" and
                // "a.DEF" are all picked up.
                return name.toUpperCase().endsWith(".DEF");
            }
        });
        if (defFilenames.length == 0) 
            B2Protocol.protocol(0, "Keine Def-Dateien gefunden");     
        for (int i=0; i < defFilenames.length; i++) {
            File defFile = new File(source.getPath() + "/" + defFilenames[i]);
            // The last three characters are cut off and "ini" is added, so "param.DEF" becomes
            // "param.ini" in destDir.
            File iniFile = new File(destDir.getPath() + "/" + defFile.getName().substring(0, defFile.getName().length()-3) + "ini");
            cryptFile(defFile, iniFile);
        }
    } 
    
    /**
     * Errors are logged and swallowed, so cryptDir moves on to the next file. If opening the
     * source fails, fos stays null and the target is not touched; otherwise the target is created
     * or overwritten.
     */
    private static void cryptFile(File source, File dest) {
        B2Protocol.protocol(100, 
                source.getAbsolutePath() + " -> "  + dest.getAbsolutePath());
        FileInputStream  fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);
            B2Utils.cryptStream(fis, fos);
        } catch (Exception e) {
            B2Protocol.protocol(0, "Unable to crypt file :" + e.getMessage());
            B2Protocol.getInstance().error(e);
        }
        finally {
            // Closes both streams whether or not processing succeeded; the null checks cover an
            // open that failed.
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
}
