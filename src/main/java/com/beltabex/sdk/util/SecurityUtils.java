/*
 * RSA-encrypts a string with the embedded public key and returns the ciphertext as Base64 text, or
 * null if any step throws.
 */
package com.beltabex.sdk.util;

import android.util.Base64;

import java.security.PublicKey;

public class SecurityUtils {
    public static String encodePlainText(String plainText) {
        try {
            // The key is parsed from PUBLIC_KEY again on every call rather than cached.
            PublicKey publicKey = RSAUtils.loadPublicKey(PUBLIC_KEY);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] encodeData = RSAUtils.encryptData(plainText.getBytes(), publicKey);
            // Base64.DEFAULT breaks lines every 76 characters and appends a newline, so the result
            // can span several lines.
            return new String(Base64.encode(encodeData, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure returns null, including a null plainText (its NullPointerException is caught
        // above), so callers must check for it.
        return null;
    }

    private static final String PUBLIC_KEY = "MIIBHTANBgkqhkiG9w0BAQEFAAOCAQoAMIIBBQKB/QNIUn+IBN3N9W4lvvonEsc5\n" +
            "wjLc2h00+L/JISozfx00IHqZ9JEYek8YDLEU0yT5Eno6Xup9x2a0mmd+NaDX4k3c\n" +
            "CYGTcH+KmohT/9AsKOiPtBKs1IjRT8FENbVihoP+E5aFX76zaExU+DKcDZpgg3C/\n" +
            "wEYwDEVwHiEluK2tfyZ/G622NiIgdcvqPPKVYDKPy0OOWA9/ykqV7QRIoNQDpfzS\n" +
            "dFeIF9NLWTMQtGAiGg/p6XKjEr3sHWQ1VEGJquaJ5YSodnFptIsIVVmTK79XfcEy\n" +
            "k3U896F9tcreeGE+bYnx8H92vc/cUqZkzhj9au66aCdmcobmrd2+1vxjR0UCAwEA\n" +
            "AQ==\n";
}
