package com.obvario.audiojack;

/**
 * This exception is thrown when the card operation times out.
 *
 */
public class CardTimeoutException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public CardTimeoutException(String detailMessage) {
		super(detailMessage);
	}
}
