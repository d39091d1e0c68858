/*
 * Holds the shopping cart grouped by shop: data has one entry per shop, and each entry lists its
 * cart lines in goods_list.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class ShoppingCartListData extends BaseData {

	public ArrayList<ShoppingCartData> data;

	public class ShoppingCartData
	{
		/**
		 * shopid is an int, while every field of a cart line is text.
		 */
		public int shopid;
		public String shopname;
		public ArrayList<GoodsShoppingCart> goods_list;

		public class GoodsShoppingCart
		{
			public String car_id;
			public String goods_id;
			public String buy_type;
			public String price;
			public String nums;
			public String danwei1;
			public String danwei2;
			public String goods_thumb;
			public String goods_name;
			public String description;
		}
	}
}
