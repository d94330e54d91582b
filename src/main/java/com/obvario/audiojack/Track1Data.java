package com.obvario.audiojack;

/**
 * Class representing the data from magnetic stripe card track 1.
 * 
 */
public class Track1Data {

    /**
     * Holds every character received: each byte's low six bits plus 0x20, so 0x05 gives the '%'
     * start sentinel, 0x3E the '^' separator and 0x1F the '?' end sentinel.
     */
    private String track1String;

    /**
     * Constructs a track 1 object.
     */
    public Track1Data() {
        track1String = "";
    }

    /**
     * Sets the track 1 data from a byte array.
     * 
     * @param byteArray contains the track 1 data.
     * @param offset the starting offset in the <i>byteArray</i>. 
     * @param length the number of bytes in the <i>byteArray</i>. 
     */
    public void fromByteArray(byte[] byteArray, int offset, int length) {

        // Validate the arguments
        if ((byteArray == null) || (offset < 0) || (length < 0) ||
                (offset + length > byteArray.length)) {
            // Invalid arguments return at once, so the string from the previous parse is kept.
            return;
        }

        StringBuilder track1 = new StringBuilder();
        for (int i = 0; i < length; i++) {
            track1.append((char) ((byteArray[offset + i] & 0x3F) + 0x20));
        }
        track1String = track1.toString();
    }

    /**
     * Gets track 1 data.
     * 
     * @return The track 1 data as a string.
     */
    public String getTrack1String() {
        return track1String;
    }
}
