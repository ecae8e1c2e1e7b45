/*
 * Exercises MainActivity end to end. It covers the weather panel, the network gating of its
 * buttons, the version check and APK download, and the exit dialog. It also covers new-content
 * badges and notifications, reporting the phone number, and emptying the picture cache on destroy.
 * keepUrls snapshots every public static field of URLTools and the request-log size before each
 * test. restoreUrls settles the app's threads, writes the URLs back and stops any extra servers,
 * since tests repoint those shared URLs at silent sockets, missing paths or separately seeded
 * servers. settle joins the app's threads and drains the main looper, so assertions made after it
 * see finished background work.
 */
package com.lanbetra.gyjxj.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	/**
	 * Toast shown by the feature buttons when there is no network; the weather reload buttons show
	 * a different text.
	 */
	private static final String NO_NETWORK = "当前网络不可用,请检查使用中国移动手机网络!";
	/**
	 * MIME type the install intent must carry.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	/**
	 * Field to value snapshot of URLTools, taken in keepUrls and written back in restoreUrls.
	 */
	private final Map<Field, Object> urls = new HashMap<Field, Object>();
	private final List<ServerStandIn> extraServers = new ArrayList<ServerStandIn>();
	/**
	 * Request-log size at test start; requestsContaining only looks past it.
	 */
	private int logMark;

	@Before
	public void keepUrls() throws Exception {
		for (Field f : URLTools.class.getFields()) {
			// Fields are static, so get(null) reads the current value.
			urls.put(f, f.get(null));
		}
		logMark = server.requestLog().size();
	}

	@After
	public void restoreUrls() throws Exception {
		// Background work started by the test finishes before the URLs it may still read are put
		// back.
		settle();
		for (Map.Entry<Field, Object> e : urls.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		for (ServerStandIn s : extraServers) {
			s.stop();
		}
	}

	// ---- weather ----

	@Test
	public void weatherPanelShowsDateWeekPlaceTemperatureWindAndIcon() {
		MainActivity main = start(MainActivity.class);
		assertTrue(waitFor(() -> tqtxt2(main).length() > 0, 5000));

		LocalDate today = LocalDate.now();
		// getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting one
		// indexes the seven characters; Wednesday gives 3, index 2.
		String week = "星期" + "一二三四五六日".charAt(today.getDayOfWeek().getValue() - 1);
		assertEquals(today.getMonthValue() + "月" + today.getDayOfMonth() + "日" + week + ", 高邮",
				((TextView) main.findViewById(R.id.tqtxt)).getText().toString());
		// The seed's days: which one is served depends on the date, its icon follows its text.
		Map<String, Integer> iconOfDay = new HashMap<String, Integer>();
		iconOfDay.put("16℃~7℃,东北风3-4级", R.drawable.d01); // 多云
		iconOfDay.put("18℃~6℃,北风2-3级", R.drawable.d00); // 晴
		iconOfDay.put("12℃~8℃,东风3-4级", R.drawable.d07); // 小雨
		iconOfDay.put("14℃~9℃,东南风微风", R.drawable.d02); // 阴
		// Maps the shown temperature and wind text to its icon; null means the shown text matches
		// none of the seed's days.
		Integer icon = iconOfDay.get(tqtxt2(main));
		assertNotNull("served day: " + tqtxt2(main), icon);
		assertEquals(icon.intValue(), weatherIcon(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tq1).getVisibility());
		// tq1 is the weather panel and tq2 the failure panel; exactly one of them is visible.
		assertEquals(View.GONE, main.findViewById(R.id.tq2).getVisibility());
	}

	@Test
	public void weatherWithoutAnswerShowsRefreshWhichLoadsAgainAsDoesTheButton() {
		String weatherUrl = URLTools.TQYB_URL;
		// A city code the server does not serve makes the load fail and shows the failure panel.
		URLTools.TQYB_URL = server.getBaseUrl() + "/data/000000000.html"; // no such city: 404
		MainActivity main = start(MainActivity.class);
		View tq1 = main.findViewById(R.id.tq1);
		View tq2 = main.findViewById(R.id.tq2);
		assertTrue(waitFor(() -> tq2.getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, tq1.getVisibility());
		assertTrue(text(main).contains("天气获取失败"));

		// Putting the URL back before clicking proves that refresh loads again from the current
		// URL.
		URLTools.TQYB_URL = weatherUrl;
		main.findViewById(R.id.refresh).performClick();
		assertTrue(waitFor(() -> tq1.getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, tq2.getVisibility());
		assertTrue(tqtxt2(main).length() > 0);

		// Breaking the URL again shows that jztqbtn reloads too and falls back to the failure
		// panel.
		URLTools.TQYB_URL = server.getBaseUrl() + "/data/000000000.html";
		main.findViewById(R.id.jztqbtn).performClick();
		assertTrue(waitFor(() -> tq2.getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, tq1.getVisibility());
	}

	@Test
	public void weatherIconMatchesCloudyBySubstringOthersTrimmedMissingIsSunnyUnknownKeepsIcon() throws Exception {
		// The text contains the cloudy word with more after it, so a substring match still gives
		// the cloudy icon.
		URLTools.TQYB_URL = weatherServedAs("多云转晴");
		MainActivity main = start(MainActivity.class);
		assertTrue(waitFor(() -> tqtxt2(main).length() > 0, 5000));
		assertEquals(R.drawable.d01, weatherIcon(main));

		// Surrounding spaces are trimmed before matching.
		assertEquals(R.drawable.d04, reloadedIcon(main, " 雷阵雨 "));
		// Depends on the previous line: text with no mapping leaves the icon from that load in
		// place.
		assertEquals("unknown text keeps the icon", R.drawable.d04, reloadedIcon(main, "冰粒"));
		// null serves a day with no weather property at all.
		assertEquals("missing text is sunny", R.drawable.d00, reloadedIcon(main, null));
	}

	// ---- network ----

	@Test
	public void withoutNetworkEveryButtonRefusesWithToastAndOpensNothing() {
		MainActivity main = start(MainActivity.class);
		settle();
		noNetwork();
		int[] buttons = { R.id.jiazbtn, R.id.shxxbtn, R.id.ggbtn, R.id.jtspbtn, R.id.wzbtn, R.id.zcfgbtn };
		for (int id : buttons) {
			// Counting toasts, not just reading the last one, proves each click made a new toast
			// even though the text repeats.
			int toasts = ShadowToast.shownToastCount();
			main.findViewById(id).performClick();
			assertEquals(main.getResources().getResourceEntryName(id), toasts + 1, ShadowToast.shownToastCount());
			assertEquals(NO_NETWORK, toast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// The query popup must not open either.
		assertNull("the query popup stays closed", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		// Weather request count before the reload clicks; it must not grow.
		int weatherRequests = requestsContaining("/data/").size();
		for (int id : new int[] { R.id.refresh, R.id.jztqbtn }) {
			int toasts = ShadowToast.shownToastCount();
			main.findViewById(id).performClick();
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("网络不可用,请检查网络连接", toast());
		}
		// Lets any request that had been started reach the log before counting.
		settle();
		assertEquals(weatherRequests, requestsContaining("/data/").size());

		// A network that is there but not connected counts as none.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network info that exists but is DISCONNECTED must still block, so the app checks the
		// connection state, not just whether info is present.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		int toasts = ShadowToast.shownToastCount();
		main.findViewById(R.id.ggbtn).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- version check and update ----

	@Test
	public void startWithStorageAndNetworkFindsNewerVersionAndUpdateInstallsTheDownload() throws Exception {
		// Mounting storage is one of the two conditions for the automatic version check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = start(MainActivity.class);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		// The app asks with version=1, which the server answers as outdated; upToDate swaps in 3
		// to get the opposite.
		assertEquals(1, requestsContaining("method=checkVersion&version=1").size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本可更新", shadowOf(dialog).getMessage().toString());
		assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One-element array so the lambda can hand back the intent it found.
		Intent[] install = new Intent[1];
		assertTrue(waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null, 5000));
		// The download is written as gyjxj.apk in the external storage root and installed from
		// there.
		File apk = new File(Environment.getExternalStorageDirectory(), "gyjxj.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(APK, install[0].getType());
		assertEquals(Uri.fromFile(apk), install[0].getData());
		// The saved file must match, byte for byte, what the update URL serves.
		try (InputStream served = new URL(URLTools.UPDATE_NEWFILE).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		// Notification 111 tracks the download and is removed once it finishes.
		assertNull("the progress notification is gone", notification(111));
	}

	@Test
	public void updateShowsProgressNotificationAndWithoutAnswerInstallsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The download goes to a socket that accepts but never answers.
			URLTools.UPDATE_NEWFILE = "http://127.0.0.1:" + silent.getLocalPort() + "/apk";
			MainActivity main = start(MainActivity.class);
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			assertTrue(waitFor(() -> notification(111) != null, 5000));
			Notification progress = notification(111);
			assertEquals(R.layout.update_notification, progress.contentView.getLayoutId());
			// The progress notification is marked ongoing while the download runs.
			assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

			// Closing the accepted connection without a reply makes the download fail.
			silent.accept().close(); // the download ends without an answer
			silent.close();
			// The progress notification is removed on failure as well as on success.
			assertTrue(waitFor(() -> notification(111) == null, 5000));
			settle();
			assertNull(shadowOf(main).getNextStartedActivity());
			// A failed download leaves no file and no install screen.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "gyjxj.apk").exists());
		}
	}

	@Test
	public void startChecksVersionOnlyWithStorageAndNetworkAndUpToDateSaysNothing() {
		// No external storage (Robolectric's default state): no check.
		start(MainActivity.class);
		settle();
		assertTrue(requestsContaining("checkVersion").isEmpty());

		// Storage but no network: no check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		noNetwork();
		// Each start in this test is a new activity; counts run from the mark set before the test.
		start(MainActivity.class);
		settle();
		assertTrue(requestsContaining("checkVersion").isEmpty());

		// Both, and the server has nothing newer: asked, but nothing is shown.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Restores a connected mobile network so both conditions hold.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		upToDate();
		start(MainActivity.class);
		settle();
		// Only this third start asked; the two before it sent nothing.
		assertEquals(1, requestsContaining("checkVersion").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(toast());
	}

	@Test
	public void menuUpdateChecksStorageThenNetworkThenOffersUpdateOrSaysUpToDate() {
		MainActivity main = start(MainActivity.class);
		settle();
		chooseMenu(main, "更新");
		// With storage still unmounted, the storage check comes before the network check.
		assertEquals("请检查您的SD卡设置!", toast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		noNetwork();
		chooseMenu(main, "更新");
		assertEquals(NO_NETWORK, toast());
		settle();
		// Neither refusal sent a version request.
		assertTrue(requestsContaining("checkVersion").isEmpty());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		chooseMenu(main, "更新");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals("有新版本可更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dialog dismissal the click posted to the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		upToDate();
		chooseMenu(main, "更新");
		assertTrue(waitFor(() -> "您当前已经是最新版本,无需更新!".equals(toast()), 5000));
	}

	// ---- exit ----

	@Test
	public void menuExitAsksAndOnConfirmClearsLoginAndEnds() {
		// Seeds login state so the test can see exit clear it and see cancel leave it.
		ContextSave.loginName = "zhangsan";
		ContextSave.pwd = "123456";
		ContextSave.userId = 101;
		MainActivity main = start(MainActivity.class);
		settle();

		chooseMenu(main, "退出");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定退出吗?", shadowOf(ask).getMessage().toString());
		// Cancelling keeps the screen and the login state.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertEquals("zhangsan", ContextSave.loginName);

		chooseMenu(main, "退出");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// 确定 ends the process with System.exit(0); a security manager turns that into an
		// exception so the test JVM lives (possible up to Java 17).
		SecurityManager before = System.getSecurityManager();
		try {
			System.setSecurityManager(new NoExit());
		} catch (UnsupportedOperationException e) {
			// assumeTrue(false) marks the test as skipped instead of failed when no security
			// manager can be installed.
			assumeTrue("this JVM cannot stop System.exit; tested up to the dialog", false);
		}
		Integer status = null;
		try {
			// The exit call inside the click handler throws ExitCalled, either from performClick
			// or from the posted work run by idle.
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} catch (ExitCalled e) {
			status = e.status;
		} finally {
			// The previous manager is always put back so later tests can exit normally.
			System.setSecurityManager(before);
		}
		assertEquals(Integer.valueOf(0), status);
		assertTrue(main.isFinishing());
		assertNull(ContextSave.loginName);
		assertNull(ContextSave.pwd);
		// Confirming sets the user id to -1, not 0.
		assertEquals(-1, ContextSave.userId);
	}

	// ---- QR code ----

	@Test
	public void qrCodeTextOpensQrCodeScreen() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.ewmtxt).performClick();
		assertTrue(next(main) instanceof EwmActivity);
	}

	// ---- new content ----

	@Test
	public void newerSafetyAndWorkItemsShowBadgesThatOpeningTheirScreensHides() {
		// Local-midnight time stored as a string, as the app reads these keys; every item served
		// after it counts as new.
		String since = String.valueOf(millis(2025, 3, 1));
		prefs().edit().putString("updateaqxc", since).putString("updategzdt", since).commit();
		MainActivity main = start(MainActivity.class);
		View newimg = main.findViewById(R.id.newimg);
		View newimg2 = main.findViewById(R.id.newimg2);
		assertTrue(waitFor(() -> newimg.getVisibility() == View.VISIBLE && newimg2.getVisibility() == View.VISIBLE, 5000));
		// The stored millis are split into date and time; the colons are percent-encoded as %3A.
		assertEquals(1, requestsContaining("method=getAqxcInfoByDate&dateParam=2025-03-01&timeParam=00%3A00%3A00").size());
		assertEquals(1, requestsContaining("method=getGzdtInfoByDate&dateParam=2025-03-01&timeParam=00%3A00%3A00").size());

		// zcfgbtn hides only the safety badge; jiazbtn later hides only the work badge.
		main.findViewById(R.id.zcfgbtn).performClick();
		assertEquals(View.GONE, newimg.getVisibility());
		assertEquals(View.VISIBLE, newimg2.getVisibility());
		assertEquals(TrafficSafeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.jiazbtn).performClick();
		assertEquals(View.GONE, newimg2.getVisibility());
		assertEquals(GzdtActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerNoticesNotifyAndTheNotificationOpensMainWithoutVersionCheck() {
		// The "update" key holds the notices' last-seen time.
		prefs().edit().putString("update", String.valueOf(millis(2025, 3, 1))).commit();
		MainActivity main = start(MainActivity.class);
		assertTrue(waitFor(() -> notification(1) != null, 5000));
		Notification n = notification(1);
		assertEquals("公示公告", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Notification 1 covers notices; the count comes from the server's items after the stored
		// time.
		assertEquals("有4条新公告", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The extra marks a launch from the notification.
		assertEquals("notification", open.getStringExtra("notification"));
		settle();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted so that the missing check is due to the extra, not to storage.
		start(MainActivity.class, open);
		settle();
		assertTrue("opened from the notification: no version check", requestsContaining("checkVersion").isEmpty());
	}

	@Test
	public void loggedInUserIsNotifiedOfRepliedMessages() {
		// A stored userId is enough for the app to ask for replies to that user's messages; they
		// are shown as notification 2.
		prefs().edit().putInt("userId", 101).commit();
		start(MainActivity.class);
		assertTrue(waitFor(() -> notification(2) != null, 5000));
		assertEquals(1, requestsContaining("method=loadMyLy&userId=101").size());
		Notification n = notification(2);
		assertEquals("我的留言", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您有3条留言信息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("notification", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification"));
	}

	@Test
	public void firstStartAsksNothingNewThenClosingStoresTheTimeTheNextStartAsksSince() {
		// setup runs create, start and resume on a fresh activity.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertTrue("no stored time, no login: nothing asked",
				requestsContaining("InfoByDate").isEmpty() && requestsContaining("loadMyLy").isEmpty());

		long before = System.currentTimeMillis();
		// Destroying stores the current time under all three keys; each value must fall between
		// before and now.
		first.pause().stop().destroy();
		for (String key : new String[] { "update", "updateaqxc", "updategzdt" }) {
			long stored = Long.parseLong(prefs().getString(key, "0"));
			assertTrue(key, stored >= before && stored <= System.currentTimeMillis());
		}

		MainActivity next = start(MainActivity.class);
		settle();
		// LocalDate.toString gives yyyy-MM-dd, the form dateParam uses.
		String today = "dateParam=" + LocalDate.now();
		assertEquals(1, requestsContaining("getInfoByDate&" + today).size());
		assertEquals(1, requestsContaining("getAqxcInfoByDate&" + today).size());
		assertEquals(1, requestsContaining("getGzdtInfoByDate&" + today).size());
		// Nothing is newer than a moment ago, so no badge or notice appears.
		assertEquals("nothing newer: no badge", View.GONE, next.findViewById(R.id.newimg).getVisibility());
		assertEquals(View.GONE, next.findViewById(R.id.newimg2).getVisibility());
		assertNull("nothing newer: no notice", notification(1));
	}

	// ---- phone number ----

	@Test
	public void resumeSendsNumberAndImsiOnceTheServerHasIt() {
		// Grants the phone permission and sets the number and subscriber id the app reads.
		phone("13852000009", "460001234567890");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// tjmynumber is written only after the server accepts the number.
		assertTrue(waitFor(() -> "13852000009".equals(prefs().getString("tjmynumber", null)), 5000));
		assertEquals(1, submitted("13852000009/460001234567890"));

		// A later resume finds the stored number and sends nothing.
		c.pause().resume();
		settle();
		assertEquals("stored: not sent again", 1, submitted("13852000009/460001234567890"));
	}

	@Test
	public void numberWithoutAnswerIsNotStoredAndIsSentAgainOnNextResume() {
		phone("13852000008", "460001234567891");
		String tj = URLTools.TJ_PHONE_NUMBER;
		// The server has no such path, so the request is logged but not accepted and nothing is
		// stored.
		URLTools.TJ_PHONE_NUMBER = server.getBaseUrl() + "/none?phoneNumber={0}&imsi={1}";
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertEquals(1, requestsContaining("/none?phoneNumber=13852000008&imsi=460001234567891").size());
		assertFalse(prefs().contains("tjmynumber"));

		URLTools.TJ_PHONE_NUMBER = tj;
		// With the real URL back, the next resume sends the number again and stores it.
		c.pause().resume();
		assertTrue(waitFor(() -> "13852000008".equals(prefs().getString("tjmynumber", null)), 5000));
		assertEquals(1, submitted("13852000008/460001234567891"));
	}

	// ---- picture cache ----

	@Test
	public void closingMainScreenEmptiesPictureCacheButKeepsFolders() throws Exception {
		// Picture cache directory under the external storage root.
		File cache = new File(Environment.getExternalStorageDirectory(), "systemwzcx");
		File images = new File(cache, "images");
		File keep = new File(images, "sub");
		// mkdirs returns true only if it created the directories.
		assertTrue(keep.mkdirs());
		Files.write(new File(cache, "a.jpg").toPath(), new byte[] { 1 });
		Files.write(new File(images, "b.png").toPath(), new byte[] { 2 });

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// Files stay while the activity lives.
		assertTrue(new File(cache, "a.jpg").exists());
		c.pause().stop().destroy();

		// Destroying deletes files at every depth but leaves each directory, including empty
		// nested ones.
		assertFalse(new File(cache, "a.jpg").exists());
		assertFalse(new File(images, "b.png").exists());
		assertTrue(images.isDirectory());
		assertTrue(keep.isDirectory());
	}

	// ---- helpers ----

	/** Joins the app's threads (loaders, version check, download, number) and runs what they posted. */
	private static void settle() {
		// Three rounds, because work posted to the main looper may start new threads that post
		// work again.
		for (int round = 0; round < 3; round++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Matches threads whose own class is in the app's package; plain Thread objects
				// running app Runnables do not match.
				if (t.getClass().getName().startsWith("com.lanbetra.gyjxj")) {
					try {
						// Waits up to 5 seconds per thread, so a stuck thread cannot hang the
						// test.
						t.join(5000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and stops settling.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	private List<String> requestsContaining(String part) {
		List<String> log = server.requestLog();
		List<String> out = new ArrayList<String>();
		// Math.min keeps subList valid if the log is shorter than the mark.
		for (String r : log.subList(Math.min(logMark, log.size()), log.size())) {
			if (r.contains(part)) {
				out.add(r);
			}
		}
		return out;
	}

	private int submitted(String numberAndImsi) {
		int n = 0;
		for (String s : server.submittedNumbers()) {
			if (s.equals(numberAndImsi)) {
				n++;
			}
		}
		return n;
	}

	/** The stand-in has nothing newer than a request that carries its own served version code. */
	private static void upToDate() {
		// Fixes the placeholder to 3, so every later check sends version=3 whatever the app
		// passes; restoreUrls puts the template back.
		URLTools.CHECK_VERSION = URLTools.CHECK_VERSION.replace("version={0}", "version=3");
	}

	private static boolean chooseMenu(Activity a, String title) {
		// Builds the menu through the activity's own onCreateOptionsMenu, then selects the item
		// whose title matches; an unknown title fails the test.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return a.onOptionsItemSelected(menu.getItem(i));
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static String tqtxt2(Activity a) {
		return ((TextView) a.findViewById(R.id.tqtxt2)).getText().toString();
	}

	private static int weatherIcon(Activity a) {
		android.graphics.drawable.Drawable icon = ((ImageView) a.findViewById(R.id.tqimg)).getDrawable();
		// 0 when no drawable is set; otherwise the resource id the drawable was created from.
		return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
	}

	/** Serves the given weather text (null: none) from another stand-in and reloads with the button. */
	private int reloadedIcon(Activity main, String weather) throws Exception {
		URLTools.TQYB_URL = weatherServedAs(weather);
		// The wait ends only once the reload has reached one of the extra servers.
		int before = extraServerRequests();
		main.findViewById(R.id.jztqbtn).performClick();
		assertTrue(waitFor(() -> extraServerRequests() > before, 5000));
		settle();
		return weatherIcon(main);
	}

	private int extraServerRequests() {
		int n = 0;
		for (ServerStandIn s : extraServers) {
			n += s.requestLog().size();
		}
		return n;
	}

	/** A stand-in whose seed has one day of weather with the given text; returns its weather URL. */
	private String weatherServedAs(String weather) throws Exception {
		JsonObject seed;
		// Reads the base seed relative to the working directory.
		try (InputStream in = Files.newInputStream(Path.of("stubs", "host", "server", "seed.json"))) {
			seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
		}
		JsonObject day = new JsonObject();
		// A null weather leaves the property out.
		if (weather != null) {
			day.addProperty("weather", weather);
		}
		day.addProperty("temp", "10℃~5℃");
		day.addProperty("wind", "北风3级");
		JsonArray days = new JsonArray();
		days.add(day);
		// Replaces the whole days array, so this single day is the only one served.
		seed.getAsJsonObject("weather").add("days", days);
		Path file = Files.createTempFile("seed", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, new Gson().toJson(seed).getBytes(StandardCharsets.UTF_8));
		// Tracked in extraServers so restoreUrls stops it.
		ServerStandIn s = new ServerStandIn(0, file);
		s.start();
		extraServers.add(s);
		// Rebases the snapshot's weather URL, not the current one, which an earlier call may
		// already have repointed.
		return s.rebase(urls.get(URLTools.class.getField("TQYB_URL")).toString());
	}

	private static long millis(int year, int month, int day) {
		// Epoch millis of local midnight in the system time zone.
		return LocalDateTime.of(year, month, day, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gyjxjlog", 0);
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// null when no notification with that id is showing.
		return shadowOf(nm).getNotification(id);
	}

	private static void phone(String number, String imsi) {
		Application app = RuntimeEnvironment.getApplication();
		// Without the granted permission the app cannot read the number.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(number);
		shadowOf(tm).setSubscriberId(imsi);
	}

	/**
	 * Unchecked, so it escapes System.exit and the click handler and carries the exit status out.
	 */
	private static final class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	/**
	 * checkExit blocks exits; the two empty checkPermission overrides allow everything else,
	 * including putting the previous manager back.
	 */
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkExit(int status) {
			throw new ExitCalled(status);
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}
}
