/*
 * Holds one VersionInfo under data; its five fields are strings, so any numeric use needs parsing.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;

public class VersionUpdateData extends BaseData {

	public VersionInfo data;
	
	public class VersionInfo implements Serializable
	{
		public String appurl;
		public String code;
		public String number;
		public String updatelog;
		public String version;
	}
}
