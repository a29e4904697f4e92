/*
 * Shows a cancelable dialog with four movement-system buttons. A click stores the matching
 * GameConstants value as an int preference, reports "Ok" through the caller's Handler, then
 * dismisses the dialog. Cancelling reports "Cancel" instead. Every path sends to that handler, so
 * setHandler must be called before the user can click or cancel.
 */
package com.zalretra.antigen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MovementSystemDialog extends Dialog 
{
	/**
	 * These are the bundle key and the two values the handler can receive. Button clicks only send
	 * DIALOG_RESULT_OK, and the cancel listener only sends DIALOG_RESULT_CANCEL.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_OK = "Ok";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";

	/**
	 * Receives the result message; it stays null until setHandler is called.
	 */
	private Handler handler;
	
	public MovementSystemDialog(Context context)
	{
		super(context, R.style.AntigenDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// A back press or an outside touch cancels the dialog, which fires the cancel listener
		// below and sends the Cancel result.
		setCancelable(true);
		setContentView(R.layout.movement_system_dialog);
		
	    final Button vjButton = (Button)this.findViewById(R.id.virtual_joystick_button);      
	    vjButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{			
				// virtual joystick
				setMovementSystemPref(GameConstants.PREF_MOVE_VIRTUAL_JOYSTICK);
				
				// The preference was committed just before this, so a handler that reads the
				// movement system sees the new value.
				Message m = new Message();
	        	Bundle b = new Bundle();
	        	b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
	        	m.setData(b);
	        	handler.sendMessage(m);				
	        	
	        	// dismiss() does not run the cancel listener, so a button click produces exactly
	        	// one message, Ok.
	        	dismiss();
			}
		});	    
		
		final Button ajButton = (Button)this.findViewById(R.id.anywhere_joystick_button);      
	    ajButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{			
				// anywhere joystick
				setMovementSystemPref(GameConstants.PREF_MOVE_ANYWHERE_JOYSTICK);
				
				Message m = new Message();
	        	Bundle b = new Bundle();
	        	b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
	        	m.setData(b);
	        	handler.sendMessage(m);				
	        	
	        	dismiss();
			}
		});
		
	    final Button tiltButton = (Button)this.findViewById(R.id.tilt_button);      
	    tiltButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{			
				// tilt sensor
				setMovementSystemPref(GameConstants.PREF_MOVE_TILT);
				
				Message m = new Message();
	        	Bundle b = new Bundle();
	        	b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
	        	m.setData(b);
	        	handler.sendMessage(m);				
	        	
	        	dismiss();
			}
		});
	    
	    final Button trackballButton = (Button)this.findViewById(R.id.trackball_button);      
	    trackballButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{			
				// trackball
				setMovementSystemPref(GameConstants.PREF_MOVE_TRACKBALL);
				
				Message m = new Message();
	        	Bundle b = new Bundle();
	        	b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
	        	m.setData(b);
	        	handler.sendMessage(m);				
	        	
	        	dismiss();
			}
		});
		
	    this.setOnCancelListener(new OnCancelListener()
	    {
			public void onCancel(DialogInterface dialog) 
			{
				Message m = new Message();
	        	Bundle b = new Bundle();
	        	b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
	        	m.setData(b);
	        	handler.sendMessage(m);
			}
	    	
	    });
	    
		TextView title = (TextView)findViewById(R.id.title);
		TextView pressMenuText = (TextView)findViewById(R.id.press_menu_text);		
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
		title.setTypeface(font);
		vjButton.setTypeface(font);
		ajButton.setTypeface(font);
		tiltButton.setTypeface(font);
		trackballButton.setTypeface(font);
	}
	
	/**
	 * Replaces any earlier handler, since the dialog keeps only one.
	 */
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Uses commit(), which writes synchronously, and stores the value under the key from
	 * R.string.key_pref_movement_system, overwriting any earlier choice.
	 */
	private void setMovementSystemPref(int movementSystem)
	{
	    Context context = getContext();
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    prefs.edit().putInt(context.getString(R.string.key_pref_movement_system), movementSystem).commit();
	}
}
