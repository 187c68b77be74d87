/*
 * Shows the pause/resume, stop and close controls for an active recording and passes each press to
 * the host activity through RecorderCommunicator. The pause button toggles on the local bisPaused
 * flag, so its label and icon follow that flag rather than asking the recorder. setFragmentState
 * only stores an AppStatus; the next onStart reads it once to set the button, then clears it.
 * onActivityCreated must run before any click, since it casts the activity and attaches the
 * listeners.
 */
package com.torreto.playpauserec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 
 *	Class to handle recording			
 */

public class RecordingFragment extends Fragment implements View.OnClickListener{

	Button btnPause, btnstop, test;
	ImageButton ibtnclose;
	ImageView mike,wave;
	/**
	 * Set in onActivityCreated by casting the host activity, so an activity that does not
	 * implement the interface fails there with a ClassCastException.
	 */
	RecorderCommunicator recorderCommunicator;
	String btext = "";
	/**
	 * Decides what the next pause-button press sends: false sends pauseRecording, true sends
	 * resumeRecording; onStart may overwrite it from a pending AppStatus.
	 */
	boolean bisPaused = false;
	final CharSequence items[] = new CharSequence[]{"15 Minutes", "30 Minutes", "45 Minutes", "60 Minutes", "No Timer"};
	AlertDialog alertDialog; 
	/**
	 * Pending state from setFragmentState; onStart applies it and sets it to null, so each status
	 * is used only once.
	 */
	private AppStatus vAppStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_button_recording, container, false);
		btnPause = rootView.findViewById(R.id.pauserecbutton);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity's window, so these ids must be in the hierarchy
		// once the fragment's view is attached.
		recorderCommunicator = (RecorderCommunicator)getActivity();
		btnstop = getActivity().findViewById(R.id.stoprecbutton);
		btnPause = getActivity().findViewById(R.id.pauserecbutton);
		ibtnclose = getActivity().findViewById(R.id.closeimgbutton);
		mike = getActivity().findViewById(R.id.mike);
		mike.setVisibility(View.VISIBLE);
		wave = getActivity().findViewById(R.id.wave);
		wave.setVisibility(View.VISIBLE);
		btnstop.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		ibtnclose.setOnClickListener(this);
	}
	
	public void onEncodeTest(View v){
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.pauserecbutton:
				// The first press pauses and turns the button into Resume; the next press resumes
				// and turns it back into Pause.
				if(!bisPaused){
					recorderCommunicator.pauseRecording();
					btnPause.setText("Resume");
					btnPause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resumebutton1, 0, 0, 0);
					bisPaused = true;
				}
				else{
					wave.setVisibility(View.VISIBLE);
					mike.setVisibility(View.VISIBLE);
					recorderCommunicator.resumeRecording();
					bisPaused = false;
					//re-run the lifecycle hooks so the button state is refreshed
					onStop();
					onStart();
					onStop();
					btnPause.setText("Pause");
					btnPause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pausebutton1, 0, 0, 0);
				}
				break;
			case R.id.stoprecbutton:
				//stop the recording and navigate to the recording stopped page.
				recorderCommunicator.stopRecording();
				break;
			case R.id.closeimgbutton:
				// cancelRecording is sent only when the user confirms with Yes; No leaves the
				// recording alone and just closes the dialog.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	recorderCommunicator.cancelRecording();
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this.getView().getContext());
				builder.setMessage("Are you sure that you want to cancel?").setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
				break;
	    }	
										
  }
	@Override
	public void onStart() {
		super.onStart();
		// Only the two paused states and the two recording states change the button; any other
		// state leaves it unchanged but still clears the pending status.
		if(vAppStatus != null){
			if(vAppStatus.serviceState == RecordingService.AppStates.MANUAL_PAUSED || vAppStatus.serviceState == RecordingService.AppStates.TIMER_PAUSED){
				btnPause.setText("Resume");
				btnPause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resumebutton1, 0, 0, 0);
				bisPaused = true;
			}
			else if(vAppStatus.serviceState == RecordingService.AppStates.MANUAL_RECORDING || vAppStatus.serviceState == RecordingService.AppStates.TIMER_RECORDING){
				btnPause.setText("Pause");
				btnPause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pausebutton1, 0, 0, 0);
				bisPaused = false;	
			}
			vAppStatus = null;
		}
	}
	
	public static boolean canCancelAnimation() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	void setFragmentState(AppStatus pAppStatus){
		vAppStatus = pAppStatus;
	}
	
}
