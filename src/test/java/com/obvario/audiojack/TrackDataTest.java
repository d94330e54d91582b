/*
 * Checks the byte layouts that the track data classes parse, on frames built by hand or by
 * SwipeTest's builder. It checks where each field sits and what is kept or cleared when the input
 * ends early. It also checks how a length byte with its high bit set becomes an error code plus
 * the field's full length. It then covers the 6-bit track 1 characters and the split of track 2
 * into its fields between the ';' and '?' sentinels.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.ReaderHarness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class TrackDataTest {

    @Test
    public void aesTrackDataReadsErrorBytesAndKeepsItsFieldsOnShortInput() {
        // 138 bytes: a 3-byte header, the reply code at 3, the 128 track bytes from 4, a spare
        // byte, battery at 133, the two lengths at 134 and 135, then two CRC bytes.
        byte[] frame = new byte[138];
        frame[4] = 0x11;
        frame[133] = 0x5A;
        frame[134] = (byte) 0x85;
        frame[135] = 0x25;
        AesTrackData data = new AesTrackData(frame);
        assertEquals(0x11, data.getTrackData()[0]);
        assertEquals(0x5A, data.getBatteryStatus());
        // 0x85 has its high bit set, so it reads as error 0x85 and track 1 takes its full 79
        // bytes; 0x25 is a plain length of 37 with no error.
        assertEquals(79, data.getTrack1Length());
        assertEquals(0x85, data.getTrack1ErrorCode());
        assertEquals(0x25, data.getTrack2Length());
        assertEquals(0, data.getTrack2ErrorCode());

        frame[135] = (byte) 0x82;
        data.fromByteArray(frame, 0, 138);
        // The same rule holds for track 2: 0x82 gives error 0x82 and the full 40 bytes.
        assertEquals(40, data.getTrack2Length());
        assertEquals(0x82, data.getTrack2ErrorCode());

        // 135 bytes stop short of the track 2 length, so nothing is read and the earlier battery
        // status stays; a fresh object given the same input has no track data.
        data.fromByteArray(new byte[135], 0, 135);
        assertEquals(0x5A, data.getBatteryStatus());
        assertNull(new AesTrackData(new byte[135]).getTrackData());
    }

    @Test
    public void dukptTrackDataReadsWhatFitsAndErrorBytes() {
        byte[] ksn = bytes(0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x01);
        byte[] payload = SwipeTest.dukptTrackData(ksn);
        byte[] frame = new byte[payload.length + 5];
        System.arraycopy(payload, 0, frame, 3, payload.length);
        // Payload byte 220 is the track 2 length: 2 header bytes, 136 of blocks, 2 more, then 1 +
        // 79 for masked track 1.
        frame[3 + 220] = (byte) 0x82;
        DukptTrackData data = new DukptTrackData(frame);
        assertEquals(40, data.getTrack2Length());
        assertEquals(0x82, data.getTrack2ErrorCode());
        // With the error flag, masked track 2 is read at its full 40 bytes, so its 30 characters
        // come back followed by 10 zero padding bytes.
        assertEquals(";4111********1111=2512*******?\0\0\0\0\0\0\0\0\0\0", data.getTrack2MaskedData());

        /* The same response inside a larger array gives the same fields as at offset 0 */
        byte[] buffer = new byte[frame.length + 12];
        // Seven bytes before the frame and five after it; any field read from index 0 instead of
        // the offset would differ.
        System.arraycopy(frame, 0, buffer, 7, frame.length);
        DukptTrackData atOffset = new DukptTrackData(buffer, 7, frame.length);
        assertArrayEquals(data.getTrack1Data(), atOffset.getTrack1Data());
        assertArrayEquals(data.getTrack2Mac(), atOffset.getTrack2Mac());
        assertEquals(data.getBatteryStatus(), atOffset.getBatteryStatus());
        assertEquals(data.getTrack1MaskedData(), atOffset.getTrack1MaskedData());
        assertEquals(data.getTrack2MaskedData(), atOffset.getTrack2MaskedData());
        assertEquals(data.getTrack2ErrorCode(), atOffset.getTrack2ErrorCode());
        assertArrayEquals(ksn, atOffset.getKeySerialNumber());

        /* Cut inside the track 2 block: its data and MAC, and the fields that do not fit, are left out */
        data.fromByteArray(frame, 0, 100);
        // Track 1's block spans frame bytes 5 to 84 and its MAC 85 to 88, both before the cut; the
        // track 2 block would span 89 to 136.
        assertArrayEquals(SwipeTest.block(80, 1), data.getTrack1Data());
        assertNull(data.getTrack2Data());
        // A masked track that does not fit reads as an empty string, while byte blocks that do not
        // fit read as null.
        assertEquals("", data.getTrack1MaskedData());
        assertNull(data.getKeySerialNumber());

        /* Only the header: nothing is read, the battery status is absent */
        data.fromByteArray(frame, 0, 4);
        assertNull(data.getTrack1Data());
        // -1 marks a battery status that was not read.
        assertEquals(-1, data.getBatteryStatus());
    }

    @Test
    public void track1ReadsSixBitCharacters() {
        Track1Data track1 = new Track1Data();
        assertEquals("", track1.getTrack1String());
        // Offset 1 skips the leading zero; each byte plus 0x20 is an ASCII character: 0x05 '%',
        // 0x22 'B', 0x11 '1', 0x3E '^', 0x2E 'N', 0x1F '?'.
        track1.fromByteArray(bytes(0x00, 0x05, 0x22, 0x11, 0x3E, 0x2E, 0x1F), 1, 6);
        assertEquals("%B1^N?", track1.getTrack1String());
        // A length longer than the array leaves the earlier string as it was, while a length of
        // zero clears it.
        track1.fromByteArray(bytes(0x05), 0, 2);
        assertEquals("%B1^N?", track1.getTrack1String());
        track1.fromByteArray(bytes(0x05), 0, 0);
        assertEquals("", track1.getTrack1String());
    }

    @Test
    public void track2ReadsItsFieldsBetweenTheSentinels() {
        // Characters before ';' and after '?' are ignored; after '=' come four characters of
        // expiration date, three of service code, and the rest as discretionary data.
        Track2Data track2 = new Track2Data("x;12=345678901?9");
        assertEquals("12", track2.getPrimaryAccountNumber());
        assertEquals("3456", track2.getExpirationDate());
        assertEquals("789", track2.getServiceCode());
        assertEquals("01", track2.getDiscretionaryData());

        byte[] bytes = ";4111111111111111=2512101?".getBytes();
        track2 = new Track2Data(bytes, 0, bytes.length);
        assertEquals("4111111111111111", track2.getPrimaryAccountNumber());
        assertEquals("2512", track2.getExpirationDate());
        assertEquals("101", track2.getServiceCode());
        assertEquals("", track2.getDiscretionaryData());

        /* No separator: the account number runs to the end; a short track leaves partial fields */
        track2.fromByteArray(Arrays.copyOf(bytes, 10));
        assertEquals("411111111", track2.getPrimaryAccountNumber());
        assertEquals("", track2.getExpirationDate());
        track2.fromString(";12=34");
        assertEquals("34", track2.getExpirationDate());
        assertEquals("", track2.getServiceCode());
    }
}
