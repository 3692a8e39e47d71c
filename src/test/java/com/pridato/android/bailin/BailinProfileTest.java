/*
 * Robolectric tests of the profile screen, driven through BailinRun against its stub server. Each
 * test reaches MyProfile through openProfile, which registers a user and clicks the More tab's
 * profile row. The tests then edit the fields or the head image and wait for the asynchronous
 * save. They check both SessionManager.userProfile and what a fresh login returns from the server
 * through serverProfile.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.More;
import com.pridato.android.bailin.client.ui.activity.MyProfile;
import com.pridato.android.bailin.parcelableBeans.Profile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BailinProfileTest {

	/**
	 * Each test starts from BailinRun.reset(), and the run it starts is ended by BailinRun.stop()
	 * in tearDown.
	 */
	@Before
	public void setUp() {
		BailinRun.reset();
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	/**
	 * Starts the app knowing a registered number but not logged in (as when the start's login
	 * failed), and opens the profile from More, which logs in first.
	 */
	private MyProfile openProfile() {
		// start() runs before mobile is set, so the start's own login has no number to use; the
		// number set afterwards leaves the app registered but not logged in.
		BailinRun.start();
		SessionManager.mobile = BailinRun.registerUser("小林");
		More more = BailinRun.tab(More.class);
		more.findViewById(R.id.profile_layout).performClick();
		// The click logs in before it opens the profile, so the started activity appears only
		// after that round trip, and waitFor polls until it does.
		BailinRun.waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		assertEquals(MyProfile.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		return BailinRun.tab(MyProfile.class);
	}

	/** The profile the server has for the user now, as a new login gets it. */
	private static Profile serverProfile() throws Exception {
		// A new login by the current number, with the other arguments null, returns the profile
		// the server has stored, so it shows what was saved rather than the app's own copy.
		return SessionManager.getInstance().getCmdService().login(null, SessionManager.mobile, null, null,
				SessionManager.current_latitude_d, SessionManager.current_longitude_d);
	}

	@Test
	public void profileLogsInAndSavesANewNicknameAndEmail() throws Exception {
		MyProfile profile = openProfile();
		EditText name = (EditText) profile.findViewById(R.id.my_profile_name);
		assertEquals("小林", name.getText().toString());
		name.setText("老林");
		((EditText) profile.findViewById(R.id.my_profile_email)).setText("lin@example.com");
		profile.findViewById(R.id.submit_my_profile).performClick();
		// Saving is asynchronous, and the activity finishing marks that the server has answered.
		BailinRun.waitFor(profile::isFinishing);

		assertEquals("老林", SessionManager.userProfile.name);
		assertEquals("老林", serverProfile().name);
		assertEquals("lin@example.com", serverProfile().email);
	}

	@Test
	public void profileRefusesAnEmptyNicknameAndAnInvalidEmail() throws Exception {
		MyProfile profile = openProfile();
		EditText name = (EditText) profile.findViewById(R.id.my_profile_name);
		EditText email = (EditText) profile.findViewById(R.id.my_profile_email);
		// A name made of one space counts as empty, and the valid email beside it makes the name
		// check the only one that can fail.
		name.setText(" ");
		email.setText("lin@example.com");
		profile.findViewById(R.id.submit_my_profile).performClick();
		assertEquals(profile.getString(R.string.name_cannot_empty), BailinRun.toast());
		name.setText("老林");
		// With the name now valid, only the email is wrong, so this toast comes from the email
		// check.
		email.setText("lin@example");
		profile.findViewById(R.id.submit_my_profile).performClick();
		assertEquals(profile.getString(R.string.email_invalid), BailinRun.toast());
		assertFalse(profile.isFinishing());
		// Neither submit reached the server, which still holds the registered name.
		assertEquals("小林", serverProfile().name);
	}

	@Test
	public void aHeadImageFromTheGalleryGoesUpAndShows() throws Exception {
		MyProfile profile = openProfile();
		Button change = (Button) profile.findViewById(R.id.change_photo);
		change.performClick();
		// Picks the dialog's item at index 1, the second one, and BailinRun.pickPicture then hands
		// the activity a picture made with Color.BLUE as the chosen image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File picture = BailinRun.pickPicture(profile, Color.BLUE);
		// Once a picture is chosen the button reads save; a second click uploads it, and the label
		// going back to change marks the end of the upload.
		assertEquals(profile.getString(R.string.save), change.getText().toString());
		change.performClick();
		BailinRun.waitFor(() -> change.getText().toString().equals(profile.getString(R.string.change)));
		assertEquals(profile.getString(R.string.update_successfully), BailinRun.toast());

		// the server serves the picture at the URL it gave, which the profile now holds
		String url = SessionManager.userProfile.imgUrl;
		assertEquals(url, serverProfile().imgUrl);
		try (InputStream in = new URL(url).openStream()) {
			// Byte-for-byte equality shows the server stored the uploaded file unchanged.
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}
		ImageView head = (ImageView) BailinRun.tab(MyProfile.class).findViewById(R.id.my_profile_head_img);
		// The head image loads asynchronously from the URL, so the test polls until a bitmap is
		// shown whose top-left pixel is blue.
		BailinRun.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);
	}
}
