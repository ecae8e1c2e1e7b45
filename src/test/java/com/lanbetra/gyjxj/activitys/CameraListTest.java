package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.widget.ListView;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera list (路况视频) and the expiry check its device list runs first. */
public class CameraListTest extends AppTestBase {

	@Test
	public void cameraListStopsAtTheExpiryCheckWithTheKillAskedForAndNoCameras() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.jtspbtn).performClick();
		Activity list = next(main);
		assertTrue(list instanceof LkspActivity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("系统提示", shadowOf(progress).getTitle());

		// The task's end dismisses its progress dialog, then asks for the list.
		assertTrue(waitFor(() -> !progress.isShowing(), 5000));
		assertTrue("today is past 2014: the process is to be killed", ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
