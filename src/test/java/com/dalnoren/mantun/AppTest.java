package com.dalnoren.mantun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoren.mantun.activity.LoginRegisterActivity;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.StartActivity;
import com.dalnoren.mantun.data.Global;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/**
 * Base of the job tests: a fresh shop server per test on a free port of 127.0.0.1, the app pointed
 * at it, and the few moves a user makes (start the app, wait for replies, follow a started screen,
 * type, tap, log in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected ShopServer server;
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start(0);
		network(true);
		// the app keeps its state in statics, which outlive a test in Robolectric's sandbox
		Global.USERINFO = null;
		Global.CURRENT_CITY = null;
		Global.screenWidth = 0;
		Global.screenHeight = 0;
	}

	@After
	public void stopServer() {
		System.clearProperty("mantun.server");
		server.stop();
		screens.clear();
	}

	/** Brings the network up to the shop server, or takes it down: requests then go to a closed port and fail. */
	protected void network(boolean up) {
		System.setProperty("mantun.server", up ? server.origin() : "http://127.0.0.1:1");
	}

	/** Lets ms of real time pass: replies come on worker threads, the main looper follows the clock. */
	protected static void settle(long ms) {
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs the app until cond holds (at most 10 s), and fails if it never does. */
	protected static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++)
			settle(20);
		assertTrue("the app never got there", cond.getAsBoolean());
	}

	/** Starts the app as the launcher does: StartActivity, which goes on into MainActivity. */
	protected MainActivity startApp() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle(1600);
		return next(start, MainActivity.class);
	}

	/** The screen that from started last, built and shown as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.put(c.get(), c);
		settle(100);
		return c.get();
	}

	/** Ends a screen that next() opened, as the system does once the user has left it for good. */
	protected static void end(Activity a) {
		screens.remove(a).pause().stop().destroy();
	}

	/** Drags the list up from its end, as a user pulls up for the next page. */
	protected static void pullUp(PullToRefreshBase<?> v) {
		AbsListView list = (AbsListView) v.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		settle(100);
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() - 10;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 400 },
			{ MotionEvent.ACTION_UP, 400 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], x, y - e[1], 0));
		settle(100);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		settle(100);
	}

	protected static void tap(View v) {
		v.performClick();
		settle(100);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Logs in through the login screen, as a user does from any screen that asks for it. */
	protected static LoginRegisterActivity login(Activity from, String user, String password) {
		LoginRegisterActivity login = next(from, LoginRegisterActivity.class);
		type(login, R.id.edit_login_username, user);
		type(login, R.id.edit_login_pwd, password);
		tap(login, R.id.btn_login_login);
		waitFor(() -> Global.USERINFO != null);
		return login;
	}

	/** The system's media store, as far as the photo screens use it: the files it was told of, by content uri. */
	public static class Media extends ContentProvider {
		final List<String> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) { // MediaStore.scanFile
			files.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA }); // a file's path; no thumbnails
			if (uri.getPathSegments().size() == 4)
				c.addRow(new Object[] { files.get((int) ContentUris.parseId(uri)) });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
