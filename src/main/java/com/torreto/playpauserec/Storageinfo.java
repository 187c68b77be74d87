/*
 * Shows the absolute path of the recordings folder under external storage, creating the folder
 * first if it does not exist.
 */
package com.torreto.playpauserec;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

public class Storageinfo extends Activity {
	TextView storagepath;
	/**
	 * Read once, when the activity object is constructed, from the primary external storage root.
	 */
	String filepath = Environment.getExternalStorageDirectory().getPath();
	private static final String AUDIO_RECORDER_FOLDER = "TimerRecorder/Recordings";
	String path;
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storageinfo);
		
		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarblue)));
		
		storagepath=findViewById(R.id.storagepath);
		File file = new File(filepath,AUDIO_RECORDER_FOLDER );
		if (!file.exists())
		{
			// mkdirs also creates the missing TimerRecorder parent folder.
			file.mkdirs();
		}
		path=file.getAbsolutePath();
		storagepath.setText(path);
	}
}
