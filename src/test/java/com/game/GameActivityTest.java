/*
 * Robolectric tests of GameActivity started through GameTestSupport: what a launch sets up, that
 * lifecycle hooks reach the SDK, that a second launch onto a running task finishes at once, that
 * listed assets copy into the resource path, and which project string each type gives.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.goldautumn.sdk.minterface.RatelGameSDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launchShowsGlViewStartsServicesAndInitsSdk() {
		GameActivity activity = GameTestSupport.launch();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view must be the content's first child, as placed by setContentView.
		assertSame(activity.getGLSurfaceView(), content.getChildAt(0));
		// Masking leaves only the immersive bit, so other UI flags may also be set.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE, activity.getGLSurfaceView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE);
		assertEquals(activity.getFilesDir() + "/Resources/", Cocos2dxHelper.sResourcePath);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The first started service must be MyNotificationService, marked as started from the
		// game.
		Intent started = app.getNextStartedService();
		assertEquals(MyNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals(GameActivity.SERVICE_START_FROM_GAME, started.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
		// One bound connection, for the download service GameTestSupport registers.
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals("true", Cocos2dxHelper.getStringForKey("short_cut_xzfc", ""));
		assertSame(activity, RatelGameSDK.sActivity);
		// Events are matched as a name, a space and the argument text, as in "initAppsFlyer
		// YOUR_APPSFLYER_DEV_KEY".
		assertTrue(RatelGameSDK.EVENTS.contains("initAppsFlyer YOUR_APPSFLYER_DEV_KEY"));
	}

	@Test
	public void lifecycleReachesSdk() {
		ActivityController<GameActivity> controller = GameTestSupport.launchController();
		// launchController has already run create, start and resume; these run the remaining
		// hooks.
		controller.pause().stop().destroy();

		for (String hook : new String[] {"onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
			assertTrue(hook, RatelGameSDK.EVENTS.contains(hook + " "));
		}
	}

	@Test
	public void repeatLaunchFinishesAndLeavesRunningGameAlone() {
		GameActivity running = GameTestSupport.launch();
		// Cleared so events from the first launch cannot satisfy the asserts below.
		RatelGameSDK.EVENTS.clear();
		ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class);
		// Not being task root is what makes onCreate finish the new instance.
		shadowOf(second.get()).setIsTaskRoot(false);
		second.setup();

		assertTrue(second.get().isFinishing());
		// sContext still points at the first activity, since the second onCreate returned before
		// assigning it.
		assertSame(running, Cocos2dxActivity.getContext());
		assertFalse(RatelGameSDK.EVENTS.contains("onStart "));
		assertFalse(RatelGameSDK.EVENTS.contains("onResume "));
	}

	@Test
	public void copyAssetsToDirCopiesListedAssets() throws IOException {
		GameTestSupport.launch();
		assertTrue(GameActivity.checkNeedCopyAssets());

		long copied = GameActivity.copyAssetsToDir(Cocos2dxHelper.sResourcePath);

		// The expected total is every regular file under src/main/assets, so the copy list must
		// cover all of them for the sums to match.
		long expected = 0;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/assets"))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				expected += Files.size(file);
			}
		}
		assertEquals(expected, copied);
		assertTrue(new File(Cocos2dxHelper.sResourcePath, "Config/config.ini").isFile());
		assertTrue(new File(Cocos2dxHelper.sResourcePath, "Default.jpg").isFile());
		// Once copied, no further copy is needed.
		assertFalse(GameActivity.checkNeedCopyAssets());
	}

	@Test
	public void projectStringsByType() {
		GameActivity activity = GameTestSupport.launch();

		assertEquals(activity.getString(com.datang.ab.R.string.app_name), GameActivity.getProjectString(0));
		assertEquals(activity.getString(com.datang.ab.R.string.copy_msg), GameActivity.getProjectString(1));
		assertEquals(activity.getString(com.datang.ab.R.string.recover_msg), GameActivity.getProjectString(2));
		// Types other than 0, 1 and 2, such as 3, give "".
		assertEquals("", GameActivity.getProjectString(3));
	}
}
