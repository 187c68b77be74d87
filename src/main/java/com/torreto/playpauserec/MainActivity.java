/*
 * Runs the recorder screen as a client of RecordingService. onCreate starts the service with an
 * intent that carries this activity's Messenger, and nothing can be sent until the service replies
 * with its own Messenger. Buttons in the fragments call the RecorderCommunicator methods, and each
 * call becomes a message to the service. The service's replies come back through IncomingHandler,
 * which asks for the current status and swaps the contB fragment between the recording and
 * not-recording panes. An ACTION_ID from the launching intent waits in pendingAction until the
 * service's Messenger arrives. The two action-bar tabs switch between the record pane and the
 * recordings list.
 */
package com.torreto.playpauserec;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

/**
 * The recorder screen: the record pane (RecMikeFragment above contB) and the recordings list on a
 * second tab. It talks to RecordingService through Messengers.
 */
public class MainActivity extends FragmentActivity implements RecorderCommunicator, ActionBar.TabListener {

    /**
     * Handed to the service in the start intent. The Handler is built without a Looper while the
     * activity is constructed on the main thread, so replies run on the main thread and may touch
     * views.
     */
    final Messenger myMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until MSG_INTIMATE_SERVICE_STARTED arrives. Until then sendToService logs and drops
     * every message.
     */
    Messenger serviceMessenger;
    /**
     * Sent as "Format" with every start request. setAudioFormat replaces it, and its ordinal is
     * the index the fragments read back.
     */
    RecordingService.AUDIO_FORMAT audioFormat = RecordingService.AUDIO_FORMAT.MP3;
    RecMikeFragment recMikeFragment;
    AudioListRecordingsFragment listFragment;
    // The notification's "ACTION_ID", carried out once the service's Messenger is known
    int pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recMikeFragment = new RecMikeFragment();
        listFragment = new AudioListRecordingsFragment();
        // RecMikeFragment goes first: the button fragments look its views up through this activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contA, recMikeFragment)
                .add(R.id.contB, new NotRecordingFragment())
                .add(R.id.contList, listFragment)
                .commit();

        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.addTab(bar.newTab().setText("Record").setTabListener(this));
        bar.addTab(bar.newTab().setText("Recordings").setTabListener(this));

        // 0 when the intent has no ACTION_ID. It cannot be acted on yet because serviceMessenger
        // is still null here.
        pendingAction = getIntent().getIntExtra("ACTION_ID", 0);
        // startService runs the service's start handling even when the service is already running.
        // That is how a newly opened activity hands over its Messenger and gets the service's
        // reply.
        Intent intent = new Intent(this, RecordingService.class);
        intent.putExtra("ClientHandler", myMessenger);
        startService(intent);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        // Position 1 is the "Recordings" tab. Position 0, "Record", shows the record pane and
        // hides the list.
        boolean bIsList = tab.getPosition() == 1;
        findViewById(R.id.recordpane).setVisibility(bIsList ? View.GONE : View.VISIBLE);
        if (bIsList) {
            getSupportFragmentManager().beginTransaction().show(listFragment).commit();
            listFragment.onShowedFragment();
        } else {
            getSupportFragmentManager().beginTransaction().hide(listFragment).commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    }

    /**
     * Messages sent before the service's Messenger is known are lost, not queued. That is why a
     * notification action is kept in pendingAction and not sent from onCreate.
     */
    void sendToService(int pMsgType, Bundle args) {
        if (serviceMessenger == null) {
            Log.i("MainActivity", "Service not started - " + pMsgType);
            return;
        }
        Message msg = Message.obtain(null, pMsgType);
        msg.setData(args);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.i("MainActivity", "send message failed");
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RecordingService.MSG_INTIMATE_SERVICE_STARTED:
                    // The status request follows straight away, so a reopened activity rebuilds
                    // its panes from whatever the service is doing, recording or paused.
                    serviceMessenger = msg.getData().getParcelable("SERVICE_MESSENGER");
                    sendToService(RecordingService.MSG_SERVICE_STATUS, new Bundle());
                    // Handled only after serviceMessenger is set, so these calls reach the
                    // service. startRecording(false, -1) is a manual start with no duration.
                    if (pendingAction == RecordingService.ACTION_START_RECORDING) {
                        startRecording(false, -1);
                    } else if (pendingAction == RecordingService.ACTION_STOP_RECORDING) {
                        stopRecording();
                    } else if (pendingAction == RecordingService.ACTION_EXIT_APPLICATION) {
                        ExitApplication();
                    }
                    // Cleared so that a later MSG_INTIMATE_SERVICE_STARTED does not repeat the
                    // same action.
                    pendingAction = 0;
                    break;
                case RecordingService.MSG_INTIMATE_SERVICE_STATUS:
                    AppStatus status = (AppStatus) msg.getData().getSerializable("SERVICE_STATE");
                    // The manual and timer recording and paused states show the recording pane.
                    // Every other state falls to the not-recording pane.
                    switch (status.serviceState) {
                        case MANUAL_RECORDING:
                        case TIMER_RECORDING:
                        case MANUAL_PAUSED:
                        case TIMER_PAUSED:
                            NavigateToRecording(status);
                            break;
                        default:
                            NavigateToNotRecording();
                    }
                    break;
                case RecordingService.MSG_INTIMATE_RECORDING_STARTED:
                    // A start is acknowledged with another status request, so the recording pane
                    // is built from the state the service reports.
                    sendToService(RecordingService.MSG_SERVICE_STATUS, new Bundle());
                    break;
                case RecordingService.MSG_INTIMATE_RECORDING_STOPPED:
                    NavigateToNotRecording();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void setAudioFormat(RecordingService.AUDIO_FORMAT recorderFormat) {
        audioFormat = recorderFormat;
    }

    @Override
    public int getAudioFormatIndex() {
        return audioFormat.ordinal();
    }

    @Override
    public void startRecording(Boolean recordwithtimer, int seltimer) {
        Bundle bundle = new Bundle();
        // A new file name is taken for each start request. DURATION is added only for a timer
        // start, and the message type tells the service which kind of start it is.
        bundle.putString("FNAME", RecordingService.getNewFileNameOnly());
        bundle.putSerializable("Format", audioFormat);
        if (recordwithtimer) {
            bundle.putInt("DURATION", seltimer);
        }
        sendToService(recordwithtimer ? RecordingService.MSG_TIMER_START : RecordingService.MSG_MANUAL_START, bundle);
    }

    @Override
    public void pauseRecording() {
        // The fragment's banner and animation change at once, without waiting for a reply. The
        // same holds in resumeRecording.
        sendToService(RecordingService.MSG_PAUSE, new Bundle());
        recMikeFragment.PauseTimerBanner();
        recMikeFragment.stopAnimation();
    }

    @Override
    public void resumeRecording() {
        sendToService(RecordingService.MSG_RESUME, new Bundle());
        recMikeFragment.StartTimerBanner();
        recMikeFragment.startAnimation();
    }

    @Override
    public void stopRecording() {
        // The panes change only when MSG_INTIMATE_RECORDING_STOPPED comes back. cancelRecording,
        // by contrast, switches them right away.
        sendToService(RecordingService.MSG_STOP, new Bundle());
    }

    @Override
    public void cancelRecording() {
        sendToService(RecordingService.MSG_CANCEL, new Bundle());
        NavigateToNotRecording();
    }

    @Override
    public void ExitApplication() {
        // The stop message is sent before finish(). If the service's Messenger is not known yet,
        // the activity only finishes.
        sendToService(RecordingService.MSG_STOP_SERVICE, new Bundle());
        finish();
    }

    @Override
    public void TestEncoding() {
        sendToService(RecordingService.MSG_TEST_ENCODING, new Bundle());
    }

    @Override
    public void NavigateToRecording(AppStatus pAppStatus) {
        // A new fragment for each navigation, given the status before it is attached. The record
        // pane is then brought into the same state.
        RecordingFragment recordingFragment = new RecordingFragment();
        recordingFragment.setFragmentState(pAppStatus);
        showInContB(recordingFragment);
        recMikeFragment.SetFragmentState(pAppStatus);
    }

    @Override
    public void NavigateToNotRecording() {
        showInContB(new NotRecordingFragment());
        recMikeFragment.stopAnimation();
        recMikeFragment.ResetTimerBanner();
    }

    // The service may answer while this screen is in the background.
    private void showInContB(Fragment fragment) {
        // replace removes whichever fragment is in contB, so only one of the recording and
        // not-recording panes is ever there.
        getSupportFragmentManager().beginTransaction().replace(R.id.contB, fragment).commitAllowingStateLoss();
    }
}
