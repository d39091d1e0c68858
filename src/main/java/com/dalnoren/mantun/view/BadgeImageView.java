/*
 * Draws a number badge: a filled circle with the number text centred in it, placed to the right of
 * a left offset and at the top, middle or bottom of the view. setBadgeNum stores and measures the
 * text, onMeasure sizes the view around the circle unless the size is exact, and onDraw works out
 * the circle's radius and centre from those measurements.
 */
package com.dalnoren.mantun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;

public class BadgeImageView extends ViewGroup{

	Context mContext;
	
	int viewWidth;
	int viewHeight;
	
	int badgeWidth;
	int badgeHeight;
	
	float numTextWidth;
	float numTextHeight;
	
	private Rect mBounds = new Rect();
	Paint mPaint1 = new Paint();
	Paint mPaint2 = new Paint();
	
	String num = "";
	
	private int badgeLeftMargin;
	
	/**
	 * Vertical placements, picked in onDraw's switch through badgePosition.
	 */
	public static class Mode{
		public static final int TOP = 0;
		public static final int MIDDLE = 1;
		public static final int BOTTOM = 2;
	}
	
	int badgePosition = Mode.TOP;
	

	/**
	 * Null or the literal text "null" becomes "0". This only stores and measures the text, which
	 * shows on the next draw.
	 */
	public void setBadgeNum(String badgenum) {
		if(badgenum == null || "null".equals(badgenum))
			badgenum = "0";
		this.num = badgenum;
		// The width is each character's width rounded up and summed, and the radius in onDraw
		// depends on it. The height comes from the tight glyph bounds and is used only to centre
		// the baseline.
		numTextWidth = getTextWidth(mPaint2, num);
		mPaint2.getTextBounds(num, 0, num.length(), mBounds);
		numTextHeight = mBounds.height();
	}

	public BadgeImageView(Context context) {
		super(context);
	}

	public BadgeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Only this constructor sets the context, paints and margin, and lets the view draw. The
	 * other two leave them at their defaults.
	 */
	public BadgeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// A ViewGroup skips onDraw by default, so without this the badge would never be painted.
		setWillNotDraw(false);
		mPaint1.setAntiAlias(true);
		mPaint1.setStyle(Paint.Style.FILL);
		mPaint1.setColor(getResources().getColor(R.color.app_theme_green));
		mPaint2.setColor(getResources().getColor(R.color.smssdk_gray_press));
		mPaint2.setTextSize(Global.dipTopx(mContext, 10));
		
		mBounds = new Rect();
		
		badgeLeftMargin = Global.dipTopx(mContext, 5);
	}

	/**
	 * No children are placed; the view only draws.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int widthmode = MeasureSpec.getMode(widthMeasureSpec);
		int widthsize = MeasureSpec.getSize(widthMeasureSpec);
		if(widthmode == MeasureSpec.EXACTLY) {
			width = widthsize;
		} else {
			// This ends at the circle's right edge: onDraw puts the centre at badgeWidth + margin
			// + radius, and the diameter is numTextWidth + 10.
			width = badgeWidth+badgeLeftMargin+(int)numTextWidth+10;
		}
		
		int height;
		int heightmode = MeasureSpec.getMode(heightMeasureSpec);
		int heightsize = MeasureSpec.getSize(heightMeasureSpec);
		if(heightmode == MeasureSpec.EXACTLY) {
			height = heightsize;
		} else {
			// At least the circle's height.
			height = Math.max(badgeHeight, (int)numTextWidth+10);
		}
		setMeasuredDimension(width, height);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// The radius is half of the text width plus 10 px of padding. For example, a "5" that is 6
		// px wide gives radius 8, so with TOP the centre is 8 px down and the text starts 3 px
		// left of centre.
		float radiux = (numTextWidth+10)/2;
		float x = badgeWidth + radiux + badgeLeftMargin;
		float y = 0;
		switch (badgePosition) {
		case Mode.TOP:
			y = radiux;
			break;
		case Mode.MIDDLE:
			y = viewHeight/2;
			break;
		case Mode.BOTTOM:
			y = viewHeight - radiux;
			break;
		default:
			break;
		}
		canvas.drawCircle(x, y, radiux, mPaint1);
		// The baseline sits half the glyph height below the centre, so the digits look vertically
		// centred.
		canvas.drawText(num, x-numTextWidth/2, y+numTextHeight/2, mPaint2);
	}
	
	/**
	 * Returns 0 for null or empty text. For example, widths 5.2 and 6.1 add up to 6 + 7 = 13.
	 */
	private int getTextWidth(Paint paint, String str) {
		
	      int iRet = 0;

	      if (str != null && str.length() > 0) {

	         int len = str.length();

	         float[] widths = new float[len];

	         paint.getTextWidths(str, widths);

	         for (int j = 0; j < len; j++) {

	            iRet += (int) Math.ceil(widths[j]);

	         }

	      }

	      return iRet;

	}
}
