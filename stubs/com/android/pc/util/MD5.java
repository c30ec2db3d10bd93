// Stand-in for the MD5 helper of the com.android.pc HTTP library: lower-case hex MD5.
package com.android.pc.util;

import java.security.MessageDigest;

public class MD5 {
    public static String Md5(String s) {
        try {
            byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
