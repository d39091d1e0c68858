/*
 * Builds the entry animation for one list row: the row slides up from the parent's height to its
 * place while fading from transparent to opaque, over DURATION ms. The start delay staggers rows
 * that appear together on screen, so they come in one after another.
 */
package com.dalnoren.mantun.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * @类名称：AnimationBuilde
 * @类的功能说明：列表项入场动画（自下而上淡入）
 */
public class AnimationBuilde {

	static final long DURATION = 300;
	static final long DELAY = 100;

	/**
	 * animationStartMillis 为 -1 时立即开始；否则屏幕内的各项按位置依次延后 DELAY 毫秒
	 */
	public static AnimatorSet buildShowAnimatorList(ViewGroup parent, ListView listView, View view,
			long animationStartMillis, int lastAnimatedPosition, int firstAnimatedPosition) {
		long delay = 0;
		if (animationStartMillis != -1) {
			// onScreen is the index span of the visible rows, for example 3 when rows 4 to 7 are
			// showing.
			int onScreen = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
			// The stagger applies only when the animated range fits within the visible span;
			// otherwise every row starts at once.
			if (lastAnimatedPosition - firstAnimatedPosition <= onScreen) {
				// Each row is due (its offset + 1) × DELAY after the start, less the time already
				// passed. Start 1000, rows 2 to 5, current row 5 gives 1000 + 4 × 100 = 1400; at
				// 1250 the delay is 150, and at 1500 it is clamped to 0.
				delay = Math.max(0, animationStartMillis + (lastAnimatedPosition + 1 - firstAnimatedPosition) * DELAY
						- System.currentTimeMillis());
			}
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(new Animator[] { ObjectAnimator.ofFloat(view, "translationY", parent.getMeasuredHeight(), 0),
				ObjectAnimator.ofFloat(view, "alpha", 0, 1) });
		set.setDuration(DURATION);
		set.setStartDelay(delay);
		return set;
	}
}
