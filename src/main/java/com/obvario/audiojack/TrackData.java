package com.obvario.audiojack;

/**
 * This class is the base of the track data responses from the Audio Jack
 * readers.<br>
 * <br>
 * Each response carries the battery status and the length and error code of
 * each track.
 */
public abstract class TrackData
{
    protected int mBatteryStatus;
    protected int mTrack1Length;
    protected int mTrack1ErrorCode;
    protected int mTrack2Length;
    protected int mTrack2ErrorCode;

    /**
     * Constructs a new object.
     */
    public TrackData()
    {
    }

    /**
     * Constructs a new object and initializes its elements from a track data
     * response byte array.
     *
     * @param buffer the track data response byte array.
     */
    public TrackData(byte[] buffer)
    {
        this(buffer, 0, buffer.length);
    }

    /**
     * Constructs a new object and initializes its elements from a track data
     * response byte array section.
     *
     * @param buffer the track data response byte array.
     * @param offset the start offset of the track data response byte array.
     * @param length the length of the track data response byte array.
     */
    public TrackData(byte[] buffer, int offset, int length)
    {
        fromByteArray(buffer, offset, length);
    }

    /**
     * Initializes the elements of this object from a track data response byte
     * array section.
     *
     * @param buffer the track data response byte array.
     * @param offset the start offset of the track data response byte array.
     * @param length the length of the track data response byte array.
     */
    public abstract void fromByteArray(byte[] buffer, int offset, int length);

    /**
     * Gets the battery status.
     *
     * @return the battery status.
     */
    public int getBatteryStatus()
    {
        return mBatteryStatus;
    }

    /**
     * Gets the track 1 length.
     *
     * @return the track 1 length.
     */
    public int getTrack1Length()
    {
        return mTrack1Length;
    }

    /**
     * Gets the track 1 error code.
     *
     * @return the track 1 error code, 0 when there is no error.
     */
    public int getTrack1ErrorCode()
    {
        return mTrack1ErrorCode;
    }

    /**
     * Gets the track 2 length.
     *
     * @return the track 2 length.
     */
    public int getTrack2Length()
    {
        return mTrack2Length;
    }

    /**
     * Gets the track 2 error code.
     *
     * @return the track 2 error code, 0 when there is no error.
     */
    public int getTrack2ErrorCode()
    {
        return mTrack2ErrorCode;
    }
}
