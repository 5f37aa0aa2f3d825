/*
 * Checks that the local-notification calls on GameActivity reach MyNotificationService as service
 * starts, and that the service keeps each message in SharedPreferences and shows the due ones.
 * Robolectric only records startService calls, so deliver() pops each recorded Intent and passes
 * it to the single service instance built in setUp. It returns the start types read from
 * SERVICE_START_TYPE. Each message is saved under notif_title_, notif_msg_, notif_time_ and
 * notif_repeat_ keys with its tag appended, and notif_alltags joins the tags with underscores.
 * Fresh service instances built without an Intent show that saved messages are read back and
 * checked without any call from the activity.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private Application app;
	private ShadowApplication shadowApp;
	private ActivityController<GameActivity> controller;
	private MyNotificationService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		controller = GameTestSupport.launchController();
		GameActivity.removeAllLocalNotifications();
		// Clearing first means the service is built from the clearing start with start id 1, and
		// deliver() then drains whatever else was queued.
		Intent first = shadowApp.getNextStartedService();
		service = Robolectric.buildService(MyNotificationService.class, first).create().startCommand(0, 1).get();
		deliver();
	}

	/** The message list is static and its timer outlives the test: leave nothing due behind. */
	@After
	public void tearDown() {
		GameActivity.removeAllLocalNotifications();
		deliver();
	}

	/** Hands every recorded start to the running service, as Android would. */
	private List<Integer> deliver() {
		List<Integer> types = new ArrayList<Integer>();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			types.add(intent.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
			// Start ids continue from 2, after the id 1 used when the service was built.
			service.onStartCommand(intent, 0, types.size() + 1);
		}
		return types;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("EnginePrefsName_", Context.MODE_PRIVATE);
	}

	private List<String> allTags() {
		// With no tags saved, the stored string is empty and splits to a single empty string, not
		// to an empty list.
		return Arrays.asList(prefs().getString("notif_alltags", "").split("_"));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void assertShown(int tag, String title, String text) {
		Notification n = notifications().getNotification(tag);
		assertNotNull("notification " + tag, n);
		// String.valueOf turns a missing title or text into "null", so the assertion reports a
		// readable mismatch instead of throwing a NullPointerException.
		assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void addedMessagesAreSavedAndIndexed() {
		GameActivity.addLocalNotification(600, 0, "T1", "M1", true, "", 11);
		GameActivity.addLocalNotification(900, 4, "T2", "M2", false, "", 12);
		deliver();

		assertEquals(Arrays.asList("11", "12"), allTags());
		assertEquals("T1", prefs().getString("notif_title_11", null));
		assertEquals("M2", prefs().getString("notif_msg_12", null));
		assertEquals("4", prefs().getString("notif_repeat_12", null));
		long now = System.currentTimeMillis() / 1000;
		// Times are stored as epoch seconds; 5 seconds of slack covers the gap between adding the
		// message and reading it back.
		assertTrue(Math.abs(now + 600 - Long.parseLong(prefs().getString("notif_time_11", "0"))) <= 5);
	}

	@Test
	public void checkShowsDueDropsOverdueAndKeepsFuture() throws Exception {
		// A delay of 0 is due now, -3700 is more than an hour past, and 600 is ten minutes ahead;
		// the second entry repeats with value 4.
		GameActivity.addLocalNotification(0, 0, "Once", "one-shot", true, "", 1);
		GameActivity.addLocalNotification(0, 4, "Hourly", "repeat", true, "", 2);
		GameActivity.addLocalNotification(-3700, 0, "Old", "overdue", true, "", 3);
		GameActivity.addLocalNotification(600, 0, "Later", "future", true, "", 4);
		deliver();
		long now = System.currentTimeMillis() / 1000;

		// A new instance built without an Intent runs the due check from saved state, and the poll
		// waits for tags 1 and 3 to be dropped.
		Robolectric.buildService(MyNotificationService.class).create();
		GameTestSupport.waitFor(10000, () -> allTags().equals(Arrays.asList("2", "4")));

		assertShown(1, "Once", "one-shot");
		assertShown(2, "Hourly", "repeat");
		// Tag 3 is dropped without being shown and tag 4 is kept but not yet shown, which leaves
		// exactly 2 notifications.
		assertNull(notifications().getNotification(3));
		assertNull(notifications().getNotification(4));
		assertEquals(2, notifications().size());
		assertFalse(prefs().contains("notif_msg_1"));
		long next = Long.parseLong(prefs().getString("notif_time_2", "0"));
		// The repeating entry stays, with its next time moved about 3600 seconds past now.
		assertTrue("next " + next, Math.abs(now + 3600 - next) <= 5);
	}

	@Test
	public void removeOneThenAll() {
		GameActivity.addLocalNotification(600, 0, "A", "a", true, "", 5);
		GameActivity.addLocalNotification(600, 0, "B", "b", true, "", 6);
		GameActivity.removeLocalNotification(5);
		deliver();

		assertEquals(Arrays.asList("6"), allTags());
		for (String key : new String[] {"title", "msg", "time", "repeat"}) {
			assertFalse(key, prefs().contains("notif_" + key + "_5"));
		}
		GameActivity.removeAllLocalNotifications();
		deliver();
		// After removing everything, the index holds an empty string rather than being deleted.
		assertEquals("", prefs().getString("notif_alltags", null));
		assertFalse(prefs().contains("notif_msg_6"));
	}

	@Test
	public void newInstanceReloadsSavedMessages() throws Exception {
		// Writes the same keys the service uses, with a time 10 seconds in the past and repeat 0,
		// as an earlier run would have saved them.
		prefs().edit().putString("notif_alltags", "7").putString("notif_title_7", "Saved")
				.putString("notif_msg_7", "from before")
				.putString("notif_time_7", String.valueOf(System.currentTimeMillis() / 1000 - 10))
				.putString("notif_repeat_7", "0").commit();

		Robolectric.buildService(MyNotificationService.class).create();
		GameTestSupport.waitFor(10000, () -> notifications().getNotification(7) != null);

		assertShown(7, "Saved", "from before");
	}

	@Test
	public void pauseAndResumeTellTheService() {
		// Dropping the starts from setUp leaves deliver() only those caused by pause and resume:
		// type 6, then type 7.
		shadowApp.clearStartedServices();
		controller.pause();
		controller.resume();

		assertEquals(Arrays.asList(6, 7), deliver());
	}

	@Test
	public void destroyBroadcastStartsServiceWithType3() {
		// Pausing and stopping before the clear leaves only the start caused by destroy, which is
		// sent once the main looper idles.
		controller.pause().stop();
		shadowApp.clearStartedServices();
		controller.destroy();
		GameTestSupport.idle();

		Intent started = shadowApp.peekNextStartedService();
		assertNotNull(started);
		assertEquals(MyNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(Arrays.asList(3), deliver());
	}
}
