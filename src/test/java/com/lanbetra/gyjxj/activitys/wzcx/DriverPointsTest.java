/*
 * Tests the driver points screens reached from the main screen's popup. Drivers saved through
 * JsrService are listed, and each row is filled with this period's points from a selectjsrJf
 * request carrying its licence and archive number. A tapped row opens the service's full points
 * text or its refusal message, and a long press offers deletion. The add screen checks licence,
 * archive number and then network before saving. Waits on driver rows use pointsShown, because
 * rows appear before their points text arrives.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.JsrEntity;
import com.lanbetra.gyjxj.database.JsrService;
import com.lanbetra.gyjxj.tools.URLTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverPointsTest extends LookupTestBase {

	// Seed drivers: 张建国 has 6 points this period; 李红's archive number is 321000654321.
	private static final String ZHANG = "321084198503123010";
	private static final String ZHANG_ARCHIVE = "321000123456";
	private static final String LI = "32108419780226023X";

	/**
	 * Opened fresh before each test to seed drivers and to read back what the screens saved or
	 * deleted.
	 */
	private JsrService drivers;

	@Before
	public void openDatabase() {
		drivers = new JsrService(RuntimeEnvironment.getApplication());
	}

	// ---- helpers ----

	private void saveDriver(String licence, String archive) {
		drivers.addJsr(new JsrEntity(0, licence, archive));
	}

	/** Each shown row of the driver list as "licence|archive|points". */
	private static List<String> driverRows(Activity a) {
		List<String> rows = new ArrayList<String>();
		ListView lv = list(a);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			// The three shown fields are joined with "|" so a single assertEquals checks a whole
			// row.
			rows.add(s(row, R.id.sfzlist) + "|" + s(row, R.id.dabhlist) + "|" + s(row, R.id.jfinfolist));
		}
		return rows;
	}

	private static boolean pointsShown(Activity a, int count) {
		List<String> rows = driverRows(a);
		// A row ending in "| " still shows its single-space placeholder instead of points, so the
		// list counts as loaded only with the expected row count and no such row.
		return rows.size() == count && rows.stream().noneMatch(r -> r.endsWith("| "));
	}

	private static JfInfoActivity pointsOf(JsrListActivity driverList, int position) {
		// Taps a row, polls up to five seconds for the started activity and casts it; the cast
		// fails if another screen opens.
		tapRow(driverList, position);
		Activity[] next = new Activity[1];
		assertTrue(waitFor(() -> (next[0] = next(driverList)) != null, 5000));
		return (JfInfoActivity) next[0];
	}

	private static void fillDriver(Activity add, String licence, String archive) {
		((EditText) add.findViewById(R.id.jszhm)).setText(licence);
		((EditText) add.findViewById(R.id.jszdabh)).setText(archive);
		// The query button both validates and saves. Idling the main looper runs its posted toast
		// or prompt before the caller checks them.
		add.findViewById(R.id.jfcxbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- the driver list ----

	@Test
	public void driverListFromMainShowsEachSavedDriverWithThisPeriodsPoints() {
		saveDriver(ZHANG, ZHANG_ARCHIVE);
		saveDriver(LI, "321000000000");

		JsrListActivity driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class).get();

		assertEquals(View.GONE, driverList.findViewById(R.id.nojsrimg).getVisibility());
		assertTrue(waitFor(() -> pointsShown(driverList, 2), 5000));
		assertEquals(ZHANG + "|" + ZHANG_ARCHIVE + "|本周期记 : 6 分", driverRows(driverList).get(0));
		// An archive number that does not match the licence shows the not-found text instead of
		// points.
		assertEquals(LI + "|321000000000|未查询到计分情况", driverRows(driverList).get(1));
		assertTrue(requests().contains("/cxmobile/androidAction.do?method=selectjsrJf&jszhm=" + ZHANG + "&jszdabh=" + ZHANG_ARCHIVE));
	}

	@Test
	public void aPointsReplyThatIsNotJsonShowsAFailureInTheListAndWhenTapped() {
		String jf = URLTools.SELECT_jf;
		// The points endpoint now returns PNG bytes, so the reply cannot parse as JSON.
		URLTools.SELECT_jf = jf.replace("selectjsrJf", "selectWzImg&xh=321084250301001&imgnumber=1"); // a PNG
		try {
			saveDriver(ZHANG, ZHANG_ARCHIVE);
			JsrListActivity driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class).get();
			assertTrue(waitFor(() -> "数据获取失败".equals(toast()), 5000));
			// After the failure the row keeps its single-space placeholder, while the details
			// screen shows the failure text.
			assertEquals(ZHANG + "|" + ZHANG_ARCHIVE + "| ", driverRows(driverList).get(0));
			assertEquals("数据获取失败", s(pointsOf(driverList, 0).getWindow().getDecorView(), R.id.jfmiaoshu));
		} finally {
			URLTools.SELECT_jf = jf;
		}
	}

	@Test
	public void noSavedDriverShowsNojsrimgAndAddOpensTheAddDriverScreen() {
		JsrListActivity driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class).get();

		assertTrue(waitFor(() -> driverList.findViewById(R.id.nojsrimg).getVisibility() == View.VISIBLE, 3000));
		assertEquals(View.GONE, driverList.findViewById(android.R.id.list).getVisibility());
		// With no drivers saved, no points request is sent and the list is hidden.
		assertFalse(requests().stream().anyMatch(r -> r.contains("method=selectjsrJf")));

		driverList.findViewById(R.id.jsrlistaddbtn).performClick();
		assertTrue(next(driverList) instanceof JfActivity);
	}

	@Test
	public void longPressOffersDeleteDriverWhichRemovesItFromTheDatabaseAndTheList() {
		saveDriver(ZHANG, ZHANG_ARCHIVE);
		JsrListActivity driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class).get();
		assertTrue(waitFor(() -> driverRows(driverList).size() == 1, 3000));

		list(driverList).getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除驾驶人", menu.getListView().getAdapter().getItem(0).toString());
		// Index 0 is the delete item checked above; the list then empties and the database has no
		// drivers.
		shadowOf(menu).clickOnItem(0);

		assertTrue(waitFor(() -> driverList.findViewById(R.id.nojsrimg).getVisibility() == View.VISIBLE, 3000));
		assertTrue(drivers.selectJsrs().isEmpty());
	}

	@Test
	public void tappedDriverOpensTheServicesPointsTextOrItsMessageWhenItRefuses() {
		saveDriver(ZHANG, ZHANG_ARCHIVE);
		saveDriver(LI, "321000000000");
		JsrListActivity driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class).get();
		assertTrue(waitFor(() -> pointsShown(driverList, 2), 5000));

		JfInfoActivity points = pointsOf(driverList, 0);
		// The header uses two non-breaking spaces between the licence and the label.
		assertEquals(ZHANG + "\u00a0\u00a0 计分情况:", s(points.getWindow().getDecorView(), R.id.jftext));
		assertEquals("驾驶人:张建国，准驾车型:C1，驾驶证状态:正常，本周期累计记分:6,记分周期截止:2025-10-15",
				s(points.getWindow().getDecorView(), R.id.jfmiaoshu));

		JfInfoActivity refused = pointsOf(driverList, 1);
		// A refusal shows the service's message in the description in place of points.
		assertEquals(LI + "\u00a0\u00a0 计分情况:", s(refused.getWindow().getDecorView(), R.id.jftext));
		assertEquals("档案编号与驾驶证号码不符", s(refused.getWindow().getDecorView(), R.id.jfmiaoshu));
	}

	// ---- adding a driver ----

	@Test
	public void addDriverSavesEachDriverThenReturnShowsThemWithTheirPoints() {
		ActivityController<JsrListActivity> driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class);
		driverList.get().findViewById(R.id.jsrlistaddbtn).performClick();
		JfActivity add = (JfActivity) next(driverList.get());

		fillDriver(add, ZHANG, ZHANG_ARCHIVE);
		AlertDialog prompt = prompt("驾驶人信息添加成功!是否继续添加?");
		assertNotNull(prompt);
		click(prompt, DialogInterface.BUTTON_POSITIVE); // 添加
		assertFalse(prompt.isShowing());
		// The positive button keeps the add screen open with both fields cleared.
		assertEquals("", ((EditText) add.findViewById(R.id.jszhm)).getText().toString());
		assertEquals("", ((EditText) add.findViewById(R.id.jszdabh)).getText().toString());

		// The licence is typed with a lowercase final x, and the assertion below finds it stored
		// equal to LI with an uppercase X.
		fillDriver(add, "32108419780226023x", "321000654321");
		click(prompt("驾驶人信息添加成功!是否继续添加?"), DialogInterface.BUTTON_NEGATIVE); // 返回
		assertTrue(add.isFinishing());

		List<JsrEntity> saved = drivers.selectJsrs();
		assertEquals(2, saved.size());
		assertEquals(LI + "|321000654321", saved.get(1).getSfz() + "|" + saved.get(1).getDabh());

		driverList.pause().resume();
		assertTrue(waitFor(() -> pointsShown(driverList.get(), 2), 5000));
		assertEquals(ZHANG + "|" + ZHANG_ARCHIVE + "|本周期记 : 6 分", driverRows(driverList.get()).get(0));
		// With its matching archive number, LI now gets a points reply of zero.
		assertEquals(LI + "|321000654321|本周期记 : 0 分", driverRows(driverList.get()).get(1));
	}

	@Test
	public void addDriverChecksTheLicenceThenTheArchiveNumberInOrderEachRefusedWithItsToast() {
		ActivityController<JsrListActivity> driverList = fromMainPopup(R.id.jsrbtn22, JsrListActivity.class);
		driverList.get().findViewById(R.id.jsrlistaddbtn).performClick();
		JfActivity add = (JfActivity) next(driverList.get());

		// Each call fixes only the previous fault, which shows the order of checks. First a single
		// space, which counts as no licence. Then a 16-character licence, an empty archive number,
		// and an 11-digit archive number.
		fillDriver(add, " ", ZHANG_ARCHIVE);
		assertEquals("请输入驾驶证号码", toast());
		fillDriver(add, "3210841985031230", ZHANG_ARCHIVE);
		assertEquals("请输入正确的驾驶证号码", toast());
		fillDriver(add, ZHANG, "");
		assertEquals("请输入档案编号", toast());
		fillDriver(add, ZHANG, "32100012345");
		assertEquals("请输入格式正确的档案编号", toast());
		// The network check runs only after both fields pass, so valid input is needed to reach
		// it.
		noNetwork();
		fillDriver(add, ZHANG, ZHANG_ARCHIVE);
		assertEquals("当前网络不可用,请检查使用中国移动手机网络!", toast());

		// After five refused attempts there is no success prompt and no driver was saved.
		assertNull(prompt("驾驶人信息添加成功!是否继续添加?"));
		assertTrue(drivers.selectJsrs().isEmpty());
	}
}
