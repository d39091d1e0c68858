package com.dalnoren.mantun.data;

import java.io.Serializable;

/**
 * Third-party (QQ/WeChat/Weibo) sign-in result, handed to the binding login.
 */
public class BindignLoginData implements Serializable {
	public String openid;
	public String nickname;
	public String avatar_url;
}
