package com.obvario.audiojack;

/**
 * Decodes the bit stream from the reader.
 * 
 * <p>The responsibility of this class is to decode the incoming bit stream from
 * the reader into 8-bit data characters. Bits are processed one-at-a-time and,
 * whenever a complete 8-bit character is received, the data character is
 * returned. The data format is a framed protocol with
 * <ul><li>one start bit (which is '1').</li>
 * <li>8-bit data character, LSB first.</li>
 * <li>one even-parity bit.</li>
 * <li>one stop bit (which is '1').</li>
 * </ul>
 */
class BitStreamDecoder {

    /** Bit decoding internal states. */
    private static final class DecodeState {
        /** Waiting for the start (sync) bit. */
        public static final int IDLE = 1;
        /** Not used by the decoder. */
        private static final int SYNC = 2;
        /** Not used by the decoder. */
        private static final int SETTLE = 3;
        /** Not used by the decoder. */
        private static final int STOP = 4;
        /** Waiting for a stable signal before the data bits. */
        public static final int LEAD_IN = 5;
        /** Receiving bits and building a data character. */
        public static final int RECEIVING = 6;
    }

    /** Bit decoding internal state. */
    private int state;
    /** Previous bit. */
    private int lastBit;
    /** Shift register holding the current data character. */
    private int shiftRegister;
    /** Number of 1 bits counted in the current data character. */
    private int parity;
    /** Number of bits received in the current data character. */
    private int bitCount;
    /** Counts the number of samples, used to measure the time between transitions. */
    private int sampleCount;
    /** The latest value of sample count when there was a detected transition. */
    private int lastTransition;

    /**
     * Constructor.
     */
    public BitStreamDecoder() {
        // The other fields start at 0, so lastBit is 0 and the first rising edge can act as the
        // sync bit.
        state = DecodeState.IDLE;
    }
    
    /**
     * Decodes the bit stream.
     *
     * @param bit Bit of audio stream requested to be taken on decoding.
     * @return The decoded data byte if a full byte was decoded, otherwise null.
     */
    public final Integer decodeBit(int bit) {
        Integer data = null;
        int delta;

        // Each call is one sample, so all timing windows are counted in samples.
        sampleCount++;
        if (bit != lastBit) {
            // There was a transition in the audio signal since the previous sample.
            delta = sampleCount - lastTransition;
            switch (state) {
            case DecodeState.IDLE:
                if ((lastBit == 0) && (bit == 1)) {
                    /* Received the sync bit, ready to decode. */
                    state = DecodeState.LEAD_IN;
                    // lastTransition then becomes 0 as well, so the lead-in interval is measured
                    // from the sync edge.
                    sampleCount = 0;
                }
                break;
            case DecodeState.LEAD_IN:
                /* The first bit must last more than 12 and fewer than 24
                 * samples. Otherwise it is an unstable signal caused by
                 * noise.
                 */
                if ((12 < delta) && (delta < 24)) {
                    // The lead-in bit only proves a stable signal; its value is not shifted in.
                    bitCount = 0;
                    parity = 0;
                    shiftRegister = 0;
                    state = DecodeState.RECEIVING;
                } else {
                    /* Unstable signal, back to IDLE. */
                    state = DecodeState.IDLE;
                }
                break;
            case DecodeState.RECEIVING:
                // An interval of 13 to 23 samples is one bit: 8 data bits, then parity, then stop.
                // A bad parity or stop bit drops the byte and returns to IDLE.
                if ((12 < delta) && (delta < 24)) {
                    // Got another bit, shift it in.
                    if (bitCount < 8) {
                        // Shift in the data bits
                        shiftRegister = (shiftRegister >> 1) + (bit << 7);
                        // Each new bit enters at bit 7 and older bits move down, so the first bit
                        // ends up as bit 0. For example, 1 then seven 0s gives 0x01.
                        bitCount++;
                        // Counts the 1 bits; the parity bit must equal this count mod 2, so the
                        // total number of 1s is even.
                        parity += bit;
                    } else if (bitCount == 8) {
                        // Verify the parity bit
                        if (bit != (parity & 1)) {
                            // Bad parity
                            state = DecodeState.IDLE;
                        } else {
                            // Parity ok, ready for stop bit
                            bitCount++;
                        }
                    } else {
                        // Check the stop bit
                        if (bit == 1) {
                            // Found a data byte.
                            data = shiftRegister;
                        }
                        // Restart decoding for the next data.
                        state = DecodeState.IDLE;
                    }
                } else if (delta > 24) {
                    // Unstable signal, back to IDLE.
                    state = DecodeState.IDLE;
                } else {
                    // Not a valid bit length, ignore the noise.
                    lastBit = bit; 
                    // lastTransition is not updated here, so a short glitch's time is added to the
                    // next interval instead of resetting the reference.
                    return null;
                }
                break;
            }
            lastTransition = sampleCount;
        }

        // Kept for every sample so the next call can detect a transition.
        lastBit = bit;
        return data;
    }
}
