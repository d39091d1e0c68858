/*
 * Comment list reply; each item has avatar, username, score, addtime and content, all strings.
 */
package com.dalnoren.mantun.data;

import java.util.ArrayList;

public class CommentListData extends BaseData {

	public ArrayList<CommentItem> data;

	public class CommentItem
	{
		public String avatar;
		public String username;
		public String score;
		public String addtime;
		public String content;
	}
}
