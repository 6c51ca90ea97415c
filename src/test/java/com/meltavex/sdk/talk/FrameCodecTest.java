package com.meltavex.sdk.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import client.net.Protocol.Packet;

import com.google.protobuf.ByteString;
import com.meltavex.sdk.talk.messagecenter.SocketByteBuffer;
import com.meltavex.sdk.talk.messagecenter.Utils;
import com.meltavex.sdk.talk.utils.ProtobufUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class FrameCodecTest {

    /** Frame codec: wrap writes "IM", a little-endian length (low byte above 127, above 0x7FFF too) and the data; readLength reads it back. */
    @Test
    public void wrapWritesMagicWordAndLength() {
        for (int size : new int[] {5, 200, 300}) {
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) 7);
            byte[] frame = ProtobufUtils.wrap(data);
            assertEquals(size + 4, frame.length);
            assertArrayEquals(new byte[] {'I', 'M', (byte) size, (byte) (size >> 8)}, Arrays.copyOf(frame, 4));
            assertEquals(size, ProtobufUtils.readLength(frame, 2));
            assertArrayEquals(data, Arrays.copyOfRange(frame, 4, frame.length));
        }
        byte[] big = ProtobufUtils.wrap(new byte[40000]);
        assertEquals(40004, big.length);
        assertArrayEquals(new byte[] {'I', 'M', (byte) 40000, (byte) (40000 >> 8)}, Arrays.copyOf(big, 4));
        assertEquals(0, ProtobufUtils.readLength(new byte[] {5}, 0));
        assertFalse(ProtobufUtils.writeLength(new byte[3], 2, (short) 5));
    }

    /**
     * Frame codec: SocketByteBuffer skips junk before the magic word, waits for a frame split across
     * inserts, and drops a frame with a length of 0x8000 or more or a body that is no Packet.
     */
    @Test
    public void bufferReassemblesFramesAfterJunk() throws Exception {
        final SocketByteBuffer buffer = new SocketByteBuffer();
        final BlockingQueue<String> read = new LinkedBlockingQueue<String>();
        final Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) { // as SocketConnection.onBeginConnection reads
                        buffer.readMagicWord();
                        int length = buffer.readDataSize();
                        Packet packet = length == 0 ? null : buffer.readProtocol(length);
                        if (packet != null) {
                            read.add(packet.getContent().toStringUtf8());
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        reader.start();
        byte[] one = frame("one");
        insertWhen(reader, buffer, () -> true, join("zI".getBytes(), Arrays.copyOf(one, 3)));
        insertWhen(reader, buffer, () -> buffer.CURRENT_LEN == 1, Arrays.copyOfRange(one, 3, one.length - 1));
        insertWhen(reader, buffer, () -> buffer.TRIGGER_LEN == one.length - 4, Arrays.copyOfRange(one, one.length - 1, one.length));
        assertEquals("one", read.poll(5, TimeUnit.SECONDS));

        byte[] badLength = {'x', 'I', 'M', 0, (byte) 0x80, 'y'};
        byte[] badBody = ProtobufUtils.wrap(new byte[] {(byte) 0xFF, 1});
        insertWhen(reader, buffer, () -> buffer.TRIGGER_LEN == 2, join(badLength, badBody, frame("two")));
        assertEquals("two", read.poll(5, TimeUnit.SECONDS));
        assertNull(read.poll(300, TimeUnit.MILLISECONDS));
        reader.interrupt();
    }

    /**
     * Frame codec: a reader woken before its stage's bytes are all queued (as by a feeder that saw
     * an older threshold) waits on, for the magic word, the length and the body alike.
     */
    @Test
    public void readerWokenEarlyWaitsForItsBytes() throws Exception {
        final SocketByteBuffer buffer = new SocketByteBuffer();
        final BlockingQueue<Object> read = new LinkedBlockingQueue<Object>();
        final Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    buffer.readMagicWord();
                    read.add(buffer.readProtocol(buffer.readDataSize()).getContent().toStringUtf8());
                } catch (Throwable t) {
                    read.add(t);
                }
            }
        };
        reader.start();
        byte[] one = frame("one");
        // 'I'; then 'M' and the length's first byte; then its second byte and all but the body's last
        int[] ends = {0, 1, 3, one.length - 1};
        for (int i = 1; i < ends.length; i++) {
            buffer.insertByte(Arrays.copyOfRange(one, ends[i - 1], ends[i]));
            final int left = i == 3 ? one.length - 5 : 1; // what the waiting stage holds of its bytes
            awaitWait(reader, () -> buffer.CURRENT_LEN == left);
            synchronized (buffer.TRIGGER_LOCK) {
                buffer.TRIGGER_LOCK.notifyAll();
            }
            Thread.sleep(100);
        }
        insertWhen(reader, buffer, () -> true, Arrays.copyOfRange(one, one.length - 1, one.length));
        assertEquals("one", read.poll(5, TimeUnit.SECONDS));
    }

    /** XML packets: a self-closing first element without attributes is named without its '/'. */
    @Test
    public void xmlTagOfSelfClosingElement() {
        assertEquals("notify", Utils.getTagFromXMLStr("<?xml version=\"1.0\"?><notify/>"));
    }

    private static byte[] frame(String text) {
        return ProtobufUtils.wrap(Packet.newBuilder().setContent(ByteString.copyFromUtf8(text)).build().toByteArray());
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Inserts once the reader waits in the stage the condition names (an earlier insert would race its wait). */
    private static void insertWhen(Thread reader, SocketByteBuffer buffer, BooleanSupplier stage, byte[] bytes)
            throws InterruptedException {
        awaitWait(reader, stage);
        buffer.insertByte(bytes);
    }

    private static void awaitWait(Thread reader, BooleanSupplier stage) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!(stage.getAsBoolean() && reader.getState() == Thread.State.WAITING)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the reader never waited");
            }
            Thread.sleep(5);
        }
    }
}
