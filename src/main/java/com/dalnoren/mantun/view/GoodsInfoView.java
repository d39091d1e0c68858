/*
 * A goods row showing a thumbnail, title, description, a price and quantity line, and a
 * rating-and-comment section. The hide and show methods switch between a listing layout and a
 * review layout by changing visibility, and for each shared view the last call wins. The commit
 * button checks the comment and hands the rating and text to a listener set through
 * setOnClickCommitListener.
 */
package com.dalnoren.mantun.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GoodsInfoView extends RelativeLayout{

	Context mContext;
	View mView;
	ImageView mImageThumb;
	TextView mTxtTitle;
	TextView mTxtDescription;
	RatingBar mStarBar;
	LinearLayout mLinearComment;
	LinearLayout mLinearPriceNum;
	TextView mTxtPrice;
	TextView mTxtNums;
	EditText mEditCommentContent;
	Button mBtnCommitComment;
	LinearLayout.LayoutParams lp = null;
	public DisplayImageOptions options;
	public GoodsInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
		// A square thumbnail a quarter of the screen width, for example 270 px on a 1080 px
		// screen. It is computed once here and applied in setData.
		lp = new LinearLayout.LayoutParams(Global.screenWidth/4, Global.screenWidth/4);
		lp.leftMargin = Global.dipTopx(mContext, 5);
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_info, GoodsInfoView.this);
		mImageThumb = (ImageView) mView.findViewById(R.id.image_goodsinfo_item_thumb);
		mTxtTitle = (TextView) mView.findViewById(R.id.tv_goodsinfo_item_title);
		mTxtDescription = (TextView) mView.findViewById(R.id.tv_goodsinfo_item_description);
		mLinearPriceNum = (LinearLayout) mView.findViewById(R.id.linear_goodsinfo_item_pricenum);
		mLinearComment = (LinearLayout) mView.findViewById(R.id.linear_goodsinfo_item_comment);
		mStarBar = (RatingBar) mView.findViewById(R.id.rb_goodsinfo_item_comment);
		mTxtPrice = (TextView) mView.findViewById(R.id.tv_goodsinfo_item_price);
		mTxtNums = (TextView) mView.findViewById(R.id.tv_goodsinfo_item_nums);
		mEditCommentContent = (EditText) mView.findViewById(R.id.edit_goodsinfo_item_comment_content);
		mBtnCommitComment = (Button) mView.findViewById(R.id.btn_goodsinfo_item_commit_comment);
		mBtnCommitComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The rating is truncated, so 3.5 stars is sent as 3.
				int starnum = (int) mStarBar.getRating();
				String comment = mEditCommentContent.getText().toString();
				// Only null or zero-length text is refused, with a toast; text made only of
				// whitespace still goes through.
				if(TextUtils.isEmpty(comment)){
					Global.showToast("评价内容不能为空", mContext);
				} else {
					clickCommit(starnum, comment);
				}
			}
		});
	}
	
	/**
	 * Leaves the description visible, unlike showStarBar.
	 */
	public void hidePriceNum() {
		mLinearPriceNum.setVisibility(View.GONE);
		mStarBar.setVisibility(View.GONE);
		mLinearComment.setVisibility(View.GONE);
	}
	
	public void showStarBar() {
		mTxtDescription.setVisibility(View.GONE);
		mLinearPriceNum.setVisibility(View.GONE);
		mStarBar.setVisibility(View.VISIBLE);
		mLinearComment.setVisibility(View.VISIBLE);
	}
	
	public void hideStarBar() {
		mTxtDescription.setVisibility(View.VISIBLE);
		mLinearPriceNum.setVisibility(View.VISIBLE);
		mStarBar.setVisibility(View.GONE);
		mLinearComment.setVisibility(View.GONE);
	}
	
	/**
	 * Hides just the price text, and the quantity stays. hideStarBar does not bring the price
	 * back, because it only shows the row.
	 */
	public void hidePrice() {
		mTxtPrice.setVisibility(View.GONE);
		mStarBar.setVisibility(View.GONE);
		mLinearComment.setVisibility(View.GONE);
	}
	
	public void setData(String imageurl, String title, String description, String price, String nums){
		mImageThumb.setLayoutParams(lp);
		mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(imageurl, mImageThumb, options);
		mTxtTitle.setText(title);
		mTxtDescription.setText(description);
		// Values are shown as given: price "25" becomes "￥25", nums "2" becomes "x2", and a null
		// string shows as "null".
		mTxtPrice.setText("￥"+price);
		mTxtNums.setText("x"+nums);
	}
	
	OnClickCommitListener onclickcommitlistener;
	public interface OnClickCommitListener{
		public void clickCommitListener(int num, String comment);
	}
	public void setOnClickCommitListener(OnClickCommitListener l){
		onclickcommitlistener = l;
	}
	/**
	 * Without a listener the comment is dropped.
	 */
	private void clickCommit(int num, String comment) {
		if(onclickcommitlistener != null){
			onclickcommitlistener.clickCommitListener(num, comment);
		}
	}
}
