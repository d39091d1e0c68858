/*
 * Holds the login reply, with the user's details as a UserInfoData in data.
 */
package com.dalnoren.mantun.data;

public class LoginData extends BaseData {
	public UserInfoData data;
}
