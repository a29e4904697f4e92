/*
 * A cancelable themed dialog that waits for one key press and reports it to a Handler supplied by
 * the caller, as a Bundle inside a Message. Any key except Back sends a "Key" result carrying the
 * key code and then dismisses. Back, or any other cancel, sends a "Cancel" result through the
 * cancel listener set up in onCreate. setHandler has to be called before the dialog takes input,
 * because both paths send through that handler.
 */
package com.zalretra.antigen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

public class BindKeyDialog extends Dialog {

	private Handler handler;
	
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String KEY_DIALOG_BIND_KEY = "BindKey";
	
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_KEY = "Key";
	
	public BindKeyDialog (Context context) {
		super(context, R.style.AntigenDialogTheme);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back sends nothing here; cancel() fires the listener registered in onCreate, and that
		// listener posts the Cancel result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		} else {
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_KEY);
			b.putInt(KEY_DIALOG_BIND_KEY, keyCode);
			m.setData(b);
			handler.sendMessage(m);
			dismiss();
		}
		// Both branches fall through to the superclass, so Dialog's default key handling still
		// runs after the result is sent.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        setContentView(R.layout.bind_key_dialog);        

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(font);
        
        setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				Message m = new Message();
        		Bundle b = new Bundle();
        		b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
        		m.setData(b);
        		handler.sendMessage(m);
			}
        });
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
