package com.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.goldautumn.sdk.minterface.RatelGameSDK;
import com.miratra.MyDownloadService;
import com.sdk.SDKMgr;
import com.sdk.utils.AjaxWait;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the game as Android would and reads what the engine stand-in was told. */
public final class GameTestSupport {
	private GameTestSupport() {
	}

	public static ActivityController<GameActivity> launchController() {
		Application app = RuntimeEnvironment.getApplication();
		RatelGameSDK.exitSDK();
		RatelGameSDK.EVENTS.clear();
		AjaxWait.getInstance().remove("loginRet");
		SDKMgr.getInstance().mIsInit = false;
		SDKMgr.getInstance().setSid(null);
		// Android would create the bound download service; Robolectric is told which binder to hand out.
		MyDownloadService service = Robolectric.setupService(MyDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MyDownloadService.class), service.onBind(null));
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		return controller;
	}

	public static GameActivity launch() {
		return launchController().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the engine was told, oldest first. */
	public static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEngine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Waits, running the main looper, for an engine call starting with prefix. */
	public static String waitForEngine(String prefix) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			for (String call : engineCalls()) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			sleep(20);
		}
		throw new AssertionError("engine never got " + prefix + "; got " + engineCalls());
	}

	/** Polls condition until it holds, failing after timeoutMs. */
	public static void waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs body on a plain thread without a Looper, as the engine's GL thread calls in. */
	public static void onEngineThread(Runnable body) {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

}
