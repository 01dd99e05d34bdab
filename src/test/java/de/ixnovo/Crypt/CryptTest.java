/*
 * Exercises the command-line tools that encrypt and decrypt configuration files and passwords by
 * calling their main methods directly with paths inside a JUnit temporary directory. The file and
 * directory round trips check two things: encrypted output differs from the input, and decrypting
 * restores the exact bytes. The error cases and the password tools are checked only through their
 * console output, which run captures by swapping System.out.
 */
package de.ixnovo.Crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptTest {

    /**
     * JUnit creates a fresh directory for each test method, so files written by one test never
     * show up in another.
     */
    @TempDir
    Path dir;

    /**
     * Returns everything r printed to System.out, decoded as UTF-8 so that expected messages with
     * umlauts match. The finally block puts the previous stream back even when r throws, and the
     * exception still reaches the caller.
     */
    private static String run(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Works like Runnable but may throw checked exceptions, so the main methods can be passed as
     * lambdas.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void cryptAndDecryptFile() throws Exception {
        byte[] plain = "db=kondad.db\nuser=admin\n".getBytes(StandardCharsets.UTF_8);
        Path def = Files.write(dir.resolve("in.def"), plain);
        Path ini = dir.resolve("out.ini");
        Crypt.main(new String[] { def.toString(), ini.toString() });
        // Only checks that the output is not a plain copy of the input; the cipher itself is not
        // examined.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(ini)));
        Path back = dir.resolve("back.def");
        Decrypt.main(new String[] { ini.toString(), back.toString() });
        assertArrayEquals(plain, Files.readAllBytes(back));
    }

    @Test
    void cryptAndDecryptDirectory() throws Exception {
        Path src = Files.createDirectory(dir.resolve("src"));
        Path crypted = Files.createDirectory(dir.resolve("crypted"));
        Path plain = Files.createDirectory(dir.resolve("plain"));
        Files.writeString(src.resolve("a.def"), "A=1");
        // The upper-case extension shows that .DEF files are still picked up, and c.txt shows that
        // other extensions are skipped, which the count of two entries below confirms.
        Files.writeString(src.resolve("b.DEF"), "B=2");
        Files.writeString(src.resolve("c.txt"), "C=3");
        Crypt.main(new String[] { src.toString(), crypted.toString() });
        assertTrue(Files.exists(crypted.resolve("a.ini")));
        assertTrue(Files.exists(crypted.resolve("b.ini")));
        assertEquals(2, crypted.toFile().list().length);
        Decrypt.main(new String[] { crypted.toString(), plain.toString() });
        assertEquals("A=1", Files.readString(plain.resolve("a.def")));
        // b.DEF comes back as b.def, so the upper-case extension is not restored.
        assertEquals("B=2", Files.readString(plain.resolve("b.def")));
    }

    @Test
    void missingSourceIsReported() throws Exception {
        // A source that does not exist must be reported on the console and must not create the
        // target file.
        String out = run(() -> Crypt.main(new String[] { dir.resolve("nix.def").toString(), dir.resolve("x.ini").toString() }));
        assertTrue(out.contains("existiert nicht"), out);
        assertFalse(Files.exists(dir.resolve("x.ini")));
        // A directory source with a file target is refused with a message that both must be of the
        // same type.
        out = run(() -> Decrypt.main(new String[] { dir.toString(), dir.resolve("x.def").toString() }));
        assertTrue(out.contains("gleichen Typ"), out);
    }

    @Test
    void cryptAndDecryptPassword() throws Exception {
        String out = run(() -> CryptPwd.main(new String[] { "geheim" }));
        // The encoded password is the text after the first ": " in the output, trimmed of the line
        // break.
        String encoded = out.substring(out.indexOf(": ") + 2).trim();
        assertFalse(encoded.contains("geheim"));
        out = run(() -> DecryptPwd.main(new String[] { encoded }));
        assertTrue(out.contains("Entschlüsseltes Passwort: geheim"), out);
    }
}
