/*
 * Drives the home tab's promotion screens under Robolectric: the 定制 print screen, the
 * shake-for-a-gift screen and the flash-sale list, asserting on both views and the server's store.
 * dingzhi opens the print screen and waits for its banner goods. photo writes a small JPEG where a
 * camera or gallery would leave one. yaoyiyao registers an accelerometer before opening the shake
 * screen, and shake then feeds it two readings through the shadow SensorManager. Where a test
 * needs a logged-in user, it logs in through the user tab or the screen's own login prompt.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnoren.mantun.activity.DingZhiActivity;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.OrderDetailActivity;
import com.dalnoren.mantun.activity.QiangXianActivity;
import com.dalnoren.mantun.activity.WodeZengpinActivity;
import com.dalnoren.mantun.activity.YaoYiYaoActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class PromoJobsTest extends AppTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** True when a TextView under root shows exactly s. */
	private static boolean shows(View root, String s) {
		// Depth-first search that does not check visibility, so a hidden TextView showing s also
		// counts.
		if (root instanceof TextView)
			return ((TextView) root).getText().toString().equals(s);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), s))
					return true;
		return false;
	}

	/** A photo as a camera or a gallery leaves it: a small JPEG file. */
	private static void photo(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			// JPEG output means the uploaded bytes begin with the FF D8 marker checked in the
			// first test.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The 定制 screen from the home tab's icon, its custom goods loaded into the banner. */
	private DingZhiActivity dingzhi(MainActivity main) {
		tap(main, R.id.image_home_dingzhi);
		DingZhiActivity dz = next(main, DingZhiActivity.class);
		// Registers the Media provider, so the camera's EXTRA_OUTPUT uri and scanned gallery files
		// resolve on this screen.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		// The price text ￥168 appearing is the sign that the banner goods have loaded.
		waitFor(() -> text(dz.getWindow().getDecorView(), R.id.tv_dingzhi_private_price).equals("￥168"));
		return dz;
	}

	@Test
	public void privatePrintUploadsThePhotoAndOpensTheOrder() throws IOException {
		// Storage is mounted so that 拍照 can hand the camera an output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startApp();
		DingZhiActivity dz = dingzhi(main);
		View v = dz.getWindow().getDecorView();
		assertEquals("简介：\n\t\t在蛋糕上印制您的文字或图案", text(v, R.id.tv_dingzhi_private_description));
		// swiping the banner to the fruit basket
		((ViewPager) v.findViewById(R.id.viewpager_banner)).setCurrentItem(1);
		settle(100);
		assertEquals("简介：\n\t\t贺卡印制您的文字或图案", text(v, R.id.tv_dingzhi_private_description));
		assertEquals("￥99", text(v, R.id.tv_dingzhi_private_price));
		tap(v.findViewById(R.id.btn_dingzhi_num_add));
		tap(v.findViewById(R.id.btn_dingzhi_num_add));
		// Two taps on + take the quantity from 1 to 3, so the price becomes 3 x 99 = 297, shown as
		// '￥297.0' unlike the whole '￥99'.
		assertEquals("￥297.0", text(v, R.id.tv_dingzhi_private_price));
		tap(v.findViewById(R.id.rb_dingzhi_private_thumb));
		// the picture: 拍照, and the camera writes where it was told
		tap(v.findViewById(R.id.btn_dingzhi_private_camera));
		shadowOf(dialog()).clickOnItem(0);
		// getNextStartedActivityForResult is used because the screen starts the camera for a
		// result.
		ShadowActivity.IntentForResult camera = shadowOf(dz).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Cursor file = dz.getContentResolver().query((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		file.moveToFirst();
		// The photo is written to the resolved path before the result arrives, the way a real
		// camera leaves it.
		photo(file.getString(0));
		shadowOf(dz).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The test waits for the latest dialog to close before typing, so the picture is settled
		// first.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		type(dz, R.id.edit_dingzhi_private_content, "生日快乐");
		// 结算 asks a guest to log in first
		tap(v.findViewById(R.id.btn_dingzhi_private_jiesuan));
		login(dz, "demo", "123456");
		tap(v.findViewById(R.id.btn_dingzhi_private_jiesuan));
		waitFor(() -> server.store.cart.size() == 1);
		JsonObject line = server.store.cart.get(0);
		// The one cart line is expected to hold goods 22, quantity 3, dingzhi_type 2 and the typed
		// text.
		assertEquals("22|3|2|生日快乐", line.get("goods_id").getAsString() + "|" + line.get("nums").getAsString() + "|"
			+ line.get("dingzhi_type").getAsString() + "|" + line.get("content").getAsString());
		// img is a key into store.uploads, and the FF D8 start shows that a JPEG itself was
		// uploaded.
		byte[] img = server.store.uploads.get(line.get("img").getAsString());
		assertEquals((byte) 0xFF, img[0]);
		assertEquals((byte) 0xD8, img[1]);
		OrderDetailActivity order = next(dz, OrderDetailActivity.class);
		assertEquals(1, order.getIntent().getIntExtra("type", 0));
		// OrderDetailActivity gets type 1 and the orderid of the first checkout.
		assertEquals(server.store.checkouts.get(0).get("orderid").getAsString(), order.getIntent().getStringExtra("order_id"));
		// the order, once placed, closes the screen with 110 for the home tab
		shadowOf(dz).receiveResult(order.getIntent(), 110, null);
		assertTrue(dz.isFinishing());
		assertEquals(110, shadowOf(dz).getResultCode());
	}

	@Test
	public void privatePrintChecksTextPictureAndQuantity() throws IOException {
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		DingZhiActivity dz = dingzhi(main);
		View v = dz.getWindow().getDecorView();
		tap(v.findViewById(R.id.btn_dingzhi_num_sub));
		// The quantity stays between 1 and 99: minus at 1 leaves 1, and 99 taps on + from 1 stop
		// at 99, not 100.
		assertEquals("1", text(v, R.id.tv_dingzhi_num));
		for (int i = 0; i < 99; i++)
			v.findViewById(R.id.btn_dingzhi_num_add).performClick();
		assertEquals("99", text(v, R.id.tv_dingzhi_num));
		// Checks run in order: the text first, then a picture once the thumb option is chosen.
		tap(v.findViewById(R.id.btn_dingzhi_private_jiesuan));
		assertEquals("请输入要印制的文字", toast());
		tap(v.findViewById(R.id.rb_dingzhi_private_thumb));
		tap(v.findViewById(R.id.btn_dingzhi_private_jiesuan));
		assertEquals("印制的图案图片不能为空", toast());
		// 拍照 with no storage to keep the photo
		tap(v.findViewById(R.id.btn_dingzhi_private_camera));
		shadowOf(dialog()).clickOnItem(0);
		// Storage is not mounted in this test, so 拍照 only toasts.
		assertEquals("无法保存照片，请检查SD卡是否挂载", toast());
		// 从相册选择: the gallery hands back a picture file
		tap(v.findViewById(R.id.btn_dingzhi_private_camera));
		shadowOf(dialog()).clickOnItem(1);
		ShadowActivity.IntentForResult chooser = shadowOf(dz).getNextStartedActivityForResult();
		// The gallery request is a chooser intent, and the picked file comes back as a scanned
		// media-store uri.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		File flower = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "flower.jpg");
		photo(flower.getPath());
		shadowOf(dz).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(MediaStore.scanFile(dz.getContentResolver(), flower)));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Choosing a picture places no cart line; only 结算 does.
		assertTrue(server.store.cart.isEmpty());
		tap(v.findViewById(R.id.btn_dingzhi_private_jiesuan));
		waitFor(() -> server.store.cart.size() == 1);
		// The quantity stored is 99, the value kept after the cap.
		assertEquals("99", server.store.cart.get(0).get("nums").getAsString());
		assertTrue(server.store.uploads.containsKey(server.store.cart.get(0).get("img").getAsString()));
	}

	@Test
	public void groupPrintTabShowsItsPage() {
		DingZhiActivity dz = dingzhi(startApp());
		((TabHost) dz.findViewById(R.id.tabhost)).setCurrentTab(1);
		settle(100);
		// Selecting tab 1 must move viewpager_dingzhi to page 1 and load the group print page in
		// its WebView.
		assertEquals(1, ((ViewPager) dz.findViewById(R.id.viewpager_dingzhi)).getCurrentItem());
		WebView web = dz.findViewById(R.id.webview);
		assertEquals("https://shop.example/home/mobile/pageshow/id/31", shadowOf(web).getLastLoadedUrl());
	}

	/** Logs in on the user centre tab and comes back to the home tab. */
	private static MainActivity loggedInHome(MainActivity main) {
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		tap(main, R.id.img_navigate_home);
		return main;
	}

	/** Shakes the phone: the accelerometer at rest, then ~100 ms later swung by a. */
	private static void shake(float a) {
		// Both readings go to every listener registered for the default accelerometer. Tests use 5
		// as a swing that is too weak and 40 as a strong one.
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		settle(100);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { a, a, 9.8f }).build());
		settle(100);
	}

	private YaoYiYaoActivity yaoyiyao(MainActivity main) {
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// The accelerometer is added before the screen starts, so the screen and shake() both find
		// it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		tap(main, R.id.image_home_yaoyiyao);
		return next(main, YaoYiYaoActivity.class);
	}

	private long gifts() {
		// Gifts are counted as store orders whose kind is 'zp'.
		return server.store.orders.stream().filter(o -> o.get("kind").getAsString().equals("zp")).count();
	}

	@Test
	public void shakeWinsAGiftThatShowsInMyGifts() {
		MainActivity main = loggedInHome(startApp());
		YaoYiYaoActivity yao = yaoyiyao(main);
		long before = gifts();
		network(false); // a shake draws nothing
		// The offline shake must toast the network error and add no gift.
		shake(40);
		waitFor(() -> "数据返回错误，请检查网络重试...".equals(toast()));
		network(true);
		shake(40);
		// The successful draw vibrates 200, 200, 200, 500 before its dialog, and the store then
		// gains exactly one zp order.
		assertArrayEquals(new long[] { 200, 200, 200, 500 }, shadowOf((Vibrator) yao.getSystemService(Vibrator.class)).getPattern());
		waitFor(() -> dialog() != null);
		assertEquals("手气不错，请到 个人中心-我的赠品 中查看礼品", shadowOf(dialog()).getMessage().toString());
		assertEquals(before + 1, gifts());
		// 个人中心 › 我的赠品
		tap(main, R.id.img_navigate_userinfo);
		((ListView) main.findViewById(R.id.list_userinfo_menu)).performItemClick(null, 5, 0);
		WodeZengpinActivity mine = next(main, WodeZengpinActivity.class);
		waitFor(() -> shows(mine.getWindow().getDecorView(), "应季小番茄"));
	}

	@Test
	public void shakeNeedsAStrongSwingAndWaitsTwoSecondsBetweenDraws() {
		YaoYiYaoActivity yao = yaoyiyao(loggedInHome(startApp()));
		long before = gifts();
		// A swing of 5 must not start a draw, so no dialog appears.
		shake(5);
		settle(300);
		assertNull(dialog());
		shake(40);
		waitFor(() -> dialog() != null);
		AlertDialog win = dialog();
		tap(win.getButton(AlertDialog.BUTTON_POSITIVE));
		// a shake right after the reply draws nothing
		shake(40);
		// A shake within the next 300 ms keeps the same dialog as the latest, so no new draw ran.
		settle(300);
		assertTrue(win == dialog());
		// Only after 2000 ms more does a new draw run. Here it misses with '没有摇到' and adds no
		// gift.
		settle(2000);
		shake(40);
		waitFor(() -> dialog() != win);
		assertEquals("没有摇到", shadowOf(dialog()).getMessage().toString());
		assertEquals(before + 1, gifts());
		// NEGATIVE on the miss dialog finishes the shake screen.
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(yao.isFinishing());
	}

	@Test
	public void flashSaleCountsDownPagesOnAndOpensTheGoods() {
		// twelve goods on sale: the first page holds ten
		JsonObject cherry = server.store.goods.get(0);
		for (int i = 1; i <= 10; i++) {
			JsonObject g = cherry.deepCopy();
			// The copies get goods_id 101 to 110 and titles '车厘子 1' to '车厘子 10'.
			g.addProperty("goods_id", 100 + i);
			g.addProperty("title", "车厘子 " + i);
			server.store.goods.add(g);
		}
		MainActivity main = startApp();
		tap(main, R.id.image_home_qiangxian);
		QiangXianActivity qx = next(main, QiangXianActivity.class);
		PullToRefreshListView ptr = qx.findViewById(R.id.listview_qiang_xian_list);
		ListView list = ptr.getRefreshableView();
		// An adapter count of 11 puts one row ahead of the ten goods of the first page, so the
		// cherry sits at position 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		// getChildAt takes a visible index, so position 1 is offset by the first visible position.
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("智利车厘子", text(row, R.id.tv_qiangxian_item_title));
		assertEquals("68.00元/斤", text(row, R.id.tv_qiangxian_item_price));
		String left = text(row, R.id.tv_qiangxian_item_time);
		// The pattern expects just under two days left, between 1天 23:50:00 and 1天 23:59:59.
		assertTrue(left, left.matches("剩余 1天 23:5\\d:\\d\\d"));
		settle(1200);
		// After 1.2 s, at least one tick must have changed the countdown text.
		assertFalse(left.equals(text(row, R.id.tv_qiangxian_item_time)));
		list.performItemClick(row, 1, 0);
		GoodsDetailActivity goods = next(qx, GoodsDetailActivity.class);
		assertEquals(1, goods.getIntent().getIntExtra("goodsid", 0));
		assertEquals("智利车厘子", goods.getIntent().getStringExtra("title"));
		// pull up past the end: the next page
		list.setSelection(list.getCount() - 1);
		settle(60);
		long t = SystemClock.uptimeMillis();
		int x = ptr.getWidth() / 2, h = ptr.getHeight();
		// The touch sequence is down at 4/5 of the height, a small move, a long drag up to 1/5,
		// then up, all stamped with the same time.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, h * 4 / 5 }, { MotionEvent.ACTION_MOVE, h * 3 / 4 },
				{ MotionEvent.ACTION_MOVE, h / 5 }, { MotionEvent.ACTION_UP, h / 5 } })
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], x, e[1], 0));
		// '车厘子 10' lies past the first page, so seeing it shows that the next page arrived.
		waitFor(() -> shows(list, "车厘子 10"));
	}
}
