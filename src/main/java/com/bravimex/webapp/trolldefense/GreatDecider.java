/*
 * Entry activity that pulls one optional parameter from the launching URI and stores it as
 * "wac_ext_parm" in the "prefs" preferences. It then starts WebAppCoreActivity and finishes, so it
 * leaves no screen behind.
 */
package com.bravimex.webapp.trolldefense;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class GreatDecider extends Activity 
{
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	
	    //get the parameter if there is one and store it to shared preferences
	    Intent decideIntent = this.getIntent();
	    Uri data = decideIntent.getData();
	    // "0" is stored when there is no URI, no usable segment or host, or the value is "launch"
	    // in any letter case.
	    String extParm = "0";
	    if (data != null)
	    {
	    	List <String> params = data.getPathSegments();
	    	// Reduces the web app location to a bare name, e.g. "/webapps/game/" becomes "game",
	    	// so a URI whose last path segment is just that name yields no parameter.
	    	String webAppURL = this.getString(R.string.web_app_location).replace("/webapps/", "").replace("/", "");
	    	if (params.size() > 0)
	    	{
		    	if (!webAppURL.contentEquals(params.get(params.size() - 1)))
		    		extParm = params.get(params.size() - 1);
	    	}
	    	else
	    	{
	    		String host = data.getHost();
	    		if (host != null && host.length() > 0)
	    			extParm = host;
	    	}
	    	
	    	if (extParm.toLowerCase().contentEquals("launch"))
	    		extParm = "0";
	    }
	    
	    //store the value in preferences
	    SharedPreferences app_preferences = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = app_preferences.edit();
	    editor.putString("wac_ext_parm", extParm);
	    // commit writes before returning, so the value is saved before the next activity starts.
	    editor.commit(); 
	    
	    Intent intent = new Intent(this, WebAppCoreActivity.class);
	    startActivity(intent);
	    finish();
	}
}
