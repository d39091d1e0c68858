package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's answer of the Weibo client: errCode 0 = done, 1 = cancelled,
 * 2 = failed.
 */
public class BaseResponse {
	public int errCode;
}
