/*
 * Drives the recordings tab of MainActivity under Robolectric, acting through its list fragment's
 * adapter, rows, popup menus, options menu and dialogs, then checking files, list order, player
 * state and on-screen text. open() builds a fresh activity before each test, and the helpers share
 * its controller, activity and fragment. recording() has to run before showRecordings() or a
 * refresh, because the list is read when the tab loads. Most helpers idle the main looper after
 * acting, so work the app posted has run before the next assertion.
 */
package com.torreto.playpauserec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AudioListRecordingsFragment list;
    /**
     * Files go straight into the folder RecordingService names, and the list is checked against
     * its contents.
     */
    File folder = new File(RecordingService.getRecordingDirPath());
    /**
     * One clock reading per test gives fixed modification times: ages 60 and 30 become now minus
     * 60000 and now minus 30000 ms, so the older file sorts below the newer one.
     */
    long now = System.currentTimeMillis();

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.listFragment;
    }

    // A recording as the device would report it: a file, its duration and what MediaPlayer plays
    File recording(String name, int bytes, int ageSeconds) throws Exception {
        File file = new File(folder, name);
        // Zero-filled content of exactly the given length, which the details test reads back as
        // the size.
        Files.write(file.toPath(), new byte[bytes]);
        file.setLastModified(now - ageSeconds * 1000L);
        // The retriever is keyed by context and parsed Uri and the player by the path string, so
        // each needs its own entry; a file given neither, like broken.mp3 below, has no metadata
        // for the list to read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.parse(file.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // MediaInfo(5000, 0) is a 5000 ms track prepared with no delay, so playback ends 5 s of
        // looper time after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return file;
    }

    void showRecordings() {
        // Tab 1 is the recordings tab; idling lets the list load before names() is read.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.m_listadptr.getCount(); i++) names.add(list.m_listadptr.getItem(i).GetAudioName());
        return names;
    }

    View row(String name) {
        // A null convertView makes the adapter build a fresh row, so clicks reach the listeners
        // bound for that position.
        return list.m_listadptr.getView(names().indexOf(name), null, list.m_listView);
    }

    void play(String name) {
        row(name).findViewById(R.id.audionamesitem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void rowMenu(String name, int item) {
        row(name).findViewById(R.id.moreactions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown; its listener is called directly with the item looked up by id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int icon(int id) {
        // Gives the resource id the button's drawable was created from, which is matched against
        // android.R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first makes the test fail on a wrong dialog before any button is
        // pressed.
        assertEquals(question, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRecordingsNewestFirst() throws Exception {
        recording("older.mp3", 10, 60);
        recording("newer.mp4", 10, 30);
        // No metadata is registered for this file, so it stays out of the list and raises the
        // rename toast.
        Files.write(new File(folder, "broken.mp3").toPath(), new byte[10]);
        showRecordings();
        assertEquals(Arrays.asList("newer.mp4", "older.mp3"), names());
        assertEquals("Kindly Rename broken.mp3", ShadowToast.getTextOfLatestToast());

        recording("newest.mp3", 10, 0);
        // The refresh menu item reloads the folder, putting the age-0 file first.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("newest.mp3", "newer.mp4", "older.mp3"), names());
    }

    @Test
    public void playsSeeksPausesAndEnds() throws Exception {
        recording("take.mp3", 10, 0);
        showRecordings();
        play("take.mp3");
        assertEquals("take.mp3", text(R.id.PlayingNameTextView));
        assertEquals("00:00:05", text(R.id.EndTimeTextView));
        assertTrue(list.mediaPlayer.isPlaying());

        // Advancing the looper clock 2100 ms advances the shadow player's position too; the
        // progress bar is allowed 200 ms either side of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", text(R.id.PlayingTimeTextView));
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(2000, seekBar.getProgress(), 200);
        // fromUser true marks this as a drag, and afterwards the player is expected at exactly
        // 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, list.mediaPlayer.getCurrentPosition());

        activity.findViewById(R.id.pauseplay).performClick();
        assertFalse(list.mediaPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.pauseplay));
        activity.findViewById(R.id.pauseplay).performClick();
        assertTrue(list.mediaPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.pauseplay));

        // From 3000 ms, 3 more seconds pass the 5000 ms end, so completion resets the icon and the
        // time text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(list.mediaPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.pauseplay));
        assertEquals("00:00:00", text(R.id.PlayingTimeTextView));
    }

    @Test
    public void aFileThatCannotBePreparedLeavesPlayOff() throws Exception {
        File file = recording("unreadable.mp3", 10, 0);
        // The shadow makes setDataSource for this path throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("unreadable"));
        showRecordings();
        play("unreadable.mp3");
        assertFalse(activity.findViewById(R.id.pauseplay).isEnabled());
        assertFalse(activity.findViewById(R.id.seekBar).isEnabled());
    }

    @Test
    public void sharesWithTheFilesType() throws Exception {
        File mp3 = recording("song.mp3", 10, 0);
        File mp4 = recording("clip.mp4", 10, 10);
        showRecordings();
        rowMenu("song.mp3", R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("audio/*", sent.getType());
        assertEquals(Uri.fromFile(mp3), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        rowMenu("clip.mp4", R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(mp4), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesOneAndStopsItWhenPlaying() throws Exception {
        File kept = recording("kept.mp3", 10, 0);
        File other = recording("other.mp3", 10, 10);
        showRecordings();
        play("kept.mp3");
        rowMenu("other.mp3", R.id.delete);
        assertFalse(other.exists());
        assertEquals(Arrays.asList("kept.mp3"), names());
        // Deleting a row other than the playing one leaves playback running.
        assertTrue(list.mediaPlayer.isPlaying());

        // Deleting the playing file stops the player and blanks the name, time and end texts.
        rowMenu("kept.mp3", R.id.delete);
        assertFalse(kept.exists());
        assertEquals(Arrays.asList(), names());
        assertFalse(list.mediaPlayer.isPlaying());
        assertEquals("", text(R.id.PlayingNameTextView));
        assertEquals("", text(R.id.PlayingTimeTextView));
        assertEquals("", text(R.id.EndTimeTextView));
        assertFalse(activity.findViewById(R.id.pauseplay).isEnabled());

        // Leaving the screen leaves the stopped player alone; on a device pause() would throw.
        shadowOf(list.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.pause();
        assertFalse(activity.findViewById(R.id.pauseplay).isEnabled());
    }

    /**
     * Opens a row's detail dialog and joins its duration, size and date with commas; the OK button
     * has to close the dialog.
     */
    String details(String name) {
        rowMenu(name, R.id.detail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.idduration)).getText() + ", "
                + ((TextView) dialog.findViewById(R.id.idsize)).getText() + ", "
                + ((TextView) dialog.findViewById(R.id.idlastdate)).getText();
        dialog.findViewById(R.id.idokbutton).performClick();
        assertFalse(dialog.isShowing());
        return shown;
    }

    @Test
    public void detailsShowDurationSizeAndDate() throws Exception {
        // 2048 bytes shows as 2.00 Kb (2048 / 1024) and 1536 * 1024 = 1572864 bytes as 1.50 Mb
        // (1572864 / 1048576); the date is Date.toString of the file's time.
        File small = recording("small.mp3", 2048, 0);
        recording("large.mp3", 1536 * 1024, 10);
        showRecordings();
        assertEquals("00 Hr 00 Min 05 Sec, 2.00 Kb, " + new Date(small.lastModified()), details("small.mp3"));
        assertTrue(details("large.mp3").contains(", 1.50 Mb, "));
    }

    @Test
    public void deleteAllAsksFirst() throws Exception {
        recording("one.mp3", 10, 0);
        recording("two.mp3", 10, 10);
        showRecordings();
        String question = "Are you sure that you want to delete all your audio files?";
        // In the options menu this id opens the delete-all question, unlike the same id in a row's
        // popup, which deletes that one file with no question.
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Negative leaves both files; positive, below, empties the folder and the list.
        answer(question, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, folder.listFiles().length);

        shadowOf(activity).clickMenuItem(R.id.delete);
        answer(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, folder.listFiles().length);
        assertEquals(Arrays.asList(), names());
    }
}
