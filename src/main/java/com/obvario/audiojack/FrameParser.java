package com.obvario.audiojack;

import android.os.SystemClock;

/**
 * Reassembles frames from a byte stream: 0x23, a 2-byte big-endian length from 3 to 302, then that
 * many bytes. For example, 0x23 0x00 0x05 followed by 5 bytes yields an 8-byte frame. feed returns
 * null until a frame is complete.
 */
final class FrameParser {

	/**
	 * A gap of 500 ms or more between bytes drops a partial frame.
	 */
	private static final long FRAME_TIMEOUT = 500;

	private static enum ParserState {
		IDLE, START, LENGTH, PAYLOAD
	}

	private ParserState state;
	private long lastTimestamp;
	private int expectedLength;
	private byte[] buffer;
	private int pos;

	public FrameParser() {
		this.state = ParserState.IDLE;
		// 3 header bytes plus the largest accepted length.
		this.buffer = new byte[3 + 302];
	}

	public final byte[] feed(final int b) {
		byte[] frame = null;

		long currentTimestamp = SystemClock.elapsedRealtime();
		long timeLapse = Math.abs(currentTimestamp - lastTimestamp);
		if ((state != ParserState.IDLE) && (timeLapse >= FRAME_TIMEOUT)) {
			state = ParserState.IDLE;
		}

		switch (state) {
		case IDLE: {
			if (b == 0x23) {
				pos = 0;
				expectedLength = 0;
				buffer[pos++] = (byte) b;
				state = ParserState.START;
			}
			break;
		}

		case START: {
			buffer[pos++] = (byte) b;
			expectedLength = ((b & 0xFF) << 8);
			state = ParserState.LENGTH;
			break;
		}

		case LENGTH: {
			buffer[pos++] = (byte) b;
			expectedLength |= ((b & 0xFF));

			// A rejected length byte is discarded, and scanning for 0x23 resumes with the next
			// byte.
			if (expectedLength < 3 || expectedLength > 302) {
				state = ParserState.IDLE; // invalid length
			} else {
				state = ParserState.PAYLOAD;
			}
			break;
		}

		case PAYLOAD: {
			// store remaining bytes for the payload
			if (pos < 3 + expectedLength) {
				// bound check
				if (pos + 1 <= buffer.length) {
					buffer[pos] = (byte) b;
				}
				pos++;
			}

			// Once we reach the end of the payload, we
			// copy the complete frame out
			// and reset the state to IDLE.
			if (pos >= 3 + expectedLength) {
				// complete frame
				// defensive check before arraycopy
				if (pos <= buffer.length) {
					frame = new byte[pos];
					System.arraycopy(buffer, 0, frame, 0, pos);
				}
				state = ParserState.IDLE;
			}
			break;
		}

		default:
			// Reset to IDLE for unexpected value.
			state = ParserState.IDLE;
			break;
		}
		// Updated on every byte, even while idle, so only gaps inside a frame cause a reset.
		lastTimestamp = SystemClock.elapsedRealtime();
		return frame;
	}

	/**
	 * Restarts the gap timer without feeding a byte.
	 */
	public final void touch() {
		lastTimestamp = SystemClock.elapsedRealtime();
	}
}
