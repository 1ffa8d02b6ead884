/*
 * Hashes the string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex digits, built by the
 * same toHex as Md5Util.
 */
package com.library.mlethe.hqkj.uhf.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PasswordEncoder {

    /** SHA-256 摘要 (UTF-8), 小写十六进制 */
    public static String encode(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        return Md5Util.toHex(digest, false);
    }
}
