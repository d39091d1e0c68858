/*
 * Holds the url, title and text for sharing, under the BaseData envelope.
 */
package com.dalnoren.mantun.data;

public class ShareData extends BaseData {

	public ShareInfo data;

	public class ShareInfo
	{
		public String url;
		public String title;
		public String desc;
	}
}
