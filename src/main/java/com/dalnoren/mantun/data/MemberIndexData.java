/*
 * Holds the member index reply, with the user's details as a UserInfoData in data.
 */
package com.dalnoren.mantun.data;

public class MemberIndexData extends BaseData {
	public UserInfoData data;
}
