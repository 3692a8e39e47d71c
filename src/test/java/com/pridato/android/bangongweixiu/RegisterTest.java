/*
 * Robolectric tests of registering with a mobile and a check code against the stub server. setUp
 * keeps the StubServer that AppStarter.reset returns, so a test can read the code issued for a
 * mobile through checkCodeFor. The first test walks from the More tab (index 4) to Register and
 * registers. It then checks that the session, the More tab, the provide tab, ConfirmPost and a
 * restart all treat the user as registered. The second test feeds Register a malformed mobile, an
 * empty code and a wrong code, and checks the toast for each and that no login results.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.ConfirmPost;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.activity.MyProfile;
import com.pridato.android.bangongweixiu.client.ui.activity.PostRequest;
import com.pridato.android.bangongweixiu.client.ui.activity.Register;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private StubServer server;

	@Before
	public void setUp() {
		// The server is kept so that tests can read the check code it issued.
		server = AppStarter.reset();
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	@Test
	public void registerWithTheCheckCodeLogsInAndSavesTheMobile() throws Exception {
		MainTab main = AppStarter.start(null);
		Activity more = AppStarter.openTab(main, 4);
		// Without a login, the profile row starts Register, and the test opens that started intent
		// itself.
		more.findViewById(R.id.profile_layout).performClick();
		Register register = AppStarter.open(shadowOf(more).getNextStartedActivity());

		((EditText) register.findViewById(R.id.register_mobile)).setText("13800138000");
		register.findViewById(R.id.get_checkCode_btn).performClick();
		// check_code_toast appears only after the server has answered the code request, hence the
		// wait.
		assertTrue(AppStarter.waitFor(() -> register.findViewById(R.id.check_code_toast).getVisibility() == View.VISIBLE));
		((EditText) register.findViewById(R.id.register_checkCode)).setText(server.checkCodeFor("13800138000"));
		register.findViewById(R.id.register_btn).performClick();
		assertTrue(AppStarter.waitFor(() -> register.isFinishing()));
		assertTrue(SessionManager.isLogined);
		assertEquals("13800138000", SessionManager.mobile);
		assertEquals("13800138000", SessionManager.userProfile.mobile);

		// More, the provide tab and ConfirmPost find the user registered
		more.findViewById(R.id.profile_layout).performClick();
		// Once registered, the same profile row starts MyProfile instead of Register.
		assertEquals(MyProfile.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, AppStarter.openTab(main, 3).findViewById(R.id.my_provides_not_registered).getVisibility());
		// ConfirmPost gets the extras of a common request. With a registered user it finishes with
		// result code 5 and starts no other activity.
		ConfirmPost confirm = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), ConfirmPost.class)
				.putExtra("requestname", "修打印机").putExtra("requestcontent", "卡纸").putExtra("requestime", 2)
				.putExtra("type", PostRequest.COMMONREQUEST));
		confirm.findViewById(R.id.conf_post_btn).performClick();
		assertTrue(AppStarter.waitFor(() -> confirm.isFinishing()));
		assertEquals(5, shadowOf(confirm).getResultCode());
		assertNull(shadowOf(confirm).getNextStartedActivity());

		// the next start logs in with the saved mobile
		AppStarter.restart();
		assertEquals("13800138000", SessionManager.mobile);
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
	}

	@Test
	public void registerRefusesAWrongMobileAnEmptyCodeAndAWrongCode() throws Exception {
		AppStarter.start(null);
		Register register = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), Register.class));
		EditText mobile = (EditText) register.findViewById(R.id.register_mobile);
		EditText checkCode = (EditText) register.findViewById(R.id.register_checkCode);

		mobile.setText("10086");
		// A malformed mobile is refused before any server call: a toast appears and the server
		// holds no code for it.
		register.findViewById(R.id.get_checkCode_btn).performClick();
		assertEquals(register.getString(R.string.please_input_correct_mobile), AppStarter.toast());
		assertNull(server.checkCodeFor("10086"));
		checkCode.setText("1234");
		// Registering with that mobile is refused on the mobile before the code is looked at.
		register.findViewById(R.id.register_btn).performClick();
		assertEquals(register.getString(R.string.please_input_correct_mobile), AppStarter.toast());

		mobile.setText("13800138000");
		checkCode.setText("");
		register.findViewById(R.id.register_btn).performClick();
		assertEquals(register.getString(R.string.checkCode_cannot_empty), AppStarter.toast());

		register.findViewById(R.id.get_checkCode_btn).performClick();
		assertTrue(AppStarter.waitFor(() -> register.findViewById(R.id.check_code_toast).getVisibility() == View.VISIBLE));
		// The sent code always differs from the issued one: if the server issued "0000" the test
		// sends "1111", and otherwise it sends "0000".
		checkCode.setText("0000".equals(server.checkCodeFor("13800138000")) ? "1111" : "0000");
		register.findViewById(R.id.register_btn).performClick();
		// The wrong-code toast comes only after the server replies, so the test waits for it.
		assertTrue(AppStarter.waitFor(() -> register.getString(R.string.checkCode_wrong).equals(AppStarter.toast())));
		assertFalse(register.isFinishing());
		assertFalse(SessionManager.isLogined);
		assertNull(SessionManager.mobile);
	}
}
