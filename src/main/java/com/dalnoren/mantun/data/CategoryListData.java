/*
 * Category list reply; each entry has an int catid, a name and a thumb image.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class CategoryListData extends BaseData {

	public ArrayList<Category> data;

	public class Category
	{
		public int catid;
		public String name;
		public String thumb;
	}
}
