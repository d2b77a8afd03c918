package oracle.dbtools.transfer.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.dbtools.util.Logger;

/**
 * A way to calculate the MD5 of a file.
 */
public class MD5 {

    private String value;

    public MD5() {
    } // MD5()

    public MD5(final String value) {
        this.value = value;
    } // MD5(String)

    /**
     * Calculate the MD5 of the given bytes.
     * 
     * @param text
     *            the bytes to hash
     * @return the hexadecimal MD5, or null if MD5 is unavailable
     */
    public String calculate(final byte[] text) {
        // The result is stored only on success; on failure the previous value is left unchanged
        // and null is returned.
        try {
            final MessageDigest messageDigest = MessageDigest
                    .getInstance("MD5");
            messageDigest.update(text);
            value = convertByteArrayToHexString(messageDigest.digest());
            return value;
        } catch (final NoSuchAlgorithmException e) {
            Logger.severe(getClass(), e);
            return null;
        } // try-catch
    } // calculate(byte[]):String

    /**
     * Calculate the MD5 of the file. Usage --> calculate(b.txt)
     * 
     * @param fileName
     *            the file name
     */
    public String calculate(final String fileName) {
        // A failed hash stores null here, so getValue then returns null too.
        value = getHash(fileName, "MD5");
        return value;
    } // calculate(String):String

    /**
     * Return the last calculated MD5.
     */
    public String getValue() {
        return value;
    } // getValue():String

    /**
     * Does not update the stored value. Returns null after logging if the algorithm is unknown or
     * the file can't be read.
     */
    public String getHash(final String fileName, final String algorithm) {
        final File file = new File(fileName);
        try (FileInputStream in = new FileInputStream(file); FileChannel ch = in.getChannel()) {
            final MessageDigest messageDigest = MessageDigest
                    .getInstance(algorithm);
            // 65536 * 16 = 1048576 bytes, a 1 MiB direct buffer reused for each read.
            final ByteBuffer buf = ByteBuffer.allocateDirect(65536 * 16);
            while (ch.read(buf) != -1) {
                // Flip before update so the digest sees only the bytes just read, then clear for
                // the next read.
                buf.flip();
                messageDigest.update(buf);
                buf.clear();
            } // while
            return convertByteArrayToHexString(messageDigest.digest());
        } // try
        catch (final NoSuchAlgorithmException e) {
            Logger.severe(getClass(), e);
        } // try-catch
        catch (final IOException e) {
            Logger.severe(getClass(), e);
        } // try-catch
        return null;
    } // getHash(String, String):String

    /**
     * Converts a byte array to a String of hexidecimal characters
     * 
     * @param arrayBytes
     *            an array of bytes
     * @return hexidecimal string
     */
    private static String convertByteArrayToHexString(final byte[] arrayBytes) {
        final StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < arrayBytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring drops the first, which keeps a
            // leading zero. For example, 0x0a becomes "10a" and then "0a", so a 16-byte MD5 gives
            // 32 characters.
            stringBuffer.append(Integer.toString(
                    (arrayBytes[i] & 0xff) + 0x100, 16).substring(1));
        } // for
        return stringBuffer.toString();
    } // convertByteArrayToHexString(byte[]):String

    public String calculate(final ByteBuffer bb) {
        try {
            final MessageDigest messageDigest = MessageDigest
                    .getInstance("MD5");
            // Consumes the buffer's remaining bytes and leaves its position at the limit.
            messageDigest.update(bb);
            value = convertByteArrayToHexString(messageDigest.digest());
            return value;
        } catch (final NoSuchAlgorithmException e) {
            Logger.severe(getClass(), e);
            return null;
        } // try-catch
    } // calculate(ByteBuffer):String

} // class MD5
