/*
 * Wraps one avatar string in a Serializable inner class under data.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;

public class UploadAvatarReturnData extends BaseData {


	public AvatarUrl data;
	public class AvatarUrl implements Serializable
	{
		public String avatar;
	}
}
