/*
 * Holds one order's detail under the BaseData envelope, nested three levels deep: the order, then
 * its goods grouped by shop in car, then each shop's goods and couriers.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class OrderDetailData extends BaseData {

	public OrderInfo data;

	public class OrderInfo
	{
		public String orderid;
		public String ordersn;
		public String totalprice;
		public String iszp;
		public String addtime;
		/**
		 * One GoodsInfo per shop in the order, and each holds that shop's own goods_list.
		 */
		public ArrayList<GoodsInfo> car;

		public class GoodsInfo
		{
			public String shopid;
			public String shopname;
			/**
			 * isship is an int flag, while the other fields at this level are text or lists.
			 */
			public int isship;
			public ArrayList<GoodsList> goods_list;
			/**
			 * Couriers of the shop: null or not empty.
			 */
			public ArrayList<ShipList> shop_ship;

			public class GoodsList
			{
				public String goods_thumb;
				public String buy_type;
				public String goods_name;
				public String description;
				public String price;
				public String nums;
			}

			public class ShipList
			{
				public String shipid;
				public String shipname;
				public String ship_price;
			}
		}
	}
}
