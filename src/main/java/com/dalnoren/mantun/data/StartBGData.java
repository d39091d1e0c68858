/*
 * Carries one thumb string, nested under data in a BaseData subclass.
 */
package com.dalnoren.mantun.data;

public class StartBGData extends BaseData {

	public StartBG data;
	public class StartBG
	{
		public String thumb;
	}
}
