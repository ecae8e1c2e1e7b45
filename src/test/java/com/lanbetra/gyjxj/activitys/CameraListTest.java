package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.widget.ListView;

import com.example.ltvsdk.ddnsRequest;
import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera list (路况视频) and the expiry check its device list runs first (issue 8). */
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

	/** The device list request, which the expiry check keeps from running: its answer is read, not logged. */
	@Test
	public void aDeviceListAnswerIsReadButItsPasswordsAreNotLogged() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] list = "<Root><Device><UserName>u</UserName><UserPassword>pw-9</UserPassword></Device></Root>".getBytes();
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, list.length);
			x.getResponseBody().write(list);
			x.close();
		});
		http.start();
		ddnsRequest ddns = new ddnsRequest(RuntimeEnvironment.getApplication());
		Method get = ddnsRequest.class.getDeclaredMethod("getRequest", String.class);
		get.setAccessible(true);
		get.invoke(ddns, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		http.stop(0);

		assertEquals("pw-9", ddns.getVector().get(0).UserPassword);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("pw-9"));
		}
	}
}
