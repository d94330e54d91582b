package com.obvario.audiojack;

import java.util.Arrays;

/**
 * getData returns the live 16-byte array, and clearData zeroes it in place.
 */
final class SecretBuffer {

	private byte[] data;
	private boolean flag;

	public SecretBuffer() {
		data = new byte[16];
	}

	public final byte[] getData() {
		return data;
	}

	public final boolean getFlag() {
		return flag;
	}

	public final void setFlag(boolean flag) {
		this.flag = flag;
	}

	public final void clearData() {
		Arrays.fill(data, (byte) 0);
	}

}
