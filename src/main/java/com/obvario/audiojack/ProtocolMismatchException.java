package com.obvario.audiojack;

/**
 * This exception is thrown when the preferred protocols do not match the card's.
 *
 */
public class ProtocolMismatchException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ProtocolMismatchException(String detailMessage) {
		super(detailMessage);
	}
}
