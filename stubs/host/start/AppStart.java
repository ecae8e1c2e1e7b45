// Not part of the app: starts it as a user would, in Robolectric (the app's host here), against
// the server stand-in of stubs/host/server running on this machine, and prints each screen it
// reaches with its text. Run by the README's start command (mvn -Dtest=AppStart ...); it is no
// test of its own and the default test run leaves it out.
// video() shows the live camera video, begun behind the camera list's expiry check (which ends
// the list on today's date): the device record the list would save, pointed at the DVR stand-in
// of stubs/host/dvr, played by VideoActivity; it prints the screen's texts and the picture shown.
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.example.ltvsdk.MyAdapter;
import com.lanbetra.gyjxj.activitys.VideoActivity;
import com.lanbetra.gyjxj.activitys.WelcomeActivity;
import com.video.h264.EyeVideoView;
import com.video.h264.SqlHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import dvr.DvrStandIn;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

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

	/**
	 * The live video behind the expiry check. The video's transport reposts its parse message
	 * without delay, so the main looper runs by itself here (INSTRUMENTATION_TEST) and the screen
	 * is read on it.
	 */
	@Test
	@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
	public void video() throws Exception {
		// The record ddnsRequest.loadLocalList saves, but at the stand-in's host and port.
		String record = "HD_8000";
		String[] channels = ("南苏果（东）|工行岗（水榭华庭）|三垛菜场|市府岗|建行岗|东门岗|气象岗（西）|蝶园岗（西）|"
				+ "炮兵团|建行岗（东）|人民医院|北海岗（东）|蝶园岗（北）|北海岗（北）|苏州商业城岗|一小岗|"
				+ "岗17|岗18|岗19|岗20|岗21|岗22|岗23|岗24").split("\\|");
		int listitem = 0;
		DvrStandIn dvr = new DvrStandIn("user", "<device-password>", channels).start(0);
		System.out.println("== DVR stand-in at " + dvr.getHost() + ":" + dvr.getPort() + ", "
				+ channels.length + " channels");

		SqlHelper.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		devices.loadStoreAll();
		devices.removeAllDevice();
		EyeDeviceInfo info = devices.createDeviceInfo(record);
		info.setUser(dvr.getUser());
		info.setPassword(dvr.getPassword());
		info.setHost(dvr.getHost());
		info.setPort(dvr.getPort());
		info.setChanTotal((byte) channels.length);
		info.setDeviceInfo("4");
		info.setChannelName(dvr.getChannelNameList());
		devices.saveStore(record);
		MyAdapter.setAdapter(RuntimeEnvironment.getApplication());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
				.putExtra("listitem", listitem);
		ActivityController<VideoActivity> controller = onMain(
				() -> Robolectric.buildActivity(VideoActivity.class, intent).setup());
		EyeVideoView view = (EyeVideoView) controller.get().findViewById(com.lanbetra.gyjxj.R.id.vv);
		System.out.println("== screen: VideoActivity, listitem " + listitem + " ("
				+ MyAdapter.getNameList()[listitem] + ")");
		System.out.print(onMain(() -> Hosts.screenText(controller.get())));

		Bitmap picture = null;
		for (long end = System.currentTimeMillis() + 20000; picture == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			picture = onMain(() -> view.getBitmap() == null ? null : view.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
		}
		if (picture == null) {
			System.out.println("== no picture: " + onMain(() -> view.getTextString()));
		} else {
			int x = picture.getWidth() / 2;
			int y = (dvr.getColorBandTop() + dvr.getHeight()) / 2;
			System.out.println("== screen: VideoActivity, playing");
			System.out.print(onMain(() -> Hosts.screenText(controller.get())));
			System.out.println(String.format("== picture %dx%d, colour at (%d,%d) #%06x (the stand-in's "
					+ "channel %d colour #%06x), %d frames sent", picture.getWidth(), picture.getHeight(), x, y,
					picture.getPixel(x, y) & 0xffffff, listitem + 1, DvrStandIn.channelColor(listitem),
					dvr.getFramesSent()));
		}

		onMain(() -> controller.pause().stop().destroy());
		for (int i = 0; i < 100 && dvr.getOpenConnectionCount() > 0; i++) {
			Thread.sleep(20);
		}
		System.out.println("== screen closed: the stand-in has " + dvr.getOpenConnectionCount()
				+ " open connections");
		dvr.close();
		devices.removeAllDevice();
	}

	/** Runs on the main thread (which runs by itself in INSTRUMENTATION_TEST) and waits. */
	private static <T> T onMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Handler(Looper.getMainLooper()).post(task);
		return task.get(60, TimeUnit.SECONDS);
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
