/*
 * Tests DnsMessage on byte buffers without an Android runtime. It covers parsing of header fields,
 * flags, questions and answers with compressed names; the size and count limits that make parse
 * return null; the rules readName applies to pointers; and the DnsHeader setters and
 * DnsAnswerWriter that patch the parsed byte array in place.
 */
package com.proxy.shadowsocks.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DnsMessageTest {

    /**
     * Each int is truncated to a byte, so values such as 0xC0 can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A real answer for www.example.com A: the answer's name is a pointer to the question's. */
    private static final byte[] ANSWER = bytes(
            0x12, 0x34, 0x81, 0x80, 0, 1, 0, 1, 0, 0, 0, 0,
            3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1,
            0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0x0E, 0x10, 0, 4, 93, 184, 216, 34);

    @Test
    public void parsesAnAnswerWithACompressedName() {
        DnsMessage message = DnsMessage.parse(ByteBuffer.wrap(ANSWER));
        assertEquals(0x1234, message.header.id);
        // The flags word 0x8180 sets QR, RD and RA, with opcode 0 and response code 0.
        assertTrue(message.header.flags.response);
        assertTrue(message.header.flags.recursionDesired);
        assertTrue(message.header.flags.recursionAvailable);
        assertFalse(message.header.flags.authoritative);
        assertEquals(0, message.header.flags.opcode);
        assertEquals(0, message.header.flags.responseCode);
        assertEquals("www.example.com", message.questions[0].name);
        assertEquals(1, message.questions[0].type);
        // The question starts right after the 12-byte header and spans 21 bytes: a 17-byte encoded
        // name (1+3, 1+7, 1+3 and a 0 terminator) plus 2 bytes of type and 2 of class.
        assertEquals(12, message.questions[0].getStart());
        assertEquals(21, message.questions[0].getLength());
        // The answer's name is stored as the pointer C0 0C to offset 12, and it comes back as the
        // full name.
        assertEquals("www.example.com", message.answers[0].name);
        assertEquals(3600, message.answers[0].ttl);
        assertArrayEquals(bytes(93, 184, 216, 34), message.answers[0].rdata);
    }

    @Test
    public void sizesAndCountsOutsideTheCapsGiveNull() {
        // 11 bytes is shorter than the 12-byte header; 513 bytes is over the size cap.
        assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[11])));
        assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[513])));
        byte[] tooMany = ANSWER.clone();
        // Byte 7 is the low byte of the answer count; 51 is rejected here, while the original
        // count of 1 parses.
        tooMany[7] = 51;
        assertNull(DnsMessage.parse(ByteBuffer.wrap(tooMany)));
        byte[] huge = ANSWER.clone();
        // Bytes 4 and 5 hold the question count; 0xFFFF is rejected.
        huge[4] = (byte) 0xFF;
        huge[5] = (byte) 0xFF;
        assertNull(DnsMessage.parse(ByteBuffer.wrap(huge)));
    }

    @Test
    public void pointersAreFollowedOnlyBackwards() {
        // at 12 a pointer to itself, at 14 "a", at 17 "b" then a pointer back to 14, at 21 a
        // pointer forward
        byte[] message = new byte[32];
        System.arraycopy(bytes(0xC0, 12, 1, 'a', 0, 1, 'b', 0xC0, 14, 0xC0, 30), 0, message, 12, 11);
        ByteBuffer buffer = ByteBuffer.wrap(message);
        buffer.position(12);
        // The pointer at 12 points to itself and is not followed, so the name reads as empty.
        assertEquals("", DnsMessage.readName(buffer, 0));
        buffer.position(17);
        // "b" is read, then the pointer at 19 leads back to "a" at 14. Reading leaves the position
        // at 21, just past the 2-byte pointer, not at the end of the name it pointed to.
        assertEquals("b.a", DnsMessage.readName(buffer, 0));
        assertEquals(21, buffer.position());
        // The pointer at 21 targets offset 30, which lies ahead of it, so it is not followed and
        // the name is empty.
        assertEquals("", DnsMessage.readName(buffer, 0));
    }

    @Test
    public void writersPatchTheBytesInPlaceInNetworkOrder() {
        // The array is cloned because the setters below write into the very array the header was
        // parsed from, and the ANSWER constant must stay intact.
        byte[] data = ANSWER.clone();
        DnsHeader header = DnsMessage.parse(ByteBuffer.wrap(data)).header;
        header.setId((short) 0xBEEF);
        header.setAnswerCount((short) 2);
        header.setAuthorityCount((short) 3);
        header.setAdditionalCount((short) 0x0102);
        // Each setter writes two big-endian bytes at a fixed offset (id 0, answers 6, authority 8,
        // additional 10), while the flags and question count are left as they were.
        assertArrayEquals(bytes(0xBE, 0xEF, 0x81, 0x80, 0, 1, 0, 2, 0, 3, 1, 2), java.util.Arrays.copyOf(data, 12));

        // Offset 33 is where ANSWER's answer record starts, after the 12-byte header and the
        // 21-byte question. The writer lays out name 2, type 2, class 2, TTL 4, length 2 and
        // address 4, which is why bytes 33 to 49 are compared.
        DnsAnswerWriter answer = new DnsAnswerWriter(data, 33);
        answer.setName((short) 0xC00C);
        answer.setType((short) 1);
        answer.setClass((short) 1);
        answer.setTtl(0x01020304);
        answer.setDataLength((short) 4);
        answer.setAddress(0x7F000001);
        assertArrayEquals(bytes(0xC0, 0x0C, 0, 1, 0, 1, 1, 2, 3, 4, 0, 4, 127, 0, 0, 1),
                java.util.Arrays.copyOfRange(data, 33, 49));
    }
}
