/*
 * Drives the cart tab, the order confirmation and the cashier end to end against the shop server
 * that AppTest starts for each test. Tests first seed the server's store, mainly cart lines
 * through inCart, then build screens with helpers that chain: cartTab logs in and loads the cart,
 * confirmation settles from it, and submit turns the confirmation into the cashier. Assertions
 * check both the views, found by the text they show through text and row, and the store's own JSON
 * records, which the server changes as requests arrive. Cart lines must be seeded before cartTab
 * runs, since the tab loads the cart when it is first shown.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalnoren.mantun.activity.AddressManageActivity;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.OrderDetailActivity;
import com.dalnoren.mantun.activity.OrderListActivity;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.activity.PwdManageActivity;
import com.dalnoren.mantun.activity.ZengPinActivity;
import com.dalnoren.mantun.adapter.CouponAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.view.CaiNiXiHuanView;
import com.dalnoren.mantun.view.GoodsDetailOtherItemView;
import com.dalnoren.mantun.view.PayDialogView;
import com.dalnoren.mantun.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The cart tab, the order confirmation and the cashier. */
public class CartPayJobsTest extends AppTest {

	/** Puts a line in the demo user's cart on the server, as add_car does. */
	private JsonObject inCart(int goodsId, int buyType, int nums) {
		// car_id is taken from the store's shared counter, pre-incremented, so two lines seeded in
		// one test never share an id; it is kept as a string while userid and nums stay numbers.
		JsonObject l = new JsonObject();
		l.addProperty("car_id", String.valueOf(++server.store.nextId));
		// Every seeded line belongs to userid 1; the cart the tests see after logging in as demo
		// is expected to hold these lines, so the tests rely on demo having that id.
		l.addProperty("userid", 1);
		l.addProperty("goods_id", String.valueOf(goodsId));
		l.addProperty("buy_type", String.valueOf(buyType));
		l.addProperty("nums", nums);
		// The returned object is the very record in the server's list, so tests can later read how
		// the server changed nums, remove it, or compare it with the cart as it stands.
		server.store.cart.add(l);
		return l;
	}

	/** Starts the app, logs in from the cart button and opens the cart tab once it has loaded. */
	private MainActivity cartTab() {
		// The first tap on the cart button comes before any login, and the login helper expects
		// that tap to have opened the login screen from main.
		MainActivity main = startApp();
		tap(main, R.id.img_navigate_shoppingcart);
		login(main, "demo", "123456");
		// Only after the login has set Global.USERINFO does a second tap actually show the cart
		// tab.
		tap(main, R.id.img_navigate_shoppingcart);
		// The cart loads on a worker thread; the adapter alone is not enough, because the guesses
		// footer is found among laid-out children and is missing until the list has drawn it.
		waitFor(() -> cartList(main).getExpandableListAdapter() != null && footer(main) != null);
		return main;
	}

	private static ExpandableListView cartList(MainActivity main) {
		// The pull-to-refresh wrapper holds the real list; adapter, group count and item clicks
		// all go through the inner ExpandableListView.
		return (ExpandableListView) ((PullToRefreshExpandableListView) main.findViewById(R.id.listview_shoppingcart)).getRefreshableView();
	}

	private static CaiNiXiHuanView footer(MainActivity main) {
		// Only the list's current child views are searched, so this returns null until the guesses
		// view has been laid out among them.
		ViewGroup list = cartList(main);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof CaiNiXiHuanView)
				return (CaiNiXiHuanView) list.getChildAt(i);
		return null;
	}

	/** The view under root showing exactly text (or that hint), or null. */
	static TextView text(View root, String text) {
		// A view matches on its text or on its hint; the tree is walked depth-first in child order
		// and the first match wins.
		if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
				|| text.equals(String.valueOf(((TextView) root).getHint()))))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = text(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The list row showing text. */
	static View row(ViewGroup list, String text) {
		// The matching view may sit deep inside a row, so parents are climbed until the direct
		// child of list, which is the row itself; the test fails at once if no view shows the
		// text.
		View v = text(list, text);
		assertNotNull("no row shows " + text, v);
		while (v.getParent() != list)
			v = (View) v.getParent();
		return v;
	}

	private static String total(MainActivity main) {
		// The text holds the label as well as the sum, so callers compare whole strings such as
		// 合计：￥209.5.
		return ((TextView) main.findViewById(R.id.tv_shoppingcart_total)).getText().toString();
	}

	@Test
	public void cartTabShowsShopsWithAllSelectedTheTotalAndGuesses() {
		inCart(1, 1, 2);
		inCart(4, 2, 3);
		JsonObject beans = inCart(3, 1, 4);
		MainActivity main = cartTab();
		ExpandableListView list = cartList(main);
		// The three lines fall into two shops: goods 1 and 4 belong to 鲜果坊 and goods 3 to 绿源菜园, as
		// the checkbox test below also shows.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertNotNull(text(list, "鲜果坊"));
		assertNotNull(text(list, "绿源菜园"));
		assertNotNull(text(list, "￥88.00元/斤"));
		// Every line and every shop starts out selected when the cart loads, so the total covers
		// the whole cart.
		assertTrue(((CheckBox) row(list, "红富士苹果").findViewById(R.id.cb_shoppingcart_item_subselect)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.cb_shoppingcart_all)).isChecked());
		// 2 × 88.00 + 3 × 6.50 + 4 × 3.50
		assertEquals("合计：￥209.5", total(main));
		// 猜你喜欢: goods not in the cart
		assertNotNull(text(footer(main), "散养土鸡蛋"));
		// Guesses leave out goods already in the cart, and the empty-cart tip stays hidden while
		// the cart has lines.
		assertNull(text(footer(main), "智利车厘子"));
		assertEquals(View.GONE, footer(main).findViewById(R.id.linear_cainixihuan_tip).getVisibility());
		View apples = row(list, "红富士苹果");
		// A click on an item row opens the goods detail; the apples row is seeded as goods 4,
		// which must come back as the goodsid extra.
		list.performItemClick(apples, list.getPositionForView(apples), 0);
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("goodsid", 0));

		// a reload while the network is down fails; once it is back, the next show reloads the cart
		network(false);
		// Switching to home and back to the cart makes the tab reload; with the network down that
		// reload fails and shows the toast.
		tap(main, R.id.img_navigate_home);
		tap(main, R.id.img_navigate_shoppingcart);
		waitFor(() -> "数据返回错误，请检查网络重试...".equals(toast()));
		network(true);
		// The beans line, 4 × 3.50 = 14.00, is dropped on the server only, so a total of 209.5 −
		// 14 = 195.5 proves the tab loaded the cart again.
		server.store.cart.remove(beans);
		tap(main, R.id.img_navigate_home);
		tap(main, R.id.img_navigate_shoppingcart);
		waitFor(() -> total(main).equals("合计：￥195.5"));
	}

	private static void tapIn(View row, int id) {
		tap(row.findViewById(id));
	}

	@Test
	public void checkboxesOfShopsItemsAndAllRecomputeTheTotal() {
		inCart(1, 1, 1);
		inCart(4, 2, 2);
		inCart(3, 1, 2);
		MainActivity main = cartTab();
		ExpandableListView list = cartList(main);
		CheckBox all = (CheckBox) main.findViewById(R.id.cb_shoppingcart_all);
		// 1 × 88.00 + 2 × 6.50 + 2 × 3.50 = 108.0.
		assertEquals("合计：￥108.0", total(main));
		tapIn(row(list, "红富士苹果"), R.id.cb_shoppingcart_item_subselect);
		// Unticking the apples removes 2 × 6.50 = 13.00, leaving 95.0, and since 鲜果坊 is no longer
		// fully selected both its shop box and the select-all box clear.
		assertEquals("合计：￥95.0", total(main));
		assertFalse(all.isChecked());
		assertFalse(((CheckBox) row(list, "鲜果坊").findViewById(R.id.cb_shoppingcart_item_select)).isChecked());
		tapIn(row(list, "绿源菜园"), R.id.cb_shoppingcart_item_select);
		// Unticking the 绿源菜园 shop unticks its radish line, 2 × 3.50 = 7.00, which leaves only the
		// cherries at 88.0.
		assertEquals("合计：￥88.0", total(main));
		assertFalse(((CheckBox) row(list, "沙窝萝卜").findViewById(R.id.cb_shoppingcart_item_subselect)).isChecked());
		// Select-all ticks every line again, back to 108.0; a second tap unticks everything and
		// the total drops to 0.0.
		tap(all);
		assertEquals("合计：￥108.0", total(main));
		assertTrue(((CheckBox) row(list, "红富士苹果").findViewById(R.id.cb_shoppingcart_item_subselect)).isChecked());
		tap(all);
		assertEquals("合计：￥0.0", total(main));
		assertFalse(((CheckBox) row(list, "鲜果坊").findViewById(R.id.cb_shoppingcart_item_select)).isChecked());
	}

	@Test
	public void plusAndMinusChangeTheQuantityOfAFreshItemDownToOne() {
		JsonObject fresh = inCart(1, 1, 2);
		inCart(4, 2, 3);
		MainActivity main = cartTab();
		ExpandableListView list = cartList(main);
		View row = row(list, "智利车厘子");
		// The + button sends the change to the server; waiting on the seeded record proves the
		// request arrived before the row and total are checked.
		tapIn(row, R.id.image_shoppingcart_item_num_add);
		waitFor(() -> fresh.get("nums").getAsInt() == 3);
		assertEquals("3", ((TextView) row.findViewById(R.id.tv_shoppingcart_item_num)).getText().toString());
		// 3 × 88.00 + 3 × 6.50 = 264.00 + 19.50 = 283.5.
		assertEquals("合计：￥283.5", total(main));
		// Three taps on − from 3 take the quantity to 2, then 1, and the third is meant to leave
		// it at 1, the floor this test asserts.
		tapIn(row, R.id.image_shoppingcart_item_num_sub);
		tapIn(row, R.id.image_shoppingcart_item_num_sub);
		tapIn(row, R.id.image_shoppingcart_item_num_sub);
		// The three − requests finish on worker threads, so time is given before the server record
		// is read.
		settle(300);
		assertEquals(1, fresh.get("nums").getAsInt());
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_shoppingcart_item_num)).getText().toString());
		// a warehouse line has no −/+
		View cang = row(list, "红富士苹果");
		assertEquals(View.GONE, cang.findViewById(R.id.image_shoppingcart_item_num_add).getVisibility());
		assertEquals("数量：3斤", ((TextView) cang.findViewById(R.id.tv_shoppingcart_item_num)).getText().toString());
	}

	@Test
	public void editModeDeletesTheSelectedLinesAfterConfirming() {
		JsonObject keep = inCart(1, 1, 1);
		inCart(3, 1, 2);
		MainActivity main = cartTab();
		ExpandableListView list = cartList(main);
		// The edit toggle is not reached by an id but as the first child of the top bar's
		// right-hand area.
		TextView edit = (TextView) ((ViewGroup) main.findViewById(R.id.relative_topbar_right)).getChildAt(0);
		assertEquals("编辑", edit.getText().toString());
		tap(edit);
		settle(300);
		assertEquals("取消编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_shoppingcart_delete).getVisibility());
		// Unticking the cherries leaves only the radish line selected, so only that line may be
		// deleted.
		tapIn(row(list, "智利车厘子"), R.id.cb_shoppingcart_item_subselect);
		tap(main, R.id.tv_shoppingcart_delete);
		assertEquals("确认删除吗？", shadowOf(dialog()).getMessage().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "删除成功".equals(toast()));
		// After the delete the server keeps only the cherries line, the very object seeded as
		// keep.
		assertEquals(List.of(keep), server.store.cart);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		settle(300);
		// Once the cart has reloaded with one shop, edit mode is left: the toggle reads 编辑 again
		// and the settle button is back.
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_shoppingcart_addorder).getVisibility());
	}

	@Test
	public void settleMakesAnOrderOfTheSelectionAndOpensTheConfirmation() {
		JsonObject l = inCart(1, 1, 1);
		MainActivity main = cartTab();
		// Unticking everything first checks that settling with nothing selected only shows a toast
		// and opens no screen.
		tap(main, R.id.cb_shoppingcart_all);
		tap(main, R.id.tv_shoppingcart_addorder);
		assertEquals("请选择要购买的商品", toast());
		tap(main, R.id.cb_shoppingcart_all);
		tap(main, R.id.tv_shoppingcart_addorder);
		// The confirmation is opened for a result with request code 110, which the cart's shell
		// handles when the user comes back.
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals("订单已生成，请确认", toast());
		assertEquals(110, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		JsonObject co = server.store.checkouts.get(0);
		// The checkout the server recorded carries the car_id of the seeded line, and its orderid
		// is handed on to the confirmation as order_id.
		assertEquals(l.get("car_id"), co.getAsJsonArray("car_ids").get(0));
		// next() consumes the started intent that was only peeked at above.
		OrderDetailActivity od = next(main, OrderDetailActivity.class);
		assertEquals(1, od.getIntent().getIntExtra("type", 0));
		assertEquals(co.get("orderid").getAsString(), od.getIntent().getStringExtra("order_id"));
	}

	@Test
	public void emptyCartOffersGuessesAndTheWayHome() {
		MainActivity main = cartTab();
		CheckBox all = (CheckBox) main.findViewById(R.id.cb_shoppingcart_all);
		// With an empty cart, select-all shows 购物车为空 and does not stay ticked.
		tap(all);
		assertEquals("购物车为空", toast());
		assertFalse(all.isChecked());
		CaiNiXiHuanView footer = footer(main);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.linear_cainixihuan_tip).getVisibility());
		View tile = text(footer, "智利车厘子");
		// Parents are climbed from the tile's text up to the tile view, since the tile, not its
		// text, takes the tap.
		while (!(tile instanceof GoodsDetailOtherItemView))
			tile = (View) tile.getParent();
		tap(tile);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("goodsid", 0));
		// The way-home button switches the shell to the home tab, hiding the cart and its footer.
		tap(footer.findViewById(R.id.btn_cainixihuan_to_home));
		assertTrue(main.findViewById(R.id.listview_home).isShown());
		assertFalse(footer.isShown());
	}

	/** From the cart with the given lines, 结算 opens the order confirmation, which loads. */
	private OrderDetailActivity confirmation() {
		// Settling right after load works because every line starts out selected.
		MainActivity main = cartTab();
		tap(main, R.id.tv_shoppingcart_addorder);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		OrderDetailActivity od = next(main, OrderDetailActivity.class);
		// The total is empty until the order has loaded, so a non-empty total means the
		// confirmation is ready.
		waitFor(() -> orderTotal(od).length() > 0);
		return od;
	}

	private static String orderTotal(OrderDetailActivity od) {
		return ((TextView) od.findViewById(R.id.tv_order_detail_total)).getText().toString();
	}

	private static ExpandableListView orderList(OrderDetailActivity od) {
		return (ExpandableListView) od.findViewById(R.id.list_order_detail);
	}

	/** Submits the order confirmation and returns the cashier it opens. */
	private PayActivity submit(OrderDetailActivity od) {
		tap(od, R.id.btn_order_detail_pay);
		// Submitting asks first; only the positive button sends the order.
		assertEquals("订单提交后，订单信息不可更改，确认提交？", shadowOf(dialog()).getMessage().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> shadowOf(od).peekNextStartedActivity() != null);
		// next() checks that the screen opened after the submit is the cashier and builds it.
		return next(od, PayActivity.class);
	}

	@Test
	public void confirmationShowsTheDefaultAddressAndWithoutOneLeadsToAddressManage() {
		inCart(3, 1, 1);
		OrderDetailActivity od = confirmation();
		assertEquals("收货人：张三", ((TextView) od.findViewById(R.id.tv_order_detail_header_name)).getText().toString());
		assertEquals("13800000000", ((TextView) od.findViewById(R.id.tv_order_detail_header_phone)).getText().toString());
		assertEquals("收货地址：天津市 天津市 河西区友谊路 1 号", ((TextView) od.findViewById(R.id.tv_order_detail_header_address)).getText().toString());
		// Tapping the address header row opens the address manager so the user can change the
		// address.
		tap(row(orderList(od), "收货人：张三"));
		assertEquals(AddressManageActivity.class.getName(), shadowOf(od).getNextStartedActivity().getComponent().getClassName());

		server.store.addresses.clear();
		// A second confirmation is built from the same intent after the addresses are cleared; it
		// is not registered for end(), as no test ends it.
		OrderDetailActivity none = Robolectric.buildActivity(OrderDetailActivity.class, od.getIntent()).setup().get();
		waitFor(() -> dialog() != null && dialog().isShowing() && "还没有设置收货地址".equals(shadowOf(dialog()).getMessage().toString()));
		// The missing-address dialog can't be cancelled, so the user must choose either to add an
		// address or to leave.
		assertFalse(shadowOf(dialog()).isCancelable());
		assertEquals(View.VISIBLE, none.findViewById(R.id.tv_order_detail_header_add_addr).getVisibility());
		// Paying without an address only shows the toast; the order is not submitted.
		tap(none, R.id.btn_order_detail_pay);
		assertEquals("请添加收货地址", toast());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(AddressManageActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		// The negative button closes the confirmation itself.
		assertTrue(none.isFinishing());
	}

	@Test
	public void reviewShowsShopsWithTheirTotalsAndTheGrandTotal() {
		inCart(1, 1, 2);
		inCart(4, 2, 3);
		inCart(3, 1, 4);
		OrderDetailActivity od = confirmation();
		ExpandableListView list = orderList(od);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertNotNull(text(list, "鲜果坊"));
		assertNotNull(text(list, "x3"));
		// per shop: goods and the first courier
		assertNotNull(text(list, "共计5件，合计：￥207.50（含运费：12.0元）"));
		assertNotNull(text(list, "共计4件，合计：￥20.00（含运费：6.0元）"));
		assertEquals("合计：￥227.50", orderTotal(od));
	}

	@Test
	public void choosingACourierUpdatesTheTotalsAndIsSent() {
		inCart(3, 1, 4);
		OrderDetailActivity od = confirmation();
		ExpandableListView list = orderList(od);
		// 4 × 3.50 = 14.00 plus the first courier's 6.00 shipping gives 20.00.
		assertEquals("合计：￥20.00", orderTotal(od));
		TextView coupon = text(list, "选择可用的优惠券");
		// A coupon is chosen first so that dropping it on a courier change can be seen.
		tap(coupon);
		waitFor(() -> dialog() != null);
		shadowOf(dialog()).clickOnItem(1);
		// Tapping the current courier's name opens the courier list; item 1 is 中通快递 at 8.0, so
		// 14.00 + 8.00 = 22.00.
		tap(text(list, "同城配送"));
		assertEquals("选择快递", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(1);
		settle(100);
		assertNotNull(text(list, "中通快递"));
		assertNotNull(text(list, "共计4件，合计：￥22.00（含运费：8.0元）"));
		assertEquals("合计：￥22.00", orderTotal(od));
		// the coupon is dropped
		assertEquals("0", coupon.getTag());
		assertEquals("选择可用的优惠券", coupon.getText().toString());
		submit(od);
		JsonObject order = server.store.orders.get(server.store.orders.size() - 1);
		// The submitted order records the chosen courier as shipid 4 and the new total.
		assertEquals("4", order.get("shipid").getAsString());
		assertEquals("22.00", order.get("totalprice").getAsString());
	}

	@Test
	public void couponsAreCappedAsTheirTypeSaysAndTheChosenOneIsSent() {
		inCart(3, 1, 1);
		OrderDetailActivity od = confirmation();
		TextView coupon = text(orderList(od), "选择可用的优惠券");
		// One radish, 3.50, plus 6.00 shipping gives 9.50.
		assertEquals("合计：￥9.50", orderTotal(od));
		// The coupons are copied before the store's list is cleared, so they can be put back
		// afterwards.
		List<JsonObject> coupons = List.copyOf(server.store.coupons);
		server.store.coupons.clear();
		tap(coupon);
		// With no coupons on the server, the field only says so in its hint and opens no list.
		waitFor(() -> "没有可用的优惠券".equals(String.valueOf(coupon.getHint())));
		server.store.coupons.addAll(coupons);
		tap(coupon);
		waitFor(() -> dialog() != null && "请选择优惠券".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		ListAdapter rows = dialog().getListView().getAdapter();
		// Two coupons plus a first row for using none, which holds its label in usetype.
		assertEquals(3, rows.getCount());
		assertEquals("不用优惠券", ((CouponAdapter) rows).getList().get(0).usetype);
		// type 6, 10.00: at most the shipping, 6.00
		shadowOf(dialog()).clickOnItem(1);
		// 10.00 capped at the 6.00 shipping: 9.50 − 6.00 = 3.50.
		assertEquals("合计：￥3.50（运费已抵扣：￥6.0）", orderTotal(od));
		// type 9, 5.00: at most the goods, 3.50
		tap(coupon);
		waitFor(() -> dialog().isShowing());
		shadowOf(dialog()).clickOnItem(2);
		// The new coupon replaces the old one rather than adding to it: 5.00 capped at the 3.50 of
		// goods, so 9.50 − 3.50 = 6.00.
		assertEquals("合计：￥6.00（订单金额已抵扣：￥3.5）", orderTotal(od));
		// The tag holds the chosen coupon's id, which the submitted order carries as discount_id.
		assertEquals("3", coupon.getTag());
		submit(od);
		JsonObject order = server.store.orders.get(server.store.orders.size() - 1);
		assertEquals("3", order.get("discount_id").getAsString());
		assertEquals("6.00", order.get("totalprice").getAsString());
	}

	@Test
	public void giftIconOpensTheGiftsAndOneIsClaimed() {
		inCart(3, 1, 1);
		OrderDetailActivity od = confirmation();
		// The gift icon shows only once the order has loaded and the server offers a gift.
		waitFor(() -> od.findViewById(R.id.image_order_detail_zengpin_icon).getVisibility() == View.VISIBLE);
		tap(od, R.id.image_order_detail_zengpin_icon);
		ZengPinActivity zp = next(od, ZengPinActivity.class);
		settle(400);
		ListView gifts = (ListView) zp.findViewById(R.id.listview_zengpin);
		assertEquals(1, gifts.getAdapter().getCount());
		// Claiming the gift closes the gift screen and marks the checkout on the server with iszp
		// 1 and the gift's goods id.
		tap(row(gifts, "应季小番茄").findViewById(R.id.btn_zengpin_item_receive));
		waitFor(zp::isFinishing);
		assertEquals("赠品领取成功，将随订单一起发出", toast());
		JsonObject co = server.store.checkouts.get(0);
		assertEquals("1", co.get("iszp").getAsString());
		assertEquals("31", co.get("zp_goods_id").getAsString());
	}

	@Test
	public void submitMakesTheOrdersAndOpensTheCashier() {
		JsonObject l = inCart(3, 1, 1);
		MainActivity main = cartTab();
		tap(main, R.id.tv_shoppingcart_addorder);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The intent is peeked before next() consumes it, because it is needed later to feed the
		// result back to main.
		Intent toConfirm = shadowOf(main).peekNextStartedActivity();
		OrderDetailActivity od = next(main, OrderDetailActivity.class);
		waitFor(() -> orderTotal(od).length() > 0);
		PayActivity pay = submit(od);
		assertEquals("订单提交成功", toast());
		// The confirmation closes with result 110 once the order is submitted.
		assertEquals(110, shadowOf(od).getResultCode());
		assertTrue(od.isFinishing());
		JsonObject batch = server.store.payments.get(0), order = server.store.orders.get(server.store.orders.size() - 1);
		// The cashier is handed the orderid of the server's first payment record with order_type
		// 1; the new order is unpaid, priced 3.50 + 6.00, and its line has left the cart.
		assertEquals(batch.get("orderid").getAsString(), pay.getIntent().getStringExtra("order_id"));
		assertEquals(1, pay.getIntent().getIntExtra("order_type", 0));
		assertEquals(0, order.get("status").getAsInt());
		assertEquals("9.50", order.get("totalprice").getAsString());
		assertFalse(server.store.cart.contains(l));
		waitFor(() -> ((TextView) pay.findViewById(R.id.tv_pay_order_balance)).getText().toString().equals("订单金额：9.5"));
		assertEquals("订单号：" + batch.get("ordersn").getAsString(), ((TextView) pay.findViewById(R.id.tv_pay_ordersn)).getText().toString());
		// back in the shell, 110 opens the orders and the user tab
		shadowOf(main).receiveResult(toConfirm, 110, null);
		assertEquals(OrderListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Starts the app and logs in from the user-centre tab, which then shows. */
	private MainActivity loggedIn() {
		MainActivity main = startApp();
		// As in cartTab, the first tap opens the login screen and the second, after login, shows
		// the user-centre tab.
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
		tap(main, R.id.img_navigate_userinfo);
		return main;
	}

	/** The seeded unpaid order: 2 × 6.00 and 6.00 shipping. */
	private JsonObject unpaid() {
		// Takes the first order with status 0; get() throws if the store has no such order.
		return server.store.orders.stream().filter(o -> o.get("status").getAsInt() == 0).findFirst().get();
	}

	/** The cashier as an order's 付款 opens it (order_type 2), loaded. */
	private PayActivity cashier(MainActivity from, JsonObject order) {
		// The cashier is built directly with the extras an order's 付款 sends rather than reached
		// through the order list.
		Intent i = new Intent(from, PayActivity.class).putExtra("order_type", 2).putExtra("order_id", order.get("orderid").getAsString());
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, i).setup().get();
		// The order number is filled in only once the order has loaded.
		waitFor(() -> shown(pay, R.id.tv_pay_ordersn).length() > 0);
		return pay;
	}

	private static String shown(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void cashierShowsTheOrderItsTimeAmountAndTheBalance() throws Exception {
		MainActivity main = loggedIn();
		JsonObject order = unpaid();
		PayActivity pay = cashier(main, order);
		assertEquals("邻牧收银台", shown(pay, R.id.tv_topbar_title));
		assertEquals("订单号：" + order.get("ordersn").getAsString(), shown(pay, R.id.tv_pay_ordersn));
		// addtime is stored in seconds, so it is multiplied by 1000 and formatted in the default
		// time zone, as the screen formats it.
		assertEquals("下单时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.get("addtime").getAsLong() * 1000)),
			shown(pay, R.id.tv_pay_order_addtime));
		// 2 × 6.00 + 6.00 shipping = 18.0; the balance option shows the demo user's 500.00.
		assertEquals("订单金额：18.0", shown(pay, R.id.tv_pay_order_balance));
		assertEquals("余额支付 （账户余额：500.00元）", shown(pay, R.id.rb_mantun_pay));
		// Without an order_type extra the cashier shows an error toast and loads no order.
		PayActivity none = Robolectric.buildActivity(PayActivity.class, new Intent(main, PayActivity.class).putExtra("order_id", "1")).setup().get();
		assertEquals("订单类型错误，请重试", toast());
		// with no order loaded, pay does nothing
		tap(none, R.id.btn_pay);
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void weChatPayIsAnsweredUnpaidAndTheOrderStaysUnpaid() {
		MainActivity main = loggedIn();
		JsonObject order = unpaid();
		PayActivity pay = cashier(main, order);
		tap(pay, R.id.btn_pay);
		// Paying by WeChat, the default choice here, first shows a loading dialog with that
		// message.
		assertEquals("正在调用微信支付，请稍候...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_message)).getText().toString());
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		// The WeChat result screen reports the payment cancelled and the order stays unpaid while
		// the cashier stays open.
		assertEquals("支付已取消", shown(next(pay, WXPayEntryActivity.class), R.id.tv_wx_payresult_state));
		assertEquals(0, order.get("status").getAsInt());
		assertFalse(pay.isFinishing());
		// no prepay id for an order the server no longer knows
		server.store.orders.remove(order);
		tap(pay, R.id.btn_pay);
		waitFor(() -> "网络错误，请重试...".equals(toast()));
		assertNull(shadowOf(pay).peekNextStartedActivity());
	}

	@Test
	public void alipayIsAnsweredUnpaidAndTheOrderStaysUnpaid() {
		MainActivity main = loggedIn();
		JsonObject order = unpaid();
		PayActivity pay = cashier(main, order);
		tap(pay, R.id.rb_ali_pay);
		tap(pay, R.id.btn_pay);
		// The Alipay answer comes back as a cancel, shown in a toast, and nothing is paid.
		waitFor(() -> "用户取消".equals(toast()));
		assertEquals(0, order.get("status").getAsInt());
		assertFalse(pay.isFinishing());
	}

	private static PayDialogView payDialog() {
		// Callers first check the latest dialog is a PayDialogView, since the cast would fail on
		// any other dialog.
		return (PayDialogView) ShadowDialog.getLatestDialog();
	}

	@Test
	public void balancePayWithThePayPasswordPaysAndClosesTheCashier() {
		MainActivity main = loggedIn();
		JsonObject order = unpaid();
		PayActivity pay = cashier(main, order);
		tap(pay, R.id.rb_mantun_pay);
		tap(pay, R.id.btn_pay);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialogView && payDialog().isShowing());
		assertEquals("账户余额：500.00元", ((TextView) payDialog().findViewById(R.id.tv_pay_balance_tip)).getText().toString());
		assertEquals("需支付：18.0元", ((TextView) payDialog().findViewById(R.id.tv_pay_price_tip)).getText().toString());
		assertEquals(View.GONE, payDialog().findViewById(R.id.tv_pay_error_tip).getVisibility());
		((EditText) payDialog().findViewById(R.id.edit_pay_pwd)).setText("123456");
		tap(payDialog().findViewById(R.id.btn_confirm));
		waitFor(pay::isFinishing);
		assertEquals("支付成功", toast());
		assertEquals(110, shadowOf(pay).getResultCode());
		assertEquals(1, order.get("status").getAsInt());
		// The server takes the 18.00 from the balance: 500.00 − 18.00 = 482.00, and the order
		// becomes paid.
		assertEquals("482.00", server.store.users.get(0).get("amount").getAsString());
		// the user info is refreshed with the new balance
		waitFor(() -> "482.00".equals(Global.USERINFO.amount));
	}

	@Test
	public void balancePayAsksForAPhoneAPayPasswordAndTheRightOne() {
		MainActivity main = loggedIn();
		JsonObject order = unpaid(), user = server.store.users.get(0);
		PayActivity pay = cashier(main, order);
		tap(pay, R.id.rb_mantun_pay);
		// no bound phone: binding
		Global.USERINFO.phone = "";
		tap(pay, R.id.btn_pay);
		assertEquals("还未绑定手机号", shadowOf(dialog()).getMessage().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(5, next(pay, PwdManageActivity.class).getIntent().getIntExtra("mode", 0));
		Global.USERINFO.phone = "13800000000";
		// no pay password: setting one
		user.remove("paypwd");
		tap(pay, R.id.btn_pay);
		waitFor(() -> "还未设置支付密码".equals(shadowOf(dialog()).getMessage().toString()));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(2, next(pay, PwdManageActivity.class).getIntent().getIntExtra("mode", 0));
		user.addProperty("paypwd", "123456");
		// short balance: the red tip; then an empty and a wrong password
		Global.USERINFO.amount = "10.00";
		tap(pay, R.id.btn_pay);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialogView && payDialog().isShowing());
		PayDialogView d = payDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tv_pay_error_tip).getVisibility());
		tap(d.findViewById(R.id.btn_recharge));
		// The recharge button opens another cashier in paymode 2.
		assertEquals(2, next(pay, PayActivity.class).getIntent().getIntExtra("paymode", 0));
		tap(d.findViewById(R.id.btn_confirm));
		assertEquals("请输入支付密码", toast());
		((EditText) d.findViewById(R.id.edit_pay_pwd)).setText("654321");
		tap(d.findViewById(R.id.btn_confirm));
		waitFor(() -> "支付密码错误".equals(toast()));
		// A wrong password closes the dialog and changes neither the order nor the balance.
		assertFalse(d.isShowing());
		assertEquals(0, order.get("status").getAsInt());
		assertEquals("500.00", user.get("amount").getAsString());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void leavingTheCashierAsksFirstOnlyWhenPayingAnOrder() {
		MainActivity main = loggedIn();
		PayActivity pay = cashier(main, unpaid());
		tap(pay, R.id.relative_topbar_left);
		assertEquals("确认要离开收银台？", shadowOf(dialog()).getMessage().toString());
		// The negative button keeps the user at the cashier; the back key then asks the same
		// question.
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(pay.isFinishing());
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(pay.isFinishing());
		// In recharge mode, paymode 2, there is no order to leave, so the back arrow closes the
		// screen without asking.
		PayActivity recharge = Robolectric.buildActivity(PayActivity.class, new Intent(main, PayActivity.class).putExtra("paymode", 2)).setup().get();
		tap(recharge, R.id.relative_topbar_left);
		assertTrue(recharge.isFinishing());
	}

	@Test
	public void rechargeMakesARechargeOrderAndHandsItToWeChatOrAlipayUnpaid() {
		MainActivity main = loggedIn();
		tap(main, R.id.btn_userinfo_recharge);
		PayActivity pay = next(main, PayActivity.class);
		assertEquals("充值", shown(pay, R.id.tv_topbar_title));
		// Recharging hides the balance choice and the order details.
		assertEquals(View.GONE, pay.findViewById(R.id.rb_mantun_pay).getVisibility());
		assertEquals(View.GONE, pay.findViewById(R.id.linear_pay_order_info).getVisibility());
		tap(pay, R.id.btn_pay);
		assertEquals("请输入充值金额", toast());
		type(pay, R.id.edit_pay_recharge, "100");
		tap(pay, R.id.btn_pay);
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("支付已取消", shown(next(pay, WXPayEntryActivity.class), R.id.tv_wx_payresult_state));
		JsonObject wx = server.store.payments.get(0);
		// The recharge payment stores the amount with two decimals and paytype 0 for WeChat, then
		// 1 for Alipay; neither changes the balance.
		assertEquals("100.00", wx.get("recharge").getAsString());
		assertEquals("0", wx.get("paytype").getAsString());
		tap(pay, R.id.rb_ali_pay);
		tap(pay, R.id.btn_pay);
		waitFor(() -> "用户取消".equals(toast()));
		assertEquals("1", server.store.payments.get(1).get("paytype").getAsString());
		assertEquals("500.00", server.store.users.get(0).get("amount").getAsString());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void aCollapsedShopLeavesTheRowsOfTheOthersInPlace() {
		inCart(1, 1, 1);
		JsonObject radish = inCart(3, 1, 2);
		MainActivity main = cartTab();
		ExpandableListView list = cartList(main);
		View shop = row(list, "鲜果坊");
		// A click on the shop row collapses that shop, so the rows below it move up.
		list.performItemClick(shop, list.getPositionForView(shop), 0);
		settle(100);
		// The radish row is looked up again after the collapse, and its + must still change the
		// radish line.
		tapIn(row(list, "沙窝萝卜"), R.id.image_shoppingcart_item_num_add);
		waitFor(() -> radish.get("nums").getAsInt() == 3);
		assertEquals("3", ((TextView) row(list, "沙窝萝卜").findViewById(R.id.tv_shoppingcart_item_num)).getText().toString());
		tapIn(row(list, "鲜果坊"), R.id.cb_shoppingcart_item_select);
		// 1 × 88.00 + 3 × 3.50 = 98.50; unticking 鲜果坊 removes the cherries' 88.00, leaving 10.5.
		assertEquals("合计：￥10.5", total(main));
	}

	@Test
	public void backFromTheAddressScreenTheOrderReloadsWithoutTheCoupon() {
		inCart(3, 1, 1);
		OrderDetailActivity od = confirmation();
		TextView coupon = text(orderList(od), "选择可用的优惠券");
		tap(coupon);
		waitFor(() -> dialog() != null && dialog().isShowing());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("合计：￥3.50（运费已抵扣：￥6.0）", orderTotal(od));
		tap(row(orderList(od), "收货人：张三"));
		// Pausing and resuming the confirmation stands in for returning from the address screen,
		// which makes it load the order again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(od);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(od);
		// The reloaded order has no coupon: 3.50 + 6.00 = 9.50, and the coupon tag is back to "0".
		waitFor(() -> "合计：￥9.50".equals(orderTotal(od)));
		assertEquals("0", coupon.getTag());
	}
}
