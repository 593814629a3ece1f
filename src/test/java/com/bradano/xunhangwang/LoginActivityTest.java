package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bradano.application.UILApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {
	private LoginActivity login;
	private UILApplication app;

	@Before
	public void setUp() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		app = (UILApplication) RuntimeEnvironment.getApplication();
	}

	private EditText field(int id) {
		return (EditText) login.findViewById(id);
	}

	/** A finger's tap on the identity field: a touch down and up at its centre. */
	private void chooseIdentity(int item) {
		View field = login.findViewById(R.id.my_type);
		// The coordinates are the field's own centre in its local space, so the touch lands inside
		// it.
		float x = field.getWidth() / 2f, y = field.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart form a tap instead of performClick, so whatever the field
		// does on touch runs as it would on a device.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Running the main looper lets any work posted by the touch finish before the popup is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow dropdown = shadowOf(app).getLatestPopupWindow();
		assertTrue(dropdown.isShowing());
		dropdown.getContentView().findViewById(item).performClick();
		// Picking an item must also close the dropdown.
		assertTrue(!dropdown.isShowing());
	}

	private String nextScreen() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns null when no screen was started, so a login that opens nothing reads as null
		// instead of throwing.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void passwordLoginSavesTheSignInAndOpensTheMainScreen() throws Exception {
		// my_type2 is the item labelled 我是货主, which later gives login select type "2".
		chooseIdentity(R.id.my_type2);
		assertEquals("我是货主", field(R.id.my_type).getText().toString());
		field(R.id.phone_number).setText("13800000004");
		field(R.id.password).setText("qiye4");
		login.findViewById(R.id.commit_btn).performClick();
		// The login screen finishing marks a completed sign-in, so the saved values are read only
		// after it.
		AppDriver.waitFor(() -> login.isFinishing());
		assertEquals(Xunhangwang3.class.getName(), nextScreen());
		assertEquals("104", app.getToken());
		assertEquals("4", app.getUser_type());
		assertEquals("2", app.getLogin_select_type());
		assertEquals("13800000004", app.getCellphone());
		assertEquals("qiye4", app.getPassword());
	}

	@Test
	public void eachMissingFieldAndARefusalGiveTheirMessage() throws Exception {
		login.findViewById(R.id.commit_btn).performClick();
		assertEquals("请选择您的身份", ShadowToast.getTextOfLatestToast());
		chooseIdentity(R.id.my_type1);
		login.findViewById(R.id.commit_btn).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		field(R.id.phone_number).setText("13800000001");
		login.findViewById(R.id.commit_btn).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		field(R.id.password).setText("wrong");
		login.findViewById(R.id.commit_btn).performClick();
		// A wrong password is refused only by the backend's answer, so the test waits for the
		// toast instead of reading it at once.
		AppDriver.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		field(R.id.password).setText("driver1");
		// The password is corrected before the identity is switched, so the next refusal comes
		// from the identity alone.
		chooseIdentity(R.id.my_type2);
		login.findViewById(R.id.commit_btn).performClick();
		AppDriver.waitFor(() -> "身份选择错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", app.getToken());
	}

	@Test
	public void resetRegisterAndBackTwice() {
		chooseIdentity(R.id.my_type1);
		field(R.id.phone_number).setText("13800000001");
		field(R.id.password).setText("driver1");
		login.findViewById(R.id.reset_btn).performClick();
		// Reset empties all three fields, so their joined text is the empty string.
		assertEquals("", field(R.id.my_type).getText().toString() + field(R.id.phone_number).getText()
				+ field(R.id.password).getText());
		login.findViewById(R.id.register).performClick();
		assertEquals(Register.class.getName(), nextScreen());
		// The first back press only shows the exit toast and keeps the screen open; a second press
		// finishes it.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(login.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertTrue(!login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(login.isFinishing());
	}
}
