package com.pribelor.elrerix.avatar.cache.cipher;

/**
 * Optional transform of FileCache's text: encrypt before writing, decrypt after reading.
 */
public interface StringCipher {
    String encrypt(String content);

    String decrypt(String content);
}
