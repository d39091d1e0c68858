/*
 * Holds a city's name and its CityID, both as strings.
 */
package com.dalnoren.mantun.data;

public class CityData {
	public String name;
	public String CityID;
}
