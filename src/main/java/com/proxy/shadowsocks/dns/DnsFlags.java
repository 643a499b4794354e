/*
 * Splits the 16-bit DNS header flags word into its fields: response bit 15, opcode 11–14,
 * authoritative 10, truncated 9, recursion desired 8, recursion available 7, zero bits 4–6,
 * response code 0–3.
 */
package com.proxy.shadowsocks.dns;

public class DnsFlags {

    public boolean recursionAvailable;
    public int zeroField;
    public boolean authoritative;
    public boolean truncated;
    public boolean recursionDesired;

    public boolean response;
    public int opcode;
    public int responseCode;

    public static DnsFlags parse(short value) {
        // Masking stops a negative short from sign-extending, so shifting by 15 yields exactly 0
        // or 1.
        int flag = value & 0x0000FFFF;
        DnsFlags flags = new DnsFlags();
        flags.recursionAvailable = (flag >> 7 & 1) == 1;
        flags.zeroField = flag >> 4 & 0x7;
        flags.authoritative = (flag >> 10 & 1) == 1;
        flags.truncated = (flag >> 9 & 1) == 1;
        flags.recursionDesired = (flag >> 8 & 1) == 1;

        flags.response = (flag >> 15) == 1;
        flags.opcode = flag >> 11 & 0xF;
        flags.responseCode = flag & 0xF;
        return flags;
    }
}
