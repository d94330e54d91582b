package com.obvario.audiojack;

/**
 * This exception is the base of the exceptions thrown by the reader's card operations.
 *
 */
public class ReaderException extends Exception {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ReaderException() {
		super();
	}

	public ReaderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ReaderException(String detailMessage) {
		super(detailMessage);
	}

	public ReaderException(Throwable throwable) {
		super(throwable);
	}
}
