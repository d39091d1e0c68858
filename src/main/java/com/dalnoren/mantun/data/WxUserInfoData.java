package com.dalnoren.mantun.data;

/**
 * Reply of the WeChat sign-in API's sns/userinfo (no shop envelope).
 */
public class WxUserInfoData {
	public String openid;
	public String nickname;
	public String headimgurl;
}
