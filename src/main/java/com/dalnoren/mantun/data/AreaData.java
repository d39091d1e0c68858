/*
 * Plain holder for one area name, kept in DisName.
 */
package com.dalnoren.mantun.data;

public class AreaData {
	public String DisName;
}
