/*
 * Writes the fields of one DNS answer record in place into a caller-owned array, at fixed offsets
 * from the record start. The name is a 16-bit value such as a compression pointer, and the address
 * is 4 bytes, so the record spans 16 bytes.
 */
package com.proxy.shadowsocks.dns;

import com.proxy.shadowsocks.bytes.ByteWriter;

public class DnsAnswerWriter {
    byte[] bytes;
    int offset;

    public DnsAnswerWriter(byte[] data, int offset) {
        this.bytes = data;
        this.offset = offset;
    }

    public void setTtl(int ttl) {
        ByteWriter.writeInt(bytes, offset + 6, ttl);
    }

    public void setName(short name) {
        ByteWriter.writeShort(bytes, offset + 0, name);
    }

    public void setAddress(int address) {
        ByteWriter.writeInt(bytes, offset + 12, address);
    }

    public void setType(short type) {
        ByteWriter.writeShort(bytes, offset + 2, type);
    }

    public void setClass(short clazz) {
        ByteWriter.writeShort(bytes, offset + 4, clazz);
    }

    public void setDataLength(short length) {
        ByteWriter.writeShort(bytes, offset + 10, length);
    }
}
