/*
 * Opens the in-game web browser through Cocos2dxHelper and checks both of its forms: a
 * MyWebBrowserDialog over GameActivity, and a portrait MyWebBrowserActivity started by Intent.
 * Each test idles the main looper after opening, then takes the newest dialog or builds the
 * started activity. It then drives the buttons, the WebView shadow and the WebChromeClient. A
 * close shows up as the engine call nativeWebBrowserCloseClick, carrying the number passed when
 * the browser was opened. ShadowWebView records the loads without fetching, so the loopback URL is
 * never contacted.
 */
package com.miratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.datang.ab.R;
import com.game.GameActivity;
import com.game.GameTestSupport;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	private static final String URL = "http://127.0.0.1:1/notice.html";
	private GameActivity activity;
	/**
	 * Collects the Uris handed to file chooser callbacks; a cancelled choice adds null.
	 */
	private final List<Uri> picked = new ArrayList<Uri>();

	@Before
	public void launch() {
		activity = GameTestSupport.launch();
	}

	@Test
	public void dialogFitsDisplayButtonsActAndCloseReports() {
		// A width of 5000 exceeds the display and is cut to the display width, and a height of
		// 300.5 becomes 300.
		Cocos2dxHelper.openWebBrowser(URL, 5000f, 300.5f, true, true, 30, false);
		GameTestSupport.idle();
		MyWebBrowserDialog dialog = (MyWebBrowserDialog) ShadowDialog.getLatestDialog();

		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), dialog.getWindow().getAttributes().width);
		assertEquals(300, dialog.getWindow().getAttributes().height);
		ShadowWebView web = shadowOf((WebView) dialog.findViewById(R.id.webshow));
		assertEquals(URL, web.getLastLoadedUrl());
		// Two history entries give the back and forward buttons somewhere to go.
		web.pushEntryToHistory(URL);
		web.pushEntryToHistory("http://127.0.0.1:1/other.html");
		dialog.findViewById(R.id.BackBtn).performClick();
		dialog.findViewById(R.id.ForwardBtn).performClick();
		dialog.findViewById(R.id.RefrashBtn).performClick();
		dialog.findViewById(R.id.BrowserBtn).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(URL, web.getLastLoadedUrl());
		// The browser button hands the current URL to an outside app with ACTION_VIEW.
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(URL, outside.getDataString());

		ViewGroup bg = (ViewGroup) dialog.findViewById(R.id.RelativeLayout_bg);
		// The close control is the last child of the background layout.
		bg.getChildAt(bg.getChildCount() - 1).performClick();
		// 30 is the number passed to openWebBrowser, and the close report is the first engine call
		// in this test.
		assertEquals("nativeWebBrowserCloseClick 30", GameTestSupport.engineCalls().get(0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dialogFileChooserResultComesThroughActivity() {
		Cocos2dxHelper.openWebBrowser(URL, 400f, 300f, false, false, 60, true);
		GameTestSupport.idle();
		MyWebBrowserDialog dialog = (MyWebBrowserDialog) ShadowDialog.getLatestDialog();
		MyWebBrowserDialog.MyWebChromeClient chrome = (MyWebBrowserDialog.MyWebChromeClient)
				shadowOf((WebView) dialog.findViewById(R.id.webshow)).getWebChromeClient();

		// The chooser is started for a result on GameActivity, and the result delivered there
		// reaches the dialog's callback.
		chrome.openFileChooser(picked::add, "image/*", "");
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));

		assertEquals(Uri.parse("content://photos/1"), picked.get(0));
	}

	@Test
	public void downloadThatNoAppCanViewLeavesBrowsersOpen() {
		Cocos2dxHelper.openWebBrowser(URL, 400f, 300f, false, false, 60, false);
		Cocos2dxHelper.openPortraitWebBrowser(URL, false, true, 24, false);
		GameTestSupport.idle();
		MyWebBrowserDialog dialog = (MyWebBrowserDialog) ShadowDialog.getLatestDialog();
		MyWebBrowserActivity browser = Robolectric.buildActivity(MyWebBrowserActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// With activity checking on, starting an Intent that no app resolves throws instead of
		// being recorded.
		shadowOf(activity.getApplication()).checkActivities(true);

		for (WebView web : new WebView[] {dialog.findViewById(R.id.webshow), browser.findViewById(R.id.webshow)}) {
			// The made-up scheme and MIME type match no app, for the dialog's WebView and the
			// activity's WebView alike.
			shadowOf(web).getDownloadListener().onDownloadStart("zz://host/a.bin", "", "", "application/x-zz", 10);
		}
		assertTrue(dialog.isShowing());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void portraitBrowserShowsBarsFromBundleAndBackCloses() {
		// With these two booleans after the URL, the test expects a hidden top bar and a visible
		// bottom bar.
		Cocos2dxHelper.openPortraitWebBrowser(URL, false, true, 24, false);
		GameTestSupport.idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		MyWebBrowserActivity browser = Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();

		assertEquals(URL, shadowOf((WebView) browser.findViewById(R.id.webshow)).getLastLoadedUrl());
		assertEquals(View.GONE, browser.findViewById(R.id.MyLayout_top).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.MyLayout_bottom).getVisibility());

		MyWebBrowserActivity.MyWebChromeClient chrome = (MyWebBrowserActivity.MyWebChromeClient)
				shadowOf((WebView) browser.findViewById(R.id.webshow)).getWebChromeClient();
		chrome.openFileChooser(picked::add);
		Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
		// A cancelled choice with no data still answers the callback, once, with null.
		shadowOf(browser).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(1, picked.size());
		assertNull(picked.get(0));

		// Back closes this activity and reports 24, the number passed when it was opened.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
		assertEquals("nativeWebBrowserCloseClick 24", GameTestSupport.engineCalls().get(0));
	}
}
