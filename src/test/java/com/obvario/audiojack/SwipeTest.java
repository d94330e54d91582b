/*
 * Drives a plugged-in ReaderDevice through the harness and checks that each kind of swipe reply
 * reaches the reader's listeners with its fields decoded. In the AES case, the device's own
 * encoder builds the reply. The test decrypts the delivered track data with the same key and
 * parses both tracks from the plaintext. In the DUKPT case, each block of a hand-built payload is
 * filled with a distinct byte, so a field read from the wrong offset shows up as a wrong fill
 * value. TrackDataTest reuses dukptTrackData and block.
 */
package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvario.audiojack.device.ReaderDevice;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class SwipeTest extends ReaderHarness {

    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000?";
    static final String TRACK2 = ";4111111111111111=25121010000000000000?";
    /**
     * Sixteen bytes, one AES-128 key: the same array encrypts the swipe on the device side and
     * decrypts the delivered track data in the test.
     */
    private static final byte[] AES_KEY = bytes(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88,
            0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x00);

    @Test
    public void swipesReachTheirListeners() throws Exception {
        start();
        CountDownLatch notified = new CountDownLatch(1);
        BlockingQueue<TrackData> trackData = new LinkedBlockingQueue<>();
        // The notification and the data come through separate listeners: the latch catches the
        // first, and the queue keeps each TrackData delivered, in order.
        reader.setOnTrackDataNotificationListener(r -> notified.countDown());
        reader.setOnTrackDataAvailableListener((r, data) -> trackData.add(data));

        // Two frames: first the 0x59 payload, which the test expects to fire the notification
        // listener, then the AES reply with battery byte 0x64.
        device.send(bytes(0x59), ReaderDevice.aesTrackData(AES_KEY, 0x64, TRACK1, TRACK2));
        assertTrue(notified.await(5, TimeUnit.SECONDS));
        AesTrackData aes = (AesTrackData) next(trackData);
        assertEquals(0x64, aes.getBatteryStatus());
        assertEquals(TRACK1.length(), aes.getTrack1Length());
        assertEquals(TRACK2.length(), aes.getTrack2Length());
        assertEquals(0, aes.getTrack1ErrorCode());
        assertEquals(0, aes.getTrack2ErrorCode());
        // The 128 plaintext bytes end with the CRC16 of the first 126, low byte first, which
        // verifyData is expected to accept.
        byte[] plain = AuthenticationTest.aes(Cipher.DECRYPT_MODE, AES_KEY, aes.getTrackData());
        assertTrue(reader.verifyData(plain));
        Track1Data track1 = new Track1Data();
        track1.fromByteArray(plain, 0, aes.getTrack1Length());
        assertEquals(TRACK1, track1.getTrack1String());
        // Track 2 starts at byte 79 because this swipe has a track 1; with an empty track 1 the
        // device puts it at byte 0.
        Track2Data track2 = new Track2Data(plain, 79, aes.getTrack2Length());
        assertEquals(TRACK2, track2.getTrack2String());

        byte[] ksn = bytes(0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x01);
        device.send(dukptTrackData(ksn));
        DukptTrackData dukpt = (DukptTrackData) next(trackData);
        // The four blocks are filled with 1, 2, 3 and 4, so reading from a neighbour's offset
        // would give the wrong fill value.
        assertArrayEquals(block(80, 1), dukpt.getTrack1Data());
        assertArrayEquals(block(4, 2), dukpt.getTrack1Mac());
        assertArrayEquals(block(48, 3), dukpt.getTrack2Data());
        assertArrayEquals(block(4, 4), dukpt.getTrack2Mac());
        assertEquals(0x50, dukpt.getBatteryStatus());
        assertEquals("%B4111********1111^DOE/JOHN^2512*******?", dukpt.getTrack1MaskedData());
        assertEquals(";4111********1111=2512*******?", dukpt.getTrack2MaskedData());
        assertArrayEquals(ksn, dukpt.getKeySerialNumber());
    }

    /** Every block a swipe in DUKPT mode has, the masked tracks as given, padded to their fields. */
    static byte[] dukptTrackData(byte[] ksn) {
        String track1 = "%B4111********1111^DOE/JOHN^2512*******?";
        String track2 = ";4111********1111=2512*******?";
        // 271 bytes: 0x51 and 0x0F, the four blocks (136), a zero byte and battery 0x50, each
        // masked track after its length byte and zero-padded to 79 and 40, then the 10-byte key
        // serial number: 2 + 136 + 2 + 80 + 41 + 10.
        return ByteBuffer.allocate(271).put((byte) 0x51).put((byte) 0x0F)
                .put(block(80, 1)).put(block(4, 2)).put(block(48, 3)).put(block(4, 4))
                .put((byte) 0).put((byte) 0x50)
                .put((byte) track1.length()).put(Arrays.copyOf(track1.getBytes(StandardCharsets.US_ASCII), 79))
                .put((byte) track2.length()).put(Arrays.copyOf(track2.getBytes(StandardCharsets.US_ASCII), 40))
                .put(ksn).array();
    }

    static byte[] block(int length, int value) {
        byte[] block = new byte[length];
        Arrays.fill(block, (byte) value);
        return block;
    }
}
