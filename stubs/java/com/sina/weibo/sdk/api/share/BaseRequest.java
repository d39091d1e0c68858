package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's request base.
 */
public abstract class BaseRequest {
	public String transaction;
}
