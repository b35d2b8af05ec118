/*
 * Holds one key as the server sends it: the QR text, the address shown beside it, and the logo and
 * commercial image addresses. There are no setters, so instances come only from parsed response
 * bodies.
 */
package com.beltabex.sdk.domain.pojo;

/**
 * 密钥（二维码）
 */
public class QRCode {
    private String data;
    private String address;
    private String logo;
    private String commercial;

    public String getData() {
        return data;
    }

    public String getAddress() {
        return address;
    }

    public String getLogo() {
        return logo;
    }

    public String getCommercial() {
        return commercial;
    }
}
