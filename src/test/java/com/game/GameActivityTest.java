package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.goldautumn.sdk.minterface.RatelGameSDK;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launchShowsGlViewStartsServicesAndInitsSdk() {
		GameActivity activity = GameTestSupport.launch();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.getGLSurfaceView(), content.getChildAt(0));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = app.getNextStartedService();
		assertEquals(MyNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(GameActivity.SERVICE_START_FROM_GAME, started.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals("true", Cocos2dxHelper.getStringForKey("short_cut_xzfc", ""));
		assertSame(activity, RatelGameSDK.sActivity);
		assertTrue(RatelGameSDK.EVENTS.contains("initAppsFlyer YOUR_APPSFLYER_DEV_KEY"));
	}

	@Test
	public void lifecycleReachesSdk() {
		ActivityController<GameActivity> controller = GameTestSupport.launchController();
		controller.pause().stop().destroy();

		for (String hook : new String[] {"onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
			assertTrue(hook, RatelGameSDK.EVENTS.contains(hook + " "));
		}
	}
}
