/*
 * Wraps a fixed 16-byte array and a validity flag; getData returns the array itself, which callers
 * fill.
 */
package com.obvario.audiojack;

import java.util.Arrays;

final class SecretBuffer {

	private byte[] data;
	private boolean valid;

	public SecretBuffer() {
		data = new byte[16];
	}

	public final byte[] getData() {
		return data;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Zeroes the array in place and leaves the valid flag unchanged.
	 */
	public final void clearData() {
		Arrays.fill(data, (byte) 0);
	}

}
