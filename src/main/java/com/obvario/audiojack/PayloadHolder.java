/*
 * Box for one byte-array reference, null until setData stores it.
 */
package com.obvario.audiojack;

final class PayloadHolder {

	private byte[] data;

	public PayloadHolder() {
	}

	public final byte[] getData() {
		return data;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

}
