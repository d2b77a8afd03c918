/*
 * Tests Encryption by round-tripping text outside ASCII with a salt from two seeds and checking
 * that salts are repeatable and refuse missing or null seeds. It also checks that decryption fails
 * under another pass phrase or salt, and that empty text, pass phrase or cipher text is refused.
 */
package oracle.dbtools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EncryptionTest {

    /**
     * Umlaut, ß and CJK characters make the round trip cover text outside ASCII.
     */
    private static final String TEXT = "Grüße, 世界";

    @Test
    public void roundTripsTextWithSaltFromTwoSeeds() {
        byte[] salt = Encryption.generateSalt("scott", "tiger");
        String cipher = Encryption.encrypt(TEXT.toCharArray(), "pass phrase", salt);
        // This shows only that encrypt changed the text, not any form of the cipher.
        assertNotEquals(TEXT, cipher);
        assertEquals(TEXT, new String(Encryption.decrypt(cipher, "pass phrase", salt)));
    }

    @Test
    public void saltIsDeterministicAndNeedsSeeds() {
        assertArrayEquals(Encryption.generateSalt("a", "b"), Encryption.generateSalt("a", "b"));
        assertEquals(8, Encryption.generateSalt("a").length);
        expectIllegal(() -> Encryption.generateSalt());
        expectIllegal(() -> Encryption.generateSalt("a", null));
    }

    @Test
    public void otherPassPhraseOrSaltFails() {
        byte[] salt = Encryption.generateSalt("seed");
        String cipher = Encryption.encrypt("secret text".toCharArray(), "right", salt);
        expectFailure(() -> Encryption.decrypt(cipher, "wrong", salt));
        expectFailure(() -> Encryption.decrypt(cipher, "right", Encryption.generateSalt("other")));
    }

    @Test
    public void emptyInputIsRefused() {
        byte[] salt = Encryption.generateSalt("seed");
        expectIllegal(() -> Encryption.encrypt(new char[0], "p", salt));
        expectIllegal(() -> Encryption.encrypt("x".toCharArray(), "", salt));
        expectIllegal(() -> Encryption.decrypt("", "p", salt));
    }

    /**
     * Passes only on IllegalArgumentException; the AssertionError from fail() is an Error, so it
     * escapes the catch and still fails the test.
     */
    private static void expectIllegal(Runnable r) {
        try {
            r.run();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Any RuntimeException counts, whatever type the bad key or salt surfaces as. A call that
     * returns normally still fails the test through fail().
     */
    private static void expectFailure(Runnable r) {
        try {
            r.run();
            fail("expected a failure");
        } catch (RuntimeException expected) {
        }
    }
}
