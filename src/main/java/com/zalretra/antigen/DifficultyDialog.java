/*
 * A cancelable themed dialog offering four difficulty buttons. Each click posts a Bundle message
 * carrying its result string to the Handler given through setHandler, then dismisses. Cancelling
 * posts "Cancel" through the cancel listener instead. dismiss does not fire the cancel listener,
 * so choosing a button yields one message. The title and all buttons use a bold font loaded from
 * assets.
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

public class DifficultyDialog extends Dialog {

	private Handler handler;
	
	/**
	 * Every message stores its result under this key. Receivers compare the value against the
	 * DIALOG_RESULT_* strings.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_EASY = "Easy";
	public static final String DIALOG_RESULT_NORMAL = "Normal";
	public static final String DIALOG_RESULT_HARD = "Hard";
	public static final String DIALOG_RESULT_EXTREME = "Extreme";
	
	public DifficultyDialog (Context context) {
		super(context, R.style.AntigenDialogTheme);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // Has to come before the findViewById calls below, since the buttons and title are looked
        // up in this layout.
        setContentView(R.layout.difficulty_dialog);
        
        Button easyButton = (Button) findViewById(R.id.easy_button);
        easyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
        		Bundle b = new Bundle();
        		b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_EASY);
        		m.setData(b);
        		handler.sendMessage(m);
        		// Sends before dismissing, and dismiss does not trigger the cancel listener, so
        		// only Easy is reported.
        		dismiss();
			}
        });
        Button normalButton = (Button) findViewById(R.id.normal_button);
        normalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
        		Bundle b = new Bundle();
        		b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_NORMAL);
        		m.setData(b);
        		handler.sendMessage(m);
        		dismiss();					
			}
        });
        Button hardButton = (Button) findViewById(R.id.hard_button);
        hardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
        		Bundle b = new Bundle();
        		b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_HARD);
        		m.setData(b);
        		handler.sendMessage(m);
        		dismiss();			
			}
        });
        Button extremeButton = (Button) findViewById(R.id.extreme_button);
        extremeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
        		Bundle b = new Bundle();
        		b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_EXTREME);
        		m.setData(b);
        		handler.sendMessage(m);
        		dismiss();
			}
        });
        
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
        
        // Set fonts
        TextView title = (TextView) findViewById(R.id.title);
        // Loaded from assets on every onCreate and applied to the title and to all four buttons.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
        title.setTypeface(font);
        easyButton.setTypeface(font);
        normalButton.setTypeface(font);
        hardButton.setTypeface(font);
        extremeButton.setTypeface(font);
    }
	
	/**
	 * Must be set before the dialog is shown, because every button and the cancel listener send
	 * through this handler.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
