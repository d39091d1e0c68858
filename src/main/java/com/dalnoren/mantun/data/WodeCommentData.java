/*
 * Holds a list of comment entries, each joining content and score with goods details; every field
 * is a string.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class WodeCommentData extends BaseData {
	
	public ArrayList<WodeCommentItem> data;
	
	public class WodeCommentItem
	{
		public String addtime;
		public String content;
		public String description;
		public String evaid;
		public String goods_id;
		public String price1;
		public String price2;
		public String score;
		public String thumb;
		public String title;
	}
}
