package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's answer listener.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
