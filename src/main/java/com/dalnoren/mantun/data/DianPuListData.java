/*
 * Shop list reply; each entry has id, name, distance, shopurl, lat and lng strings, plus its goods
 * list.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class DianPuListData extends BaseData {

	public ArrayList<ShopListData> data;

	public class ShopListData
	{
		public String shopid;
		public String shopname;
		public String distance;
		public String shopurl;
		public String lat;
		public String lng;
		public ArrayList<GoodsListData.GoodsListItemData> goods;
	}
}
