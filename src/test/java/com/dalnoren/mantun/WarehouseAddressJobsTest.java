/*
 * Drives the warehouse pick-up and address screens through the UI against the server's in-memory
 * store (server.store.orders and server.store.addresses). Each test seeds or edits that store,
 * starts the app and asserts both the screen text and how the store changed. hoard() finds the
 * seeded purchase, and lastnums() reads its remaining stock. tihuo() and addressManage() walk from
 * MainActivity through the user centre to the screen under test and wait for its rows. row() and
 * addressRow() read views by child index among the laid-out rows, so they reach only rows that are
 * currently on screen.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoren.mantun.activity.AddressEditActivity;
import com.dalnoren.mantun.activity.AddressManageActivity;
import com.dalnoren.mantun.activity.CangkuTihuoActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.activity.SettingActivity;
import com.dalnoren.mantun.activity.WodeCangkuActivity;
import com.dalnoren.mantun.view.TiHuoDialogView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class WarehouseAddressJobsTest extends AppTest {

	/** The seeded paid warehouse purchase of the demo user: 大白菜 20斤 (min 10), 黄心土豆 10斤 (min 5). */
	private JsonObject hoard() {
		// Takes the first order with buy_type "2" and kind "normal". Pick-up orders created by the
		// tests have kind "pickup" and are skipped. A copy added later to the list never shadows
		// the seeded one. get() throws if no order matches. Each call reads the live store, so it
		// sees later server writes.
		return server.store.orders.stream().filter(o -> o.get("buy_type").getAsString().equals("2")
			&& o.get("kind").getAsString().equals("normal")).findFirst().get();
	}

	private int lastnums(int line) {
		// getAsInt also parses the string form ("0") written by the first test, and each call
		// reads the value again, so waitFor conditions built on this method see the server's
		// update.
		return hoard().getAsJsonArray("goods_list").get(line).getAsJsonObject().get("lastnums").getAsInt();
	}

	/** Logs in on the user centre tab. */
	private static void userCentre(MainActivity main) {
		// The tab is tapped once before login and once after it; callers read the menu only after
		// the second tap.
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		tap(main, R.id.img_navigate_userinfo);
	}

	/** Opens one of the user centre's menu entries. */
	private static void openMenu(MainActivity main, int position) {
		userCentre(main);
		ListView menu = main.findViewById(R.id.list_userinfo_menu);
		// The position selects the entry: 0 is used for the pick-up path, and 1 opens
		// WodeCangkuActivity.
		menu.performItemClick(null, position, 0);
	}

	/** The pick-up screen of the seeded stock, opened as the warehouse list does, its goods loaded. */
	private CangkuTihuoActivity tihuo() {
		MainActivity main = startApp();
		openMenu(main, 0);
		// Passes the same "ordersn" extra that warehouseListsPaidStockAndOpensPickUp sees the
		// warehouse list send, so this shortcut matches the real navigation.
		CangkuTihuoActivity a = Robolectric.buildActivity(CangkuTihuoActivity.class,
			new Intent(main, CangkuTihuoActivity.class).putExtra("ordersn", hoard().get("ordersn").getAsString())).setup().get();
		ListView list = a.findViewById(R.id.listview_cangku_tihuo);
		// One row per seeded goods line; with more lines, only the first two are awaited.
		waitFor(() -> list.getChildCount() >= 2);
		return a;
	}

	private static <T extends View> T row(CangkuTihuoActivity a, int i, int id) {
		// getChildAt counts laid-out children, not adapter positions. This list has no header row,
		// so child 0 is the first goods line.
		return ((ListView) a.findViewById(R.id.listview_cangku_tihuo)).getChildAt(i).findViewById(id);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void warehouseListsPaidStockAndOpensPickUp() {
		// an older purchase, all picked up
		JsonObject done = hoard().deepCopy();
		done.addProperty("orderid", "1");
		done.addProperty("status", 4);
		done.getAsJsonArray("goods_list").forEach(l -> l.getAsJsonObject().addProperty("lastnums", "0"));
		server.store.orders.add(done);
		MainActivity main = startApp();
		openMenu(main, 1);
		WodeCangkuActivity cangku = next(main, WodeCangkuActivity.class);
		ListView list = ((PullToRefreshListView) cangku.findViewById(R.id.listview_wode_cangku)).getRefreshableView();
		// Three children: the pull-to-refresh header plus the two purchases.
		waitFor(() -> list.getChildCount() == 3);
		View row = list.getChildAt(1), old = list.getChildAt(2);
		assertEquals("绿源菜园", text(row.findViewById(R.id.tv_wode_cangku_item_title)));
		// Each goods line is name, two tabs, "库存 x", the remaining amount and 斤, with lines joined
		// by newlines.
		assertEquals("大白菜\t\t库存 x 20斤\n黄心土豆\t\t库存 x 10斤", text(row.findViewById(R.id.tv_wode_cangku_item_goods)));
		// The state label is hidden while stock remains, and shows 已提完 once every line is at 0.
		assertEquals(View.GONE, row.findViewById(R.id.tv_wode_cangku_item_state).getVisibility());
		assertEquals("大白菜\t\t库存 x 0斤\n黄心土豆\t\t库存 x 0斤", text(old.findViewById(R.id.tv_wode_cangku_item_goods)));
		assertEquals("已提完", text(old.findViewById(R.id.tv_wode_cangku_item_state)));
		// two goods, two thumbnails of half the width each
		ViewGroup thumbs = row.findViewById(R.id.view_wode_cangku_item_thumb);
		assertEquals(thumbs.getChildAt(0).getWidth(), thumbs.getChildAt(1).getWidth());
		// Position 1, because position 0 is the header.
		list.performItemClick(row, 1, 0);
		CangkuTihuoActivity tihuo = next(cangku, CangkuTihuoActivity.class);
		assertEquals(hoard().get("ordersn").getAsString(), tihuo.getIntent().getStringExtra("ordersn"));
	}

	@Test
	public void pickUpSendsTheQuantityChosenWithPlusAndMinus() {
		CangkuTihuoActivity a = tihuo();
		assertEquals("绿源菜园", text(a.findViewById(R.id.tv_cangku_tihuo_dianpu)));
		// Row 0 is 大白菜. Its chosen quantity starts at the minimum of 10, not at the remaining 20.
		assertEquals("总计：20斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_total)));
		assertEquals("剩余：20斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_surplus)));
		assertEquals("10斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_num)));
		tap(a, R.id.btn_cangku_tihuo);
		// Nothing is ticked yet, so the button only warns.
		assertEquals("未选中任何商品", toast());
		// − stops at the minimum, + at the remaining stock
		tap(row(a, 0, R.id.image_cangku_tihuo_item_sub));
		assertEquals("10斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_num)));
		for (int i = 0; i < 12; i++)
			tap(row(a, 0, R.id.image_cangku_tihuo_item_add));
		assertEquals("20斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_num)));
		// One − gives 19, which the dialog later lists as "x 19斤".
		tap(row(a, 0, R.id.image_cangku_tihuo_item_sub));
		tap(row(a, 0, R.id.cb_cangku_tihuo_item_subselect));
		// both chosen, cancelled, then the second unticked: only the first is sent
		tap(row(a, 1, R.id.cb_cangku_tihuo_item_subselect));
		tap(a, R.id.btn_cangku_tihuo);
		// Cancel closes the dialog without sending, and the ticks stay as they were.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tihuo_cancel));
		tap(row(a, 1, R.id.cb_cangku_tihuo_item_subselect));
		tap(a, R.id.btn_cangku_tihuo);
		TiHuoDialogView dialog = (TiHuoDialogView) ShadowDialog.getLatestDialog();
		// Only the ticked first row is listed.
		assertEquals(1, dialog.mLinearQingdan.getChildCount());
		assertTrue(dialog.isShowing());
		assertEquals("x 19斤", text(((ViewGroup) dialog.mLinearQingdan.getChildAt(0)).getChildAt(1)));
		// Confirm is tapped only after the dialog has filled in the name.
		waitFor(() -> ((TextView) dialog.findViewById(R.id.edit_tihuo_name)).length() > 0);
		tap(dialog.findViewById(R.id.btn_tihuo_confirm));
		// 20 − 19 leaves 1, and the unticked second line keeps its 10.
		waitFor(() -> lastnums(0) == 1);
		assertEquals(10, lastnums(1));
	}

	@Test
	public void pickUpDialogSendsTheOrderAndOpensTheCashierForTheFee() {
		// A second, non-default address with another street, used to check that choosing it
		// changes the sent address.
		JsonObject home = server.store.addresses.get(0).deepCopy();
		home.addProperty("consignee_id", "2");
		home.addProperty("isdefault", "0");
		home.addProperty("address2", "南京路 8 号");
		server.store.addresses.add(home);
		CangkuTihuoActivity a = tihuo();
		// Row 1 is 黄心土豆, sent at its starting quantity, the minimum 5, so 10 − 5 leaves 5.
		tap(row(a, 1, R.id.cb_cangku_tihuo_item_subselect));
		tap(a, R.id.btn_cangku_tihuo);
		TiHuoDialogView d = (TiHuoDialogView) ShadowDialog.getLatestDialog();
		// prefilled with the default address
		waitFor(() -> text(d.findViewById(R.id.edit_tihuo_name)).equals("张三"));
		assertEquals("13800000000", text(d.findViewById(R.id.edit_tihuo_phone)));
		assertEquals("天津市 天津市 河西区友谊路 1 号", text(d.findViewById(R.id.tv_tihuo_address)));
		tap(d.findViewById(R.id.tv_tihuo_shipname));
		// Item 0 of the shipping choices.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("同城配送", text(d.findViewById(R.id.tv_tihuo_shipname)));
		tap(d.findViewById(R.id.tv_tihuo_address));
		// Item 1 is the address added above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("天津市 天津市 河西区南京路 8 号", text(d.findViewById(R.id.tv_tihuo_address)));
		tap(d.findViewById(R.id.tv_tihuo_address));
		// The positive button of the address chooser opens address management. The dialog keeps
		// the address already chosen.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		next(a, AddressManageActivity.class);
		tap(d.findViewById(R.id.btn_tihuo_confirm));
		waitFor(() -> lastnums(1) == 5);
		assertEquals("提货单已生成，请支付运费", toast());
		// The pick-up order is appended last.
		JsonObject pick = server.store.orders.get(server.store.orders.size() - 1);
		assertEquals("pickup", pick.get("kind").getAsString());
		assertEquals("天津市 天津市 河西区南京路 8 号", pick.get("address").getAsString());
		// The store holds "6.00", and the cashier later shows the same fee as 6.0.
		assertEquals("6.00", pick.get("ship_price").getAsString());
		// The name used is stored in history followed by a comma.
		assertEquals("张三,", a.getSharedPreferences("cache", 0).getString("namehistory", ""));
		assertTrue(a.isFinishing());
		PayActivity pay = next(a, PayActivity.class);
		waitFor(() -> text(pay.findViewById(R.id.tv_pay_order_balance)).equals("订单金额：6.0"));
	}

	@Test
	public void pickUpChecksStockAndEmptyFieldsAndOffersHistory() {
		hoard().getAsJsonArray("goods_list").get(1).getAsJsonObject().addProperty("lastnums", "3");
		server.store.addresses.clear();
		CangkuTihuoActivity a = tihuo();
		// 3斤 left, under the minimum of 5斤: the row can't be picked
		assertFalse(row(a, 1, R.id.cb_cangku_tihuo_item_subselect).isEnabled());
		assertTrue(row(a, 0, R.id.cb_cangku_tihuo_item_subselect).isEnabled());
		tap(row(a, 0, R.id.cb_cangku_tihuo_item_subselect));
		tap(a, R.id.btn_cangku_tihuo);
		TiHuoDialogView d = (TiHuoDialogView) ShadowDialog.getLatestDialog();
		// Lets the dialog finish its loading so that the fields are checked while still empty.
		settle(300);
		tap(d.findViewById(R.id.btn_tihuo_confirm));
		// Confirm reports only the first empty field, in the order name, phone, address.
		assertEquals("收货人姓名不能为空", toast());
		((TextView) d.findViewById(R.id.edit_tihuo_name)).setText("李四");
		tap(d.findViewById(R.id.btn_tihuo_confirm));
		assertEquals("联系电话不能为空", toast());
		((TextView) d.findViewById(R.id.edit_tihuo_phone)).setText("13900000000");
		tap(d.findViewById(R.id.btn_tihuo_confirm));
		assertEquals("收货地址不能为空", toast());
		// No pick-up went out, so the first line still has its 20.
		assertEquals(20, lastnums(0));
		// earlier names drop down from the history
		a.getSharedPreferences("cache", 0).edit().putString("namehistory", "王五,张三,").commit();
		tap(d.findViewById(R.id.image_tihuo_name_history));
		AutoCompleteTextView name = d.findViewById(R.id.edit_tihuo_name);
		assertTrue(name.isPopupShowing());
		// "王五,张三," yields two names, and the trailing comma adds no empty entry.
		assertEquals(2, name.getAdapter().getCount());
		assertEquals("张三", name.getAdapter().getItem(1));
	}

	/** 地址管理, reached from the settings of the user centre. */
	private AddressManageActivity addressManage() {
		MainActivity main = startApp();
		userCentre(main);
		// The settings button is the first child of the top bar's right side.
		tap(((ViewGroup) main.findViewById(R.id.relative_topbar_right)).getChildAt(0));
		SettingActivity setting = next(main, SettingActivity.class);
		((ListView) setting.findViewById(R.id.list_setting_item)).performItemClick(null, 3, 0);
		AddressManageActivity manage = next(setting, AddressManageActivity.class);
		ListView list = manage.findViewById(R.id.listview_address);
		// Waits for one row per stored address.
		waitFor(() -> list.getChildCount() == server.store.addresses.size());
		return manage;
	}

	private static View addressRow(Activity manage, int i, int id) {
		return ((ListView) manage.findViewById(R.id.listview_address)).getChildAt(i).findViewById(id);
	}

	@Test
	public void addressListSetsTheDefaultAndDeletes() {
		JsonObject home = server.store.addresses.get(0).deepCopy();
		home.addProperty("consignee_id", "2");
		home.addProperty("isdefault", "0");
		// The object itself goes into the store, so the waitFor below sees the server's change to
		// it.
		server.store.addresses.add(home);
		AddressManageActivity manage = addressManage();
		ListView list = manage.findViewById(R.id.listview_address);
		assertTrue(((CheckBox) addressRow(manage, 0, R.id.cb_address_manage_item_default)).isChecked());
		// Clicking the second row makes it the default.
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitFor(() -> home.get("isdefault").getAsString().equals("1"));
		// The old default's box clears, so only one default shows.
		assertFalse(((CheckBox) addressRow(manage, 0, R.id.cb_address_manage_item_default)).isChecked());
		// Deleting row 0 asks for confirmation first. After it, only the second address is left in
		// the store.
		tap(addressRow(manage, 0, R.id.tv_address_manage_item_delete));
		assertEquals("确认删除吗？", shadowOf(dialog()).getMessage().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("地址已删除", toast());
		assertEquals(List.of(home), server.store.addresses);
	}

	@Test
	public void addressIsAddedWithItsRegionAndEdited() {
		AddressManageActivity manage = addressManage();
		tap(manage, R.id.linear_address_manage_add);
		AddressEditActivity add = next(manage, AddressEditActivity.class);
		type(add, R.id.edit_address_edit_username, "李四");
		type(add, R.id.edit_address_edit_phone, "13900000000");
		type(add, R.id.edit_address_edit_zipcode, "063000");
		tap(add, R.id.tv_address_edit_address1);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("选择", shadowOf(dialog()).getTitle().toString());
		// The picker's first list shows provinces, and choosing one loads that province's 21
		// cities.
		shadowOf(dialog()).clickOnItem(18); // 广东省
		waitFor(() -> shadowOf(dialog()).getItems().length == 21);
		shadowOf(dialog()).clickOnItem(2); // 深圳市
		waitFor(() -> shadowOf(dialog()).getItems()[0].equals("罗湖区"));
		// The third area. The chosen region is shown as one string without spaces.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("广东省深圳市南山区", text(add.findViewById(R.id.tv_address_edit_address1)));
		type(add, R.id.edit_address_edit_address2, "建设路 5 号");
		tap(add, R.id.btn_address_edit_save);
		waitFor(add::isFinishing);
		assertEquals("地址已添加", toast());
		JsonObject added = server.store.addresses.get(1);
		// A new address is stored as not the default ("0").
		assertEquals("广东省深圳市南山区|建设路 5 号|063000|0", added.get("address1").getAsString() + "|"
			+ added.get("address2").getAsString() + "|" + added.get("zipcode").getAsString() + "|" + added.get("isdefault").getAsString());
		ListView list = manage.findViewById(R.id.listview_address);
		// Hands the editor's result code and intent to the manager as onActivityResult would
		// receive them, and the manager then reloads its list.
		shadowOf(manage).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("李四", text(addressRow(manage, 1, R.id.tv_address_manage_item_username)));
		// edit the default one: a province with one city goes straight to its areas
		tap(addressRow(manage, 0, R.id.tv_address_manage_item_modif));
		AddressEditActivity edit = next(manage, AddressEditActivity.class);
		assertEquals("张三", text(edit.findViewById(R.id.edit_address_edit_username)));
		type(edit, R.id.edit_address_edit_phone, "13700000000");
		tap(edit, R.id.tv_address_edit_address1);
		waitFor(() -> dialog() != null && dialog().isShowing());
		// This province has a single city, so the next list holds its areas directly.
		shadowOf(dialog()).clickOnItem(1); // 天津市
		waitFor(() -> shadowOf(dialog()).getItems()[0].equals("和平区"));
		shadowOf(dialog()).clickOnItem(2);
		tap(edit, R.id.btn_address_edit_save);
		waitFor(edit::isFinishing);
		assertEquals("地址已修改", toast());
		JsonObject def = server.store.addresses.get(0);
		// The region drops the skipped city step, the phone is updated and the address stays the
		// default.
		assertEquals("天津市河西区|13700000000|1", def.get("address1").getAsString() + "|" + def.get("phone").getAsString()
			+ "|" + def.get("isdefault").getAsString());
		shadowOf(manage).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> text(addressRow(manage, 0, R.id.tv_address_manage_item_phone)).equals("13700000000"));
	}

	@Test
	public void addressEditNamesTheFirstEmptyField() {
		startApp();
		// "new" opens the editor empty, as for adding an address.
		AddressEditActivity a = Robolectric.buildActivity(AddressEditActivity.class,
			new Intent().putExtra("flag", "new")).setup().get();
		// Each save reports the first empty field, in the order name, phone, region, detail.
		tap(a, R.id.btn_address_edit_save);
		assertEquals("收货人姓名不能为空", toast());
		type(a, R.id.edit_address_edit_username, "李四");
		tap(a, R.id.btn_address_edit_save);
		assertEquals("联系电话不能为空", toast());
		type(a, R.id.edit_address_edit_phone, "13900000000");
		tap(a, R.id.btn_address_edit_save);
		assertEquals("所在地区不能为空", toast());
		tap(a, R.id.tv_address_edit_address1);
		waitFor(() -> dialog() != null);
		shadowOf(dialog()).clickOnItem(0); // 北京市, then its areas
		waitFor(() -> shadowOf(dialog()).getItems()[0].equals("东城区"));
		shadowOf(dialog()).clickOnItem(3);
		tap(a, R.id.btn_address_edit_save);
		assertEquals("详细地址不能为空", toast());
		settle(300);
		// A save that fails a check neither closes the editor nor stores an address.
		assertFalse(a.isFinishing());
		assertEquals(1, server.store.addresses.size());
	}

	@Test
	public void pickUpKeepsTheQuantityOfARowScrolledAwayAndBack() {
		JsonArray lines = hoard().getAsJsonArray("goods_list");
		for (int i = 0; i < 6; i++)
			lines.add(lines.get(1).deepCopy());
		CangkuTihuoActivity a = tihuo();
		// One + takes row 0 from 10 to 11.
		tap(row(a, 0, R.id.image_cangku_tihuo_item_add));
		ListView list = a.findViewById(R.id.listview_cangku_tihuo);
		// Scrolling to the last line and back reuses row 0's view, so the 11 must come from the
		// row's data and not from the old view.
		list.setSelection(7);
		settle(100);
		list.setSelection(0);
		settle(100);
		assertEquals("11斤", text(row(a, 0, R.id.tv_cangku_tihuo_item_num)));
	}

	@Test
	public void deletesASecondAddressBeforeTheFirstDeleteIsAnswered() {
		// Adds two non-default addresses, 李2 and 李3, after the default one.
		for (String id : new String[] { "2", "3" }) {
			JsonObject other = server.store.addresses.get(0).deepCopy();
			other.addProperty("consignee_id", id);
			other.addProperty("isdefault", "0");
			other.addProperty("name", "李" + id);
			server.store.addresses.add(other);
		}
		AddressManageActivity manage = addressManage();
		// 删除 on the first row, its progress cancelled, and 删除 on the second before the first reply is handled
		addressRow(manage, 0, R.id.tv_address_manage_item_delete).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (!(dialog() instanceof ProgressDialog))
			shadowOf(Looper.getMainLooper()).runOneTask();
		dialog().cancel();
		// The first row has not been removed yet, so row 1 is still 李2.
		tap(addressRow(manage, 1, R.id.tv_address_manage_item_delete));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		ListView list = manage.findViewById(R.id.listview_address);
		waitFor(() -> list.getChildCount() == 1);
		// Both deletes went through, and only 李3 is left on screen and in the store.
		assertEquals("李3", text(addressRow(manage, 0, R.id.tv_address_manage_item_username)));
		assertEquals("3", server.store.addresses.get(0).get("consignee_id").getAsString());
	}
}
