package com.obvario.audiojack;

import java.io.UnsupportedEncodingException;

/**
 * This class represents the escrow track data response from the Audio Jack
 * readers in DUKPT mode.<br>
 * <br>
 * The response may carry the encrypted data and MAC of track 1 and track 2,
 * the battery status, the length and error code of each track, the masked
 * track data and the key serial number. If the high bit of a track length
 * byte is set, that byte is taken as the error code and the track length is
 * set to the maximum length of the track. The masked track data is decoded in
 * US-ASCII format.
 */
public class DukptTrackData extends TrackData
{
    private String track1MaskedData;
    private String track2MaskedData;
    private byte[] track1Data;
    private byte[] track1Mac;
    private byte[] track2Data;
    private byte[] track2Mac;
    private byte[] keySerialNumber;

    /**
     * Constructs a new object.
     */
    public DukptTrackData()
    {
    }

    /**
     * Constructs a new object and initializes its elements from an escrow track
     * data response byte array.
     *
     * @param buffer the escrow track data response byte array.
     */
    public DukptTrackData(byte[] buffer)
    {
        super(buffer);
    }

    /**
     * Constructs a new object and initializes its elements from an escrow track
     * data response byte array section.
     *
     * @param buffer the escrow track data response byte array.
     * @param offset the start offset of the escrow track data response byte
     *            array.
     * @param length the length of the escrow track data response byte array.
     */
    public DukptTrackData(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }

    /**
     * Initializes the elements of this object from an escrow track data
     * response byte array section.
     *
     * @param buffer the escrow track data response byte array.
     * @param offset the start offset of the escrow track data response byte
     *            array.
     * @param length the length of the escrow track data response byte array.
     */
    @Override
    public void fromByteArray(byte[] buffer, int offset, int length)
    {
        // Invalid input returns before the reset below, so earlier values stay.
        if ((buffer == null) || offset < 0 || length < 0 ||
            offset + length > buffer.length)
        {
            return;
        }
        // Reset data.
        track1Data = null;
        track1Mac = null;
        track2Data = null;
        track2Mac = null;
        // Every field is reset first, so a short response keeps no values from an earlier parse. A
        // battery status of -1 means not present.
        mBatteryStatus = -1;
        mTrack1Length = 0;
        mTrack1ErrorCode = 0;
        track1MaskedData = "";
        mTrack2Length = 0;
        mTrack2ErrorCode = 0;
        track2MaskedData = "";
        keySerialNumber = null;

        // Payload index = 4
        int index = offset + 4;
        if (index < offset + length)
        {
            // Mask bits: 0x01 is track 1 data and MAC, 0x02 is track 2 data and MAC, 0x04 is track
            // 1 masked data, and 0x08 is track 2 masked data. A block whose bit is clear takes no
            // bytes.
            int masks = buffer[index++] & 0xFF; // Increase after get byte
            if ((masks & 0x01) != 0)
            {
                // The block is 80 bytes of data plus 4 of MAC. If too few bytes remain, both
                // fields stay null and index does not move.
                if (index + 80 + 4 <= offset + length)
                {
                    // Track 1 encrypted data
                    track1Data = new byte[80];
                    System.arraycopy(buffer, index, track1Data, 0, track1Data.length);
                    index += track1Data.length;

                    // Track 1 MAC data
                    track1Mac = new byte[4];
                    System.arraycopy(buffer, index, track1Mac, 0, track1Mac.length);
                    index += track1Mac.length;
                }
            }

            if ((masks & 0x02) != 0)
            {
                // The block is 48 bytes of data plus 4 of MAC, under the same rule as track 1.
                if (index + 48 + 4 <= offset + length)
                {
                    // Track 2 encrypted data
                    track2Data = new byte[48];
                    System.arraycopy(buffer, index, track2Data, 0, track2Data.length);
                    index += track2Data.length;

                    // Track 2 MAC data
                    track2Mac = new byte[4];
                    System.arraycopy(buffer, index, track2Mac, 0, track2Mac.length);
                    index += track2Mac.length;
                }
            }

            // Skip one byte before the battery status.
            index++;

            // Battery status
            if (index + 1 <= offset + length)
            {
                // This byte is not masked, so values of 0x80 and above come out negative.
                mBatteryStatus = buffer[index++]; // Increase after get byte
            }

            // Track 1 length
            if (index + 1 <= offset + length)
            {
                int track1Length = buffer[index++] & 0xFF; // Increase after get byte
                // A set high bit means an error: 0x81 gives error code 129 and the maximum length
                // 79.
                if ((track1Length & 0x80) != 0)
                {
                    mTrack1Length = 79;
                    mTrack1ErrorCode = track1Length & 0xFF;
                }
                else
                {
                    mTrack1Length = track1Length & 0xFF;
                    mTrack1ErrorCode = 0;
                }
            }

            if ((masks & 0x04) != 0)
            {
                // The full 79-byte field is always consumed, but only the first min(length, 79)
                // bytes are decoded. A length of 37 gives a 37-character string.
                if (index + 79 <= offset + length)
                {
                    // Track 1 masked data (79 bytes)
                    try
                    {
                        track1MaskedData = new String(buffer, index,
                                Math.min(mTrack1Length, 79), "US-ASCII");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // Every Java platform must support US-ASCII, so this fallback is not
                        // expected to run.
                        track1MaskedData = "";
                    }
                    index += 79;
                }
            }

            // Track 2 length
            if (index + 1 <= offset + length)
            {
                int track2Length = buffer[index++] & 0xFF; // Increase after get byte
                // 0x82 gives error code 130 and the maximum length 40.
                if ((track2Length & 0x80) != 0)
                {
                    mTrack2Length = 40;
                    mTrack2ErrorCode = track2Length & 0xFF;
                }
                else
                {
                    mTrack2Length = track2Length & 0xFF;
                    mTrack2ErrorCode = 0;
                }
            }

            if ((masks & 0x08) != 0)
            {
                // Same rule as track 1, with a 40-byte field.
                if (index + 40 <= offset + length)
                {
                    // Track 2 masked data (40 bytes)
                    try
                    {
                        track2MaskedData = new String(buffer, index,
                                Math.min(mTrack2Length, 40), "US-ASCII");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        track2MaskedData = "";
                    }
                    index += 40;
                }
            }

            // The key serial number is the last field. It stays null if fewer than 10 bytes
            // remain.
            if (index + 10 <= offset + length)
            {
                // Key Serial Number (10 bytes)
                keySerialNumber = new byte[10];
                System.arraycopy(buffer, index, keySerialNumber, 0, keySerialNumber.length);
            }
        }
    }

    /**
     * Returns the encrypted track 1 data. This data is 80 bytes long.
     *
     * @return the encrypted track 1 data, or a null value if not found.
     */
    public byte[] getTrack1Data()
    {
        // The getters return the internal arrays, so changes made by the caller affect this
        // object.
        return track1Data;
    }

    /**
     * Returns the MAC (Message Authentication Code) of track 1 data. This data
     * is 4 bytes long.
     *
     * @return the MAC of track 1 data, or a null value if not found.
     */
    public byte[] getTrack1Mac()
    {
        return track1Mac;
    }

    /**
     * Returns the encrypted track 2 data. This data is 48 bytes long.
     *
     * @return the encrypted track 2 data, or a null value if not found.
     */
    public byte[] getTrack2Data()
    {
        return track2Data;
    }

    /**
     * Returns the MAC (Message Authentication Code) of track 2 data. This data
     * is 4 bytes long.
     *
     * @return the MAC of track 2 data, or a null value if not found.
     */
    public byte[] getTrack2Mac()
    {
        return track2Mac;
    }

    /**
     * Returns the masked track 1 data string. The track data is decoded in
     * US-ASCII format.
     *
     * @return the masked track 1 data string, or empty string if not found.
     */
    public String getTrack1MaskedData()
    {
        return track1MaskedData;
    }

    /**
     * Returns the masked track 2 data string. The track data is decoded in
     * US-ASCII format.
     *
     * @return the masked track 2 data string, or empty string if not found.
     */
    public String getTrack2MaskedData()
    {
        return track2MaskedData;
    }

    /**
     * Returns the key serial number. This data is 10 bytes long.
     *
     * @return the key serial number, or a null value if not found.
     */
    public byte[] getKeySerialNumber()
    {
        return keySerialNumber;
    }
}
