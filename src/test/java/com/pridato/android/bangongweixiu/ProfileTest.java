/*
 * Checks MyProfile, reached from the more page's profile row, against the stub server. openProfile
 * starts the app without a mobile, then registers one and sets it in SessionManager, so the
 * profile click has to log in before MyProfile starts. serverProfile logs in again to read what
 * the server stored. The tests cover saving a name and email, refusing bad input, and uploading a
 * camera picture that the profile then loads from its server URL.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.MyProfile;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		AppStarter.reset();
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	/**
	 * The app started with a registered mobile that is not logged in yet (as after a failed login
	 * at the start): More's profile logs in and opens MyProfile.
	 */
	private MyProfile openProfile() {
		Activity more = AppStarter.openTab(AppStarter.start(null), 4);
		// Registering only after start means the start had no mobile to log in with; the wait
		// below ends once the profile row has started an activity.
		AppStarter.register("13800138000");
		SessionManager.mobile = "13800138000";
		more.findViewById(R.id.profile_layout).performClick();
		assertTrue(AppStarter.waitFor(() -> shadowOf(more).peekNextStartedActivity() != null));
		assertTrue(SessionManager.isLogined);
		return AppStarter.open(shadowOf(more).getNextStartedActivity());
	}

	/** The user's profile as the server has it now (a new login's answer). */
	private static Profile serverProfile() throws Exception {
		// A fresh login returns the server's current profile, so the asserts see what was saved
		// there rather than the app's userProfile.
		return SessionManager.getInstance().getCmdService().login(null, "13800138000", null, null,
				SessionManager.current_latitude_d, SessionManager.current_longitude_d);
	}

	@Test
	public void profileLogsInAndSavesTheNicknameAndEmail() throws Exception {
		MyProfile profile = openProfile();
		((EditText) profile.findViewById(R.id.my_profile_name)).setText("王工");
		((EditText) profile.findViewById(R.id.my_profile_email)).setText("wang@example.com");
		profile.findViewById(R.id.submit_my_profile).performClick();
		assertTrue(AppStarter.waitFor(() -> profile.isFinishing()));
		assertEquals("王工", SessionManager.userProfile.name);
		assertEquals("王工", serverProfile().name);
		assertEquals("wang@example.com", serverProfile().email);
	}

	@Test
	public void profileRefusesAnEmptyNicknameAndAnInvalidEmail() throws Exception {
		MyProfile profile = openProfile();
		EditText name = (EditText) profile.findViewById(R.id.my_profile_name);
		EditText email = (EditText) profile.findViewById(R.id.my_profile_email);
		name.setText("");
		email.setText("wang@example.com");
		profile.findViewById(R.id.submit_my_profile).performClick();
		// Each refusal shows its toast and keeps MyProfile open; the server's email stays empty,
		// so neither bad submit reached it.
		assertEquals(profile.getString(R.string.name_cannot_empty), AppStarter.toast());
		name.setText("王工");
		email.setText("wang.example.com");
		profile.findViewById(R.id.submit_my_profile).performClick();
		assertEquals(profile.getString(R.string.email_invalid), AppStarter.toast());
		assertFalse(profile.isFinishing());
		assertEquals("", serverProfile().email);
	}

	@Test
	public void aHeadImageFromTheCameraGoesUpAndShows() throws Exception {
		MyProfile profile = openProfile();
		Button change = (Button) profile.findViewById(R.id.change_photo);
		change.performClick();
		// Item 0 of the photo dialog is the camera. Once the picture is taken the button reads
		// save, and it reads change again only when the upload has ended.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File picture = AppStarter.takePicture(profile, Color.MAGENTA);
		assertEquals(profile.getString(R.string.save), change.getText().toString());
		change.performClick();
		assertTrue(AppStarter.waitFor(() -> profile.getString(R.string.change).equals(change.getText().toString())));
		assertEquals(profile.getString(R.string.update_successfully), AppStarter.toast());

		// the URL the server gave holds the picture, and the profile shows it from there
		String url = SessionManager.userProfile.imgUrl;
		assertEquals(url, serverProfile().imgUrl);
		// The bytes served at the URL must equal the taken file. A new MyProfile then loads it,
		// and a magenta top-left pixel shows the uploaded picture reached the view.
		InputStream served = new URL(url).openStream();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), served.readAllBytes());
		served.close();
		MyProfile again = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), MyProfile.class));
		ImageView head = (ImageView) again.findViewById(R.id.my_profile_head_img);
		assertTrue(AppStarter.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(0, 0) == Color.MAGENTA));
	}
}
