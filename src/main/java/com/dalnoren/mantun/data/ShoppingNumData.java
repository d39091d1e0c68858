/*
 * Holds a single string count, nums, inside a BaseData subclass.
 */
package com.dalnoren.mantun.data;

import java.io.Serializable;

public class ShoppingNumData extends BaseData {
	public Num data;
	public class Num implements Serializable {
		public String nums;
	}
}
