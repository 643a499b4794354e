package com.proxy.shadowsocks.core;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One direction of a Shadowsocks aes-256-cfb stream: the key comes from the password by the
 * MD5-based EVP_BytesToKey derivation, and the stream starts with its 16-byte IV. CFB with a full
 * 128-bit feedback is kept by hand over AES/ECB, so any number of bytes can pass at a time.
 */
public class ShadowsocksCipher {
    public static final int IV_LENGTH = 16;

    private final Cipher aes;
    private final boolean encrypt;
    private final byte[] feedback;
    private final byte[] keystream = new byte[IV_LENGTH];
    private int position = IV_LENGTH;

    public ShadowsocksCipher(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        this.encrypt = encrypt;
        feedback = iv.clone();
    }

    /** EVP_BytesToKey with MD5 and no salt: 32 key bytes for aes-256-cfb. */
    public static byte[] deriveKey(String password) throws GeneralSecurityException {
        byte[] secret = password.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] key = new byte[32];
        byte[] previous = new byte[0];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int filled = 0; filled < key.length; filled += previous.length) {
            md5.update(previous);
            md5.update(secret);
            previous = md5.digest();
            System.arraycopy(previous, 0, key, filled, Math.min(previous.length, key.length - filled));
        }
        return key;
    }

    /** Encrypts or decrypts len bytes of data in place. */
    public void update(byte[] data, int offset, int len) throws GeneralSecurityException {
        for (int i = offset; i < offset + len; i++) {
            if (position == IV_LENGTH) {
                aes.doFinal(feedback, 0, IV_LENGTH, keystream, 0);
                position = 0;
            }
            byte in = data[i];
            data[i] = (byte) (in ^ keystream[position]);
            feedback[position++] = encrypt ? data[i] : in;
        }
    }
}
