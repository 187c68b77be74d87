/*
 * Checks the save path from a stopped recording to the finished file. RecordingService is stopped,
 * and the intent it starts is handed straight to PPEncodingService, whose files, notifications and
 * broadcasts are then examined. Real audio comes from ffmpeg, run as an external process that
 * writes at the recorder's output path, and ffprobe reads the codec and duration back. Three
 * shadows stand in for device parts: an extractor serving byte arrays from memory, a muxer that
 * notes every sample it writes, and a notification manager that notes titles. Their static lists
 * are shared by all tests and cleared after each one.
 */
package com.torreto.playpauserec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EncodingTest.DeviceExtractor.class, EncodingTest.TimedMuxer.class, EncodingTest.Notes.class})
public class EncodingTest {
    // Bytes per extracted sample. getSampleTime also counts each sample as 20 ms.
    static final int SAMPLE = 1000;

    /** The device's extractor: a sample of SAMPLE bytes every 20 ms; advance() is false after the last one. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor {
        /**
         * Keyed by file path. setDataSource on a path that is not here throws IOException, as the
         * device does for a file it cannot read.
         */
        static final Map<String, byte[]> files = new HashMap<>();
        byte[] data;
        int pos;

        @Implementation protected void setDataSource(String path) throws IOException {
            data = files.get(path);
            if (data == null) throw new IOException(path);
        }
        @Implementation protected int getTrackCount() { return 1; }
        @Implementation protected MediaFormat getTrackFormat(int index) { return MediaFormat.createAudioFormat("audio/amr-wb", 16000, 1); }
        @Implementation protected void selectTrack(int index) { }
        @Implementation protected int getSampleTrackIndex() { return 0; }
        @Implementation protected int getSampleFlags() { return 0; }
        /**
         * Worked example: at pos 2000 the sample index is 2000 / 1000 = 2, so the time is 40000
         * µs.
         */
        @Implementation protected long getSampleTime() { return pos / SAMPLE * 20000L; }
        /**
         * A 3000-byte file gives three samples: advance returns true at pos 1000 and 2000, then
         * false at 3000.
         */
        @Implementation protected boolean advance() { pos += SAMPLE; return pos < data.length; }
        @Implementation protected void release() { }
        /**
         * Returns -1 past the end. The buffer position is put back to offset after the copy, so
         * the caller reads the sample from its first byte.
         */
        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            if (pos >= data.length) return -1;
            int size = Math.min(SAMPLE, data.length - pos);
            buffer.clear();
            buffer.position(offset);
            buffer.put(data, pos, size);
            buffer.position(offset);
            return size;
        }
    }

    /** Robolectric's muxer, which writes the samples to the file, also noting "segment@time" of each. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        static final List<String> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            // The first byte of each sample names its segment, because the tests fill each segment
            // with its own index.
            samples.add(buffer.get(offset) + "@" + timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
        }
    }

    /** Robolectric's notification manager, also noting the title of each notification posted. */
    @Implements(NotificationManager.class)
    public static class Notes extends ShadowNotificationManager {
        static final List<String> titles = new ArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // Keeps the title of every notification posted, including ones later cancelled or
            // replaced under the same id.
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
            super.notify(tag, id, notification);
        }
    }

    RecordingService recorder;
    PPEncodingService encoder;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Created but not started. The tests call its recording methods directly and read the
        // static RecordingService.recorder it sets.
        recorder = Robolectric.buildService(RecordingService.class).create().get();
    }

    @After
    public void stop() {
        // These lists are static, so without this a test would see samples and titles from the one
        // before.
        DeviceExtractor.files.clear();
        TimedMuxer.samples.clear();
        Notes.titles.clear();
    }

    // stderr is merged into stdout and only the first output line is returned. A non-zero exit
    // fails the test, so a failing ffmpeg or ffprobe shows up as a test failure.
    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        return out;
    }

    // The microphone's part: two seconds of AAC audio in an .mp4 where the recorder writes
    static String microphone() throws Exception {
        String path = shadowOf(RecordingService.recorder).getOutputPath();
        // Two seconds of a 440 Hz lavfi sine, encoded as AAC. "-y" overwrites whatever file is
        // already at the path.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", path);
        return path;
    }

    // "codec,seconds" of the file's audio
    static String[] probe(File file) throws Exception {
        // csv=p=0 prints "codec,duration" on one line, so the split gives the codec at index 0 and
        // the seconds at index 1.
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,duration", "-of", "csv=p=0", file.getPath()).split(",");
    }

    // Stops the recording and runs PPEncodingService, as Android would, with the intent that
    // RecordingService started
    void save() {
        recorder.stopRecording(false, false);
        encode();
    }

    void encode() {
        // getNextStartedService takes the oldest start intent off Robolectric's queue. Each encode
        // therefore uses up the intent from the most recent stop.
        Intent intent = shadowOf(app).getNextStartedService();
        encoder = Robolectric.buildService(PPEncodingService.class, intent).create().get();
        // onHandleIntent is called directly on this thread, so all of its work is done before the
        // next assertion.
        encoder.onHandleIntent(intent);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String failure() {
        // Joins the title and text of the error notification with ": ", the form the failure
        // assertions compare.
        Notification n = shadowOf(notifications()).getNotification(PPEncodingService.ENCD_ERROR_NOTIFICATION_ID);
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void stopAndSaveOneSegmentAsMp3() throws Exception {
        File saved = new File(RecordingService.getRecordingFullPath("Rec_1", RecordingService.AUDIO_FORMAT.MP3));
        // A file already has the target name. The save must move it to Rec_1_old rather than
        // overwrite it.
        Files.write(saved.toPath(), "an earlier recording".getBytes());
        recorder.startRecording(false, -1, "Rec_1", RecordingService.AUDIO_FORMAT.MP3);
        String segment = microphone();
        save();
        assertTrue(Notes.titles.contains("TimerRecorder Saving..."));
        // The saving notification was shown while encoding and the foreground notification is gone
        // once the work ends.
        assertNull(shadowOf(notifications()).getNotification(PPEncodingService.ENCD_FOREGROUND_NOTIFICATION_ID));

        String[] audio = probe(saved);
        assertEquals("mp3", audio[0]);
        // ffprobe's duration must be within 0.1 s of the two seconds that were generated.
        assertEquals(2.0, Double.parseDouble(audio[1]), 0.1);
        assertFalse(new File(segment).exists());
        // After a successful save, the recorded segment and the merged MP4 in the encodings folder
        // are both gone.
        assertFalse(new File(RecordingService.getEncodingMergeFullPath("Rec_1", RecordingService.AUDIO_FORMAT.MP4)).exists());
        assertEquals("an earlier recording", new String(Files.readAllBytes(
                new File(RecordingService.getRecordingFullPath("Rec_1_old", RecordingService.AUDIO_FORMAT.MP3)).toPath())));
        // The first broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void severalSegmentsMergeInOrder() throws Exception {
        recorder.startRecording(false, -1, "Rec_2", RecordingService.AUDIO_FORMAT.MP3);
        List<String> segments = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            if (i > 1) {
                recorder.pauseRecording();
                Thread.sleep(1000); // a segment's name has one-second resolution
                recorder.resumeRecording();
            }
            String path = shadowOf(RecordingService.recorder).getOutputPath();
            // 3000 bytes give three samples per segment, every byte equal to the segment's number.
            byte[] audio = new byte[SAMPLE * 3];
            Arrays.fill(audio, (byte) i);
            Files.write(new File(path).toPath(), audio);
            DeviceExtractor.files.put(path, audio);
            segments.add(path);
        }
        save();

        // Expected order and times: each later segment starts at the last time of the segment
        // before, 40000 then 80000 µs. So nine samples run from 0 to 120000 µs, in recording
        // order.
        assertEquals(Arrays.asList("1@0", "1@20000", "1@40000", "2@40000", "2@60000", "2@80000",
                "3@80000", "3@100000", "3@120000"), TimedMuxer.samples);
        for (String segment : segments) assertFalse(segment, new File(segment).exists());
    }

    @Test
    public void mp4FormatSavesAnMp4() throws Exception {
        recorder.startRecording(false, -1, "Rec_3", RecordingService.AUDIO_FORMAT.MP4);
        microphone();
        save();
        // An MP4 save keeps the .mp4 extension in the recordings folder, and its audio stays AAC.
        File saved = new File(RecordingService.getRecordingDirPath(), "Rec_3.mp4");
        assertEquals("aac", probe(saved)[0]);
    }

    @Test
    public void failedSaveTellsWhereTheRecordingIs() throws Exception {
        // ffmpeg cannot read what was recorded
        recorder.startRecording(false, -1, "Rec_4", RecordingService.AUDIO_FORMAT.MP3);
        // Text in place of audio, so ffmpeg fails to decode the merged file.
        Files.write(new File(shadowOf(RecordingService.recorder).getOutputPath()).toPath(), "no audio".getBytes());
        save();
        // The message gives the merged file's place under /TimerRecorder/Encodings, and that file
        // is kept after the failure.
        assertEquals("TimerRecorder Save FAILED: Recording available at /TimerRecorder/Encodings/Rec_4_M.mp4", failure());
        assertTrue(new File(RecordingService.getEncodingMergeFullPath("Rec_4", RecordingService.AUDIO_FORMAT.MP4)).exists());

        // nothing was recorded, so there is no merged file
        recorder.startRecording(false, -1, "Rec_5", RecordingService.AUDIO_FORMAT.MP3);
        // No segment was written this time. The failure still points at the _M.mp4 name, and no
        // MP3 is produced.
        save();
        assertEquals("TimerRecorder Save FAILED: Recording available at /TimerRecorder/Encodings/Rec_5_M.mp4", failure());
        assertFalse(new File(RecordingService.getRecordingDirPath(), "Rec_5.mp3").exists());
    }

    @Test
    public void failedMergeLeavesThePartsInTheEncodingFolder() throws Exception {
        // The message for a failed merge names the encodings folder rather than a single file.
        String folder = "TimerRecorder Save FAILED: Files available at " + RecordingService.getEncodingDirPath();
        // the first part cannot be read, the second can
        recorder.startRecording(false, -1, "Rec_6", RecordingService.AUDIO_FORMAT.MP3);
        String first = shadowOf(RecordingService.recorder).getOutputPath();
        Files.write(new File(first).toPath(), "no audio".getBytes());
        recorder.pauseRecording();
        recorder.resumeRecording();
        String second = shadowOf(RecordingService.recorder).getOutputPath();
        Files.write(new File(second).toPath(), new byte[SAMPLE]);
        // Only the second segment is registered with the extractor, so opening the first throws.
        // Both segments are left where they are.
        DeviceExtractor.files.put(second, new byte[SAMPLE]);
        save();
        assertEquals(folder, failure());
        assertTrue(new File(first).exists());
        assertTrue(new File(second).exists());

        // the test-encoding message hands the encoder an empty list
        recorder.myMessenger.send(Message.obtain(null, RecordingService.MSG_TEST_ENCODING));
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the error from the previous save, so failure() reads the notification from this
        // run.
        notifications().cancelAll();
        encode();
        assertEquals(folder, failure());
    }
}
