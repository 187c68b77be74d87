package com.torreto.playpauserec;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the mike, the animated wave and the HH:MM:SS timer. The views are looked up through the
 * activity, so they exist only after onActivityCreated has run.
 */
public class RecMikeFragment extends Fragment {
	
	AnimatorSet set;
	StopWatch vStopWatch = new StopWatch();
	DisplayTime vDisplayTime = new DisplayTime();
	TextView timerValue;
	RecMikeFragCommunicator mikeCommunicator; 
	ImageView mike, wave;
	AsyncTask asyncProgressTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_rec_mike, container, false);

		return view;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Lookups go through the activity rather than this fragment's view, so these ids must be
		// unique in the activity's whole layout.
		mike = getActivity().findViewById(R.id.mike);
		wave = getActivity().findViewById(R.id.wave);
		// The file name must match an asset exactly, because createFromAsset throws at runtime if
		// the font is missing.
		Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(),"DS-DIGIT.TTF");
		timerValue = getActivity().findViewById(R.id.texttimer);
		timerValue.setTypeface(myTypeface);
		// Zeroes the stopwatch so 00:00:00 shows before SetFragmentState applies any saved state.
		ResetTimerBanner();
	}
	
	public void startAnimation(){
		wave = getActivity().findViewById(R.id.wave);
		// A new AnimatorSet is inflated on each start, and the set field keeps it so stopAnimation
		// can cancel it.
		set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.wave);
	    set.setTarget(wave);
	    set.start();
	    wave.setVisibility(View.VISIBLE);
	}
	
	public void stopAnimation(){
		wave.clearAnimation();
		wave.setVisibility(View.INVISIBLE);
		if(canCancelAnimation())	
			wave.animate().cancel();
		if(set != null) {
			set.cancel();
			// Detaching the target keeps the cancelled set from holding the wave view.
			set.setTarget(null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Guards calls that need SDK level 14 or newer.
	 */
	public static boolean canCancelAnimation() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	//// Timer Banner mgmt
	/**
	 * Method to start Timer Banner
	 */
	public void StartTimerBanner(){
		
		//change timer status to timerisRecording
		vStopWatch.setIsRecording(true);
		// start() subtracts any stored elapsed time, so a paused stopwatch resumes from its frozen
		// value instead of from zero.
		vStopWatch.start();
		Log.i("RecMikeFragment", "Start Timer Banner");
		try {
			 //Call async progress task and pass stopwatch status (reference) as an argument
	        if (asyncProgressTask != null)
	        {
	            //cancel any previous async progress task
	            asyncProgressTask.cancel(false);
	        }
	        // Only one updater should run at a time. cancel(false) does not interrupt the old
	        // loop, which exits at its next isCancelled check.
	        asyncProgressTask = new UIUpdater().execute(vStopWatch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   
	}
	/**
	 * Method to pause Timer Banner
	 */
	public void PauseTimerBanner(){
		vStopWatch.setIsRecording(false);
		// Stop clears only the start mark. elapsedDuration keeps the value from the last
		// getCurrentLapsed call, and that is what the paused display shows.
		vStopWatch.Stop();
		Log.i("RecMikeFragment", "Stop Timer Banner");
		try {
			   
	        //Cancel async task to cancel timer task
	        if (asyncProgressTask != null)
	        {
	        	asyncProgressTask.cancel(false);
	        }
	        // Clearing the field makes the next StartTimerBanner begin with a new task.
	        asyncProgressTask = null;		     	
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Method to reset Timer Banner
	 */
	public void ResetTimerBanner(){      
        Log.i("RecMikeFragment", "Reset Timer Banner");
        //change timer status to stopped
        vStopWatch.setIsRecording(false);
        vStopWatch.reset();
        try {			        	       
			// Recording is off here, so the text shows the stored elapsed time, which is 00:00:00
			// after reset.
			RefreshTimerText();
            //check to see if there is existing instance of asyncprogress
            if (asyncProgressTask != null)
            {
                //cancel any asyncdprogress task that is in progress
                asyncProgressTask.cancel(false);
            }
            asyncProgressTask = null;           
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adopts the stopwatch carried in AppStatus, so the banner continues the recording's time.
	 * States other than the four listed leave the display unchanged.
	 */
	void SetFragmentState(AppStatus pAppStatus){
		Log.i("RecMikeFragment", "SetFragmentState");
		boolean bIsRec = false;
		
		//if manual recording then start manual banner timer
		if(pAppStatus.serviceState == RecordingService.AppStates.MANUAL_RECORDING) {
			//retrieve existing timer service from appstatus for current recording
			vStopWatch = pAppStatus.vstopWatch;
			vStopWatch.setIsRecording(true);
			this.StartTimerBanner();
			bIsRec = true;
			Log.i("SetFragmentState", "Manual Recording");				
		}
		//if recording with timer then start timer banner
		else if(pAppStatus.serviceState == RecordingService.AppStates.TIMER_RECORDING) {
			//retrieve existing timer service from appstatus for current recording
			vStopWatch = pAppStatus.vstopWatch;
			vStopWatch.setIsRecording(true);
			this.StartTimerBanner();
			bIsRec = true;					
		}
		//if recording is paused then show the frozen timer value
		else if(pAppStatus.serviceState == RecordingService.AppStates.MANUAL_PAUSED || pAppStatus.serviceState == RecordingService.AppStates.TIMER_PAUSED){
			//retrieve existing timer service from appstatus
			vStopWatch = pAppStatus.vstopWatch;
			vStopWatch.setIsRecording(false);
			try {
				// With recording off, the text stays frozen at the last elapsed value read.
				RefreshTimerText();				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
		// The wave animates only in the two recording states.
		if(bIsRec)	startAnimation();
	}
	
	/**
	 * %02d pads each field to at least two digits, so 1 h 2 m 5 s shows as 01:02:05. Hours above
	 * 99 make the text wider.
	 */
	void RefreshTimerText() throws Exception {		
		//update timer text with current value 
		vDisplayTime.InitDisplayTime(vStopWatch);
		Log.i("RefreshTimerText", "CurrentLapsed " + vStopWatch.getCurrentLapsed());
		Log.i("Text", (String.format("%02d", vDisplayTime.hrs) + ":" +
				String.format("%02d", vDisplayTime.mins) + ":" +
				String.format("%02d", vDisplayTime.secs)));
		timerValue.setText(String.format("%02d", vDisplayTime.hrs) + ":" +
				String.format("%02d", vDisplayTime.mins) + ":" +
				String.format("%02d", vDisplayTime.secs));
		timerValue.setTextColor(Color.RED);        
	}
	
    /**
     * Background loop that keeps asking the UI thread to redraw the timer until the task is
     * cancelled.
     */
    private class UIUpdater extends AsyncTask<StopWatch, StopWatch, Integer> {

        /**
         * The method is run in background thread. 
         **/         
        @Override
        protected Integer doInBackground(StopWatch... stopWatches) {

            //last updates displays time
            long startTime = 0;
            //currentTime is current time from date method
            long currentTime  = 0;
            //timeElapsed is the time difference between currentTime and lastupdateTime
            long timeElapsed = 0;
            Log.i("Notification_log", "CurrentLapsed " + stopWatches[0].getCurrentLapsed());
            // Because startTime begins at 0, the first pass publishes at once. After that, each
            // update waits for more than 200 ms to pass plus a 100 ms sleep, so updates come
            // roughly every 300 ms.
            do {
                try {              

                    //once more than 200 ms have passed, publish an update
                    if (timeElapsed > 200) {                    	
                        // The result is unused, but while recording this call also stores
                        // elapsedDuration.
                        stopWatches[0].getCurrentLapsed();                      
                        Thread.sleep(100);
                        publishProgress(stopWatches[0]);
                        //reset lastupdatetime
                        startTime = System.currentTimeMillis();
                        //reset timeelapsed
                        timeElapsed = 0;                        
                    }
                    else{
                        //calculate amount of time elapsed
                        currentTime = new Date().getTime();                     
                        // Date.getTime and System.currentTimeMillis read the same clock, so this
                        // difference is consistent.
                        timeElapsed = currentTime - startTime;
                    }
                } catch (Exception ex) {
                }
            } while (!isCancelled());
            
            return 1;
        }
        
        /**
         * This method executes on UI thread.
         */
        @Override
        protected void onProgressUpdate(StopWatch... values) {
            super.onProgressUpdate(values);
            //refresh timer text
            try {
				RefreshTimerText();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }
    
	@Override
	public void onPause() {
		// Nothing in this class restarts the updates on resume. StartTimerBanner or
		// SetFragmentState must be called again.
		super.onPause();
		//cancel async task
		if (asyncProgressTask != null)
		{
		   asyncProgressTask.cancel(false);
		} 
		asyncProgressTask = null;
	}
}
