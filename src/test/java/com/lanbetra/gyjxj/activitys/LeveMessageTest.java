/*
 * Robolectric tests that drive the message-board screens against the inherited test server and
 * check both what each screen shows and the exact query strings the app sent. Before an action, a
 * test records the size of the server's request log as a mark. After the action, ptlyRequestsSince
 * returns only the board requests made since that mark, with the shared path prefix cut off, so
 * assertions compare just the method and its parameters. List rows exist only after a layout pass,
 * so the tests read text or click rows after calling layOut or shows. The login comes either from
 * logIn, which goes through LoginActivity, or from setting ContextSave fields directly.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.URLTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeveMessageTest extends AppTestBase {

	/**
	 * Every board request starts with this prefix. ptlyRequestsSince filters on it and strips it,
	 * and the paging test compares whole log entries that include it.
	 */
	private static final String PTLY = "/ydg3web/WebViews/Ptly.aspx?method=";

	/** Logs in through the app's login screen. */
	private static void logIn(String name, String password) {
		Activity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.uname)).setText(name);
		((EditText) login.findViewById(R.id.pwd)).setText(password);
		// LoginActivity finishes itself once the login succeeds, so waiting up to 5 s on
		// isFinishing means later screens start with the login already in place.
		login.findViewById(R.id.logbtn).performClick();
		assertTrue(waitFor(login::isFinishing, 5000));
	}

	/** The message-board requests the stand-in received since the given log size. */
	private List<String> ptlyRequestsSince(int mark) {
		// The mark is an index into the log. For example, with a mark of 4 and seven entries, only
		// entries 4, 5 and 6 are examined.
		List<String> log = server.requestLog();
		List<String> out = new ArrayList<String>();
		for (String r : log.subList(mark, log.size())) {
			// Requests for other pages fail the prefix test and are dropped.
			if (r.startsWith(PTLY)) out.add(r.substring(PTLY.length()));
		}
		return out;
	}

	/** Data rows of a list, its footer left out. */
	private static int rows(Activity a, int listId) {
		ListView lv = a.findViewById(listId);
		// getCount includes footer views, so with three messages and a loading footer this gives 4
		// - 1 = 3.
		return lv.getCount() - lv.getFooterViewsCount();
	}

	/** Lays the screen out as a device would, so list rows exist and scroll listeners run. */
	private static void layOut(Activity a) {
		View root = a.getWindow().getDecorView();
		// Without this exact 480x1600 measure and layout, the ListView creates no child rows, so
		// neither text(a) nor getChildAt sees any message.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	private static boolean shows(Activity a, String s) {
		// Laying out again on every call lets this run inside waitFor and pick up rows that arrive
		// between polls.
		layOut(a);
		return text(a).contains(s);
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null both before any dialog exists and after the latest one is dismissed.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private LeveMessageActivity loadedBoard() {
		LeveMessageActivity board = start(LeveMessageActivity.class);
		// These counts match the seed data: three 业务咨询 messages and one each for the other two
		// groups.
		assertTrue(waitFor(() -> rows(board, R.id.lv_ywzx) == 3 && rows(board, R.id.lv_qkfy) == 1
				&& rows(board, R.id.lv_wtts) == 1, 5000));
		return board;
	}

	@Test
	public void boardFromMainLoadsThreeGroupsAndTappingAHeaderShowsOnlyItsList() {
		Activity main = start(MainActivity.class);
		// The mark is taken before the click, so the board's own requests are the only ones
		// counted.
		int mark = server.requestLog().size();
		main.findViewById(R.id.shxxbtn).performClick();
		Activity board = next(main);
		assertTrue(board instanceof LeveMessageActivity);
		assertTrue(waitFor(() -> rows(board, R.id.lv_wtts) == 1 && rows(board, R.id.lv_ywzx) == 3, 5000));
		// Without a login the user id is 0, and the three groups are asked for in type order 1, 2,
		// 3, each at page 1.
		assertEquals(Arrays.asList("getPtlyInfo&ptlyType=1&page=1&userId=0", "getPtlyInfo&ptlyType=2&page=1&userId=0",
				"getPtlyInfo&ptlyType=3&page=1&userId=0"), ptlyRequestsSince(mark));

		// Tapping a header shows its list and hides the others; the text checks confirm that rows
		// of a hidden list are not laid out.
		board.findViewById(R.id.tv_ywzx).performClick();
		layOut(board);
		assertEquals(View.VISIBLE, visibility(board, R.id.lv_ywzx));
		assertEquals(View.GONE, visibility(board, R.id.lv_qkfy));
		String shown = text(board);
		assertTrue(shown, shown.contains("咨询内容:车辆登记证书遗失怎么补领？"));
		assertFalse(shown, shown.contains("文游路与人民路路口"));

		board.findViewById(R.id.tv_qkfy).performClick();
		layOut(board);
		assertEquals(View.GONE, visibility(board, R.id.lv_ywzx));
		shown = text(board);
		assertTrue(shown, shown.contains("咨询内容:文游路与人民路路口早高峰拥堵严重，建议增派警力。"));
		assertFalse(shown, shown.contains("车辆登记证书"));

		// A second tap on the open header closes it, leaving no message text on screen.
		board.findViewById(R.id.tv_qkfy).performClick();
		assertEquals(View.GONE, visibility(board, R.id.lv_qkfy));
		assertFalse(text(board).contains("咨询内容:"));
	}

	@Test
	public void scrollingToAListsEndAsksEachNextPageOnceInOrder() throws Exception {
		// The seed holds three answered 业务咨询 messages; with two to a page there is a second page.
		ServerStandIn paged = standInWith("\"pageSize\": 5", "\"pageSize\": 2");
		try {
			// Points the board at the paged server instead of the shared one.
			URLTools.LEVE_MESSAGE_URL = paged.rebase(URLTools.LEVE_MESSAGE_URL);
			LeveMessageActivity board = start(LeveMessageActivity.class);
			assertTrue(waitFor(() -> rows(board, R.id.lv_ywzx) == 2 && rows(board, R.id.lv_wtts) == 1, 5000));

			board.findViewById(R.id.tv_ywzx).performClick();
			ListView list = board.findViewById(R.id.lv_ywzx);
			// Selecting the last position, the footer, makes the next layout pass show the list's
			// end.
			list.setSelection(list.getCount() - 1);
			// The screen's own layout pass shows the list's end, which asks for the next page.
			assertTrue(waitFor(() -> rows(board, R.id.lv_ywzx) == 3, 5000));

			List<String> asked = new ArrayList<String>();
			// The paged server's log is read whole and filtered to type 1, so a repeated or
			// skipped page would change the list below.
			for (String r : paged.requestLog()) {
				if (r.contains("ptlyType=1&")) asked.add(r);
			}
			assertEquals(Arrays.asList(PTLY + "getPtlyInfo&ptlyType=1&page=1&userId=0",
					PTLY + "getPtlyInfo&ptlyType=1&page=2&userId=0"), asked);
			assertTrue(text(board).contains("咨询内容:驾驶证到期换证需要带哪些材料？"));
		} finally {
			// Stopped in finally so the extra server ends even when an assertion fails.
			paged.stop();
		}
	}

	@Test
	public void tappingAMessageOpensItsQuestionAndReplyWithTheirTimes() {
		LeveMessageActivity board = loadedBoard();
		// Opens the group whose list is lv_ywzx, then lays out so that row 1 has a view to click.
		board.findViewById(R.id.ll_ywzx).performClick();
		layOut(board);
		ListView list = board.findViewById(R.id.lv_ywzx);
		// Position 1 is the second message in the list.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

		Activity info = next(board);
		assertTrue(info instanceof LeveMessageInfoActivity);
		// The detail screen's four TextViews are joined with newlines and compared as one string,
		// so both the labels and the order are checked.
		assertEquals("咨询内容:外地车辆在本市可以办理年检吗？\n咨询时间:2025-02-21 10:05:00\n"
				+ "回复内容:可以，机动车检验实行全国通检，可直接到本市检验站检验。\n回复时间:2025-02-22 09:00:00",
				((TextView) info.findViewById(R.id.tv_zxContent)).getText() + "\n"
						+ ((TextView) info.findViewById(R.id.tv_zxTime)).getText() + "\n"
						+ ((TextView) info.findViewById(R.id.tv_hfContent)).getText() + "\n"
						+ ((TextView) info.findViewById(R.id.tv_hfTime)).getText());
	}

	@Test
	public void loggedInTheBoardAlsoLoadsAndOpensMyMessages() {
		logIn("zhangsan", "123456");
		int mark = server.requestLog().size();
		LeveMessageActivity board = start(LeveMessageActivity.class);
		assertTrue(waitFor(() -> rows(board, R.id.lv_wdzx) > 0, 5000));
		// A logged-in board also asks for the user's own messages of all three types in one
		// request, using the id set by that login.
		assertTrue(ptlyRequestsSince(mark).contains("getMyPtlyInfo&ptlyType=1,2,3&userId=101"));
		assertEquals(View.VISIBLE, visibility(board, R.id.lv_wdzx));
		layOut(board);
		String shown = text(board);
		assertTrue(shown, shown.contains("咨询内容:窗口办理业务排队时间过长。"));
		// Only the my-messages list is open, so messages from other groups must not appear.
		assertFalse(shown, shown.contains("外地车辆"));
	}

	@Test
	public void myMessagesChangeOnlyTogetherWithTheirListsNotice() throws Exception {
		logIn("zhangsan", "123456");
		LeveMessageActivity board;
		// The stand-in answers under its lock, so no page comes in before the board is up.
		synchronized (server) {
			// Holding the server's lock while the screen starts keeps the loaders' requests
			// waiting until after start returns.
			board = start(LeveMessageActivity.class);
		}
		// Each thread class nested in LeveMessageActivity is joined for up to 5 s, so every loader
		// has finished and posted its result before the layout below.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == LeveMessageActivity.class) t.join(5000);
		}
		// The loaders are done and their messages wait on the main looper: lay the shown list out.
		ListView list = board.findViewById(R.id.lv_wdzx);
		// The changed height makes the list lay out anew while the loaders' messages still wait.
		// ListView's layout throws if the adapter's count changed without a notification, so this
		// layout catches data that was swapped ahead of its notice.
		list.layout(0, 0, 480, list.getHeight() + 1);
		assertTrue(waitFor(() -> rows(board, R.id.lv_wdzx) > 0, 5000));
	}

	@Test
	public void loggedOutEachPostButtonOpensLogin() {
		LeveMessageActivity board = loadedBoard();
		// Each button is tried in turn. getNextStartedActivity consumes each intent, so every pass
		// reads only the login its own click started.
		for (int button : new int[] { R.id.btn_ywzx, R.id.btn_qkfy, R.id.btn_wtts }) {
			board.findViewById(button).performClick();
			Intent started = shadowOf(board).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		}
		PopupWindow pw = popup();
		// None of the buttons may open the post popup while logged out.
		assertTrue(pw == null || !pw.isShowing());
	}

	@Test
	public void loggedInEachPostButtonOpensThePopupAndAMessageIsRefusedEmptyThenSent() {
		logIn("lisi", "abc123");
		LeveMessageActivity board = loadedBoard();
		String[] titles = { "业务咨询", "情况反映", "问题投诉" };
		int[] ids = { R.id.btn_ywzx, R.id.btn_qkfy, R.id.btn_wtts };
		for (int i = 0; i < ids.length; i++) {
			board.findViewById(ids[i]).performClick();
			// Logged in, a post button starts no activity and opens the popup instead, titled for
			// its group.
			assertNull(shadowOf(board).getNextStartedActivity());
			assertTrue(popup().isShowing());
			assertEquals(titles[i], ((TextView) popup().getContentView().findViewById(R.id.tv_title)).getText().toString());
			// Every popup except the last is dismissed; the last stays open for the send checks.
			if (i < ids.length - 1) popup().dismiss();
		}
		View content = popup().getContentView();
		int mark = server.requestLog().size();
		((EditText) content.findViewById(R.id.et_content)).setText("  ");
		// Content made only of spaces counts as empty: a toast appears, and the check below
		// confirms that no savePtly request was sent.
		content.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入内容!", toast());

		((EditText) content.findViewById(R.id.et_content)).setText("路口信号灯 绿灯时间太短");
		content.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(() -> "留言成功,管理员回复后可见!".equals(dialogTitle()), 5000));
		List<String> sent = new ArrayList<String>();
		for (String r : ptlyRequestsSince(mark)) {
			if (r.startsWith("savePtly")) sent.add(r);
		}
		// The text is UTF-8 percent-encoded with the space as '+'. ptlyType=3 comes from the last
		// button, and userId=102 comes from this login.
		assertEquals(Arrays.asList("savePtly&ptlyType=3&userId=102&content=%E8%B7%AF%E5%8F%A3%E4%BF%A1%E5%8F%B7%E7%81%AF"
				+ "+%E7%BB%BF%E7%81%AF%E6%97%B6%E9%97%B4%E5%A4%AA%E7%9F%AD"), sent);
		assertFalse(popup().isShowing());
	}

	@Test
	public void aMessageTheServerRefusesIsReportedAndKept() {
		// A login the server no longer knows, kept as LoginActivity keeps one.
		ContextSave.loginName = "gone";
		ContextSave.pwd = "x";
		ContextSave.userId = 999;
		ContextSave.isLogin = true;
		LeveMessageActivity board = start(LeveMessageActivity.class);
		board.findViewById(R.id.btn_qkfy).performClick();
		View content = popup().getContentView();
		((EditText) content.findViewById(R.id.et_content)).setText("屏淮路路灯又坏了");
		content.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(() -> "留言失败,请重试!".equals(dialogTitle()), 5000));
		assertTrue(popup().isShowing());
		assertEquals("屏淮路路灯又坏了", ((EditText) content.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void aFourDigitUserIdGoesIntoRequestsAsItIs() {
		// The user id and login flag are set without logging in. Every kind of request below must
		// carry 1234 unchanged.
		ContextSave.userId = 1234;
		ContextSave.isLogin = true;
		int mark = server.requestLog().size();
		LeveMessageActivity board = loadedBoard();
		board.findViewById(R.id.btn_qkfy).performClick();
		View content = popup().getContentView();
		((EditText) content.findViewById(R.id.et_content)).setText("积水");
		content.findViewById(R.id.btn_send).performClick();
		// Opening group 4 on the my-messages screen asks for ptlyType=4. The type-2 screen asks
		// for the user's type-2 messages and for that type's first page.
		start(PtlyListActivity.class).findViewById(R.id.line4).performClick();
		start(LeveMessage1Activity.class, new Intent().putExtra("type", 2));
		List<String> asked = Arrays.asList("getPtlyInfo&ptlyType=1&page=1&userId=1234", "getMyPtlyInfo&ptlyType=1,2,3&userId=1234",
				"savePtly&ptlyType=2&userId=1234&content=%E7%A7%AF%E6%B0%B4", "getPtlyInfo&ptlyType=4&page=1&userId=1234",
				"getMyPtlyInfo&ptlyType=2&userId=1234", "getPtlyInfo&ptlyType=2&page=1&userId=1234");
		// containsAll is used because requests from different screens and threads arrive in no
		// fixed order. The failure message shows the log.
		assertTrue(ptlyRequestsSince(mark).toString(), waitFor(() -> ptlyRequestsSince(mark).containsAll(asked), 5000));
	}

	@Test
	public void oneTypesScreenShowsMyMessagesOfThatTypeAndSendsANewOne() throws Exception {
		logIn("lisi", "abc123");
		int mark = server.requestLog().size();
		Activity screen = start(LeveMessage1Activity.class, new Intent().putExtra("type", 2));
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// My message of that type and the type's first page, which has another user's message.
		assertTrue(waitFor(() -> list.getCount() == 2, 5000));
		int before = list.getCount();
		assertTrue(ptlyRequestsSince(mark).containsAll(Arrays.asList("getMyPtlyInfo&ptlyType=2&userId=102",
				"getPtlyInfo&ptlyType=2&page=1&userId=102")));
		layOut(screen);
		assertTrue(text(screen).contains("咨询内容:屏淮路路灯损坏，夜间行车视线差。"));
		assertTrue(text(screen).contains("咨询内容:文游路与人民路路口早高峰拥堵严重，建议增派警力。"));

		((EditText) screen.findViewById(R.id.et_content)).setText("海潮路积水严重");
		screen.findViewById(R.id.btn_send).performClick();
		// A successful send adds exactly one row, and shows lays the screen out on each poll so
		// the new row's text can appear.
		assertTrue(waitFor(() -> shows(screen, "咨询内容:海潮路积水严重") && list.getCount() == before + 1, 5000));
		assertTrue(ptlyRequestsSince(mark).contains("savePtly&ptlyType=2&userId=102&content=%E6%B5%B7%E6%BD%AE%E8%B7%AF%E7%A7%AF%E6%B0%B4%E4%B8%A5%E9%87%8D"));
		// Each thread nested in LeveMessage1Activity, including the send's, gets up to 5 s to end.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() != LeveMessage1Activity.class) continue;
			t.join(5000);
			assertFalse("the screen's threads end, the send's too", t.isAlive());
		}
		// With every thread ended, a zero wait checks the count right away. It is still one more
		// than before, so the reload did not repeat rows.
		assertTrue("the list reloads without repeating", waitFor(() -> list.getCount() == before + 1, 0));
	}

	@Test
	public void myMessagesScreenShowsTwoOpenGroupsEachInItsOwnList() {
		Activity screen = start(PtlyListActivity.class);
		// Two groups are opened at once, and each group's rows must land in its own list.
		screen.findViewById(R.id.line2).performClick();
		screen.findViewById(R.id.line3).performClick();
		assertTrue(waitFor(() -> rows(screen, R.id.lylist2) == 1 && rows(screen, R.id.lylist3) == 1, 5000));
		assertTrue(shows(screen, "文游路与人民路路口") && text(screen).contains("小区门口经常有车辆乱停乱放。"));
		for (int id : new int[] { R.id.lylist2, R.id.lylist3 }) {
			ListView list = screen.findViewById(id);
			// Rows and footer alike: a view laid out in a list has that list as its parent.
			for (int i = 0; i < list.getChildCount(); i++) assertEquals(list, list.getChildAt(i).getParent());
		}
	}

	@Test
	public void myMessagesScreenOpensAndClosesAGroupWithItsMessages() {
		logIn("zhangsan", "123456");
		int mark = server.requestLog().size();
		Activity screen = start(PtlyListActivity.class);
		screen.findViewById(R.id.line4).performClick();
		// The list becomes visible on the tap itself, before its data arrives, and only the single
		// type-4 request is sent.
		assertEquals(View.VISIBLE, visibility(screen, R.id.lylist4));
		assertTrue(waitFor(() -> rows(screen, R.id.lylist4) > 0, 5000));
		assertEquals(Arrays.asList("getPtlyInfo&ptlyType=4&page=1&userId=101"), ptlyRequestsSince(mark));
		layOut(screen);
		String shown = text(screen);
		// Each message shows its question, its time, its reply and the reply's time, one per line.
		assertTrue(shown, shown.contains("文游路与人民路路口早高峰拥堵严重，建议增派警力。\n2025-03-01 07:55:00\n"
				+ "已安排民警早高峰在该路口执勤疏导，感谢您的反映。\n2025-03-02 11:00:00"));

		screen.findViewById(R.id.line1).performClick();
		assertTrue(waitFor(() -> rows(screen, R.id.lylist1) == 3, 5000));
		layOut(screen);
		assertTrue(text(screen).contains("外地车辆在本市可以办理年检吗？"));

		screen.findViewById(R.id.line4).performClick();
		// Tapping the open group's header again hides its list.
		assertEquals(View.GONE, visibility(screen, R.id.lylist4));
	}
}
