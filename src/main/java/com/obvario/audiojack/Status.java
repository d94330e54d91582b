package com.obvario.audiojack;

/**
 * This class represents the status response from an Audio Jack reader.
 */
public class Status {

	private int batteryLevel;
	private int sleepTimeout;

	/**
	 * Constructs a new object.
	 */
	public Status() {
		batteryLevel = 0;
		sleepTimeout = 0;
	}

	/**
	 * Constructs a new object and initializes its elements from a status
	 * response byte array.
	 * 
	 * @param buffer the status response byte array.
	 */
	public Status(byte[] buffer) {
		// A null buffer throws NullPointerException here before the null check runs.
		fromByteArray(buffer, 0, buffer.length);
	}

	/**
	 * Constructs a new object and initializes its elements from a status
	 * response byte array section.
	 * 
	 * @param buffer the status response byte array.
	 * @param offset the start offset of the status response byte array.
	 * @param length the length of the status response byte array.
	 */
	public Status(byte[] buffer, int offset, int length) {
		fromByteArray(buffer, offset, length);
	}

	/**
	 * Initializes the elements of this object from a status response byte array.
	 * 
	 * @param buffer the status response byte array.
	 */
	public void fromByteArray(byte[] buffer) {
		fromByteArray(buffer, 0, buffer.length);
	}

	/**
	 * Initializes the elements of this object from a status response byte array
	 * section.
	 * 
	 * @param buffer the status response byte array.
	 * @param offset the start offset of the status response byte array.
	 * @param length the length of the status response byte array.
	 */
	public void fromByteArray(byte[] buffer, int offset, int length) {
		// Needs the 4-byte header plus the battery level and sleep timeout bytes, 6 in all.
		// Invalid input leaves both values unchanged.
		if ((buffer == null) || (offset < 0) || (length < 6)
				|| (offset + length > buffer.length)) {
			return;
		}

		// Payload index = 4
		int index = offset + 4;

		// Battery Level
		batteryLevel = buffer[index] & 0xFF;
		// The sleep timeout is the byte right after the battery level. Both are masked to 0 to
		// 255.
		index++; // Increase after get byte

		// Sleep Timeout
		sleepTimeout = buffer[index] & 0xFF;
	}

	/**
	 * Gets the battery level.
	 * 
	 * @return the battery level.
	 */
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Gets the sleep timeout.
	 * 
	 * @return the sleep timeout.
	 */
	public int getSleepTimeout() {
		return sleepTimeout;
	}
}
