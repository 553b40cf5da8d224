/* Stand-in for the Garsadex SSL VPN SDK (outside code no registry serves): address helpers. */
package com.garsadex.ssl.common;

public class VpnCommon {
    /**
     * Dotted IPv4 string to its number, big-endian (a<<24 | b<<16 | c<<8 | d).
     * Returns -1 when the string is not a dotted IPv4 address (e.g. an IPv6 address).
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return -1;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            int b;
            try {
                b = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
            if (b < 0 || b > 255) {
                return -1;
            }
            value = (value << 8) | b;
        }
        return value;
    }
}
