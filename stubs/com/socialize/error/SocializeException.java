package com.socialize.error;

/** Stand-in for Socialize's SocializeException: a share that failed. */
public class SocializeException extends Exception {
	public SocializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
