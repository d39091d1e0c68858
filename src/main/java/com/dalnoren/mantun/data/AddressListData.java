/*
 * Address list reply; each AddressItem holds consignee_id, name, phone, two address lines, zipcode
 * and isdefault, all strings, and is Serializable.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressListData extends BaseData {

	public ArrayList<AddressItem> data;

	public class AddressItem implements Serializable
	{
		public String consignee_id;
		public String name;
		public String phone;
		public String address1;
		public String address2;
		public String zipcode;
		public String isdefault;
	}
}
