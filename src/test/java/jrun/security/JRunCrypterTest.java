/*
 * Runs the password tools directly and through their command-line main methods. It checks that the
 * one-way crypt salts its output and tells passwords apart beyond their eighth character. It
 * checks that the Twofish crypter turns a password into fixed hex that decrypts back to the same
 * text, including passwords longer than one block and passwords with non-ASCII characters.
 */
package jrun.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The password tools: the one-way crypt and the reversible Twofish crypter.
 */
public class JRunCrypterTest {

    /**
     * Swaps System.out for an in-memory stream, calls the class's static main by reflection and
     * restores the old stream in finally, so a failing main still leaves the console in place. It
     * returns the printed text trimmed.
     */
    private static String run(String cls, String[] args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // The argument array is wrapped in an Object[] so that invoke passes it as main's
            // single String[] argument rather than spreading it.
            Class.forName(cls).getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    @Test
    public void cryptMain() throws Exception {
        String line = run("jrun.security.JRunCrypterImpl", new String[] {"secret", "ab"});
        // The crypt is taken from after the last '[' to the character before the end, so the
        // printed line must end with the bracketed value.
        String crypt = line.substring(line.lastIndexOf('[') + 1, line.length() - 1);
        // Expects the salt "ab" followed by the hash, thirteen characters in all.
        assertTrue(line, crypt.startsWith("ab") && crypt.length() == 13);
        JRunCrypter crypter = new JRunCrypterImpl();
        assertTrue(crypter.matches(crypt, "secret"));
        assertFalse(crypter.matches(crypt, "Secret"));
    }

    @Test
    public void cryptTellsPasswordsApartAfterTheEighthCharacter() {
        JRunCrypter crypter = new JRunCrypterImpl();
        // The two passwords differ only at the ninth character, so a crypt that read just the
        // first eight would match both.
        String stored = crypter.encrypt("password1");
        assertTrue(crypter.matches(stored, "password1"));
        assertFalse(crypter.matches(stored, "password2"));
    }

    @Test
    public void twofishEncryptsAndDecrypts() throws Exception {
        String hex = run("jrun.security.JRunCrypterForTwofish", new String[] {"secret"});
        // Keeps only the last space-separated word of the output and strips its brackets.
        hex = hex.substring(hex.lastIndexOf(' ') + 1).replaceAll("[\\[\\]]", "");
        // Thirty-two hex digits are sixteen bytes, one 128-bit Twofish block.
        assertEquals(32, hex.length());
        JRunCrypter crypter = new JRunCrypterForTwofish();
        // Encryption must be repeatable: the same password gives the hex that main printed.
        assertEquals(hex, crypter.encrypt("secret"));
        assertEquals("secret", crypter.decrypt(hex));
        assertTrue(crypter.matches(hex, "secret"));
    }

    @Test
    public void twofishKeepsAPasswordLongerThanABlock() {
        JRunCrypter crypter = new JRunCrypterForTwofish();
        // Thirty-two characters fill two blocks.
        String password = "a-database-password-of-32-chars!";
        assertEquals(password, crypter.decrypt(crypter.encrypt(password)));
        // The first sixteen characters, one block's worth, must not match the whole password.
        assertFalse(crypter.matches(crypter.encrypt(password), "a-database-passw"));
    }

    @Test
    public void twofishDecryptsAPasswordWithAccents() {
        JRunCrypter crypter = new JRunCrypterForTwofish();
        // The umlaut checks that the round trip keeps characters outside ASCII.
        assertEquals("p\u00e4sswort", crypter.decrypt(crypter.encrypt("p\u00e4sswort")));
    }
}
