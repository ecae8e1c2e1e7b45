// Not part of the app: starts the stand-ins of stubs/ on this machine and points the app's
// server settings (URLTools' public static URL fields) at them, for tests and for AppStart.
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.gyjxj.tools.URLTools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;

import server.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class Hosts {
	private static ServerStandIn server;

	private Hosts() {
	}

	/** The server stand-in, started once, with every URLTools setting pointed at it. */
	public static synchronized ServerStandIn server() throws Exception {
		if (server == null) {
			server = new ServerStandIn(0);
			server.start();
		}
		for (Field f : URLTools.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				String url = (String) f.get(null);
				if (url != null && url.startsWith("http")) {
					f.set(null, server.rebase(url));
				}
			}
		}
		return server;
	}

	/** Builds and shows the activity that the given one started last, or returns null. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the shown views of a screen, title bar included, one per line. */
	public static String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
