/*
 * Feeds built sample streams to BitStreamDecoder and byte streams to FrameParser and checks what
 * each accepts. decode composes one character sample by sample and feed keeps what the decoder
 * yields; the frame test moves Robolectric's clock with ShadowSystemClock to probe the parser's
 * gap limit without waiting.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.ReaderHarness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DecodingRulesTest {

    /** Decodes one byte sent with these parity and stop bits, lead-in and bit period. */
    private static Integer decode(int value, int parity, int stop, int leadIn) {
        // The stream is 8 low samples, then the lead-in high, then 16 samples per bit (data low
        // bit first, then parity, then stop), then 16 at the last level.
        BitStreamDecoder decoder = new BitStreamDecoder();
        Integer result = feed(decoder, null, 0, 8);
        result = feed(decoder, result, 1, leadIn);
        int level = 0;
        for (int i = 0; i < 10; i++) {
            int bit = (i < 8) ? (value >> i) & 1 : (i == 8) ? parity : stop;
            /* A bit equal to the level before needs a short excursion */
            result = feed(decoder, result, level, 8);
            // A bit that differs from the level keeps it for all 16 samples, while an equal bit
            // flips for the second 8. For 0xA5, bit 0 is 1 against level 0, so it gives 16 low
            // samples.
            result = feed(decoder, result, (bit == level) ? 1 - level : level, 8);
            level = bit;
        }
        return feed(decoder, result, level, 16);
    }

    /**
     * Keeps the last non-null value, so an early decode survives the null results of later
     * samples.
     */
    private static Integer feed(BitStreamDecoder decoder, Integer result, int level, int samples) {
        for (int i = 0; i < samples; i++) {
            Integer decoded = decoder.decodeBit(level);
            if (decoded != null) {
                result = decoded;
            }
        }
        return result;
    }

    @Test
    public void bitStreamDecoderChecksParityStopBitAndLeadIn() {
        // 0xA5 has four one bits and 0x23 has three, so the accepted parity makes the count even.
        assertEquals(0xA5, (int) decode(0xA5, 0, 1, 16));
        assertEquals(0x23, (int) decode(0x23, 1, 1, 16));
        assertNull(decode(0xA5, 1, 1, 16));
        assertNull(decode(0xA5, 0, 0, 16));
        assertNull(decode(0xA5, 0, 1, 10));
        assertNull(decode(0xA5, 0, 1, 30));
    }

    /**
     * Returns only the answer to the final byte.
     */
    private static byte[] feed(FrameParser parser, byte[] bytes) {
        byte[] frame = null;
        for (byte b : bytes) {
            frame = parser.feed(b & 0xFF);
        }
        return frame;
    }

    @Test
    public void frameParserChecksTheLengthAndTheGap() {
        byte[] frame = bytes(0x23, 0x00, 0x05, 0x80, 0x5A, 0x03, 0x7C, 0xD6);
        FrameParser parser = new FrameParser();
        // The leading 0x00 is skipped. Length 5 counts the three payload bytes and the two closing
        // bytes.
        assertNull(feed(parser, bytes(0x00, 0x23, 0x00, 0x05, 0x80)));
        assertArrayEquals(frame, feed(parser, bytes(0x5A, 0x03, 0x7C, 0xD6)));

        /* A length below 3 or above 302 is refused, and the parser looks for the next '#' */
        assertNull(feed(parser, bytes(0x23, 0x00, 0x02, 0x23, 0x01, 0x2F, 0x80, 0x5A, 0x03, 0x7C, 0xD6)));
        // The same frame is accepted right after, so the parser recovers at once from the
        // refusals.
        assertArrayEquals(frame, feed(parser, frame));
        // Length 0x012E is 302, so the frame is 3 + 302 = 305 bytes in all.
        byte[] longest = new byte[305];
        longest[0] = 0x23;
        longest[1] = 0x01;
        longest[2] = 0x2E;
        assertArrayEquals(longest, feed(parser, longest));

        /* A gap of 500 ms drops a partial frame */
        feed(parser, bytes(0x23, 0x00, 0x05, 0x80));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertNull(feed(parser, bytes(0x5A, 0x03, 0x7C, 0xD6)));
        feed(parser, bytes(0x23, 0x00, 0x05, 0x80));
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertArrayEquals(frame, feed(parser, bytes(0x5A, 0x03, 0x7C, 0xD6)));
    }
}
