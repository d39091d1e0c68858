/*
 * Holds the reply for one goods item: the envelope fields come from BaseData and the item itself
 * sits in data, where every field is text except the isfav flag, which is an int.
 */
package com.dalnoren.mantun.data;

public class GoodsDetailData extends BaseData {

	public Goods data;

	public class Goods
	{
		public String goods_id;
		public String catid;
		public String title;
		public String description;
		/**
		 * Picture URLs separated by commas.
		 */
		public String thumbs;
		public String price1;
		public String price2;
		public String price1_desc;
		public String price2_desc;
		public String danwei1;
		public String danwei2;
		public String brand;
		public String size;
		public String bzq;
		public String bcfs;
		public String evas;
		public String shopname;
		public String shopurl;
		public String content;
		public int isfav;
	}
}
