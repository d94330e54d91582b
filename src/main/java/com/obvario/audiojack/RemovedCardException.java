package com.obvario.audiojack;

/**
 * This exception is thrown when the card has been removed.
 *
 */
public class RemovedCardException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public RemovedCardException(String detailMessage) {
		super(detailMessage);
	}
}
