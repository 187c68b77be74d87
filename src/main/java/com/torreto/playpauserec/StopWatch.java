package com.torreto.playpauserec;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * Timing uses uptimeMillis, which does not advance during deep sleep, so time asleep is not
 * counted.
 */
public class StopWatch implements Serializable {

    // true while the stopwatch is running
    public boolean bIsRecording = true;
	/**
	 * starts is -1 after Stop and 0 after reset. A plannedDuration of -1 means no duration is set.
	 */
	public long starts = -1, plannedDuration = -1, elapsedDuration = 0;
	
	 /** 
     * @param pDuration
     * sets the planned duration for the stopwatch
     */
	public void setDuration(int pDuration) {

		plannedDuration = pDuration;		
	}
	
	 /** 
     * Method to start the stopwatch
     */
	public void start(){		
		
		starts = SystemClock.uptimeMillis();
		// Backdating the start resumes the count. For example, with 5,000 ms elapsed and uptime at
		// 60,000, starts becomes 55,000.
		if(elapsedDuration > 0)
			starts -= elapsedDuration;				
	}
	
	/** 
     * Method to stop the stopwatch
     */
	public void Stop() {
		
		starts = -1;
		
	}

	/** 
     * Method to reset the stopwatch
     */
	public void reset() {
		
		starts = 0;
		plannedDuration = -1;
		elapsedDuration = 0;
	}
	
	/** 
     * Method to retireve the time stopwatch was started
     */
	public long getStartTime(){
		return starts;
	}

	/** 
     * gets the elapsed time for the stopwatch
     */
	public long getCurrentLapsed()
	{
		long currentLapsed = 0;
		if(bIsRecording){
			currentLapsed = SystemClock.uptimeMillis() - starts;
			// elapsedDuration changes only when this method is read, so a pause keeps the value
			// from the last read, not from the moment of stopping.
			elapsedDuration = currentLapsed;
		}
		else{
			//stopwatch is not running	
			currentLapsed = elapsedDuration;
		}
		return currentLapsed;
	}

	/** 
     * gets the planned duration for the stopwatch
     */
	public long getPlannedDuration() {
		
		return plannedDuration;
	}
	
	/** 
     * sets whether the stopwatch is running
     */
	public void setIsRecording(boolean pbIsRecording) {
		
		bIsRecording = pbIsRecording;
	}
	
	/** 
     * checks whether the stopwatch is running or stopped
     */
	public boolean getIsRecording() {
		
		return bIsRecording;
	}	
}
