/*
 * Holds the ids of a newly returned order, orderid and ordersn, under the BaseData envelope.
 */
package com.dalnoren.mantun.data;

public class OrderSNReturnData extends BaseData {

	public OrderSN data;

	public class OrderSN
	{
		public String orderid;
		public String ordersn;
	}
}
