package com.lanbetra.gyjxj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanbetra.gyjxj.tools.ContextSave;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;
import start.Hosts;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens in Robolectric against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ServerStandIn server;

	@Before
	public void pointAtStandIn() throws Exception {
		server = Hosts.server();
		ContextSave.loginName = null;
		ContextSave.pwd = null;
		ContextSave.userId = 0;
		ContextSave.isLogin = false;
	}

	/** Runs the main looper, in real time, until the condition holds or ms pass. */
	protected static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts another server stand-in on a copy of the seed with one text replaced. */
	protected static ServerStandIn standInWith(String text, String replacement) throws IOException {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/host/server/seed.json")), StandardCharsets.UTF_8);
		Path copy = Files.createTempFile("seed", ".json");
		try {
			Files.write(copy, seed.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
			ServerStandIn s = new ServerStandIn(0, copy);
			s.start();
			return s;
		} finally {
			Files.delete(copy);
		}
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Shows the screen that the given one started last, or null when it started none. */
	protected static Activity next(Activity from) {
		return Hosts.next(from);
	}

	protected static String text(Activity a) {
		return Hosts.screenText(a);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
