/*
 * Shows a web page in a dialog over a Cocos2dxActivity, sized to a requested width and height
 * clamped to the display. The constructor stores the options and clamps the size. onCreate
 * inflates web_browser, sizes the window, binds buttons, adds the close button and configures and
 * loads the WebView. The activity is held only through a weak reference, and each download, script
 * dialog and file chooser calls get() on it at that moment. Closing by the close button or the
 * back key reports originalFPS to the native side and dismisses the dialog.
 */
package com.miratra;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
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

import java.lang.ref.WeakReference;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebBrowserDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Translucent, title-less theme passed to the Dialog constructor.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private int width;
	private int height;
	private String mUrl;
	private boolean bNavBarOn;
	private boolean bToolBarOn;
	private boolean bHideCloseBtn;
	private WebView mWebView;
	/**
	 * Weak, so the dialog does not keep the activity alive; each use calls get().
	 */
	private WeakReference<Cocos2dxActivity> mWeakActivity; 
	private Button backButton;
	private Button forwardButton;
	private Button refreshButton;
	private Button browserButton;
	private TextView mTitle;
	private RelativeLayout layoutTop = null;
	private RelativeLayout layoutBottom = null;
	private RelativeLayout layoutWeb = null;
	private int originalFPS = 60;
	/**
	 * Close-button size and margins, used as raw pixel values by both this dialog and
	 * MyWebBrowserActivity.
	 */
	public static final int CLOSE_BUTTON_WIDTH = 60;
	public static final int CLOSE_BUTTON_HEIGHT = 60;
	public static final int CLOSE_BUTTON_TOP_MARGIN = 8;
	public static final int CLOSE_BUTTON_RIGHT_MARGIN = 16;
	/**
	 * Clamps the requested size to the display before storing it. For example, asking for 2000 by
	 * 500 on a display 1080 wide and 1920 high stores 1080 by 500; smaller requests pass through
	 * unchanged.
	 */
	public MyWebBrowserDialog(Cocos2dxActivity activity, String StrUrl, int width, int height, boolean navBarOn, boolean toolBarOn, int origFPS, boolean HideCloseBtn) {
		super(activity, theme);
		bNavBarOn = navBarOn;
		bToolBarOn = toolBarOn;
		bHideCloseBtn = HideCloseBtn;
		mUrl = StrUrl;
		Window window = this.getWindow(); 
		int maxWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		int maxHeight = window.getWindowManager().getDefaultDisplay().getHeight();
		if(height > maxHeight) {
			height = maxHeight;
		}
		if(width > maxWidth) {
			width = maxWidth;
		}  
		this.width = width;
		this.height = height;
		mWeakActivity = new WeakReference<Cocos2dxActivity>(activity);
		originalFPS = origFPS;
	}
        
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setSize needs the window that setContentView has set up, and setControl must run before
		// setWebStyle because it assigns mWebView.
		this.setContentView(R.layout.web_browser);
		setSize();
		setControl();
		setWebStyle();
	}
	/**
	 * Writes the clamped width and height into the window attributes, so the dialog occupies that
	 * size instead of the theme's default.
	 */
	private void setSize() {
		Window dialogWindow = this.getWindow(); 
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = width;
		lp.height = height;
		dialogWindow.setAttributes(lp);
	}
        
	/**
	 * Binds the layout's views and the four toolbar buttons, and hides the bars whose flags are
	 * off. addCloseButton runs last here because it needs layoutWeb, which is assigned just above.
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
		addCloseButton();
	}
	/**
	 * Same settings and clients as in MyWebBrowserActivity, except that downloads and script
	 * dialogs go through the weakly held activity. loadUrl runs last, after every listener is set.
	 */
	private void setWebStyle()
	{
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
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
		// File-URL pages may not read other file URLs or other origins.
		MyUtility.methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false} );
		MyUtility.methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false} );
	
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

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
				// Downloads go to whichever app handles ACTION_VIEW, started from the activity.
				// If no app matches, nothing happens.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					mWeakActivity.get().startActivity(intent);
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
	 * The margin comes from the dialog's clamped width, not the display's. For example, width 600
	 * gives leftMargin 600 − 60 − 16 = 524 and topMargin 8. With bHideCloseBtn the button is
	 * transparent but still closes on a tap.
	 */
	private void addCloseButton()
	{
		int nCloseBtnWidth = CLOSE_BUTTON_WIDTH;
		int nCloseBtnHeight = CLOSE_BUTTON_HEIGHT;
		final Button buttonClose = new Button(getContext());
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

		// The button is added to layoutWeb before this, so getLayoutParams returns the params its
		// parent assigned.
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(buttonClose
				.getLayoutParams());
		marginParams.leftMargin = width - nCloseBtnWidth
				- CLOSE_BUTTON_RIGHT_MARGIN;
		marginParams.topMargin = CLOSE_BUTTON_TOP_MARGIN;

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
	 * Script dialogs are built on the activity's context from mWeakActivity, not on the dialog's
	 * own context.
	 */
	class MyWebChromeClient extends WebChromeClient
	{
		/**
		 * Uses protocol and host only when a host exists. A file: URL with no host gives its path
		 * part instead. A string that URL cannot parse is returned unchanged.
		 */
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
		 * Returns true so the WebView shows no dialog of its own. The alert cannot be cancelled,
		 * so OK is the only way out, and it confirms the result.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result)
		{
			String newTitle = getTitleFromUrl(url);
			new AlertDialog.Builder(mWeakActivity.get())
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
		 * OK confirms the result and Cancel cancels it; since the dialog is not cancelable, one of
		 * the two always resolves the pending script call.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result)
		{
			String newTitle = getTitleFromUrl(url);
			new AlertDialog.Builder(mWeakActivity.get())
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
		 * Puts the page title into the top bar's text view, even when that bar is hidden.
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
		/**
		 * The new handler is stored on the activity's mWebUploadHandler, not on the dialog,
		 * because a Dialog receives no onActivityResult of its own.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) 
		{
			mWeakActivity.get().mWebUploadHandler = new UploadHandler(mWeakActivity.get());
			mWeakActivity.get().mWebUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
		}
	}
	/**
	 * Dispatches by view id. Refresh reloads the first address mUrl, not the page on screen, and
	 * the browser button passes mUrl to Cocos2dxHelper.openURL.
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
	 * Notifies the native side with originalFPS first and dismisses afterwards, the reverse of the
	 * activity's order.
	 */
	protected void onBack()
	{
		Cocos2dxHelper.nativeWebBrowserCloseClick(originalFPS);
		this.dismiss();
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
}
