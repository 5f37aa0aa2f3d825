package com.miratra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * Lets a web page pick a file: starts a content picker for request code 100 and hands the result
 * to the page's callback.
 */
public class UploadHandler {
	public static final int FILE_SELECTED = 100;

	private Activity mActivity;
	private ValueCallback<Uri> mUploadMessage;

	public UploadHandler(Activity activity) {
		mActivity = activity;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		mUploadMessage = uploadMsg;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
		mActivity.startActivityForResult(Intent.createChooser(intent, null), FILE_SELECTED);
	}

	/**
	 * Gives the picked Uri, or null when the picker was cancelled.
	 */
	public void onResult(int resultCode, Intent intent) {
		Uri result = null;
		if (resultCode == Activity.RESULT_OK && intent != null) {
			result = intent.getData();
		}
		if (mUploadMessage != null) {
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
