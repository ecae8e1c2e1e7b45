/*
 * Helpers shared by Robolectric tests of the lookup screens that open from the main screen's
 * popup. Before each test, markRequests records how long the server's request log is, so
 * requests() returns only what came after that point. fromMainPopup drives the UI from the main
 * activity to the launched list screen and hands back that screen's controller. list, tapRow and s
 * then read and tap that screen's rows, while prompt and click find an AlertDialog by its message
 * and press one of its buttons.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.MainActivity;

import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lookups' common steps: the main screen's wzbtn popup, the lists and the 添加/返回 prompt. */
abstract class LookupTestBase extends AppTestBase {
	private int logMark;

	@Before
	public void markRequests() {
		// Records the log length here so that earlier entries are left out of requests().
		logMark = server.requestLog().size();
	}

	/** What the stand-in received during this test. */
	protected List<String> requests() {
		List<String> all = server.requestLog();
		// Returns the entries from index logMark on. For example, if the log held 5 entries at the
		// mark and holds 8 now, the last 3 are returned.
		return all.subList(logMark, all.size());
	}

	/** Main screen → wzbtn → the popup's button; the list's controller, so it can resume. */
	protected static <T extends Activity> ActivityController<T> fromMainPopup(int button, Class<T> screen) {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.wzbtn).performClick();
		// The popup that wzbtn opens is taken as the latest popup the application shadow has
		// recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		// Tapping a popup button must also dismiss the popup before the next screen is checked.
		assertFalse(popup.isShowing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start request, so the recorded intent is replayed into a
		// new activity of the expected class, which setup carries through create, start and
		// resume.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	protected static ListView list(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		// A fixed 480x2000 measure and layout makes the ListView create its row views. Without it
		// the list has no children, and getChildAt returns null.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	protected static String s(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void tapRow(Activity a, int position) {
		ListView lv = list(a);
		// getChildAt indexes the rows that are laid out, so position only matches a row that fits
		// in the 2000-pixel height starting from row 0.
		lv.performItemClick(lv.getChildAt(position), position, lv.getAdapter().getItemId(position));
	}

	/** The shown prompt with this message, or null (the main screen may show its own dialog). */
	protected static AlertDialog prompt(String message) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is scanned and the last match is kept, so the newest of several
			// prompts with the same text wins. Dialogs that are already dismissed fail isShowing
			// and are skipped.
			if (d.isShowing() && d instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Running the main looper's pending tasks lets the work posted by the button's handler
		// finish before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
