/*
 * Reply carrying one AddressItem, in the same shape as address-list entries.
 */
package com.dalnoren.mantun.data;

public class DefaultAddressData extends BaseData {
	public AddressListData.AddressItem data;
}
