/*
 * Drives the order screens end to end through the app's own views under Robolectric, using the
 * server's store both to supply orders and to check what each action changed. Each test reaches a
 * screen through openMine, which logs in as demo and picks a user-menu entry. It then finds an
 * order's on-screen rows with rows, presses buttons by their label through button, and asserts on
 * the shown texts and the store JSON. Tests that need more orders clone one with copy before the
 * list screen opens, so the first load already holds them. Waiting is done with loaded, which
 * watches the page's progress view become GONE.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnoren.mantun.activity.AddCommentActivity;
import com.dalnoren.mantun.activity.BrowseImageActivity;
import com.dalnoren.mantun.activity.GoodsCommentListActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.OrderListActivity;
import com.dalnoren.mantun.activity.OrderListDetailActivity;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.WeiQuanActivity;
import com.dalnoren.mantun.activity.WodeCommentActivity;
import com.dalnoren.mantun.activity.WodeDingzhiActivity;
import com.dalnoren.mantun.activity.WodeZengpinActivity;
import com.dalnoren.mantun.data.OrderListData.OrderInfo;
import com.dalnoren.mantun.view.MyGallery;
import com.dalnoren.mantun.view.OrderListView;
import com.dalnoren.mantun.view.PayDialogView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** My orders and their actions, comments, rights claims, custom and gift orders. */
public class OrderJobsTest extends AppTest {

	// buttons of a goods row by order status -1..6, in the order the row lays them out
	static final String[] BUTTONS = { "删除", "取消 付款", "取消", "维权 确认收货", "评价", "删除 已评价", "维权详情 确认收货", "维权详情 评价" };

	/**
	 * Makes four copies of the status-3 order in statuses -1, 4, 5 and 6 for tab 0, which is
	 * unfiltered. The copies plus the store's other orders are expected to make eight groups
	 * there.
	 */
	@Test
	public void browsesOrdersInSixStatusTabs() {
		// copy always clones order(3), so each copy keeps that order's goods and buy_type; only
		// orderid, ordersn, kind and status differ.
		for (int st : new int[] { -1, 4, 5, 6 })
			copy(3, "normal", st);
		OrderListActivity orders = openOrders();
		ExpandableListView all = tab(orders, 0);
		assertEquals(8, groups(all));
		// The index is status + 1 because BUTTONS starts at status -1. For example, status 6 reads
		// BUTTONS[7], '维权详情 评价'.
		for (JsonObject o : server.store.orders)
			assertEquals(BUTTONS[status(o) + 1], buttons(rows(all, o)));
		// These are the expected OrderInfo.status values of the single order on tabs 1 to 5. Index
		// 0 is unused because tab 0 mixes statuses, and statuses 4, 5 and 6 appear on no filtered
		// tab.
		String[] states = { "", "0", "1", "2", "3", "-1" };
		for (int i = 1; i < 6; i++) {
			ExpandableListView list = tab(orders, i);
			assertEquals(1, groups(list));
			assertEquals(states[i], ((OrderInfo) list.getExpandableListAdapter().getGroup(0)).status);
		}
		// every switch reloads: an order paid meanwhile has left 待付款
		order(0).addProperty("status", 1);
		// The store is edited directly, so zero groups here holds only if selecting tab 1 fetches
		// again instead of reusing the page shown earlier.
		assertEquals(0, groups(tab(orders, 1)));
		// an order of no known type still shows, counted in the warehouse unit
		JsonObject untyped = order(2);
		// Even without buy_type, the status-2 order must still list with BUTTONS[3], the status-2
		// set '维权 确认收货'.
		untyped.remove("buy_type");
		assertEquals(BUTTONS[3], buttons(rows(tab(orders, 0), untyped)));
	}

	@Test
	public void pullUpLoadsTheNextPageAndActionsKeepToTheOrderTapped() {
		JsonObject newest = null;
		// Eleven status-3 copies plus the existing status-3 order make twelve on tab 4. The first
		// page shows ten, one pull-up adds the last two, and a second pull-up finds nothing.
		for (int i = 0; i < 11; i++)
			newest = copy(3, "normal", 3);
		OrderListActivity orders = openOrders();
		ExpandableListView list = tab(orders, 4);
		assertEquals(10, groups(list));
		pullUp(list);
		assertEquals(12, groups(list));
		pullUp(list); // nothing more
		assertEquals(12, groups(list));
		// 评价 on the first page's top order opens that order, not one of the page loaded last
		tap(button(rows(list, newest), "评价"));
		AddCommentActivity add = next(orders, AddCommentActivity.class);
		// The 'orderlist' extra carries the OrderInfo of the tapped group, so matching orderid
		// proves the button kept its own group after a later page was appended.
		assertEquals(s(newest, "orderid"), ((OrderInfo) add.getIntent().getSerializableExtra("orderlist")).orderid);
	}

	@Test
	public void orderRowOpensItsDetail() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(2);
		// Tab 3 lists status-2 orders, which the detail must show as 待收货 with ordersn, shipno,
		// receiver, goods and price. order(0) sits on tab 1 and order(1) on tab 2.
		String shown = detail(orders, tab(orders, 3), o);
		for (String t : new String[] { "订单状态：待收货", "订单号：" + s(o, "ordersn"), "快递运单号：" + s(o, "shipno"), "支付方式：余额支付",
				"收件人：" + s(o, "name"), "智利车厘子", "￥88.00" })
			assertTrue(t, shown.contains(t));
		// unpaid: no payment or shipping yet
		shown = detail(orders, tab(orders, 1), order(0));
		assertTrue(!shown.contains("支付方式") && !shown.contains("配送方式"));
		// paid warehouse goods: payment but no shipping, and no prices
		shown = detail(orders, tab(orders, 2), order(1));
		assertTrue(shown.contains("支付方式") && !shown.contains("配送方式") && !shown.contains("￥"));
	}

	@Test
	public void cancelsAnOrderAfterConfirming() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(0);
		ExpandableListView list = tab(orders, 1);
		tap(button(rows(list, o), "取消"));
		assertEquals("确定取消订单？", shadowOf(dialog()).getMessage());
		// NEGATIVE on the confirm dialog must leave the store untouched, with status still 0.
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(0, status(o));
		tap(button(rows(list, o), "取消"));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "订单已取消".equals(toast()));
		// After POSITIVE, tab 1 reloads empty and the order, now -1, moves to tab 5 with only 删除.
		assertEquals(0, groups(loaded(list)));
		assertEquals(-1, status(o));
		assertEquals("删除", buttons(rows(tab(orders, 5), o)));
	}

	@Test
	public void deletesACancelledOrderAfterConfirming() {
		JsonObject o = order(0);
		o.addProperty("status", -1);
		OrderListActivity orders = openOrders();
		ExpandableListView list = tab(orders, 5);
		tap(button(rows(list, o), "删除"));
		assertEquals("确定删除订单？", shadowOf(dialog()).getMessage());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "订单已删除".equals(toast()));
		assertEquals(0, groups(loaded(list)));
		// A deleted order is marked with a 'deleted' key rather than removed, so o can still be
		// inspected.
		assertTrue(o.has("deleted"));
	}

	@Test
	public void confirmsReceiptAndTheOrderAwaitsItsComment() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(2);
		ExpandableListView list = tab(orders, 3);
		// 确认收货 opens no confirm dialog. It moves status 2 to 3, and the order moves from tab 3 to
		// tab 4 showing 评价.
		tap(button(rows(list, o), "确认收货"));
		waitFor(() -> "已确认收货".equals(toast()));
		assertEquals(0, groups(loaded(list)));
		assertEquals(3, status(o));
		assertEquals("评价", buttons(rows(tab(orders, 4), o)));
	}

	@Test
	public void paysAnOrderAtTheCashierAndTheTabReloads() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(0);
		ExpandableListView list = tab(orders, 1);
		tap(button(rows(list, o), "付款"));
		PayActivity pay = next(orders, PayActivity.class);
		// The cashier's ordersn label is filled only after its own request, so the test waits for
		// the exact text before choosing a payment method.
		waitFor(() -> ((TextView) pay.findViewById(R.id.tv_pay_ordersn)).getText().toString().equals("订单号：" + s(o, "ordersn")));
		tap(pay, R.id.rb_mantun_pay);
		tap(pay, R.id.btn_pay);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialogView);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_pay_pwd)).setText("123456");
		tap(d.findViewById(R.id.btn_confirm));
		waitFor(pay::isFinishing);
		assertEquals(1, status(o));
		// The finished PayActivity's result is handed to the list by hand, and the reload of tab 1
		// is checked only after that.
		shadowOf(orders).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
		assertEquals(0, groups(loaded(list)));
	}

	@Test
	public void commentsEachGoodsOfAnOrder() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(3);
		tap(button(rows(tab(orders, 4), o), "评价"));
		AddCommentActivity add = next(orders, AddCommentActivity.class);
		View row = ((ViewGroup) add.findViewById(R.id.linear_add_comment_goodslist)).getChildAt(0);
		// The first commit, with empty content, must stop at the required-content toast and store
		// nothing.
		tap(row.findViewById(R.id.btn_goodsinfo_item_commit_comment));
		assertEquals("评价内容不能为空", toast());
		((RatingBar) row.findViewById(R.id.rb_goodsinfo_item_comment)).setRating(4);
		((EditText) row.findViewById(R.id.edit_goodsinfo_item_comment_content)).setText("很新鲜，下次还买");
		tap(row.findViewById(R.id.btn_goodsinfo_item_commit_comment));
		waitFor(() -> "评价成功".equals(toast()));
		// The screen stays open after one goods is commented, so the order's other goods rows
		// remain available.
		assertTrue(!add.isFinishing());
		// The new comment is the last one in store.comments, compared as 'orderid goodsId score',
		// so a rating of 4 must arrive as score 4.
		JsonObject c = server.store.comments.get(server.store.comments.size() - 1);
		String goodsId = s(o.getAsJsonArray("goods_list").get(0).getAsJsonObject(), "goods_id");
		assertEquals(s(o, "orderid") + " " + goodsId + " 4", s(c, "orderid") + " " + s(c, "goods_id") + " " + s(c, "score"));
		// it shows among the goods' comments and among mine
		Activity goods = Robolectric.buildActivity(GoodsCommentListActivity.class,
				new Intent(add, GoodsCommentListActivity.class).putExtra("goods_id", goodsId)).setup().get();
		Activity mine = Robolectric.buildActivity(WodeCommentActivity.class).setup().get();
		waitFor(() -> screen(goods).contains("很新鲜，下次还买") && screen(mine).contains("很新鲜，下次还买"));
	}

	@Test
	public void filesARightsClaimWithAPhoto() throws IOException {
		OrderListActivity orders = openOrders();
		JsonObject o = order(2);
		ExpandableListView list = tab(orders, 3);
		WeiQuanActivity wq = weiquan(orders, list, o);
		tap(wq, R.id.tv_weiquan_type);
		assertEquals("[商品质量问题, 发错货, 少件漏发]", Arrays.toString(shadowOf(dialog()).getItems()));
		// Type item 1 and mode item 0 are expected in the store as typeid 23 and dealtype 25. The
		// refund is stored exactly as typed.
		shadowOf(dialog()).clickOnItem(1);
		type(wq, R.id.edit_weiquan_description, "收到的是苹果");
		tap(wq, R.id.tv_weiquan_mode);
		assertEquals("[仅退款, 退货退款, 换货]", Arrays.toString(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		type(wq, R.id.edit_weiquan_tuikuan, "20");
		pickPhoto(wq, photo("a.jpg"));
		tap(wq, R.id.btn_weiquan_commit);
		waitFor(wq::isFinishing);
		JsonObject w = server.store.weiquans.get(0);
		assertEquals("23 收到的是苹果 25 20", s(w, "typeid") + " " + s(w, "description") + " " + s(w, "dealtype") + " " + s(w, "price"));
		assertEquals(1, w.getAsJsonArray("pics").size());
		// Filing the claim moves the order to status 5, so in BUTTONS its row now shows 维权详情.
		assertEquals(5, status(o));
		// back in the list, the tab reloads: the order has left 待收货
		shadowOf(orders).receiveResult(wq.getIntent(), shadowOf(wq).getResultCode(), null);
		assertEquals(0, groups(loaded(list)));
	}

	@Test
	public void rightsClaimAsksForEachFieldAndStaysOnARefusal() {
		OrderListActivity orders = openOrders();
		JsonObject o = order(2);
		WeiQuanActivity wq = weiquan(orders, tab(orders, 3), o);
		// Commits are refused in field order: type, description, handling mode, refund amount.
		// Each toast names the first field that is still empty.
		tap(wq, R.id.btn_weiquan_commit);
		assertEquals("维权类型不能为空", toast());
		tap(wq, R.id.tv_weiquan_type);
		shadowOf(dialog()).clickOnItem(0);
		tap(wq, R.id.btn_weiquan_commit);
		assertEquals("维权内容不能为空", toast());
		type(wq, R.id.edit_weiquan_description, "有坏果");
		tap(wq, R.id.btn_weiquan_commit);
		assertEquals("处理方式不能为空", toast());
		tap(wq, R.id.tv_weiquan_mode);
		shadowOf(dialog()).clickOnItem(0);
		tap(wq, R.id.btn_weiquan_commit);
		assertEquals("退款金额不能为空", toast());
		type(wq, R.id.edit_weiquan_tuikuan, "5");
		// meanwhile the order was completed, so the shop refuses: the screen stays, silently
		o.addProperty("status", 4);
		tap(wq, R.id.btn_weiquan_commit);
		// The test waits for the latest dialog, the request's, to close. The toast must still be
		// the earlier one, so the refusal adds no message.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("退款金额不能为空", toast());
		assertTrue(!wq.isFinishing() && server.store.weiquans.isEmpty());
	}

	@Test
	public void addsViewsAndRemovesClaimPhotos() throws IOException {
		OrderListActivity orders = openOrders();
		WeiQuanActivity wq = weiquan(orders, tab(orders, 3), order(2));
		// External storage is unmounted at this point, so 拍照 (item 0) only gives the SD card
		// toast.
		tap(wq, R.id.btn_weiquan_add_pic);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("无法保存照片，请检查SD卡是否挂载", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(wq, R.id.btn_weiquan_add_pic);
		shadowOf(dialog()).clickOnItem(0);
		// Once storage is mounted, 拍照 starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri in the
		// media store.
		Intent camera = shadowOf(wq).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes to the file the media store keeps for the uri it was given
		Cursor file = wq.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		file.moveToFirst();
		shoot(new FileOutputStream(file.getString(0)));
		shadowOf(wq).receiveResult(camera, Activity.RESULT_OK, null);
		ViewGroup pics = (ViewGroup) wq.findViewById(R.id.linear_weiquan_pic);
		waitFor(() -> pics.getChildCount() == 1);
		pickPhoto(wq, photo("b.jpg"));
		// The label counts pictures against a limit of 5, so a camera shot plus one gallery pick
		// gives 2/5.
		assertEquals("添加图片（2/5）", ((Button) wq.findViewById(R.id.btn_weiquan_add_pic)).getText().toString());
		// a picture the gallery has no file for is not taken for the one before
		tap(wq, R.id.btn_weiquan_add_pic);
		shadowOf(dialog()).clickOnItem(1);
		// The returned uri has no media-store entry, so the count must stay at 2/5 instead of
		// repeating or replacing the previous pick.
		shadowOf(wq).receiveResult(shadowOf(wq).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
		settle(100);
		assertEquals("添加图片（2/5）", ((Button) wq.findViewById(R.id.btn_weiquan_add_pic)).getText().toString());
		// each is shown by its 600 px thumb_ copy; 查看大图 pages through both
		tap(pics.getChildAt(0));
		shadowOf(dialog()).clickOnItem(0);
		BrowseImageActivity big = next(wq, BrowseImageActivity.class);
		Adapter shown = ((MyGallery) big.findViewById(R.id.img_browse_image)).getAdapter();
		assertEquals(2, shown.getCount());
		ArrayList<String> paths = big.getIntent().getStringArrayListExtra("images");
		// BrowseImageActivity receives the thumb_ copies: thumb_linmu followed by fourteen digits.
		// The 800 x 600 source written by shoot becomes 600 px wide.
		assertTrue(new File(paths.get(0)).getName().matches("thumb_linmu\\d{14}\\.jpg"));
		assertEquals(600, BitmapFactory.decodeFile(paths.get(1)).getWidth());
		tap(pics.getChildAt(0));
		shadowOf(dialog()).clickOnItem(1);
		// Removing the first picture shrinks both the strip and the counter to 1/5.
		assertEquals(1, pics.getChildCount());
		assertEquals("添加图片（1/5）", ((Button) wq.findViewById(R.id.btn_weiquan_add_pic)).getText().toString());
	}

	@Test
	public void opensTheRightsClaimProgressPage() {
		// A status-5 copy shows 维权详情 on tab 0. It opens WebActivity on the server's weiquan_detail
		// page, keyed by ordersn.
		JsonObject o = copy(3, "normal", 5);
		OrderListActivity orders = openOrders();
		tap(button(rows(tab(orders, 0), o), "维权详情"));
		WebActivity web = next(orders, WebActivity.class);
		assertEquals(server.origin() + "/home/mobile/weiquan_detail?ordersn=" + s(o, "ordersn"),
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void listsMyComments() {
		// Menu entry 3 lists demo's comments, and both texts are expected from the store.
		Activity mine = openMine(3, WodeCommentActivity.class);
		waitFor(() -> screen(mine).contains("果子很大很甜，物流也快") && screen(mine).contains("蛋黄颜色很正，会回购"));
	}

	@Test
	public void actsOnMyCustomOrders() {
		// The four dingzhi copies in statuses 0, -1, 2 and 3 are the only groups on menu entry 4.
		// The shipped one shows only 确认收货, without the 维权 that BUTTONS gives status 2.
		JsonObject unpaid = copy(0, "dingzhi", 0), cancelled = copy(0, "dingzhi", -1), shipped = copy(2, "dingzhi", 2),
				received = copy(3, "dingzhi", 3);
		WodeDingzhiActivity dz = openMine(4, WodeDingzhiActivity.class);
		ExpandableListView list = loaded(((PullToRefreshExpandableListView) dz.findViewById(R.id.listview_wode_dingzhi)).getRefreshableView());
		assertEquals(4, groups(list));
		assertEquals("取消 付款|删除|确认收货|评价", buttons(rows(list, unpaid)) + "|" + buttons(rows(list, cancelled)) + "|"
				+ buttons(rows(list, shipped)) + "|" + buttons(rows(list, received)));
		tap(button(rows(list, received), "评价"));
		assertEquals(s(received, "orderid"), ((OrderInfo) next(dz, AddCommentActivity.class).getIntent().getSerializableExtra("orderlist")).orderid);
		tap(button(rows(list, unpaid), "付款"));
		// Unlike 评价, 付款 on a custom order passes the orderid as the string extra 'order_id'.
		assertEquals(s(unpaid, "orderid"), next(dz, PayActivity.class).getIntent().getStringExtra("order_id"));
		tap(button(rows(list, shipped), "确认收货"));
		waitFor(() -> "已确认收货".equals(toast()));
		// Each action reloads the list, so rows are looked up again after loaded(). Deleting the
		// cancelled order leaves three groups.
		tap(button(rows(loaded(list), unpaid), "取消"));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "订单已取消".equals(toast()));
		tap(button(rows(loaded(list), cancelled), "删除"));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "订单已删除".equals(toast()));
		assertEquals(3, groups(loaded(list)));
		// Expected results: shipped went from 2 to 3, unpaid from 0 to -1, and the cancelled one
		// now has 'deleted'.
		assertEquals("3 -1 true", status(shipped) + " " + status(unpaid) + " " + cancelled.has("deleted"));
	}

	@Test
	public void customOrdersPageOnPullUpAndCommentTheOrderTapped() {
		JsonObject newest = null;
		for (int i = 0; i < 11; i++)
			newest = copy(3, "dingzhi", 3);
		WodeDingzhiActivity dz = openMine(4, WodeDingzhiActivity.class);
		ExpandableListView list = loaded(((PullToRefreshExpandableListView) dz.findViewById(R.id.listview_wode_dingzhi)).getRefreshableView());
		// The pull-up made while offline must not stop the list from paging, so the retry with the
		// network back brings the total to eleven.
		network(false); // the pull fails
		pullUp(list);
		network(true);
		pullUp(list);
		assertEquals(11, groups(list));
		pullUp(list); // nothing more
		// After a pull-up that found nothing, 评价 on newest must still open that very order.
		tap(button(rows(list, newest), "评价"));
		assertEquals(s(newest, "orderid"), ((OrderInfo) next(dz, AddCommentActivity.class).getIntent().getSerializableExtra("orderlist")).orderid);
	}

	@Test
	public void paysForMyGiftAtTheCashier() {
		// One zp gift in status 0 for menu entry 5.
		JsonObject gift = copy(0, "zp", 0);
		WodeZengpinActivity zp = openMine(5, WodeZengpinActivity.class);
		ExpandableListView list = loaded(((PullToRefreshExpandableListView) zp.findViewById(R.id.listview_wode_zengpin)).getRefreshableView());
		assertEquals(1, groups(list));
		network(false); // the pull fails
		((PullToRefreshBase<?>) list.getParent()).setRefreshing();
		loaded(list);
		network(true);
		((PullToRefreshBase<?>) list.getParent()).setRefreshing();
		waitFor(() -> groups(loaded(list)) == 1);
		tap(button(rows(list, gift), "付款"));
		PayActivity pay = next(zp, PayActivity.class);
		waitFor(() -> ((TextView) pay.findViewById(R.id.tv_pay_ordersn)).getText().toString().equals("订单号：" + s(gift, "ordersn")));
	}

	// ---- helpers

	/** Logs in from the user tab and opens 我的订单 there. */
	private OrderListActivity openOrders() {
		return openMine(0, OrderListActivity.class);
	}

	/** Logs in from the user tab and opens its menu entry there. */
	private <T extends Activity> T openMine(int entry, Class<T> cls) {
		// The first tap on the user tab leads to login. The second tap shows the menu of the now
		// logged-in user.
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		tap(main, R.id.img_navigate_userinfo);
		ListView menu = (ListView) main.findViewById(R.id.list_userinfo_menu);
		// getChildAt(entry) is a visible-child index, so it matches position entry only while the
		// menu's first row is at the top.
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
		return next(main, cls);
	}

	/** Switches to status tab i as its indicator does, and waits for that page's orders. */
	private static ExpandableListView tab(OrderListActivity orders, int i) {
		((TabHost) orders.findViewById(R.id.tabhost)).setCurrentTab(i);
		// listViews is read by reflection. It holds one OrderListView per tab in tab order, so i
		// picks the page just selected.
		OrderListView page = ((List<OrderListView>) ReflectionHelpers.getField(orders, "listViews")).get(i);
		return loaded(((PullToRefreshExpandableListView) page.findViewById(R.id.listview_order_list_xian)).getRefreshableView());
	}

	/** Waits until the list's screen has its reply (its progress bar gone). */
	private static ExpandableListView loaded(ExpandableListView list) {
		// The progress view is found two levels above the list, in the page that holds both.
		View progress = ((View) list.getParent().getParent()).findViewById(R.id.progress);
		waitFor(() -> progress.getVisibility() == View.GONE);
		return list;
	}

	/** Pulls the list up past its end and waits for the next page. */
	private static void pullUp(ExpandableListView list) {
		// The overload on the pull-to-refresh parent performs the gesture. loaded() then waits for
		// the reply, which includes a pull that brings nothing.
		pullUp((PullToRefreshBase<?>) list.getParent());
		loaded(list);
	}

	/** Taps a goods row of the order and returns what its detail screen shows. */
	private static String detail(OrderListActivity orders, ExpandableListView list, JsonObject o) {
		// Index 1 is the order's first goods row, since rows puts the shop row at index 0.
		View row = rows(list, o).get(1);
		// The click goes through the list with the row's flat position, the same path a real tap
		// on a child row takes.
		list.performItemClick(row, list.getPositionForView(row), 0);
		OrderListDetailActivity d = next(orders, OrderListDetailActivity.class);
		waitFor(() -> d.findViewById(R.id.progress).getVisibility() == View.GONE);
		return screen(d);
	}

	/** Taps 维权 on the order and waits for its screen to have the claim types and modes. */
	private static WeiQuanActivity weiquan(OrderListActivity orders, ExpandableListView list, JsonObject o) {
		tap(button(rows(list, o), "维权"));
		WeiQuanActivity wq = next(orders, WeiQuanActivity.class);
		// Registers the Media provider under MediaStore.AUTHORITY, so camera output uris and
		// scanned gallery uris resolve on this screen.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		// mWeiQuanMode is read by reflection; once it is non-null, the claim choices have arrived.
		waitFor(() -> ReflectionHelpers.getField(wq, "mWeiQuanMode") != null);
		return wq;
	}

	/** A 800 x 600 JPEG written to out, as a camera does. */
	private static void shoot(OutputStream out) throws IOException {
		// The 800 px width gives the 600 px thumbnail check a picture to scale down.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** A photo in the gallery's folder. */
	private static File photo(String name) throws IOException {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		// mkdirs creates DCIM when it is missing, so FileOutputStream can open the file.
		f.getParentFile().mkdirs();
		shoot(new FileOutputStream(f));
		return f;
	}

	/** Adds the photo from the gallery through the chooser, handed back as the system does: its media store uri. */
	private static void pickPhoto(Activity a, File photo) {
		tap(a, R.id.btn_weiquan_add_pic);
		shadowOf(dialog()).clickOnItem(1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The gallery request is wrapped in a chooser, so its EXTRA_INTENT carries ACTION_PICK.
		// The result is delivered against the chooser intent.
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The photo comes back as a media-store uri from scanFile, not as a path, so the screen
		// has to resolve it itself.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaStore.scanFile(a.getContentResolver(), photo)));
		settle(100);
	}

	private static String s(JsonObject o, String key) {
		// JsonObject.get returns null for a missing key, so this throws unless o has key.
		return o.get(key).getAsString();
	}

	/** Every text the screen shows. */
	private static String screen(Activity a) {
		// Walks the whole decor view, joining the text of every visible TextView, buttons
		// included, with spaces.
		return text(List.of(a.getWindow().getDecorView()));
	}

	private static int groups(ExpandableListView list) {
		// A list whose adapter is not set yet counts as having zero groups.
		return list.getExpandableListAdapter() == null ? 0 : list.getExpandableListAdapter().getGroupCount();
	}

	/** The rows on screen of that order (its shop row, then its goods rows), once scrolled to it. */
	private static List<View> rows(ExpandableListView list, JsonObject order) {
		int g = 0;
		// The linear search by orderid has no bound, so the order must be in the list.
		while (!((OrderInfo) list.getExpandableListAdapter().getGroup(g)).orderid.equals(order.get("orderid").getAsString()))
			g++;
		// The scroll is needed because only laid-out children are scanned below. settle gives
		// layout time to run.
		list.setSelectedGroup(g);
		settle(60);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Converts each visible child's flat position to a packed one. Header and footer rows
			// give PACKED_POSITION_VALUE_NULL and are skipped, and the group check drops rows of
			// neighbouring orders.
			long p = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
			if (p != ExpandableListView.PACKED_POSITION_VALUE_NULL && ExpandableListView.getPackedPositionGroup(p) == g)
				rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The shown texts under the views, in layout order. */
	private static List<TextView> shown(List<View> views) {
		List<TextView> out = new ArrayList<>();
		// The walk is depth-first, so the output keeps layout order. A hidden parent hides its
		// whole subtree, and Buttons are kept because they are TextViews.
		for (View v : views)
			if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
				out.add((TextView) v);
			else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					out.addAll(shown(List.of(((ViewGroup) v).getChildAt(i))));
		return out;
	}

	private static String buttons(List<View> rows) {
		StringBuilder sb = new StringBuilder();
		// Visible button labels are joined by single spaces, for example '维权 确认收货'. The result is
		// empty when no button shows.
		for (TextView t : shown(rows))
			if (t instanceof Button)
				sb.append(sb.length() > 0 ? " " : "").append(t.getText());
		return sb.toString();
	}

	private static String text(List<View> rows) {
		StringBuilder sb = new StringBuilder();
		// Each text is followed by a space, so checks on the result use contains, not equals.
		for (TextView t : shown(rows))
			sb.append(t.getText()).append(' ');
		return sb.toString();
	}

	private static Button button(List<View> rows, String label) {
		// Only visible buttons count, so a hidden button with the same label is never returned.
		for (TextView t : shown(rows))
			if (t instanceof Button && t.getText().toString().equals(label))
				return (Button) t;
		// An AssertionError fails the test when no visible button has the label.
		throw new AssertionError("no button " + label);
	}

	private static int status(JsonObject o) {
		return o.get("status").getAsInt();
	}

	/** The demo user's first order in that status. */
	private JsonObject order(int st) {
		// Returns the first match in store order. get() throws if no order has that status.
		return server.store.orders.stream().filter(o -> status(o) == st).findFirst().get();
	}

	/** A new order of the demo user, copied from the one in status from, of that kind and status. */
	private JsonObject copy(int from, String kind, int st) {
		// deepCopy keeps the goods list and the other fields, so changing the copy leaves the
		// source order untouched.
		JsonObject o = order(from).deepCopy();
		// nextId is increased before use, so each copy gets a new id and an ordersn of 'MT' plus
		// that id. Each copy is appended at the end of the store.
		int id = ++server.store.nextId;
		o.addProperty("orderid", String.valueOf(id));
		o.addProperty("ordersn", "MT" + id);
		o.addProperty("kind", kind);
		o.addProperty("status", st);
		server.store.orders.add(o);
		return o;
	}

	@Test
	public void rightsClaimChoicesThatFailedToLoadOpenNothing() {
		OrderListActivity orders = openOrders();
		ExpandableListView list = tab(orders, 3);
		// The network is cut only after tab 3 has loaded, so only the claim screen's own request
		// fails. With its choices never loaded, tapping type and mode must open no dialog.
		network(false);
		tap(button(rows(list, order(2)), "维权"));
		WeiQuanActivity wq = next(orders, WeiQuanActivity.class);
		waitFor(() -> "数据返回错误，请检查网络重试...".equals(toast()));
		tap(wq, R.id.tv_weiquan_type);
		tap(wq, R.id.tv_weiquan_mode);
		assertNull(dialog());
	}
}
