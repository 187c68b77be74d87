/*
 * Records microphone audio for a client that talks to this Android service through Messengers,
 * saving MP4 (AMR-WB) segment files under external storage. startRecording opens the first
 * segment. pauseRecording closes the current segment, resumeRecording opens a new one with a
 * timestamp name, and stopRecording hands the ordered segment names to PPEncodingService to merge
 * in the chosen format. curAppState decides which of these calls act. A StopWatch tracks time, and
 * a java.util.Timer ends a timed recording by posting stopRecording to the main-thread handler.
 * IssueNotification rebuilds the foreground notification on each state change; in recording states
 * it also launches a ProgressUpdater that refreshes that notification from a pool thread.
 */
package com.torreto.playpauserec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingService extends Service {

    /**
     * Both folders are relative to the external storage root. onCreate creates them, and the path
     * helpers below join them to that root with "/".
     */
    public static final String AUDIO_RECORDER_FOLDER = "TimerRecorder/Recordings";
    public static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    public static final String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";
    public static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    public static final String AUDIO_ENCODER_FOLDER = "TimerRecorder/Encodings";

    /**
     * Static and shared. It is set to null after every release (pause, stop and both start-failure
     * paths), so null means no segment is open.
     */
    public static MediaRecorder recorder;
    /**
     * Codes the client sends are dispatched in IncomingHandler. The MSG_INTIMATE_* codes go the
     * other way, through SendMessageToClient.
     */
    static final int MSG_MANUAL_START = 101;
    static final int MSG_TIMER_START = 102;
    static final int MSG_PAUSE = 103;
    static final int MSG_RESUME = 104;
    static final int MSG_STOP = 105;
    static final int MSG_CANCEL = 107;
    static final int MSG_REGISTER_CLIENT = 109;
    static final int MSG_UNREGISTER_CLIENT = 108;
    static final int MSG_STOP_SERVICE = 110;
    static final int MSG_SERVICE_STATUS = 111;
    static final int MSG_DO_LOGGING = 6;
    static final int MSG_TEST_ENCODING = 112;
    static final int MSG_INTIMATE_RECORDING_STARTED = 4;
    static final int MSG_INTIMATE_RECORDING_STOPPED = 3;
    static final int MSG_INTIMATE_SERVICE_STARTED = 9;
    static final int MSG_INTIMATE_SERVICE_STATUS = 8;
    /**
     * The same id is used by startForeground and by ProgressUpdater's notify calls, so progress
     * updates replace the foreground notification instead of adding another.
     */
    static final int FOREGROUND_NOTIFICATION_ID = 2;
    /**
     * These values travel in the "ACTION_ID" extra of intents to MainActivity.
     * ACTION_START_RECORDING and ACTION_EXIT_APPLICATION are also used as PendingIntent request
     * codes.
     */
    static final int ACTION_STOP_RECORDING = 1;
    static final int ACTION_START_RECORDING = 2;
    static final int ACTION_EXIT_APPLICATION = 3;

    /**
     * Both are created by startTimer and initializeTimerTask only for timed recordings.
     * stoptimertask cancels the timer and sets it to null.
     */
    Timer timer;
    TimerTask timerTask;
    public static  String extPath;
    /**
     * Holds the ProgressUpdater started by the latest recording-state notification, so that pause
     * and stop can cancel it.
     */
    AsyncTask asyncProgressTask = null;
    String currentFileName;
    /**
     * Ordered segment base names for the current recording, with no extension. The first is the
     * client's name and each resume appends a timestamp name. The list is reset by startRecording
     * and copied to the encoder on stop.
     */
    private LinkedList<String> strFileNames = new LinkedList<String>();
    /**
     * This is only the merge target. The recorder itself always writes MP4 segments.
     */
    private AUDIO_FORMAT curAudioFormat = AUDIO_FORMAT.MP3;
    /**
     * Each EncodeFilesAndNotify call that has segments pushes the first segment name here.
     */
    LinkedList<String> encodingQueue = new LinkedList<String>();
    /**
     * Sent to the client in the service-started reply, so the client can post the MSG_* requests
     * to IncomingHandler.
     */
    final Messenger myMessenger = new Messenger(new IncomingHandler());
    Messenger clientMessenger;

    public enum AppStates { NOT_RECORDING, MANUAL_PAUSED, TIMER_PAUSED, TIMER_RECORDING,
        MANUAL_RECORDING, RECORDING_COMPLETE,INVALID_STATE}
    public enum AUDIO_FORMAT {MP4, MP3, WAV}
    /**
     * SendMessageToClient drops every message while this is false.
     */
    boolean bIsRegistered = false;
    private AppStates curAppState;
    StopWatch vcurStopWatch = new StopWatch();
    NotificationManager mNotifyManager;
    PendingIntent stopPendIntent;
    PendingIntent RecPendIntent;
    Notification mNotification;
    Notification.Builder mNotificationBuildr;

    /**
     * The no-argument Handler binds to the thread that constructs the service, which is the main
     * thread. Timer expiry therefore runs stopRecording there, alongside message handling.
     */
    final Handler handler = new Handler();
    /**
     * adCount grows by one per startRecording. IntimateRecordingStarted sends adCount % AD_FREQ,
     * so starts 1, 2 and 3 send 1, 2 and 0.
     */
    private int adCount = 0;
    private final int AD_FREQ = 3;



    public RecordingService() {

        Log.i("Recording_Service", "Constructor");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * A null intent is a sticky restart, so no client is known. Otherwise the "ClientHandler"
     * extra supplies the reply Messenger. When that extra is present, the client is registered and
     * gets MSG_INTIMATE_SERVICE_STARTED carrying this service's Messenger. START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Recording_Service", "OnStartCommand");
        if (intent ==null)
        {
            bIsRegistered = false;
            Log.i("Recording_Service", "onStartCommand - Automatic creation");
        }
        else
        {
            clientMessenger  = (Messenger) intent.getExtras().get("ClientHandler");
            if (clientMessenger != null)
            {
                bIsRegistered = true;
                Bundle repbundle =  new Bundle();
                repbundle.putParcelable("SERVICE_MESSENGER", myMessenger);
                SendMessageToClient(MSG_INTIMATE_SERVICE_STARTED, repbundle );
                Log.i("Recording_Service", "onStartCommand - Client initiated creation");
            }
            else
            {
                bIsRegistered = false;
                Log.i("Recording_Service", "onStartCommand - Semi Automatic creation");
            }
        }
        return START_STICKY;
    }

    /**
     * Creates both storage folders if they are absent, caches the NotificationManager, sets
     * NOT_RECORDING and goes foreground with the idle notification, which offers Record and EXIT.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        IntentFilter filter=new IntentFilter();
        filter.addAction("com.torreto.playpauserec.action.ENCODED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        Log.i("Recording_Service", "OnCreate");

        extPath =  Environment.getExternalStorageDirectory().getPath();
        File file = new File(extPath, AUDIO_RECORDER_FOLDER);

        if(!file.exists()){
            file.mkdirs();
        }

        file = new File(extPath, AUDIO_ENCODER_FOLDER);
        if(!file.exists()){
            file.mkdirs();
        }
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        curAppState = AppStates.NOT_RECORDING;
        IssueNotification(AppStates.NOT_RECORDING, false, -1);
    }


    /**
     * The segment is always MP4 with AMR-WB. aFormat is only kept for the later merge. -1 as the
     * duration marks a manual recording, and no Timer is started for it. On a prepare or start
     * failure the state becomes INVALID_STATE and the client receives that status in place of a
     * started message.
     */
    public void startRecording(Boolean bIstimer, int pDuration, String fileName, AUDIO_FORMAT aFormat)
    {
        adCount++;
        curAudioFormat = aFormat;

        // Whitespace is removed so the segment and merge paths contain no spaces. For example, "My
        // Talk" becomes "MyTalk" and is written to the Encodings folder as MyTalk.mp4.
        fileName = fileName.replaceAll("\\s+", "");
        String fullfilename = getEncodingFullPath(fileName, AUDIO_FORMAT.MP4);
        Log.i("PPOperation", "Record " + fullfilename);
        Log.i("PPOperation-duration", "" + pDuration);

        // A new recording drops any segment names left from the previous one, so only this
        // recording's files are merged or deleted later.
        strFileNames.clear();
        strFileNames.add(fileName);
        currentFileName = fileName;

        vcurStopWatch.setDuration(pDuration);

        // MediaRecorder needs this order: audio source before output format, encoder and output
        // file after the format, and prepare before start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        recorder.setOutputFile(fullfilename);

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            curAppState =  AppStates.INVALID_STATE;
            // Nothing records: no recording state or notification follows, and the client, which
            // already shows the recording pane, is sent this state instead.
            recorder.release();
            recorder = null;
            getCurrentServiceState();
            return;
        }

        // The timer, the recording state and the stopwatch are set only after the recorder has
        // actually started, so a failed start leaves none of them running.
        if (bIstimer) {
            startTimer(pDuration);
            curAppState = AppStates.TIMER_RECORDING;
        } else {

            curAppState = AppStates.MANUAL_RECORDING;
        }

        vcurStopWatch.setIsRecording(true);
        vcurStopWatch.start();
        // This posts the recording notification and starts the ProgressUpdater before the client
        // is told that recording began.
        IssueNotification(curAppState, bIstimer, pDuration);

        Log.i("Start Recording Notif ", " "+ bIstimer + " " + pDuration);
        IntimateRecordingStarted();
    }



    /**
     * Returns the client-given base name. stopRecording sets it to "", and resumes do not change
     * it.
     */
    public String getCurrentFileNameOnly()
    {
        return currentFileName;
    }


    /**
     * For example, "Rec_a" with MP3 gives <external root>/TimerRecorder/Recordings/Rec_a.mp3. The
     * WAV case gets the ".mp4" ending from FileFormatEnumToString.
     */
    public static String getRecordingFullPath(String pfileName, AUDIO_FORMAT aFormat)
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_RECORDER_FOLDER + "/" + pfileName +
                FileFormatEnumToString(aFormat);
    }

    /**
     * Both directory helpers end with "/", so callers append a bare file name.
     */
    public static String getEncodingDirPath()
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_ENCODER_FOLDER + "/";
    }

    public static String getRecordingDirPath()
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_RECORDER_FOLDER + "/";
    }

    /**
     * startRecording and resumeRecording use this with MP4 to place each segment in the Encodings
     * folder.
     */
    public static String getEncodingFullPath(String pfileName, AUDIO_FORMAT aFormat)
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_ENCODER_FOLDER + "/" + pfileName +
                FileFormatEnumToString(aFormat);
    }

    /**
     * The result has no storage root and starts with "/". For example, "Rec_a" with MP3 gives
     * "/TimerRecorder/Encodings/Rec_a_M.mp3".
     */
    public static String getEncodingMergeFileName(String pfileName, AUDIO_FORMAT aFormat)
    {
        return  "/"+ AUDIO_ENCODER_FOLDER + "/" + pfileName + "_M" +
                FileFormatEnumToString(aFormat);
    }

    /**
     * This is the same name as getEncodingMergeFileName, with the external storage root put in
     * front.
     */
    public static String getEncodingMergeFullPath(String pfileName, AUDIO_FORMAT aFormat)
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_ENCODER_FOLDER + "/" + pfileName +
                "_M" + FileFormatEnumToString(aFormat);
    }


    /**
     * Only MP4 and MP3 have cases. WAV falls through to the ".mp4" return.
     */
    public static String FileFormatEnumToString(AUDIO_FORMAT aFormat)
    {
        switch (aFormat) {
            case MP4:
                return AUDIO_RECORDER_FILE_EXT_MP4;
            case MP3:
                return AUDIO_RECORDER_FILE_EXT_MP3;

        }
        return AUDIO_RECORDER_FILE_EXT_MP4;
    }

    /**
     * The match is exact and case-sensitive, so ".wav", ".MP3" and any other string give MP3. A
     * null argument throws NullPointerException from equals.
     */
    public static AUDIO_FORMAT FileFormatStringToEnum(String strFormat)
    {
        if (strFormat.equals(AUDIO_RECORDER_FILE_EXT_MP3))
        {
            return AUDIO_FORMAT.MP3;
        }

        if (strFormat.equals(AUDIO_RECORDER_FILE_EXT_MP4))
        {
            return AUDIO_FORMAT.MP4;
        }

        return AUDIO_FORMAT.MP3;
    }

    /**
     * No extension is appended here. The caller passes a name that already includes one, if it
     * needs one.
     */
    public static String getEncodingFullPathOnly(String pfileName)
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_ENCODER_FOLDER + "/" + pfileName ;
    }

    public static String getRecordingFullPathOnly(String pfileName)
    {
        return Environment.getExternalStorageDirectory().getPath() +
                "/" + AUDIO_RECORDER_FOLDER + "/" + pfileName ;
    }

    /**
     * The cancel flag makes stopRecording delete the segments instead of merging them, and the
     * client is sent no stopped message.
     */
    public void cancelRecording()
    {
        Log.i("PPOperation", "CancelRecording");

        stopRecording(false, true);

    }



    public void DeleteFileRecordings( String[] pstrFileNames)
    {
    }

    /**
     * Deletes each listed segment from the Encodings folder as <name>.mp4. Each failed delete
     * shows a toast and is logged, and the loop goes on with the rest. The list itself is not
     * cleared.
     */
    public void DeleteLastRecordingFile()
    {
        for(String fName : strFileNames)
        {
            File cfile = new File(getEncodingDirPath(), fName + AUDIO_RECORDER_FILE_EXT_MP4);
            boolean bDeleted = cfile.delete();
            if (!bDeleted)
            {
                Toast.makeText(getApplicationContext(),
                        "Deleting " + fName + " Failed", Toast.LENGTH_SHORT).show();
                Log.i("PPEncoder", "Deleting - " + getEncodingDirPath()
                        + fName + AUDIO_RECORDER_FILE_EXT_MP4);
            }
        }
    }

    /**
     * The stopwatch is stopped and the progress task cancelled before the state check. Outside a
     * recording state, only the idle notification is reissued.
     */
    public void pauseRecording()
    {
        vcurStopWatch.setIsRecording(false);

        if (asyncProgressTask != null ) {
            asyncProgressTask.cancel(true);
        }

        if ((curAppState != AppStates.MANUAL_RECORDING ) && (curAppState != AppStates.TIMER_RECORDING))
        {
            IssueNotification(AppStates.NOT_RECORDING, false, -1);
            return;
        }
        else
        {
            Log.i("PPOperation", "pauseRecording");
            // stop finalizes the current segment file. A resume writes a new file because a
            // released recorder cannot be restarted.
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;

            if (curAppState == AppStates.MANUAL_RECORDING)
            {
                Log.i("PPSTATE", "MANUAL_PAUSED");
                curAppState = AppStates.MANUAL_PAUSED;
            }
            else if (curAppState == AppStates.TIMER_RECORDING)
            {
                // The pending expiry is cancelled. resumeRecording schedules a new timer for
                // whatever time remains.
                stoptimertask();
                curAppState = AppStates.TIMER_PAUSED;
                Log.i("PPSTATE", "TIMER_PAUSED");
            }

            IssueNotification(curAppState, false, -1);
        }
    }


    /**
     * Only a paused state is accepted. The new segment name is made before the check, but it is
     * only recorded when the state allows a resume. Names have one-second resolution.
     */
    public void resumeRecording()
    {
        String newSessionFile = getNewFileNameOnly();

        Log.i("PPOperation", "ResumeRecording");

        if ((curAppState != AppStates.MANUAL_PAUSED ) && (curAppState != AppStates.TIMER_PAUSED))
        {
            Log.i("PPOperation", "Service Not Paused" + curAppState);
            return;
        }

        // The name is added before the recorder starts, so the failure branch can remove it again.
        strFileNames.add(newSessionFile);
        Log.i("PPExtraInfo", "New SessionFile " + newSessionFile);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

        recorder.setOutputFile(getEncodingFullPath(newSessionFile,AUDIO_FORMAT.MP4));//MP4


        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            curAppState =  AppStates.INVALID_STATE;
            // The segment was never written, so a later stop merges only the earlier ones.
            strFileNames.remove(newSessionFile);
            recorder.release();
            recorder = null;
            return;
        }

        if (curAppState == AppStates.MANUAL_PAUSED)
        {
            Log.i("PPOperation", "Manual resume logic  " + curAppState);
            curAppState = AppStates.MANUAL_RECORDING;
            vcurStopWatch.setIsRecording(true);
            vcurStopWatch.start();
            IssueNotification(curAppState, false, -1);
        }
        else
        {
            Log.i("PPOperation", "Timer resume logic  " + curAppState);
            curAppState = AppStates.TIMER_RECORDING;

                Log.i("Recording_Service", "Planed Duration - " + vcurStopWatch.getPlannedDuration());
                Log.i("Recording_Service", "Current Lapsed - " + vcurStopWatch.getCurrentLapsed());
                // The remaining time is the planned duration minus the lapsed time. For example,
                // planned 60000 ms and lapsed 25000 ms schedule a 35000 ms timer.
                startTimer((int)(vcurStopWatch.getPlannedDuration() -
                        vcurStopWatch.getCurrentLapsed()));

            vcurStopWatch.setIsRecording(true);
            vcurStopWatch.start();

            IssueNotification(curAppState, true, (int)(vcurStopWatch.getPlannedDuration() -
                    vcurStopWatch.getCurrentLapsed()));
        }
    }


    /**
     * Stopping cancels the progress task, resets the stopwatch and cancels any timer. The recorder
     * is stopped only in a recording state, because pausing has already released it. After that,
     * the state is always NOT_RECORDING and the file name "". Cancel deletes the segments; every
     * other path hands them to the encoder.
     */
    public void stopRecording(boolean bisSilent, boolean bisCancelled)
    {
        if (asyncProgressTask != null ) {
            if (asyncProgressTask.getStatus() == AsyncTask.Status.RUNNING )
                asyncProgressTask.cancel(true);

            asyncProgressTask = null;
        }
        vcurStopWatch.setIsRecording(false);
        vcurStopWatch.reset();

        if (curAppState == AppStates.TIMER_RECORDING)
        {
            stoptimertask();
        }

        if (curAppState == AppStates.MANUAL_RECORDING ||
                curAppState == AppStates.TIMER_RECORDING) {
            // A failed resume leaves INVALID_STATE with recorder null, so this check guards the
            // paths where the state and the recorder disagree.
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            }

        }
            curAppState = AppStates.NOT_RECORDING;
            currentFileName = "";

            if (bisCancelled)
            {
                DeleteLastRecordingFile();
                Log.i("PPOperation", "Cancel during Run " + vcurStopWatch.getStartTime());
                IssueNotification(AppStates.NOT_RECORDING,false, -1);

            }
            else {

                // A silent stop, which comes from MSG_STOP_SERVICE, skips the client message and
                // the idle notification, because the service removes its notification right
                // afterwards. It still merges the segments.
                if (!bisSilent) {
                    IntimateRecordingStopped();
                    IssueNotification(AppStates.NOT_RECORDING,false, -1);
                }
                EncodeFilesAndNotify();

                }





    }

    void IntimateRecordingStopped()
    {
        SendMessageToClient(MSG_INTIMATE_RECORDING_STOPPED);
    }

    /* Intimates recording started, this message should result in event for app to catch and display ad , update display etc etc*/
    void IntimateRecordingStarted()
    {
        // The client reads "AD_FREQ"; a value of 0 there falls on every third start.
        Bundle bundle = new Bundle();
        bundle.putInt("AD_FREQ",adCount%AD_FREQ);
        SendMessageToClient(MSG_INTIMATE_RECORDING_STARTED, bundle);
    }

    void LogToDatabase(String logInfo)
    {

    }

    /**
     * The state and the stopwatch are packed into a serializable AppStatus under "SERVICE_STATE".
     * Like every reply, it reaches the client only while the client is registered.
     */
    public void getCurrentServiceState()
    {
        Bundle bundle = new Bundle();
        AppStatus appstatus = new AppStatus();
        appstatus.serviceState = curAppState;
        appstatus.vstopWatch = vcurStopWatch;
        Log.i("Recording_Service", "Service Start Timer " + vcurStopWatch.getStartTime());

        bundle.putSerializable("SERVICE_STATE", appstatus);
        SendMessageToClient(MSG_INTIMATE_SERVICE_STATUS, bundle);
    }


    /**
     * Timer.schedule takes the delay in milliseconds, the same unit the stopwatch and
     * getElapsedTimeInStr use.
     */
    public void startTimer(int millis){
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //run the TimerTask once after the given delay
        timer.schedule(timerTask, millis);
    }


    /**
     * Cancelling discards the pending expiry. Setting the field to null makes a second call do
     * nothing.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A TimerTask can be scheduled only once, so each startTimer builds a new one. Its run
     * executes on the Timer thread and posts the stop to the main-thread handler.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                //use the handler to stop the recording on the main thread
                handler.post(new Runnable() {
                    public void run() {
                        Log.i("Recording_Service", "Timer Finished - stopped Recording");
                        Toast.makeText(getApplicationContext(), "Timer Finished", Toast.LENGTH_SHORT).show();

                        stopRecording(false, false);

                    }
                });
            }
        };
    }

    public AppStates getAudioRecorderStatus()
    {
        return curAppState;
    }

    /**
     * Milliseconds become zero-padded hours, minutes and seconds. For example, 3725000 gives 3725
     * s, which is 62 min 5 s, which is 1 h 2 min 5 s, shown as "01:02:05". Values under 1000,
     * including -1, give "00:00:00".
     */
    String getElapsedTimeInStr(long pTimeinMillis)
    {
        Log.i("getElapsedTimeInStr", "Arg = " + pTimeinMillis);
        int secs =  (int) (pTimeinMillis/1000);
        int mins = secs / 60;
        secs = secs % 60;
        int hrs = mins / 60;
        mins = mins % 60;


        return String.format("%02d", hrs) + ":" + String.format("%02d", mins)
                + ":" +  String.format("%02d", secs) ;

    }


    /**
     * A fresh builder is made on every call, so actions from an earlier state never carry over.
     * The method is synchronized on the service, the same lock ProgressUpdater takes while it
     * touches mNotificationBuildr. The icon depends on the SDK level.
     */
    public synchronized void IssueNotification(AppStates nAppState, boolean bIsProgress, int nMaxProgress)
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            mNotificationBuildr = new Notification.Builder(this)
                    .setContentTitle("Timer Recorder")
                    .setSmallIcon(R.drawable.pprec_app_icon_notification)
                    .setShowWhen(false);

        } else {
            mNotificationBuildr = new Notification.Builder(this)
                    .setContentTitle("Timer Recorder")
                    .setSmallIcon(R.drawable.pprec_app_icon_silhoutte_notification)
                    .setShowWhen(false);
        }

        Intent intent =  new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("Launch Activity");

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one launch PendingIntent and refreshes
        // its extras.
        PendingIntent pendIntent = PendingIntent.getActivity(
                this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent exitIntent = new Intent(this, MainActivity.class);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        exitIntent.setAction("Exit Application");
        exitIntent.putExtra("ACTION_ID", ACTION_EXIT_APPLICATION);
        PendingIntent CloseIntent = PendingIntent.getActivity(
                this, ACTION_EXIT_APPLICATION, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotificationBuildr.setContentIntent(pendIntent);

        // The Stop action is rebuilt for every state except idle. Both the paused and the
        // recording cases use it.
        if (nAppState != AppStates.NOT_RECORDING)
        {
            Intent stopintent =  new Intent(this, MainActivity.class);
            stopintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Adding the current time makes the action unique, so this intent never matches an
            // earlier stop intent.
            stopintent.setAction("Stop Recording" +
                    System.currentTimeMillis()
            );
            stopintent.putExtra("ACTION_ID", ACTION_STOP_RECORDING);
            stopPendIntent = PendingIntent.getActivity(
                    this, 4, stopintent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // INVALID_STATE and RECORDING_COMPLETE have no case, so for them nothing is posted and no
        // progress task starts.
        switch (nAppState)
        {
            case NOT_RECORDING:
                Log.i("Recording_Service", "Notify NO Recording");
                Intent recIntent =  new Intent(this, MainActivity.class);
                recIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                recIntent.setAction("Start Recording" +
                        System.currentTimeMillis()
                );
               recIntent.putExtra("ACTION_ID", ACTION_START_RECORDING);
                RecPendIntent = PendingIntent.getActivity(
                        this, ACTION_START_RECORDING, recIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                mNotificationBuildr.addAction(R.drawable.btn_radio_on_pressed_holo_dark, "Record", RecPendIntent);
                mNotificationBuildr.addAction(android.R.drawable.ic_lock_power_off, "EXIT", CloseIntent);
                mNotificationBuildr.setPriority(Notification.PRIORITY_HIGH);
                startForeground(FOREGROUND_NOTIFICATION_ID, mNotificationBuildr.build());

                break;
            case MANUAL_PAUSED:
            case TIMER_PAUSED:
                // Zero max and zero progress with determinate off removes any progress bar left
                // from recording.
                mNotificationBuildr.setProgress(0,0,false);
                mNotificationBuildr.setContentText("Recording Paused...");

                mNotificationBuildr.addAction(R.drawable.ic_menu_stop,
                        "Stop", stopPendIntent);

                mNotificationBuildr.addAction(android.R.drawable.ic_lock_power_off, "EXIT", CloseIntent);



                mNotification = mNotificationBuildr.build();
                startForeground(FOREGROUND_NOTIFICATION_ID, mNotification);

                break;

            case MANUAL_RECORDING:
            case TIMER_RECORDING:

                Log.i("Recording_Service", "Notify Recording");

                mNotificationBuildr.setTicker("--- Recording Started ---")
                        .setContentIntent(pendIntent)
                        .addAction(R.drawable.ic_menu_stop,
                                "Stop", stopPendIntent);

                mNotification = mNotificationBuildr.build();
                startForeground(FOREGROUND_NOTIFICATION_ID, mNotification);

                // Each entry into a recording state starts a new progress task. pauseRecording and
                // stopRecording cancel the previous one first. It loops until cancelled, so it runs
                // on the pool: on execute's serial executor it would hold back the timer banner's task.
                asyncProgressTask = new ProgressUpdater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vcurStopWatch);

                break;

        }

    }

    /**
     * The bundle is sent empty, for messages that carry no payload.
     */
    public void SendMessageToClient(int pMsgType)
    {
        Bundle bundle =  new Bundle();
        SendMessageToClient(pMsgType, bundle);
    }


    /**
     * An unregistered client means the message is only logged. A RemoteException from a client
     * that has gone away is logged, and the service carries on.
     */
    public void SendMessageToClient(int pMsgType, Bundle args)
    {
        if (!bIsRegistered)
        {
            Log.i("ServiceReply", "Unable to SendMessage - " + pMsgType);
            return;
        }


        Log.i("ServiceReply", "SendMessage - "+ pMsgType);
        Message msg = Message.obtain(null, pMsgType);
        try {
            msg.setData(args);
            clientMessenger.send(msg);
        } catch (RemoteException e) {
            Log.i("error", "send message failed");
        }
    }

    /**
     * Builds "Rec_" plus month-day-year, an underscore, and hour, minute and second, each
     * separated by "_".
     */
    public static String getNewFileNameOnly()
    {
        String strDateFormat = "MM-dd-yyyy_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        Date curDate = new Date();
        String patternToUse = sdf.format(curDate);
        return  "Rec_" +patternToUse;
    }

    /**
     * Runs on the main thread. Payload keys are "FNAME", "Format" and "DURATION". The duration is
     * passed straight to the timer and the stopwatch, which work in milliseconds.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("Message_Received", "Incoming Message");
            Bundle reply = msg.getData();

            switch (msg.what) {
                case MSG_MANUAL_START:
                    Log.i("Message_Received", "Manual Start Requested");
                    startRecording(false, -1, reply.getString("FNAME"), ((AUDIO_FORMAT)reply.getSerializable("Format")));
                    break;

                case MSG_STOP:
                    Log.i("Message_Received", "Stop Requested");
                    stopRecording(false, false);
                    break;

                case MSG_TIMER_START:
                    Log.i("Message_Received", "Timer Start Requested");
                    startRecording(true, reply.getInt("DURATION"), reply.getString("FNAME"), ((AUDIO_FORMAT)reply.getSerializable("Format")));

                    break;
                case MSG_PAUSE:
                    Log.i("Message_Received", "Pause Requested");
                    pauseRecording();
                    break;
                case MSG_RESUME:
                    Log.i("Message_Received", "Resume Requested");
                    resumeRecording();
                    break;

                case MSG_CANCEL:
                    Log.i("Message_Received", "Cancel Requested");
                    cancelRecording();
                    break;
                case MSG_SERVICE_STATUS:
                    Log.i("Message_Received", "Service status");
                    getCurrentServiceState();
                    break;

                // Registration only sets the flag. The reply Messenger is the one received in
                // onStartCommand.
                case MSG_REGISTER_CLIENT:
                    Log.i("Message_Received", "Register Client");
                    bIsRegistered = true;
                    break;

                case MSG_UNREGISTER_CLIENT:
                    Log.i("Message_Received", "UnRegister Client");
                    bIsRegistered = false;
                    break;

                // An active recording is stopped silently, and its segments are still merged,
                // before the foreground notification is removed and the service stops.
                case MSG_STOP_SERVICE:
                    Log.i("Message_Received", "Stop Service");
                    if (curAppState != AppStates.NOT_RECORDING)
                    {
                        stopRecording(true, false);
                    }

                    stopForeground(true);
                    stopSelf();
                    break;

                // The segment list is emptied, so the encoder is started with an empty list.
                case MSG_TEST_ENCODING:
                    Log.i("TestEncoding", "Message Received");
                    strFileNames.clear();

                    EncodeFilesAndNotify();
                    break;
                default:
                    Log.i("Message_Received", "OtherMessage");
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * new ArrayList copies the list, so later clears or resumes do not change what the encoder
     * receives.
     */
    void EncodeFilesAndNotify()
    {
        Log.i("PPEncoder", "Invoke Encoder");
        PPEncodingService.startActionMerge(this, new ArrayList<String>(strFileNames), curAudioFormat);
        // The test-encoding message empties the list first; the encoder reports that as a failure.
        if (!strFileNames.isEmpty())
            encodingQueue.push(strFileNames.get(0));
    }


    /**
     * doInBackground runs on a pool thread and publishes the shared StopWatch. onProgressUpdate
     * runs on the main thread and renders it into the notification.
     */
    private class ProgressUpdater extends AsyncTask<StopWatch, StopWatch,  Integer> {
        long startTime = 0;
        @Override
        protected Integer doInBackground(StopWatch... stopWatches ) {

            // The builder is shared with IssueNotification on the main thread. Under its lock, a
            // task already cancelled by a pause or stop leaves that state's notification alone.
            synchronized (RecordingService.this) {
                if (isCancelled())
                    return 0;
                mNotificationBuildr.setPriority(Notification.PRIORITY_HIGH);
                mNotificationBuildr.setProgress((int)stopWatches[0].getPlannedDuration(), 0, false);
                mNotificationBuildr.setOngoing(true);
                mNotifyManager.notify(FOREGROUND_NOTIFICATION_ID, mNotificationBuildr.build());
            }
            // startTime begins at 0, so the second pass of the loop computes a huge elapsed time
            // and publishes at once. After that it publishes again whenever more than 500 ms have
            // passed since the last publish. The loop spins without sleeping.
            long elapsedTime = 0;
            long durationTracker = stopWatches[0].getPlannedDuration();
            if (stopWatches[0].getPlannedDuration() > 0) {

                    Log.i("Notification_log", "Determinate ");
                do {

                    // The loop continues while the lapsed time is below the planned time plus 500
                    // ms. For example, with a 60000 ms plan it ends once the lapsed time reaches
                    // 60500 ms, unless it is cancelled first.
                    if(durationTracker > stopWatches[0].getCurrentLapsed() - 500) {
                        try {
                            // publish progress roughly every 500 ms
                            if (elapsedTime > 500) {
                                publishProgress(stopWatches[0]);
                                Log.d("TIMER", "PublishProgress at " + stopWatches[0].getCurrentLapsed());
                                startTime = System.currentTimeMillis();
                                elapsedTime = 0;
                            } else {
                                elapsedTime = (new Date().getTime() - startTime);
                            }
                        } catch (Exception e) {
                            Log.d("TAG", "sleep failure");
                        }
                    }
                    else
                    {
                        break;
                    }

                } while (!isCancelled());

            }
            else{
                synchronized (RecordingService.this) {
                    if (isCancelled())
                        return 0;
                    mNotificationBuildr.setProgress(0, 0, true);
                    mNotifyManager.notify(FOREGROUND_NOTIFICATION_ID, mNotificationBuildr.build());
                }
                Log.i("Notification_log", "Indeterminate");
                // With no planned duration, the bar stays indeterminate. This loop only polls the
                // stopwatch every 100 ms until it is cancelled.
                do {
                    try {
                        stopWatches[0].getCurrentLapsed();
                        Log.i("Notification_log", "CurrentLapsed " + stopWatches[0].getCurrentLapsed());
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                } while (!isCancelled());
                }
            // 1 means the loop ran. 0 means the task was already cancelled before it first posted.
            return 1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * It runs on the main thread, like IssueNotification, so the two never touch the builder
         * at the same moment. For example, 65000 ms lapsed against a 300000 ms plan shows "Timer
         * Recording 00:01:05 / 00:05:00". The Math.min clamp keeps the bar at the maximum once the
         * time overruns.
         */
        @Override
        protected void onProgressUpdate(StopWatch... values) {
            mNotificationBuildr.setContentText("Timer Recording " + getElapsedTimeInStr(vcurStopWatch.getCurrentLapsed())
                    + " / " + getElapsedTimeInStr(vcurStopWatch.getPlannedDuration()));
            mNotificationBuildr.setProgress((int) values[0].getPlannedDuration(),
                    Math.min((int) values[0].getCurrentLapsed(), (int) values[0].getPlannedDuration()), false);
            mNotifyManager.notify(FOREGROUND_NOTIFICATION_ID, mNotificationBuildr.build());

            super.onProgressUpdate(values);
        }
    }

}
