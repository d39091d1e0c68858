/*
 * Drives the app's account flows under Robolectric against the server's store, and checks what
 * ends up in its users, sessions, cart and uploads. The flows are password, QQ, WeChat and Weibo
 * login; SMS registration; password reset and change; phone binding and pay password from the
 * cashier; the user centre; personal info; settings; and logout. Each test starts the app, taps
 * through screens, waits for asynchronous answers, then checks toasts, Global.USERINFO and the
 * store. The helpers build on one another: loginScreen, loggedIn, userCentre, settings, then
 * changePassword or payByBalance. resetSdks runs before each test so SDK state from one test can't
 * reach the next.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoren.mantun.activity.AboutActivity;
import com.dalnoren.mantun.activity.AddressManageActivity;
import com.dalnoren.mantun.activity.LoginRegisterActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.OrderListActivity;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.activity.PwdManageActivity;
import com.dalnoren.mantun.activity.SettingActivity;
import com.dalnoren.mantun.activity.UpdateUserInfoActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.WodeCangkuActivity;
import com.dalnoren.mantun.activity.WodeCommentActivity;
import com.dalnoren.mantun.activity.WodeDingzhiActivity;
import com.dalnoren.mantun.activity.WodeFavActivity;
import com.dalnoren.mantun.activity.WodeZengpinActivity;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.UserInfoData;
import com.dalnoren.mantun.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.component.WeiboSdkBrowser;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;

public class AccountJobsTest extends AppTest {

	/** The SMS and QQ stand-ins keep their handlers and session in statics. */
	@Before
	public void resetSdks() throws Exception {
		// This clears the SMS handler list, so screens from an earlier test are not called with
		// this test's SMS events.
		Field f = SMSSDK.class.getDeclaredField("sHandlers");
		f.setAccessible(true);
		((List<?>) f.get(null)).clear();
		f = Tencent.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		// Nulling the instance drops any QQ session left by an earlier login.
		f.set(null, null);
	}

	private JsonObject user(String key, String value) {
		// This returns the first user whose field, read as a string, equals value, or null.
		// Numeric ids are therefore matched as "1".
		return server.store.users.stream().filter(u -> u.has(key) && u.get(key).getAsString().equals(value)).findFirst().orElse(null);
	}

	/** The login screen the user centre tab opens for a guest. */
	private LoginRegisterActivity loginScreen(MainActivity main) {
		// For a guest, the user centre tab opens the login screen.
		tap(main, R.id.img_navigate_userinfo);
		return next(main, LoginRegisterActivity.class);
	}

	@Test
	public void logsInWithPhoneAndPasswordAndStaysLoggedInAfterARestart() {
		LoginRegisterActivity login = loginScreen(startApp());
		type(login, R.id.edit_login_username, "13800000000");
		type(login, R.id.edit_login_pwd, "123456");
		tap(login, R.id.btn_login_login);
		// Login answers asynchronously, so the test waits until the reply sets the user.
		waitFor(() -> Global.USERINFO != null);
		assertEquals("登录成功", toast());
		assertTrue(login.isFinishing());
		assertEquals("demo", Global.USERINFO.username);
		// The server now holds a session for userid 1.
		assertTrue(server.store.sessions.values().stream().anyMatch(s -> s.has("userid") && s.get("userid").getAsString().equals("1")));

		// the app ends and the server's session expires; the next start logs the saved user in again
		Global.USERINFO = null;
		// With no sessions left, the next start has to log the saved user in again.
		server.store.sessions.clear();
		// This adds two of goods 1 to demo's cart, which the cart must show as a total of 176.0.
		server.store.cart.add(JsonParser.parseString("{car_id:'9001',userid:1,goods_id:'1',buy_type:'1',nums:2}").getAsJsonObject());
		MainActivity main = startApp();
		assertEquals("demo", Global.USERINFO.username);
		tap(main, R.id.img_navigate_shoppingcart);
		// No login screen is started, so the restored user counts as logged in.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The total only appears once the cart request made under the new session has answered.
		waitFor(() -> text(main, R.id.tv_shoppingcart_total).equals("合计：￥176.0"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() {
		LoginRegisterActivity login = loginScreen(startApp());
		// With both fields empty, only the username message is shown.
		tap(login, R.id.btn_login_login);
		assertEquals("用户名或手机号不能为空", toast());
		type(login, R.id.edit_login_username, "demo");
		tap(login, R.id.btn_login_login);
		assertEquals("密码不能为空", toast());
		type(login, R.id.edit_login_pwd, "654321");
		tap(login, R.id.btn_login_login);
		// The server refuses the password, so the test waits for its answer.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		assertNull(Global.USERINFO);
		// The screen stays open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void logsInWithQQAndComesBackAsTheSameUser() {
		MainActivity main = startApp();
		LoginRegisterActivity login = loginScreen(main);
		tap(login, R.id.image_login_qq);
		waitFor(() -> Global.USERINFO != null);
		assertTrue(login.isFinishing());
		assertEquals("qq", Global.USERINFO.bindingtype);
		// The server keeps each platform's openid in qqkey, for WeChat and Weibo users as well.
		JsonObject u = user("qqkey", Global.USERINFO.openid);
		assertEquals("QQ用户", u.get("nickname").getAsString());
		assertEquals("qq", u.get("logintype").getAsString());

		// The id and user count are kept to show that a second QQ login reuses the account instead
		// of creating one.
		int userid = Global.USERINFO.userid, users = server.store.users.size();
		Global.USERINFO = null;
		// The first login screen has finished, so a new one is opened.
		tap(loginScreen(main), R.id.image_login_qq);
		waitFor(() -> Global.USERINFO != null);
		assertEquals(userid, Global.USERINFO.userid);
		assertEquals(users, server.store.users.size());
	}

	@Test
	public void logsInWithWeChat() {
		LoginRegisterActivity login = loginScreen(startApp());
		tap(login, R.id.image_login_wechat);
		// The WeChat callback screen is built from the started intent, and its answer carries the
		// code that logs in.
		next(login, WXEntryActivity.class);
		waitFor(() -> Global.USERINFO != null);
		assertTrue(login.isFinishing());
		assertEquals("weixin", Global.USERINFO.bindingtype);
		assertTrue(Global.USERINFO.nickname.startsWith("微信用户"));
		assertEquals("weixin", user("qqkey", Global.USERINFO.openid).get("logintype").getAsString());
	}

	@Test
	public void logsInWithWeibo() {
		LoginRegisterActivity login = loginScreen(startApp());
		tap(login, R.id.image_login_weibo);
		// Weibo opens its browser for a result. The test builds that screen and hands its result
		// back to the login screen.
		ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		Activity browser = Robolectric.buildActivity(WeiboSdkBrowser.class, auth.intent).setup().get();
		shadowOf(login).receiveResult(auth.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		waitFor(() -> Global.USERINFO != null);
		assertTrue(login.isFinishing());
		assertEquals("weibo", Global.USERINFO.bindingtype);
		// The Weibo uid is saved in the SDK's preferences.
		assertEquals("2718281828", login.getSharedPreferences("com_weibo_sdk_android", 0).getString("uid", null));
		assertEquals("微博用户", user("qqkey", "2718281828").get("nickname").getAsString());
	}

	/** Asks for the SMS code (a countdown runs), which the app fills in from the text message, and goes on to the password step. */
	private static void verifyPhone(Activity a) {
		// "59秒后重新获取" shows the countdown has started; the arriving code then replaces the button
		// text with "验证码已获取".
		tap(a, R.id.btn_register_phone_getcode);
		waitFor(() -> text(a, R.id.btn_register_phone_getcode).equals("59秒后重新获取"));
		waitFor(() -> text(a, R.id.btn_register_phone_getcode).equals("验证码已获取"));
		// The code is filled in automatically as four digits.
		assertTrue(text(a, R.id.edit_register_phone_verify).matches("\\d{4}"));
		tap(a, R.id.btn_register_phone_next);
		// The password step appears only once the code is accepted.
		waitFor(() -> a.findViewById(R.id.btn_register_pwd_complete) != null);
	}

	@Test
	public void registersWithAnSmsCodeAndIsLoggedIn() {
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_userinfo);
		LoginRegisterActivity login = next(main, LoginRegisterActivity.class);
		tap(login, R.id.btn_login_register);
		type(login, R.id.edit_register_phone_phone, "13900000001");
		verifyPhone(login);
		type(login, R.id.edit_register_pwd_pwd, "654321");
		tap(login, R.id.btn_register_pwd_complete);
		waitFor(() -> Global.USERINFO != null);
		assertTrue(login.isFinishing());
		assertEquals("13900000001", Global.USERINFO.phone);
		// The server's record holds the password just typed.
		assertEquals("654321", user("username", "13900000001").get("password").getAsString());

		// the finished screen ends; a later reset's wrong code is answered once, on the reset screen
		end(login);
		// Uncaught exceptions from any thread are collected, so a crash caused by a late SMS
		// answer on the ended screen fails the test.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		LoginRegisterActivity again = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		tap(again, R.id.tv_login_resetpwd);
		PwdManageActivity reset = next(again, PwdManageActivity.class);
		type(reset, R.id.edit_register_phone_phone, "13900000001");
		tap(reset, R.id.btn_register_phone_getcode);
		waitFor(() -> text(reset, R.id.btn_register_phone_getcode).equals("验证码已获取"));
		// The typed code differs from the filled one: "0000" becomes "1111", anything else becomes
		// "0000".
		type(reset, R.id.edit_register_phone_verify, text(reset, R.id.edit_register_phone_verify).equals("0000") ? "1111" : "0000");
		// The toast count is taken before the tap so that exactly one new toast can be checked.
		int toasts = ShadowToast.shownToastCount();
		tap(reset, R.id.btn_register_phone_next);
		settle(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("验证码错误", toast());
		// Exactly one toast means the ended login screen did not answer the same SMS event.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void registerRefusesBadPhonesWrongCodesAndAnEmptyPassword() {
		LoginRegisterActivity login = loginScreen(startApp());
		tap(login, R.id.btn_login_register);
		tap(login, R.id.btn_register_phone_getcode);
		// Each phone check happens before any request: empty first, then a number too short to be
		// valid.
		assertEquals("手机号不能为空", toast());
		type(login, R.id.edit_register_phone_phone, "1380000");
		tap(login, R.id.btn_register_phone_getcode);
		assertEquals("请填写正确的手机号码", toast());
		type(login, R.id.edit_register_phone_phone, "13800000000");
		tap(login, R.id.btn_register_phone_getcode);
		// The server refuses an already registered number, and the button returns to its idle text
		// with no countdown.
		waitFor(() -> "该手机号已注册".equals(toast()));
		assertEquals("获取验证码", text(login, R.id.btn_register_phone_getcode));

		type(login, R.id.edit_register_phone_phone, "13900000001");
		tap(login, R.id.btn_register_phone_next);
		// Going on without a code is refused locally.
		assertEquals("请填写验证码", toast());
		tap(login, R.id.btn_register_phone_getcode);
		waitFor(() -> text(login, R.id.btn_register_phone_getcode).equals("验证码已获取"));
		String code = text(login, R.id.edit_register_phone_verify);
		type(login, R.id.edit_register_phone_verify, code.equals("0000") ? "1111" : "0000");
		tap(login, R.id.btn_register_phone_next);
		waitFor(() -> "验证码错误".equals(toast()));
		// After a wrong code the password step is not shown.
		assertNull(login.findViewById(R.id.btn_register_pwd_complete));

		type(login, R.id.edit_register_phone_verify, code);
		tap(login, R.id.btn_register_phone_next);
		waitFor(() -> login.findViewById(R.id.btn_register_pwd_complete) != null);
		tap(login, R.id.btn_register_pwd_complete);
		assertEquals("密码不能为空", toast());
		// No user exists until a password is submitted.
		assertNull(user("phone", "13900000001"));

		// back on the phone step, the user asks for a code again and leaves before the phone check answers
		login.onBackPressed();
		settle(100);
		type(login, R.id.edit_register_phone_phone, "13900000001");
		// Here a code is asked for and the screen ended before the phone check answers. The settle
		// then lets the late answer arrive, and the test passes only if nothing fails.
		login.findViewById(R.id.btn_register_phone_getcode).performClick();
		end(login);
		settle(500);
	}

	@Test
	public void resetsAForgottenPasswordAndLogsInWithTheNewOne() {
		LoginRegisterActivity login = loginScreen(startApp());
		tap(login, R.id.tv_login_resetpwd);
		PwdManageActivity reset = next(login, PwdManageActivity.class);
		type(reset, R.id.edit_register_phone_phone, "13900000009");
		tap(reset, R.id.btn_register_phone_getcode);
		// A reset for an unknown number is refused by the server.
		waitFor(() -> "号码不存在，请确定手机号码是否正确".equals(toast()));
		type(reset, R.id.edit_register_phone_phone, "13800000000");
		verifyPhone(reset);
		tap(reset, R.id.btn_register_pwd_complete);
		assertEquals("密码不能为空", toast());
		type(reset, R.id.edit_register_reset_pwd, "abcdef");
		tap(reset, R.id.btn_register_pwd_complete);
		waitFor(reset::isFinishing);
		assertEquals("密码已重置，请重新登录", toast());
		assertEquals("abcdef", user("userid", "1").get("password").getAsString());

		// The original login screen is still open and accepts the new password.
		type(login, R.id.edit_login_username, "demo");
		type(login, R.id.edit_login_pwd, "abcdef");
		tap(login, R.id.btn_login_login);
		waitFor(() -> Global.USERINFO != null);
		assertEquals("demo", Global.USERINFO.username);
	}

	/** The app started, with demo logged in from the user centre tab. */
	private MainActivity loggedIn() {
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_userinfo);
		// This logs demo in from the screen the tab opened.
		login(main, "demo", "123456");
		return main;
	}

	private MainActivity userCentre() {
		MainActivity main = loggedIn();
		tap(main, R.id.img_navigate_userinfo);
		// A filled username means the profile has loaded.
		waitFor(() -> text(main, R.id.tv_userinfo_username).length() > 0);
		return main;
	}

	/** The user centre's gear icon. */
	private static SettingActivity settings(MainActivity main) {
		// The gear is the first child of the top bar's right container.
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_right)).getChildAt(0));
		return next(main, SettingActivity.class);
	}

	private static void row(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// This clicks the row by position, with no row view, then waits briefly.
		l.performItemClick(null, position, position);
		settle(100);
	}

	/** Settings › 登录密码 or 支付密码: the phone is locked, the SMS code goes first, then old and new passwords. */
	private PwdManageActivity changePassword(int settingsRow, String oldPwd) {
		SettingActivity settings = settings(userCentre());
		row(settings, R.id.list_setting_item, settingsRow);
		PwdManageActivity pwd = next(settings, PwdManageActivity.class);
		// The phone is filled from the logged-in user and cannot be edited.
		assertEquals("13800000000", text(pwd, R.id.edit_register_phone_phone));
		assertFalse(pwd.findViewById(R.id.edit_register_phone_phone).isEnabled());
		verifyPhone(pwd);
		type(pwd, R.id.edit_update_pwd_old, oldPwd);
		type(pwd, R.id.edit_update_pwd_new, "654321");
		tap(pwd, R.id.btn_register_pwd_complete);
		return pwd;
	}

	@Test
	public void changesTheLoginPassword() {
		// Row 1 is the login password, tried first with a wrong old password.
		PwdManageActivity pwd = changePassword(1, "111111");
		waitFor(() -> "原密码错误".equals(toast()));
		assertFalse(pwd.isFinishing());
		type(pwd, R.id.edit_update_pwd_old, "123456");
		tap(pwd, R.id.btn_register_pwd_complete);
		waitFor(pwd::isFinishing);
		assertEquals("密码修改成功", toast());
		// The server now holds the new login password.
		assertEquals("654321", user("userid", "1").get("password").getAsString());
	}

	@Test
	public void changesThePayPassword() {
		// Row 2 is the pay password; 123456 is accepted as the current one.
		PwdManageActivity pwd = changePassword(2, "123456");
		waitFor(pwd::isFinishing);
		assertEquals("密码修改成功", toast());
		assertEquals("654321", user("userid", "1").get("paypwd").getAsString());
	}

	/** The cashier for demo's unpaid order, as its 付款 button opens it, paying by balance. */
	private PayActivity payByBalance(MainActivity main) {
		// This picks the first order with status 0, the unpaid one. get() throws when there is
		// none, so the store must hold one.
		String orderid = server.store.orders.stream().filter(o -> o.get("status").getAsInt() == 0).findFirst().get().get("orderid").getAsString();
		Intent intent = new Intent(main, PayActivity.class).putExtra("order_type", 2).putExtra("order_id", orderid);
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		waitFor(() -> text(pay, R.id.tv_pay_ordersn).length() > 0);
		tap(pay, R.id.rb_mantun_pay);
		tap(pay, R.id.btn_pay);
		// Paying by balance shows a dialog whose message depends on the user's phone and pay
		// password.
		waitFor(() -> dialog() != null && dialog().isShowing());
		return pay;
	}

	@Test
	public void setsThePayPasswordFromTheCashiersPrompt() {
		// Without a pay password, the cashier asks for one to be set.
		user("userid", "1").remove("paypwd");
		PayActivity pay = payByBalance(loggedIn());
		assertEquals("还未设置支付密码", shadowOf(dialog()).getMessage());
		tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		PwdManageActivity pwd = next(pay, PwdManageActivity.class);
		verifyPhone(pwd);
		tap(pwd, R.id.btn_register_pwd_complete);
		assertEquals("密码不能为空", toast());
		type(pwd, R.id.edit_register_pwd_pwd, "888888");
		tap(pwd, R.id.btn_register_pwd_complete);
		waitFor(pwd::isFinishing);
		assertEquals("支付密码设置成功", toast());
		assertEquals("888888", user("userid", "1").get("paypwd").getAsString());
	}

	@Test
	public void bindsAPhoneThenSetsThePayPassword() {
		JsonObject demo = user("userid", "1");
		// With the phone empty as well, binding the phone comes before setting the password.
		demo.addProperty("phone", "");
		demo.remove("paypwd");
		PayActivity pay = payByBalance(loggedIn());
		assertEquals("还未绑定手机号", shadowOf(dialog()).getMessage());
		tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		PwdManageActivity pwd = next(pay, PwdManageActivity.class);
		type(pwd, R.id.edit_register_phone_phone, "13900000002");
		verifyPhone(pwd);
		// The phone is bound as soon as the code is verified, before any password is set.
		waitFor(() -> "13900000002".equals(Global.USERINFO.phone));
		assertEquals("13900000002", demo.get("phone").getAsString());
		// The saved user data is updated as well.
		assertEquals("13900000002", ((UserInfoData) Global.getSerializeData(pwd, "data")).phone);
		type(pwd, R.id.edit_register_pwd_pwd, "888888");
		tap(pwd, R.id.btn_register_pwd_complete);
		waitFor(pwd::isFinishing);
		assertEquals("888888", demo.get("paypwd").getAsString());
	}

	@Test
	public void aPhoneTakenWhileItIsVerifiedIsNotBound() {
		user("userid", "1").addProperty("phone", "");
		PayActivity pay = payByBalance(loggedIn());
		tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		PwdManageActivity pwd = next(pay, PwdManageActivity.class);
		type(pwd, R.id.edit_register_phone_phone, "13900000002");
		tap(pwd, R.id.btn_register_phone_getcode);
		waitFor(() -> text(pwd, R.id.btn_register_phone_getcode).equals("验证码已获取"));
		// Another user takes the number between the code and the next step, so the server refuses
		// to bind it.
		server.store.users.add(JsonParser.parseString("{userid:'9',username:'13900000002',phone:'13900000002'}").getAsJsonObject());
		tap(pwd, R.id.btn_register_phone_next);
		waitFor(() -> "该手机号已被使用".equals(toast()));
		// The local user's phone stays empty.
		assertEquals("", Global.USERINFO.phone);
	}

	@Test
	public void userCentreShowsTheProfileFreshOnEveryShow() {
		MainActivity main = loggedIn();
		// The balance changes after login, and showing the tab must pick up the new value.
		user("userid", "1").addProperty("amount", "321.00");
		tap(main, R.id.img_navigate_userinfo);
		waitFor(() -> text(main, R.id.tv_userinfo_cash).equals("余额：321.00元"));
		assertEquals("演示用户", text(main, R.id.tv_userinfo_username));
		assertEquals("手机：13800000000", text(main, R.id.tv_userinfo_phone));
		assertEquals("积分：100", text(main, R.id.tv_userinfo_jifen));
		String avatar = server.origin() + "/img/avatar1.png";
		// Memory cache keys start with the image URL, so a matching key shows the avatar was
		// loaded from the server.
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(avatar)));

		user("userid", "1").addProperty("point", "150");
		tap(main, R.id.img_navigate_home);
		tap(main, R.id.img_navigate_userinfo);
		// Leaving the tab and coming back loads the profile again.
		waitFor(() -> text(main, R.id.tv_userinfo_jifen).equals("积分：150"));

		// the user leaves while the profile loads again: its answer is dropped
		tap(main, R.id.img_navigate_home);
		// The profile is asked for and the screen ended at once; the late answer must cause no
		// failure.
		main.findViewById(R.id.img_navigate_userinfo).performClick();
		end(main);
		settle(500);
	}

	@Test
	public void userCentreRowsAndButtonsOpenTheirScreensAndPages() throws Exception {
		MainActivity main = userCentre();
		tap(main, R.id.btn_userinfo_recharge);
		// Recharge opens the cashier with paymode 2.
		assertEquals(2, next(main, PayActivity.class).getIntent().getIntExtra("paymode", 0));
		settings(main);
		Class<?>[] screens = { OrderListActivity.class, WodeCangkuActivity.class, WodeFavActivity.class,
				WodeCommentActivity.class, WodeDingzhiActivity.class, WodeZengpinActivity.class };
		// The first six menu rows start their own screens in this order.
		for (int i = 0; i < screens.length; i++) {
			row(main, R.id.list_userinfo_menu, i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		String[] pages = { "discount", "pointlog", "paylog", "weiquan", "help" };
		for (int i = 0; i < pages.length; i++) {
			// The next five rows open WebActivity on /home/mobile/ plus the page name.
			row(main, R.id.list_userinfo_menu, screens.length + i);
			WebActivity web = next(main, WebActivity.class);
			assertEquals(server.origin() + "/home/mobile/" + pages[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}
		// 我的优惠券 knows the user by the session cookie handed to the web view
		String url = server.origin() + "/home/mobile/discount";
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// The session cookie from the web view's cookie store is sent with the request. The coupon
		// text in the reply shows the server recognised demo.
		page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("满100减20"));
	}

	@Test
	public void personalInfoChangesANicknameAndUploadsAnAvatarFromTheGallery() throws Exception {
		SettingActivity settings = settings(userCentre());
		row(settings, R.id.list_setting_item, 0);
		UpdateUserInfoActivity info = next(settings, UpdateUserInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.list_update_userinfo_item);
		// Row 1 of the list shows the nickname.
		assertEquals("演示用户", ((TextView) list.getChildAt(1).findViewById(R.id.tv_update_userinfo_value)).getText().toString());

		row(info, R.id.list_update_userinfo_item, 1);
		Dialog edit = ShadowDialog.getLatestDialog();
		tap(edit.findViewById(R.id.btn_update_usersubinfo_confirm));
		// An empty nickname is refused before any request.
		assertEquals("昵称不能为空", toast());
		((EditText) edit.findViewById(R.id.edit_update_usersubinfo_new)).setText("小明");
		tap(edit.findViewById(R.id.btn_update_usersubinfo_confirm));
		// The dialog closes once the server has accepted the change.
		waitFor(() -> !edit.isShowing());
		assertEquals("小明", user("userid", "1").get("nickname").getAsString());
		assertEquals("小明", Global.USERINFO.nickname);
		waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.tv_update_userinfo_value)).getText().toString().equals("小明"));

		row(info, R.id.list_update_userinfo_item, 0);
		shadowOf(dialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		// Item 1 starts a chooser that wraps an ACTION_PICK intent.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picture = new File(info.getExternalFilesDir(null), "photo.png");
		FileOutputStream out = new FileOutputStream(picture);
		// An 800x600 PNG in the app's files folder is returned as a file: Uri.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> Global.USERINFO.avatar.contains("/upload/"));
		String path = user("userid", "1").get("avatar").getAsString();
		// The app stores the avatar as the server origin followed by the uploaded path.
		assertEquals(server.origin() + path, Global.USERINFO.avatar);
		// The upload reached the server with content.
		assertTrue(server.store.uploads.get(path).length > 0);
	}

	@Test
	public void settingsRowsOpenAddressesAboutAndTheVersionCheck() {
		SettingActivity settings = settings(userCentre());
		// Rows 3 to 5 open addresses, About (showing version 1.0) and the version check.
		row(settings, R.id.list_setting_item, 3);
		next(settings, AddressManageActivity.class);
		row(settings, R.id.list_setting_item, 4);
		assertEquals("1.0", text(next(settings, AboutActivity.class), R.id.tv_about_version));
		row(settings, R.id.list_setting_item, 5);
		waitFor(() -> dialog() != null && "已是最新版本".equals(shadowOf(dialog()).getMessage()));
	}

	@Test
	public void logsOutAndTheCartAsksForLoginAgain() {
		MainActivity main = startApp();
		// Logging in by QQ leaves a QQ session for logout to end.
		tap(loginScreen(main), R.id.image_login_qq);
		waitFor(() -> Global.USERINFO != null);
		// A Weibo uid is planted so that logout can be seen clearing it.
		main.getSharedPreferences("com_weibo_sdk_android", 0).edit().putString("uid", "2718281828").commit();
		tap(main, R.id.img_navigate_userinfo);
		SettingActivity settings = settings(main);
		// Row 6 is logout, which asks for confirmation first.
		row(settings, R.id.list_setting_item, 6);
		assertEquals("确认注销吗？", shadowOf(dialog()).getMessage());
		tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(Global.USERINFO);
		// The saved user data is removed.
		assertNull(Global.getSerializeData(main, "data"));
		assertFalse(Tencent.createInstance("YOUR_QQ_APP_ID", main).isSessionValid());
		assertTrue(main.getSharedPreferences("com_weibo_sdk_android", 0).getAll().isEmpty());
		assertTrue(settings.isFinishing());

		// The settings result is handed back to the main screen as the answer to the screen it
		// started, so it reacts to the logout.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
		settle(100);
		// After logout the home list shows and the user centre is hidden.
		assertTrue(main.findViewById(R.id.listview_home).isShown());
		assertFalse(main.findViewById(R.id.tv_userinfo_username).isShown());
		tap(main, R.id.img_navigate_shoppingcart);
		// The cart now leads to the login screen.
		next(main, LoginRegisterActivity.class);
	}
}
