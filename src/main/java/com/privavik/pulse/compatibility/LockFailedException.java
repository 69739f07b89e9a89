package com.privavik.pulse.compatibility;

/**
 * Thrown when the install folder of a profile is already locked by another holder.
 */
public class LockFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
