/*
 * Parses one question entry (name, type and class) and records its absolute start and byte length
 * in the backing array, so the entry can be located later.
 */
package com.proxy.shadowsocks.dns;

import java.nio.ByteBuffer;

public class DnsQuestion {

    public String name;
    public short type;
    public short clazz;
    
    private int start;
    private int length;

    public static DnsQuestion parse(ByteBuffer buffer) {
        DnsQuestion question = new DnsQuestion();
        question.start = buffer.arrayOffset() + buffer.position();
        // Pointers are resolved from arrayOffset, so the message must begin at position 0 of this
        // buffer.
        question.name = DnsMessage.readName(buffer, buffer.arrayOffset());
        question.type = buffer.getShort();
        question.clazz = buffer.getShort();
        question.length = buffer.arrayOffset() + buffer.position() - question.start;
        return question;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }
}
