package com.torrovik.manager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class StringUtils {
    /**
     * Encodes for a URL query value in UTF-8. Null gives an empty string.
     */
    public static String urlEncode(String string) {
        if (string == null) return "";
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The MD5 digest of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For example ["a", "b"] joined by ", " gives "a, b"; an empty list gives "".
     */
    public static String componentsJoinedByString(List<String> components, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            if (i > 0) builder.append(separator);
            builder.append(components.get(i));
        }
        return builder.toString();
    }
}
