/*
 * Shows a web page full screen in a translucent activity, set up from the starting intent's extras
 * "url", "navBarOn", "toolBarOn", "hideCloseBtn" and "origFPS". onCreate reads those extras and
 * inflates web_browser. It then binds the views and toolbar buttons, overlays a close button, and
 * finally configures the WebView and loads the URL. Page alerts and confirms appear as native
 * dialogs titled with the page's origin. A page's file chooser goes through an UploadHandler whose
 * picker result comes back in onActivityResult. Closing by the close button or the back key
 * finishes the activity and reports originalFPS to the native side.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datang.ab.R;

import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebBrowserActivity extends Activity implements View.OnClickListener
{
	/**
	 * Address loaded at start and again by the refresh button, taken from the "url" extra.
	 */
	private String mUrl;
	private boolean bNavBarOn;
	private boolean bToolBarOn;
	private boolean bHideCloseBtn;
	private WebView mWebView;
	private Button backButton;
	private Button forwardButton;
	private Button refreshButton;
	private Button browserButton;
	private TextView mTitle;
	private RelativeLayout layoutTop = null;
	private RelativeLayout layoutBottom = null;
	private RelativeLayout layoutWeb = null;
	/**
	 * Frame rate passed back to the native side on close; the "origFPS" extra is read with 60 as
	 * its default, so a missing extra keeps 60.
	 */
	private int originalFPS = 60;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the translucent, title-less style applies to
		// the inflated layout.
		this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		Intent intent = this.getIntent();
		// The starting intent must carry extras; a missing boolean key reads as false, which hides
		// both bars and shows the close button.
		Bundle bundle = intent.getExtras();
		mUrl = bundle.getString("url");
		bNavBarOn = bundle.getBoolean("navBarOn");
		bToolBarOn = bundle.getBoolean("toolBarOn");
		bHideCloseBtn = bundle.getBoolean("hideCloseBtn");
		originalFPS = bundle.getInt("origFPS", 60);
		// The order matters: setControl needs the inflated layout, addCloseButton needs layoutWeb
		// from setControl, and setWebStyle needs mWebView and ends by loading the page.
		this.setContentView(R.layout.web_browser);
		setControl();
		addCloseButton();
		setWebStyle();
	}
	/**
	 * Binds the views of web_browser, gives each of the four toolbar buttons a system icon and
	 * routes their clicks to onClick. A bar whose flag is off is set GONE, so it takes no space in
	 * the layout.
	 */
	private void setControl()
	{
		mWebView = (WebView) findViewById(R.id.webshow);

		backButton = (Button) findViewById(R.id.BackBtn);
		forwardButton = (Button) findViewById(R.id.ForwardBtn);
		refreshButton = (Button) findViewById(R.id.RefrashBtn);
		browserButton = (Button) findViewById(R.id.BrowserBtn);
		mTitle = (TextView) findViewById(R.id.WebTitle);
		layoutTop = (RelativeLayout)findViewById(R.id.MyLayout_top);
		layoutBottom = (RelativeLayout)findViewById(R.id.MyLayout_bottom);
		layoutWeb = (RelativeLayout)findViewById(R.id.RelativeLayout_bg);
		backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
		backButton.setOnClickListener(this);
		forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
		forwardButton.setOnClickListener(this);
		refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
		refreshButton.setOnClickListener(this);
		browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
		browserButton.setOnClickListener(this);
		if (!bNavBarOn) {
			layoutTop.setVisibility(View.GONE);
		}
		if (!bToolBarOn) {
			layoutBottom.setVisibility(View.GONE);
		}
	}
	/**
	 * Created anew each time a page opens a file chooser, and read by onActivityResult.
	 */
	UploadHandler mUploadHandler;
	

	/**
	 * Applies the settings and hooks the download, chrome and view clients before calling loadUrl,
	 * so every listener is in place when the first page starts.
	 */
	private void setWebStyle()
	{
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		// Pages are always fetched from the network rather than from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setSavePassword(false);
		
		// 移除没有用的接口: To void android api bug (security only allow static method to executable)
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface",new Class[] { String.class },new Object[] { "searchBoxJavaBridge_" });
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface",new Class[] { String.class },new Object[] { "accessibility" });
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface",new Class[] { String.class },new Object[] { "accessibilityTraversal" });
		
		// These setters are called by name through MyUtility.methodInvoke rather than directly.
		MyUtility.methodInvoke(webSettings, "setLoadWithOverviewMode", new Class[]{boolean.class}, new Object[]{true} );
		MyUtility.methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true} );
		MyUtility.methodInvoke(webSettings, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});// webkit 内核
		MyUtility.methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true} );
		// Both set to false, so a page loaded from a file URL may not read other file URLs or
		// content from other origins.
		MyUtility.methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false} );
		MyUtility.methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false} );
	
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// History, form data and cache are cleared before the first load, so back navigation and
		// autofill start empty at each opening.
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.requestFocus();

		mWebView.setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength)
			{
				// Downloads are not handled in the page. The URL goes to whichever app handles
				// ACTION_VIEW; if none matches, nothing happens.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

		});
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(mUrl);
	}
	/**
	 * Adds a 60 by 60 close button to layoutWeb near the top-right corner. With bHideCloseBtn its
	 * background is transparent, so the button is invisible but still closes on a tap. For
	 * example, a display 720 wide gives leftMargin 720 − 60 − 16 = 644 and topMargin 8.
	 */
	private void addCloseButton()
	{
		int nCloseBtnWidth = MyWebBrowserDialog.CLOSE_BUTTON_WIDTH;
		int nCloseBtnHeight = MyWebBrowserDialog.CLOSE_BUTTON_HEIGHT;
		final Button buttonClose = new Button(this);
		buttonClose.setWidth(nCloseBtnWidth);
		buttonClose.setHeight(nCloseBtnHeight);
		layoutWeb.addView(buttonClose);
		layoutWeb.requestLayout();

		if (bHideCloseBtn)
		{
			buttonClose.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			buttonClose.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		}

		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBack();
			}
		});

		// The button is added first so that getLayoutParams returns the parameters the parent
		// assigned. These are copied into margin params and then into RelativeLayout params before
		// being applied.
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(buttonClose
				.getLayoutParams());
		marginParams.leftMargin = getWindowManager().getDefaultDisplay().getWidth() - nCloseBtnWidth
				- MyWebBrowserDialog.CLOSE_BUTTON_RIGHT_MARGIN;
		marginParams.topMargin = MyWebBrowserDialog.CLOSE_BUTTON_TOP_MARGIN;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
		buttonClose.setLayoutParams(layoutParams);
		buttonClose.requestLayout();
	}
	/**
	 * Loads every navigated link in this same WebView and returns true, so links never leave for
	 * another app.
	 */
	class MyWebViewClient extends android.webkit.WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url_)
		{
			view.loadUrl(url_);
			return true;
		}
	}

	/**
	 * Turns page script dialogs into AlertDialogs, shows page titles in the top bar and opens file
	 * choosers for upload fields.
	 */
	class MyWebChromeClient extends WebChromeClient
	{
		// 获取title
		private String getTitleFromUrl(String url) 
		{
			String strTitle = url;
			try {
				URL _url = new URL(url);
				String hostname = _url.getHost();
				if (hostname != null && !TextUtils.isEmpty(hostname)) {
					strTitle = _url.getProtocol() + "://" + hostname;
				} else if (url.startsWith("file:")) {
					String name = _url.getFile();
					if (name != null && !TextUtils.isEmpty(name)) {
						strTitle = name;
					}
				} 
			} catch (Exception eer) {
				strTitle = url;
			}
			return strTitle;
		}
		/**
		 * Returning true stops the WebView from showing its own dialog. The dialog cannot be
		 * cancelled, so its only exit is OK, which confirms the result and lets the page's script
		 * continue.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result)
		{
			String newTitle = getTitleFromUrl(url);
			new AlertDialog.Builder(MyWebBrowserActivity.this)
					.setTitle(newTitle)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener()
							{
								public void onClick(
										DialogInterface dialog, int which)
								{
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		}
		/**
		 * OK confirms the result, which the page sees as true, and Cancel cancels it, which the
		 * page sees as false. Back cannot dismiss the dialog, so one of the two always runs.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result)
		{
			String newTitle = getTitleFromUrl(url);
			new AlertDialog.Builder(MyWebBrowserActivity.this)
					.setTitle(newTitle)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener()
							{
								public void onClick(
										DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(
										DialogInterface dialog, int which)
								{
									result.cancel();
								}
							}).setCancelable(false).create().show();

			return true;
		}
		/**
		 * The title goes to the text view in the top bar even when that bar is hidden.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			mTitle.setText(title);
			super.onReceivedTitle(view, title);
		}
		/**
		 * Both shorter forms end at the three-argument form, with an empty accept type and capture
		 * "filesystem".
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	        openFileChooser(uploadMsg, "");
	    }
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, "", "filesystem");
	    }
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) 
		{
			mUploadHandler = new UploadHandler(MyWebBrowserActivity.this);
			mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
		}
	}

	/**
	 * Dispatches by view id. Refresh reloads mUrl, the first address and not the page on screen.
	 * The browser button passes mUrl to Cocos2dxHelper.openURL.
	 */
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.BackBtn)
		{
			mWebView.goBack();
		}
		else if (id == R.id.ForwardBtn)
		{
			mWebView.goForward();
		}
		else if (id == R.id.RefrashBtn)
		{
			mWebView.loadUrl(mUrl);
		}
		else if (id == R.id.BrowserBtn)
		{
			Cocos2dxHelper.openURL(mUrl);
		}
	}
	/**
	 * Finishes the activity, then tells the native side the browser closed and passes originalFPS.
	 */
	protected void onBack()
	{
		finish();
		Cocos2dxHelper.nativeWebBrowserCloseClick(originalFPS);
	}
	/**
	 * The back key closes through onBack, and the event still goes on to the superclass
	 * afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
    	// Only FILE_SELECTED reaches the upload handler; any other result goes to super alone.
    	// mUploadHandler stays null until a page has opened a file chooser.
    	if (requestCode == UploadHandler.FILE_SELECTED) {
    		// Chose a file from the file picker.
	        if (mUploadHandler != null)
                    mUploadHandler.onResult(resultCode, intent);
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
	}
}
