/*
 * Drives the app's launch flow under Robolectric. The welcome screen must stay for about two
 * seconds, then finish itself and hand over to the next screen. On the first run that is the guide
 * pages, and on later runs it is the main screen. The first-run test also checks that reaching the
 * guide stores "N" under firstRuntime, that swiping moves the filled dot between the two
 * indicators, and that the start button opens the main screen and finishes the guide.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	/**
	 * The timestamp is taken before the start so the two-second check covers the whole display
	 * time. The one-element array lets the polling lambda hand back the activity it found, since a
	 * lambda may only capture effectively final locals.
	 */
	private static Activity afterWelcome() {
		long shown = System.currentTimeMillis();
		Activity welcome = start(WelcomeActivity.class);
		Activity[] next = new Activity[1];
		assertTrue(waitFor(() -> (next[0] = next(welcome)) != null, 5000));
		assertTrue("the logo stays for about two seconds", System.currentTimeMillis() - shown >= 2000);
		assertTrue(welcome.isFinishing());
		return next[0];
	}

	/**
	 * Reads, through the Robolectric shadow, the drawable resource id an indicator image was
	 * created from, so dots can be compared with R.drawable constants.
	 */
	private static int dot(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends one gesture at a fixed y of 100: a down, a move to the midpoint, a move to the end,
	 * then an up, spaced 50 ms apart on one down time. For example, fromX 0.9w and toX 0.1w drags
	 * right to left.
	 */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void firstRunShowsTheGuideWhoseDotsFollowThePageThenTheMainScreen() {
		Activity guide = afterWelcome();
		assertTrue(guide instanceof YindaoActivity);
		assertEquals("N", guide.getSharedPreferences("gyjxjlog", 0).getString("firstRuntime", null));

		View pages = guide.findViewById(R.id.myslideview);
		int w = pages.getWidth();
		assertTrue(w > 0);
		// A right-to-left drag is expected to advance to page two, so the filled dot moves to the
		// second indicator; the opposite drag below brings it back.
		swipe(pages, w * 0.9f, w * 0.1f);
		assertEquals(R.drawable.kongxin, dot(guide, R.id.yindaoyuan1));
		assertEquals(R.drawable.shixin, dot(guide, R.id.yindaoyuan2));
		swipe(pages, w * 0.1f, w * 0.9f);
		assertEquals(R.drawable.shixin, dot(guide, R.id.yindaoyuan1));
		assertEquals(R.drawable.kongxin, dot(guide, R.id.yindaoyuan2));

		guide.findViewById(R.id.startBtn).performClick();
		assertTrue(next(guide) instanceof MainActivity);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunsGoStraightToTheMainScreen() {
		// Opening and finishing the guide once is expected to mark the first run as over, so the
		// welcome screen then skips the guide.
		start(YindaoActivity.class).finish();
		assertTrue(afterWelcome() instanceof MainActivity);
	}
}
