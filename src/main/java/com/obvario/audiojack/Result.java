package com.obvario.audiojack;

/**
 * This class represents the result response from the Audio Jack readers.
 */
public class Result {

	/* The error code. */
	private int errorCode;

	/** The ERROR_SUCCESS status code. */
	public static final int ERROR_SUCCESS = 0x00;

	/** The ERROR_PICC_NO_CARD status code. */
	public static final int ERROR_PICC_NO_CARD = 0xF6;

	/** The ERROR_VERIFICATION_FAILED status code. */
	public static final int ERROR_VERIFICATION_FAILED = 0xF7;

	/** The ERROR_FLASH_DATA_CORRUPTED status code. */
	public static final int ERROR_FLASH_DATA_CORRUPTED = 0xF8;

	/** The ERROR_DUKPT_DATA_CORRUPTED status code. */
	public static final int ERROR_DUKPT_DATA_CORRUPTED = 0xF9;

	/** The ERROR_DUKPT_OPERATION_CEASED status code. */
	public static final int ERROR_DUKPT_OPERATION_CEASED = 0xFA;

	/** The ERROR_UNKNOWN status code. */
	public static final int ERROR_UNKNOWN = 0xFB;

	/** The ERROR_INVALID_START_BYTE status code. */
	public static final int ERROR_INVALID_START_BYTE = 0xFC;

	/** The ERROR_INVALID_CHECKSUM status code. */
	public static final int ERROR_INVALID_CHECKSUM = 0xFD;

	/** The ERROR_INVALID_PARAMETER status code. */
	public static final int ERROR_INVALID_PARAMETER = 0xFE;

	/** The ERROR_INVALID_COMMAND status code. */
	public static final int ERROR_INVALID_COMMAND = 0xFF;

	/**
	 * Constructs a new object.
	 */
	public Result() {
		errorCode = ERROR_SUCCESS;
	}

	/**
	 * Constructs a new object and initializes its elements from a result
	 * response byte array.
	 * 
	 * @param buffer the result response byte array.
	 */
	public Result(byte[] buffer) {
		// A null buffer throws NullPointerException here, since its length is read before
		// fromByteArray checks for null.
		fromByteArray(buffer, 0, buffer.length);
	}

	/**
	 * Constructs a new object and initializes its elements from a result
	 * response byte array section.
	 * 
	 * @param buffer the result response byte array.
	 * @param offset the start offset of the result response byte array.
	 * @param length the length of the result response byte array.
	 */
	public Result(byte[] buffer, int offset, int length) {
		fromByteArray(buffer, offset, length);
	}

	/**
	 * Initializes the elements of this object from a result response byte array.
	 * 
	 * @param buffer the result response byte array.
	 */
	public void fromByteArray(byte[] buffer) {
		// A null buffer throws NullPointerException here for the same reason.
		fromByteArray(buffer, 0, buffer.length);
	}

	/**
	 * Initializes the elements of this object from a result response byte array
	 * section.
	 * 
	 * @param buffer the result response byte array.
	 * @param offset the start offset of the result response byte array.
	 * @param length the length of the result response byte array.
	 */
	public void fromByteArray(byte[] buffer, int offset, int length) {
		// The error code follows a 4-byte header, so 5 bytes are the minimum. Invalid input
		// returns without changing errorCode.
		if ((buffer == null) || (offset < 0) || (length < 5)
				|| (offset + length > buffer.length)) {
			return;
		}

		// Payload index = 4
		int index = offset + 4;

		// The mask keeps codes within 0 to 255, so they compare equal to constants such as 0xFF.
		// Without it, that byte would read as -1.
		errorCode = buffer[index] & 0xFF;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
