/*
 * Loads an RSA public key from base64 text and encrypts one block with PKCS#1 v1.5 padding.
 */
package com.beltabex.sdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    /**
     * 从 base64 文本（可含换行，无 BEGIN/END 行）加载公钥
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
        byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
        // The decoded bytes must be a DER SubjectPublicKeyInfo structure; a bare PKCS#1 key is
        // rejected.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(buffer));
    }

    /**
     * 用公钥加密
     */
    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // A single doFinal call takes at most the key size in bytes minus 11. With a 2048-bit key
        // that is 245 bytes, and anything longer throws.
        return cipher.doFinal(data);
    }
}
