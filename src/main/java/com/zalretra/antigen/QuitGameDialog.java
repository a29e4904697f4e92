/*
 * Shows a cancelable yes/no quit prompt and reports the user's choice to the owner through a
 * Handler set by setHandler. Each outcome becomes a Message whose data Bundle holds "Yes", "No" or
 * "Cancel" under KEY_DIALOG_RESULT. Yes and No send their message and then dismiss, while a
 * back-key cancel sends "Cancel" from the cancel listener. Dismissing does not fire the cancel
 * listener, so one close sends one message. setHandler must be called before the dialog can be
 * answered.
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

public class QuitGameDialog extends Dialog
{
   public static final String KEY_DIALOG_RESULT = "Result";
   public static final String DIALOG_RESULT_YES = "Yes";
   public static final String DIALOG_RESULT_NO = "No";
   public static final String DIALOG_RESULT_CANCEL = "Cancel";
   
   /**
    * Receiver of the result messages; it is null until setHandler is called, and every button or
    * cancel path dereferences it.
    */
   private Handler handler;
   
   public QuitGameDialog(Context context) 
   {
      super(context, R.style.AntigenDialogTheme);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      // Lets the back key cancel the dialog, which routes through the cancel listener registered
      // below.
      setCancelable(true);
      
      
      this.setContentView(R.layout.quit_game_dialog);
      
      Button yesButton = (Button) findViewById(R.id.yes_button);
      yesButton.setOnClickListener(new View.OnClickListener() 
      {
         public void onClick(View view)
         {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_YES);
            m.setData(b);
            // The message is sent before dismiss, so the owner gets the result even though the
            // dialog closes in the same click.
            handler.sendMessage(m);
            QuitGameDialog.this.dismiss();
         }
      });
      
      Button noButton = (Button) findViewById(R.id.no_button);
      noButton.setOnClickListener(new View.OnClickListener() 
      {
         public void onClick(View view)
         {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_NO);
            m.setData(b);
            handler.sendMessage(m);
            QuitGameDialog.this.dismiss();
         }
      });
      
      // One typeface is loaded from the app assets and shared by both buttons and the title.
      Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
      
      yesButton.setTypeface(font);
      noButton.setTypeface(font);
      
      TextView title = (TextView) findViewById(R.id.title);
      title.setTypeface(font);
      
      // Cancel is the only path that does not call dismiss here, because cancelling already closes
      // the dialog.
      setOnCancelListener(new OnCancelListener() 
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
   }
   
   public void setHandler(Handler handler)
   {
      this.handler = handler;
   }

}
