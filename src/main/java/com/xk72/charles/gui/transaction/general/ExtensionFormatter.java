package com.xk72.charles.gui.transaction.general;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Names of TLS extensions and readable values for the common ones; others as hex.
 */
final class ExtensionFormatter {
    private ExtensionFormatter() {
    }

    static String typeName(int type) {
        switch (type) {
            case 0: return "server_name";
            case 1: return "max_fragment_length";
            case 5: return "status_request";
            case 10: return "supported_groups";
            case 11: return "ec_point_formats";
            case 13: return "signature_algorithms";
            case 14: return "use_srtp";
            case 15: return "heartbeat";
            case 16: return "application_layer_protocol_negotiation";
            case 18: return "signed_certificate_timestamp";
            case 21: return "padding";
            case 22: return "encrypt_then_mac";
            case 23: return "extended_master_secret";
            case 27: return "compress_certificate";
            case 28: return "record_size_limit";
            case 35: return "session_ticket";
            case 41: return "pre_shared_key";
            case 42: return "early_data";
            case 43: return "supported_versions";
            case 44: return "cookie";
            case 45: return "psk_key_exchange_modes";
            case 47: return "certificate_authorities";
            case 49: return "post_handshake_auth";
            case 50: return "signature_algorithms_cert";
            case 51: return "key_share";
            case 17513: return "application_settings";
            case 65281: return "renegotiation_info";
            // GREASE is tested on the low nibble of both bytes, e.g. 0x3a3a & 0x0f0f = 0x0a0a.
            default: return (type & 0x0f0f) == 0x0a0a ? "GREASE" : "未知";
        }
    }

    static Object formatData(int type, byte[] data) {
        // Null or empty data shows as an empty string for every type.
        if (data == null || data.length == 0) {
            return "";
        }
        // Lengths that run past the end throw IndexOutOfBoundsException, which is caught below so
        // the data shows as hex.
        try {
            switch (type) {
                case 0: // server name list: u16 length, then type(1) name(u16 length)
                    return String.join(", ", readList(data, 2, 2, 1));
                case 16: // ALPN: u16 length, then u8-length strings
                    return String.join(", ", readList(data, 2, 1, 0));
                case 43: // supported versions: client sends u8 length + u16s, server one u16
                    List<String> versions = new ArrayList<>();
                    // A 2-byte value is the server's single choice. Otherwise byte 0 is the
                    // client's list length, e.g. 04 03 04 03 03 gives "TLSv1.3, TLSv1.2".
                    int start = data.length == 2 ? 0 : 1;
                    // A trailing odd byte is ignored.
                    for (int i = start; i + 1 < data.length; i += 2) {
                        versions.add(versionName(((data[i] & 0xff) << 8) | (data[i + 1] & 0xff)));
                    }
                    return String.join(", ", versions);
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // malformed: fall through to hex
        }
        return ClientCertificate.toHexString(data);
    }

    /**
     * Skips outerLength bytes, then reads items to the end of the data without checking the outer
     * length. Each item is skip bytes, a 1- or 2-byte big-endian length, then that many ASCII
     * bytes. For a server name, 00 0e 00 00 0b and 11 name bytes yield the one 11-byte name.
     */
    private static List<String> readList(byte[] data, int outerLength, int itemLength, int skip) {
        List<String> items = new ArrayList<>();
        int i = outerLength;
        while (i < data.length) {
            i += skip;
            // Any itemLength other than 2 reads a single length byte.
            int len = itemLength == 2 ? ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff) : data[i] & 0xff;
            i += itemLength;
            items.add(new String(data, i, len, StandardCharsets.US_ASCII));
            i += len;
        }
        return items;
    }

    private static String versionName(int version) {
        switch (version) {
            case 0x0304: return "TLSv1.3";
            case 0x0303: return "TLSv1.2";
            case 0x0302: return "TLSv1.1";
            case 0x0301: return "TLSv1";
            // Other versions show as hex without leading zeros, e.g. 0x0300 gives "0x300".
            default: return (version & 0x0f0f) == 0x0a0a ? "GREASE" : "0x" + Integer.toHexString(version);
        }
    }
}
