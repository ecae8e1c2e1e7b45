package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.tools.URLTools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, work news and road safety, with their detail, picture and video screens. */
public class InfoScreensTest extends AppTestBase {

	// ---- notices (GonggaoActivity) ----

	@Test
	public void noticesShowTheFirstPageOfAllTypesAndARowOpensItsDetail() {
		// Requests logged before this point are ignored by requested(), so only this screen's
		// loads can satisfy the checks below.
		int mark = server.requestLog().size();
		GonggaoActivity list = (GonggaoActivity) fromMain(R.id.ggbtn);
		// The list counts its footer as a row, so a count above 1 means at least one item arrived.
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		assertTrue(requested(mark, "getInfoList&contentType=1,2,3,4,5&page=1"));

		View row = rows(list.getListView(), 150).get(0); // the footer stays out of view
		assertEquals("清明节期间交通出行提示", text(row, R.id.ggtitle));
		assertEquals("信息公告", text(row, R.id.gglx));
		assertEquals("2025-03-28 16:30:00", text(row, R.id.ggdate));
		// icon() compares the resource id the image's drawable was created from, as recorded by
		// Robolectric's shadow.
		assertEquals(R.drawable.xxgg, icon(row, R.id.ggimg));

		click(list.getListView(), 0);
		// assertOpenedOnly only peeks, so the started intent stays queued and is not shown here.
		assertOpenedOnly(list, InfoActivity.class, "10");
	}

	@Test
	public void noticesLoadTheNextPageAtTheFooterUntilTheLastPage() {
		int mark = server.requestLog().size();
		GonggaoActivity list = (GonggaoActivity) fromMain(R.id.ggbtn);
		ListView lv = list.getListView();
		// 5 + 1 is page 1's five items plus the footer row.
		assertTrue(waitFor(() -> lv.getCount() == 5 + 1, 5000));
		// A 2000-pixel-tall layout brings the footer into view, which starts the page 2 request
		// awaited next.
		rows(lv, 2000);
		// The request log is the failure message, so a missing page 2 shows what was asked for
		// instead.
		assertTrue(server.requestLog().toString(), waitFor(() -> lv.getCount() == 10 + 1, 5000));
		assertTrue(requested(mark, "contentType=1,2,3,4,5&page=2"));
		rows(lv, 4000);
		// Page 3 adds the last four items, 14 in all, plus the footer.
		assertTrue(waitFor(() -> lv.getCount() == 14 + 1, 5000));
		assertEquals("降雪天气交通管制信息", text(rows(lv, 4000).get(7), R.id.ggtitle));

		// Page 3 is the last: its items say hasNextPage false, so the footer asks for no page 4.
		rows(lv, 6000);
		// A condition that never holds just runs the looper for 300 ms, giving a page 4 request
		// time to show up if one were made.
		waitFor(() -> false, 300);
		assertFalse(requested(mark, "contentType=1,2,3,4,5&page=4"));
		assertEquals(14 + 1, lv.getCount());
	}

	@Test
	public void aNoticePageThatFailedIsAskedForAgain() throws Exception {
		// try-with-resources closes the socket even when an assertion fails; each accept waits at
		// most 5 s, as set in silent().
		try (ServerSocket silent = silent()) {
			// Only the list address moves to the socket; the other addresses keep pointing where
			// they did.
			URLTools.GONGGAOLIST_URL = at(silent, URLTools.GONGGAOLIST_URL);
			ListView lv = ((GonggaoActivity) fromMain(R.id.ggbtn)).getListView();
			// item(3, true) is one row that asks for more, so the list holds that row and the
			// footer, a count of 2.
			answer(silent.accept(), item(3, true));
			assertTrue(waitFor(() -> lv.getCount() == 2, 5000));
			rows(lv, 2000);
			answer(silent.accept(), new byte[0]); // page 2 fails: no rows
			// The failed load is seen through its toast rather than through rows.
			assertTrue(waitFor(() -> toast() != null, 5000));
			rows(lv, 2000);
			// Showing the footer again must ask for page 2 once more rather than page 3; the
			// request line returned by answer() proves it.
			assertTrue(answer(silent.accept(), new byte[0]).contains("page=2"));
		}
	}

	@Test
	public void noticeTabsEachReloadTheirOwnTypeWithItsIconAndLabel() {
		GonggaoActivity list = (GonggaoActivity) fromMain(R.id.ggbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		int[] tabs = { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5 };
		// Tab order is not type order: the first tab asks for type 2 and the second for type 1.
		String[] types = { "2", "1", "3", "4", "5" };
		int[] icons = { R.drawable.jkqy, R.drawable.xjxhd, R.drawable.xxgg, R.drawable.zzjg, R.drawable.eltq };
		String[] labels = { "监控启用", "新建信号灯", "信息公告", "组织调整", "恶劣天气信息" };
		for (int i = 0; i < tabs.length; i++) {
			// A fresh mark for each tab, so each check sees only that tab's load.
			int mark = server.requestLog().size();
			loadAfter(list.findViewById(tabs[i]));
			assertTrue(requested(mark, "contentType=" + types[i] + "&page=1"));
			// At 300 pixels only the top rows are laid out; each of them must carry this tab's
			// label and icon.
			List<View> rows = rows(list.getListView(), 300);
			assertTrue(labels[i], rows.size() >= 2);
			for (View row : rows) {
				assertEquals(labels[i], text(row, R.id.gglx));
				assertEquals(labels[i], icons[i], icon(row, R.id.ggimg));
			}
		}
	}

	@Test
	public void theMenuKeyAndTheTypeIconOpenThePopupWhoseButtonsReloadOneType() {
		GonggaoActivity list = (GonggaoActivity) fromMain(R.id.ggbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		// After dismissing, tapping the type icon must show this same popup object again.
		PopupWindow pw = menu(list);
		pw.dismiss();
		list.findViewById(R.id.showtype).performClick();
		assertTrue(pw.isShowing());

		int[] buttons = { R.id.jkqybtn, R.id.xhdbtn, R.id.xxggbtn, R.id.zztz, R.id.eltqbtn };
		String[] types = { "2", "1", "3", "4", "5" };
		String[] labels = { "监控启用", "新建信号灯", "信息公告", "组织调整", "恶劣天气信息" };
		for (int i = 0; i < buttons.length; i++) {
			int mark = server.requestLog().size();
			// The buttons are found in the popup's content view, not in the activity's views.
			loadAfter(pw.getContentView().findViewById(buttons[i]));
			assertTrue(requested(mark, "contentType=" + types[i] + "&page=1"));
			assertEquals(labels[i], text(rows(list.getListView(), 150).get(0), R.id.gglx));
		}
	}

	@Test
	public void aNoticeTabTappedWhileTheNextPageLoadsShowsOnlyItsType() throws Exception {
		// Tab txt1 is type 2, while the late page 2 answer carries a type 3 row; rows labelled
		// only as type 2 show that the late page was not added.
		List<View> rows = rows(tabWhilePageTwoWaits(R.id.ggbtn, R.id.txt1, 3), 600);
		assertFalse(rows.isEmpty());
		for (View row : rows) {
			assertEquals("监控启用", text(row, R.id.gglx));
		}
	}

	// ---- notice detail (InfoActivity) and its pictures (InfoImgActivity) ----

	@Test
	public void noticeDetailShowsItsTextAndThreePicturesThatOpenFullSize() {
		GonggaoActivity list = (GonggaoActivity) fromMain(R.id.ggbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		// Tab txt3 loads type 3 only; in that list row 3 is item 7, as the contentId check below
		// shows.
		loadAfter(list.findViewById(R.id.txt3));
		click(list.getListView(), 3);
		// Marked after the click, so requested() sees what the detail screen asks for, including
		// its picture downloads.
		int mark = server.requestLog().size();
		Activity info = assertOpened(list, InfoActivity.class, "7");
		assertTrue(waitFor(() -> text(info).contains("驾驶人体检信息网上申报说明"), 5000));
		assertTrue(text(info).contains("2025-02-18 11:20:00"));
		assertTrue(text(info).contains("    驾驶人可在指定医疗机构体检后"));

		int[] imgs = { R.id.img1, R.id.img2, R.id.img3 };
		// Pictures arrive in the background; a slot counts as shown once it is visible and holds a
		// bitmap.
		assertTrue(waitFor(() -> shown(info, imgs[0]) && shown(info, imgs[1]) && shown(info, imgs[2]), 5000));
		String[] names = { "7_1.jpg", "7_2.jpg", "7_3.png" };
		for (int i = 0; i < 3; i++) {
			assertTrue(names[i], requested(mark, "/upload/notice/" + names[i]));
			// Each downloaded picture is saved in the cache folder under its file name, and
			// getCreatedFromPath shows the bitmap was decoded from that file.
			assertTrue(names[i], cached(names[i]).exists());
			assertEquals(cached(names[i]).getPath(), shadowOf(bitmap(info.findViewById(imgs[i]))).getCreatedFromPath());
		}

		info.findViewById(R.id.img2).performClick();
		Activity img = next(info);
		assertTrue(img instanceof InfoImgActivity);
		// The full-size screen receives the cached file path in the imgpath extra, not the
		// download URL.
		assertEquals(cached("7_2.jpg").getPath(), img.getIntent().getStringExtra("imgpath"));
		assertEquals(cached("7_2.jpg").getPath(), shadowOf(bitmap(img.findViewById(R.id.imageView))).getCreatedFromPath());
		assertNull(toast());
	}

	@Test
	public void aLargeNoticePictureIsDecodedSampledDownToItsSlot() throws Exception {
		File big = cached("1_1.jpg");
		big.getParentFile().mkdirs();
		// ImageIO writes PNG data under the .jpg name, placed in the cache before the screen
		// opens.
		ImageIO.write(new BufferedImage(2000, 1200, BufferedImage.TYPE_INT_RGB), "png", big);
		Activity info = start(InfoActivity.class, new Intent().putExtra("contentId", "1"));
		assertTrue(waitFor(() -> shown(info, R.id.img1), 5000));
		// 2000 by 1200 comes out as 500 by 300, a quarter on each side, which keeps the 5:3 ratio,
		// consistent with a sample size of 4.
		assertEquals(500, bitmap(info.findViewById(R.id.img1)).getWidth());
		assertEquals(300, bitmap(info.findViewById(R.id.img1)).getHeight());
	}

	// ---- work news (GzdtActivity) ----

	@Test
	public void workNewsShowType6WithThumbnailsPageOnAndOpenTheDetail() {
		int mark = server.requestLog().size();
		GzdtActivity list = (GzdtActivity) fromMain(R.id.jiazbtn);
		ListView lv = list.getListView();
		assertTrue(waitFor(() -> lv.getCount() == 5 + 1, 5000));
		assertTrue(requested(mark, "getInfoList&contentType=6&page=1"));
		// Items 19 and 17 (rows 1 and 3) have a picture; 20 (row 0) has none.
		assertTrue(waitFor(() -> shown(rows(lv, 300).get(1), R.id.gzdtimg), 5000));
		// 2000 pixels lays out every row and the footer; the footer in view starts the page 2 load
		// awaited below.
		List<View> rows = rows(lv, 2000);
		assertEquals("清明假期交通保障工作部署", text(rows.get(0), R.id.gzdttitle));
		assertEquals("2025-03-30 11:00:00", text(rows.get(0), R.id.gzdtdate));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.gzdtimg).getVisibility());
		assertTrue(requested(mark, "/upload/gzdt/19_1.jpg"));

		// The footer was in view: page 2 brings the sixth and last item.
		assertTrue(waitFor(() -> lv.getCount() == 6 + 1, 5000));
		assertTrue(requested(mark, "contentType=6&page=2"));
		// get(5) is the sixth item row, the one page 2 brought.
		assertEquals("大队开展春运交通安全集中整治", text(rows(lv, 3000).get(5), R.id.gzdttitle));
		// Page 2's item ends the list, so no page 3 request may appear within the 300 ms the
		// looper runs.
		waitFor(() -> false, 300);
		assertFalse(requested(mark, "contentType=6&page=3"));

		// Position 1 is item 19, per the row order above.
		click(lv, 1);
		assertOpenedOnly(list, InfoActivity.class, "19");
	}

	@Test
	public void aLargeCachedWorkNewsPictureIsDecodedSampledDown() throws Exception {
		// Work-news thumbnails are cached in an images subfolder, unlike the detail screens'
		// pictures.
		File big = new File(cached("images"), "19_1.jpg");
		big.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(2000, 1200, BufferedImage.TYPE_INT_RGB), "png", big);
		ListView lv = ((GzdtActivity) fromMain(R.id.jiazbtn)).getListView();
		// Row 1 is item 19; its cached 2000-pixel-wide picture must show 500 wide.
		assertTrue(waitFor(() -> lv.getCount() > 2 && shown(rows(lv, 300).get(1), R.id.gzdtimg), 5000));
		assertEquals(500, bitmap(rows(lv, 300).get(1), R.id.gzdtimg).getWidth());
	}

	// ---- road safety (TrafficSafeActivity) ----

	@Test
	public void roadSafetyShowsTypes7To9WithThumbnailsAndOpensTextOrVideo() {
		int mark = server.requestLog().size();
		TrafficSafeActivity list = (TrafficSafeActivity) fromMain(R.id.zcfgbtn);
		ListView lv = list.getListView();
		assertTrue(waitFor(() -> lv.getCount() == 5 + 1, 5000));
		assertTrue(requested(mark, "getInfoList&contentType=7,8,9&page=1"));
		// Rows: 26 (no attachment), 24 (picture), 22 (none), 23 (video), 25 (picture).
		assertTrue(waitFor(() -> shown(rows(lv, 1000).get(1), R.id.jtaqimg), 5000));
		List<View> rows = rows(lv, 1000);
		assertEquals("饮酒驾驶与醉酒驾驶的法律责任", text(rows.get(0), R.id.jtaqtitle));
		assertEquals("法律宣传", text(rows.get(0), R.id.jtaqlx));
		assertEquals("2025-03-15 09:30:00", text(rows.get(0), R.id.jtaqdate));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.jtaqimg).getVisibility());
		assertEquals("警示教育", text(rows.get(1), R.id.jtaqlx));
		assertTrue(requested(mark, "/upload/aqxc/24_1.jpg"));
		// Row 3 is item 23, a video, whose image comes from a built-in resource rather than a
		// download.
		assertEquals(R.drawable.aaa, shadowOf(bitmap(rows.get(3), R.id.jtaqimg)).getCreatedFromResId());

		// The footer was in view: page 2 brings the last item, 21.
		assertTrue(waitFor(() -> lv.getCount() == 6 + 1, 5000));
		assertTrue(requested(mark, "contentType=7,8,9&page=2"));

		// Item 23 opens the video screen, while 24 (with a picture) and 26 (without) both open the
		// text detail.
		click(lv, 3);
		assertOpenedOnly(list, AqxcVideoActivity.class, "23");
		click(lv, 1);
		assertOpenedOnly(list, TrafficSafeInfoActivity.class, "24");
		click(lv, 0);
		assertOpenedOnly(list, TrafficSafeInfoActivity.class, "26");
	}

	@Test
	public void roadSafetyTabsAndMenuButtonsLoadOneTypeEach() {
		TrafficSafeActivity list = (TrafficSafeActivity) fromMain(R.id.zcfgbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		int[] tabs = { R.id.txt6, R.id.txt7, R.id.txt8, R.id.txt9 };
		String[] labels = { "常识宣传", "警示教育", "法律宣传", "业务流程" };
		for (int i = 0; i < tabs.length; i++) {
			int mark = server.requestLog().size();
			loadAfter(list.findViewById(tabs[i]));
			// Tab i asks for contentType 7 + i: 7 for txt6 up to 10 for txt9.
			assertTrue(requested(mark, "contentType=" + (7 + i) + "&page=1"));
			assertTypes(list.getListView(), labels[i]);
		}

		int[] buttons = { R.id.btn_csxc, R.id.btn_jsjy, R.id.btn_flxc, R.id.btn_ywlc };
		for (int i = 0; i < buttons.length; i++) {
			// The popup is opened anew before each button, since pressing a button closes it, as
			// asserted below.
			PopupWindow pw = menu(list);
			int mark = server.requestLog().size();
			loadAfter(pw.getContentView().findViewById(buttons[i]));
			assertFalse("a button closes the popup", pw.isShowing());
			assertTrue(requested(mark, "contentType=" + (7 + i) + "&page=1"));
			assertTypes(list.getListView(), labels[i]);
		}
	}

	@Test
	public void aTypeWithNoItemsClearsThePreviousTypesRows() throws Exception {
		// A stand-in holding road-safety items of types 7 and 8 only.
		ServerStandIn only78 = standInWith("\"type\": 9,", "\"type\": 99,");
		try {
			URLTools.GONGGAOLIST_URL = only78.rebase(URLTools.GONGGAOLIST_URL);
			TrafficSafeActivity list = (TrafficSafeActivity) fromMain(R.id.zcfgbtn);
			assertTrue(waitFor(() -> list.getListView().getCount() == 4 + 1, 5000));
			loadAfter(list.findViewById(R.id.txt8)); // 法律宣传, type 9
			assertEquals("没有查询到数据", toast());
			assertEquals("only the footer is left", 1, list.getListView().getCount());
		} finally {
			only78.stop();
		}
	}

	@Test
	public void aRoadSafetyLoadStoppedWithBackShowsNothingLate() throws Exception {
		// 1 is the footer alone: the type 7 row answered after Back was not added.
		assertEquals(1, stoppedWithBack(R.id.zcfgbtn, 7).getCount());
	}

	@Test
	public void aRoadSafetyTabTappedWhileTheNextPageLoadsShowsOnlyItsType() throws Exception {
		// txt6 is type 7 and page 2 answers with a type 9 row, so only the type 7 label may
		// appear.
		assertTypes(tabWhilePageTwoWaits(R.id.zcfgbtn, R.id.txt6, 9), "常识宣传");
	}

	@Test
	public void aLargeRowPictureIsDecodedSampledDown() throws Exception {
		// The 1000 by 600 picture is held in memory and served by a socket standing in for the
		// attachment address.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", png);
		try (ServerSocket pictures = silent()) {
			URLTools.ATTACHMENT_URL = at(pictures, URLTools.ATTACHMENT_URL);
			ListView lv = ((TrafficSafeActivity) fromMain(R.id.zcfgbtn)).getListView();
			answer(pictures.accept(), png.toByteArray()); // item 24's, row 1
			assertTrue(waitFor(() -> shown(rows(lv, 1000).get(1), R.id.jtaqimg), 5000));
			Bitmap b = bitmap(rows(lv, 1000).get(1), R.id.jtaqimg);
			// 1000 by 600 shows as 500 by 300, half on each side.
			assertEquals(500, b.getWidth());
			assertEquals(300, b.getHeight());
		}
	}

	// ---- safety detail (TrafficSafeInfoActivity) ----

	@Test
	public void safetyDetailShowsTextAScaledPictureThatOpensFullSizeAndAVideoTile() {
		TrafficSafeActivity list = (TrafficSafeActivity) fromMain(R.id.zcfgbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		// Position 4 is item 25, which has one picture and one video attachment, hence two tiles.
		click(list.getListView(), 4);
		Activity info = assertOpened(list, TrafficSafeInfoActivity.class, "25");
		assertTrue(waitFor(() -> text(info).contains("道路交通安全法解读：礼让行人"), 5000));
		assertTrue(text(info).contains("2025-01-25 09:30:00"));
		assertTrue(text(info).contains("    机动车行经人行横道时"));

		ViewGroup tiles = info.findViewById(R.id.ll_img);
		assertEquals(2, tiles.getChildCount());
		ImageView picture = tiles.getChildAt(0).findViewById(R.id.iv_img1);
		assertTrue(waitFor(() -> shown(picture), 5000));
		int screenWidth = info.getWindowManager().getDefaultDisplay().getWidth();
		// The picture is screen width less 30 wide and keeps a 160:120 ratio; a 320-pixel screen
		// would give 290 by (int)(290 / 160f * 120) = 217.
		assertEquals(screenWidth - 30, bitmap(picture).getWidth());
		assertEquals((int) ((screenWidth - 30) / 160f * 120), bitmap(picture).getHeight());
		ImageView video = tiles.getChildAt(1).findViewById(R.id.iv_img1);
		assertEquals(View.VISIBLE, video.getVisibility());
		// The video tile shows a fixed resource as its background instead of a downloaded picture.
		assertEquals(R.drawable.video, shadowOf(video.getBackground()).getCreatedFromResId());

		video.performClick();
		assertNull("the video tile opens nothing", shadowOf(info).getNextStartedActivity());
		picture.performClick();
		Activity img = next(info);
		assertTrue(img instanceof InfoImgActivity);
		assertEquals(cached("25_1.jpg").getPath(), img.getIntent().getStringExtra("imgpath"));
		assertEquals(cached("25_1.jpg").getPath(), shadowOf(bitmap(img.findViewById(R.id.imageView))).getCreatedFromPath());
	}

	@Test
	public void aSafetyPicturePathWithSpacesShowsAndOpens() throws Exception {
		// Spaces around the stored path must not reach the cache name: the opened path is the
		// plain 25_1.jpg one.
		ServerStandIn spaced = standInWith("\"upload/aqxc/25_1.jpg\"", "\" upload/aqxc/25_1.jpg \"");
		try {
			URLTools.GONGGAOInfo_URL = spaced.rebase(URLTools.GONGGAOInfo_URL);
			Activity info = start(TrafficSafeInfoActivity.class, new Intent().putExtra("contentId", "25"));
			ViewGroup tiles = info.findViewById(R.id.ll_img);
			assertTrue(waitFor(() -> tiles.getChildCount() > 0 && shown(tiles.getChildAt(0), R.id.iv_img1), 5000));
			tiles.getChildAt(0).findViewById(R.id.iv_img1).performClick();
			assertEquals(cached("25_1.jpg").getPath(), shadowOf(info).getNextStartedActivity().getStringExtra("imgpath"));
		} finally {
			spaced.stop();
		}
	}

	// ---- safety video (AqxcVideoActivity) ----

	@Test
	public void safetyVideoPlaysTheFirstAttachmentAndPausesStopsAndRestarts() {
		// The address the player must be given for item 23's first attachment.
		String url = URLTools.ATTACHMENT_URL + "upload/video/jsjy_23.mp4";
		// Registers the media with Robolectric's player shadow as a 2000 ms clip with no
		// preparation delay, so the screen can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		TrafficSafeActivity list = (TrafficSafeActivity) fromMain(R.id.zcfgbtn);
		assertTrue(waitFor(() -> list.getListView().getCount() > 1, 5000));
		click(list.getListView(), 3);
		Activity video = assertOpened(list, AqxcVideoActivity.class, "23");
		assertTrue(waitFor(() -> text(video).contains("酒驾事故警示片"), 5000));
		assertTrue(text(video).contains("2025-02-14 09:00:00"));
		assertTrue(text(video).contains("一起酒后驾驶引发的交通事故"));

		// The screen's private mediaPlayer field is read by reflection to follow the player's
		// state.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "mediaPlayer"));
		assertTrue(waitFor(() -> player.getState() == State.STARTED, 3000));
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		View play = video.findViewById(R.id.playbutton);
		View stop = video.findViewById(R.id.stopbutton);
		// While playing, the play button shows the pause icon.
		assertEquals(R.drawable.pause, icon(play));

		play.performClick();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(R.drawable.play, icon(play));
		play.performClick();
		assertEquals(State.STARTED, player.getState());
		assertEquals(R.drawable.pause, icon(play));
		stop.performClick();
		assertEquals(State.STOPPED, player.getState());
		assertEquals(R.drawable.play, icon(play));
		// Starting after a stop needs a new prepare, so the started state is waited for rather
		// than read at once.
		play.performClick();
		assertTrue(waitFor(() -> player.getState() == State.STARTED, 3000));
		assertEquals(R.drawable.pause, icon(play));
	}

	// ---- failed loads ----

	/** A load stopped with Back shows nothing of its late answer. */
	@Test
	public void aLoadStoppedWithBackShowsNothingLate() throws Exception {
		// 1 is the footer alone: the type 3 row answered after Back never shows.
		assertEquals(1, stoppedWithBack(R.id.ggbtn, 3).getCount());
	}

	/**
	 * Opens the list from the main screen against a socket that waits, presses Back on the progress
	 * dialog, then answers with a row of the type; returns the list.
	 */
	private static ListView stoppedWithBack(int button, int type) throws Exception {
		try (ServerSocket silent = silent()) {
			URLTools.GONGGAOLIST_URL = at(silent, URLTools.GONGGAOLIST_URL);
			ListActivity screen = (ListActivity) fromMain(button);
			// The accepted connection stays unanswered, so the load is still waiting when Back is
			// pressed.
			Socket held = silent.accept();
			// The screen's worker thread is taken before answering, so it can be joined
			// afterwards.
			Thread worker = ReflectionHelpers.getField(screen, "thread");
			Dialog progress = ShadowDialog.getLatestDialog();
			// Back goes to the progress dialog, which must close.
			progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(progress.isShowing());
			answer(held, item(type, false));
			// join returns when the worker ends or after 5 s; the short looper run then lets any
			// posted result show.
			worker.join(5000);
			waitFor(() -> false, 100);
			// The late answer must not produce a toast.
			assertNull(toast());
			return screen.getListView();
		}
	}

	/**
	 * Shows a list whose one row of the type asks for more, lets page 2 wait, taps the tab (whose
	 * load the stand-in answers) and then answers page 2 with another row of the type.
	 */
	private static ListView tabWhilePageTwoWaits(int button, int tab, int type) throws Exception {
		try (ServerSocket silent = silent()) {
			String url = URLTools.GONGGAOLIST_URL;
			URLTools.GONGGAOLIST_URL = at(silent, url);
			ListActivity list = (ListActivity) fromMain(button);
			// Page 1 is one row of the type that asks for more.
			answer(silent.accept(), item(type, true));
			ListView lv = list.getListView();
			assertTrue(waitFor(() -> lv.getCount() == 2, 5000));
			// Bringing the footer into view starts page 2, whose connection is accepted and held
			// unanswered.
			rows(lv, 2000);
			Socket pageTwo = silent.accept();
			Thread worker = ReflectionHelpers.getField(list, "thread");
			URLTools.GONGGAOLIST_URL = url;
			loadAfter(list.findViewById(tab));
			// Page 2 is answered only after the tab's load ended; its request line confirms this
			// connection was page 2.
			assertTrue(answer(pageTwo, item(type, false)).contains("page=2"));
			worker.join(5000);
			waitFor(() -> false, 100);
			return lv;
		}
	}

	/** A socket on this machine that answers only what a test answers; accept waits 5 s at most. */
	private static ServerSocket silent() throws IOException {
		// Port 0 picks a free port, with a backlog of 1 on the loopback address; the timeout makes
		// accept throw instead of hanging.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.setSoTimeout(5000);
		return s;
	}

	/** The URL on the socket (the next test's set-up points the settings back at the stand-in). */
	private static String at(ServerSocket s, String url) {
		// Swaps only the scheme, host and port up to the first slash, keeping the path and query.
		return url.replaceFirst("^http://[^/]+", "http://127.0.0.1:" + s.getLocalPort());
	}

	/** Reads one request, answers it with the body and returns the request line. */
	private static String answer(Socket s, byte[] body) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String line = in.readLine();
		// Header lines are read up to the blank line that ends them, so the whole request is in
		// before the answer goes out.
		for (String l = line; l != null && !l.isEmpty(); l = in.readLine()) {
		}
		// HTTP/1.0 with no Content-Length: closing the socket marks the end of the body.
		s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().write(body);
		s.close();
		return line;
	}

	/** A list answer of one item of the type; with more it asks for a next page. */
	private static byte[] item(int type, boolean more) {
		// contentId 99 and title t are fixed; hasNextPage decides whether the screen asks for
		// another page.
		return ("[{\"contentId\":99,\"contentType\":" + type + ",\"title\":\"t\",\"hasNextPage\":" + more + "}]")
				.getBytes(StandardCharsets.UTF_8);
	}

	// ---- helpers ----

	/** Starts the main screen, presses the button and shows the screen it started. */
	private static Activity fromMain(int button) {
		MainActivity main = start(MainActivity.class);
		main.findViewById(button).performClick();
		Activity screen = next(main);
		assertNotNull(screen);
		return screen;
	}

	/** Presses the menu key and returns the popup it shows. */
	private static PopupWindow menu(Activity screen) {
		// onKeyDown is called directly, and the popup is found as the application's latest
		// PopupWindow.
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		return pw;
	}

	/** Clicks the view, which starts a load with its progress dialog, and waits for the answer. */
	private static void loadAfter(View v) {
		v.performClick();
		// The latest dialog is taken right after the click, so it is the one this load opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(waitFor(() -> !progress.isShowing(), 5000));
	}

	private boolean requested(int mark, String part) {
		List<String> log = server.requestLog();
		// Only entries from mark on are searched.
		for (String r : log.subList(mark, log.size())) {
			if (r.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Lays the list out at the given height and returns its item rows (not the footer). */
	private static List<View> rows(ListView lv, int height) {
		// Width is fixed at 320; exact measure and layout make the ListView create child views for
		// what fits in the height.
		lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 320, height);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Child i sits at the first visible position plus i; the footer's item id is negative,
			// so only ids of 0 or more count as item rows.
			if (lv.getItemIdAtPosition(lv.getFirstVisiblePosition() + i) >= 0) {
				rows.add(lv.getChildAt(i));
			}
		}
		return rows;
	}

	private static void click(ListView lv, int position) {
		// The view is passed as null, so listeners get only the position and id.
		lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
	}

	/** Checks the screen the given one started last and its contentId, then shows it. */
	private static Activity assertOpened(Activity from, Class<? extends Activity> c, String contentId) {
		assertOpenedOnly(from, c, contentId);
		return next(from);
	}

	private static void assertOpenedOnly(Activity from, Class<? extends Activity> c, String contentId) {
		// peekNextStartedActivity leaves the intent queued, so next() in assertOpened can still
		// start it.
		Intent started = shadowOf(from).peekNextStartedActivity();
		assertNotNull(started);
		assertEquals(c.getName(), started.getComponent().getClassName());
		assertEquals(contentId, started.getStringExtra("contentId"));
	}

	private static void assertTypes(ListView lv, String label) {
		List<View> rows = rows(lv, 600);
		assertFalse(label, rows.isEmpty());
		for (View row : rows) {
			// Road-safety rows carry their type label in jtaqlx.
			assertEquals(label, text(row, R.id.jtaqlx));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		return icon(row.findViewById(id));
	}

	private static int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static Bitmap bitmap(View row, int id) {
		return bitmap(row.findViewById(id));
	}

	private static Bitmap bitmap(View view) {
		ImageView image = (ImageView) view;
		// null when the view holds no BitmapDrawable, which shown() treats as not loaded yet.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static boolean shown(Activity a, int id) {
		return shown((ImageView) a.findViewById(id));
	}

	private static boolean shown(View row, int id) {
		return shown((ImageView) row.findViewById(id));
	}

	private static boolean shown(ImageView image) {
		return image.getVisibility() == View.VISIBLE && bitmap(image) != null;
	}

	/** Where the detail screens keep a downloaded picture. */
	private static File cached(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "systemwzcx"), name);
	}
}
