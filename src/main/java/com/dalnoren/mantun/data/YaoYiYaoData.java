/*
 * Holds one goods_id and title pair under data.
 */
package com.dalnoren.mantun.data;

public class YaoYiYaoData extends BaseData {

	public YaoGoods data;
	public class YaoGoods{
		
		public String goods_id;
		
		public String title;
	}
}
