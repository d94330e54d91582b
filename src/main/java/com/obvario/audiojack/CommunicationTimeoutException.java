package com.obvario.audiojack;

/**
 * This exception is thrown when the reader does not reply in time.
 *
 */
public class CommunicationTimeoutException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public CommunicationTimeoutException(String detailMessage) {
		super(detailMessage);
	}
}
