/*
 * Robolectric tests drive MainActivity and the screens it opens, then check what the shop server
 * in the inherited server field stored, the static fields of Global, and the intents, dialogs,
 * toasts and notifications that the Robolectric shadows recorded. Most tests begin with startApp()
 * and chain next(...) to take up the activity that was just launched. settle(ms) and
 * waitFor(condition) give asynchronous answers time to arrive before any assertion runs. Two
 * system properties, mantun.location and mantun.scan.image, feed location and scanner input into
 * the app and are cleared after each test. Global's fields are static and outlive a test, so some
 * tests reset them first.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalnoren.mantun.activity.DingZhiActivity;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.GoodsListActivity;
import com.dalnoren.mantun.activity.LocationActivity;
import com.dalnoren.mantun.activity.LoginRegisterActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.OrderListActivity;
import com.dalnoren.mantun.activity.OrderListDetailActivity;
import com.dalnoren.mantun.activity.QiangXianActivity;
import com.dalnoren.mantun.activity.StartActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.YaoYiYaoActivity;
import com.dalnoren.mantun.data.Global;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class HomeJobsTest extends AppTest {

	/**
	 * Runs after every test so that a location fix or scan image set by one test cannot reach the
	 * next one through JVM-wide system properties.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("mantun.location");
		System.clearProperty("mantun.scan.image");
	}

	@Test
	public void startUploadsTheLocatedPosition() {
		startApp();
		// The upload is asynchronous, so the test waits until some server session holds a lat key
		// before it reads the coordinates.
		waitFor(() -> session("lat") != null);
		// the default fix of the location stand-in
		assertEquals(39.0851, session("lat").get("lat").getAsDouble(), 1e-9);
		assertEquals(117.1994, session("lat").get("lng").getAsDouble(), 1e-9);
		assertEquals(39.0851, Global.LAT, 1e-9);
		assertEquals(117.1994, Global.LNG, 1e-9);
		assertEquals("和平区南京路", Global.LOCATION);
	}

	@Test
	public void aFixWithoutStreetIsNotUploaded() {
		// The fix has coordinates and a city, but its last two fields are the text null; the
		// assertions show that such a fix leaves Global unchanged and uploads nothing.
		System.setProperty("mantun.location", "39.13,117.2,天津市,null,null");
		// Earlier tests may have filled these static fields, so they are reset here; otherwise the
		// test could not show that this start leaves them unset.
		Global.LAT = 0;
		Global.LOCATION = null;
		startApp();
		settle(500);
		assertEquals(0, Global.LAT, 0);
		assertNull(Global.LOCATION);
		assertNull(session("lat"));
	}

	@Test
	public void newerVersionOffersTheDownload() {
		MainActivity main = startApp();
		settle(800);
		// The server's version code still matches the app's, so no dialog appears within the
		// settle time.
		assertNull("the same version asks nothing", dialog());
		// Raising the server's code to 2 makes a newer build available; a second MainActivity is
		// built because the test expects the version check to run when the activity starts.
		server.store.version.addProperty("code", "2");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> dialog() != null);
		AlertDialog d = dialog();
		assertEquals("发现新版本，点击下载", shadowOf(d).getMessage());
		// A non-cancelable dialog cannot be dismissed with back or an outside tap, so the user
		// must take the download button.
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("下载", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// Tapping the positive button enqueues exactly one DownloadManager request, and that
		// request points at the apk path on the server's own origin.
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(server.origin() + "/download/mantun.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void pushExtrasOpenOrdersGoodsAndPages() {
		// all orders, logged out: the list and the login screen, the tab stays on home
		MainActivity main = openedWith("1", "all");
		// The order list is asserted only after login(...) has dealt with the login screen that
		// opened first.
		login(main, "demo", "123456");
		assertEquals("我的订单", title(next(main, OrderListActivity.class)));
		// The search box is visible only on the home tab, so this shows that the tab did not move.
		assertEquals(View.VISIBLE, main.findViewById(R.id.edit_topbar_search).getVisibility());
		// logged in: the list and the user centre
		main = openedWith("1", "all");
		next(main, OrderListActivity.class);
		assertEquals("个人中心", title(main));
		// one order
		String sn = server.store.orders.get(0).get("ordersn").getAsString();
		// A msgtype of 1 with a value other than all is taken as an order number; the first stored
		// order supplies a real one.
		OrderListDetailActivity order = next(openedWith("1", sn), OrderListDetailActivity.class);
		waitFor(() -> text(order, R.id.tv_xian_order_detail_ordersn).equals("订单号：" + sn));
		// goods
		GoodsDetailActivity goods = next(openedWith("2", 4), GoodsDetailActivity.class);
		waitFor(() -> text(goods, R.id.tv_goods_detail_title).equals("红富士苹果"));
		// a page
		WebActivity web = next(openedWith("3", "https://shop.example/home/mobile/news"), WebActivity.class);
		assertEquals("https://shop.example/home/mobile/news", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void cameraLocationAndStoragePermissionsAreRequested() {
		MainActivity main = startApp();
		// one request at a time: the next one goes out when the window has focus again after an answer
		for (String p : new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE }) {
			// A request goes out when the window gains focus. Each pass grants the permission that
			// was asked for and returns the result, so the next focus gain asks for the next one,
			// in the order camera, coarse location, storage.
			main.onWindowFocusChanged(true);
			Intent request = shadowOf(main).getNextStartedActivity();
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
			assertEquals(p, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
			shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
		}
		// Once all three permissions are granted, a further focus gain starts nothing.
		main.onWindowFocusChanged(true);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void bottomTabsSwitchAndCartAndUserCentreNeedLogin() {
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_category);
		assertEquals("分类", title(main));
		// The cart needs a login: while logged out, tapping it opens the login screen and the
		// category tab stays selected.
		tap(main, R.id.img_navigate_shoppingcart);
		next(main, LoginRegisterActivity.class);
		assertEquals("分类", title(main));
		tap(main, R.id.img_navigate_other);
		assertEquals("果实", title(main));
		tap(main, R.id.img_navigate_home);
		assertEquals(View.VISIBLE, main.findViewById(R.id.edit_topbar_search).getVisibility());
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		// After logging in from the user tab, the home tab is shown, as the visible search box
		// proves, and not the user centre.
		assertEquals(View.VISIBLE, main.findViewById(R.id.edit_topbar_search).getVisibility());
		tap(main, R.id.img_navigate_shoppingcart);
		assertEquals("购物车", title(main));
		tap(main, R.id.img_navigate_userinfo);
		assertEquals("个人中心", title(main));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesTheApp() {
		MainActivity main = startApp();
		// dispatchKeyEvent returns false for keys the activity does not consume.
		assertFalse("a volume key is left to the system", main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		back(main);
		assertEquals("再按一次退出程序", toast());
		// Waiting 2.2 s passes the two-second window, so the next back counts as a first press
		// again and raises the toast count to 2.
		settle(2200);
		back(main);
		assertEquals("a second back after 2 s only warns again", 2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// This back comes within two seconds of the previous one, so the activity finishes, the
		// process is killed and Global.LOCATION is cleared.
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(Global.LOCATION);
	}

	@Test
	public void homeFeedShowsTheShopsItemsReloadsAndOpensGoods() {
		// a finger works the screen: touch mode, no row selected
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		MainActivity main = startApp();
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.listview_home);
		ListView list = feed.getRefreshableView();
		// The feed holds two fixed rows on top of the ads with catid 2, so its count is 2 plus
		// their number; the banner pager holds the ads with catid 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + ads("2").size());
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewpager_banner);
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == ads("1").size());
		// the shop adds promotions: a pull down shows the first page of 10, a pull up the rest
		for (String id : new String[] { "2", "6", "12" }) {
			// deepCopy leaves the stored original unchanged while goods_id and title are
			// overwritten on the copy.
			JsonObject ad = ads("2").get(0).deepCopy();
			ad.addProperty("goods_id", id);
			ad.addProperty("title", "农家柴鸡 新上架");
			server.store.ads.add(ad);
		}
		pull(feed);
		// The catid 2 ads now number more than 10, so a pull down loads only the first page, and
		// the count becomes 2 fixed rows plus 10.
		waitFor(() -> list.getAdapter().getCount() == 2 + 10);
		pullUp(feed);
		// The pull up loads the remaining page, so every catid 2 ad is listed again.
		waitFor(() -> list.getAdapter().getCount() == 2 + ads("2").size());
		int last = list.getAdapter().getCount() - 1;
		// The last row is the last ad added, with goods_id 12; position and id both point at it
		// because the click passes no view.
		list.performItemClick(null, last, last);
		GoodsDetailActivity goods = next(main, GoodsDetailActivity.class);
		assertEquals(12, goods.getIntent().getIntExtra("goodsid", 0));
		// The detail title comes from the goods record for id 12, not from the ad title, which
		// carries an extra suffix.
		waitFor(() -> text(goods, R.id.tv_goods_detail_title).equals("农家柴鸡"));
	}

	@Test
	public void searchOpensTheMatchingGoods() {
		MainActivity main = startApp();
		EditText search = (EditText) main.findViewById(R.id.edit_topbar_search);
		search.setText("车厘子");
		// The IME search action sends the query, and the result screen opens only once the answer
		// arrives, hence the wait.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		GoodsListActivity result = next(main, GoodsListActivity.class);
		ListView list = ((PullToRefreshListView) result.findViewById(R.id.listview_goods_list)).getRefreshableView();
		// The count of 2 includes row 0, and the matching goods sits at row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("智利车厘子", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_goods_list_title)).getText());

		// the user searches again and leaves before the answer: it opens nothing
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// end(main) tears the activity down while the second search is still pending; the late
		// answer must then start no activity.
		end(main);
		settle(500);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scannedUrlOpensInWebActivity() throws Exception {
		MainActivity main = startApp();
		// no code in sight: the scanner comes back empty and nothing opens
		scan(main);
		assertNull(shadowOf(main).getNextStartedActivity());
		String url = "https://shop.example/home/mobile/activity?id=7";
		// Encodes the URL as a 240 by 240 QR matrix.
		BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		// Each set module becomes a black pixel (0) and each clear module a white one (0xFFFFFF),
		// so the PNG holds a readable code.
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		File png = File.createTempFile("qrcode", ".png");
		png.deleteOnExit();
		ImageIO.write(img, "png", png);
		// The next scan reads its image from this path, so it returns the encoded URL.
		System.setProperty("mantun.scan.image", png.getPath());
		scan(main);
		WebActivity web = next(main, WebActivity.class);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void shareMenuHandsTheShareInfoToWeChatQQAndWeibo() {
		MainActivity main = startApp();
		// The focus gain comes before the wait for Global.SHARE_URL, the link that the share
		// buttons hand out.
		main.onWindowFocusChanged(true);
		waitFor(() -> Global.SHARE_URL != null);
		String url = server.origin() + "/home/mobile/share";
		tap(main, R.id.image_home_fenxiang);
		// settle gives the overlay time to appear; its background is a bitmap, not a plain colour.
		settle(1000);
		View overlay = main.findViewById(R.id.image_home_shadow);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(overlay.getBackground() instanceof BitmapDrawable);
		tap(main, R.id.image_home_share_wechat);
		// Each share button starts an intent whose action names the target and whose extras carry
		// the share url plus a title, or a description in the third case.
		Intent wx = shadowOf(main).getNextStartedActivity();
		assertEquals("mantun.share.WECHAT", wx.getAction());
		assertEquals(url, wx.getStringExtra("url"));
		assertEquals("邻牧生鲜", wx.getStringExtra("title"));
		tap(main, R.id.image_home_share_qq);
		Intent qq = shadowOf(main).getNextStartedActivity();
		assertEquals("mantun.share.QQ", qq.getAction());
		assertEquals(url, qq.getStringExtra("url"));
		assertEquals("邻牧生鲜", qq.getStringExtra("title"));
		tap(main, R.id.image_home_share_weibo);
		Intent wb = shadowOf(main).getNextStartedActivity();
		assertEquals("mantun.share.WEIBO", wb.getAction());
		assertEquals(url, wb.getStringExtra("url"));
		assertEquals("产地直供的新鲜果蔬肉蛋，送货上门", wb.getStringExtra("description"));
		// Tapping the overlay hides both the overlay and the share buttons again.
		tap(overlay);
		settle(400);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.image_home_share_wechat).getVisibility());
	}

	@Test
	public void menuOpensCustomizationShakeAndFlashSale() {
		MainActivity main = startApp();
		tap(main, R.id.image_home_dingzhi);
		assertEquals("定制", title(next(main, DingZhiActivity.class)));
		tap(main, R.id.image_home_yaoyiyao);
		assertEquals("摇一摇", title(next(main, YaoYiYaoActivity.class)));
		tap(main, R.id.image_home_qiangxian);
		assertEquals("抢鲜", title(next(main, QiangXianActivity.class)));
	}

	@Test
	public void chosenCityIsSavedUploadedAndShown() {
		MainActivity main = startApp();
		// The first child of the left top-bar group is the city label; tapping it opens the city
		// chooser.
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_left)).getChildAt(0));
		LocationActivity choose = next(main, LocationActivity.class);
		ListView areas = (ListView) choose.findViewById(R.id.list_location_city);
		waitFor(() -> areas.getAdapter() != null && areas.getAdapter().getCount() == server.store.areas.size());
		// Row 1 of the area list is the city asserted below; choosing it finishes the chooser at
		// once.
		areas.performItemClick(null, 1, 1);
		assertTrue(choose.isFinishing());
		assertEquals("北京", Global.CURRENT_CITY);
		// The choice is held in Global.CURRENT_CITY, persisted under location_city and uploaded in
		// a session.
		assertEquals("北京", Global.getSerializeData(main, "location_city"));
		waitFor(() -> session("city") != null);
		assertEquals("北京", session("city").get("city").getAsString());
		// back on the home screen
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// The resume makes the home top bar read the city again, so its label shows the new
		// choice.
		assertEquals("北京", ((TextView) ((ViewGroup) main.findViewById(R.id.relative_topbar_left)).getChildAt(0)).getText());
	}

	@Test
	public void locatedCityOrNoChoiceAlsoSetTheCity() {
		// the located city's button
		LocationActivity choose = Robolectric.buildActivity(LocationActivity.class).setup().get();
		// The short settle lets the located city arrive and enable its button.
		settle(100);
		assertTrue(choose.findViewById(R.id.btn_location_city).isEnabled());
		tap(choose, R.id.btn_location_city);
		assertTrue(choose.isFinishing());
		// The located city comes from the default fix that startUploadsTheLocatedPosition also
		// relies on.
		assertEquals("天津市", Global.CURRENT_CITY);
		waitFor(() -> session("city") != null);
		assertEquals("天津市", session("city").get("city").getAsString());
		// back with no city chosen: 天津
		Global.CURRENT_CITY = null;
		// With CURRENT_CITY cleared, a fresh chooser is left through the top-bar back area without
		// a choice; the city then falls back to 天津, which is also persisted.
		choose = Robolectric.buildActivity(LocationActivity.class).setup().get();
		tap(choose, R.id.relative_topbar_left);
		assertTrue(choose.isFinishing());
		assertEquals("天津", Global.CURRENT_CITY);
		// The session may still hold 天津市 from the first half, so the wait is for the value to
		// change, not for the key to appear.
		waitFor(() -> "天津".equals(session("city").get("city").getAsString()));
		assertEquals("天津", Global.getSerializeData(choose, "location_city"));
	}

	@Test
	public void fruitTabShowsItsPageAndArrowsGoBackAndForward() {
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_other);
		WebView page = (WebView) main.findViewById(R.id.other_webview);
		assertEquals("https://shop.example/home/mobile/guoshi", shadowOf(page).getLastLoadedUrl());
		// the page and a link the user followed in it
		shadowOf(page).pushEntryToHistory("https://shop.example/home/mobile/guoshi");
		shadowOf(page).pushEntryToHistory("https://shop.example/home/mobile/guoshi/2");
		// The left arrow moves the page back one entry in its history, and the right arrow below
		// moves it forward again.
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_left)).getChildAt(0));
		assertEquals("https://shop.example/home/mobile/guoshi", page.copyBackForwardList().getCurrentItem().getUrl());
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_right)).getChildAt(0));
		assertEquals("https://shop.example/home/mobile/guoshi/2", page.copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void pushMessageNotifiesAndItsTapOpensTheApp() {
		// isForeground is cleared first, since with it false the received message is expected to
		// end as a notification.
		MainActivity.isForeground = false;
		Context app = RuntimeEnvironment.getApplication();
		// The registration broadcast stores its id in Global.JPUSH_REGISTERID, which the login
		// below sends to the server.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", "1a0018970a8"));
		// The EXTRA value is JSON whose zcid has to reach MainActivity through the notification's
		// intent.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.TITLE", "订单已发货")
				.putExtra("cn.jpush.android.MESSAGE", "您的订单已由顺丰发出").putExtra("cn.jpush.android.EXTRA", "{\"zcid\":\"17\"}"));
		settle(100);
		assertEquals("1a0018970a8", Global.JPUSH_REGISTERID);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("订单已发货", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("您的订单已由顺丰发出", shadowOf(shown.get(0)).getContentText());
		// the tap: the app starts and goes on into MainActivity with the pushed zcid
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("notification", tap.getStringExtra("source"));
		Activity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
		// The start screen hands over to MainActivity only after time has passed; 1600 ms is
		// enough here.
		settle(1600);
		MainActivity main = next(start, MainActivity.class);
		assertEquals("17", main.getIntent().getStringExtra("zcid"));
		// logging in hands the registration id to the shop
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		// The first stored user's uuid now holds the registration id, sent at login.
		assertEquals("1a0018970a8", server.store.users.get(0).get("uuid").getAsString());
		// a notification the push service showed, tapped: the app opens on the pushed goods
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{\"msgtype\":\"2\",\"value\":\"4\"}"));
		settle(100);
		start = Robolectric.buildActivity(StartActivity.class, shadowOf((Application) app).getNextStartedActivity()).setup().get();
		settle(1600);
		GoodsDetailActivity goods = next(next(start, MainActivity.class), GoodsDetailActivity.class);
		waitFor(() -> text(goods, R.id.tv_goods_detail_title).equals("红富士苹果"));
	}

	private JsonObject session(String key) {
		// Returns the first session that has the key, or null. When several match, stream order
		// decides, so tests that reuse a key wait on its value instead.
		return server.store.sessions.values().stream().filter(s -> s.has(key)).findFirst().orElse(null);
	}

	private List<JsonObject> ads(String catid) {
		// Every stored ad needs a catid, since get returns null for a missing key and getAsString
		// would then fail.
		return server.store.ads.stream().filter(a -> a.get("catid").getAsString().equals(catid)).collect(Collectors.toList());
	}

	private static MainActivity openedWith(String msgtype, Serializable value) {
		// Builds and sets up a MainActivity carrying the msgtype and value extras that push
		// messages use, then settles 100 ms so that whatever it forwards to has already been
		// started.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("msgtype", msgtype).putExtra("value", value);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle(100);
		return main;
	}

	private static String title(Activity a) {
		// Reads the top-bar title that each screen uses.
		return text(a, R.id.tv_topbar_title);
	}

	private static void back(Activity a) {
		// Sends a full press, down and then up, as a hardware back key would, and then settles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(100);
	}

	/** A finger drags the list down from its top by 300 px. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 100, moves to 200 and then 400, and lifts at 400, always at x
		// 100; every event shares the same down and event time t.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		settle(100);
	}

	/** Taps the scan icon and lets the scanner stand-in answer. */
	private static void scan(MainActivity main) {
		// The first child of the right top-bar group is the scan icon, which starts
		// CaptureActivity.
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_right)).getChildAt(0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Whatever result the capture screen set is fed back to main as its activity result, as a
		// real return would be.
		shadowOf(main).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		settle(100);
	}

	@Test
	public void aRecreatedMainScreenShowsOneHomeTab() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle(100);
		c.recreate();
		settle(100);
		ViewGroup frame = (ViewGroup) c.get().findViewById(R.id.frame_main_content);
		int shown = 0;
		// Counting the visible children of the content frame after recreate catches a second home
		// view being shown beside the restored one.
		for (int i = 0; i < frame.getChildCount(); i++)
			shown += frame.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(1, shown);
	}

	@Test
	public void aSecondPushMessageIsOpenedWithItsOwnId() {
		MainActivity.isForeground = false;
		Context app = RuntimeEnvironment.getApplication();
		// Two messages arrive that differ only in zcid, 17 and then 18.
		for (String zcid : new String[] { "17", "18" })
			app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.TITLE", "订单已发货")
					.putExtra("cn.jpush.android.MESSAGE", "您的订单已由顺丰发出").putExtra("cn.jpush.android.EXTRA", "{\"zcid\":\"" + zcid + "\"}"));
		settle(100);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The first notification listed carries zcid 18, so the later message's tap opens with its
		// own id and not with the earlier one's.
		assertEquals("18", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("zcid"));
	}
}
