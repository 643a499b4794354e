/*
 * Parses a whole DNS message from a buffer positioned at its start: the header, then questions,
 * answers, authority and additional records in wire order. Each parser advances the shared buffer.
 * readName decodes a possibly compressed domain name into dotted text and is also used by the
 * question and record parsers.
 */
package com.proxy.shadowsocks.dns;

import java.nio.ByteBuffer;

public class DnsMessage {

    public DnsHeader header;
    public int size;

    public DnsQuestion[] questions;
    public DnsRecord[] answers;
    public DnsRecord[] authorities;
    public DnsRecord[] additionals;

    /**
     * Returns null for messages shorter than the 12-byte header or longer than the 512-byte
     * classic UDP limit. It also returns null when the counts (unsigned 16-bit) exceed the caps
     * below, which bound the array sizes.
     */
    public static DnsMessage parse(ByteBuffer buffer) {
        if (buffer.limit() < 12 || buffer.limit() > 512) {
            return null;
        }

        DnsMessage message = new DnsMessage();
        message.size = buffer.limit();

        message.header = DnsHeader.parse(buffer);

        // Counts are masked to unsigned before comparing, so a count of 0xFFFF reads as 65535 and
        // is rejected instead of passing as -1.
        if ((message.header.questionCount & 0xFFFF) > 2 ||
                (message.header.answerCount & 0xFFFF) > 50 ||
                (message.header.authorityCount & 0xFFFF) > 50 ||
                (message.header.additionalCount & 0xFFFF) > 50) {
            return null;
        }

        // The arrays can be sized straight from the shorts because the check above bounds each
        // count to 0..50.
        message.questions = new DnsQuestion[message.header.questionCount];
        message.answers = new DnsRecord[message.header.answerCount];
        message.authorities = new DnsRecord[message.header.authorityCount];
        message.additionals = new DnsRecord[message.header.additionalCount];

        for (int i = 0; i < message.questions.length; i++) {
            message.questions[i] = DnsQuestion.parse(buffer);
        }

        for (int i = 0; i < message.answers.length; i++) {
            message.answers[i] = DnsRecord.parse(buffer);
        }

        for (int i = 0; i < message.authorities.length; i++) {
            message.authorities[i] = DnsRecord.parse(buffer);
        }

        for (int i = 0; i < message.additionals.length; i++) {
            message.additionals[i] = DnsRecord.parse(buffer);
        }

        return message;
    }


    public static String readName(ByteBuffer buffer, int dnsHeaderOffset) {
        StringBuilder s = new StringBuilder();

        int len = 0;
        while (buffer.hasRemaining() && (len = (buffer.get()& 0x00FF)) > 0) {
            // When both top bits are set, the byte starts a 14-bit pointer: its low six bits and
            // the next byte give an offset from dnsHeaderOffset.
            if ((len & 0xC0) == 0xC0) {  // pointer
                if (!buffer.hasRemaining()) {
                    break;
                }
                int pointerStart = buffer.arrayOffset() + buffer.position() - 1;
                int pointer = buffer.get()& 0x00FF;
                pointer |= (len & 0x3F) << 8;

                // a pointer refers to a name that lies entirely before the pointer itself
                int target = dnsHeaderOffset + pointer;
                // A pointer at or beyond its own position is not followed, and the labels read so
                // far are returned. For example, bytes C0 0C at index 30 with the header at 0
                // target 12, which is below 30, so they are followed.
                if (target >= pointerStart) {
                    return s.toString();
                }
                // The new buffer ends at the pointer, so any nested pointer must point further
                // back, and the recursion always ends. The outer buffer stays just after the two
                // pointer bytes, which is where this name ends on the wire.
                ByteBuffer newBuffer = ByteBuffer.wrap(buffer.array(), target,
                        pointerStart - target);
                s.append(readName(newBuffer, dnsHeaderOffset));
                return s.toString();
            }
            while (len > 0 && buffer.hasRemaining()) {
                s.append((char) (buffer.get()& 0x00FF));
                len--;
            }

            s.append('.');
        }

        // len stays nonzero only when a label ran past the buffer end. Otherwise the trailing dot
        // is dropped.
        if (len == 0 && s.length() > 0) {
            s.deleteCharAt(s.length() - 1);
        }

        return s.toString();
    }
}
