package com.obvario.audiojack;

/**
 * This class represents the escrow track data response from the Audio Jack
 * readers in AES mode.<br>
 * <br>
 * The response carries 128 bytes of encrypted track data, the battery status
 * and the length and error code of each track. If the high bit of a track
 * length byte is set, that byte is taken as the error code and the track
 * length is set to the maximum length of the track.
 */
public class AesTrackData extends TrackData
{
    private byte[] encryptedData;

    /**
     * Constructs a new object.
     */
    public AesTrackData()
    {
    }

    /**
     * Constructs a new object and initializes its elements from an escrow track
     * data response byte array.
     *
     * @param buffer the escrow track data response byte array.
     */
    public AesTrackData(byte[] buffer)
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
    public AesTrackData(byte[] buffer, int offset, int length)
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
        // The last byte read is at offset + 135, so at least 136 bytes are required. Invalid input
        // returns early and leaves every field as it was.
        if ((buffer == null) || offset < 0 || length < 136 ||
            offset + length > buffer.length)
        {
            return;
        }
        // A 128-byte encrypted data
        encryptedData = new byte[128];
        // The encrypted data occupies offset + 4 through offset + 131.
        System.arraycopy(buffer, offset + 4, encryptedData, 0, encryptedData.length);

        mBatteryStatus = buffer[offset + 133] & 0xFF;

        // Track 1 length
        int track1Length = buffer[offset + 134];
        // The byte is sign-extended, so only the 0x80 bit is tested. The error code keeps the
        // whole byte: 0x85 gives error code 133 and track length 79.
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

        // Track 2 length
        int track2Length = buffer[offset + 135];
        // Same rule as track 1 with a maximum of 40: 0x82 gives error code 130 and track length
        // 40.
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

    /**
     * Returns the encrypted track data.
     *
     * @return the 128-byte encrypted track data, or a null value if not set.
     */
    public byte[] getTrackData()
    {
        // The internal array is returned, so changes made by the caller affect this object.
        return encryptedData;
    }
}
