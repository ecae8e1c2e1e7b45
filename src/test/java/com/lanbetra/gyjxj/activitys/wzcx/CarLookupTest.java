/*
 * Tests the violation lookup screens from the main screen's popup onward, checked against the
 * replies the assertions expect for the seeded plates. The areas covered are listing saved cars
 * with their violation counts, deleting and adding cars with input checks, opening a car's
 * violation list and a violation's description, and opening its photos. A photo is downloaded once
 * and then read from a file cache on external storage. Cars are seeded through CarService before a
 * screen opens, because each screen reads the database when it loads. Network use is observed
 * through requests(). Some tests repoint static URLTools endpoints to get non-JSON replies and
 * restore them in finally, since static fields outlive a test.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.CarEntity;
import com.lanbetra.gyjxj.database.CarService;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarLookupTest extends LookupTestBase {

	private static final String XH = "321084250301001"; // 苏K12345's first record, 2 photos

	/**
	 * Opened fresh before each test; used both to seed cars and to read back what the screens
	 * saved or deleted.
	 */
	private CarService cars;

	@Before
	public void openDatabase() {
		cars = new CarService(RuntimeEnvironment.getApplication());
		// Storage must report mounted because the photo cache lives under the external storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- helpers ----

	private void saveCar(String plate, String type, String code, int icon) {
		// The icon given here is the drawable id the car list later shows, which carRows reports
		// as the first field.
		CarEntity car = new CarEntity();
		car.setCphm(plate);
		car.setClType(type);
		car.setYzm(code);
		car.setImgres(icon);
		cars.addCar(car);
	}

	/** Each shown row of a car list as "icon|plate|type|count". */
	private static List<String> carRows(Activity a) {
		List<String> rows = new ArrayList<String>();
		ListView lv = list(a);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			ImageView icon = row.findViewById(R.id.carimg);
			// Only rows currently laid out as list children are read, so a list that has not been
			// laid out yet yields an empty result, which the waits rely on.
			rows.add(shadowOf(icon.getDrawable()).getCreatedFromResId() + "|" + s(row, R.id.carcphm_list) + "|"
					+ s(row, R.id.carlx_list) + "|" + s(row, R.id.wzcount_list));
		}
		return rows;
	}

	/** From the main screen: the list of the given saved car's violations. */
	private static WzInfoListActivity violationsFromMain() {
		// Waits for exactly one row, so callers must have saved one car. It taps that row and
		// polls up to five seconds for the started activity; the cast fails if anything other than
		// the violation list opens.
		CarListActivity carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class).get();
		assertTrue(waitFor(() -> list(carList).getChildCount() == 1, 3000));
		tapRow(carList, 0);
		Activity[] next = new Activity[1];
		assertTrue(waitFor(() -> (next[0] = next(carList)) != null, 5000));
		return (WzInfoListActivity) next[0];
	}

	private static WzInfoActivity descriptionOfFirstRow(WzInfoListActivity violations) {
		// Same tap-then-poll pattern as violationsFromMain, applied to the first violation row.
		tapRow(violations, 0);
		Activity[] next = new Activity[1];
		assertTrue(waitFor(() -> (next[0] = next(violations)) != null, 5000));
		return (WzInfoActivity) next[0];
	}

	private static void fillCar(Activity add, int typePosition, String plate, String code) {
		((Spinner) add.findViewById(R.id.addwzlx)).setSelection(typePosition);
		((EditText) add.findViewById(R.id.addwzcphm)).setText(plate);
		((EditText) add.findViewById(R.id.addwzyzm)).setText(code);
		add.findViewById(R.id.addbtn).performClick();
		// Idling the main looper runs the posted work from the click, such as a toast or the
		// success dialog, before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File cacheFile(String number) {
		// The file name is the photo number, then XH, then "0", matching the imgType extra the
		// description passes. For example, cacheFile("2") is systemwzcx/2 followed by XH and
		// 0.png.
		return new File(Environment.getExternalStorageDirectory(), "systemwzcx/" + number + XH + "0.png");
	}

	private int imgRequests() {
		int n = 0;
		for (String r : requests()) {
			// Only photo downloads are counted, so a second open of a cached photo leaves the
			// count unchanged.
			if (r.contains("method=selectWzImg")) n++;
		}
		return n;
	}

	private static int shownBitmapWidth(ImgActivity img) {
		Drawable d = ((ImageView) img.findViewById(R.id.imageView)).getDrawable();
		// Gives -1 while no bitmap is shown, so waits can poll until the downloaded 160-pixel-wide
		// photo appears.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	// ---- the car list ----

	@Test
	public void carListFromMainShowsEachSavedCarWithIconPlateTypeAndItsViolationCount() {
		saveCar("苏K12345", "02", "123456", R.drawable.car);
		saveCar("苏K24680", "07", "112233", R.drawable.motuoche);

		CarListActivity carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class).get();

		assertEquals(View.GONE, carList.findViewById(R.id.nocarimg).getVisibility());
		// Rows appear before their counts are filled in, and the first row still ends with the
		// bare count label until its reply is applied, so the wait checks both conditions.
		assertTrue(waitFor(() -> carRows(carList).size() == 2 && !carRows(carList).get(0).endsWith("违章:  "), 5000));
		// The type code "02" is shown by its name. The count comes from the single selectAllWz
		// request whose carid=1,2 lists both saved cars.
		assertEquals(R.drawable.car + "|苏K12345|小型汽车号牌|违章: 3", carRows(carList).get(0));
		assertEquals(R.drawable.motuoche + "|苏K24680|两,三轮摩托车号|违章: 0", carRows(carList).get(1));
		assertTrue(requests().stream().anyMatch(r -> r.contains("method=selectAllWz") && r.contains("carid=1,2")));
	}

	@Test
	public void noSavedCarShowsNocarimgAndTheButtonsOpenAddCarAndPoints() {
		CarListActivity carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class).get();

		assertTrue(waitFor(() -> carList.findViewById(R.id.nocarimg).getVisibility() == View.VISIBLE, 3000));
		assertEquals(View.GONE, carList.findViewById(android.R.id.list).getVisibility());
		// With no cars saved, the list stays hidden and no count request is ever sent.
		assertFalse(requests().stream().anyMatch(r -> r.contains("method=selectAllWz")));

		carList.findViewById(R.id.carlistaddbtn).performClick();
		assertTrue(next(carList) instanceof AddCarActivity);
		carList.findViewById(R.id.jfselectbtn).performClick();
		assertTrue(next(carList) instanceof JfActivity);
	}

	@Test
	public void longPressOffersDeleteCarWhichRemovesItFromTheDatabaseAndTheList() {
		saveCar("苏K12345", "02", "123456", R.drawable.car);
		CarListActivity carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class).get();
		assertTrue(waitFor(() -> carRows(carList).size() == 1, 3000));

		list(carList).getChildAt(0).performLongClick();
		// The long press opens a list dialog; clicking its only checked item, index 0, deletes the
		// car.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除车辆", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);

		assertTrue(waitFor(() -> carList.findViewById(R.id.nocarimg).getVisibility() == View.VISIBLE, 3000));
		assertTrue(cars.selectCars().isEmpty());
	}

	// ---- adding a car ----

	@Test
	public void addCarSavesEachCarWithTheIconOfItsTypeThenReturnShowsThemInTheList() {
		// The controller is kept so the list can be paused and resumed later, which makes it
		// reload from the database.
		ActivityController<CarListActivity> carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class);
		carList.get().findViewById(R.id.carlistaddbtn).performClick();
		AddCarActivity add = (AddCarActivity) next(carList.get());

		fillCar(add, 1, "苏K56789", "654321"); // 01 大型汽车号牌
		AlertDialog prompt = prompt("车辆信息添加成功!是否继续添加?");
		assertNotNull(prompt);
		// The positive button keeps the add screen open and resets the form: spinner back to
		// position 0 and both fields emptied.
		click(prompt, DialogInterface.BUTTON_POSITIVE); // 添加
		assertFalse(prompt.isShowing());
		assertEquals(0, ((Spinner) add.findViewById(R.id.addwzlx)).getSelectedItemPosition());
		assertEquals("", ((EditText) add.findViewById(R.id.addwzcphm)).getText().toString());
		assertEquals("", ((EditText) add.findViewById(R.id.addwzyzm)).getText().toString());

		fillCar(add, 6, "苏K24680", "112233"); // 07 两,三轮摩托车号
		click(prompt("车辆信息添加成功!是否继续添加?"), DialogInterface.BUTTON_POSITIVE);
		fillCar(add, 13, "苏K11111", "abc123"); // 14 拖拉机号
		// The negative button finishes the add screen instead of resetting it.
		click(prompt("车辆信息添加成功!是否继续添加?"), DialogInterface.BUTTON_NEGATIVE); // 返回
		assertTrue(add.isFinishing());

		List<CarEntity> saved = cars.selectCars();
		assertEquals(3, saved.size());
		// Saved cars come back in the order they were added, so index 0 is the first car filled
		// in.
		assertEquals("苏K56789|01|654321", saved.get(0).getCphm() + "|" + saved.get(0).getClType() + "|" + saved.get(0).getYzm());
		assertEquals("14", saved.get(2).getClType());

		// Pausing and resuming mimics returning from the add screen and makes the list reload and
		// request counts again.
		carList.pause().resume();
		assertTrue(waitFor(() -> carRows(carList.get()).size() == 3
				&& carRows(carList.get()).get(1).endsWith("违章: 0"), 5000));
		assertEquals(R.drawable.car + "|苏K56789|大型汽车号牌|违章: 1", carRows(carList.get()).get(0));
		assertEquals(R.drawable.motuoche + "|苏K24680|两,三轮摩托车号|违章: 0", carRows(carList.get()).get(1));
		// A plate the service does not know shows a not-found text in place of a count.
		assertEquals(R.drawable.nongyongche + "|苏K11111|拖拉机号|违章: 未找到车辆", carRows(carList.get()).get(2));
	}

	@Test
	public void addCarChecksThePlateThenTheCodeInOrderEachRefusedWithItsToast() {
		ActivityController<CarListActivity> carList = fromMainPopup(R.id.wzcxbtn11, CarListActivity.class);
		carList.get().findViewById(R.id.carlistaddbtn).performClick();
		AddCarActivity add = (AddCarActivity) next(carList.get());

		// Each call fixes only the previous fault, which shows the order of checks. First a single
		// space, which is treated as no plate. Then a plate missing the letter after the province.
		// Then an empty code, and finally a five-character code.
		fillCar(add, 0, " ", "123456");
		assertEquals("请输入车牌号码", toast());
		fillCar(add, 0, "苏12345", "123456");
		assertEquals("请输入正确的车牌号码(例:苏K1234)", toast());
		fillCar(add, 0, "苏K12345", "");
		assertEquals("请输入验证码", toast());
		fillCar(add, 0, "苏K12345", "12345");
		assertEquals("请输入根式正确的验证码", toast());

		// After four refused attempts there is no success prompt and nothing was saved.
		assertNull(prompt("车辆信息添加成功!是否继续添加?"));
		assertTrue(cars.selectCars().isEmpty());
	}

	// ---- violations ----

	@Test
	public void tappedCarListsItsViolationsAndARowOpensItsDescription() {
		saveCar("苏K12345", "02", "123456", R.drawable.car);

		WzInfoListActivity violations = violationsFromMain();

		assertEquals("( 苏K12345 )  有 3 条车辆违法信息", s(violations.getWindow().getDecorView(), R.id.wzinfotext));
		// The list request carries the car's type code and verification code as saved.
		assertTrue(requests().stream().anyMatch(r -> r.contains("method=selectWzList") && r.contains("cllx=02&yzm=123456")));
		ListView rows = list(violations);
		assertEquals(3, rows.getChildCount());
		View first = rows.getChildAt(0);
		assertEquals(XH, s(first, R.id.wzid_list));
		assertEquals("文游路与人民路交叉口", s(first, R.id.wzaddress_list));
		assertEquals("驾驶机动车在高速公路、城市快速路以外的道路上不按规定车道行驶", s(first, R.id.wztype_list));
		assertEquals("2025-03-01 08:12:30", s(first, R.id.wzdate_list));
		assertEquals("电子监控", s(first, R.id.jklb_list));
		// Rows show their own collection method; the third differs from the first.
		assertEquals("现场执法", s(rows.getChildAt(2), R.id.jklb_list));

		WzInfoActivity description = descriptionOfFirstRow(violations);

		// The description request names the record by XH together with the first row's violation
		// code.
		assertTrue(requests().contains("/cxmobile/androidAction.do?method=selectWzInfo&xh=" + XH + "&wfxw=13450"));
		assertEquals("       车辆苏K12345于2025-03-01 08:12:30在文游路与人民路交叉口,违法行为:驾驶机动车在高速公路、城市快速路以外的道路上不按规定车道行驶(代码13450),罚款100元,记2分。采集方式:电子监控,现场照片2张。",
				s(description.getWindow().getDecorView(), R.id.wzmiaoshu));
	}

	@Test
	public void aCarWhoseCodeTheServiceRefusesShowsItsMessageInsteadOfAList() {
		// The same plate with a different code than the one that succeeds elsewhere, so the
		// service refuses the lookup.
		saveCar("苏K12345", "02", "654321", R.drawable.car);

		WzInfoListActivity violations = violationsFromMain();

		assertEquals("验证码不正确,请核对后重新输入", s(violations.getWindow().getDecorView(), R.id.wzinfotext));
		// On refusal the header shows the service's message and the list is hidden.
		assertEquals(View.GONE, violations.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void countsAndAListThatAreNotJsonSayDataFetchFailed() {
		String counts = URLTools.SELECT_ALL_CARWZ, list = URLTools.SELECT_WZINFOALL;
		String png = "selectWzImg&xh=" + XH + "&imgnumber=1";
		// Both the count and the list endpoints are pointed at the photo method, so each reply is
		// PNG bytes instead of JSON.
		URLTools.SELECT_ALL_CARWZ = counts.replace("selectAllWz", png);
		URLTools.SELECT_WZINFOALL = list.replace("selectWzList", png);
		try {
			saveCar("苏K12345", "02", "123456", R.drawable.car);
			WzInfoListActivity violations = violationsFromMain();
			assertTrue(waitFor(() -> "数据获取失败".equals(toast()), 5000));
			assertEquals("数据获取失败", s(violations.getWindow().getDecorView(), R.id.wzinfotext));
		} finally {
			URLTools.SELECT_ALL_CARWZ = counts;
			URLTools.SELECT_WZINFOALL = list;
		}
	}

	// ---- violation photos ----

	@Test
	public void eachPictureOpensItsPhotoWhichIsDownloadedThenCachedForTheNextOpen() {
		saveCar("苏K12345", "02", "123456", R.drawable.car);
		WzInfoActivity description = descriptionOfFirstRow(violationsFromMain());

		// Photos are tapped in the order 1, 3, 2. Each intent but the last is consumed with
		// getNextStartedActivity, so next() below opens photo 2.
		int[] pictures = { R.id.image1, R.id.image3, R.id.image2 };
		String[] numbers = { "1", "3", "2" };
		for (int i = 0; i < pictures.length; i++) {
			description.findViewById(pictures[i]).performClick();
			Intent open = shadowOf(description).peekNextStartedActivity();
			assertEquals(ImgActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(numbers[i] + "|" + XH + "|0", open.getStringExtra("number") + "|" + open.getStringExtra("xh")
					+ "|" + open.getStringExtra("imgType"));
			if (i < pictures.length - 1) shadowOf(description).getNextStartedActivity();
		}
		// No cached file before the first open, so showing the photo requires the download.
		assertFalse(cacheFile("2").exists());

		ImgActivity photo = (ImgActivity) next(description);
		assertTrue(waitFor(() -> shownBitmapWidth(photo) == 160, 5000));
		assertTrue(requests().contains("/cxmobile/androidAction.do?method=selectWzImg&xh=" + XH + "&imgnumber=2&imgType=0"));
		assertTrue(cacheFile("2").length() > 0);

		// Snapshot of photo downloads so far; reopening the same photo must not add one.
		int asked = imgRequests();
		description.findViewById(R.id.image2).performClick();
		ImgActivity again = (ImgActivity) next(description);
		assertTrue(waitFor(() -> shownBitmapWidth(again) == 160, 5000));
		assertEquals("the second open reads the cache", asked, imgRequests());
	}

	@Test
	public void aPhotoTheServiceLacksToastsAndIsNotCached() {
		saveCar("苏K12345", "02", "123456", R.drawable.car);
		WzInfoActivity description = descriptionOfFirstRow(violationsFromMain());

		// Asks for a third photo of a record that has two.
		description.findViewById(R.id.image3).performClick(); // the record has 2 photos
		ImgActivity photo = (ImgActivity) next(description);

		assertTrue(waitFor(() -> "数据获取失败,请检查使用中国移动手机网络!!".equals(toast()), 5000));
		// On failure the progress dialog must be gone, no bitmap shown, and no cache file written.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(-1, shownBitmapWidth(photo));
		assertFalse(cacheFile("3").exists());
	}
}
