/*
 * Binds AudioItem entries to list rows that show a recording name and an actions button. Rows are
 * reused through a holder kept in the view's tag, and each row's widgets are tagged with their
 * position so that click handlers can find their item later. Tapping a name stores it in aname and
 * asks the hosting fragment to play it. The actions button opens a popup whose delete, share and
 * details entries act on the item at the stored position. Delete is flagged as hitting running
 * media when that item's name matches the last name played. The context must be a
 * RecorderCommunicator and the fragment an AudioListCommunicator, because the holder casts both.
 */
package com.torreto.playpauserec;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

public class AudioListAdapter extends ArrayAdapter<AudioItem>{

    private final int viewresid;
    RecorderCommunicator mRecorderCommunicator;
    AudioListCommunicator mAudioListCommunicator;
    private Fragment mFragmentContext;
    /**
     * Position of the row whose actions button was tapped last; it stays -1 until then and is read
     * by the popup menu handlers.
     */
    public int which = -1;

    public AudioListAdapter(Context pcontext, int pviewresid,
                            Fragment pListFragment) {
        super(pcontext, pviewresid);
        viewresid = pviewresid;
        mFragmentContext = pListFragment;
    }

    /**
     * Name of the recording last tapped for playback; it stays null until the first tap, and a
     * delete compares against it.
     */
    String aname;

    @Override
    public View getView(int position, View pcurview, ViewGroup parent) {
        // Inflate it (basically means create and assign reference)
        View curview = getCurrentView(pcurview);
        // Use the view holder pattern to reduce the number of calls to find view by id
        ViewIdHolder vidholder = getViewIdHolder(curview);
        // Now that we have all the reference that we need, lets initalize the view
        AudioItem curitem = getItem(position);
        // Both widgets are tagged again on every bind, because a recycled row still carries the
        // position of the row it showed before.
        vidholder.vAudioName.setText(curitem.GetAudioName());
        // Tag view with the postion that we are processing, to be fetched later
        vidholder.vAudioName.setTag(position);
        vidholder.vActionItems.setTag(position);

        return curview;
    }

    /**
     * Reuses the recycled view when there is one, and otherwise inflates the row layout without
     * attaching it to a parent.
     */
    public View getCurrentView(View pcurview) {
        View curview = pcurview;
        if (pcurview == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            curview = inflater.inflate(viewresid, null);
        }
        return curview;
    }

    public ViewIdHolder getViewIdHolder(View pcurview) {
        // Only a view built by this adapter carries a holder as its tag, so findViewById runs once
        // per inflated view and not on every bind.
        Object viewtag = pcurview.getTag();
        ViewIdHolder viewholder = (ViewIdHolder)viewtag;
        // If not holder was set behind, create a new one,
        // if it was set , reuse it
        if ((viewtag == null) || !(viewtag instanceof ViewIdHolder)) {
            viewholder = new ViewIdHolder(pcurview);
            pcurview.setTag(viewholder);
        }
        return viewholder;
    }

    String dname;//to delete audiofile item

    /**
     * Built once per inflated row. Its constructor also wires the click listeners, which read the
     * position from the tag at click time, so a recycled row acts on the item it shows now.
     */
    private class ViewIdHolder {
        public TextView vAudioName;
        public ImageButton vActionItems;

        public ViewIdHolder(View pcurview) {
            vAudioName = pcurview.findViewById(R.id.audionamesitem);
            vActionItems = pcurview.findViewById(R.id.moreactions);

            vActionItems.setColorFilter(getContext().getResources().getColor(R.color.TabBlack));

            // These casts reset adapter-wide fields each time a holder is built, so the context
            // and the fragment must implement these interfaces or row creation throws
            // ClassCastException.
            mRecorderCommunicator =  (RecorderCommunicator)getContext();
            mAudioListCommunicator = (AudioListCommunicator) mFragmentContext;

            vActionItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Initially, it is possible that we are popping up the context menu with nothing
                    // in the list, all nulls.
                    Object obj = v.getTag();
                    // Only an Integer tag updates which; with any other tag the previously stored
                    // position stays in use.
                    if (obj instanceof Integer)
                        which = (int)obj;

                    PopupMenu popup = new PopupMenu(getContext(), vActionItems);
                    popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.delete) {
                                AudioItem citem = getItem(which);
                                boolean delrunningmedia;//boolean

                                dname = citem.GetAudioName();
                                // When nothing has been played yet, aname is null and equals
                                // returns false, so the delete is not flagged as hitting running
                                // media.
                                if(dname.equals(aname))
                                    delrunningmedia = true;
                                else
                                    delrunningmedia = false;

                                // The flag tells the fragment whether it must also stop the
                                // player, because the file being removed is the one last started.
                                mAudioListCommunicator.deleteFileItem(dname,delrunningmedia);
                            }

                            if (item.getItemId() == R.id.share) {
                                AudioItem sitem = getItem(which);
                                String sname = sitem.GetAudioName();
                                mAudioListCommunicator.shareAudio(sname);
                            }

                            if (item.getItemId() == R.id.detail) {
                                AudioItem audioItem   = getItem(which);
                                final String sname          = audioItem.GetAudioName();
                                String audioDuration  = audioItem.GetAudioDuration();

                                final Dialog dialog = new Dialog(getContext());
                                dialog.setContentView(R.layout.detailsmenu_dialog);
                                dialog.setTitle(sname);

                                // Size and modification date are read from disk each time the
                                // dialog opens, so they match the current file.
                                AudioItem.AudioExtraInfo fileInfo = audioItem.getExtraInfo();
                                TextView textDuration = dialog.findViewById(R.id.idduration);
                                TextView textsize = dialog.findViewById(R.id.idsize);
                                TextView textlastdate = dialog.findViewById(R.id.idlastdate);

                                textDuration.setText(audioDuration);
                                textsize.setText(fileInfo.audio_size);
                                textlastdate.setText(fileInfo.audio_lastmod);

                                Button dialogButton = dialog.findViewById(R.id.idokbutton);
                                dialogButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                            return true;
                        }
                    });
                    popup.show(); //showing popup menu
                }
            });

            //audio item name onClick
            vAudioName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name comes from the text view itself, so the file played is the one
                    // whose name this row currently shows.
                    aname = vAudioName.getText().toString();
                    mAudioListCommunicator.playAudio(aname);
                }
            });
        }
    }
}
