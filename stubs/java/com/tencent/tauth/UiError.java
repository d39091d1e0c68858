package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's error answer (the stand-in never fails, so none is made).
 */
public class UiError {
	public int errorCode;
	public String errorMessage;
}
