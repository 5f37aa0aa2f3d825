package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.game.GameActivity;
import com.game.GameTestSupport;

import org.cocos2dx.extensions.vr.VoiceRecognitionCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineUiTest {
	private GameActivity activity;

	@Before
	public void launch() {
		activity = GameTestSupport.launch();
	}

	@Test
	public void messageDialogShowsTitleAndText() {
		Cocos2dxHelper.showDialog("Notice", "Server is busy");
		GameTestSupport.idle();

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Notice", dialog.getTitle());
		assertEquals("Server is busy", dialog.getMessage());
	}

	@Test
	public void dialogAndExitOkFinishesActivity() {
		Cocos2dxHelper.showDialogAndExit("Error", "Please update");
		GameTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameTestSupport.idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void alertButtonReachesEngineWithItsIndex() {
		Cocos2dxHelper.showAlertDialog("Quit?", "Leave the battle", new String[] {"Stay", "Leave", "Later"}, false);
		GameTestSupport.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertEquals("nativeAlertViewOnClick 1", GameTestSupport.waitForEngine("nativeAlertViewOnClick"));
	}

	@Test
	public void openSettingStartsThatScreenOnly() {
		Cocos2dxHelper.openSetting(3);
		GameTestSupport.idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Cocos2dxHelper.openSetting(8);
		GameTestSupport.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void voiceRecognitionReachesEngine() {
		VoiceRecognitionCallback callback = new VoiceRecognitionCallback();
		callback.OnRecognition("hello", "5", true);
		callback.OnRecognition("bye", "3", false);

		assertEquals("native_OnRecognition hello 5 12", GameTestSupport.engineCalls().get(0));
		assertEquals("native_OnRecognition bye 3 14", GameTestSupport.engineCalls().get(1));
	}
}
