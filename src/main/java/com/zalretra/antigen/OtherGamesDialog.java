package com.zalretra.antigen;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Lists other games. Tapping an item's image, title or description opens its store page.
 */
public class OtherGamesDialog extends Dialog 
{
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	
	private Handler handler;
	
	public OtherGamesDialog(Context context) 
	{
		super(context, R.style.AntigenDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setCancelable(true);
		setContentView(R.layout.other_games_dialog);
		
		TextView title = (TextView)findViewById(R.id.title);
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "comicbd.ttf");
		title.setTypeface(font);
		
		// set up the handlers for the unlock buy button
		ImageButton upsellButton = (ImageButton)findViewById(R.id.upsell_button);		
		TextView upsellTitle = (TextView)findViewById(R.id.antigen_outbreak_title);
		TextView upsellDesc = (TextView)findViewById(R.id.antigen_outbreak_text);
		// The package name goes straight into the store URI and into the logged event name.
		setupClickable(upsellButton, upsellTitle, upsellDesc, "com.zalretra.antigenoutbreak");
		
		// set up the handlers for the deadly chambers button
		ImageButton dcButton = (ImageButton)findViewById(R.id.dc_button);		
		TextView dcTitle = (TextView)findViewById(R.id.dc_title);
		TextView dcDesc = (TextView)findViewById(R.id.dc_text);
		setupClickable(dcButton, dcTitle, dcDesc, "com.zalretra.deadlychambersdemo");
		
        // set up the handlers for the lightracer button
        ImageButton lrButton = (ImageButton)findViewById(R.id.lr_button);      
        TextView lrTitle = (TextView)findViewById(R.id.lr_title);
        TextView lrDesc = (TextView)findViewById(R.id.lr_text);
        setupClickable(lrButton, lrTitle, lrDesc, "net.rbgrn.lightracer");
        
        // set up the handlers for the light racer 3D button
        ImageButton lr3dButton = (ImageButton)findViewById(R.id.lr3d_button);      
        TextView lr3dTitle = (TextView)findViewById(R.id.lr3d_title);
        TextView lr3dDesc = (TextView)findViewById(R.id.lr3d_text);
        setupClickable(lr3dButton, lr3dTitle, lr3dDesc, "com.zalretra.lightracer3dbasic");
        
        // set up the handlers for the wuzzle buttons
        ImageButton wixelButton = (ImageButton)findViewById(R.id.wixel_button);      
        TextView wixelTitle = (TextView)findViewById(R.id.wixel_title);
        TextView wixelDesc = (TextView)findViewById(R.id.wixel_text);
        setupClickable(wixelButton, wixelTitle, wixelDesc, "net.rbgrn.wuzzletrial");
	}
	
	/**
	 * Setup one of the items in the dialog, so that clicking on any of the passed in elements will start the market activity for the given package.
	 * @param button the button graphic.
	 * @param title the title text.
	 * @param desc the description text.
	 * @param packageName the package name of the application to launch when clicked.
	 */
	private void setupClickable(ImageButton button, TextView title, TextView desc, final String packageName)
	{
        // All three views share the same action, so a tap anywhere on an item logs the same event
        // and opens the same page.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The event name is built per package, for example "Referral Search -
                // net.rbgrn.lightracer".
                AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
                openPackageName(packageName);
            }
            
        });
        
        title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
                openPackageName(packageName);
            }
            
        });
        
        desc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
                openPackageName(packageName);
            }
            
        });
	}
	
	private void openPackageName(String packageName)
	{
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        intent.setData(Uri.parse("market://details?id=" + packageName));
        
        try
        {
            getContext().startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            // No app on this device opens store links; the dialog stays open.
        }
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

}
