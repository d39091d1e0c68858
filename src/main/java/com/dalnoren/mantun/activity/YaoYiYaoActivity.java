/*
 * Runs a shake-for-a-gift screen. An accelerometer listener, registered while resumed, turns the
 * change between samples into a shake speed; above a threshold it vibrates the phone and posts a
 * gift request. The reply handler shows a miss or win dialog, each able to close the screen, then
 * reopens the shake gate two seconds later; a failed reply reopens it at once. A rotation
 * animation swings the icon from creation until destruction.
 */
package com.dalnoren.mantun.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.YaoYiYaoData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;

public class YaoYiYaoActivity extends Activity implements SensorEventListener {

	TopBarView mTopBar;
	SensorManager sensorManager = null;
	// 声明一个震动对象
	Vibrator vibrator = null;
	// 定义上次更新之间的时间间隔
	private static final int UPTATE_INTERVAL_TIME = 50;
	// 定义加速度传感器值的变量
	private float lastX;
	private float lastY;
	private float lastZ;
	// 摇晃速度阈值
	int SPEED_SHRESHOLD = 3000;
	// 上一次更新的时间
	private long lastUpdateTime;
	ImageView mImageIcon;
	ProgressBar mProgress;
	/**
	 * Shake gate: it is cleared when a shake fires a request and set again 2 s after a non-null
	 * reply, or at once after a failed one, so one shake sends one request.
	 */
	boolean flag = true;
	/** The icon's endless swing, cancelled when the screen is destroyed. */
	ObjectAnimator mAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoyiyao);
		initView();
		// Must follow initView, because it animates mImageIcon found there; it also sets
		// mAnimator, which onDestroy cancels.
		openAnim(true);
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_yaoyiyao);
		mTopBar.setTitle("摇一摇");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mImageIcon = (ImageView) findViewById(R.id.image_yaoyiyao_icon);
		// 获取传感器管理器的实例
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// 得到震动服务的实例
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mProgress = (ProgressBar) findViewById(R.id.progress);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 取消监听
		sensorManager.unregisterListener(this);
		// 关闭震动
		vibrator.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAnimator was set by openAnim in onCreate, so it exists here.
		mAnimator.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 为传感器注册监听器
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Samples closer than 50 ms to the last handled one are dropped without updating the
		// stored values, so each delta spans at least 50 ms.
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;
		// 传感器信息改变时执行该方法
		float x = event.values[0]; // x轴方向的重力加速度，向右为正
		float y = event.values[1]; // y轴方向的重力加速度，向前为正
		float z = event.values[2]; // z轴方向的重力加速度，向上为正
		// The first handled sample is compared with zeros, because lastX, lastY and lastZ start at
		// 0.
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// Change magnitude per millisecond, times 10000: a change of (12, 9, 0) over 50 ms gives
		// 15 / 50 * 10000 = 3000 and fires, while the same change over 100 ms gives 1500 and does
		// not.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

		if (speed >= SPEED_SHRESHOLD && flag) {
			flag = false;
			// Read as: wait 200 ms, vibrate 200 ms, wait 200 ms, vibrate 500 ms.
			long[] l = new long[] { 200, 200, 200, 500 };
			// 第一个参数为刚才设置前静止状态的时长，然后是震动和静止交替的时长，
			// -1为不重复，非-1为从pattern的指定下标开始重复，这里每个数字单位都是毫秒。
			vibrator.vibrate(l, -1);
			getYaoGoods();
		}
	}

	public void getYaoGoods() {
		mProgress.setVisibility(View.VISIBLE);
		// The reply arrives on mHandlerYaoGoods, which hides the progress bar and reopens the
		// gate.
		new DownLoadDataLib("post", new YaoYiYaoData()).setHandler(mHandlerYaoGoods).getYaoGoods();
	}

	private void openAnim(boolean open) {
		ObjectAnimator animator = null;
		PropertyValuesHolder pvhXY = null;
		if (open) {
			pvhXY = PropertyValuesHolder.ofFloat("rotation", -40, 40);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon, pvhXY);
		}
		// Each pass from -40 to 40 degrees takes 200 ms, and REVERSE makes it swing back,
		// repeating until cancelled.
		animator.setDuration(200);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.setRepeatMode(ObjectAnimator.REVERSE);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
		mAnimator = animator;
	}

	Handler mHandlerYaoGoods = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", YaoYiYaoActivity.this);
				flag = true;
			} else {
				YaoYiYaoData.YaoGoods yaodata = ((YaoYiYaoData) msg.obj).data;
				// A reply whose data is null counts as no gift.
				if (yaodata == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(YaoYiYaoActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setMessage("没有摇到");
					builder.setTitle("提示");
					// The retry and continue buttons only dismiss the dialog; the delayed gate
					// reset below is what lets the next shake try again.
					builder.setPositiveButton("再试一次", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setNegativeButton("关闭", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(YaoYiYaoActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setMessage("手气不错，请到 个人中心-我的赠品 中查看礼品");
					builder.setTitle("提示");
					builder.setPositiveButton("继续", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setNegativeButton("关闭", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();
				}

				// The gate reopens 2 s after the dialog is shown, whether or not it is still open.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						flag = true;
					}
				}, 2000);

			}
		}
	};

}
