package com.dalnoren.mantun.data;

/**
 * Reply of the WeChat sign-in API's sns/oauth2/access_token (no shop envelope).
 */
public class WxAccessTokenData {
	public String access_token;
	public String openid;
}
