/*
 * Maps two-byte protocol version codes (major byte, then minor, such as 0x0303) to the names JSSE
 * uses.
 */
package com.xk72.proxy.ssl;

/**
 * SSL/TLS protocol versions by wire code, named as JSSE names them.
 */
public enum SSLProtocol {
    SSLv3(0x0300, "SSLv3"), TLSv1(0x0301, "TLSv1"), TLSv1_1(0x0302, "TLSv1.1"), TLSv1_2(0x0303, "TLSv1.2"), TLSv1_3(0x0304, "TLSv1.3");

    private final int code;
    private final String name;

    SSLProtocol(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan over the constants; a code not listed, such as 0x0305, gives null.
     */
    public static SSLProtocol forCode(int code) {
        for (SSLProtocol p : values()) {
            if (p.code == code) {
                return p;
            }
        }
        return null;
    }
}
