/*
 * Shows a fixed help screen from the helplayout resource and tints its action bar with the app's
 * blue colour, as the feedback screen does.
 */
package com.torreto.playpauserec;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public class HelpClass extends Activity{
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.helplayout);
    	ActionBar actionbar = getActionBar();
        actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarblue)));

    }
}
