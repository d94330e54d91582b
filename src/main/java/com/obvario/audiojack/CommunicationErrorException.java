package com.obvario.audiojack;

/**
 * This exception is thrown when the reader's reply is wrong or reports an error.
 *
 */
public class CommunicationErrorException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public CommunicationErrorException(String detailMessage) {
		super(detailMessage);
	}
}
