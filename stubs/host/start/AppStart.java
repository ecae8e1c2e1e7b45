// Not part of the app: starts it as a user would, in Robolectric (the app's host here), against
// the server stand-in of stubs/host/server running on this machine, and prints each screen it
// reaches with its text. Run by the README's start command (mvn -Dtest=AppStart ...); it is no
// test of its own and the default test run leaves it out.
package start;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.lanbetra.gyjxj.activitys.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Hosts.server();
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show(screen);
		Activity next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = Hosts.next(screen);
		}
		screen = next;
		show(screen);
		if (screen != null && screen.findViewById(com.lanbetra.gyjxj.R.id.startBtn) != null) {
			((Button) screen.findViewById(com.lanbetra.gyjxj.R.id.startBtn)).performClick();
			screen = Hosts.next(screen);
			settle();
			show(screen);
		}
	}

	/** Lets the screen's loader threads answer, then runs what they posted. */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void show(Activity a) {
		if (a == null) {
			System.out.println("== no further screen");
			return;
		}
		System.out.println("== screen: " + a.getClass().getSimpleName());
		System.out.print(Hosts.screenText(a));
	}
}
