/*
 * Exercises the contact-card calls of AudioJackReader against card, which answers each command
 * type the way a reader holding a card does. Tests steer it mid-run through slotStatus, atr, fault
 * and defaultRateOnly, which the responder reads while the reader runs. The commands the reader
 * sends pile up in the device's queue, and command takes the next one and checks its type. This
 * lets a test inspect commands after the call that sent them has returned.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.AudioJackReader.CARD_ABSENT;
import static com.obvario.audiojack.AudioJackReader.CARD_COLD_RESET;
import static com.obvario.audiojack.AudioJackReader.CARD_NEGOTIABLE;
import static com.obvario.audiojack.AudioJackReader.CARD_POWER_DOWN;
import static com.obvario.audiojack.AudioJackReader.CARD_PRESENT;
import static com.obvario.audiojack.AudioJackReader.CARD_SPECIFIC;
import static com.obvario.audiojack.AudioJackReader.CARD_UNKNOWN;
import static com.obvario.audiojack.AudioJackReader.CARD_WARM_RESET;
import static com.obvario.audiojack.AudioJackReader.PROTOCOL_DEFAULT;
import static com.obvario.audiojack.AudioJackReader.PROTOCOL_T0;
import static com.obvario.audiojack.AudioJackReader.PROTOCOL_T1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Contact cards over CCID: the stand-in answers each command as a reader with a card in it does. */
public class SmartCardTest extends ReaderHarness {

    /* T=0 and T=1 offered: TA1 96 (F 512, D 32), TC1 guard time 2, TC2 waiting integer 0x20, T=1 IFSC 0xFE, BWI 4, CWI 5 */
    static final byte[] ATR = atr(0x3B, 0xD2, 0x96, 0x02, 0xC0, 0x20, 0x31, 0xFE, 0x45, 0x41, 0x42);
    /* T=0 only, no interface bytes */
    static final byte[] ATR_T0 = bytes(0x3B, 0x02, 0x41, 0x42);
    /* Specific mode (TA2) with T=1 */
    static final byte[] ATR_SPECIFIC = atr(0x3B, 0x80, 0x90, 0x11, 0x01);

    /**
     * Goes into the status byte of slot-status and power-on replies. 0 and 1 read as a present
     * card and 2 as absent.
     */
    private final AtomicInteger slotStatus = new AtomicInteger(0);
    private final AtomicReference<byte[]> atr = new AtomicReference<>(ATR);
    /** The slot status and error of the replies to all but parameters, where set. */
    private volatile int[] fault;
    /** Whether the card refuses parameters other than the default rate. */
    private volatile boolean defaultRateOnly;

    /** An ATR with its TCK. */
    static byte[] atr(int... values) {
        // copyOf adds a zero byte for the TCK, then each byte after the first is XORed into it.
        // For ATR_SPECIFIC, 80^90^11^01 gives 0x00.
        byte[] atr = Arrays.copyOf(bytes(values), values.length + 1);
        for (int i = 1; i < values.length; i++) {
            atr[values.length] ^= atr[i];
        }
        return atr;
    }

    /** A CCID reply to this command: type, data length, the same slot and sequence, status, error, data. */
    static byte[][] reply(byte[] command, int type, int status, int error, byte[] data) {
        // The 10-byte header holds the type, then the data length as its low byte and next byte
        // followed by two zero bytes, then the command's bytes 5 and 6 echoed back, then status,
        // error and a zero.
        byte[] reply = Arrays.copyOf(bytes(type, data.length, data.length >> 8, 0, 0, command[5], command[6],
                status, error, 0), 10 + data.length);
        System.arraycopy(data, 0, reply, 10, data.length);
        return new byte[][] { reply };
    }

    /**
     * The reader with a card in it: the slot status, the ATR on a reset, parameters taken, an escape
     * answered with E5 and its data, an APDU with its data and 90 00.
     */
    private byte[][] card(byte[] command) {
        // Read once so that both checks below see the same fault if a test swaps it.
        int[] fault = this.fault;
        // The data starts after the 10-byte header.
        byte[] data = Arrays.copyOfRange(command, 10, command.length);
        switch (command[0] & 0xFF) {
        // 0xA3, sent for power-down and ahead of a cold reset, and 0xA5, the status request, both
        // get a slot-status reply without data.
        case 0xA3:
        case 0xA5:
            return (fault != null) ? reply(command, 0xB1, fault[0], fault[1], new byte[0])
                    : reply(command, 0xB1, slotStatus.get(), 0, new byte[0]);
        case 0xA2:
            return (fault != null) ? reply(command, 0xB0, fault[0], fault[1], new byte[0])
                    : reply(command, 0xB0, slotStatus.get(), 0, atr.get());
        // A parameters command gets its data back and ignores fault. With defaultRateOnly, any
        // first data byte other than 0x11 is refused with status 0x40 and error 0x0A.
        case 0xA1:
            return (defaultRateOnly && data[0] != 0x11) ? reply(command, 0xB2, 0x40, 0x0A, new byte[0])
                    : reply(command, 0xB2, 0, 0, data);
        case 0xAB:
            return (fault != null) ? reply(command, 0xB3, fault[0], fault[1], new byte[0])
                    : reply(command, 0xB3, 0, 0, ReaderCommandsTest.concat(bytes(0xE5), data));
        case 0xAF:
            return (fault != null) ? reply(command, 0xB0, fault[0], fault[1], new byte[0])
                    : reply(command, 0xB0, 0, 0, ReaderCommandsTest.concat(data, bytes(0x90, 0x00)));
        default:
            return NO_REPLY;
        }
    }

    /**
     * Waits up to five seconds for the next command and checks its first byte.
     */
    private byte[] command(int type) throws InterruptedException {
        byte[] command = device.nextCommand(5000);
        assertEquals(type, command[0] & 0xFF);
        return command;
    }

    @Test
    public void cardStateFollowsTheSlotStatus() throws Exception {
        start(this::card);
        // No reply has been seen yet, so the state is unknown.
        assertEquals(CARD_UNKNOWN, reader.getCardState(0));
        reader.updateCardState(0, 5000);
        command(0xA5);
        assertEquals(CARD_PRESENT, reader.getCardState(0));
        slotStatus.set(2);
        reader.updateCardState(0, 5000);
        assertEquals(CARD_ABSENT, reader.getCardState(0));
        slotStatus.set(1);
        reader.updateCardState(0, 5000);
        assertEquals(CARD_PRESENT, reader.getCardState(0));

        /* Replies that carry the removed-card error or a card's time-out still tell the slot status */
        fault = new int[] { 0x42, 0xFE };
        // A power-down whose reply carries the removed-card error does not throw, and the state
        // still follows the status byte.
        reader.power(0, CARD_POWER_DOWN, 5000);
        assertEquals(CARD_ABSENT, reader.getCardState(0));
        // Status 0x41 reads as present and 0x42 as absent, even with error 0xFE in the reply.
        fault = new int[] { 0x41, 0xFE };
        reader.updateCardState(0, 5000);
        assertEquals(CARD_PRESENT, reader.getCardState(0));
        fault = new int[] { 0x42, 0xFE };
        reader.updateCardState(0, 5000);
        assertEquals(CARD_ABSENT, reader.getCardState(0));
        reader.stop();

        start();
        // With no replies at all, the status request times out after 300 ms and the fresh reader's
        // state stays unknown.
        assertThrows(CommunicationTimeoutException.class, () -> reader.updateCardState(0, 300));
        assertEquals(CARD_UNKNOWN, reader.getCardState(0));
    }

    @Test
    public void powerResetsTheCardAndReadsItsAtr() throws Exception {
        start(this::card);
        // A cold reset sends 0xA3 then 0xA2, while a warm reset sends only 0xA2. The ATR is
        // returned and also kept for getAtr.
        assertArrayEquals(ATR, reader.power(0, CARD_COLD_RESET, 5000));
        command(0xA3);
        command(0xA2);
        assertArrayEquals(ATR, reader.getAtr(0));
        assertEquals(CARD_NEGOTIABLE, reader.getCardState(0));

        assertArrayEquals(ATR, reader.power(0, CARD_WARM_RESET, 5000));
        command(0xA2);

        /* Specific mode: the parameters for its protocol go out at once */
        atr.set(ATR_SPECIFIC);
        reader.power(0, CARD_WARM_RESET, 5000);
        command(0xA2);
        assertEquals(0x01, command(0xA1)[7]);
        assertEquals(CARD_SPECIFIC, reader.getCardState(0));
        assertEquals(PROTOCOL_T1, reader.getProtocol(0));

        slotStatus.set(2);
        reader.power(0, CARD_POWER_DOWN, 5000);
        command(0xA3);
        assertEquals(CARD_ABSENT, reader.getCardState(0));
    }

    @Test
    public void powerErrors() throws Exception {
        assertThrows(ReaderNotStartedException.class, () -> new AudioJackReader((AudioManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .power(0, CARD_COLD_RESET, 0));
        start(this::card);
        atr.set(new byte[0]);
        // An empty ATR counts as no answer, and 3C 00 is refused as unsupported.
        assertThrows(UnresponsiveCardException.class, () -> reader.power(0, CARD_WARM_RESET, 5000));
        atr.set(bytes(0x3C, 0x00));
        assertThrows(UnsupportedCardException.class, () -> reader.power(0, CARD_WARM_RESET, 5000));

        fault = new int[] { 0x42, 0xFE };
        assertThrows(RemovedCardException.class, () -> reader.power(0, CARD_COLD_RESET, 5000));
        assertEquals(CARD_ABSENT, reader.getCardState(0));
    }

    @Test
    public void setProtocolSendsTheCardsParameters() throws Exception {
        start(this::card);
        reader.power(0, CARD_COLD_RESET, 5000);
        // The ATR offers both protocols, and T=1 is chosen. The first two commands taken are the
        // cold reset's, so setProtocol itself sends only 0xA1.
        assertEquals(PROTOCOL_T1, reader.setProtocol(0, PROTOCOL_T0 | PROTOCOL_T1, 5000));
        command(0xA3);
        command(0xA2);
        byte[] command = command(0xA1);
        // Byte 1 is the data length: 7 bytes for T=1 and 5 for T=0.
        assertEquals(0x07, command[1]);
        /* T=1: the card's F and D, direct convention and LRC, guard time, BWI and CWI, IFSC */
        assertArrayEquals(bytes(0x01, 0, 0, 0x96, 0x10, 0x02, 0x45, 0x00, 0xFE, 0x00),
                Arrays.copyOfRange(command, 7, 17));
        assertEquals(CARD_SPECIFIC, reader.getCardState(0));
        assertEquals(PROTOCOL_T1, reader.getProtocol(0));

        /* T=0 with the default F and D, and the card's waiting integer */
        reader.power(0, CARD_WARM_RESET, 5000);
        command(0xA2);
        assertEquals(PROTOCOL_T0, reader.setProtocol(0, PROTOCOL_T0 | PROTOCOL_DEFAULT, 5000));
        command = command(0xA1);
        assertEquals(0x05, command[1]);
        // The default rate 0x11 replaces TA1, while guard time 2 and the waiting integer 0x20
        // still come from the ATR.
        assertArrayEquals(bytes(0x00, 0, 0, 0x11, 0x00, 0x02, 0x20, 0x00), Arrays.copyOfRange(command, 7, 15));
        assertEquals(PROTOCOL_T0, reader.getProtocol(0));
    }

    @Test
    public void setProtocolRetriesWithDefaultsAndRefusesWhatCannotBeDone() throws Exception {
        defaultRateOnly = true;
        start(this::card);
        reader.power(0, CARD_WARM_RESET, 5000);
        command(0xA2);
        assertEquals(PROTOCOL_T1, reader.setProtocol(0, PROTOCOL_T1, 5000));
        // Byte 10 is the first parameter byte, and TA1's 0x96 is refused first.
        assertEquals((byte) 0x96, command(0xA1)[10]);
        // After the refusal the reader sends a cold reset (0xA3 and 0xA2) and retries with 0x11,
        // which is accepted.
        command(0xA3);
        command(0xA2);
        assertEquals(0x11, command(0xA1)[10]);
        assertEquals(CARD_SPECIFIC, reader.getCardState(0));

        atr.set(ATR_T0);
        reader.power(0, CARD_WARM_RESET, 5000);
        // An ATR offering only T=0 cannot satisfy a T=1 request, and once the card is powered down
        // no protocol can be set.
        assertThrows(ProtocolMismatchException.class, () -> reader.setProtocol(0, PROTOCOL_T1, 5000));
        reader.power(0, CARD_POWER_DOWN, 5000);
        assertThrows(InvalidDeviceStateException.class, () -> reader.setProtocol(0, PROTOCOL_T0, 5000));
    }

    @Test
    public void transmitSendsTheApduInAnXfrBlock() throws Exception {
        start(this::card);
        byte[] apdu = bytes(0x00, 0xA4, 0x04, 0x00);
        // No card has been powered yet, so transmit is refused before anything is sent.
        assertThrows(InvalidDeviceStateException.class, () -> reader.transmit(0, apdu, 5000));

        atr.set(ATR_SPECIFIC);
        reader.power(0, CARD_WARM_RESET, 5000);
        assertArrayEquals(bytes(0x00, 0xA4, 0x04, 0x00, 0x90, 0x00), reader.transmit(0, apdu, 5000));
        // The reset's 0xA2 and the parameters' 0xA1 are still queued ahead of the 0xAF that
        // carries the APDU from byte 10.
        command(0xA2);
        command(0xA1);
        assertArrayEquals(apdu, Arrays.copyOfRange(command(0xAF), 10, 14));

        // Each failing status and error pair maps to its own exception. 0x40 with 0x05 gives a
        // communication error, 0x41 with 0xFE a card time-out, and 0x42 with 0xFE a removed card,
        // which also marks the slot absent.
        fault = new int[] { 0x40, 0x05 };
        assertThrows(CommunicationErrorException.class, () -> reader.transmit(0, apdu, 5000));
        fault = new int[] { 0x41, 0xFE };
        assertThrows(CardTimeoutException.class, () -> reader.transmit(0, apdu, 5000));
        fault = new int[] { 0x42, 0xFE };
        assertThrows(RemovedCardException.class, () -> reader.transmit(0, apdu, 5000));
        assertEquals(CARD_ABSENT, reader.getCardState(0));
    }

    @Test
    public void controlSendsEscapesAndDataBlocks() throws Exception {
        start(this::card);
        // Unlike transmit, control needs no powered card here. The escape goes out as 0xAB and the
        // data block as 0xAF.
        assertArrayEquals(bytes(0xE5, 0x01, 0x02),
                reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, bytes(0x01, 0x02), 5000));
        assertArrayEquals(bytes(0x01, 0x02, 0x90, 0x00),
                reader.control(0, AudioJackReader.IOCTL_CCID_XFR_BLOCK, bytes(0x01, 0x02), 5000));
        assertThrows(IllegalArgumentException.class, () -> reader.control(0, 0x42, bytes(0x01), 5000));
        fault = new int[] { 0x42, 0xFE };
        assertThrows(RemovedCardException.class,
                () -> reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, bytes(0x01, 0x02), 5000));
        fault = new int[] { 0x41, 0xFE };
        assertThrows(CardTimeoutException.class,
                () -> reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, bytes(0x01, 0x02), 5000));
    }
}
