/*
 * Reply whose data holds an order id and a shop name. It also holds a list of goods rows with
 * names, picture, counts and text fields, and a list of ship items, each with id, name and price,
 * all strings.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class CangTiHuoDetailsData extends BaseData {

	public TiHuoDetails data;

	public class TiHuoDetails
	{
		public String orderid;
		public String shopname;
		public ArrayList<GoodsInfoByOrder> goods_list;
		public ArrayList<ShipItem> shop_ship;

		public class GoodsInfoByOrder
		{
			public String car_id;
			public String goods_name;
			public String goods_thumb;
			public String description;
			public String nums;
			public String lastnums;
			public String minnums;
			public String danwei2;
			public String textdesc;
			public String canpick;
		}

		public class ShipItem
		{
			public String shipid;
			public String shipname;
			public String ship_price;
		}
	}
}
