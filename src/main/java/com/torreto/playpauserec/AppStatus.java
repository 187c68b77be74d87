package com.torreto.playpauserec;

import java.io.Serializable;

public class AppStatus implements Serializable {
	/**
	 * A new status always starts as NOT_RECORDING, with no stopwatch.
	 */
	public RecordingService.AppStates serviceState = RecordingService.AppStates.NOT_RECORDING;
    // Stopwatch state, kept here so it is saved and restored with the rest of the status
    public StopWatch vstopWatch = null; 
}
