package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shopserver.ShopServer;

/**
 * The app's host here (Robolectric stands in for a device): starts the shop server replacement on
 * 127.0.0.1 unless -Dmantun.server points at one, launches the launcher activity StartActivity,
 * lets it go on into MainActivity as a user would, and saves a screenshot of each screen shown
 * under target/screens/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("mantun.server") == null) {
			ShopServer server = ShopServer.start(0);
			System.setProperty("mantun.server", server.origin());
			System.out.println("shop server at " + server.origin());
		}
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle(500);
		shot(start, "1-start");
		settle(2000);
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		settle(4000);
		shot(main, "2-main");
	}

	/** Lets the app run for ms of real time: replies come from worker threads, the main looper follows the clock. */
	static void settle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screen " + a.getClass().getSimpleName() + " -> " + f);
	}
}
