/*
 * Exercises the app's category, shop, goods-list, goods-detail, comment and favourites screens
 * under Robolectric against a test server whose in-memory store (goods, categories, favs, cart,
 * comments) each test seeds or edits, sometimes mid-test to check a reload. Screens are reached
 * either by tapping through from the main activity or built directly with `open` from the intent
 * their caller would send. Results of screens that close themselves are fed back by hand with
 * `returnTo`, so relayed results can be followed up a chain of screens. List rows are read and
 * tapped by adapter position, so a header row sits at position 0 and counts include it.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dalnoren.mantun.activity.DianPuListActivity;
import com.dalnoren.mantun.activity.GoodsCommentListActivity;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.GoodsListActivity;
import com.dalnoren.mantun.activity.LocationGPSActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.WodeFavActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Categories, shops, goods lists, goods detail, comments, favourites. */
public class GoodsJobsTest extends AppTest {

	/**
	 * Set by every test through `startApp` or `startLoggedIn` before `open` or `detail` runs,
	 * because `open` uses it as the context for the intent it builds.
	 */
	MainActivity main;

	/** Starts the app and logs the demo user in from the user-centre tab. */
	private void startLoggedIn() {
		main = startApp();
		tap(main, R.id.img_navigate_userinfo);
		login(main, "demo", "123456");
	}

	/** Opens a screen with exactly the intent its caller builds (the way there is tested apart). */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// `setClass` points the caller's own intent at `cls` in place, keeping its extras;
		// `setup()` takes the activity through create, start and resume before the short settle.
		T a = Robolectric.buildActivity(cls, intent.setClass(main, cls)).setup().get();
		settle(100);
		return a;
	}

	private GoodsDetailActivity detail(int goodsid) {
		// The title extra is empty, so the wait below ends only once the title view has been given
		// text by the page itself.
		GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent().putExtra("title", "").putExtra("goodsid", goodsid));
		waitFor(() -> text(d, R.id.tv_goods_detail_title).length() > 0);
		return d;
	}

	/** The text of a view in v; "" while v is not shown (a list row between loads). */
	private static String text(View v, int id) {
		// `id` must name a `TextView` inside `v`; any other view type throws on the cast.
		return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown row at an adapter position (the list may have scrolled past its header). */
	private static View row(AdapterView<?> list, int position) {
		// Children are indexed from the first visible row. For example, position 5 with first
		// visible position 3 reads child 2. An off-screen position gives null, which `text` turns
		// into "".
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tapRow(AdapterView<?> list, int position) {
		// The row id passed is 0; the click listener receives the position and the shown row view.
		list.performItemClick(row(list, position), position, 0);
		settle(100);
	}

	/** Hands the result of a screen that closed itself back to the screen that opened it. */
	private static void returnTo(Activity parent, Activity child) {
		// Only a child that has already called `finish` has a result worth delivering.
		assertTrue(child.isFinishing());
		// The child's own start intent is handed back, together with the result code and data the
		// child set, as the result shadow `receiveResult` passes back to the parent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle(300);
	}

	/** A goods of category 11 with warehouse price p and fresh price p + 90. */
	private void addGoods(int id, int p) {
		// A deep copy keeps edits off the first stored goods; every field not set here is
		// inherited from it. For example, `addGoods(101, 10)` gives price2 "10.00" and price1
		// "100.00".
		JsonObject g = server.store.goods.get(0).deepCopy();
		g.addProperty("goods_id", id);
		g.addProperty("catid", "11");
		g.addProperty("title", "商品" + id);
		g.addProperty("price1", (p + 90) + ".00");
		g.addProperty("price2", p + ".00");
		server.store.goods.add(g);
	}

	@Test
	public void browsesCategoriesAndOpensTheShopsOfOne() {
		main = startApp();
		tap(main, R.id.img_navigate_category);
		ListView one = (ListView) main.findViewById(R.id.list_category_one);
		GridView two = (GridView) main.findViewById(R.id.grid_category_two);
		waitFor(() -> two.getAdapter() != null && two.getCount() > 0);
		// the local 全部产品 first, then the server's top level; 全部产品 shows every second level
		assertEquals(4, one.getCount());
		assertEquals("全部产品", text(row(one, 0), R.id.tv_baselist_name));
		assertEquals("水果", text(row(one, 1), R.id.tv_baselist_name));
		// Every category whose parentid is not "0" counts as second level.
		assertEquals(server.store.categories.stream().filter(c -> !c.get("parentid").getAsString().equals("0")).count(), two.getCount());
		tapRow(one, 1);
		// After choosing 水果 the grid narrows to that category's 2 subcategories.
		waitFor(() -> two.getCount() == 2);
		assertEquals("时令鲜果", text(row(two, 1), R.id.tv_two_category_name));
		tapRow(two, 1);
		DianPuListActivity shops = next(main, DianPuListActivity.class);
		// The chosen subcategory's id reaches the shop list as the `cateid` extra, and its name
		// becomes the title.
		assertEquals(12, shops.getIntent().getIntExtra("cateid", 0));
		assertEquals("时令鲜果", text(shops, R.id.tv_topbar_title));
	}

	@Test
	public void showsTheShopsOfACategoryWithTheirGoods() {
		main = startApp();
		DianPuListActivity shops = open(DianPuListActivity.class, new Intent().putExtra("cateid", 12).putExtra("title", "时令鲜果"));
		ExpandableListView list = ((PullToRefreshExpandableListView) shops.findViewById(R.id.listview_dianpu)).getRefreshableView();
		// More than two children means the shop group row and its two goods rows are all laid out.
		waitFor(() -> list.getChildCount() > 2);
		// shop 鲜果坊 with its distance, then 红富士苹果 (both prices) and 麒麟西瓜 (no 鲜 price)
		View shop = row(list, 0);
		assertEquals("鲜果坊", text(shop, R.id.tv_order_list_group_item_title));
		// Distance is shown in km with one decimal, e.g. "1.2km".
		assertTrue(text(shop, R.id.tv_order_list_group_item_state).matches("\\d+\\.\\dkm"));
		assertEquals("8.8元/斤", text(row(list, 1), R.id.tv_goods_list_price_xian));
		assertEquals("6.5元/斤", text(row(list, 1), R.id.tv_goods_list_price_cang));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_goods_list_price_xian).getVisibility());
		tapRow(list, 2);
		// Row 2 is 麒麟西瓜, goods 5 in the store.
		assertEquals(5, next(shops, GoodsDetailActivity.class).getIntent().getIntExtra("goodsid", 0));
		tap(shop.findViewById(R.id.tv_order_list_group_item_title));
		WebActivity web = next(shops, WebActivity.class);
		assertEquals(server.origin() + "/home/mobile/shop?id=1", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		tap(shop.findViewById(R.id.linear_order_list_group_item_to_gps));
		LocationGPSActivity map = next(shops, LocationGPSActivity.class);
		assertEquals("39.0851", map.getIntent().getStringExtra("lat"));
		assertEquals("117.1994", map.getIntent().getStringExtra("lng"));
		// The marker longitude must equal the parsed `lng` extra exactly, so the delta is 0.
		assertEquals(117.1994, ((MapView) map.findViewById(R.id.mapview_location_gps)).getMap().getMarker().getPosition().longitude, 0);
	}

	@Test
	public void listsAllGoodsOfACategorySortedAndPaged() {
		// Adds goods 101 to 111 with warehouse prices 10 to 20 and fresh prices 100 to 110.
		for (int i = 0; i < 11; i++)
			addGoods(101 + i, 10 + i);
		main = startApp();
		DianPuListActivity shops = open(DianPuListActivity.class, new Intent().putExtra("cateid", 11).putExtra("title", "进口水果"));
		tap(shops, R.id.relative_topbar_right);
		GoodsListActivity goods = next(shops, GoodsListActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) goods.findViewById(R.id.listview_goods_list);
		ListView list = ptr.getRefreshableView();
		// 仓 low to high first: the cheapest warehouse price leads; 10 a page, then the next 3
		waitFor(() -> list.getCount() == 11);
		// Row 0 is the header; 商品101 at warehouse price 10 is the cheapest.
		assertEquals("商品101", text(row(list, 1), R.id.tv_goods_list_title));
		pullUp(ptr);
		waitFor(() -> list.getCount() == 14);
		tap(goods, R.id.relative_topbar_right);
		// Tapping the top-bar button again opens the sort panel, and the long settle gives it time
		// to appear before its return button is checked.
		settle(1500);
		assertEquals(View.VISIBLE, goods.findViewById(R.id.tv_goods_list_sort_return).getVisibility());
		tap(goods, R.id.tv_goods_list_sort_cang_hl);
		// A new sort starts again from page 1, so the count drops back to 11.
		waitFor(() -> list.getCount() == 11 && "智利车厘子".equals(text(row(list, 1), R.id.tv_goods_list_title)));
		tap(goods, R.id.tv_goods_list_sort_xian_lh);
		waitFor(() -> "新西兰奇异果".equals(text(row(list, 1), R.id.tv_goods_list_title)));
		tap(goods, R.id.tv_goods_list_sort_xian_hl);
		// Among the added goods, 商品111 has the highest fresh price, 110.
		waitFor(() -> "商品111".equals(text(row(list, 1), R.id.tv_goods_list_title)));
		// pull down starts again from page 1 and sees goods added meanwhile
		addGoods(120, 30);
		ptr.setRefreshing();
		waitFor(() -> "商品120".equals(text(row(list, 1), R.id.tv_goods_list_title)));
		tap(goods, R.id.tv_goods_list_sort_cang_lh);
		// Back on warehouse low to high, 商品101 at 10 leads again.
		waitFor(() -> "商品101".equals(text(row(list, 1), R.id.tv_goods_list_title)));
		tapRow(list, 1);
		assertEquals(101, next(goods, GoodsDetailActivity.class).getIntent().getIntExtra("goodsid", 0));
		tap(goods, R.id.tv_goods_list_sort_return);
		assertTrue(goods.isFinishing());
	}

	@Test
	public void cartIconOfGoodsDetailSwitchesToTheCartTab() {
		startLoggedIn();
		tap(main, R.id.img_navigate_category);
		GridView two = (GridView) main.findViewById(R.id.grid_category_two);
		waitFor(() -> two.getCount() > 0);
		tapRow(two, 0);
		DianPuListActivity shops = next(main, DianPuListActivity.class);
		tap(shops, R.id.relative_topbar_right);
		GoodsListActivity goods = next(shops, GoodsListActivity.class);
		ListView list = ((PullToRefreshListView) goods.findViewById(R.id.listview_goods_list)).getRefreshableView();
		waitFor(() -> list.getCount() > 1);
		tapRow(list, 1);
		GoodsDetailActivity d = next(goods, GoodsDetailActivity.class);
		tap(d, R.id.linear_goods_detail_to_shoppingcart);
		// each screen on the way passes the flag up and closes
		returnTo(goods, d);
		returnTo(shops, goods);
		returnTo(main, shops);
		assertEquals("购物车", text(main, R.id.tv_topbar_title));
	}

	@Test
	public void cartIconRelaysFromTheFavouritesList() {
		JsonObject f = new JsonObject();
		f.addProperty("userid", "1");
		f.addProperty("goods_id", "1");
		// Seeded before login so the favourites list's first load already holds goods 1.
		server.store.favs.add(f);
		startLoggedIn();
		tap(main, R.id.img_navigate_userinfo);
		// Menu row 2 of the user centre opens the favourites screen.
		tapRow((ListView) main.findViewById(R.id.list_userinfo_menu), 2);
		WodeFavActivity fav = next(main, WodeFavActivity.class);
		ListView list = ((PullToRefreshListView) fav.findViewById(R.id.listview_fav_list)).getRefreshableView();
		// 2 is the header plus the one seeded favourite.
		waitFor(() -> list.getCount() == 2);
		tapRow(list, 1);
		GoodsDetailActivity d = next(fav, GoodsDetailActivity.class);
		tap(d, R.id.linear_goods_detail_to_shoppingcart);
		returnTo(fav, d);
		returnTo(main, fav);
		assertEquals("购物车", text(main, R.id.tv_topbar_title));
	}

	@Test
	public void showsTheGoodsWithPricesFavouriteAndCartCount() {
		startLoggedIn();
		JsonObject f = new JsonObject();
		f.addProperty("userid", "1");
		f.addProperty("goods_id", "1");
		server.store.favs.add(f);
		JsonObject c = new JsonObject();
		c.addProperty("car_id", "900");
		c.addProperty("userid", "1");
		c.addProperty("goods_id", "4");
		c.addProperty("buy_type", "1");
		// Three of goods 4 already in the cart, so the detail page's cart count should show "3".
		c.addProperty("nums", 3);
		server.store.cart.add(c);
		GoodsDetailActivity d = detail(1);
		assertEquals("智利车厘子", text(d, R.id.tv_goods_detail_title));
		assertEquals("￥88.00元/斤", text(d, R.id.tv_goods_detail_xian));
		assertEquals("￥78.00元/斤", text(d, R.id.tv_goods_detail_cang));
		assertEquals("评价（1条）", text(d, R.id.tv_goods_detail_comment));
		assertTrue(text(d, R.id.tv_goods_detail_menu1).startsWith("品牌："));
		// Goods 1 was favourited above, so the filled heart shows.
		assertEquals(d.getString(R.string.icon_str_heart), text(d, R.id.tv_goods_detail_fav));
		waitFor(() -> "3".equals(text(d, R.id.tv_goods_detail_nums)));
		// the other goods of its category are recommended below
		waitFor(() -> ((LinearLayout) d.findViewById(R.id.linear_goods_detail_other)).getChildCount() == 1);
	}

	@Test
	public void aPriceOfZeroHidesItsRow() {
		main = startApp();
		// Goods 2 has only a fresh price and goods 5 only a warehouse price, so each hides the
		// other row.
		GoodsDetailActivity xian = detail(2), cang = detail(5);
		assertEquals(View.VISIBLE, xian.findViewById(R.id.linear_goods_detail_price_xian).getVisibility());
		assertEquals(View.GONE, xian.findViewById(R.id.linear_goods_detail_price_cang).getVisibility());
		assertEquals(View.GONE, cang.findViewById(R.id.linear_goods_detail_price_xian).getVisibility());
		assertEquals(View.VISIBLE, cang.findViewById(R.id.linear_goods_detail_price_cang).getVisibility());
	}

	@Test
	public void choosesTheWarehouseAndTheQuantity() {
		startLoggedIn();
		GoodsDetailActivity d = detail(4);
		// the quantity stays at least 1
		tap(d, R.id.btn_detail_num_sub);
		assertEquals("1", text(d, R.id.tv_detail_num));
		tap(d, R.id.btn_detail_num_add);
		tap(d, R.id.btn_detail_num_add);
		assertEquals("3", text(d, R.id.tv_detail_num));
		tap(d, R.id.rb_goods_detail_cang);
		// Choosing the warehouse option shows a dialog with the warehouse description and unchecks
		// the fresh option.
		assertEquals("仓库商品简介", shadowOf(dialog()).getTitle());
		assertFalse(((RadioButton) d.findViewById(R.id.rb_goods_detail_xian)).isChecked());
		tap(d, R.id.btn_goods_detail_add_shoppingcart);
		waitFor(() -> "3".equals(text(d, R.id.tv_goods_detail_nums)));
		JsonObject line = server.store.cart.get(0);
		// buy_type "2" marks a warehouse purchase; "1" marks a fresh one, as in
		// `addsToTheCartAfterLoggingIn`.
		assertEquals("2", line.get("buy_type").getAsString());
		assertEquals(3, line.get("nums").getAsInt());
	}

	@Test
	public void addsToTheCartAfterLoggingIn() {
		main = startApp();
		GoodsDetailActivity d = detail(1);
		tap(d, R.id.btn_goods_detail_add_shoppingcart);
		login(d, "demo", "123456");
		// The first tap as a guest only leads to login, so nothing reaches the cart until the add
		// is tapped again.
		assertTrue(server.store.cart.isEmpty());
		tap(d, R.id.btn_goods_detail_add_shoppingcart);
		waitFor(() -> "1".equals(text(d, R.id.tv_goods_detail_nums)));
		assertEquals("已加入购物车", toast());
		assertEquals("1", server.store.cart.get(0).get("goods_id").getAsString());
		assertEquals("1", server.store.cart.get(0).get("buy_type").getAsString());
	}

	@Test
	public void theCartIconAsksAGuestToLogInAndARefusedAddShowsTheServersWord() {
		main = startApp();
		GoodsDetailActivity d = detail(1);
		tap(d, R.id.linear_goods_detail_to_shoppingcart);
		login(d, "demo", "123456");
		// After logging in from the cart icon, the detail page stays open instead of jumping to
		// the cart.
		assertFalse(d.isFinishing());
		// Removing goods 1 from the store makes the server refuse the add, and its message is
		// shown as the toast.
		server.store.goods.remove(0);
		tap(d, R.id.btn_goods_detail_add_shoppingcart);
		waitFor(() -> "商品或数量无效".equals(toast()));
		// The cart count on the page stays "0" after the refusal.
		assertEquals("0", text(d, R.id.tv_goods_detail_nums));
	}

	@Test
	public void favouritesAndUnfavouritesWithTheHeart() {
		startLoggedIn();
		GoodsDetailActivity d = detail(3);
		tap(d, R.id.tv_goods_detail_fav);
		waitFor(() -> d.getString(R.string.icon_str_heart).equals(text(d, R.id.tv_goods_detail_fav)));
		// After the first tap the heart fills and the store holds one favourite for goods 3; the
		// second tap empties both.
		assertEquals("收藏成功", toast());
		assertEquals("3", server.store.favs.get(0).get("goods_id").getAsString());
		tap(d, R.id.tv_goods_detail_fav);
		waitFor(() -> d.getString(R.string.icon_str_heart_o).equals(text(d, R.id.tv_goods_detail_fav)));
		assertEquals("已取消收藏", toast());
		assertTrue(server.store.favs.isEmpty());
	}

	@Test
	public void aRefusedFavouriteLeavesTheHeart() {
		main = startApp();
		GoodsDetailActivity d = detail(3);
		tap(d, R.id.tv_goods_detail_fav);
		waitFor(() -> "请先登录".equals(toast()));
		// The heart stays hollow and nothing is stored when a guest taps it.
		assertEquals(d.getString(R.string.icon_str_heart_o), text(d, R.id.tv_goods_detail_fav));
		assertTrue(server.store.favs.isEmpty());
	}

	@Test
	public void readsTheGoodsComments() {
		main = startApp();
		GoodsDetailActivity d = detail(1);
		tap(d, R.id.tv_goods_detail_comment);
		GoodsCommentListActivity comments = next(d, GoodsCommentListActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) comments.findViewById(R.id.listview_goods_comment_list);
		ListView list = ptr.getRefreshableView();
		// 2 is the header plus the one stored comment.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("评价", text(comments, R.id.tv_topbar_title));
		assertEquals("果子很大很甜，物流也快", text(row(list, 1), R.id.tv_goods_comment_item_content));
		assertEquals("演示用户", text(row(list, 1), R.id.tv_goods_comment_item_username));
		assertEquals(5f, ((RatingBar) row(list, 1).findViewById(R.id.rb_goods_comment_item_star)).getRating(), 0);
		// a pull reloads the whole list
		JsonObject c = server.store.comments.get(0).deepCopy();
		// A copy of the first comment with a different evaid and content.
		c.addProperty("evaid", "50");
		c.addProperty("content", "又买了一次");
		server.store.comments.add(c);
		ptr.setRefreshing();
		waitFor(() -> list.getChildCount() == 3);
		// After the reload the new comment sits in row 1, above the seeded one.
		assertEquals("又买了一次", text(row(list, 1), R.id.tv_goods_comment_item_content));
	}

	@Test
	public void opensTheShopPageAndTheDetailPage() {
		main = startApp();
		GoodsDetailActivity d = detail(9);
		tap(d, R.id.tv_goods_detail_shopname);
		WebActivity shop = next(d, WebActivity.class);
		assertEquals("牧场直供", text(shop, R.id.tv_topbar_title));
		assertEquals(server.origin() + "/home/mobile/shop?id=3", shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl());
		tap(d, R.id.tv_goods_detail);
		WebActivity page = next(d, WebActivity.class);
		assertEquals("散养土鸡蛋", text(page, R.id.tv_topbar_title));
		assertEquals(server.origin() + "/home/mobile/goods_detail?id=9", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aRecommendedGoodsReplacesTheDetail() {
		main = startApp();
		GoodsDetailActivity d = detail(10);
		LinearLayout other = (LinearLayout) d.findViewById(R.id.linear_goods_detail_other);
		waitFor(() -> other.getChildCount() == 1);
		tap(other.getChildAt(0));
		// Tapping a recommended goods closes the current detail page and opens one for that goods.
		assertTrue(d.isFinishing());
		GoodsDetailActivity next = next(d, GoodsDetailActivity.class);
		// it answers in the closed page's place, so its cart icon still reaches that page's caller
		assertTrue((next.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		waitFor(() -> "草原羊排".equals(text(next, R.id.tv_goods_detail_title)));
		tap(next, R.id.image_goods_detail_back);
		assertTrue(next.isFinishing());
	}

	@Test
	public void listsMyFavouritesPagedAndOpensOne() {
		// Twelve favourites, goods 1 to 12, added in order so goods 12 is the newest.
		for (int i = 1; i <= 12; i++) {
			JsonObject f = new JsonObject();
			f.addProperty("userid", "1");
			f.addProperty("goods_id", String.valueOf(i));
			server.store.favs.add(f);
		}
		startLoggedIn();
		tap(main, R.id.img_navigate_userinfo);
		tapRow((ListView) main.findViewById(R.id.list_userinfo_menu), 2);
		WodeFavActivity fav = next(main, WodeFavActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) fav.findViewById(R.id.listview_fav_list);
		ListView list = ptr.getRefreshableView();
		assertEquals("我的收藏", text(fav, R.id.tv_topbar_title));
		// the newest first, 10 a page
		waitFor(() -> list.getCount() == 11);
		// Row 1 holds the newest favourite, goods 12.
		assertEquals("农家柴鸡", text(row(list, 1), R.id.tv_goods_list_title));
		pullUp(ptr);
		// 13 is the header plus all 12 favourites after the second page.
		waitFor(() -> list.getCount() == 13);
		tapRow(list, 1);
		assertEquals(12, next(fav, GoodsDetailActivity.class).getIntent().getIntExtra("goodsid", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongSpecShrinksToFitItsLine() {
		main = startApp();
		// A long storage text for goods 1, set before the page loads so it is shown in
		// `tv_goods_detail_menu4`.
		server.store.goods.get(0).addProperty("bcfs", "0-4℃冷藏，开袋尽快食用");
		GoodsDetailActivity d = detail(1);
		TextView t = d.findViewById(R.id.tv_goods_detail_menu4);
		View screen = d.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) { // the screen as shown, and again in the size it picks
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			settle(100);
		}
		// The text's measured width must fit inside the view's width minus its left and right
		// padding.
		assertTrue(t.getPaint().measureText(t.getText().toString()) <= t.getWidth() - t.getPaddingLeft() - t.getPaddingRight());
	}

	@Test
	public void goodsWithoutAFreshPriceGoToTheCartAsWarehouseGoods() {
		startLoggedIn();
		GoodsDetailActivity d = detail(5);
		tap(d, R.id.btn_goods_detail_add_shoppingcart);
		waitFor(() -> "1".equals(text(d, R.id.tv_goods_detail_nums)));
		assertEquals("2", server.store.cart.get(0).get("buy_type").getAsString());
	}

	@Test
	public void tapsOnAGoodsWhoseDetailFailedOpenNothing() {
		main = startApp();
		// With the network off the detail load fails, and each tap below must then start no
		// screen.
		network(false);
		GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent().putExtra("title", "").putExtra("goodsid", 1));
		waitFor(() -> "数据返回错误，请检查网络重试...".equals(toast()));
		for (int id : new int[] { R.id.rb_goods_detail_cang, R.id.rb_goods_detail_xian, R.id.tv_goods_detail_shopname, R.id.tv_goods_detail,
				R.id.tv_goods_detail_comment })
			tap(d, id);
		// No activity was started by any of the five taps.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void aFailedFirstPageOfGoodsIsAskedForAgainOnPullUp() {
		main = startApp();
		// The first page fails while offline; the network is switched back on before the pull-up
		// asks for that page again.
		network(false);
		GoodsListActivity goods = open(GoodsListActivity.class, new Intent().putExtra("cateid", 11).putExtra("title", "进口水果"));
		waitFor(() -> "数据返回错误，请检查网络重试...".equals(toast()));
		network(true);
		PullToRefreshListView ptr = (PullToRefreshListView) goods.findViewById(R.id.listview_goods_list);
		pullUp(ptr);
		// the two goods of the first page, under the list's header
		waitFor(() -> ptr.getRefreshableView().getCount() == 3);
	}
}
