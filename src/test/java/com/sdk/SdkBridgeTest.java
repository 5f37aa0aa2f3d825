/*
 * Checks the SDK calls that GameActivity exposes to the engine against RatelGameSDK, whose EVENTS
 * list records what reached it. Results come back as engine calls of the form
 * "nativeSDKResultCallback <json>", numbered from 0 in call order. Each test reads them by index,
 * so it must count every result that earlier calls produced. The JSON carries a type and a code,
 * and the login and switch results hold a token field that is itself a JSON string. initSDK yields
 * init and then login when it first succeeds, and nothing more when it is called again.
 */
package com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.game.GameActivity;
import com.game.GameTestSupport;
import com.goldautumn.sdk.minterface.RatelGameSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
	private static final String RESULT = "nativeSDKResultCallback ";

	@Before
	public void launch() {
		GameTestSupport.launch();
	}

	/** The index-th result the engine got, as JSON. */
	private static JSONObject result(int index) throws Exception {
		List<String> calls = GameTestSupport.engineCalls();
		// The failure message is the whole call, so a report shows what arrived instead.
		assertTrue(calls.get(index), calls.get(index).startsWith(RESULT));
		return new JSONObject(calls.get(index).substring(RESULT.length()));
	}

	private static String loginToken() throws Exception {
		GameActivity.initSDK("{}");
		// The login is the last result after initSDK, whatever came before it.
		JSONObject login = result(GameTestSupport.engineCalls().size() - 1);
		// The token field is a JSON string, parsed a second time to read tokenid.
		return new JSONObject(login.getString("token")).getString("tokenid");
	}

	@Test
	public void initSdkInitsThenLogsInOnce() throws Exception {
		GameActivity.initSDK("{}");

		assertEquals("init", result(0).getString("type"));
		assertEquals("0", result(0).getString("code"));
		JSONObject login = result(1);
		assertEquals("login", login.getString("type"));
		assertEquals("0", login.getString("code"));
		JSONObject token = new JSONObject(login.getString("token"));
		JSONObject ret = new JSONObject(GameActivity.loginResultSDK());
		assertEquals(token.getString("tokenid"), ret.getString("tokenid"));
		assertEquals(token.getString("userid"), ret.getString("userid"));
		// isInvalidSDK reads 0 while logged in, and 1 after the logout in the switch test.
		assertEquals(0, GameActivity.isInvalidSDK());

		GameActivity.initSDK("{}");
		// The second initSDK adds no result, so the count stays at the init and the login.
		assertEquals(2, GameTestSupport.engineCalls().size());
	}

	@Test
	public void initFailureReportsMinusOne() throws Exception {
		GameActivity.initSDK("not json");

		assertEquals("init", result(0).getString("type"));
		assertEquals("-1", result(0).getString("code"));
		// Bad JSON gives the failed init alone, with no login result after it.
		assertEquals(1, GameTestSupport.engineCalls().size());
	}

	@Test
	public void payBeforeLoginStartsLoginAfterLoginAnswersUnpaid() throws Exception {
		String order = "{\"productId\":\"gem60\",\"price\":6}";
		GameActivity.paySDK(order);
		// Paying before login produces a login result, and the order never reaches the SDK.
		assertEquals("login", result(0).getString("type"));
		assertFalse(RatelGameSDK.EVENTS.contains("pay " + order));

		loginToken();
		GameActivity.paySDK(order);
		// Index 3 because the login from the first pay is 0, and loginToken's init and login are 1
		// and 2.
		JSONObject pay = result(3);
		assertEquals("pay", pay.getString("type"));
		assertEquals("-1", pay.getString("code"));
		assertEquals("unpaid", pay.getString("err"));
	}

	@Test
	public void logoutAndSwitchAccount() throws Exception {
		String token = loginToken();

		GameActivity.switchAccount("");
		JSONObject switched = result(2);
		assertEquals("switchAccount", switched.getString("type"));
		String newToken = new JSONObject(switched.getString("token")).getString("tokenid");
		assertNotEquals(token, newToken);
		// After a switch, the new token appears in loginResultSDK under sid.
		assertEquals(newToken, new JSONObject(GameActivity.loginResultSDK()).getString("sid"));

		GameActivity.logoutSDK();
		assertEquals("logout", result(3).getString("type"));
		assertEquals("0", result(3).getString("code"));
		assertEquals(1, GameActivity.isInvalidSDK());
	}

	@Test
	public void exitGameTerminatesOrIsCancelled() throws Exception {
		GameActivity.exitGame("");
		// The negative button cancels, and exit is reported with code 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameTestSupport.idle();
		assertEquals("exit", result(0).getString("type"));
		assertEquals("1", result(0).getString("code"));

		GameActivity.exitGame("");
		// The positive button ends the game, so nativeTerminateGame false follows the exit result
		// at index 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameTestSupport.idle();
		assertEquals("nativeTerminateGame false", GameTestSupport.engineCalls().get(1));

		GameActivity.exitSDK();
		assertTrue(RatelGameSDK.EVENTS.contains("exitSDK "));
	}

	@Test
	public void reportsReachSdkWithTheirJson() throws Exception {
		String json = "{\"roleId\":\"7\",\"level\":12}";
		JSONObject answer = new JSONObject(GameActivity.postInfoSDK(json));
		assertEquals(json, answer.getString("received"));
		GameActivity.levelUpTo(json);
		GameActivity.createRole(json);
		GameActivity.chargeStatus(json);
		GameActivity.createAccountSDK(json);
		GameActivity.initDataEye(json);
		// channelCenter is recorded as userCenter with nothing after the space, not with its JSON.
		GameActivity.channelCenter(json);

		for (String event : new String[] {"postInfo", "levelUpTo", "createRole", "chargeStatus", "createAccount", "initDataEye"}) {
			assertTrue(event, RatelGameSDK.EVENTS.contains(event + " " + json));
		}
		assertTrue(RatelGameSDK.EVENTS.contains("userCenter "));
	}

	@Test
	public void channelGettersReturnShippedSettings() {
		// Called with an empty argument, each getter returns a fixed setting value.
		assertEquals("10001", GameActivity.getGameChannelId(""));
		assertEquals("ratel", GameActivity.getChannelParameter1(""));
		assertEquals("android", GameActivity.getChannelParameter2(""));
		assertEquals("default", GameActivity.getCustomValue(""));
	}
}
