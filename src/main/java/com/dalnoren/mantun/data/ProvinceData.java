/*
 * Holds one province with its name and ProID; ParseAddressUtilsThread fills both fields from
 * address.json. Unlike the replies, it has no BaseData envelope.
 */
package com.dalnoren.mantun.data;

public class ProvinceData {
	public String name;
	public String ProID;
}
