package com.obvario.audiojack;

/**
 * This exception is thrown when the card is not in the state that the operation needs.
 *
 */
public class InvalidDeviceStateException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidDeviceStateException(String detailMessage) {
		super(detailMessage);
	}
}
