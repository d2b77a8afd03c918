import oracle.dbtools.util.Encryption;

/**
 * Encrypts the text given as the first argument with the pass phrase given as the second,
 * prints the cipher text and the text decrypted back.
 */
public class EncryptExample {
    public static void main(String[] args) {
        byte[] salt = Encryption.generateSalt(args[1], "example");
        String cipher = Encryption.encrypt(args[0].toCharArray(), args[1], salt);
        System.out.println(cipher);
        System.out.println(new String(Encryption.decrypt(cipher, args[1], salt)));
    }
}
