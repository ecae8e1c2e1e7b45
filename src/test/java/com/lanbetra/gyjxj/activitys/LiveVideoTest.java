/*
 * Tests live video playback. Each test saves an EyeDeviceManager device record that points at a
 * local DvrStandIn (or at a port where nothing answers), then starts VideoActivity with a list
 * position. In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so the test
 * thread touches the activity and EyeVideoView only through onMain and poll, which post work to
 * that looper. A picture is judged by its size and by the colour DvrStandIn gives each channel,
 * sampled in the colour band. Setup clears stored devices and starts the DVR; teardown destroys a
 * live activity, closes the DVR, clears devices again and deletes what the tests wrote under
 * /sdcard.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import com.example.ltvsdk.MyAdapter;
import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.video.h264.EyeRemoteCommand;
import com.video.h264.EyeVideoView;
import com.video.h264.OWSP_StreamDataType;
import com.video.h264.OWSP_StreamType;
import com.video.h264.SqlHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import dvr.DvrStandIn;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Live camera video behind the expiry check: the device record that
 * ddnsRequest.loadLocalList saves, pointed at the DVR stand-in, played by VideoActivity. The
 * transport reposts its parse message without delay, so the main looper runs by itself here and
 * the screen is read on it.
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LiveVideoTest extends AppTestBase {
	// The record loadLocalList saves (ddnsRequest's local* fields), host and port aside.
	private static final String RECORD = "HD_8000";
	private static final String USER = "user";
	private static final String PASSWORD = "<device-password>";
	private static final String DEVICE_INFO = "4";
	/**
	 * Splitting on '|' gives 24 names. Their count becomes the record's channel total, and
	 * DvrStandIn is built with the same list.
	 */
	private static final String[] CHANNELS = ("南苏果（东）|工行岗（水榭华庭）|三垛菜场|市府岗|建行岗|东门岗|气象岗（西）|"
			+ "蝶园岗（西）|炮兵团|建行岗（东）|人民医院|北海岗（东）|蝶园岗（北）|北海岗（北）|苏州商业城岗|一小岗|"
			+ "岗17|岗18|岗19|岗20|岗21|岗22|岗23|岗24").split("\\|");

	/** 三垛菜场, the third row of the camera list: channel index 2, CH3. */
	private static final int LISTITEM = 2;

	private DvrStandIn dvr;
	/**
	 * Kept so that stop() can end the activity if a test did not.
	 */
	private ActivityController<VideoActivity> screen;
	private EyeVideoView view;
	/**
	 * Synchronized because the text watcher adds to it on the main thread while the test thread
	 * reads it.
	 */
	private final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	private File sdcard;
	/**
	 * Null means the test created /sdcard itself and must remove the whole folder afterwards.
	 */
	private List<File> sdcardBefore;

	@Before
	public void recorder() throws Exception {
		// What ddnsRequest's constructor does before its expiry check: the records' database is the app's.
		SqlHelper.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
		// Clears the shared device manager so a record from an earlier test does not carry over.
		EyeDeviceManager.getInstance().removeAllDevice();
		dvr = new DvrStandIn(USER, PASSWORD, CHANNELS).start(0);
	}

	@After
	public void stop() throws Exception {
		// Skipped when the test already destroyed the activity, as the first live-view test does.
		if (screen != null && !screen.get().isDestroyed()) {
			onMain(() -> screen.pause().stop().destroy());
		}
		if (dvr != null) {
			dvr.close();
		}
		EyeDeviceManager.getInstance().removeAllDevice();
		removeMadeOnSdcard();
	}

	@Test
	public void aSavedRecordKeepsItsDefaultChannel() {
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		// The first pass inserts the record and the second updates it. A fresh manager that
		// reloads the store must read back 5, then 6.
		for (byte chan = 5; chan <= 6; chan++) { // inserted, then updated
			devices.createDeviceInfo(RECORD).setChanDefault(chan);
			devices.saveStore(RECORD);
			EyeDeviceManager reloaded = new EyeDeviceManager();
			reloaded.loadStoreAll();
			assertEquals(chan, reloaded.getDeviceInfo(RECORD).getChanDefault());
		}
	}

	// ---- live view ----

	@Test
	public void listItemConnectsThenShowsThatChannelsPicturesAndTitleAndDestroyStopsTheSource() throws Exception {
		play(PASSWORD, dvr.getPort());
		assertTrue(poll(() -> showsChannel(LISTITEM), 15000));

		// The first non-empty note was the connecting message; the title came later. Channel index
		// 2 is labelled CH3, counting from 1.
		assertEquals("网络连接中...", shown.get(0));
		assertEquals(RECORD + "-CH3", onMain(() -> note()));
		assertEquals(Arrays.asList(LISTITEM), dvr.getStreamedChannels());
		assertEquals(1, dvr.getOpenConnectionCount());

		onMain(() -> screen.pause().stop().destroy());
		assertTrue(poll(() -> dvr.getOpenConnectionCount() == 0, 10000));
		// After destroy, the DVR sees its only connection close, and no reconnect was made.
		assertEquals(1, dvr.getConnectionCount());
	}

	@Test
	public void aPictureOfAnotherSizeThanTheStreamFormatSaysIsShown() throws Exception {
		// The stream format announces 352x288, but showsChannel still requires the decoded picture
		// to match the DVR's real width and height.
		dvr.setFormatSize(352, 288);
		playing();
	}

	@Test
	public void wrongPasswordEndsInItsMessage() throws Exception {
		play("wrong", dvr.getPort());
		assertTrue(poll(() -> "用户名或密码错误".equals(note()), 10000));
		// The failed login is counted once, and no frame is ever sent.
		assertEquals(1, dvr.getFailedLoginCount());
		assertEquals(0, dvr.getFramesSent());
		assertTrue(poll(() -> dvr.getOpenConnectionCount() == 0, 10000));
	}

	@Test
	public void noDeviceListeningEndsAfterTheRetriesInConnectionFailed() throws Exception {
		int port;
		// Binding port 0 gets a free port. Closing the socket leaves nothing listening there, so
		// every connection attempt fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		play(PASSWORD, port);
		assertTrue(poll(() -> "连接服务器失败".equals(note()), 20000));
		// The retry counter has run down to 0 by the time the failure message shows.
		assertEquals(0, onMain(() -> view.MaxConnRetry).intValue());
		assertEquals("网络连接中...", shown.get(0));
	}

	// ---- the view's further calls ----

	@Test
	public void channelSwitchGoesOnTheSameConnectionAndPicturesAndTitleFollow() throws Exception {
		playing();
		onMain(() -> {
			// Channel index 5 is labelled CH6. The switch travels on the existing connection, so
			// the DVR still counts one connection and streams 2, then 5.
			view.requestChanSwitch((byte) 5, false, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA);
			return null;
		});
		assertTrue(poll(() -> showsChannel(5), 15000));
		assertEquals(RECORD + "-CH6", onMain(() -> note()));
		assertEquals(Arrays.asList(5), dvr.getChannelSwitches());
		assertEquals(Arrays.asList(LISTITEM, 5), dvr.getStreamedChannels());
		assertEquals(1, dvr.getConnectionCount());
	}

	@Test
	public void ptzSendsTheDirectionShowsItsWordAndStopGoesOnce() throws Exception {
		playing();
		onMain(() -> {
			view.remoteControlStart(EyeRemoteCommand.DirectLeft);
			return null;
		});
		assertTrue(poll(() -> "向左".equals(note()), 10000));
		assertTrue(poll(() -> dvr.getPtzCommands().size() == 1, 10000));

		onMain(() -> {
			// Two stops in a row must send just one Stop command to the DVR.
			view.remoteControlStop();
			view.remoteControlStop();
			return null;
		});
		// After the stop, the note goes back to the channel title.
		assertTrue(poll(() -> (RECORD + "-CH3").equals(note()), 10000));
		// A later command marks the end of what the stops sent.
		onMain(() -> {
			view.remoteControlStart(EyeRemoteCommand.ZoomIn);
			return null;
		});
		assertTrue(poll(() -> dvr.getPtzCommands().size() >= 3, 10000));
		// Had the second stop also been sent, a second Stop would sit before ZoomIn in this list.
		assertEquals(Arrays.asList(EyeRemoteCommand.DirectLeft, EyeRemoteCommand.Stop, EyeRemoteCommand.ZoomIn),
				dvr.getPtzCommands());
		assertTrue(poll(() -> "放大".equals(note()), 10000));
	}

	@Test
	public void snapshotWritesTheCurrentPictureUnderImageSave() throws Exception {
		useSdcard();
		playing();
		// saveImage must report success and set its note on the same main-thread step.
		assertTrue(onMain(() -> view.saveImage()));
		assertEquals("图片保存成功!", onMain(() -> note()));

		List<File> saved = madeIn("ImageSave/" + RECORD);
		assertEquals(1, saved.size());
		// The name is the channel label followed by a four-digit group and five two-digit groups.
		assertTrue(saved.get(0).getName(), saved.get(0).getName().matches("CH3-\\d{4}(-\\d\\d){5}\\.jpg"));
		BufferedImage picture = ImageIO.read(saved.get(0));
		assertEquals(dvr.getWidth(), picture.getWidth());
		assertEquals(dvr.getHeight(), picture.getHeight());
		// The saved JPEG keeps the stream's size and the channel's colour in the band row.
		assertColor(DvrStandIn.channelColor(LISTITEM), picture.getRGB(picture.getWidth() / 2, bandRow()));
	}

	@Test
	public void recordingWritesAnMp4UnderVideoSaveThatAReaderOpens() throws Exception {
		useSdcard();
		playing();
		onMain(() -> {
			view.saveVideoBegin();
			return null;
		});
		assertEquals(RECORD + "-CH3-Recording", onMain(() -> note()));
		long from = dvr.getFramesSent();
		// Waits for at least 10 more frames after recording starts, so the file has content.
		assertTrue(poll(() -> dvr.getFramesSent() >= from + 10, 10000));
		onMain(() -> {
			view.saveVideoEnd();
			return null;
		});
		assertEquals("录像完成", onMain(() -> note()));

		List<File> saved = madeIn("VideoSave/" + RECORD);
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).getName(), saved.get(0).getName().matches("CH3-\\d{4}(-\\d\\d){5}\\.mp4"));
		try (FileChannelWrapper file = NIOUtils.readableChannel(saved.get(0))) {
			DemuxerTrack track = MP4Demuxer.createMP4Demuxer(file).getVideoTrack();
			// The MP4 must demux with at least one frame, and its first frame must be a key frame.
			assertTrue(track.getMeta().getTotalFrames() > 0);
			Packet first = track.nextFrame();
			assertNotNull(first);
			assertTrue(first.isKeyFrame());
		}
	}

	@Test
	public void recordingStartedBeforeTheFirstPictureOpensItsFile() throws Exception {
		useSdcard();
		// Nothing calls accept on this loopback socket, so the view connects but never receives a
		// picture. Recording that starts in this state must still create one file.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			play(PASSWORD, silent.getLocalPort());
			assertTrue(onMain(() -> {
				view.saveVideoBegin();
				return view.isSavingVideo();
			}));
			assertEquals(1, madeIn("VideoSave/" + RECORD).size());
		}
	}

	// ---- helpers ----

	/** Saves the record as loadLocalList does, at the given port, and starts the video screen. */
	private void play(String password, int port) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		// Existing records are loaded and then removed, so the record created next is the only one
		// in memory when it is saved.
		devices.loadStoreAll();
		devices.removeAllDevice();
		EyeDeviceInfo info = devices.createDeviceInfo(RECORD);
		info.setUser(USER);
		info.setPassword(password);
		info.setHost(dvr.getHost());
		info.setPort(port);
		info.setChanTotal((byte) CHANNELS.length);
		info.setDeviceInfo(DEVICE_INFO);
		info.setChannelName(dvr.getChannelNameList());
		devices.saveStore(RECORD);
		MyAdapter.setAdapter(app);

		// "listitem" selects the channel by its list position, here index 2.
		Intent intent = new Intent(app, VideoActivity.class).putExtra("listitem", LISTITEM);
		// Built in one step of the main thread, so the watcher sees every text the view shows.
		onMain(() -> {
			screen = Robolectric.buildActivity(VideoActivity.class, intent).create();
			view = (EyeVideoView) screen.get().findViewById(R.id.vv);
			view.mNoteTextView.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Empty texts are skipped, so clearing the note does not add an entry.
					if (s.length() > 0) {
						shown.add(s.toString());
					}
				}
			});
			// The rest of the lifecycle runs in the same main-thread task after the watcher is
			// attached, so the first note the view sets is recorded.
			return screen.start().postCreate(null).resume().visible();
		});
	}

	/** The video screen playing its channel. */
	private void playing() throws Exception {
		play(PASSWORD, dvr.getPort());
		assertTrue(poll(() -> showsChannel(LISTITEM), 15000));
	}

	private String note() {
		return view.getTextString();
	}

	private int bandRow() {
		// Halfway between the colour band's top and the picture's bottom, so the sample falls
		// inside the band. For example, a top of 200 and a height of 288 give row 244.
		return (dvr.getColorBandTop() + dvr.getHeight()) / 2;
	}

	/** Whether the view shows a decoded picture of that channel (read on the main thread). */
	private boolean showsChannel(int channel) {
		Bitmap picture = view.getBitmap();
		// False before the first picture is decoded, and false while its size differs from the
		// stream's.
		if (picture == null || picture.getWidth() != dvr.getWidth() || picture.getHeight() != dvr.getHeight()) {
			return false;
		}
		return near(DvrStandIn.channelColor(channel), picture.getPixel(picture.getWidth() / 2, bandRow()));
	}

	private static boolean near(int rgb, int pixel) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. Each byte
		// may differ by up to 24: 0x3366CC and 0x3A60D0 differ by 7, 6 and 4, so they count as
		// near.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((rgb >> shift) & 0xff) - ((pixel >> shift) & 0xff)) > 24) {
				return false;
			}
		}
		return true;
	}

	private static void assertColor(int rgb, int pixel) {
		// The pixel is masked to six hex digits so that alpha does not show in the failure
		// message.
		assertTrue(String.format("%06x near %06x", pixel & 0xffffff, rgb), near(rgb, pixel));
	}

	/** Runs on the main thread and waits for its result. */
	private static <T> T onMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		// A FutureTask posted to the main looper. Called on the main thread itself, get would wait
		// on a task queued behind it until the 60 s timeout.
		new Handler(Looper.getMainLooper()).post(task);
		// An exception thrown by the call comes back wrapped in an ExecutionException, and a
		// timeout throws TimeoutException.
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Checks the condition on the main thread until it holds or ms pass. */
	private static boolean poll(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked at least once, each time on the main thread, with 10 ms between
		// checks. The result is false only after the deadline has passed.
		while (!onMain(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * The device's storage at /sdcard, mounted. Where this machine has none, the folder is made
	 * here and removed afterwards; otherwise only what the test adds is removed.
	 */
	private void useSdcard() {
		// External storage reports as mounted, and the files already under the app's folders are
		// listed so that only new ones are counted and removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = new File("/sdcard");
		if (sdcard.isDirectory()) {
			sdcardBefore = list(sdcard, new ArrayList<File>());
		} else {
			assertTrue("cannot make /sdcard", sdcard.mkdir());
			sdcardBefore = null;
		}
	}

	/** The files the test made in a folder under /sdcard. */
	private List<File> madeIn(String dir) {
		List<File> made = new ArrayList<File>();
		File[] files = new File(sdcard, dir).listFiles();
		// listFiles gives null for a folder that does not exist, which is treated as no files.
		for (File f : files == null ? new File[0] : files) {
			if (sdcardBefore == null || !sdcardBefore.contains(f)) {
				made.add(f);
			}
		}
		return made;
	}

	private void removeMadeOnSdcard() {
		if (sdcard == null) {
			return;
		}
		List<File> now = list(sdcard, new ArrayList<File>());
		// The list puts parents first, so reversing it deletes files before their folders. A
		// folder that still holds older files is left in place.
		Collections.reverse(now);
		for (File f : now) {
			if (sdcardBefore == null || !sdcardBefore.contains(f)) {
				f.delete();
			}
		}
		if (sdcardBefore == null) {
			// Removes /sdcard only when this test created it.
			sdcard.delete();
		}
	}

	/** The folders the app writes to under root and all below them, parents first. */
	private static List<File> list(File root, List<File> out) {
		// Only these three folders are walked, so anything else under /sdcard is never listed or
		// deleted.
		for (String dir : new String[] { "ImageSave", "VideoSave", "VideoInfo" }) {
			walk(new File(root, dir), out);
		}
		return out;
	}

	private static void walk(File f, List<File> out) {
		if (!f.exists()) {
			return;
		}
		out.add(f);
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				walk(c, out);
			}
		}
	}
}
