package com.dalnoren.mantun.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dalnoren.mantun.R;

/**
 * Loading dialog: a spinning ring beside a message.
 */
public class MyProgressDialog extends Dialog {

	private MyProgressDialog(Context context) {
		super(context, R.style.custom_dialog);
	}

	/**
	 * Shows the dialog and returns it, for cancel() when the work is done. The ring always spins,
	 * so indeterminate changes nothing. An outside tap never closes it; cancelable lets the back
	 * key do so.
	 */
	public static MyProgressDialog show(Context context, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setContentView(R.layout.custom_loading);
		((TextView) dialog.findViewById(R.id.tv_loading_message)).setText(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
