package com.dalnoren.mantun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;

/**
 * Green title bar: a left and a right container around a title, or around a search box. A tap on a
 * container reports "left" or "right"; child views with their own click listener take their own
 * taps. In search mode the search key reports the typed keyword instead.
 */
public class TopBarView extends RelativeLayout {

	public interface OnClickTopbarView {
		void onClickTopbarView(String flag);
	}

	RelativeLayout mRelativeLeft, mRelativeRight;
	TextView mTxtTitle;
	EditText mEditSearch;
	OnClickTopbarView mOnClickTopbar;

	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_topbar, this);
		mRelativeLeft = (RelativeLayout) findViewById(R.id.relative_topbar_left);
		mRelativeRight = (RelativeLayout) findViewById(R.id.relative_topbar_right);
		mTxtTitle = (TextView) findViewById(R.id.tv_topbar_title);
		mEditSearch = (EditText) findViewById(R.id.edit_topbar_search);
		mRelativeLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTopbar("left");
			}
		});
		mRelativeRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTopbar("right");
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME search action comes without an event; the enter key comes twice, on key
				// down and on key up, and searches once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					onClickTopbar(v.getText().toString());
				}
				return true;
			}
		});
	}

	public void setOnClickTopbar(OnClickTopbarView onClickTopbar) {
		mOnClickTopbar = onClickTopbar;
	}

	private void onClickTopbar(String flag) {
		if (mOnClickTopbar != null) {
			mOnClickTopbar.onClickTopbarView(flag);
		}
	}

	/**
	 * Also leaves search mode.
	 */
	public void setTitle(String title) {
		mTxtTitle.setText(title);
		mTxtTitle.setVisibility(View.VISIBLE);
		mEditSearch.setVisibility(View.GONE);
	}

	public void setSearchView() {
		mTxtTitle.setVisibility(View.GONE);
		mEditSearch.setVisibility(View.VISIBLE);
	}

	public void setLeftView(View view) {
		setContainerView(mRelativeLeft, view);
	}

	public void setRightView(View view) {
		setContainerView(mRelativeRight, view);
	}

	public void hideLeftView() {
		mRelativeLeft.setVisibility(View.GONE);
	}

	public void hideRightView() {
		mRelativeRight.setVisibility(View.GONE);
	}

	private void setContainerView(RelativeLayout container, View view) {
		// MainActivity hands in the same view on every tab switch, so it leaves its old parent
		// first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.removeAllViews();
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(view, lp);
		container.setVisibility(View.VISIBLE);
	}
}
