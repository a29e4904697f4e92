/*
 * Shows a cancelable dialog built from the upsell_dialog layout, sets a font loaded from the app's
 * assets on its button and three text views, and reports how it closed to a Handler. The result is
 * sent as a Message whose data Bundle holds one result string under KEY_DIALOG_RESULT. setHandler
 * must be called before the dialog can be closed, because both the button listener and the cancel
 * listener call sendMessage on the handler field.
 */
package com.zalretra.antigen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpsellDialog extends Dialog {
	public static final String DIALOG_RESULT_YES = "Yes";
	public static final String DIALOG_RESULT_NO = "No";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String KEY_DIALOG_RESULT = "Result";

	private Handler handler;

	public UpsellDialog(Context context) {
		super(context, R.style.AntigenDialogTheme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setContentView(R.layout.upsell_dialog);
		Button b = (Button) findViewById(R.id.ok_button);

		// The OK button reports DIALOG_RESULT_NO. The message is queued before dismiss() runs.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				Bundle b = new Bundle();

				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_NO);
				msg.setData(b);
				handler.sendMessage(msg);
				dismiss();
			}

		});
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
		b.setTypeface(font);
		TextView title = (TextView) findViewById(R.id.title);
		TextView featuresLabel = (TextView) findViewById(R.id.features_label);
		TextView featuresText = (TextView) findViewById(R.id.features_text);
		featuresLabel.setTypeface(font);
		featuresText.setTypeface(font);
		title.setTypeface(font);
		// This runs on cancel(), for example a back press, which setCancelable(true) allows. The
		// button's dismiss() does not call it, so a single close sends only one result.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Message msg = new Message();
				Bundle b = new Bundle();

				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
