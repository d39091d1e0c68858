package com.dalnoren.mantun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalnoren.mantun.data.Global;

/**
 * Picks a text size that lets the current text fit on one line within the measured width.
 */
public class ExpandTextView extends TextView{

	Context mContext;
	Paint mPaint;
	private Rect mBounds;
	public ExpandTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint = new Paint();
		mBounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int padding = getPaddingLeft();
		String text = getText().toString();
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(Global.dipTopx(mContext, 14));
		mPaint.getTextBounds(text.toString(), 0, text.length(), mBounds);
		float tvWidth = getMeasuredWidth() - padding * 2;
		float textWidth = mBounds.width();
		// shrink the text size until the text fits into the view width
		for (int i = 14; i > 5; i--) {
			// Each check uses the width measured at size i, 14dp on the first pass and the next size
			// down after each miss. When the text fits, the view takes size i in sp. If nothing fits
			// down to 6, the size is left as it was.
			if (tvWidth <= textWidth) {
				mPaint.setTextSize(Global.dipTopx(mContext, i - 1));
				mPaint.getTextBounds(text.toString(), 0, text.length(), mBounds);
				textWidth = mBounds.width();
			} else {
				setTextSize(i);
				break;
			}
		}
	}

}
