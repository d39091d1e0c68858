/*
 * Full-screen image viewer: it reads either a list of images or a single image URL from the
 * launching intent and shows them in a swiping gallery, opening at the given position. initView
 * must run first, because both display branches use the gallery it looks up. The top bar's back
 * button closes the screen.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.BrowseImageAdapter;
import com.dalnoren.mantun.view.MyGallery;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

/**
 * 大图显示
 * 
 */
public class BrowseImageActivity extends BaseActivity
{
	TopBarView mTopbar = null;
	MyGallery gallery = null;
	String id = "";
	ArrayList<String> mList = null;
	String mUrl = "";
	BrowseImageAdapter mAdapter = null;
	String imgtype = "1";
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_image);
		mAdapter = new BrowseImageAdapter(this);
		
		id = getIntent().getStringExtra("id");
		imgtype = getIntent().getStringExtra("imgtype");

		mList = getIntent().getStringArrayListExtra("images");
		mUrl = getIntent().getStringExtra("imageurl");
		position = getIntent().getIntExtra("position", 0);
		initView();

		// A single URL takes priority over the list and is wrapped in a one-element list so the
		// same adapter can show it; if neither branch applies, the gallery gets no adapter and
		// stays empty.
		if (!TextUtils.isEmpty(mUrl))
		{
			ArrayList<String> list = new ArrayList<String>();
			list.add(mUrl);
			mAdapter.setList(list);
			gallery.setAdapter(mAdapter);
			gallery.setSelection(position);
		} 
		else if (TextUtils.isEmpty(id) && mList != null && mList.size() > 0)
		{
			getAttachmentForLocal();
		}
	}

	private void initView()
	{
		mTopbar = (TopBarView) findViewById(R.id.topbar_browse_image);
		mTopbar.setTitle("");
		mTopbar.setOnClickTopbar(new TopBarView.OnClickTopbarView()
		{
			@Override
			public void onClickTopbarView(String flag)
			{
				if ("left".equals(flag))
				{
					finish();
				}
			}
		});

		gallery = (MyGallery) findViewById(R.id.img_browse_image);
		gallery.setSpacing(20);
	}

	public void getAttachmentForLocal()
	{
		mAdapter.setList(mList);
		gallery.setAdapter(mAdapter);
		gallery.setSelection(position);

	}

}
