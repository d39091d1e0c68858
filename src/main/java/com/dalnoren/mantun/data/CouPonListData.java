/*
 * Reply listing CouPonData entries with discount_id, price, usetype and typeid, all kept as
 * strings.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class CouPonListData extends BaseData {

	public ArrayList<CouPonData> data;

	public class CouPonData
	{
		public String discount_id;
		public String price;
		public String usetype;
		public String typeid;
	}
}
