package com.dalnoren.mantun.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the FontAwesome font, so the R.string.icon_* glyphs show as icons.
 */
public class FontIconTextView extends TextView {

	public FontIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf"));
	}
}
