package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class BannerListData extends BaseData {

	public ArrayList<Banner> data;

	public class Banner
	{
		/**
		 * Kept as text; parse it before opening the goods.
		 */
		public String goods_id;
		public String title;
		public String thumb;
	}
}
