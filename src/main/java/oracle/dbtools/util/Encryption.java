package oracle.dbtools.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.bind.DatatypeConverter;

/**
 * A class that provides password based <code>encrypt</code> and
 * <code>decrypt</code> functions. The implementation uses the PasswordBasedEncryption algorithm with ITERATION_COUNT
 * iterations and uses the {@link DatatypeConverter} class. Inputs and outputs are characters in unicode.
 */
public class Encryption {

    /**
     * Generates a salt. The signature is such so that you can applied to multiple values. The result is deterministic
     * (pure function).
     * @param seeds seed values
     * @return deterministic salt generated from the values
     * @throws IllegalArgumentException if there are no values or any value is null
     */
    public static byte[] generateSalt(String... seeds) {
        if (null == seeds || 0 == seeds.length) {
            throw new IllegalArgumentException("Null or empty seed values");
        }

        assert null != seeds;

        byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        int length = salt.length;

        for (String seed : seeds) {
            if (null == seed) {
                throw new IllegalArgumentException("Null seed value");
            }

            int index = 0;
            for (byte b : seed.getBytes()) {
                salt[index % length] ^= b;
                index++;
            }
        }
        return salt;
    }

    /**
     * Creates a random UUID.
     */
    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Encrypts the plain text {@code String} using the specified pass phrase with a given salt.
     * @param plainText text to encrypt
     * @param passPhrase pass word
     * @param salt salt value
     * @return an encrypted output containing only ASCII characters
     * @throws IllegalArgumentException if any argument is null or empty
     * @throws RuntimeException if some error occurs
     */
    public static String encrypt(char[] plainText, String passPhrase, byte[] salt) {
        if (null == plainText || 0 == (plainText.length) || isNullOrEmpty(passPhrase) || null == salt
                || 0 == salt.length) {
            throw new IllegalArgumentException();
        }
        try {
            Wrapper wrapper = Wrapper.newInstance(passPhrase, salt);
            return wrapper.encrypt(plainText);
        }
        catch (Throwable e1) {
            throw asRuntimeException(e1);
        }
    }

    /**
     * Decrypts the cipher text using the same pass phrase and salt as presented to
     * {@link #encrypt(char[], String, byte[])}.
     * @param encrypted cipher text
     * @return decrypted plain text data
     * @throws IllegalArgumentException if any argument is null or empty
     * @throws RuntimeException if some failure occurs
     */
    public static char[] decrypt(String encrypted, String passPhrase, byte[] salt) {
        if (isNullOrEmpty(encrypted) || isNullOrEmpty(passPhrase) || null == salt || 0 == salt.length) {
            throw new IllegalArgumentException();
        }
        try {
            Wrapper wrapper = Wrapper.newInstance(passPhrase, salt);
            return wrapper.decrypt(encrypted);
        }
        catch (Throwable e1) {
            throw asRuntimeException(e1);
        }
    }

    private static boolean isNullOrEmpty(String string) {
        return null == string || string.isEmpty();
    }

    private static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        else {
            return new RuntimeException(e);
        }
    }

    static final class Wrapper {
        /**
         * Iteration count used for the key derivation
         */
        private static final int ITERATION_COUNT = 42;

        private Cipher encoder;

        private Cipher decoder;

        private AlgorithmParameterSpec paramSpec;

        private SecretKey key;

        private CharsetEncoder charEncoder;

        private CharsetDecoder charDecoder;

        /**
         * @param passPhrase
         *            to protect the key and salt
         * @param salt
         *            value to use with the passPhrase to generate a secret key
         * @return an instance to use to encrypted or decrypt
         * @throws InvalidKeySpecException
         *             critical error if occurs
         * @throws NoSuchAlgorithmException
         *             critical error if occurs
         * @throws IllegalArgumentException
         *             if any argument is null
         */
        public static Wrapper newInstance(String passPhrase, byte[] salt)

        throws InvalidKeySpecException, NoSuchAlgorithmException {
            if (null != passPhrase && null != salt) {
                return new Wrapper(passPhrase, salt);
            }
            throw new IllegalArgumentException("null arguments");
        }

        /**
         * @param passPhrase
         *            to protect the key and salt
         * @param salt
         *            value to use with the passPhrase to generate a secret key
         */
        private Wrapper(String passPhrase, byte[] salt)
                throws InvalidKeySpecException, NoSuchAlgorithmException {
            PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt,

                    ITERATION_COUNT);
            key = SecretKeyFactory.getInstance(

                    "PBEWithMD5AndDES").generateSecret(keySpec);
            paramSpec = new PBEParameterSpec(salt,

                    ITERATION_COUNT);
        }

        /**
         * Input is characters in unicode, not bytes. These are encoded to UTF-8 byte stream then encrypted.
         * @param unsecured
         *            characters to encrypt
         * @return encrypted string containing characters base 64
         * @throws CharacterCodingException
         * @throws IllegalBlockSizeException
         * @throws BadPaddingException
         * @throws IllegalArgumentException
         *             if the character array is null or empty
         */
        public String encrypt(char[] unsecured)
                throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,

                NoSuchPaddingException, CharacterCodingException, IllegalBlockSizeException,

                BadPaddingException {
            if (null == unsecured || unsecured.length == 0) {
                throw new IllegalArgumentException("null input value");
            }
            ByteBuffer buf = null;
            if (null == encoder) {
                encoder = Cipher.getInstance(key.getAlgorithm());
                encoder.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            }
            // convert to UTF-8 byte form
            if (null == charEncoder) {
                charEncoder = StandardCharsets.UTF_8.newEncoder();
            }
            buf = charEncoder.encode(CharBuffer.wrap(unsecured));
            byte[] cleartext = new byte[buf.limit()];
            buf.get(cleartext);
            return DatatypeConverter.printBase64Binary(encoder.doFinal(cleartext));
        }

        /**
         * Turn text back into unicode.
         * @param encrypted
         *            message using class encrypt function
         * @return the original text
         * @throws NoSuchAlgorithmException
         * @throws NoSuchPaddingException
         * @throws InvalidKeyException
         * @throws InvalidAlgorithmParameterException
         * @throws IllegalBlockSizeException
         * @throws BadPaddingException
         * @throws CharacterCodingException
         * @throws IllegalArgumentException
         *             if the string is null or empty
         */
        public char[] decrypt(String encrypted)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,

                InvalidAlgorithmParameterException, IllegalBlockSizeException,

                BadPaddingException, CharacterCodingException {
            CharBuffer buf = null;
            if (isNullOrEmpty(encrypted)) {
                throw new IllegalArgumentException("null input string");
            }
            if (null == decoder) {
                decoder = Cipher.getInstance(key.getAlgorithm());
                decoder.init(Cipher.DECRYPT_MODE, key, paramSpec);
            }
            byte[] decrypted = decoder.doFinal(DatatypeConverter.parseBase64Binary(encrypted));
            if (null == charDecoder) {
                charDecoder = StandardCharsets.UTF_8.newDecoder();
            }
            buf = charDecoder.decode(ByteBuffer.wrap(decrypted));
            char[] result = new char[buf.limit()];
            buf.get(result);
            return result;
        }
    }
}
