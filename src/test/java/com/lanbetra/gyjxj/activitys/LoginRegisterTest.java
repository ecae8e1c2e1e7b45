/*
 * Drives the login and registration screens through their views and checks what each action sends,
 * stores and opens. Each test fills EditText fields with type or fillRegistration and clicks a
 * button. It then compares three things: the server's request log, filtered by
 * accountRequestsSince to account calls made after a recorded mark; the static login state in
 * ContextSave; and the "gyjxjlog" shared preferences. Validation tests walk a table of rows in
 * order, and each row is built to fail at exactly one check with its own toast. One test points
 * URLTools.REGSTER_URL at a socket that answers only when told, to check that backing out of the
 * progress dialog drops the late reply.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanbetra.gyjxj.AppTestBase;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.URLTools;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginRegisterTest extends AppTestBase {

	/**
	 * Common prefix of login and register requests; accountRequestsSince strips it, so assertions
	 * compare only the "login&..." or "reg&..." part.
	 */
	private static final String INFO = "/ydg3web/WebViews/Info.aspx?method=";
	/**
	 * Exactly 20 characters, the longest length the screens accept; appending one character ("u",
	 * "p" or "n") gives 21 and trips the length checks.
	 */
	private static final String TWENTY = "abcdefghijklmnopqrst";

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Login and registration requests the stand-in received since the given log size. */
	private List<String> accountRequestsSince(int mark) {
		// The log is shared across tests, so only entries from index mark onward belong to this
		// test.
		List<String> log = server.requestLog();
		List<String> out = new ArrayList<String>();
		for (String r : log.subList(mark, log.size())) {
			// Keeps only requests whose path starts with the login or reg method; for example
			// ".../Info.aspx?method=login&userName=..." becomes "login&userName=...".
			if (r.startsWith(INFO + "login") || r.startsWith(INFO + "reg")) out.add(r.substring(INFO.length()));
		}
		return out;
	}

	private static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("gyjxjlog", 0);
	}

	@Test
	public void loginKeepsTheUserAndReturns() {
		// Taken before the activity starts, so requests from earlier tests are left out.
		int mark = server.requestLog().size();
		Activity login = start(LoginActivity.class);
		type(login, R.id.uname, "王五");
		type(login, R.id.pwd, "wangwu88");
		login.findViewById(R.id.logbtn).performClick();
		// Success shows as the login screen finishing itself, waited for up to 5 seconds.
		assertTrue(waitFor(login::isFinishing, 5000));

		// The user name is percent-encoded as UTF-8, three escaped bytes per Chinese character, so
		// two characters give six escapes.
		assertEquals(Arrays.asList("login&userName=%E7%8E%8B%E4%BA%94&passWord=wangwu88"), accountRequestsSince(mark));
		assertTrue(ContextSave.isLogin);
		assertEquals(103, ContextSave.userId);
		assertEquals("王五", ContextSave.loginName);
		assertEquals("王五", prefs(login).getString("loginName", null));
		// The same id must reach both the static state and the preferences, so it survives a
		// restart.
		assertEquals(103, prefs(login).getInt("userId", 0));
		// Login opens no further screen; it only finishes.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginChecksNameThenPasswordInOrderAndSendsNothingRefused() {
		Activity login = start(LoginActivity.class);
		// Each row holds name, password and expected toast. Each row passes every check before the
		// one it targets, which proves the order: blank name (all spaces counts as blank), name
		// over 20, blank password, password over 20.
		String[][] steps = {
				{ "  ", "", "请输入用户名!" },
				{ TWENTY + "u", "", "用户名长度不能超过20!" },
				{ TWENTY, " ", "请输入密码!" },
				{ TWENTY, TWENTY + "p", "密码长度不能超过20!" } };
		for (String[] step : steps) {
			type(login, R.id.uname, step[0]);
			type(login, R.id.pwd, step[1]);
			login.findViewById(R.id.logbtn).performClick();
			assertEquals(step[0] + "/" + step[1], step[2], toast());
		}
		// Accepted input would show a progress dialog, so no dialog at all means no request was
		// sent.
		assertNull("no request was started", ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void refusedLoginShowsTheServersMessageThenRegisterOpensRegistration() {
		Activity login = start(LoginActivity.class);
		type(login, R.id.uname, "zhangsan");
		type(login, R.id.pwd, TWENTY);
		login.findViewById(R.id.logbtn).performClick();
		// A refusal shows the server's own text as a toast and leaves the screen open.
		assertTrue(waitFor(() -> "用户名或密码错误".equals(toast()), 5000));
		assertFalse(login.isFinishing());
		assertFalse(ContextSave.isLogin);
		assertEquals(0, ContextSave.userId);
		// Nothing is written to preferences on a refused login.
		assertFalse(prefs(login).contains("loginName"));

		// The register button opens RegsterActivity and closes the login screen.
		login.findViewById(R.id.zhucebtn).performClick();
		assertTrue(next(login) instanceof RegsterActivity);
		assertTrue(login.isFinishing());
	}

	private static void fillRegistration(Activity reg, String name, String password, String again, String realName,
			String phone, String email) {
		type(reg, R.id.uname2, name);
		type(reg, R.id.pwd2, password);
		type(reg, R.id.repwd2, again);
		type(reg, R.id.rename2, realName);
		type(reg, R.id.phone2, phone);
		type(reg, R.id.email2, email);
	}

	@Test
	public void registrationLogsTheNewUserInAndOpensTheMessageBoard() {
		int mark = server.requestLog().size();
		Activity reg = start(RegsterActivity.class);
		fillRegistration(reg, "zhaoliu", "pw1234", "pw1234", "赵六", "13852000009", "");
		reg.findViewById(R.id.zhucebtn2).performClick();
		assertTrue(waitFor(reg::isFinishing, 5000));

		// An empty email is still sent as an empty parameter; the real name is percent-encoded
		// like the login name.
		assertEquals(Arrays.asList("reg&userName=zhaoliu&passWord=pw1234&rename=%E8%B5%B5%E5%85%AD&phone=13852000009&email="),
				accountRequestsSince(mark));
		assertTrue(ContextSave.isLogin);
		assertEquals("zhaoliu", ContextSave.loginName);
		int userId = ContextSave.userId;
		// The server assigns the new id, and it must be above 103, the id the login test expects.
		assertTrue(userId > 103);
		assertEquals("zhaoliu", prefs(reg).getString("loginName", null));
		assertEquals(userId, prefs(reg).getInt("userId", 0));

		// After registering, the message board opens and loads this user's messages with the newly
		// assigned id.
		Activity board = next(reg);
		assertTrue(board instanceof LeveMessageActivity);
		assertTrue(waitFor(() -> server.requestLog().contains(
				"/ydg3web/WebViews/Ptly.aspx?method=getMyPtlyInfo&ptlyType=1,2,3&userId=" + userId), 5000));
	}

	@Test
	public void registrationStoppedWithBackShowsNothingLate() throws Exception {
		// Kept so the finally block puts the shared static URL back for later tests.
		String url = URLTools.REGSTER_URL;
		// Port 0 picks a free port; the socket takes one queued connection on loopback and replies
		// only when the test writes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The template keeps the five placeholders the app fills when it builds the request.
			URLTools.REGSTER_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/?{0}{1}{2}{3}{4}";
			Activity reg = start(RegsterActivity.class);
			fillRegistration(reg, "zhaoliu", "pw1234", "pw1234", "赵六", "13852000009", "");
			reg.findViewById(R.id.zhucebtn2).performClick();
			// accept blocks until the app connects, so the request is in flight when Back is
			// pressed.
			Socket held = silent.accept();
			Dialog progress = ShadowDialog.getLatestDialog();
			// Back on the progress dialog cancels the registration and closes the dialog.
			progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(progress.isShowing());
			// A success answer arrives only after the cancel; a bare HTTP/1.0 header and JSON body
			// are enough.
			held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"success\":true,\"userId\":9}".getBytes());
			held.close();
			// None of a toast, finishing or a login may follow within 2 seconds; waitFor returning
			// false is the pass.
			assertFalse(waitFor(() -> toast() != null || reg.isFinishing() || ContextSave.isLogin, 2000));
		} finally {
			URLTools.REGSTER_URL = url;
		}
	}

	@Test
	public void registrationChecksRefuseInOrderWithTheirToastsAndSendNothing() {
		Activity reg = start(RegsterActivity.class);
		String[][] steps = {
				{ " ", "", "", "", "", "", "请输入用户名!" },
				{ TWENTY + "u", "", "", "", "", "", "用户名长度不能超过20字符!" },
				{ TWENTY, " ", "", "", "", "", "请输入登录密码!" },
				{ TWENTY, TWENTY + "p", "", "", "", "", "密码长度不能超过20字符!" },
				{ TWENTY, TWENTY, " ", "", "", "", "请输入确认密码!" },
				{ TWENTY, "pw1234", "pw12345", "", "", "", "密码和确认密码不符!" },
				{ TWENTY, "pw1234", "pw1234", " ", "", "", "请输入您的姓名!" },
				{ TWENTY, "pw1234", "pw1234", TWENTY + "n", "", "", "姓名长度不能超过20字符!" },
				{ TWENTY, "pw1234", "pw1234", TWENTY, " ", " ", "请留下联系方式,电话或者邮箱!" },
				{ TWENTY, "pw1234", "pw1234", "赵六", "0514-80000030000000000", "", "联系电话长度不能超过20字符!" },
				{ TWENTY, "pw1234", "pw1234", "赵六", "1385200000", "", "请输入格式正确的电话号码!" },
				{ TWENTY, "pw1234", "pw1234", "赵六", "0514-8000003", "abcdefghijklmnop@b.cn", "邮箱地址长度不能超过20字符!" },
				{ TWENTY, "pw1234", "pw1234", "赵六", "", "zl@example", "请输入格式正确的邮箱地址!" } };
		for (String[] s : steps) {
			fillRegistration(reg, s[0], s[1], s[2], s[3], s[4], s[5]);
			reg.findViewById(R.id.zhucebtn2).performClick();
			// The joined row names the failing case in the assertion message.
			assertEquals(String.join("/", s), s[6], toast());
		}
		assertNull("no request was started", ShadowDialog.getLatestDialog());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void registrationTheServerRefusesShowsItsMessageAndStays() {
		Activity reg = start(RegsterActivity.class);
		fillRegistration(reg, "lisi", "pw1234", "pw1234", "李四", "", "ls2@example.com");
		reg.findViewById(R.id.zhucebtn2).performClick();
		// A server refusal shows its message, and the screen stays open with nobody logged in.
		assertTrue(waitFor(() -> "用户名“lisi”已被注册".equals(toast()), 5000));
		assertFalse(reg.isFinishing());
		assertFalse(ContextSave.isLogin);
		assertNull(shadowOf(reg).getNextStartedActivity());
	}
}
