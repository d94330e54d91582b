/*
 * Tests ProtocolParams' ATR reading and CcidMessenger's checks on replies. read runs one fixed
 * reader profile against an ATR, and messenger builds a reader whose sendCommand records each
 * command and answers it on background threads. The reply cases cover a wrong message type, slot
 * or sequence, a short message, a refused request, a timeout, a time extension and the wrap of the
 * sequence number.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.ReaderHarness.bytes;
import static com.obvario.audiojack.SmartCardTest.ATR;
import static com.obvario.audiojack.SmartCardTest.ATR_SPECIFIC;
import static com.obvario.audiojack.SmartCardTest.ATR_T0;
import static com.obvario.audiojack.SmartCardTest.atr;
import static com.obvario.audiojack.SmartCardTest.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.device.ReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Robolectric supplies the AudioManager that the AudioJackReader constructor takes.
 */
@RunWith(RobolectricTestRunner.class)
public class CcidRulesTest {

    /**
     * The reader profile: protocols 3, a fixed 4800 kHz clock, a default rate of 4800000 / 372 =
     * 12903 bps, a highest rate of 300000 bps and IFSD 0xFE. A count of 1 asks for the card's own
     * rate, 0 for the default.
     */
    private static ProtocolParams read(byte[] atr, int count) throws UnsupportedCardException {
        ProtocolParams params = new ProtocolParams(new CardStateMachine(3, AudioJackReader.CARD_UNKNOWN,
                4800, 4800, 12903, 300000, 0xFE));
        params.getSlotState().setCount(count);
        params.setAtr(atr);
        params.apply();
        return params;
    }

    /**
     * Packs the F and D indices back into the TA1 layout, F in the high nibble, so 0x11 is F 372
     * with D 1.
     */
    private static int rate(ProtocolParams params) {
        return (params.getRateParams().getClockRateConversion() << 4) | params.getRateParams().getBaudRateAdjustment();
    }

    @Test
    public void protocolParamsReadEachAtrFieldOrItsDefault() throws Exception {
        ProtocolParams params = read(ATR, 1);
        // TA1 0x96 is kept: F index 9 gives 512 and D index 6 gives 32, so 4800 × 1000 × 32 / 512
        // = 300000 bps, just within the highest rate.
        assertEquals(0x96, rate(params));
        // The same ATR with count 0 gets the default indices.
        assertEquals(0x11, rate(read(ATR, 0)));
        assertEquals(2, params.getGuardTime());
        assertEquals(0x20, params.getT0Params().getWaitingInteger());
        assertEquals(0xFE, params.getT1Params().getInformationFieldSize());
        assertEquals(4, params.getT1Params().getBlockWaitingInteger());
        assertEquals(5, params.getT1Params().getCharWaitingInteger());
        assertEquals(0, params.getT1Params().getChecksumType());
        assertEquals(AudioJackReader.PROTOCOL_T0 | AudioJackReader.PROTOCOL_T1, params.getSupportedProtocols());
        // No TA2, so the card is negotiable and no protocol is active yet.
        assertEquals(AudioJackReader.PROTOCOL_UNDEFINED, params.getActiveProtocol());

        // Every value matches the defaults that apply sets before it reads the interface bytes.
        params = read(ATR_T0, 1);
        assertEquals(0x11, rate(params));
        assertEquals(0, params.getGuardTime());
        assertEquals(10, params.getT0Params().getWaitingInteger());
        assertEquals(32, params.getT1Params().getInformationFieldSize());
        assertEquals(4, params.getT1Params().getBlockWaitingInteger());
        assertEquals(13, params.getT1Params().getCharWaitingInteger());
        assertEquals(AudioJackReader.PROTOCOL_T0, params.getSupportedProtocols());

        /* D 64 at 4.8 MHz passes the reader's highest data rate; T=1 with a CRC */
        params = read(atr(0x3B, 0x90, 0x97, 0x81, 0x41, 0x01), 1);
        // TA1 0x97 gives F 512 and D 64, so 4800 × 1000 × 64 / 512 = 600000 bps, above 300000, and
        // the rate falls back to 0x11; TD1 0x81 and TD2 0x41 name T=1 and bring TC3 0x01, the
        // checksum bit.
        assertEquals(0x11, rate(params));
        assertEquals(1, params.getT1Params().getChecksumType());
        assertEquals(AudioJackReader.PROTOCOL_T1, params.getSupportedProtocols());

        // TA2 puts the card in specific mode with T=1, active even with count 0.
        params = read(ATR_SPECIFIC, 0);
        assertEquals(AudioJackReader.PROTOCOL_T1, params.getActiveProtocol());
        params.reset();
        assertNull(params.getAtr());
        assertEquals(AudioJackReader.PROTOCOL_UNDEFINED, params.getActiveProtocol());
    }

    @Test
    public void protocolParamsRefuseAtrsThatCannotBeRead() throws Exception {
        // TS 0x3F sets the inverse convention; T0 0x00 announces no more bytes and no TCK, so the
        // two bytes are enough.
        assertTrue(read(bytes(0x3F, 0x00), 0).isInverseConvention());
        byte[] badTck = ATR.clone();
        // Flipping one bit of the last byte makes the XOR from T0 to TCK non-zero.
        badTck[badTck.length - 1] ^= 1;
        assertThrows(UnsupportedCardException.class, () -> read(badTck, 0));
        // 0x3A is neither TS value.
        assertThrows(UnsupportedCardException.class, () -> read(bytes(0x3A, 0x00), 0));
        // Cut to seven bytes, a read past the end reports the ATR as truncated.
        assertThrows(UnsupportedCardException.class, () -> read(Arrays.copyOf(ATR, 7), 0));
        // T0 0x02 announces two historical bytes, but only one follows.
        assertThrows(UnsupportedCardException.class, () -> read(bytes(0x3B, 0x02, 0x41), 0));
        // TD1 0x10 brings TA2 0x0E, a specific mode for T=14, which maps to no protocol bit.
        assertThrows(UnsupportedCardException.class, () -> read(atr(0x3B, 0x80, 0x10, 0x0E), 0));
    }

    /** A reader whose device answers each CCID command at once with what the function gives. */
    private static CcidMessenger messenger(List<byte[]> sent, Function<byte[], byte[][]> answer) {
        // The one-element array lets the reader's override reach the messenger that is created
        // after the reader.
        Object lock = new Object();
        CcidMessenger[] messenger = new CcidMessenger[1];
        AudioJackReader reader = new AudioJackReader((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)) {
            @Override
            public boolean sendCommand(byte[] command) {
                sent.add(command);
                byte[][] replies = answer.apply(command);
                // A null answer makes sendCommand return false, the refused-request case.
                if (replies == null) {
                    return false;
                }
                for (int i = 0; i < replies.length; i++) {
                    byte[] reply = replies[i];
                    // Each reply runs on its own thread, delayed 50 ms per position, so several
                    // replies arrive in order.
                    long delay = 50L * i;
                    new Thread(() -> {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Framed as the device sends it, then handed to the messenger as a
                        // received response.
                        messenger[0].onResponseReceived(ReaderDevice.frame(reply));
                    }).start();
                }
                return true;
            }
        };
        messenger[0] = new CcidMessenger(reader, lock);
        return messenger[0];
    }

    @Test
    public void ccidMessengerChecksEachReply() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        // A 0xB0 reply to the slot-status command has the wrong message type.
        assertThrows(CommunicationErrorException.class, () -> messenger(sent,
                c -> reply(c, 0xB0, 0, 0, new byte[0])).getSlotStatus(0, 1000));
        // A 0xB1 reply for slot 1 (byte 5 of the CCID header) when slot 0 was asked.
        assertThrows(CommunicationErrorException.class, () -> messenger(sent,
                c -> reply(bytes(0, 0, 0, 0, 0, 1, c[6]), 0xB1, 0, 0, new byte[0])).getSlotStatus(0, 1000));
        // The right slot, but a sequence number (byte 6) one past the command's.
        assertThrows(CommunicationErrorException.class, () -> messenger(sent,
                c -> reply(bytes(0, 0, 0, 0, 0, 0, c[6] + 1), 0xB1, 0, 0, new byte[0])).getSlotStatus(0, 1000));
        // Only seven bytes, shorter than the ten-byte CCID header.
        assertThrows(CommunicationErrorException.class, () -> messenger(sent,
                c -> new byte[][] { bytes(0xB1, 0, 0, 0, 0, 0, c[6]) }).getSlotStatus(0, 1000));
        // sendCommand returns false, which the messenger reports as a full queue.
        assertThrows(RequestQueueFullException.class, () -> messenger(sent, c -> null).getSlotStatus(0, 1000));
        // No reply at all within the 100 ms limit.
        assertThrows(CommunicationTimeoutException.class, () -> messenger(sent,
                c -> new byte[0][]).getSlotStatus(0, 100));

        /* An interim reply (time extension) is followed by the answer */
        CcidMessenger messenger = messenger(sent, c -> new byte[][] {
                reply(c, 0xB0, 0x80, 0x01, new byte[0])[0], reply(c, 0xB0, 0, 0, bytes(0x90, 0x00))[0] });
        // The first reply, with status 0x80 and value 1, is a time extension; the second, 50 ms
        // later, carries the data 0x90 0x00 that transceiveData returns.
        assertArrayEquals(bytes(0x90, 0x00), messenger.transceiveData(0, bytes(0x00, 0xB0, 0x00, 0x00), 1000));

        /* The sequence runs 0 to 0xFF, then starts again at 0 */
        sent.clear();
        // Every reply echoes the command and carries 1, which getSlotStatus returns.
        messenger = messenger(sent, c -> reply(c, 0xB1, 1, 0, new byte[0]));
        for (int i = 0; i < 257; i++) {
            assertEquals(1, messenger.getSlotStatus(0, 1000));
        }
        // The 256th command carries 0xFF and the 257th wraps to 0, so a new messenger starts
        // counting at 0.
        assertEquals((byte) 0xFF, sent.get(255)[6]);
        assertEquals(0, sent.get(256)[6]);
    }
}
