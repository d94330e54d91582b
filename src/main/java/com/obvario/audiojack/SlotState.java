/*
 * Groups six int values for one slot, all zero when built and after reset. Count, offset, checksum
 * and mode are only read and written, while retryCount and sizeLimit can also be stepped down by
 * one.
 */
package com.obvario.audiojack;

final class SlotState {

	private int count;
	private int retryCount;
	private int sizeLimit;
	private int offset;
	private int checksum;
	private int mode;

	public SlotState() {
	}

	public final void reset() {
		count = 0;
		retryCount = 0;
		sizeLimit = 0;
		offset = 0;
		checksum = 0;
		mode = 0;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final int getRetryCount() {
		return retryCount;
	}

	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Subtracts one with no lower bound, so a call at zero gives -1.
	 */
	public final void decrementRetryCount() {
		retryCount--;
	}

	public final int getSizeLimit() {
		return sizeLimit;
	}

	public final void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	/**
	 * Same as decrementRetryCount: no floor, so zero drops to -1.
	 */
	public final void decrementSizeLimit() {
		sizeLimit--;
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getChecksum() {
		return checksum;
	}

	public final void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public final int getMode() {
		return mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

}
