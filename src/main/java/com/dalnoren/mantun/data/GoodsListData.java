/*
 * Holds one page of the goods list: the items are in data and the page number is in page, next to
 * the envelope fields from BaseData.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;
import java.util.ArrayList;

public class GoodsListData extends BaseData {

	public ArrayList<GoodsListItemData> data;
	/**
	 * Page served, echoed by get_goods.
	 */
	public int page;

	public class GoodsListItemData implements Serializable
	{
		/**
		 * goods_id is an int here, while GoodsDetailData keeps its goods_id as text.
		 */
		public int goods_id;
		public String title;
		public String description;
		public String thumb;
		public String price1;
		public String price2;
		public String danwei1;
		public String danwei2;
		public String distance;
		public String price;
		public String danwei;
		public String endday;
	}
}
