/*
 * Turns the numeric code of a cipher suite into a readable name. A fixed table, parsed once when
 * the class loads, maps known codes to names. Any other code falls back to a hex form, so every
 * suite a client offers can still be shown.
 */
package com.xk72.proxy.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * A cipher suite offered in a ClientHello, named by its IANA name where known.
 */
public class CipherSuite {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        // Each row is exactly four hex digits, one space, then the name; the substring offsets
        // below depend on that layout.
        String[] table = {
                "1301 TLS_AES_128_GCM_SHA256", "1302 TLS_AES_256_GCM_SHA384", "1303 TLS_CHACHA20_POLY1305_SHA256",
                "c02b TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "c02c TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "c02f TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "c030 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "cca9 TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", "cca8 TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
                "c023 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "c024 TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                "c027 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "c028 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "c009 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "c00a TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "c013 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "c014 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "009e TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "009f TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                "ccaa TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "0067 TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "006b TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "009c TLS_RSA_WITH_AES_128_GCM_SHA256",
                "009d TLS_RSA_WITH_AES_256_GCM_SHA384", "003c TLS_RSA_WITH_AES_128_CBC_SHA256",
                "003d TLS_RSA_WITH_AES_256_CBC_SHA256", "002f TLS_RSA_WITH_AES_128_CBC_SHA",
                "0035 TLS_RSA_WITH_AES_256_CBC_SHA", "000a TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                "00ff TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "5600 TLS_FALLBACK_SCSV"};
        for (String row : table) {
            // "c02f TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives key 0xC02F (49199) and the name
            // after the space.
            NAMES.put(Integer.parseInt(row.substring(0, 4), 16), row.substring(5));
        }
    }

    /**
     * The code is stored as given; getName looks it up on every call rather than caching the name.
     */
    private final int code;

    public CipherSuite(int code) {
        this.code = code;
    }

    public String getName() {
        String name = NAMES.get(code);
        // Unknown codes become four uppercase hex digits with a 0x prefix, so 0x1a1a gives
        // "0x1A1A".
        return name != null ? name : String.format("0x%04X", code);
    }

    @Override
    public String toString() {
        return getName();
    }
}
