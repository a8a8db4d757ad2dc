/*
 * Maps TLS extension type numbers to their standard names and turns extension payloads into
 * display text. The server_name, ALPN and supported_versions payloads are parsed into comma-joined
 * lists. Any other payload, or a malformed one, becomes lowercase hex.
 */
package com.xk72.charles.gui.session;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Names TLS extensions by type number and shows the data of the common ones readably.
 */
public final class SSLExtensionFormatter {
    private SSLExtensionFormatter() {
    }

    /**
     * Types not listed give "未知".
     */
    public static String getName(int type) {
        switch (type) {
            case 0: return "server_name";
            case 1: return "max_fragment_length";
            case 5: return "status_request";
            case 10: return "supported_groups";
            case 11: return "ec_point_formats";
            case 13: return "signature_algorithms";
            case 16: return "application_layer_protocol_negotiation";
            case 18: return "signed_certificate_timestamp";
            case 21: return "padding";
            case 22: return "encrypt_then_mac";
            case 23: return "extended_master_secret";
            case 27: return "compress_certificate";
            case 28: return "record_size_limit";
            case 35: return "session_ticket";
            case 41: return "pre_shared_key";
            case 43: return "supported_versions";
            case 42: return "early_data";
            case 44: return "cookie";
            case 45: return "psk_key_exchange_modes";
            case 49: return "post_handshake_auth";
            case 50: return "signature_algorithms_cert";
            case 51: return "key_share";
            case 65281: return "renegotiation_info";
            default: return "未知";
        }
    }

    /** Host names for server_name, protocols for ALPN, versions for supported_versions, else hex. */
    public static Object formatData(int type, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // Skips the two-byte list length. Each entry is then a one-byte name type, a two-byte
            // length and that many ASCII bytes.
            if (type == 0 && data.length > 5) {
                List<String> names = new ArrayList<>();
                for (int i = 2; i + 3 <= data.length; ) {
                    int len = u16(data, i + 1);
                    names.add(new String(data, i + 3, len, StandardCharsets.US_ASCII));
                    i += 3 + len;
                }
                return String.join(", ", names);
            } else if (type == 16 && data.length > 2) {
                List<String> protocols = new ArrayList<>();
                for (int i = 2; i < data.length; ) {
                    int len = data[i] & 0xff;
                    protocols.add(new String(data, i + 1, len, StandardCharsets.US_ASCII));
                    i += 1 + len;
                }
                return String.join(", ", protocols);
            } else if (type == 43) {
                List<String> versions = new ArrayList<>();
                // An odd length means a one-byte list length comes before the two-byte versions,
                // so reading starts at index 1; for example 02 03 04 gives "TLSv1.3".
                for (int i = data.length % 2 == 1 ? 1 : 0; i + 1 < data.length; i += 2) {
                    versions.add(version(u16(data, i)));
                }
                return String.join(", ", versions);
            }
        } catch (IndexOutOfBoundsException e) {
            // malformed: fall through to hex
        }
        // A length that runs past the array throws an IndexOutOfBoundsException, which ends up
        // here. Each byte becomes two hex digits, and an empty payload gives "-".
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /**
     * Reads a big-endian 16-bit value from i and i + 1, so 03 04 gives 0x0304.
     */
    private static int u16(byte[] d, int i) {
        return (d[i] & 0xff) << 8 | (d[i + 1] & 0xff);
    }

    private static String version(int v) {
        switch (v) {
            case 0x0301: return "TLSv1";
            case 0x0302: return "TLSv1.1";
            case 0x0303: return "TLSv1.2";
            case 0x0304: return "TLSv1.3";
            // An unlisted value such as 0x0300 prints as "0x0300".
            default: return String.format("0x%04x", v);
        }
    }
}
