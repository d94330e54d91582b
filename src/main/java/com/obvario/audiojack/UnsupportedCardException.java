package com.obvario.audiojack;

/**
 * This exception is thrown when the card's ATR can't be read.
 *
 */
public class UnsupportedCardException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedCardException(String detailMessage) {
		super(detailMessage);
	}
}
