package com.lw.rmi.core;

public class MethodNotFinding extends Exception {

	private static final long serialVersionUID = -2633643495835947216L;

	public MethodNotFinding() {}

	/**
	 * @param message
	 */
	public MethodNotFinding(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public MethodNotFinding(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MethodNotFinding(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public MethodNotFinding(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
