/*
 * Shows the about screen. It applies the background color string from resources to the theme, the
 * system bars and the scroll view, opens an email chooser from the contact row, and labels the
 * edition from the current_platform resource.
 */
package com.bravimex.webapp.trolldefense;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravimex.apps.library.ThemeSetter;

public class About extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		ThemeSetter.setThemeNoTitlebar(this, getString(R.string.about_background));
		super.onCreate(savedInstanceState);
		ThemeSetter.setNavAndStatusBar(this, getString(R.string.about_background));
		
		setContentView(R.layout.about_layout);
		
		ScrollView sv_main = (ScrollView) findViewById(R.id.sv_main);
		// The about_background string must be a color that Color.parseColor accepts, such as
		// "#RRGGBB", or this line throws.
		sv_main.setBackgroundColor(Color.parseColor(this.getString(R.string.about_background)));
		
		LinearLayout sendMail = (LinearLayout) findViewById(R.id.about_ll_contact_support);
		sendMail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendEmail();
			}
		});
		
		TextView tvEdition = (TextView) findViewById(R.id.about_tv_edition);
		
		// Only codes "2", "3", "7" and "8" change the label; any other code leaves the layout's
		// own text.
		if (this.getString(R.string.current_platform).contentEquals("2"))
    	{
    		tvEdition.setText("Google Play Edition");
    	}
		
		if (this.getString(R.string.current_platform).contentEquals("3"))
    	{
			tvEdition.setText("Amazon Appstore Edition");
    	}
		
		if (this.getString(R.string.current_platform).contentEquals("7"))
    	{
			tvEdition.setText("SlideME Edition");
    	}
		
		if (this.getString(R.string.current_platform).contentEquals("8"))
    	{
			tvEdition.setText("Opera Mobile Store Edition");
    	}
    }
	
	protected void sendEmail()
	{
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the subject is the
		// app name.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@app-support.example", null));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
}
