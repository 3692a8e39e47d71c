/*
 * Robolectric tests of the provide screens: PostProvide lists the user's provides and AddProvide
 * creates one. Most tests register a user with BailinRun and start the app, and start() also waits
 * until the tab has loaded the empty list from the stub server. Activities launched for a result
 * are not connected to each other here. So add() and the first test open AddProvide themselves and
 * pass its result back to PostProvide with receiveResult. The checks cover listed rows and
 * thumbnails, deletion, a third add refused, input checks, the unregistered view, and a tab opened
 * after a failed start login.
 */
package com.pridato.android.bailin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.activity.AddProvide;
import com.pridato.android.bailin.client.ui.activity.PostProvide;
import com.pridato.android.bailin.client.ui.activity.Register;
import com.pridato.android.bailin.client.ui.adapter.MyProvideAdapter;
import com.pridato.android.bailin.parcelableBeans.Provide;
import com.pridato.android.bailin.service.net.HttpProtocol;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BailinProvideTest {

	@Before
	public void setUp() {
		BailinRun.reset();
		// the adapter's list is static: a new start has none yet
		ReflectionHelpers.<List<Provide>> getStaticField(MyProvideAdapter.class, "myProvides").clear();
	}

	@After
	public void tearDown() {
		BailinRun.stop();
	}

	/** Starts logged in and opens the provide tab once it has my provides (none) from the server. */
	private PostProvide start() {
		// Here the number is set before start(), so the start's own login uses it, and the next
		// wait holds until that login is done.
		SessionManager.mobile = BailinRun.registerUser("小林");
		BailinRun.start();
		BailinRun.waitFor(() -> SessionManager.isLogined);
		PostProvide provide = BailinRun.tab(PostProvide.class);
		// The empty-list view becomes visible only after the server's answer arrives, so this
		// waits for the load and not just for the tab.
		BailinRun.waitFor(() -> provide.findViewById(R.id.my_provides_empty).getVisibility() == View.VISIBLE);
		return provide;
	}

	/** Adds a provide from the tab, with a camera photo or without one. */
	private static void add(PostProvide provide, String name, boolean photo) throws Exception {
		provide.findViewById(R.id.add_provide).performClick();
		// Takes the started-for-result intent now, so that AddProvide's result can be delivered
		// against it later.
		ShadowActivity.IntentForResult addIntent = shadowOf(provide).getNextStartedActivityForResult();
		AddProvide add = BailinRun.tab(AddProvide.class);
		if (photo) {
			add.findViewById(R.id.add_provide_photo).performClick();
			// BailinRun.takePicture returns a picture made with Color.RED to the activity as the
			// camera's result.
			BailinRun.takePicture(add, Color.RED);
		}
		((EditText) add.findViewById(R.id.add_provide_name)).setText(name);
		((EditText) add.findViewById(R.id.add_provide_description)).setText("上门");
		add.findViewById(R.id.add_provide_btn).performClick();
		BailinRun.waitFor(add::isFinishing);
		// receiveResult calls PostProvide's onActivityResult with AddProvide's result code, and
		// the tab's list is only checked after this delivery.
		shadowOf(provide).receiveResult(addIntent.intent, shadowOf(add).getResultCode(), null);
	}

	@Test
	public void addAProvideWithACameraPhotoListItAndDeleteIt() throws Exception {
		PostProvide provide = start();
		provide.findViewById(R.id.add_provide).performClick();
		ShadowActivity.IntentForResult addIntent = shadowOf(provide).getNextStartedActivityForResult();
		// The add button must open AddProvide for a result, not as a plain activity start.
		assertEquals(AddProvide.class.getName(), addIntent.intent.getComponent().getClassName());

		AddProvide add = BailinRun.tab(AddProvide.class);
		ImageView photo = (ImageView) add.findViewById(R.id.add_provide_photo);
		photo.performClick();
		File picture = BailinRun.takePicture(add, Color.RED);
		// the picture shows round: a circle as wide as the view, painted with the photo
		List<Paint> circles = new ArrayList<>();
		// Draws the photo into a Canvas whose drawCircle records each paint and checks the radius
		// is half the view's width within 0.5; for a view 100 pixels wide that is 50.
		photo.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				assertEquals(photo.getWidth() / 2f, radius, 0.5f);
				circles.add(paint);
			}
		});
		assertEquals(1, circles.size());
		// Exactly one circle, filled through a BitmapShader from the photo's bitmap, is what makes
		// the picture show round.
		assertTrue(circles.get(0).getShader() instanceof BitmapShader);

		((EditText) add.findViewById(R.id.add_provide_name)).setText("修电脑");
		((EditText) add.findViewById(R.id.add_provide_description)).setText("上门修台式机和笔记本");
		add.findViewById(R.id.add_provide_btn).performClick();
		BailinRun.waitFor(add::isFinishing);
		shadowOf(provide).receiveResult(addIntent.intent, shadowOf(add).getResultCode(), null);

		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		// The new provide is listed without a reload: its row shows the name and a thumbnail whose
		// top-left pixel is red, the colour of the taken photo.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("修电脑", ((TextView) row.findViewById(R.id.provide_name)).getText().toString());
		BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.provide_image)).getDrawable();
		assertEquals(Color.RED, thumbnail.getBitmap().getPixel(0, 0));
		assertEquals(View.GONE, provide.findViewById(R.id.my_provides_empty).getVisibility());
		// the photo went up with it: the server serves it as the thumbnail
		try (InputStream in = new URL(((Provide) list.getItemAtPosition(0)).thumbnailUrl).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}

		// a tab that has none yet lists it from the server
		ReflectionHelpers.<List<Provide>> getStaticField(MyProvideAdapter.class, "myProvides").clear();
		// With the static list emptied, the tab has to fetch the provide from the server, and the
		// description check shows the whole record came back.
		PostProvide again = BailinRun.tab(PostProvide.class);
		ListView listed = (ListView) again.findViewById(R.id.my_provides_lv);
		BailinRun.waitFor(() -> listed.getCount() == 1);
		assertEquals("上门修台式机和笔记本", ((Provide) listed.getItemAtPosition(0)).description);

		// Clicking the row asks to delete it; the positive button confirms, and the empty view
		// coming back marks that the list was refreshed.
		listed.performItemClick(listed.getAdapter().getView(0, null, listed), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BailinRun.waitFor(() -> again.findViewById(R.id.my_provides_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, listed.getCount());
		// The deletion reached the server as well as the list.
		assertTrue(SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id).isEmpty());
	}

	@Test
	public void aRowWithoutACachedPhotoShowsNoneInTheRowViewOfOneWithIt() throws Exception {
		PostProvide provide = start();
		add(provide, "修电脑", true);
		add(provide, "搬家", false);
		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		// Row 0 has a cached photo; its view is then passed back as convertView for row 1, which
		// has none, to see whether the reused ImageView keeps the old drawable.
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) row.findViewById(R.id.provide_image)).getDrawable());
		list.getAdapter().getView(1, row, list);
		assertEquals("搬家", ((TextView) row.findViewById(R.id.provide_name)).getText().toString());
		// The reused row must show the new name and no image at all.
		assertNull(((ImageView) row.findViewById(R.id.provide_image)).getDrawable());
	}

	@Test
	public void aTabOpenedBeforeTheLoginListsMyProvidesOnceItsOwnLoginIsIn() throws Exception {
		SessionManager.mobile = BailinRun.registerUser("小林");
		// Logs in over HTTP outside the app with a new client, so that a provide can be stored on
		// the server for this number before the app starts.
		HttpProtocol.httpLogin(new DefaultHttpClient(), null, SessionManager.mobile, null, null,
				SessionManager.DEFAULT_LATITUDE, SessionManager.DEFAULT_LONGITUDE);
		HttpProtocol.httpAddAProvide("修电脑", "上门", null);
		// the start's login finds no server; the server is back when the tab opens
		String server = HttpProtocol.mStrBaseUrl;
		// Nothing listens on port 1 of the local host, so the start's login fails.
		HttpProtocol.mStrBaseUrl = "http://127.0.0.1:1/controllers/";
		BailinRun.start();
		// This log line marks the failed start login, and the base URL is restored only after it,
		// so that login cannot reach the server.
		BailinRun.waitFor(() -> ShadowLog.getLogsForTag("BailinMain").stream().anyMatch(log -> log.msg.equals("auto login: false")));
		HttpProtocol.mStrBaseUrl = server;
		PostProvide provide = BailinRun.tab(PostProvide.class);
		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		// The tab logs in by itself and then lists the provide added before the start.
		BailinRun.waitFor(() -> list.getCount() == 1);
	}

	@Test
	public void atMostTwoProvides() throws Exception {
		SessionManager.mobile = BailinRun.registerUser("小林");
		BailinRun.start();
		BailinRun.waitFor(() -> SessionManager.isLogined);
		// Two provides are added directly through the command service, without the add screen.
		SessionManager.getInstance().getCmdService().addProvide("修电脑", "上门", null);
		SessionManager.getInstance().getCmdService().addProvide("搬家", "小件", null);
		PostProvide provide = BailinRun.tab(PostProvide.class);
		ListView list = (ListView) provide.findViewById(R.id.my_provides_lv);
		BailinRun.waitFor(() -> list.getCount() == 2);

		// With two listed, a third add is refused by a toast and no activity is started.
		provide.findViewById(R.id.add_provide).performClick();
		assertEquals(provide.getString(R.string.too_many_provides), BailinRun.toast());
		assertNull(shadowOf(provide).getNextStartedActivity());
	}

	@Test
	public void addProvideAsksForANameAndADescription() throws Exception {
		start();
		// AddProvide is opened directly, without the tab's add button.
		AddProvide add = BailinRun.tab(AddProvide.class);
		((EditText) add.findViewById(R.id.add_provide_description)).setText("上门");
		// An empty name and then a description of one space are each refused with their own toast,
		// and nothing reaches the server.
		add.findViewById(R.id.add_provide_btn).performClick();
		assertEquals(add.getString(R.string.please_input_provide_name), BailinRun.toast());
		((EditText) add.findViewById(R.id.add_provide_name)).setText("修电脑");
		((EditText) add.findViewById(R.id.add_provide_description)).setText(" ");
		add.findViewById(R.id.add_provide_btn).performClick();
		assertEquals(add.getString(R.string.please_input_provide_description), BailinRun.toast());
		assertFalse(add.isFinishing());
		assertTrue(SessionManager.getInstance().getCmdService().getProvidesByUserId(SessionManager.userProfile.id).isEmpty());
	}

	@Test
	public void withoutAMobileTheTabAsksToRegister() {
		// This test sets no SessionManager.mobile, so the tab shows the not-registered panel, and
		// its button opens Register.
		BailinRun.start();
		PostProvide provide = BailinRun.tab(PostProvide.class);
		assertEquals(View.VISIBLE, provide.findViewById(R.id.my_provides_not_registered).getVisibility());
		provide.findViewById(R.id.my_provides_register).performClick();
		assertEquals(Register.class.getName(), shadowOf(provide).getNextStartedActivity().getComponent().getClassName());
	}
}
