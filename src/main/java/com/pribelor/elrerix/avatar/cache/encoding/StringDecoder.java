package com.pribelor.elrerix.avatar.cache.encoding;

import java.nio.charset.Charset;

/**
 * Decodes the bytes of a cache file into text.
 */
public class StringDecoder {

    public static String decode(byte[] bytes, String charsetName) {
        return new String(bytes, Charset.forName(charsetName));
    }
}
