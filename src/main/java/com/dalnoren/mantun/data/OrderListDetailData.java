/*
 * Holds one order's full detail under the BaseData envelope: its status, payment, shipping and
 * recipient fields, and the goods it contains.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class OrderListDetailData extends BaseData {

	public OrderInfo data;

	public class OrderInfo
	{
		public String ordersn;
		public String status;
		public String statusname;
		/**
		 * Times are unix seconds as text.
		 */
		public String addtime;
		public String paytype;
		public String paytime;
		public String shiptype;
		public String shipno;
		public String shiptime;
		public String shipdesc;
		public String name;
		public String phone;
		public String address;
		public String zipcode;
		public String shopname;
		/**
		 * The goods here carry no id, only what is needed to show them.
		 */
		public ArrayList<GoodsInfo> goods_list;

		public class GoodsInfo
		{
			public String buy_type;
			public String goods_thumb;
			public String goods_name;
			public String description;
			public String price;
			public String nums;
			public String danwei1;
			public String danwei2;
		}
	}
}
