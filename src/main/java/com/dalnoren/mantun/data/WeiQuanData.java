/*
 * Holds a list of name and typeid string pairs under data.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class WeiQuanData extends BaseData{
	public ArrayList<WeiQuan> data;
	public class WeiQuan
	{
	public String name;
	public String typeid;
	}

}
