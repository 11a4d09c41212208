/*
 * Round-trips OutboundMessage bodies through InboundMessage. The first test writes each field kind
 * once, with boundary numbers, nulls and non-ASCII text, then reads them back in the same order
 * until the body runs out. The second test places a body after a header in a larger array and
 * reads it from the given offset. The third test gives truncated bodies and an oversized length,
 * and expects them to be refused.
 */
package com.tellelor.game.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * OutboundMessage bodies read back by InboundMessage.
 */
class MessageTest {

    @Test
    void everyFieldTypeReadsBackInOrder() throws Exception {
        String longAscii = "x".repeat(1000);
        // At 200, the length does not fit in a signed byte, so reading it back shows that the
        // length byte is taken as unsigned.
        String ascii200 = "a".repeat(200);
        // 0x80 and 0xFF are -128 and -1 as Java bytes, so sign handling shows in the comparison.
        byte[] bytes = {0, 1, (byte) 0x80, (byte) 0xFF, 127};

        OutboundMessage om = new OutboundMessage("TEST");
        om.writeByte((byte) -5);
        // 258 is 0x0102, with both bytes nonzero, so reading the two bytes in the wrong order
        // would give 513 instead.
        om.writeShort((short) 258);
        om.writeShort((short) -2);
        om.writeInt(Integer.MIN_VALUE);
        om.writeInt(0x12345678);
        om.writeLong(Long.MAX_VALUE);
        om.writeLong(-1L);
        om.writeAscii("ACTIVATE");
        om.writeAscii(ascii200);
        // A null comes back as an empty string, both here and for writeString below.
        om.writeAscii(null);
        om.writeString("Đăng nhập");
        om.writeString(null);
        om.write(bytes);
        om.writeLongAscii(longAscii);
        om.writeStringArray(new String[] {"một", "", "two"});

        // Built straight from the outgoing message, so there is no frame or header to skip.
        InboundMessage im = new InboundMessage(om);
        assertEquals("TEST", im.getCommandCode());
        assertEquals(-5, im.readByte());
        assertEquals(258, im.readShort());
        assertEquals(-2, im.readShort());
        assertEquals(Integer.MIN_VALUE, im.readInt());
        assertEquals(0x12345678, im.readInt());
        assertEquals(Long.MAX_VALUE, im.readLong());
        assertEquals(-1L, im.readLong());
        assertEquals("ACTIVATE", im.readAscii());
        assertEquals(ascii200, im.readAscii());
        assertEquals("", im.readAscii());
        assertEquals("Đăng nhập", im.readString());
        assertEquals("", im.readString());
        assertArrayEquals(bytes, im.readBytes());
        assertEquals(longAscii, im.readLongAscii());
        assertArrayEquals(new String[] {"một", "", "two"}, im.readArrayString());
        assertEquals(0, im.available());
        // Reading past the end throws instead of returning a default value.
        assertThrows(EOFException.class, im::readByte);
    }

    @Test
    void bodyIsReadFromTheOffsetAfterTheHeader() throws Exception {
        OutboundMessage om = new OutboundMessage("PING");
        om.writeInt(7);
        om.writeAscii("ok");
        byte[] body = om.getData();

        // a string-coded header: minus the code length, then the code
        byte[] frame = new byte[5 + body.length];
        frame[0] = -4;
        System.arraycopy("PING".getBytes("US-ASCII"), 0, frame, 1, 4);
        System.arraycopy(body, 0, frame, 5, body.length);

        // Offset 5 skips the length byte and the four code bytes, and available() shows that
        // reading runs from there to the end of the array.
        InboundMessage im = new InboundMessage("PING", frame, 5);
        assertEquals(body.length, im.available());
        assertEquals(7, im.readInt());
        assertEquals("ok", im.readAscii());
    }

    @Test
    void shortOrOversizedBodiesAreRefused() throws Exception {
        // Three bytes cannot supply the eight that a long needs.
        assertThrows(EOFException.class, () -> new InboundMessage("X", new byte[] {1, 2, 3}, 0).readLong());
        // the length byte promises 10 characters, only 2 follow
        assertThrows(EOFException.class, () -> new InboundMessage("X", new byte[] {10, 'a', 'b'}, 0).readAscii());
        assertThrows(EOFException.class, () -> new InboundMessage("X", new byte[] {0, 4, 1}, 0).readBytes());

        OutboundMessage om = new OutboundMessage("X");
        // When read as a long string's length, this gives 1,048,577, one past 2^20, which is
        // refused as too long before any characters are looked for.
        om.writeInt((1 << 20) + 1);
        IOException e = assertThrows(IOException.class, () -> new InboundMessage(om).readLongAscii());
        assertEquals("Content too long", e.getMessage());
    }
}
