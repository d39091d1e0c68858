package com.amap.api.location.core;

/**
 * Stand-in for the AMap location SDK's error state of a fix; the stand-in device always gets its
 * fix, so the state is "no error" (code 0).
 */
public class AMapLocException extends Exception {

	public AMapLocException() {
		super("success");
	}

	public int getErrorCode() {
		return 0;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
