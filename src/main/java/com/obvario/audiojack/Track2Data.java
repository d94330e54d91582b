package com.obvario.audiojack;

/**
 * Class representing the data from magnetic stripe card track 2.
 * 
 */
public class Track2Data {

    /**
     * Index is the low nibble value: 0-9 map to digits, 11 to the ';' start sentinel, 13 to the
     * '=' separator and 15 to the '?' end sentinel.
     */
    private static final char[] NIBBLE_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?'
    };
    
    /**
     * Holds every character received, including any before the start sentinel or after the end
     * sentinel.
     */
    private String track2String;
    private String primaryAccountNumber;
    private String expirationDate;
    private String serviceCode;
    private String discretionaryData;
    
    /** Magnetic stripe card track 2 parsing state constants. */
    private static final class Track2State {
        /** The start-sentinel (";") has not been received yet. */
        public static final int STATE_START = 1;
        /** In the primary account number field. */
        public static final int STATE_PAN = 2;
        /** In the expiration date field. */
        public static final int STATE_EXPIRY = 3;
        /** In the service code field. */
        public static final int STATE_SERVICE = 4;
        /** In the discretionary data field. */
        public static final int STATE_DATA = 5;
        /** The end-sentinel ("?") has been received. */
        public static final int STATE_END = 6;
    }

    /**
     * Constructs a track 2 object.
     */
    public Track2Data() {
        // Empty strings, so the getters of a default-constructed object never return null.
        track2String = "";
        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";
    }
    
    /**
     * Constructs a track 2 object from a byte array.
     * 
     * @param byteArray contains the track 2 data. 
     */
    public Track2Data(byte[] byteArray) {
        fromByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Constructs a track 2 object from a byte array.
     * 
     * @param byteArray contains the track 2 data. 
     * @param offset the starting offset in the <i>byteArray</i>. 
     * @param length the number of bytes in the <i>byteArray</i>. 
     */
    public Track2Data(byte[] byteArray, int offset, int length) {
        fromByteArray(byteArray, offset, length);
    }
    
    /**
     * Constructs a track 2 object from a string.
     * 
     * @param string contains the track 2 data.
     */
    public Track2Data(String string) {
        fromString(string);
    }

    /**
     * Sets the track 2 data from a byte array.
     * 
     * @param byteArray contains the track 2 data.
     */
    public void fromByteArray(byte[] byteArray) {
        fromByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Sets the track 2 data from a byte array.
     * 
     * @param byteArray contains the track 2 data.
     * @param offset the starting offset in the <i>byteArray</i>. 
     * @param length the number of bytes in the <i>byteArray</i>. 
     */
    public void fromByteArray(byte[] byteArray, int offset, int length) {

        int i;
        int state = Track2State.STATE_START;
        int count = 0;
        char ch;

        // Validate the arguments
        if ((byteArray == null) || (offset < 0) || (length < 0) ||
                (offset + length > byteArray.length)) {
            // Invalid arguments return at once, so the fields from the previous parse are kept.
            return;
        }
        
        // Clear the track 2 fields
        track2String = "";
        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";

        // Parse the track 2 data
        for (i = 0; i < length; i++) {
            // Only the low four bits of each byte count; the mask also keeps a negative byte
            // inside 0..15. For example, 0x3B gives ';'.
            ch = NIBBLE_CHARS[byteArray[offset + i] & 0xF];
            track2String += ch;
            switch (state) {
            case Track2State.STATE_START:
                // Characters before ';' reach only track2String.
                if (ch == ';') {
                    state = Track2State.STATE_PAN;
                }
                break;
            case Track2State.STATE_PAN:
                if (ch == '=') {
                    state = Track2State.STATE_EXPIRY;
                    // The expiration date is the next 4 characters and the service code the 3
                    // after that, whatever they are. For example, ";12=345678901?" gives PAN "12",
                    // date "3456", service "789" and data "01".
                    count = 4;
                } else {
                    // The PAN has no length limit; without an '=' every remaining character lands
                    // here.
                    primaryAccountNumber += ch;
                }
                break;
            case Track2State.STATE_EXPIRY:
                // A '?' is stored here, not treated as the end, so a track that stops early leaves
                // a partial field.
                expirationDate += ch;
                count--;
                if (count <= 0) {
                    state = Track2State.STATE_SERVICE;
                    count = 3;
                }
                break;
            case Track2State.STATE_SERVICE:
                serviceCode += ch;
                count--;
                if (count <= 0) {
                    state = Track2State.STATE_DATA;
                }
                break;
            case Track2State.STATE_DATA:
                // After '?', no case matches state END, so later characters reach only
                // track2String. Without a '?', the data runs to the end of the input.
                if (ch == '?') {
                    state = Track2State.STATE_END;
                } else {
                    discretionaryData += ch;
                }
                break;
            }
        }
    }
    
    /**
     * Sets the track 2 data from a string.
     * 
     * @param string contains the track 2 data.
     */
    public void fromString(String string) {
        
        int i;
        int state = Track2State.STATE_START;
        int count = 0;
        char ch;
        
        // Validate the arguments
        if ((string == null) || (string.length() <= 0)) {
            // Null or empty input returns at once, keeping the fields from the previous parse.
            return;
        }
        
        // Clear the track 2 fields
        track2String = string;
        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";
        
        // Parse the track 2 data
        for (i = 0; i < string.length(); i++) {
            // Same state machine as in fromByteArray; the two must stay in step.
            ch = string.charAt(i);
            switch (state) {
            case Track2State.STATE_START:
                if (ch == ';') {
                    state = Track2State.STATE_PAN;
                }
                break;
            case Track2State.STATE_PAN:
                if (ch == '=') {
                    state = Track2State.STATE_EXPIRY;
                    count = 4;
                } else {
                    primaryAccountNumber += ch;
                }
                break;
            case Track2State.STATE_EXPIRY:
                expirationDate += ch;
                count--;
                if (count <= 0) {
                    state = Track2State.STATE_SERVICE;
                    count = 3;
                }
                break;
            case Track2State.STATE_SERVICE:
                serviceCode += ch;
                count--;
                if (count <= 0) {
                    state = Track2State.STATE_DATA;
                }
                break;
            case Track2State.STATE_DATA:
                if (ch == '?') {
                    state = Track2State.STATE_END;
                } else {
                    discretionaryData += ch;
                }
                break;
            }
        }
    }
    
    /**
     * Gets track 2 data.
     * 
     * @return The track 2 data as a string.
     */
    public String getTrack2String() {
        return track2String;
    }
    
    /**
     * Gets the primary account number.
     * 
     * @return The primary account number.
     */
    public String getPrimaryAccountNumber() {
        return primaryAccountNumber;
    }
    
    /**
     * Gets the expiration date.
     * 
     * @return The expiration date.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Gets the service code.
     * 
     * @return The service code.
     */
    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Gets the discretionary data.
     * 
     * @return The discretionary data.
     */
    public String getDiscretionaryData() {
        return discretionaryData;
    }
}
