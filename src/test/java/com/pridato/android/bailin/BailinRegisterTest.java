/*
 * Robolectric tests of registration against the stub server that BailinRun.reset() returns. The
 * server is kept so the tests can read the check code it issued for a number. The first test
 * registers through the Register screen reached from More. It then checks that More, PostProvide
 * and ConfirmPost treat the user as registered and that BailinRun.restart() logs in again by the
 * saved number. The second test tries a refused number, an empty code and a wrong code, and checks
 * that the user stays logged out with no number kept.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.ConfirmPost;
import com.pridato.android.bailin.client.ui.activity.More;
import com.pridato.android.bailin.client.ui.activity.MyProfile;
import com.pridato.android.bailin.client.ui.activity.PostProvide;
import com.pridato.android.bailin.client.ui.activity.PostRequest;
import com.pridato.android.bailin.client.ui.activity.Register;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BailinRegisterTest {
	/**
	 * checkCodeFor gives the code this server issued for a number, and null for a number it never
	 * issued one to.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = BailinRun.reset();
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	@Test
	public void registerWithTheCodeTheServerSentLogsInAndKeepsTheNumber() throws Exception {
		assertTrue(BailinRun.dataFolder());
		BailinRun.start();
		More more = BailinRun.tab(More.class);
		more.findViewById(R.id.profile_layout).performClick();
		// With no number yet, the profile row opens Register instead of MyProfile.
		assertEquals(Register.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

		Register register = BailinRun.tab(Register.class);
		((EditText) register.findViewById(R.id.register_mobile)).setText("13912345678");
		register.findViewById(R.id.get_checkCode_btn).performClick();
		// The check-code notice shows once the request has been answered, and only then is the
		// issued code read from the server.
		BailinRun.waitFor(() -> register.findViewById(R.id.check_code_toast).getVisibility() == View.VISIBLE);
		((EditText) register.findViewById(R.id.register_checkCode)).setText(server.checkCodeFor("13912345678"));
		register.findViewById(R.id.register_btn).performClick();
		BailinRun.waitFor(register::isFinishing);
		// Finishing Register means the user is logged in, with the number kept both in the session
		// and in the profile.
		assertTrue(SessionManager.isLogined);
		assertEquals("13912345678", SessionManager.mobile);
		assertEquals("13912345678", SessionManager.userProfile.mobile);

		// More, PostProvide and ConfirmPost find the user registered
		more.findViewById(R.id.profile_layout).performClick();
		assertEquals(MyProfile.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		PostProvide provide = BailinRun.tab(PostProvide.class);
		assertEquals(View.GONE, provide.findViewById(R.id.my_provides_not_registered).getVisibility());
		// ConfirmPost is built directly with the request extras it reads, using
		// PostRequest.COMMONREQUEST as type, and is taken through setup.
		ActivityController<ConfirmPost> confirm = Robolectric.buildActivity(ConfirmPost.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfirmPost.class).putExtra("requestname", "修水管")
						.putExtra("requestcontent", "厨房漏水").putExtra("requestime", 2)
						.putExtra("type", PostRequest.COMMONREQUEST)).setup();
		confirm.get().findViewById(R.id.conf_post_btn).performClick();
		BailinRun.waitFor(confirm.get()::isFinishing);
		// For a registered user the post finishes with result code 5 and starts no other activity.
		assertEquals(5, shadowOf(confirm.get()).getResultCode());
		assertNull(shadowOf(confirm.get()).getNextStartedActivity());
		// Takes the built activity through pause, stop and destroy, so it is gone before the
		// restart.
		confirm.pause().stop().destroy();

		// the number is saved: the next start logs in by it
		BailinRun.restart();
		// The saved number is back as soon as the restart returns, while the login by it finishes
		// later, hence the wait.
		assertEquals("13912345678", SessionManager.mobile);
		BailinRun.waitFor(() -> SessionManager.isLogined);
	}

	@Test
	public void registerRefusesAWrongNumberAnEmptyCodeAndAWrongCode() throws Exception {
		BailinRun.start();
		Register register = BailinRun.tab(Register.class);
		EditText mobile = (EditText) register.findViewById(R.id.register_mobile);
		EditText code = (EditText) register.findViewById(R.id.register_checkCode);
		View registerBtn = register.findViewById(R.id.register_btn);

		// This number is refused: asking for a code shows the mobile toast, and the server never
		// issues a code for it.
		mobile.setText("12345678901");
		register.findViewById(R.id.get_checkCode_btn).performClick();
		assertEquals(register.getString(R.string.please_input_correct_mobile), BailinRun.toast());
		assertNull(server.checkCodeFor("12345678901"));
		// Even with a code filled in, registering with that number is refused with the same toast.
		code.setText("1234");
		registerBtn.performClick();
		assertEquals(register.getString(R.string.please_input_correct_mobile), BailinRun.toast());

		mobile.setText("13912345678");
		code.setText("");
		registerBtn.performClick();
		assertEquals(register.getString(R.string.checkCode_cannot_empty), BailinRun.toast());

		register.findViewById(R.id.get_checkCode_btn).performClick();
		// Waits until the server has issued a code and the notice shows, so the code read next is
		// not null.
		BailinRun.waitFor(() -> server.checkCodeFor("13912345678") != null
				&& register.findViewById(R.id.check_code_toast).getVisibility() == View.VISIBLE);
		// Picks a code that surely differs from the issued one: if the server issued 0000 the test
		// types 0001, and otherwise 0000.
		code.setText(server.checkCodeFor("13912345678").equals("0000") ? "0001" : "0000");
		// The wrong-code answer arrives asynchronously, so the toast count is taken first and the
		// test waits for a newer toast; reading the latest toast at once would still give the
		// empty-code message.
		int toasts = ShadowToast.shownToastCount();
		registerBtn.performClick();
		BailinRun.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(register.getString(R.string.checkCode_wrong), BailinRun.toast());
		// The refusal leaves the screen open, the session logged out and no number kept.
		assertFalse(register.isFinishing());
		assertFalse(SessionManager.isLogined);
		assertNull(SessionManager.mobile);
	}
}
