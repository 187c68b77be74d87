/*
 * Drives the recorder screen the way a user would: clicks views, lets time pass, and opens the
 * activity again from notification actions. It then checks the service state, button texts, timer
 * text, notifications and the intent handed to PPEncodingService. MainActivity's start intent is
 * delivered to the service by hand, and the main looper is idled after each step so Messenger
 * replies reach the activity. pass() advances Robolectric's clock and also sleeps for real, so
 * background tasks can post their updates. DeviceRecorder makes prepare() fail when the output
 * folder is missing, to test a recorder that cannot start.
 */
package com.torreto.playpauserec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Kept so that open() can tear down the previous activity before building the next.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecordingService service;

    @Before
    public void open() {
        // Animations off, as a device's developer setting does: under Robolectric their frames move the clock.
        ValueAnimator.setDurationScale(0f);
        // The activity comes first: its onCreate queues the start intent with its Messenger, and
        // startService then builds the service from that intent.
        activity = open(null);
        service = startService();
    }

    // A new MainActivity takes the place of the one shown, as the notification's intents do.
    MainActivity open(Intent intent) {
        // The old activity is paused, stopped and destroyed, so only the new one holds views and a
        // Messenger.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    // What Android does with a later start intent for the running service
    void deliverNextStart() {
        // startId 2 stands for a later start of a running service. The intent carries the new
        // activity's Messenger, and idling lets the service's reply rebuild the panes.
        service.onStartCommand(nextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecordingService startService() {
        // Delivers the first start intent with flags 0 and startId 1. The idle lets the activity
        // handle the service's reply and learn its Messenger.
        RecordingService s = Robolectric.buildService(RecordingService.class, nextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @After
    public void close() {
        // The service's progress task and timer task are stopped, so they do not keep running into
        // the next test.
        if (service.asyncProgressTask != null) service.asyncProgressTask.cancel(true);
        controller.pause();
        service.stoptimertask();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Time passes; background tasks get a moment to post their updates.
    static void pass(int seconds) throws InterruptedException {
        // idleFor moves the clock and runs what is due. The real sleep lets other threads post
        // their updates, and the last idle runs those posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String actions(Notification n) {
        StringBuilder sb = new StringBuilder();
        // Action titles joined by single spaces, for example "Record EXIT".
        for (Notification.Action a : n.actions) sb.append(a.title).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void mainScreenShowsRecordPane() {
        assertEquals("00:00:00", text(R.id.texttimer));
        assertEquals("Record", text(R.id.recordbutton));
        assertEquals("Timer", text(R.id.timerbutton));
        assertEquals("Recordings", activity.getActionBar().getTabAt(1).getText());
        assertEquals(RecordingService.AppStates.NOT_RECORDING, service.getAudioRecorderStatus());
        // While nothing is recorded, the foreground notification offers exactly the Record and
        // EXIT actions.
        assertEquals("Record EXIT", actions(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void recordNow() throws Exception {
        click(R.id.recordbutton);
        assertEquals(RecordingService.AppStates.MANUAL_RECORDING, service.getAudioRecorderStatus());
        String out = shadowOf(RecordingService.recorder).getOutputPath();
        // The segment is an .mp4 in the encodings folder, named Rec_ followed by digit groups of
        // 2, 2 and 4 digits and then three groups of 2.
        assertTrue(out, out.matches(Environment.getExternalStorageDirectory().getPath()
                + "/TimerRecorder/Encodings/Rec_\\d\\d-\\d\\d-\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        assertEquals("Pause", text(R.id.pauserecbutton));
        assertEquals("Stop", text(R.id.stoprecbutton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeimgbutton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wave).getVisibility());
        // The first animation in the fragment's set must target the wave view.
        assertEquals(activity.findViewById(R.id.wave), ((ObjectAnimator) activity.recMikeFragment.set.getChildAnimations().get(0)).getTarget());
        assertEquals("Stop", actions(shadowOf(service).getLastForegroundNotification()));
        pass(3);
        // Three seconds passed, so the timer text reads 00:00:03.
        assertEquals("00:00:03", text(R.id.texttimer));
    }

    // The microphone's part: audio at the recorder's output path
    static String writeSegment() throws Exception {
        String path = shadowOf(RecordingService.recorder).getOutputPath();
        // Three bytes are enough for the file to exist as a segment at the recorder's output path.
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        return path;
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void pauseAndResume() throws Exception {
        click(R.id.recordbutton);
        pass(2);
        String first = writeSegment();
        click(R.id.pauserecbutton);
        assertEquals("Resume", text(R.id.pauserecbutton));
        assertEquals(RecordingService.AppStates.MANUAL_PAUSED, service.getAudioRecorderStatus());
        // The timer stops at pause and stays at 00:00:02 while three more seconds pass.
        assertEquals("00:00:02", text(R.id.texttimer));
        pass(3);
        assertEquals("00:00:02", text(R.id.texttimer));

        click(R.id.pauserecbutton);
        assertEquals("Pause", text(R.id.pauserecbutton));
        assertEquals(RecordingService.AppStates.MANUAL_RECORDING, service.getAudioRecorderStatus());
        // Resume opens a new segment, so the recorder writes to a different path.
        assertNotEquals(first, shadowOf(RecordingService.recorder).getOutputPath());
        pass(2);
        // The two seconds before the pause plus two after the resume; the paused time is not
        // counted.
        assertEquals("00:00:04", text(R.id.texttimer));
    }

    @Test
    public void stopSavesEverySegment() throws Exception {
        click(R.id.recordbutton);
        String first = new File(writeSegment()).getName();
        click(R.id.pauserecbutton);
        Thread.sleep(1000); // a segment's name has one-second resolution
        click(R.id.pauserecbutton);
        String second = new File(writeSegment()).getName();
        pass(1);
        click(R.id.stoprecbutton);

        assertEquals(RecordingService.AppStates.NOT_RECORDING, service.getAudioRecorderStatus());
        assertEquals("Record", text(R.id.recordbutton));
        assertEquals("00:00:00", text(R.id.texttimer));
        Intent encode = nextStartedService();
        assertEquals(PPEncodingService.class.getName(), encode.getComponent().getClassName());
        // The MERGE extra lists the segment names without .mp4, in recording order.
        assertEquals(Arrays.asList(first.replace(".mp4", ""), second.replace(".mp4", "")),
                encode.getStringArrayListExtra("com.torreto.playpauserec.extra.MERGE"));
        // MP3 is the format when none was chosen.
        assertEquals(RecordingService.AUDIO_FORMAT.MP3, encode.getSerializableExtra("Format"));
    }

    @Test
    public void cancelAsksThenDeletesTheSegments() throws Exception {
        click(R.id.recordbutton);
        String segment = writeSegment();
        click(R.id.closeimgbutton);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure that you want to cancel?", shadowOf(ask).getMessage());
        // The negative button closes the dialog and the recording goes on.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingService.AppStates.MANUAL_RECORDING, service.getAudioRecorderStatus());

        click(R.id.closeimgbutton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingService.AppStates.NOT_RECORDING, service.getAudioRecorderStatus());
        // A confirmed cancel deletes the segment and starts no encoding service.
        assertFalse(new File(segment).exists());
        assertNull(nextStartedService());
        assertEquals("Record", text(R.id.recordbutton));
        assertEquals("00:00:00", text(R.id.texttimer));
    }

    @Test
    public void reopenShowsTheRunningRecording() throws Exception {
        click(R.id.recordbutton);
        pass(2);
        // The new activity learns the state only after its start intent reaches the service, so
        // the recording pane and timer come from the service. 2 + 1 seconds gives 00:00:03.
        activity = open(null);
        deliverNextStart();
        assertEquals("Pause", text(R.id.pauserecbutton));
        pass(1);
        assertEquals("00:00:03", text(R.id.texttimer));

        click(R.id.pauserecbutton);
        activity = open(null);
        deliverNextStart();
        // A paused recording reopens showing Resume, and the timer stays where the pause left it.
        assertEquals("Resume", text(R.id.pauserecbutton));
        assertEquals("00:00:03", text(R.id.texttimer));
    }

    static Intent actionIntent(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            // The notification's PendingIntent holds the intent it would start. Here that intent
            // opens the activity with an ACTION_ID.
            if (a.title.equals(title)) return shadowOf(a.actionIntent).getSavedIntent();
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void notificationActions() {
        // The activity stores the action and carries it out once the service's Messenger arrives
        // during deliverNextStart.
        activity = open(actionIntent(shadowOf(service).getLastForegroundNotification(), "Record"));
        deliverNextStart();
        assertEquals(RecordingService.AppStates.MANUAL_RECORDING, service.getAudioRecorderStatus());

        activity = open(actionIntent(shadowOf(service).getLastForegroundNotification(), "Stop"));
        deliverNextStart();
        assertEquals(RecordingService.AppStates.NOT_RECORDING, service.getAudioRecorderStatus());
        assertEquals(PPEncodingService.class.getName(), nextStartedService().getComponent().getClassName());

        // EXIT while a recording is paused saves it
        click(R.id.recordbutton);
        click(R.id.pauserecbutton);
        activity = open(actionIntent(shadowOf(service).getLastForegroundNotification(), "EXIT"));
        deliverNextStart();
        // EXIT with a paused recording still starts the encoder. Then the service stops itself and
        // the activity finishes.
        assertEquals(PPEncodingService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenFormatGoesWithTheRecording() {
        activity.setAudioFormat(RecordingService.AUDIO_FORMAT.MP4);
        // The index is the enum's ordinal.
        assertEquals(RecordingService.AUDIO_FORMAT.MP4.ordinal(), activity.getAudioFormatIndex());
        click(R.id.recordbutton);
        click(R.id.stoprecbutton);
        assertEquals(RecordingService.AUDIO_FORMAT.MP4, nextStartedService().getSerializableExtra("Format"));
    }

    Dialog timerDialog(int radio) {
        click(R.id.timerbutton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing a radio happens before OK, which the test helpers click separately.
        dialog.findViewById(radio).performClick();
        return dialog;
    }

    void ok(Dialog dialog) {
        dialog.findViewById(R.id.timerokbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerRecording() throws Exception {
        Dialog dialog = timerDialog(R.id.customhourid);
        EditText minutes = dialog.findViewById(R.id.editcustomtime);
        assertEquals(View.VISIBLE, minutes.getVisibility());
        // An empty field and 121 both give the same toast, and the dialog stays open for another
        // try.
        for (String wrong : new String[]{"", "121"}) {
            minutes.setText(wrong);
            ok(dialog);
            assertEquals("Custom duration should be less than 120 minutes", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        minutes.setText("1");
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(RecordingService.AppStates.TIMER_RECORDING, service.getAudioRecorderStatus());
        // One minute becomes 60000 ms of planned duration.
        assertEquals(60000, service.vcurStopWatch.getPlannedDuration());
        pass(1);
        Notification progress = shadowOf(service.mNotifyManager).getNotification(RecordingService.FOREGROUND_NOTIFICATION_ID);
        // The progress notification's maximum is the planned duration in milliseconds.
        assertEquals(60000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        click(R.id.pauserecbutton);
        assertEquals(RecordingService.AppStates.TIMER_PAUSED, service.getAudioRecorderStatus());
        // Pausing a timer recording clears the service's timer, and resuming sets a new one.
        assertNull(service.timer);
        click(R.id.pauserecbutton);
        assertEquals(RecordingService.AppStates.TIMER_RECORDING, service.getAudioRecorderStatus());
        assertNotNull(service.timer);

        // The timer task is run directly, without waiting the full minute.
        service.timerTask.run(); // the time is up
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Timer Finished", ShadowToast.getTextOfLatestToast());
        assertEquals(RecordingService.AppStates.NOT_RECORDING, service.getAudioRecorderStatus());
        assertEquals("Record", text(R.id.recordbutton));
        assertEquals(PPEncodingService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void timerChoicesFollowTheRadioOrder() {
        int[] radios = {R.id.fifteenid, R.id.thirtyid, R.id.fortyfiveid, R.id.onehourid};
        for (int i = 0; i < radios.length; i++) {
            ok(timerDialog(radios[i]));
            // The radios are 15 minutes apart: for i = 3, (3 + 1) × 15 × 60 × 1000 = 3600000 ms,
            // one hour.
            assertEquals((i + 1) * 15 * 60 * 1000, service.vcurStopWatch.getPlannedDuration());
            // Each recording is cancelled so that the next timer start begins from the
            // not-recording state.
            activity.cancelRecording();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = timerDialog(R.id.customhourid);
        ((EditText) dialog.findViewById(R.id.editcustomtime)).setText("120");
        ok(dialog);
        assertEquals(120 * 60 * 1000, service.vcurStopWatch.getPlannedDuration());
    }

    /** The device's recorder: prepare() opens the output file, so it fails when the folder is gone. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation @Override
        protected void prepare() {
            try {
                // Opening the file with "rw" creates it, and that fails when its folder is gone.
                // sneakyThrow rethrows the IOException without a throws clause.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw Util.sneakyThrow(e);
            }
            super.prepare();
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void recorderThatCannotStartRecordsNothing() throws Exception {
        File encodings = new File(RecordingService.getEncodingDirPath());
        File away = new File(encodings.getParentFile(), "away");
        // Renaming the encodings folder away is how the test makes storage unavailable.
        assertTrue(encodings.renameTo(away)); // storage gone
        click(R.id.recordbutton);
        // When a start fails, the service enters INVALID_STATE with no recorder, and the screen
        // stays on Record.
        assertEquals(RecordingService.AppStates.INVALID_STATE, service.getAudioRecorderStatus());
        assertNull(RecordingService.recorder);
        assertEquals("Record", text(R.id.recordbutton));

        assertTrue(away.renameTo(encodings));
        click(R.id.recordbutton);
        String first = new File(writeSegment()).getName().replace(".mp4", "");
        click(R.id.pauserecbutton);
        Thread.sleep(1000); // a segment's name has one-second resolution
        assertTrue(encodings.renameTo(away));
        click(R.id.pauserecbutton);
        // A resume that cannot start its recorder also leaves no recorder and no timer.
        assertEquals(RecordingService.AppStates.INVALID_STATE, service.getAudioRecorderStatus());
        assertNull(RecordingService.recorder);
        assertNull(service.timer);

        assertTrue(away.renameTo(encodings));
        click(R.id.stoprecbutton);
        // Only the first segment, recorded before the failed resume, is handed on to be merged.
        assertEquals(Arrays.asList(first), nextStartedService().getStringArrayListExtra("com.torreto.playpauserec.extra.MERGE"));
    }
}
