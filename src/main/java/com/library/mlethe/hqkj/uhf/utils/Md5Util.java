/*
 * Hashes a string with MD5 in a chosen character set and writes the digest as hex in the chosen
 * case. toHex is shared with PasswordEncoder.
 */
package com.library.mlethe.hqkj.uhf.utils;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * MD5 摘要, 十六进制字符串
     *
     * @param content   内容
     * @param charset   编码
     * @param uppercase 是否大写
     */
    public static String MD5Encode(String content, String charset, boolean uppercase) throws Exception {
        // An unknown charset name makes getBytes throw, and the exception passes on to the caller.
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(charset));
        return toHex(digest, uppercase);
    }

    static String toHex(byte[] data, boolean uppercase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps each byte to two digits: byte -1 prints as "ff", not
            // "ffffffff".
            sb.append(String.format(uppercase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
