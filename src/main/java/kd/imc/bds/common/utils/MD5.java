/*
 * Hex digests of text through commons-codec, which encodes the text as UTF-8 first.
 */
package kd.imc.bds.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具：文本的 MD5、SHA-256（小写十六进制）
 */
public class MD5 {
    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text);
    }

    public static String SHA256Hex(String text) {
        return DigestUtils.sha256Hex(text);
    }
}
