package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miratra.UploadHandler;

/**
 * Base activity of the game: loads the engine's native library, shows the GL view and owns the
 * handler that runs the engine's UI requests.
 */
public abstract class Cocos2dxActivity extends Activity {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String GAME_LIBRARY = "game";

	// ===========================================================
	// Fields
	// ===========================================================

	protected static Cocos2dxActivity sContext = null;

	/**
	 * Set when a launch lands on a task that already runs the game; this instance then finishes
	 * at once and leaves the running one alone.
	 */
	protected boolean mRepeatCreate = false;

	Cocos2dxHandler mHandler;

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	/**
	 * Set by MyWebBrowserDialog, whose file chooser results arrive here.
	 */
	public UploadHandler mWebUploadHandler = null;

	public static Context getContext() {
		return sContext;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isTaskRoot()) {
			mRepeatCreate = true;
			finish();
			return;
		}

		sContext = this;
		System.loadLibrary(GAME_LIBRARY);
		mHandler = new Cocos2dxHandler(this);

		mGLSurfaceView = onCreateView();
		mGLSurfaceView.setRenderer(new Cocos2dxRenderer());
		setContentView(mGLSurfaceView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UploadHandler.FILE_SELECTED && mWebUploadHandler != null) {
			mWebUploadHandler.onResult(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public Cocos2dxGLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	public void runOnGLThread(final Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}

	public void resetScreenOriatation(int orientation) {
		setRequestedOrientation(orientation);
	}
}
