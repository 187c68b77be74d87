/*
 * Runs queued audio-saving jobs on the IntentService worker thread: a merge job joins recorded MP4
 * parts into one merged file and then transcodes it, while a transcode job only converts an
 * existing merged file. Merging copies the samples of each part, read with its own MediaExtractor,
 * into one MediaMuxer track, shifting each part's timestamps by the running end time of the
 * earlier parts. Transcoding builds an FFmpeg command line and runs it on the FFmpeg binary loaded
 * in onCreate. It then blocks on a latch until the callbacks finish and reads the result from the
 * shared opStatus field. A successful output is moved to the recording folder and handed to the
 * media scanner, and merge jobs show an ongoing foreground notification plus a failure
 * notification when either step fails.
 */
package com.torreto.playpauserec;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PPEncodingService extends IntentService {

    private static final String ACTION_TRANSCODE = "com.torreto.playpauserec.action.TRANSCODE";
    private static final String ACTION_MERGE = "com.torreto.playpauserec.action.MERGE";
    public static final String ACTION_ENCODED = "com.torreto.playpauserec.action.ENCODED";

    private static final String MERGE_PARAM1 = "com.torreto.playpauserec.extra.MERGE";
    private static final String TRANS_PARAM1 = "com.torreto.playpauserec.extra.TRANSCODE";

    public static final String ENCODE_RESULT_STR = "com.torreto.playpauserec.extra.ENCODE_RES_STR";
    public static final String ENCODE_RESULT_BOOL = "com.torreto.playpauserec.extra.ENCODE_RES_BOOL";

    /**
     * Capacity in bytes of the single buffer that every sample read goes through during
     * concatenation.
     */
    static int MAX_SAMPLE_SIZE = 2000;
    static boolean VERBOSE = true;
    /**
     * Added to the running time shift after each part, so 0 puts the first sample of a part at the
     * last sample time of the part before it.
     */
    static int APPEND_DELAY = 0 ; // gap between appended files, in microseconds

    static final int ENCD_FOREGROUND_NOTIFICATION_ID = 5;
    static final int ENCD_ERROR_NOTIFICATION_ID  = 6;

    /**
     * Set once per service instance in onCreate; when it is still null, ExecuteTranscode returns
     * false without running anything.
     */
    FFmpeg ffmpeg = null;
    /**
     * Written by the FFmpeg callbacks and read after the latch is released; a field is used
     * because the anonymous handler cannot assign a local of the enclosing method.
     */
    private boolean opStatus = false;

    private static final String TAG = "PPEncodingService";


    public PPEncodingService() {
        super("PPEncodingService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The loadBinary callbacks are empty, so a failed load leaves no trace here; only an
        // unsupported device is logged.
        if(ffmpeg == null)
        {
            ffmpeg = FFmpeg.getInstance(this);
            try {
                ffmpeg.loadBinary(new LoadBinaryResponseHandler(){
                    @Override
                    public void onStart() {}

                    @Override
                    public void onFailure() {}

                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFinish() {}
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                Log.e(TAG,"FFMpeg NOT supported");
            }
        }
    }

    /**
     * Starts this service to transcode the given recording. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionTranscode(Context context, String param1) {
        Intent intent = new Intent(context, PPEncodingService.class);
        intent.setAction(ACTION_TRANSCODE);
        intent.putExtra(TRANS_PARAM1, param1);
        context.startService(intent);
    }



    /**
     * List order is playback order, and the first name names both the merged file and the final
     * recording; the Format extra is read back in onHandleIntent as the target format.
     */
    public static void startActionMerge(Context context, ArrayList<String> param1, RecordingService.AUDIO_FORMAT afmt) {
        Intent intent = new Intent(context, PPEncodingService.class);
        intent.setAction(ACTION_MERGE);
        intent.putStringArrayListExtra(MERGE_PARAM1, param1);
        intent.putExtra("Format",afmt);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, and null intents, do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_TRANSCODE.equals(action)) {
                final String param1 = intent.getStringExtra(TRANS_PARAM1);
                RecordingService.AUDIO_FORMAT afmt = (RecordingService.AUDIO_FORMAT) intent.getSerializableExtra("Format"); //Target Format
                handleActionTranscode(param1,afmt);
            }
            else if (ACTION_MERGE.equals(action))
            {
                final ArrayList<String> FileList = intent.getStringArrayListExtra(MERGE_PARAM1);
                RecordingService.AUDIO_FORMAT afmt = (RecordingService.AUDIO_FORMAT) intent.getSerializableExtra("Format"); //Target Format
                handleActionMerge(FileList,afmt);
            }
        }
    }

    /**
     * Transcodes the merged recording to the target format.
     */
    private boolean handleActionTranscode(String param1,RecordingService.AUDIO_FORMAT afmt) {
        // Stays false when the merged file is missing or a RuntimeException escapes
        // ExecuteTranscode, so callers see both as a failed save.
        boolean opStat = false;
        try {
            opStat = ExecuteTranscode(param1,afmt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return opStat;
    }

    /**
     * Merges the recorded parts and transcodes the result, showing a
     * notification while saving and another one on failure.
     */
    private void handleActionMerge(ArrayList<String> FileList, RecordingService.AUDIO_FORMAT afmt) {
        NotificationManager mEncdNotifyManager;
        Notification.Builder mEncdNotificationBuildr;


        //Create a Notification Instance for Saving in Progress
        mEncdNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mEncdNotificationBuildr = new Notification.Builder(this)
                .setContentTitle("TimerRecorder Saving...")
                .setSmallIcon(R.drawable.pprec_app_icon_notification)
                .setOngoing(true)
                .setShowWhen(false);
        // An empty list shows no name here; concatenateFiles then reports the failure.
        mEncdNotificationBuildr.setContentText(FileList.isEmpty() ? "" : FileList.get(0));
        Log.d(TAG,"NotificationTriggered");
        mEncdNotifyManager.notify(ENCD_FOREGROUND_NOTIFICATION_ID, mEncdNotificationBuildr.build());
        // Reuses the same id, so the notification just posted becomes the foreground one for the
        // length of the job.
        startForeground(ENCD_FOREGROUND_NOTIFICATION_ID, mEncdNotificationBuildr.build());


        boolean opStat = false;
        // Starts false, so after a failed merge the failure check below is decided by opStat
        // alone.
        boolean transOpStat = opStat;
        String stErrorLoc = "";
        opStat =  concatenateFiles(FileList);
        if(opStat)
        {
            transOpStat = handleActionTranscode(FileList.get(0),afmt);
            // The message points at the merged MP4, which ExecuteTranscode deletes only after a
            // successful FFmpeg run.
            if(!transOpStat)
                stErrorLoc = "Recording available at "+RecordingService.getEncodingMergeFileName(FileList.get(0), RecordingService.AUDIO_FORMAT.MP4);
        }
        else
        {
            // On a failed merge the parts stay in the encoding folder, because
            // DeleteFileRecordings runs only after every part has been copied.
            stErrorLoc = "Files available at " + RecordingService.getEncodingDirPath();
        }

        if(!opStat || !transOpStat)
        {
            mEncdNotifyManager.notify(ENCD_ERROR_NOTIFICATION_ID, new Notification.Builder(this)
                    .setContentTitle("TimerRecorder Save FAILED")
                    .setSmallIcon(R.drawable.pprec_app_icon_notification)
                    .setOngoing(false)
                    .setContentText(stErrorLoc).build());
        }

        // Removes the ongoing notification; the failure notification uses a different id, so it
        // stays visible.
        mEncdNotifyManager.cancel(ENCD_FOREGROUND_NOTIFICATION_ID);
        stopForeground(true);
    }

    public boolean concatenateFiles(ArrayList<String> pstrFileList) {

        // An empty list is a failure.
        if(pstrFileList.size() < 1)
            return false;
        // A single part needs no muxing and is only renamed to the merged name; true is returned
        // even if the rename fails, and the existence check in ExecuteTranscode then reports the
        // missing merged file.
        if(pstrFileList.size()==1)
        {
            File partFile = new File(RecordingService.getEncodingFullPath(pstrFileList.get(0), RecordingService.AUDIO_FORMAT.MP4));
            File mergedFile = new File(RecordingService.getEncodingMergeFullPath(pstrFileList.get(0), RecordingService.AUDIO_FORMAT.MP4));
            if(partFile.renameTo(mergedFile))
            {
                Log.d(TAG, "Encoding successful");
            }
            return true;
        }
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        String srcPath = null;
        // Named after the first part, the same name ExecuteTranscode later looks up.
        String dstPath = RecordingService.getEncodingMergeFullPath(pstrFileList.get(0),RecordingService.AUDIO_FORMAT.MP4);
        try {
            // Set up MediaMuxer for the destination.
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Copy the samples from MediaExtractor to MediaMuxer.
            boolean sawEOS;
            int bufferSize = MAX_SAMPLE_SIZE;
            int frameCount = 0;
            // Stays 0, so every sample is read into the start of dstBuf and overwrites the
            // previous one after it has been written.
            int offset = 0;
            ByteBuffer dstBuf = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Running shift added to each part's sample times. Example: if part 1's last sample is
            // at 4,980,000 µs and APPEND_DELAY is 0, part 2's sample at 0 µs is written at
            // 4,980,000 µs.
            long timeOffsetUSec = 0;
            // Stays -1 until the first track of the first part is added; because a muxer takes no
            // new tracks after start, that first format defines the only output track and every
            // later track maps onto it.
            int outTrackIndex = -1;
            for(int i =0 ; i<pstrFileList.size(); i++)
            {
                sawEOS = false;
                srcPath = RecordingService.getEncodingFullPath(pstrFileList.get(i),RecordingService.AUDIO_FORMAT.MP4);
                if (VERBOSE) {
                    Log.e(TAG, String.format("Source file: %s", srcPath));
                }

                extractor = new MediaExtractor();
                extractor.setDataSource(srcPath);

                int trackCount = extractor.getTrackCount();
                // Set up the tracks; all sources are written to a single output track.
                SparseIntArray indexMap = new SparseIntArray(trackCount);
                for (int index = 0; index < trackCount; ++index) {
                    extractor.selectTrack(index);
                    MediaFormat format = extractor.getTrackFormat(index);
                    if (outTrackIndex < 0)
                    {
                        outTrackIndex = muxer.addTrack(format);
                        // Started right after the single addTrack, since tracks cannot be added
                        // once the muxer has started.
                        muxer.start();
                        muxerStarted = true;
                    }
                    indexMap.put(index, outTrackIndex);
                }
                // Reset per part, so a part with no samples adds only APPEND_DELAY to the shift.
                long lastSampleTime = 0;
                int totcount = 0;
                while (!sawEOS )
                {
                    bufferInfo.offset = offset;
                    bufferInfo.size = extractor.readSampleData(dstBuf, offset);
                    // A negative size marks the end of this part; the size is zeroed and the shift
                    // grows by this part's last sample time.
                    if (bufferInfo.size < 0) {
                        sawEOS = true;
                        bufferInfo.size = 0;
                        timeOffsetUSec += APPEND_DELAY + lastSampleTime;

                    }
                    else
                    {
                        lastSampleTime = extractor.getSampleTime();
                        bufferInfo.presentationTimeUs = extractor.getSampleTime() + timeOffsetUSec;
                        bufferInfo.flags = extractor.getSampleFlags();
                        int trackIndex = extractor.getSampleTrackIndex();
                        // Every source track index maps to outTrackIndex, so samples of all
                        // selected tracks land in the one output track.
                        muxer.writeSampleData(indexMap.get(trackIndex), dstBuf,
                                bufferInfo);

                        // At the last sample advance() is false and the next read returns a
                        // negative size, which adds this file's shift.
                        extractor.advance();
                        ++frameCount;
                        ++totcount;
                        // frameCount is never reset between parts, so this logs every 1000 samples
                        // counted over the whole merge.
                        if (VERBOSE && ((frameCount % 1000) == 0)) {
                            Log.d(TAG, "Frame (" + frameCount + ") " +
                                    "PresentationTimeUs:" + bufferInfo.presentationTimeUs +
                                    " Flags:" + bufferInfo.flags +
                                    " TrackIndex:" + trackIndex +
                                    " Size(KB) " + bufferInfo.size / 1024);
                        }
                    }
                }
                extractor.release();
                // Nulling it keeps the finally block from releasing the same extractor a second
                // time.
                extractor = null;
            }

            // Reached only after every part has been copied, so parts are deleted before the muxer
            // is stopped in the finally block.
            DeleteFileRecordings(pstrFileList);

            Log.d(TAG,"Concatenation successful");
        } catch (IOException e) {
            // Any IOException, such as an unreadable part, ends the merge as a failure; the
            // finally block still releases the extractor and muxer.
            return false;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                // stop() runs here on both the success and IOException paths, finishing the output
                // file before release; a muxer that never started has nothing to stop.
                if (muxerStarted)
                    muxer.stop();
                muxer.release();
            }
        }
        return true;
    }

    /**
     * Counts the advances that succeed on track 0 only, and returns -1 when the extractor cannot
     * open the file.
     */
    public static int getNumberOfSamples(String path) {

        MediaExtractor ext = new MediaExtractor();
        try {
            ext.setDataSource(path);
            // you need to select the track 0, it is the id used to get the samples
            ext.selectTrack(0);
            int cpt = 0;
            while (ext.advance()) {
                cpt++;
            }
            return cpt;
        } catch (IOException e) {
            // can't create an extractor with the provided file
            return -1;
        } finally {
            ext.release();
        }
    }

    private boolean ExecuteTranscode( String pstrSourceFileName, RecordingService.AUDIO_FORMAT afmt) throws FileNotFoundException {
        boolean opStat = true;



        String mrgFullPath = RecordingService.getEncodingMergeFullPath(pstrSourceFileName,RecordingService.AUDIO_FORMAT.MP4);
        File mergedFile = new File(mrgFullPath);
        // A missing merged file throws FileNotFoundException, which handleActionTranscode turns
        // into a false result.
        if(!mergedFile.exists())
        {
            Log.d(TAG,"Merged File Not Found " + mrgFullPath);
            throw new FileNotFoundException();
        }

        // Keep an existing recording of the same name by renaming it to "_old"
        File existingRecording = new File(RecordingService.getRecordingDirPath() + pstrSourceFileName + RecordingService.FileFormatEnumToString(afmt));
        // renameTo returns false when no earlier recording exists, and then nothing is renamed.
        if(existingRecording.renameTo(new File(RecordingService.getRecordingFullPath(pstrSourceFileName+"_old",afmt))))
        {
            Log.d(TAG,"Renaming existing file to old");
        }



        final String transCommand;
        // MP3 re-encodes with libmp3lame at quality 2; any other format keeps only stream 0:0 of
        // the input and writes an .mp4, with -y overwriting an existing output.
        if (afmt== RecordingService.AUDIO_FORMAT.MP3)
        {
            transCommand = "-i " + RecordingService.getEncodingMergeFullPath(pstrSourceFileName, RecordingService.AUDIO_FORMAT.MP4)+
                    " -metadata title=" + pstrSourceFileName + " -metadata artist=Timer_Recorder -metadata album=Timer_Recording -acodec libmp3lame -q:a 2 "
                    + RecordingService.getEncodingFullPathOnly(pstrSourceFileName) + ".mp3";
        }
        else
        {
            transCommand = "-i " + RecordingService.getEncodingMergeFullPath(pstrSourceFileName, RecordingService.AUDIO_FORMAT.MP4)+
                    " -map 0:0 -metadata title=" + pstrSourceFileName + " -metadata artist=Timer_Recorder -metadata album=Timer_Recorder -y "
                    + RecordingService.getEncodingFullPathOnly(pstrSourceFileName) + ".mp4";
        }
        // Arguments are split on single spaces, so each path and the title must contain no spaces
        // to stay one argument.
        final String[] cmd = transCommand.split(" ");
        Log.e("PPEncoderCmd-Trans", transCommand);
        // Cleared before the run so a result left by an earlier job is not read.
        opStatus = false;
        	if(ffmpeg == null)
                return false;

            // Released by onFinish, so await returns only after the run has ended and opStatus
            // holds its result.
            final CountDownLatch encodeFinished = new CountDownLatch(1);
            try {
                ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i("PPEncoder", "OnStart");
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.i("PPEncoder", "OnProgress");
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.i("PPEncoder", "OnFailure " + message);
                        opStatus = false;
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.i("PPEncoder", "OnSuccess " + message);
                        opStatus = true;
                    }

                    @Override
                    public void onFinish() {
                        Log.i("PPEncoder", "OnFinish");
                        encodeFinished.countDown();
                    }
                });
                // Blocks the worker thread, so the next queued job cannot start until this FFmpeg
                // run ends.
                encodeFinished.await();

                // A failed run skips deleting the merged file and goes to the RuntimeException
                // catch below.
                if (!opStatus)
                    throw new RuntimeException();

                // Deleted only after a successful run, so a failed transcode leaves the merged MP4
                // in place.
                File cleanupFile = new File(mrgFullPath);
                if (cleanupFile.exists())
                    cleanupFile.delete();
            } catch (FFmpegCommandAlreadyRunningException e) {
                // Handle if FFmpeg is already running
                Log.i("PPEncoder", "FFMpegException");
            } catch (InterruptedException e) {
                Log.i("PPEncoder", "Unable to Wait");
                e.printStackTrace();
            } catch (RuntimeException e) {
                Log.i("PPEncoder", "Unable to Wait");
                e.printStackTrace();
            }
        // Only a file moved to the recording folder counts as saved.
        if(opStatus)
        {
            File fstFileFullPath = new File(RecordingService.getEncodingFullPath(pstrSourceFileName, afmt));
            File encodedFinalFullPath = new File(RecordingService.getRecordingFullPath(pstrSourceFileName,afmt));
            // If the move fails, false is returned even though FFmpeg succeeded, and the output
            // stays in the encoding folder.
            if(fstFileFullPath.renameTo(encodedFinalFullPath))
            {
                Log.d(TAG,"Transcoded File moved to Recording folder");
                // Lets media apps find the new recording without waiting for a full rescan.
                scanFile(RecordingService.getRecordingFullPath(pstrSourceFileName, afmt));
                return opStat;
            }

        }

            return false;
    }

    public void DeleteFileRecordings(ArrayList<String> pstrFileNames) {
        for(int i=0; i <pstrFileNames.size() ; i++)
        {
            // Each name maps to <name>.mp4 in the encoding folder; a failed delete is only logged
            // and the loop goes on.
            File cfile = new File(RecordingService.getEncodingDirPath(), pstrFileNames.get(i) + ".mp4");
            if (cfile.delete() == false)
            {
                Log.i("PPEncoder", "Cleaning Failed" + pstrFileNames.get(i));
            }
        }

    }

    private void scanFile(String path) {

        File file = new File(path);
        // Broadcasts a media-scanner request for the file's Uri.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }
}
