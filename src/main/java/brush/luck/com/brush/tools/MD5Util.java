/*
 * Hashes the string's UTF-8 bytes with MD5 and returns 32 uppercase hex characters, two per byte;
 * any failure, including a null input, yields null.
 */
package brush.luck.com.brush.tools;

import java.security.MessageDigest;

/**
 * MD5加密，大写十六进制
 */
public class MD5Util {
    public static String MD5(String s) {
        try {
            byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
