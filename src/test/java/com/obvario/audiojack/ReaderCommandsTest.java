/*
 * Runs a started AudioJackReader against the device from ReaderHarness. Each test checks that a
 * call puts the expected command bytes on the line and that replies reach the matching listener.
 * Listeners run off the test thread, so each one pushes into a blocking queue that the test drains
 * with a five-second wait. Responders passed to start decide what the device answers, and concat
 * also serves DukptReceiverTest.
 */
package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.device.ReaderDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReaderCommandsTest extends ReaderHarness {

    @Test
    public void linkCarriesFramesBothWaysUntilStopped() throws Exception {
        start();
        BlockingQueue<byte[]> raw = new LinkedBlockingQueue<>();
        reader.setOnRawDataAvailableListener((r, frame) -> raw.add(frame));

        // A started reader accepts sleep, and the device hears its single command byte 0x63.
        assertTrue(reader.sleep());
        assertArrayEquals(bytes(0x63), device.nextCommand(5000));

        device.send(bytes(0x80, 0x5A, 0x03));
        byte[] frame;
        // Other raw frames may come first, so frames are skipped until the one carrying this
        // payload arrives. A null from a timed-out poll ends the loop and fails the assertion
        // below.
        do {
            frame = next(raw);
        } while (frame != null && !Arrays.equals(frame, ReaderDevice.frame(bytes(0x80, 0x5A, 0x03))));
        assertArrayEquals(bytes(0x23, 0x00, 0x05, 0x80, 0x5A, 0x03, 0x7C, 0xD6), frame);

        reader.stop();
        assertFalse(reader.sleep());
    }

    @Test
    public void resetSendsTheCarrierDropsQueuedCommandsAndCallsItsListener() throws Exception {
        start();
        CountDownLatch done = new CountDownLatch(1);

        /* A long command, still going out when the reset begins */
        assertTrue(reader.sendCommand(new byte[100]));
        reader.reset(r -> done.countDown());

        // The latch opens only from the reset listener, which must run within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(device.carrierHeard());
        // Nothing is heard within 500 ms after the reset, so the partly sent command is neither
        // resumed nor sent again.
        assertNull(device.nextCommand(500));
    }

    @Test
    public void noCommandGoesOutWhileMuted() throws Exception {
        start();
        reader.setMute(true);
        Thread.sleep(50);
        // sleep is still accepted while muted, yet nothing reaches the device for a second.
        assertTrue(reader.sleep());
        assertNull(device.nextCommand(1000));

        reader.setMute(false);
        assertTrue(reader.getStatus());
        // The next command heard is the status request, so the sleep queued while muted never goes
        // out.
        assertArrayEquals(bytes(0x6E), device.nextCommand(5000));
    }

    @Test
    public void commandsAndRepliesReachTheirListeners() throws Exception {
        start(command -> {
            switch (command[0]) {
            case 0x6F:
                // The reply pads the version with a trailing space, and the listener receives
                // "FW-1.02" without it.
                return new byte[][] { concat(bytes(0x81), "FW-1.02 ".getBytes(StandardCharsets.US_ASCII)) };
            case 0x6E:
                // The status payload is read back as battery level 0x5A and sleep timeout 3.
                return new byte[][] { bytes(0x80, 0x5A, 0x03) };
            case 0x6C:
                // 0x82 0x00 is reported as ERROR_SUCCESS, and the unprompted 0x82 0xF7 below as
                // ERROR_VERIFICATION_FAILED.
                return new byte[][] { bytes(0x82, 0x00) };
            default:
                return NO_REPLY;
            }
        });
        BlockingQueue<String> firmware = new LinkedBlockingQueue<>();
        BlockingQueue<Status> status = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        reader.setOnFirmwareVersionAvailableListener((r, version) -> firmware.add(version));
        reader.setOnStatusAvailableListener((r, s) -> status.add(s));
        reader.setOnResultAvailableListener((r, result) -> results.add(result.getErrorCode()));

        assertTrue(reader.getFirmwareVersion());
        assertArrayEquals(bytes(0x6F), device.nextCommand(5000));
        assertEquals("FW-1.02", next(firmware));

        assertTrue(reader.getStatus());
        assertArrayEquals(bytes(0x6E), device.nextCommand(5000));
        Status s = next(status);
        assertEquals(0x5A, s.getBatteryLevel());
        assertEquals(3, s.getSleepTimeout());

        assertTrue(reader.setSleepTimeout(30));
        assertArrayEquals(bytes(0x6C, 30), device.nextCommand(5000));
        assertEquals(Result.ERROR_SUCCESS, (int) next(results));

        // A reply the device sends unasked still reaches the result listener.
        device.send(bytes(0x82, 0xF7));
        assertEquals(Result.ERROR_VERIFICATION_FAILED, (int) next(results));
    }

    @Test
    public void contactlessCardCommands() throws Exception {
        /* The card answers an APDU with its INS byte and 90 00 */
        start(command -> {
            switch (command[0] & 0xFF) {
            case 0x80:
                // command[1] is the card type, and echoing it as the ATR's last byte shows that it
                // reached the device.
                return new byte[][] { bytes(0xA0, 0x3B, 0x8F, 0x80, 0x01, command[1]) };
            case 0x81:
                // The command is 0x81, then the type, then the APDU from its CLA, so command[3] is
                // the INS byte.
                return new byte[][] { bytes(0xA1, command[3], 0x90, 0x00) };
            default:
                return NO_REPLY;
            }
        });
        BlockingQueue<byte[]> atr = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> response = new LinkedBlockingQueue<>();
        reader.setOnPiccAtrAvailableListener((r, a) -> atr.add(a));
        reader.setOnPiccResponseApduAvailableListener((r, apdu) -> response.add(apdu));
        int type = AudioJackReader.PICC_CARD_TYPE_ISO14443_TYPE_A;

        assertTrue(reader.piccPowerOn(type, 0x01));
        assertArrayEquals(bytes(0x80, type, 0x01), device.nextCommand(5000));
        assertArrayEquals(bytes(0x3B, 0x8F, 0x80, 0x01, type), next(atr));

        // Offset 1 and length 4 send the APDU without its first byte, giving 00 A4 04 00.
        assertTrue(reader.piccTransmit(type, bytes(0xFF, 0x00, 0xA4, 0x04, 0x00), 1, 4));
        assertArrayEquals(bytes(0x81, type, 0x00, 0xA4, 0x04, 0x00), device.nextCommand(5000));
        assertArrayEquals(bytes(0xA4, 0x90, 0x00), next(response));

        assertTrue(reader.piccPowerOff());
        assertArrayEquals(bytes(0x82), device.nextCommand(5000));

        byte[] rfConfig = new byte[19];
        rfConfig[0] = 0x07;
        // The RF configuration is 19 bytes; 18 bytes are refused in the argument test.
        assertTrue(reader.setPiccRfConfig(rfConfig));
        assertArrayEquals(concat(bytes(0x83), rfConfig), device.nextCommand(5000));
    }

    @Test
    public void framesAndChecksumsForCallers() throws Exception {
        AudioJackReader stopped = new AudioJackReader((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE));
        // A reader that was never started still builds frames. Length 3 covers the one payload
        // byte and the two closing bytes.
        byte[] frame = stopped.createFrame(bytes(0x6E));
        assertArrayEquals(bytes(0x23, 0x00, 0x03, 0x6E, 0x98, 0x8A), frame);
        // Offset 1 with length 1 runs past a one-byte array, and the answer is null rather than an
        // exception.
        assertNull(stopped.createFrame(bytes(0x6E), 1, 1));
        assertFalse(stopped.sendCommand(bytes(0x6E)));
        assertFalse(stopped.sendFrame(frame));

        start();
        assertTrue(reader.sendFrame(frame));
        assertArrayEquals(bytes(0x6E), device.nextCommand(5000));
        // Offset 1 and length 2 pick 6C 05 out of the four bytes.
        assertTrue(reader.sendCommand(bytes(0x01, 0x6C, 0x05, 0x02), 1, 2));
        assertArrayEquals(bytes(0x6C, 0x05), device.nextCommand(5000));

        byte[] reply = bytes(0x23, 0x00, 0x05, 0x80, 0x5A, 0x03, 0x7C, 0xD6);
        assertTrue(reader.verifyData(reply));
        // verifyData also takes an offset and a length, here used to skip one leading byte.
        assertTrue(reader.verifyData(concat(bytes(0x00), reply), 1, reply.length));
        reply[4]++;
        assertFalse(reader.verifyData(reply));
        assertFalse(reader.verifyData(bytes(0x23, 0x00)));

        CRC16 crc = new CRC16();
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
        // 0xBB3D is the usual check value of the reflected CRC-16 (ARC) over the digits 1 to 9.
        // reset brings the value back to 0.
        assertEquals(0xBB3D, crc.getValue());
        crc.reset();
        assertEquals(0, crc.getValue());
    }

    @Test
    public void publicCallsCheckTheirArguments() {
        assertThrows(IllegalArgumentException.class, () -> new AudioJackReader(null));
        AudioJackReader r = new AudioJackReader((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE));
        // These calls run on a reader that was never started, so arguments are checked before the
        // started check that power fails in SmartCardTest.
        assertThrows(IllegalArgumentException.class, () -> r.authenticate(new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> r.setMasterKey(null));
        assertThrows(IllegalArgumentException.class, () -> r.setAesKey(new byte[17]));
        assertThrows(IllegalArgumentException.class, () -> r.setCustomId(new byte[9]));
        assertThrows(IllegalArgumentException.class, () -> r.initializeDukpt(new byte[10], new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> r.piccTransmit(1, new byte[4], 2, 3));
        assertThrows(IllegalArgumentException.class, () -> r.setPiccRfConfig(new byte[18]));
        assertThrows(IllegalArgumentException.class, () -> r.power(1, AudioJackReader.CARD_COLD_RESET, 0));
        assertThrows(IllegalArgumentException.class, () -> r.power(0, 3, 0));
        assertThrows(IllegalArgumentException.class, () -> r.setProtocol(0, AudioJackReader.PROTOCOL_RAW, 0));
        assertThrows(IllegalArgumentException.class, () -> r.transmit(0, new byte[0], 0));
        assertThrows(IllegalArgumentException.class, () -> r.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, null, 0));
        assertThrows(IllegalArgumentException.class, () -> r.getCardState(1));
        // A 9-byte serial number is refused, while the 10-byte ones in DukptReceiverTest are
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> new DukptReceiver().setKeySerialNumber(new byte[9]));
    }

    static byte[] concat(byte[] first, byte[] second) {
        // copyOf makes room with zeros, and the second array then overwrites them.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
