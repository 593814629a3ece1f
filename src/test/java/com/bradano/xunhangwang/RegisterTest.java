/*
 * Drives the four registration forms under Robolectric against the test backend. It presses the
 * next-step button before each field is filled, so every missing field must be named by its toast
 * in the form's own order. open sets the shared form field, which click, type and box then use, so
 * each form test calls open first. fillInOrder and fillAccount walk the fields, askCode and
 * refused check the server's answers while the form stays open, and registers checks the saved
 * sign-in, the upload screen it starts and the user row the server keeps.
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradano.application.UILApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends BackendTest {
	/**
	 * Toast expected whenever next step is pressed with the agreement box unticked.
	 */
	private static final String AGREE = "请同意平台使用协议";
	private UILApplication app;
	/**
	 * Activity under test; null until open builds it.
	 */
	private Activity form;

	@Before
	public void setUp() throws Exception {
		app = (UILApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerCellsOpenTheFourForms() {
		// Each click queues an intent, and getNextStartedActivity takes the oldest one off the
		// queue, so the loop matches cells to forms one by one.
		Activity register = Robolectric.buildActivity(Register.class).setup().get();
		assertEquals("注册", text(register, R.id.top_text));
		int[] cells = { R.id.car_resouce_grid1, R.id.car_resouce_grid2, R.id.car_resouce_grid3, R.id.car_resouce_grid4 };
		Class<?>[] forms = { DriverPersonResgisterActivity.class, DriverCompanyRegisterActivity.class,
				OwnerPersonRegisterActivity.class, OwnerCompanyRegisterActivity.class };
		for (int i = 0; i < cells.length; i++) {
			register.findViewById(cells[i]).performClick();
			assertEquals(forms[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		register.findViewById(R.id.car_resourc_back).performClick();
		assertTrue(register.isFinishing());
	}

	@Test
	public void driverPersonRegistersAfterAWrongCode() throws Exception {
		// The second argument is the agreement article's id; the driver forms expect 10 and the
		// owner forms 9.
		open(DriverPersonResgisterActivity.class, "10");
		// Triples of expected toast, field id and value; the field id 0 picks 女 in the sex dialog
		// instead of typing.
		fillInOrder("姓名不能为空", R.id.username, "王师傅", "请选择性别", 0, "女",
				"车牌号不能为空", R.id.car_number, "粤A12345", "驾驶证号不能为空", R.id.driver_number, "D100",
				"行驶证号不能为空", R.id.driving_number, "X200", "身份证号不能为空", R.id.identity_cardnumber, "440100");
		// The code x is given on purpose, so the server refuses it and no user row is added.
		fillAccount("13900000001", "x", "pw1", "pw1");
		refused("验证码错误");
		// The code the backend recorded as sent to this cellphone.
		type(R.id.check_number, backend.sentCodes.get("13900000001"));
		// Driver forms save the login type 1, owner forms 2.
		Map<String, Object> user = registers("注册成功", DriverPersonUploadPicturesActivity.class, "1");
		// user_type differs per form: 1 here, 2 for driver companies, 3 for owner persons, 4 for
		// owner companies.
		assertEquals("1|王师傅|女|粤A12345|D100|X200|440100", fields(user, "user_type", "user_name", "sex", "chepai",
				"dr_num", "dri_num", "id_card"));
	}

	@Test
	public void driverCompanyRegistersItsCellphoneOnce() throws Exception {
		open(DriverCompanyRegisterActivity.class, "10");
		fillInOrder("公司名称不能为空", R.id.username, "快运物流", "营业执照号不能为空", R.id.yyzzh, "Y1",
				"税务登记号不能为空", R.id.swdjh, "S2", "道路行驶证号不能为空", R.id.dlxszh, "L3");
		fillAccount("13900000002", null, "pw2", "pw2");
		Map<String, Object> user = registers("注册成功", DriverCompanyUploadPicturesActivity.class, "1");
		assertEquals("2|快运物流|Y1|S2|L3", fields(user, "user_type", "user_name", "yyzzh", "swdjh", "dlxszh"));
		// The same cellphone is refused a second time and the users table keeps its size.
		refused("该手机号已注册");
	}

	@Test
	public void ownerPersonRegistersWithMatchingPasswords() throws Exception {
		open(OwnerPersonRegisterActivity.class, "9");
		fillInOrder("姓名不能为空", R.id.username, "赵女士", "请选择性别", 0, "男",
				"身份证号不能为空", R.id.identity_cardnumber, "440300");
		// passwords that differ by a space are refused
		fillAccount("13900000003", null, "pw3", "pw3");
		// With the trailing space, pw3 and pw3 followed by a space differ.
		type(R.id.password_edtext1, "pw3 ");
		refused("两次输入的密码不一致");
		type(R.id.password_edtext1, "pw3");
		Map<String, Object> user = registers("注册成功", OwnerPersonUploadPicturesActivity.class, "2");
		assertEquals("3|赵女士|男|440300", fields(user, "user_type", "user_name", "sex", "id_card"));
	}

	@Test
	public void ownerCompanyRegistersWithTheCodeOfItsOwnCellphone() throws Exception {
		open(OwnerCompanyRegisterActivity.class, "9");
		fillInOrder("公司名称不能为空", R.id.username, "远洋贸易", "营业执照号不能为空", R.id.yyzzh, "Y4",
				"税务登记号不能为空", R.id.swdjh, "S5", "货物地址不能为空", R.id.address, "广州黄埔");
		fillAccount("13900000004", null, "pw4", "pw4");
		// The code was sent to the number ending in 04, so after switching to the one ending in 05
		// the same code is refused. Switching back makes it valid again.
		type(R.id.phone_number_edittext, "13900000005");
		refused("验证码错误");
		type(R.id.phone_number_edittext, "13900000004");
		Map<String, Object> user = registers("注册成功", OwnerCompanyUploadPicturesActivity.class, "2");
		assertEquals("4|远洋贸易|Y4|S5|广州黄埔", fields(user, "user_type", "user_name", "yyzzh", "swdjh", "address"));
	}

	/** Opens the form; checks the tick box, the code button without a cellphone and the agreement's page. */
	private void open(Class<? extends Activity> formClass, String article) throws Exception {
		// setup runs the activity through create, start and resume, so its views can be found at
		// once.
		form = Robolectric.buildActivity(formClass).setup().get();
		// box_pic_4 is the unticked box and box_pic_3 the ticked one.
		assertEquals(R.drawable.box_pic_4, box());
		click(R.id.getphone_code);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		click(R.id.click_to_xieyi);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(CarOrGoodsResourcePublic2Activity.class.getName(), page.getComponent().getClassName());
		assertEquals("平台使用协议", page.getStringExtra("text"));
		String url = page.getStringExtra("url");
		assertTrue(url, url.endsWith("/Article/article_info/id/" + article));
		Map<String, Object> seeded = backend.find("articles", "id", article);
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes Scanner return the whole page as one token; the page must contain
		// the title of the seeded article.
		assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(seeded.get("title").toString()));
		in.close();
	}

	/**
	 * Triples of the toast that next step gives while a field is missing, the field (0: the sex dialog) and its
	 * value, in the form's order.
	 */
	private void fillInOrder(Object... steps) {
		// Steps must come in threes, or steps[i + 1] runs past the array.
		for (int i = 0; i < steps.length; i += 3) {
			click(R.id.next_step);
			assertEquals(steps[i], ShadowToast.getTextOfLatestToast());
			if ((Integer) steps[i + 1] == 0) {
				click(R.id.relative_item2);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Item 0 is 男 and every other value clicks item 1.
				shadowOf(dialog).clickOnItem(steps[i + 2].equals("男") ? 0 : 1);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// The sex text is set by posted work, so the main looper is run before it is read.
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(steps[i + 2], text(form, R.id.sex_text));
			} else {
				type((Integer) steps[i + 1], (String) steps[i + 2]);
			}
		}
	}

	/** The account fields in order, with the code given or (null) the one sent; then the agreement's tick box. */
	private void fillAccount(String cellphone, String code, String password, String again) throws Exception {
		fillInOrder("手机号不能为空", R.id.phone_number_edittext, cellphone);
		askCode(cellphone);
		if (code == null) {
			code = backend.sentCodes.get(cellphone);
		}
		// The first toast is matched exactly, leading space included.
		fillInOrder(" 手机验证码不能为空", R.id.check_number, code, "密码不能为空", R.id.password_edtext1, password,
				"两次输入的密码不一致", R.id.password_edtext2, again);
		// The box is first checked while unticked, then ticked, unticked and ticked again, so it
		// ends ticked. Unticking shows its own toast before next step shows AGREE again.
		click(R.id.next_step);
		assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
		click(R.id.check_readxieyi);
		assertEquals(R.drawable.box_pic_3, box());
		click(R.id.check_readxieyi);
		assertEquals(R.drawable.box_pic_4, box());
		assertEquals("请先同意平台使用协议", ShadowToast.getTextOfLatestToast());
		click(R.id.next_step);
		assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
		click(R.id.check_readxieyi);
		assertEquals(R.drawable.box_pic_3, box());
	}

	private void askCode(String cellphone) throws Exception {
		click(R.id.getphone_code);
		// Sending is asynchronous; waitFor polls until the confirmation toast appears.
		AppDriver.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		TextView getCode = form.findViewById(R.id.getphone_code);
		// 60 or 59, since a second of the countdown may already have passed when the text is read.
		assertTrue(getCode.getText().toString().matches("\\((60|59)\\)秒后可重新发送"));
		assertFalse(getCode.isClickable());
		assertTrue(backend.sentCodes.containsKey(cellphone));
	}

	private void refused(String info) throws Exception {
		// Row count before the attempt, to prove the refusal stored nothing.
		int users = backend.table("users").size();
		click(R.id.next_step);
		AppDriver.waitFor(() -> info.equals(ShadowToast.getTextOfLatestToast()));
		// null means no screen was opened.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(users, backend.table("users").size());
	}

	/** Registers: the sign-in is saved and the upload screen opens; the new user as the server keeps it. */
	private Map<String, Object> registers(String toast, Class<?> upload, String loginType) throws Exception {
		click(R.id.next_step);
		// A one-element array lets the lambda store the intent; a local variable captured by a
		// lambda cannot be assigned. The intent is kept because getNextStartedActivity removes it
		// from the queue.
		Intent[] started = new Intent[1];
		AppDriver.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(upload.getName(), started[0].getComponent().getClassName());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// The user row is looked up by the token the app saved, which is the new user's id.
		Map<String, Object> user = backend.find("users", "id", app.getToken());
		assertEquals(text(form, R.id.phone_number_edittext), user.get("cellphone"));
		assertEquals(app.getCellphone(), user.get("cellphone"));
		assertEquals(user.get("password"), app.getPassword());
		assertEquals(loginType, app.getLogin_select_type());
		// The backend is expected to give the new user the id 105.
		assertEquals("105", app.getToken());
		return user;
	}

	private String fields(Map<String, Object> user, String... names) {
		StringBuilder out = new StringBuilder();
		for (String name : names) {
			// A pipe goes before every name but the first; a missing key is appended as null.
			out.append(out.length() > 0 ? "|" : "").append(user.get(name));
		}
		return out.toString();
	}

	private int box() {
		// getCreatedFromResId gives the resource id the box's current drawable was inflated from.
		return shadowOf(((ImageView) form.findViewById(R.id.check_readxieyi)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		form.findViewById(id).performClick();
		// Running the main looper lets posted toasts, dialogs and requests started by the click
		// take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private void type(int id, String value) {
		((TextView) form.findViewById(id)).setText(value);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
