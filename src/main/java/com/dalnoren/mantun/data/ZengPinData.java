/*
 * Holds a list of goods entries under data; each entry itself extends BaseData.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class ZengPinData extends BaseData {

	public ArrayList<ZengPin> data;
	
	public class ZengPin extends BaseData
	{
		public String description;
		public String goods_id;
		public String thumb;
		public String title;
	}
}
