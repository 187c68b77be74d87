/*
 * Lists the recordings in the TimerRecorder/Recordings folder on external storage, newest first,
 * and plays them with a single MediaPlayer driven by a play/pause button and a seek bar.
 * InitAudioList rebuilds the list from disk on creation, whenever the page becomes visible, on
 * refresh and after each delete. The adapter calls back through AudioListCommunicator: playAudio
 * replaces the player and starts the file, shareAudio sends the file by intent, and deleteFileItem
 * removes it. The count field and the self-reposting UpdateSongTime runnable share the playback
 * state between the click, completion, pause and delete paths. onActivityCreated must run before
 * any of these, because it looks up the views they use.
 */
package com.torreto.playpauserec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AudioListRecordingsFragment extends Fragment implements IShowedFragment, AudioListCommunicator, View.OnClickListener {

    /**
     * Cleared and refilled on every InitAudioList call, then copied into the adapter.
     */
    private List<AudioItem> m_audioList = new ArrayList<AudioItem>();
    public AudioListAdapter m_listadptr;
    TextView audionameitem;
    ListView m_listView;

    // Related to audio play
    private SeekBar seekbar;
    /**
     * Stays null until the first playAudio call, and becomes null again after onDestroy releases
     * it.
     */
    MediaPlayer mediaPlayer;
    ImageButton playpause;

    RecorderCommunicator recorderCommunicator;

    //Audio Attribute
    String path;

    boolean delallrunningmedia;

    /**
     * Because the field is static, every instance of the fragment shares it; once it is 1, a play
     * click no longer sets the seek bar maximum.
     */
    public static int oneTimeOnly = 0;

    // play/pause state: 1 = next click plays, 2 = next click pauses
    int count = 1;

    //Global text view decleration
    private TextView endTimeTextView;
    private TextView playTimeTextView;
    private TextView PlayFnameTextView;

    private double startTime = 0;
    /**
     * Playback positions in milliseconds: startTime is the current position and finalTime is the
     * duration of the loaded file.
     */
    private double finalTime = 0;

    /**
     * Runs UpdateSongTime on the looper of the thread that created the fragment.
     */
    private Handler myHandler = new Handler();
    //android speacial folder access
    String filepath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Lists the folder, sorts the files by last-modified time, newest first, and reads each file's
     * duration with MediaMetadataRetriever. A file whose duration cannot be read or parsed is left
     * out, and a toast names it.
     */
    public void InitAudioList() {
        File f = new File(filepath, "TimerRecorder/Recordings");
        File file[] = f.listFiles();

        // Newest recordings first
        Arrays.sort(file, new Comparator() {
            // Sorts in descending order: files modified at 200 and at 100 compare as -1, so the
            // file modified at 200 comes first.
            public int compare(Object o1, Object o2) {

                if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                    return -1;
                } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                    return +1;
                } else {
                    return 0;
                }
            }

        });
        m_audioList.clear();
        for (int i = 0; i < file.length; i++) {
            try {
                Uri uri = Uri.parse(file[i].getAbsolutePath());
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(getContext(), uri);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();

                // The duration metadata is text in milliseconds; a null or non-numeric value makes
                // parseInt throw, which lands in the catch below.
                int millSecond = Integer.parseInt(durationStr);
                m_audioList.add(new AudioItem(file[i].getName(), millSecond));
            } catch (Exception e1) {
                Log.e("PlayPauseList", "Failed to Display File "
                        + file[i].getName());
                Toast.makeText(getActivity(), "Kindly Rename "  + file[i].getName(), Toast.LENGTH_SHORT).show();
            }
        }

        // The first time back, this gets called for an created null object
        if (m_listadptr != null) {
            // When this runs before onActivityCreated has created the adapter, only the backing
            // list is filled.
            m_listadptr.clear();
            m_listadptr.addAll(m_audioList);
        }
    }

    public AudioListRecordingsFragment() {
    }

    //start of ListrecordingFragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_listrecord, container, false);

        return rootView;
    }

    /*
     * Always called after the OnCreateView
	         */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets this fragment so that its rows can call playAudio, shareAudio and
        // deleteFileItem.
        m_listadptr = new AudioListAdapter(getActivity(), R.layout.audio_item_layout, this);
        m_listView = getActivity().findViewById(R.id.listView);
        m_listView.setAdapter(m_listadptr);

        InitAudioList();

        //identify the widget id
        seekbar = getActivity().findViewById(R.id.seekBar);

        //DS-DIGIT .TTF
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIT.TTF");

        //total ending time display
        endTimeTextView = getActivity().findViewById(R.id.EndTimeTextView);
        endTimeTextView.setTypeface(myTypeface);

        //playing model current time display
        playTimeTextView = getActivity().findViewById(R.id.PlayingTimeTextView);
        playTimeTextView.setTypeface(myTypeface);

        //corresponding playing file name
        PlayFnameTextView = getActivity().findViewById((R.id.PlayingNameTextView));

        //audio duration control
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar maximum is set from getDuration, so progress is in milliseconds and
                // a drag by the user seeks straight to it.
                try {
                    // With no player, any progress change, including one made by code, shows a
                    // toast and resets the bar to 0.
                    if (mediaPlayer == null) {
                        Toast.makeText(getActivity(), "Media is not running", Toast.LENGTH_SHORT).show();
                        seekBar.setProgress(0);
                    } else if (fromUser) {
                        // Update the progress bar here
                        mediaPlayer.seekTo(progress);
                    }

                } catch (Exception e) {
                    Log.e("seek bar", "" + e);
                    // Once disabled here, the bar is enabled again only by playAudio, a play/pause
                    // click or onPause.
                    seekBar.setEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The hosting activity must implement RecorderCommunicator or this cast throws.
        recorderCommunicator =  (RecorderCommunicator)getActivity();

        //audio play or pause button
        playpause = getActivity().findViewById(R.id.pauseplay);

        // The button starts disabled and grey; playAudio enables it once a file has loaded.
        playpause.setColorFilter(getContext().getResources().getColor(R.color.disabledbuttongrey));
        playpause.setEnabled(false);

        playpause.setOnClickListener(this);

    }
    //end of ListrecordingFragment

    private Runnable UpdateSongTime = new Runnable() {
        // While the player is playing, it copies the position into startTime and the seek bar and
        // reposts itself every 200 ms. Once the player is paused, stopped or missing, it sets
        // progress to 0 and stops reposting, so every start has to post it again.
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                startTime = mediaPlayer.getCurrentPosition();
                myHandler.postDelayed(this, 200);
                playTimeTextView.setText(getElapsedTimeInStr((long) startTime));
            } else {
                startTime = 0;
            }
            seekbar.setProgress((int) startTime);

        }
    };

    @Override
    public void onShowedFragment() {
        InitAudioList();
        m_listadptr.clear();
        m_listadptr.addAll(m_audioList);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads from disk each time the page becomes visible, so recordings made on another page
        // appear.
        if (isVisibleToUser) {
            InitAudioList();
        }
    }

    //pauseplay button clicked
    @Override
    public void onClick(View v) {
        //audio play function
        if (count == 1) {
            //calling model to start
            playpause.setEnabled(true);
            seekbar.setEnabled(true);

            // Resumes the player that playAudio created; only playAudio enables this button in the
            // first place.
            mediaPlayer.start();
            playpause.setImageResource(android.R.drawable.ic_media_pause);
            playpause.setColorFilter(getContext().getResources().getColor(R.color.white));

            finalTime = mediaPlayer.getDuration();
            endTimeTextView.setText(getElapsedTimeInStr((long) finalTime));
            startTime = mediaPlayer.getCurrentPosition();

            if (oneTimeOnly == 0) {
                seekbar.setMax((int) finalTime);
                oneTimeOnly = 1;
            }

            seekbar.setProgress((int) startTime);
            // Restarts the position updater, which stopped reposting itself when playback paused.
            myHandler.postDelayed(UpdateSongTime, 200);

            // A count of 2 means the next click pauses.
            count = 2;

        } else if (count == 2) {
            playpause.setEnabled(true);
            seekbar.setEnabled(true);

            //pausing model
            playpause.setImageResource(android.R.drawable.ic_media_play);
            // After the pause, UpdateSongTime finds isPlaying false on its next run and stops
            // reposting.
            mediaPlayer.pause();
            count = 1;

        }
    }

    /**
     * Builds the full path from the folder and the name, then picks the MIME type from the
     * extension; any extension other than .mp4 or .mp3 leaves the type unset.
     */
    public void shareAudio(String sname) {
        File f = new File(filepath, "TimerRecorder/Recordings");

        String fullPath = f.getAbsolutePath() + "/" + sname;

        // For example, "rec.mp3" yields ".mp3".
        String fileExt = getFileExtension(fullPath);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The comparison ignores case, so ".MP4" and ".mp4" both match.
        if (fileExt.compareToIgnoreCase(".mp4") == 0) {
            intent.setType("video/*");
        } else if (fileExt.compareToIgnoreCase(".mp3") == 0){
            intent.setType("audio/*");
        }
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullPath)));

        startActivity(intent);
    }

    /**
     * Without a dot, lastIndexOf returns -1 and substring throws; the exception is caught, so the
     * result stays "".
     */
    private String getFileExtension(String fullpath) {
        String ret = "";
        try {
            ret = fullpath.substring(fullpath.lastIndexOf("."));
        } catch (Exception e){
        }

        return ret;

    }

    @Override
    public void playAudio(String aname) {
        //release or free up the memory used by previous audio file if it is not release
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        //playpause shows Pause while playing
        playpause.setImageResource(android.R.drawable.ic_media_pause);
        playpause.setColorFilter(getContext().getResources().getColor(R.color.white));
        playpause.setEnabled(true);
        seekbar.setEnabled(true);

        //audio list audio play path
        File f = new File(filepath, "TimerRecorder/Recordings");
        path = f.getAbsolutePath() + "/" + aname;
        // prepare runs synchronously, so the duration is known right after it for the end-time
        // label and the seek bar maximum.
        try {
            // the data source.
            mediaPlayer.setDataSource(path);
            // Prepare the data source.
            mediaPlayer.prepare();
            // Rewind to the beginning
            mediaPlayer.seekTo(0);
            finalTime = mediaPlayer.getDuration();
            startTime = 0;

            playTimeTextView.setText(getElapsedTimeInStr((long) startTime));
            endTimeTextView.setText(getElapsedTimeInStr((long) finalTime));
            PlayFnameTextView.setText(aname);

            seekbar.setMax((int) finalTime);

            mediaPlayer.start();

            seekbar.setProgress((int) startTime);
            // The first update runs after 100 ms, and after that UpdateSongTime reposts itself
            // every 200 ms.
            myHandler.postDelayed(UpdateSongTime, 100);

            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // Sets count back to 1, so the next click calls start, which plays a
                        // completed file again from its beginning.
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            playpause.setImageResource(android.R.drawable.ic_media_play);
                            playTimeTextView.setText(getElapsedTimeInStr(0));
                            count = 1;
                        }
                    });

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing was prepared to play, so the controls go back to disabled.
            playpause.setColorFilter(getContext().getResources().getColor(R.color.disabledbuttongrey));
            playpause.setEnabled(false);
            seekbar.setEnabled(false);
        }

        // count is taken from the player's real state, so a file that failed to load leaves the
        // next click in play mode.
        if (mediaPlayer.isPlaying()) {
            count = 2;
        } else {
            count = 1;
        }
    }

    @Override
    public void deleteFileItem(String dname, boolean delrnmedia) {
        File dfile = new File(filepath, "TimerRecorder/Recordings/" + dname);
        // The list is rebuilt from disk afterwards, so it shows whatever the delete achieved.
        dfile.delete();

        if (delrnmedia) {

            // The controls go back to the disabled state they have when the fragment is first set
            // up, with count at 1.
            mediaPlayer.stop();
            seekbar.setProgress(0);
            seekbar.setEnabled(false);
            playpause.setImageResource(android.R.drawable.ic_media_pause);
            playpause.setEnabled(false);
            count = 1;

            delallrunningmedia = true;

            playTimeTextView.setText("");
            endTimeTextView.setText("");
            PlayFnameTextView.setText("");
        }
        onShowedFragment();
    }

    //start oncreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the recordings folder if it is missing, before the list is read for the first
        // time; path holds the folder until playAudio sets it to a file.
        String filepath = Environment.getExternalStorageDirectory().getPath();

        File file = new File(filepath, "TimerRecorder/Recordings");
        if (!file.exists()) {
            file.mkdirs();
        }
        path = file.getAbsolutePath();

        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

    }
    //end oncreate

    //start onCreateOptionsMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_listfrag, menu);

    }
    //end onCreateOptionsMenu

    //start optionsitemselected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item handled here returns true; any other id goes to the superclass.
        if (item.getItemId() == R.id.refresh) {
            InitAudioList();
        } else if(item.getItemId() == R.id.help) {
            Intent nav=new Intent(getActivity(),HelpClass.class);
            startActivity(nav);

        } else if (item.getItemId() == R.id.info) {
            Intent nav=new Intent(getActivity(),Storageinfo.class);
            startActivity(nav);

        } else if (item.getItemId() == R.id.about) {
            Intent nav=new Intent(getActivity(),FeedbackPls.class);
            startActivity(nav);

        } else if (item.getItemId() == R.id.rate) {
            AppRater.app_launched(getActivity(),true);

        } else if (item.getItemId() == R.id.delete) {

            // Only BUTTON_POSITIVE acts; "No" matches no case in the switch and just closes the
            // dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int state) {

                    switch (state){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if (mediaPlayer != null) {
                                // An existing player is stopped first, and the controls are reset
                                // as in deleteFileItem.
                                mediaPlayer.stop();
                                seekbar.setProgress(0);
                                seekbar.setEnabled(false);
                                playpause.setImageResource(android.R.drawable.ic_media_pause);
                                playpause.setEnabled(false);
                                count=1;

                            }
                            // code for delete the file
                            // count stores the no of audio files

                            String filepath = Environment.getExternalStorageDirectory().getPath();
                            File f = new File(filepath, "TimerRecorder/Recordings");
                            File file[] = f.listFiles();//total file path

                            count = f.listFiles().length;

                            //file path name
                            for (int i = 0; i < count; i++) {
                                file[i].delete();
                            }

                            // Reloads the list, which is now empty.
                            onShowedFragment();
                            break;

                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure that you want to delete all your audio files?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    //end onoptionsitemselected

    //pause the model
    @Override
    public void onPause() {
        super.onPause();
        // Pauses playback when the fragment leaves the foreground and shows the play icon, so a
        // later click resumes. A player stopped by a delete, or already paused, is left as it is.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playpause.setEnabled(true);
            seekbar.setEnabled(true);
            playpause.setImageResource(android.R.drawable.ic_media_play);
            count = 1;
        }
    }
    //end onPauseModel

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources, and setting the field to null makes later null
        // checks treat playback as gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //ex. 12345 msecs = 00:00:12
    String getElapsedTimeInStr(long pTimeinMillis) {

        Log.i("getElapsedTimeInStr", "Arg = " + pTimeinMillis);
        // Hours are not wrapped: 3723000 ms is 3723 s, which is 62 min and 3 s, so the result is
        // 01:02:03.
        int secs = (int) (pTimeinMillis / 1000);
        int totalMins = secs / 60;
        secs = secs % 60;
        int hrs  = totalMins / 60;
        int mins = totalMins % 60;

        return  String.format("%02d", hrs) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
    }
    //end ElapsedTimeInStr
}
