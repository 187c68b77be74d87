/*
 * Callbacks that the recording fragments call on their host activity to drive the recorder: audio
 * format, start with an optional timer, pause, resume, stop, cancel and navigation.
 */
package com.torreto.playpauserec;

public interface RecorderCommunicator {
	
	public void setAudioFormat(RecordingService.AUDIO_FORMAT recorderFormat);
	public int getAudioFormatIndex();
	public void startRecording(Boolean recordwithtimer, int seltimer);
	public void pauseRecording();
	public void stopRecording();
	public void ExitApplication();
	public void resumeRecording();
	public void cancelRecording();
	public void NavigateToRecording(AppStatus pAppStatus);
	public void NavigateToNotRecording();
	public void TestEncoding();
}
