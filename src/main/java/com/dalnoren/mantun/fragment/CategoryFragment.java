/*
 * Shows top-level categories in a list and the selected one's subcategories in a grid.
 * onCreateView requests the top level; on that reply, mHandler prepends a synthetic "全部产品" entry
 * with catid 1 and requests its subcategories. Tapping another row refetches the grid, and tapping
 * a cell opens DianPuListActivity. Replies are routed by Message.what, and mProgress is shown for
 * each request and hidden on each reply.
 */
package com.dalnoren.mantun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.DianPuListActivity;
import com.dalnoren.mantun.adapter.CategoryOneAdapter;
import com.dalnoren.mantun.adapter.CategoryTwoAdapter;
import com.dalnoren.mantun.data.CategoryListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 分类（二级分类）
 */
public class CategoryFragment extends Fragment
{
	ListView mListCategory;
	GridView mGridCategory;
	ProgressBar mProgress;

	View view;
	/**
	 * The what tags for the two replies; as constant variables they can serve as case labels in
	 * mHandler.
	 */
	private final int mListDataRequestCode = 0;
	private final int mGridDataRequestCode = 1;
	CategoryOneAdapter mOneAdapter = null;
	CategoryTwoAdapter mTwoAdapter = null;

	/**
	 * Starts at 0, the index where the synthetic entry is placed, so tapping that row first sends
	 * no request.
	 */
	int mCurrOneCategoryIndex = 0;
	int mCurrOneCategoryID = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		view = inflater.inflate(R.layout.fragment_category, null);
		mOneAdapter = new CategoryOneAdapter(getActivity());
		mTwoAdapter = new CategoryTwoAdapter(getActivity());

		initView();

		getOneCategoryList();

		mOneAdapter.setSelectItem(0);
		mListCategory.setItemChecked(0, true);

		return view;
	}

	private void initView()
	{
		mListCategory = (ListView) view.findViewById(R.id.list_category_one);
		mGridCategory = (GridView) view.findViewById(R.id.grid_category_two);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);

		mListCategory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Re-tapping the selected row sends no duplicate request.
				if (mCurrOneCategoryIndex != position)
				{
					mCurrOneCategoryIndex = position;

					mTwoAdapter.clearList();
					mCurrOneCategoryID = mOneAdapter.getList().get(position).catid;

					// catid 1 is the synthetic entry, fetched with all=1; any other row, e.g.
					// catid 7, sends all=0, catid=7.
					if (mCurrOneCategoryID == 1)
					{
						// 全部产品
						getTwoCategoryList(1, mCurrOneCategoryID);
					}
					else
					{
						getTwoCategoryList(0, mCurrOneCategoryID);
					}

					mOneAdapter.setSelectItem(position);
					mListCategory.setItemChecked(position, true);
				}
			}
		});
		mGridCategory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), DianPuListActivity.class);
				intent.putExtra("cateid", mTwoAdapter.getList().get(position).catid);
				intent.putExtra("title", mTwoAdapter.getList().get(position).name);
				// Started on the host activity, so the result goes to its onActivityResult, not
				// this fragment's.
				getActivity().startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * 获取一级分类列表数据
	 */
	private void getOneCategoryList()
	{
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("all", "0"));
		params.add(new BasicNameValuePair("catid", "0"));
		// No setHandlerwhat here, so the reply carries DownLoadDataLib's default what; mHandler's
		// mListDataRequestCode branch handles the top-level list.
		DownLoadDataLib loadData = new DownLoadDataLib("post", new CategoryListData());
		loadData.setHandler(mHandler).getCategoryList(params);
	}

	/**
	 * 获取二级分类列表数据
	 * 
	 * @param catid
	 */
	private void getTwoCategoryList(int type, int catid)
	{
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// For example, (1, 1) sends all=1, catid=1 as strings.
		params.add(new BasicNameValuePair("all", type + ""));
		params.add(new BasicNameValuePair("catid", catid + ""));
		DownLoadDataLib loadData = new DownLoadDataLib("post", new CategoryListData());
		// mGridDataRequestCode routes this reply to the grid branch of mHandler.
		loadData.setHandlerwhat(mGridDataRequestCode).setHandler(mHandler).getCategoryList(params);
	}

	/**
	 * 接收处理数据
	 */
	Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Hidden on every message, null and error replies included.
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null)
			{
				// No retry is made; the current lists stay as they are.
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}
			else
			{
				// Both requests hand DownLoadDataLib a CategoryListData, which this cast relies
				// on; a code other than 1 or an empty list is dropped silently.
				CategoryListData data = (CategoryListData) msg.obj;
				int code = data.code;
				switch (msg.what)
				{
				case mListDataRequestCode:
					if (code == 1)
					{
						ArrayList<CategoryListData.Category> list = data.data;
						if (list != null && list.size() > 0)
						{
							// Category is an inner class, so it needs an outer CategoryListData
							// instance.
							CategoryListData.Category category = new CategoryListData().new Category();
							category.catid = 1;
							category.name = "全部产品";
							list.add(0, category);
							mOneAdapter.setList(list);
							mListCategory.setAdapter(mOneAdapter);
							// With the synthetic entry at index 0, this normally reads 1, so the
							// grid first loads via all=1.
							mCurrOneCategoryID = mOneAdapter.getList().get(0).catid;
							if (mCurrOneCategoryID == 1)
							{
								getTwoCategoryList(1, mCurrOneCategoryID);
							}
							else
							{
								getTwoCategoryList(0, mCurrOneCategoryID);
							}
						}
					}
					break;

				case mGridDataRequestCode:
					if (code == 1)
					{
						ArrayList<CategoryListData.Category> list = data.data;
						if (list != null && list.size() > 0)
						{
							// An empty result leaves the grid adapter as clearList left it.
							mTwoAdapter.setList(list);
							mGridCategory.setAdapter(mTwoAdapter);
							AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
							alpha.setDuration(80);
							LayoutAnimationController lac = new LayoutAnimationController(alpha);
							// Cells fade in over 80 ms each in random order.
							lac.setOrder(LayoutAnimationController.ORDER_RANDOM);
							mGridCategory.setLayoutAnimation(lac);
						}
					}
					break;
				}
			}
		}
	};

}
