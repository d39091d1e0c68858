/*
 * Holds a list of orders, each with its own goods, under the BaseData envelope. OrderInfo and
 * GoodsInfoByOrder are Serializable, so they can be placed into a Bundle or Intent as a whole.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderListData extends BaseData {

	public ArrayList<OrderInfo> data;

	public class OrderInfo implements Serializable
	{
		public String orderid;
		public String ordersn;
		public String shopname;
		public String status;
		public String statusname;
		public String buy_type;
		public String totalprice;
		public String ship_price;
		public String other_price;
		/**
		 * Each order has its own goods, with price, amount and units kept as text, and lastnums
		 * next to nums.
		 */
		public ArrayList<GoodsInfoByOrder> goods_list;

		public class GoodsInfoByOrder implements Serializable
		{
			public String goods_id;
			public String buy_type;
			public String goods_thumb;
			public String goods_name;
			public String description;
			public String price;
			public String nums;
			public String danwei1;
			public String danwei2;
			public String lastnums;
		}
	}
}
