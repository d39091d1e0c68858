/*
 * Holds the prepay_id returned for a payment, under the BaseData envelope.
 */
package com.dalnoren.mantun.data;

public class PayResultData extends BaseData {

	public PayResult data;

	public class PayResult
	{
		public String prepay_id;
	}
}
