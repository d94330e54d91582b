package com.obvario.audiojack;

/**
 * This exception is thrown when a reader not started situation occurs. 
 *
 */
public class ReaderNotStartedException extends ReaderException {

	/**
	 * Fixed, so the serialized form stays compatible while the fields of the class are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ReaderNotStartedException() {
		super();
	}

	public ReaderNotStartedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ReaderNotStartedException(String detailMessage) {
		super(detailMessage);
	}

	public ReaderNotStartedException(Throwable throwable) {
		super(throwable);
	}
}
