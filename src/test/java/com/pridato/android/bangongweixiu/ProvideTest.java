/*
 * Robolectric tests of the provide tab (tab 3 of MainTab) and the AddProvide screen, run against
 * the stub server behind AppStarter. setUp also empties MyProvideAdapter's static provide list,
 * because that list outlives an app start in this JVM and would otherwise carry rows from one test
 * into the next. startLoggedIn registers a mobile, starts the app with it and waits for
 * SessionManager.isLogined, so any test that uses it has a user profile and a CmdService. The
 * tests cover adding a provide with a camera photo, listing provides from the server, deleting
 * one, the two-provide limit, the required fields and the case with no mobile.
 */
package com.pridato.android.bangongweixiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pridato.android.bangongweixiu.client.file.UpdateManager;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.activity.AddProvide;
import com.pridato.android.bangongweixiu.client.ui.activity.MainTab;
import com.pridato.android.bangongweixiu.client.ui.activity.PostProvide;
import com.pridato.android.bangongweixiu.client.ui.activity.Register;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProvideTest {

	@Before
	public void setUp() {
		AppStarter.reset();
		// the adapter keeps the list in a static field: a new start holds none
		ReflectionHelpers.<List<Provide>> getStaticField(MyProvideAdapter.class, "myProvides").clear();
	}

	@After
	public void tearDown() {
		AppStarter.stop();
	}

	/** The app started and logged in with a registered mobile. */
	private MainTab startLoggedIn() {
		// register must return a positive value here, and the same mobile goes to start so that
		// the login belongs to the registered user.
		assertTrue(AppStarter.register("13800138000") > 0);
		MainTab main = AppStarter.start("13800138000");
		assertTrue(AppStarter.waitFor(() -> SessionManager.isLogined));
		return main;
	}

	@Test
	public void addAProvideWithAPhotoFromTheCameraListItAndDeleteIt() throws Exception {
		// The list loads after the tab opens, so the empty view is waited for rather than checked
		// at once.
		Activity provide = AppStarter.openTab(startLoggedIn(), 3);
		assertTrue(AppStarter.waitFor(() -> provide.findViewById(R.id.my_provides_empty).getVisibility() == View.VISIBLE));
		provide.findViewById(R.id.add_provide).performClick();
		// The add button starts AddProvide for a result. The recorded IntentForResult is kept
		// because AddProvide's result code is later handed back to this activity through
		// receiveResult.
		ShadowActivity.IntentForResult toAdd = shadowOf(provide).getNextStartedActivityForResult();
		AddProvide add = AppStarter.open(toAdd.intent);

		ImageView photo = (ImageView) add.findViewById(R.id.add_provide_photo);
		photo.performClick();
		// The file takePicture returns is compared byte for byte with what the server serves
		// later, and the green fill is checked again on the row's thumbnail.
		File picture = AppStarter.takePicture(add, Color.GREEN);
		// shown round: one circle as wide as the view, painted with the photo
		final List<Paint> circles = new ArrayList<Paint>();
		// This canvas records each drawCircle call instead of drawing it. The radius must be half
		// the view width within 0.5, so a 200 px wide view passes with any radius from 99.5 to
		// 100.5.
		photo.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				assertEquals(photo.getWidth() / 2f, radius, 0.5f);
				circles.add(paint);
			}
		});
		// One circle whose paint carries a BitmapShader means that the photo itself fills the
		// circle.
		assertEquals(1, circles.size());
		assertTrue(circles.get(0).getShader() instanceof BitmapShader);

		((EditText) add.findViewById(R.id.add_provide_name)).setText("维修空调");
		((EditText) add.findViewById(R.id.add_provide_description)).setText("办公室空调加氟清洗");
		add.findViewById(R.id.add_provide_btn).performClick();
		assertTrue(AppStarter.waitFor(() -> add.isFinishing()));
		// The finished AddProvide's result code is passed back with null data, which is what makes
		// the provide screen add the new row.
		shadowOf(provide).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), null);

		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(Arrays.asList("维修空调", "办公室空调加氟清洗"), AppStarter.texts(row));
		BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.provide_image)).getDrawable();
		// A green pixel at (0, 0) shows that the row displays the taken photo.
		assertEquals(Color.GREEN, thumbnail.getBitmap().getPixel(0, 0));
		// that row reused for a provide whose thumbnail is not cached, has no file name, or is none
		for (String url : new String[] { "http://127.0.0.1/uploads/gone.png", "", null }) {
			MyProvideAdapter.addMyProvide(new Provide(0, 0, "维修打印机", "换硒鼓", url, url, 0, ""));
			// The photo row is passed back in as the convertView. This checks that a reused row
			// loses the green thumbnail when the new provide has no usable image.
			View reused = list.getAdapter().getView(1, row, list);
			assertNull(((ImageView) reused.findViewById(R.id.provide_image)).getDrawable());
			MyProvideAdapter.deleteProvide(0);
		}
		assertEquals(View.GONE, provide.findViewById(R.id.my_provides_empty).getVisibility());
		// the server got the photo: it serves it as the thumbnail
		InputStream served = new URL(((Provide) list.getItemAtPosition(0)).thumbnailUrl).openStream();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), served.readAllBytes());
		served.close();

		// a new provide screen lists it from the server, and deletes it there
		ReflectionHelpers.<List<Provide>> getStaticField(MyProvideAdapter.class, "myProvides").clear();
		PostProvide again = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), PostProvide.class));
		ListView listed = (ListView) again.findViewById(R.id.my_provides_lv);
		assertTrue(AppStarter.waitFor(() -> listed.getCount() == 1));
		assertEquals("办公室空调加氟清洗", ((Provide) listed.getItemAtPosition(0)).description);
		// Tapping the row opens a dialog. Its positive button deletes the provide, and both the
		// screen and the server must end up empty.
		listed.performItemClick(listed.getAdapter().getView(0, null, listed), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppStarter.waitFor(() -> again.findViewById(R.id.my_provides_empty).getVisibility() == View.VISIBLE));
		assertEquals(0, listed.getCount());
		assertTrue(SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id).isEmpty());
	}

	@Test
	public void theTabOpenedBeforeTheLoginEndsListsMyProvides() throws Exception {
		startLoggedIn();
		// The provide is added through CmdService with a null photo, so the server holds one
		// provide before the restart.
		SessionManager.getInstance().getCmdService().addProvide("维修空调", "加氟", null);
		// Saving the mobile under SavedLoginMobile makes the restart log in by itself.
		Config.getmInstance().PString("SavedLoginMobile", "13800138000");
		// the next start finds no update site, and the server answers its logins once the tab is open
		try (ServerSocket closed = new ServerSocket(0)) {
			UpdateManager.UPGRADESITE = "http://127.0.0.1:" + closed.getLocalPort();
		}
		Activity provide;
		// The monitor of the shared StubServer is held until openTab returns, so the tab is
		// already open when the restarted login gets its answer.
		synchronized (StubServer.shared()) {
			provide = AppStarter.openTab(AppStarter.restart(), 3);
		}
		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		assertTrue(AppStarter.waitFor(() -> list.getCount() == 1));
	}

	@Test
	public void noMoreThanTwoProvides() throws Exception {
		MainTab main = startLoggedIn();
		// Two provides already on the server reach the limit: the add button only shows a toast
		// and starts no activity.
		SessionManager.getInstance().getCmdService().addProvide("维修空调", "加氟", null);
		SessionManager.getInstance().getCmdService().addProvide("维修打印机", "换硒鼓", null);
		Activity provide = AppStarter.openTab(main, 3);
		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		assertTrue(AppStarter.waitFor(() -> list.getCount() == 2));
		provide.findViewById(R.id.add_provide).performClick();
		assertEquals(provide.getString(R.string.too_many_provides), AppStarter.toast());
		assertNull(shadowOf(provide).getNextStartedActivity());
	}

	@Test
	public void addProvideNeedsANameAndADescription() throws Exception {
		startLoggedIn();
		// AddProvide is opened straight from an intent. Each missing field gets its own toast, the
		// screen stays open and the server gets nothing.
		AddProvide add = AppStarter.open(new Intent(RuntimeEnvironment.getApplication(), AddProvide.class));
		((EditText) add.findViewById(R.id.add_provide_description)).setText("加氟");
		add.findViewById(R.id.add_provide_btn).performClick();
		assertEquals(add.getString(R.string.please_input_provide_name), AppStarter.toast());
		((EditText) add.findViewById(R.id.add_provide_name)).setText("维修空调");
		((EditText) add.findViewById(R.id.add_provide_description)).setText("");
		add.findViewById(R.id.add_provide_btn).performClick();
		assertEquals(add.getString(R.string.please_input_provide_description), AppStarter.toast());
		assertFalse(add.isFinishing());
		assertTrue(SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id).isEmpty());
	}

	@Test
	public void withoutAMobileTheProvideTabAsksToRegister() {
		// start(null) launches with no mobile, which shows the not-registered view and its
		// register button.
		Activity provide = AppStarter.openTab(AppStarter.start(null), 3);
		assertEquals(View.VISIBLE, provide.findViewById(R.id.my_provides_not_registered).getVisibility());
		provide.findViewById(R.id.my_provides_register).performClick();
		assertEquals(Register.class.getName(), shadowOf(provide).getNextStartedActivity().getComponent().getClassName());
	}
}
