/*
 * Parses one resource record: name, type, class, a 32-bit TTL, then rdLength bytes copied into
 * rdata. start and length cover the whole record, including its name.
 */
package com.proxy.shadowsocks.dns;

import java.nio.ByteBuffer;

public class DnsRecord {

    public String name;
    public short type;
    public short clazz;
    public int ttl;

    public short rdLength;
    public byte[] rdata;

    private int start;
    private int length;

    public static DnsRecord parse(ByteBuffer buffer) {
        DnsRecord record = new DnsRecord();

        record.start = buffer.arrayOffset() + buffer.position();
        record.name = DnsMessage.readName(buffer, buffer.arrayOffset());
        record.type = buffer.getShort();
        record.clazz = buffer.getShort();

        record.ttl = buffer.getInt();
        record.rdLength = buffer.getShort();
        // rdLength is masked to unsigned so that lengths above 32767 do not give a negative size.
        // If fewer bytes remain, get throws BufferUnderflowException.
        record.rdata = new byte[record.rdLength & 0x0000FFFF];
        buffer.get(record.rdata);

        record.length = buffer.arrayOffset() + buffer.position() - record.start;

        return record;
    }
}
