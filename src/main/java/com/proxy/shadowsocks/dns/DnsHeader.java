/*
 * Reads the six 16-bit fields of the 12-byte DNS header and remembers where the header begins in
 * the backing array. The setters can then rewrite the id and counts in place at offsets 0, 6, 8
 * and 10. Parsing advances the buffer 12 bytes, leaving it at the first question.
 */
package com.proxy.shadowsocks.dns;

import com.proxy.shadowsocks.bytes.ByteWriter;

import java.nio.ByteBuffer;

public class DnsHeader {

    public short id;
    public DnsFlags flags;

    public short questionCount;
    public short answerCount;
    public short authorityCount;
    public short additionalCount;

    public byte[] data;
    public int offset;

    public DnsHeader(byte[] data, int offset) {
        this.offset = offset;
        this.data = data;
    }

    public static DnsHeader parse(ByteBuffer buffer) {
        // The start is taken before any read. arrayOffset plus position maps the buffer position
        // to an index in the backing array.
        DnsHeader header = new DnsHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
        header.id = buffer.getShort();
        header.flags = DnsFlags.parse(buffer.getShort());
        // Counts are kept as signed shorts, so values above 32767 read as negative unless masked.
        header.questionCount = buffer.getShort();
        header.answerCount = buffer.getShort();
        header.authorityCount = buffer.getShort();
        header.additionalCount = buffer.getShort();
        return header;
    }

    public void setId(short id) {
        ByteWriter.writeShort(data, offset + 0, id);
    }


    public void setAnswerCount(short answerCount) {
        ByteWriter.writeShort(data, offset + 6, answerCount);
    }

    public void setAuthorityCount(short authorityCount) {
        ByteWriter.writeShort(data, offset + 8, authorityCount);
    }

    public void setAdditionalCount(short additionalCount) {
        ByteWriter.writeShort(data, offset + 10, additionalCount);
    }
}
