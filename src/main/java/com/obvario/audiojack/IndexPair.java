/*
 * Pairs mutable read and write indices, both zero on construction and after reset; nothing here
 * bounds them or keeps them in order.
 */
package com.obvario.audiojack;

final class IndexPair {

	private int readIndex;
	private int writeIndex;

	public IndexPair() {
	}

	public final void reset() {
		readIndex = 0;
		writeIndex = 0;
	}

	public final int getReadIndex() {
		return readIndex;
	}

	public final void setReadIndex(int readIndex) {
		this.readIndex = readIndex;
	}

	public final int getWriteIndex() {
		return writeIndex;
	}

	public final void setWriteIndex(int writeIndex) {
		this.writeIndex = writeIndex;
	}

}
