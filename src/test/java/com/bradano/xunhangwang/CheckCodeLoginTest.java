package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradano.application.UILApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class CheckCodeLoginTest extends BackendTest {
	private UILApplication app;

	@Before
	public void setUp() throws Exception {
		app = (UILApplication) RuntimeEnvironment.getApplication();
	}

	/** From the login screen with the phone typed in, as the user gets there. */
	private CheckCodeLoginActivty open(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_number)).setText(phone);
		login.findViewById(R.id.check_code_login).performClick();
		// startNext builds the activity from the intent LoginActivity recorded, so whatever that
		// intent carries reaches the new screen; the cast fails if a different screen was started.
		return (CheckCodeLoginActivty) AppDriver.startNext(app);
	}

	private void chooseType(CheckCodeLoginActivty screen, int position) {
		screen.findViewById(R.id.relative_item1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialoglist);
		assertEquals(4, list.getAdapter().getCount());
		// Passing the position as both position and id mimics a tap on that row; the dialog's
		// listener reports it and dismisses, which is checked next.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aCodeSentToThePhoneSignsIn() throws Exception {
		CheckCodeLoginActivty screen = open("13800000002");
		chooseType(screen, 1);
		assertEquals("车主物流公司", ((TextView) screen.findViewById(R.id.bank_text)).getText().toString());
		TextView getCode = (TextView) screen.findViewById(R.id.getphone_code_text);
		getCode.performClick();
		// The send request is answered on a background thread, so waitFor keeps running the main
		// looper until the tip appears.
		AppDriver.waitFor(() -> screen.findViewById(R.id.tip_text).getVisibility() == View.VISIBLE);
		assertEquals("(60)秒后可重新发送", getCode.getText().toString());
		assertFalse(getCode.isClickable());
		// The real sleep gives background work time, and idleFor then moves the main looper's
		// clock on by one second, so the countdown ticks once, from 60 to 59.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(59)秒后可重新发送", getCode.getText().toString());
		((EditText) screen.findViewById(R.id.check_code)).setText(backend.sentCodes.get("13800000002"));
		screen.findViewById(R.id.login).performClick();
		// The token is saved only once the backend's answer has been handled, so it shows that the
		// login finished before the started screen is read.
		AppDriver.waitFor(() -> "102".equals(app.getToken()));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Xunhangwang3.class.getName(), next.getComponent().getClassName());
		assertEquals("2", app.getUser_type());
		// Row 1 with user type "2" gives select type "1", the same mapping AppDriver.signIn uses,
		// where user types 1 and 2 give type 1.
		assertEquals("1", app.getLogin_select_type());
		assertEquals("13800000002", app.getCellphone());
	}

	@Test
	public void missingPhoneTypeOrCodeAndAWrongCodeAreRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.check_code_login).performClick();
		// With no phone typed, LoginActivity refuses before it starts the code screen.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		CheckCodeLoginActivty screen = open("13800000003");
		screen.findViewById(R.id.getphone_code_text).performClick();
		// Both sending a code and logging in need a type first; only after a type is chosen does
		// an empty code get its own message.
		assertEquals("请选择用户类型", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.login).performClick();
		assertEquals("请选择用户类型", ShadowToast.getTextOfLatestToast());
		chooseType(screen, 2);
		screen.findViewById(R.id.login).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.getphone_code_text).performClick();
		AppDriver.waitFor(() -> screen.findViewById(R.id.tip_text).getVisibility() == View.VISIBLE);
		String code = backend.sentCodes.get("13800000003");
		((EditText) screen.findViewById(R.id.check_code)).setText(code.equals("000000") ? "111111" : "000000");
		screen.findViewById(R.id.login).performClick();
		AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the token at its unset value, the empty string.
		assertEquals("", app.getToken());
	}
}
