package com.dalnoren.mantun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.LoginData;
import com.dalnoren.mantun.data.ShoppingCartListData;
import com.dalnoren.mantun.data.VersionUpdateData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

/** The network layer (DownLoadDataLib, MyHttpClient) against the shop server run in-process. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

	private ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start(0);
		System.setProperty("mantun.server", server.origin());
	}

	@After
	public void stopServer() {
		System.clearProperty("mantun.server");
		server.stop();
	}

	/** Runs one request and returns what its handler received on the main looper. */
	private Object call(String method, Object reply, Consumer<DownLoadDataLib> endpoint) throws Exception {
		final Object[] got = new Object[1];
		DownLoadDataLib lib = new DownLoadDataLib(method, reply).setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.obj;
			}
		});
		endpoint.accept(lib);
		for (int i = 0; i < 100 && lib.isAlive(); i++)
			lib.join(100);
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private static ArrayList<NameValuePair> params(String... kv) {
		ArrayList<NameValuePair> l = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			l.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return l;
	}

	private LoginData login(String password) throws Exception {
		return (LoginData) call("post", new LoginData(), lib -> lib.login(params("username", "demo", "password", password, "uuid", "")));
	}

	@Test
	public void sessionSetAtLoginCarriesToTheCart() throws Exception {
		assertEquals(1, login("123456").code);
		BaseData added = (BaseData) call("post", new BaseData(), lib -> lib.addShoppingCart(params("nums", "2", "buy_type", "1", "goods_id", "3")));
		assertEquals(1, added.code);
		ShoppingCartListData cart = (ShoppingCartListData) call("post", new ShoppingCartListData(), DownLoadDataLib::getShoppingCart);
		assertEquals(1, cart.code);
		assertEquals("3", cart.data.get(0).goods_list.get(0).goods_id);
		assertEquals("2", cart.data.get(0).goods_list.get(0).nums);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginData refused = login("wrong");
		assertEquals(0, refused.code);
		assertEquals("用户名或密码错误", refused.msg);
		assertNull(refused.data);
	}

	@Test
	public void multipartUploadReachesTheServer() throws Exception {
		login("123456");
		JsonObject shipped = server.store.orders.stream().filter(o -> o.get("status").getAsInt() == 2).findFirst().get();
		File pic = File.createTempFile("weiquan", ".jpg");
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
		Files.write(pic.toPath(), bytes);
		BaseData reply = (BaseData) call("upload", new BaseData(), lib -> lib.addWeiQuan(params("orderid", shipped.get("orderid").getAsString(),
				"ordersn", shipped.get("ordersn").getAsString(), "typeid", null, "description", "有坏果", "dealtype", "25", "price", "10"),
				params("files", pic.getPath())));
		assertEquals(1, reply.code);
		JsonObject saved = server.store.weiquans.get(0);
		assertEquals("有坏果", saved.get("description").getAsString());
		assertArrayEquals(bytes, server.store.uploads.get(saved.getAsJsonArray("pics").get(0).getAsString()));
		assertEquals(5, shipped.get("status").getAsInt());
	}

	@Test
	public void versionIsFetchedWithGet() throws Exception {
		VersionUpdateData v = (VersionUpdateData) call("get", new VersionUpdateData(), DownLoadDataLib::getUpdate);
		assertEquals(1, v.code);
		assertEquals("1", v.data.code);
	}
}
