/*
 * Collects a feedback message, the sender's name and a three-level rating, then passes them to an
 * email app. Each rating image button sets the shared count field and recolours all three buttons
 * so one stands out. The send button reads count and the name, builds the subject into the sub
 * field, then calls sendEmail, which puts sub and the message text into an email intent, so sub
 * must be set before sendEmail runs.
 */
package com.torreto.playpauserec;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class FeedbackPls extends Activity {

	EditText editname, editfeeds;  
	Button buttonsend;
	ImageButton imagegood, imagebad, imageaverage;
	String username, sub=" ";
	/**
	 * Rating code: 0 until a rating is tapped, then 1 good, 2 average, 3 bad. It is not reset
	 * after sending, so the last choice carries over to the next message.
	 */
	int count=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackpls);
		ActionBar actionbar = getActionBar();
		actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarblue)));

		editname=findViewById(R.id.editname);
		editfeeds=findViewById(R.id.editfeeds);
		imagegood=findViewById(R.id.imagegood);
		imageaverage=findViewById(R.id.imagenormal);
		imagebad=findViewById(R.id.imagebad);
		buttonsend=findViewById(R.id.sendbutton);
		imagegood.setBackgroundColor(getResources().getColor(R.color.actionbarblue)); // seting good image as a default feedback
		imagebad.setBackgroundColor(getResources().getColor(R.color.themeviolet));
		imageaverage.setBackgroundColor(getResources().getColor(R.color.themeviolet));

		// Each rating listener paints its own button blue and the other two violet, matching the
		// default look set just above for good.
		imagegood.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imagegood.setBackgroundColor(getResources().getColor(R.color.actionbarblue));
				imagebad.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				imageaverage.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				count=1;
			}
		});
		imageaverage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imagegood.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				imagebad.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				imageaverage.setBackgroundColor(getResources().getColor(R.color.actionbarblue));
				count=2;
			}
		});
		imagebad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imagegood.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				imagebad.setBackgroundColor(getResources().getColor(R.color.actionbarblue));
				imageaverage.setBackgroundColor(getResources().getColor(R.color.themeviolet));
				count=3;
			}
		});
		buttonsend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				username= editname.getText().toString();
				// Case 0 shares the positive subject with case 1 because good is shown highlighted
				// before any tap. For example, tapping the middle button and sending with an empty
				// name gives "TimerRec - Average feedback from ".
				switch(count){
				case 0:
					sub= "TimerRec - Positive feedback from "+username;
					break;
				case 1:
					sub= "TimerRec - Positive feedback from "+username;
					break;
				case 2:
					sub= "TimerRec - Average feedback from "+username;
					break;
				case 3:
					sub= "TimerRec - Negative feedback from "+username;
					break;
				}
				// The fields are cleared as soon as the chooser is started; their text has already
				// been copied into the intent as strings.
				sendEmail();
				editname.setText("");
				editfeeds.setText("");
			}
		});

	} 

	protected void sendEmail() {
		String[] TO = {"feedback@mail.example"};

		Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub
				);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, editfeeds.getText().toString());


		// If no app can take the intent, startActivity throws ActivityNotFoundException, which is
		// caught and shown as a long toast instead of crashing.
		try {
			startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(FeedbackPls.this, "No email client installed.",Toast.LENGTH_LONG).show();
		}		
	}  

	void OnEncodeTest( View pView) {
	}
}
