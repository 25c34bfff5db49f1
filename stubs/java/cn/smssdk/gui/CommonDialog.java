// Stand-in for the SMS SDK's dialog helper (the SDK itself cannot be had): only the member the app calls,
// a plain spinner dialog that the caller shows and dismisses.
package cn.smssdk.gui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class CommonDialog {

	public static Dialog ProgressDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		dialog.setCancelable(false);
		return dialog;
	}
}
