/*
 * Runs UI work for the game by dispatching each message on its what code to a dialog, an in-app
 * browser or a system settings screen. Dialog messages carry a DialogMessage or AlertDialogMessage
 * in obj. Browser messages carry their options in the data bundle, and settings messages pick the
 * screen through arg1. The handler holds its activity only weakly and looks it up again when it is
 * needed. Choices from the alert dialog go back to native code on the GL thread as the index of
 * the chosen title.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratra.MyUtility;
import com.miratra.MyWebBrowserActivity;
import com.miratra.MyWebBrowserDialog;

import java.lang.ref.WeakReference;

/**
 * Only what codes 1 to 6 are acted on; a message with any other code falls through the switch and
 * is ignored.
 */
public class Cocos2dxHandler extends Handler {
	// ===========================================================
	// Constants
	// ===========================================================
	public static final int HANDLER_SHOW_DIALOG = 1;
	public static final int HANDLER_SHOW_DIALOG_EXIT = 2;
	public static final int HANDLER_SHOW_ALERT_DIALOG = 3;
	public static final int HANDLER_OPEN_SETTING = 4;
	public static final int HANDLER_OPEN_WEB_BROWSER = 5;
	public static final int HANDLER_OPEN_PORTRAIT_WEB_BROWSER = 6;

	// ===========================================================
	// Fields
	// ===========================================================

	private WeakReference<Cocos2dxActivity> mActivity;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Cocos2dxHandler(final Cocos2dxActivity activity) {
		// The weak reference keeps queued messages from holding the activity alive, so each
		// handler method fetches it again with get().
		this.mActivity = new WeakReference<Cocos2dxActivity>(activity);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case HANDLER_SHOW_DIALOG:
			this.showDialog(msg);
			break;
		case HANDLER_SHOW_DIALOG_EXIT:
			this.showDialogAndExit(msg);
			break;
		case HANDLER_SHOW_ALERT_DIALOG:
			// Here obj must be an AlertDialogMessage, and its button titles become the dialog's
			// list items.
			AlertDialogMessage alertDialogMsg = (AlertDialogMessage) msg.obj;
			this.showAlertDialog(alertDialogMsg.title, alertDialogMsg.message,
					alertDialogMsg.buttonTitles, alertDialogMsg.bCancelOutside);
			break;
		case HANDLER_OPEN_PORTRAIT_WEB_BROWSER:
			// The whole data bundle is copied into the intent, so MyWebBrowserActivity receives
			// every key the sender put in.
			Bundle extras = msg.getData();
			Intent intent = new Intent(mActivity.get(),
					MyWebBrowserActivity.class);
			intent.putExtras(extras);
			mActivity.get().startActivity(intent);
			break;
		case HANDLER_OPEN_WEB_BROWSER:
			Bundle b = msg.getData();
			// Width and height are sent as floats, and the int casts truncate them toward zero, so
			// 320.9 becomes 320.
			MyWebBrowserDialog alert = new MyWebBrowserDialog(mActivity.get(),
					b.getString("url"), (int) b.getFloat("width"),
					(int) b.getFloat("height"), b.getBoolean("navBarOn"),
					b.getBoolean("toolBarOn"), b.getInt("origFPS"),
					b.getBoolean("hideCloseBtn"));

			alert.show();
			break;
		case HANDLER_OPEN_SETTING: {
			Intent settings = null;
			// arg1 selects the screen, from 0 for the general settings list up to 7 for
			// application management; for example, 3 opens Wi-Fi settings.
			switch (msg.arg1) {
			case 0:
				settings = new Intent(Settings.ACTION_SETTINGS);
				break;
			case 1:
				settings = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				break;
			case 2:
				settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				break;
			case 3:
				settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
				break;
			case 4:
				settings = new Intent(Settings.ACTION_APN_SETTINGS);
				break;
			case 5:
				settings = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				break;
			case 6:
				settings = new Intent(Settings.ACTION_SOUND_SETTINGS);
				break;
			case 7: settings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				break;
			default:
				// An unknown arg1 such as 8 returns before startActivity, so no screen is opened.
				return;
			}
			mActivity.get().startActivity(settings);
		}
			break;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void showDialog(final Message msg) {
		Cocos2dxActivity theActivity = this.mActivity.get();
		// Here obj must be a DialogMessage holding the title and the message.
		DialogMessage dialogMessage = (DialogMessage) msg.obj;

		AlertDialog alertDialog = new AlertDialog.Builder(theActivity)
				.setTitle(dialogMessage.title)
				.setMessage(dialogMessage.message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		// Touches outside the dialog don't dismiss it, but the back key still can.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	private void showDialogAndExit(final Message msg) {
		Cocos2dxActivity theActivity = this.mActivity.get();
		DialogMessage dialogMessage = (DialogMessage) msg.obj;
		AlertDialog alertDialog = new AlertDialog.Builder(theActivity)
				.setTitle(dialogMessage.title)
				.setMessage(dialogMessage.message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxHandler.this.mActivity.get().finish();
					}
				}).create();
		// With cancelling turned off, neither back nor an outside touch dismisses the dialog, so
		// Ok, which finishes the activity, is the only way out.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void showAlertDialog(String title, final String message,
			final String[] btnTitles, final boolean bCancelOutside) {

		// The message is placed in a custom view holding a single TextView, which appears together
		// with the list that setItems builds.
		LinearLayout customLayout = new LinearLayout(mActivity.get());
		customLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		customLayout.setLayoutParams(layoutParams);

		TextView dialogText = new TextView(mActivity.get());

		LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Both side margins are 3 dp, converted to pixels for the current display.
		textviewParams.leftMargin = textviewParams.rightMargin = MyUtility
				.convertDipsToPixels(mActivity.get(), 3);

		dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		customLayout.addView(dialogText, textviewParams);

		AlertDialog dialog = new AlertDialog.Builder(mActivity.get())
				.setTitle(title)
				.setView(customLayout)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consuming the back key keeps the dialog open, so it closes only through
						// a list choice or, when bCancelOutside is true, a touch outside it.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true; // pretend we've processed it
						} else
							return false;
					}
				}).setItems(btnTitles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							final int which) {
						// callback to set response
						// Clicks arrive on the UI thread, so the native callback is posted to the
						// GL thread.
						mActivity.get().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// which is the position of the chosen title in btnTitles.
								Cocos2dxHelper.nativeAlertViewOnClick(which);
							}
						});
					}
				}).create();
		dialog.setCanceledOnTouchOutside(bCancelOutside);
		// The TextView was added to the layout empty, and its text is filled in here before
		// show().
		dialogText.setText(message);
		dialog.show();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	public static class DialogMessage {
		/**
		 * Sent in obj for the two plain dialog codes; title and message go straight to the dialog
		 * builder.
		 */
		public String title;
		public String message;

		public DialogMessage(final String title, final String message) {
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * Payload for HANDLER_SHOW_ALERT_DIALOG. The order of buttonTitles fixes the index reported to
	 * native code, and bCancelOutside decides whether outside touches dismiss the dialog.
	 */
	public static class AlertDialogMessage {
		public String title;
		public String message;
		public String[] buttonTitles;
		public boolean bCancelOutside;

		public AlertDialogMessage(String title, String message,
				String[] buttonTitles, boolean bOutSide) {
			this.message = message;
			this.title = title;
			this.buttonTitles = buttonTitles;
			this.bCancelOutside = bOutSide;
		}
	}
}
