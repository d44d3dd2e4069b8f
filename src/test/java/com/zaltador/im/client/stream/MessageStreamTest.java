/*
 * Writes a message frame and a live frame, both built by MessageTemp, into one buffer and reads
 * them back in order with MessageStream. The read-back type, heads and body must match what was
 * written. A frame whose last byte is changed must be refused, and an empty stream must end in
 * EOFException.
 */
package com.zaltador.im.client.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zaltador.im.client.exception.MessageException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/**
 * The IM framing: what Message writes, MessageStream reads back, one frame after another; a frame
 * with a bad terminator is refused, and a stream that ends is an EOF (the connection break).
 */
public class MessageStreamTest {
    /**
     * The byte array is the whole stream, so its end acts as the connection closing.
     */
    private static MessageStream stream(byte[] bytes) {
        return new MessageStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void framesReadBackInTurnAndABadEndIsRefused() throws Exception {
        Message sent = MessageTemp.sendMessage("dev-1", "{\"title\":\"é\"}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sent.toBytes());
        out.write(MessageTemp.liveMessage().toBytes());
        MessageStream in = stream(out.toByteArray());

        Message read = in.readMessage();
        assertEquals("M", read.getType());
        assertEquals("dev-1", read.getHead("TO"));
        // The MID head is generated when the message is built, and it must survive the round trip.
        assertEquals(sent.getHead("MID"), read.getHead("MID"));
        // The body is compared as raw UTF-8 bytes, so the two-byte é must come back intact.
        assertArrayEquals("{\"title\":\"é\"}".getBytes(StandardCharsets.UTF_8), read.getBody());
        Message live = in.readMessage();
        assertEquals("L", live.getType());
        // A live frame carries no body, and it reads back as null rather than an empty array.
        assertNull(live.getBody());

        byte[] bad = sent.toBytes();
        // The last byte of a frame is its terminator, and replacing it makes readMessage throw
        // MessageException.
        bad[bad.length - 1] = '+';
        assertThrows(MessageException.class, () -> stream(bad).readMessage());
        // With no bytes at all, the read ends in EOFException before any frame is parsed.
        assertThrows(EOFException.class, () -> stream(new byte[0]).readMessage());
    }
}
