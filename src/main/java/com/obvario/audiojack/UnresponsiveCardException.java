package com.obvario.audiojack;

/**
 * This exception is thrown when the card does not respond to a reset.
 *
 */
public class UnresponsiveCardException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public UnresponsiveCardException(String detailMessage) {
		super(detailMessage);
	}
}
