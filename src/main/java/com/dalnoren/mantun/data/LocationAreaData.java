/*
 * Holds a list of areas, each an id and a name, under the BaseData envelope.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class LocationAreaData extends BaseData {

	public ArrayList<Area> data;

	public class Area
	{
		public String areaid;
		public String name;
	}
}
