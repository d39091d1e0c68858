package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's shared message.
 */
public class WeiboMultiMessage {
	public BaseMediaObject mediaObject;
}
