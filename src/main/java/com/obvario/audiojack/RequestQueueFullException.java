package com.obvario.audiojack;

/**
 * This exception is thrown when the reader's request queue does not take the command.
 *
 */
public class RequestQueueFullException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public RequestQueueFullException(String detailMessage) {
		super(detailMessage);
	}
}
