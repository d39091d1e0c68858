package com.dalnoren.mantun.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Countdown text of a flash sale row, e.g. "剩余 2天 05:04:03", ticking every second; "已结束" at
 * zero.
 */
public class TimerView extends TextView {

	CountDownTimer mTimer;

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rows are recycled, so the countdown of the previous item stops first.
	 * @param remaining milliseconds left
	 */
	public void reStart(long remaining) {
		if (mTimer != null) {
			mTimer.cancel();
		}
		showTime(remaining);
		if (remaining <= 0) {
			return;
		}
		mTimer = new CountDownTimer(remaining, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				showTime(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				showTime(0);
			}
		};
		mTimer.start();
	}

	private void showTime(long millis) {
		if (millis <= 0) {
			setText("已结束");
			return;
		}
		long s = millis / 1000;
		setText(String.format("剩余 %d天 %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60));
	}
}
