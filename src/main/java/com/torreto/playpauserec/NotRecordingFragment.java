/*
 * Android support fragment for the idle state of a recorder screen. It wires the host activity's
 * record and timer buttons: the record button asks the activity, through the RecorderCommunicator
 * interface, to start recording at once and then swaps this fragment for a RecordingFragment. The
 * timer button opens a dialog in which a preset or custom duration is turned into milliseconds and
 * passed to the activity. Views are looked up from the activity in onActivityCreated, so the
 * activity layout must exist by then. The dialog's views are stored in fields that each opening of
 * the dialog overwrites and that dlgListener reads.
 */
package com.torreto.playpauserec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class NotRecordingFragment extends Fragment implements View.OnClickListener {

    Button btnStart;
    Button timerbutton,  timerokbutton;
    /**
     * Assigned from the timer dialog each time it opens, so they refer to the latest dialog only.
     */
    RadioButton fifteenradio, thirtyradio,fortyfiveradio,onehourradio,customradio;
    EditText customtime;
    TextView textcustomtime;
    ImageView mike,wave;
    Context context;
    /**
     * Result of the last OK press in the timer dialog; a press whose index matches no case keeps
     * the previous value.
     */
    public boolean valid = true;
    TextView timerValue;
    AlertDialog alertDialog;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    final CharSequence[] items = {"15 Minutes ", "30 Minutes ", "45 Minutes ","60 Minutes ","Custom Timer "};
    RecorderCommunicator recorderCommunicator;

    /**
     * Shows the custom-minutes field and its label only while the custom radio button is clicked,
     * and hides them for every preset button.
     */
    private View.OnClickListener dlgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.customhourid:
                    customtime.setVisibility(View.VISIBLE);
                    textcustomtime.setVisibility(View.VISIBLE);
                    break;
                case R.id.fifteenid:
                    customtime.setVisibility(View.INVISIBLE);
                    textcustomtime.setVisibility(View.INVISIBLE);
                    break;
                case R.id.thirtyid:
                    customtime.setVisibility(View.INVISIBLE);
                    textcustomtime.setVisibility(View.INVISIBLE);
                    break;
                case R.id.fortyfiveid:
                    customtime.setVisibility(View.INVISIBLE);
                    textcustomtime.setVisibility(View.INVISIBLE);
                    break;
                case R.id.onehourid:
                    customtime.setVisibility(View.INVISIBLE);
                    textcustomtime.setVisibility(View.INVISIBLE);
                    break;
            }
        }

    };

    public NotRecordingFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_button_ntrecording,container, false);
    }

    @Override
    public void onAttach(Context pcontext) {
        super.onAttach(pcontext);
        // Kept for the toast in the timer dialog, which runs inside an anonymous listener.
        context = pcontext;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super .onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // RecorderCommunicator.
        recorderCommunicator =(RecorderCommunicator) getActivity();
        // These views belong to the activity layout, not to this fragment's inflated view.
        btnStart = getActivity().findViewById(R.id.recordbutton);
        mike=getActivity().findViewById(R.id.mike);
        mike.setVisibility(View.VISIBLE);
        wave=getActivity().findViewById(R.id.wave);
        timerValue=getActivity().findViewById(R.id.texttimer);
        timerValue.setTextColor(getResources().getColor(R.color.actionbarblue));
        timerbutton=getActivity().findViewById(R.id.timerbutton);
        timerbutton.setOnClickListener(this);
        btnStart.setOnClickListener(this);



    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Immediate recording: no timer flag and a delay of -1.
            case R.id.recordbutton:
                String message = "RecordButton";
                Log.i("NTRecordFrag", message);
                wave.setVisibility(View.VISIBLE);
                mike.setVisibility(View.VISIBLE);
                recorderCommunicator.startRecording(false,-1);

                // The id check is made against the record button, which is the clicked view in
                // this branch, so onStart runs right after onStop.
                onStop();
                if (v.getId() == btnStart.getId()) {
                    onStart();
                }

                // Replaces whatever fragment sits in the contB container with a new
                // RecordingFragment. The commit is applied asynchronously.
                FragmentManager manager = getFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                RecordingFragment recordingFragment = new RecordingFragment();
                ft.replace(R.id.contB, recordingFragment);
                ft.commit();
                break;

            case R.id.timerbutton:

                // A new dialog and new view references are created on every press of the timer
                // button.
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.timer_dialog);
                dialog.setTitle("Select duration");
                customradio = dialog.findViewById(R.id.customhourid);
                fifteenradio=dialog.findViewById(R.id.fifteenid);
                thirtyradio=dialog.findViewById(R.id.thirtyid);
                fortyfiveradio=dialog.findViewById(R.id.fortyfiveid);
                onehourradio=dialog.findViewById(R.id.onehourid);
                customradio.setOnClickListener(dlgListener);
                fifteenradio.setOnClickListener(dlgListener);
                thirtyradio.setOnClickListener(dlgListener);
                fortyfiveradio.setOnClickListener(dlgListener);
                onehourradio.setOnClickListener(dlgListener);
                textcustomtime=dialog.findViewById(R.id.textcustomtime);
                customtime=dialog.findViewById(R.id.editcustomtime);

                // The custom field starts hidden until the custom radio button is clicked.
                textcustomtime.setVisibility(View.INVISIBLE);
                customtime.setVisibility(View.INVISIBLE);
                 radioGroup = dialog.findViewById(R.id.timerradiogroup);
                timerokbutton=dialog.findViewById(R.id.timerokbutton);
                timerokbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position of the checked button among the group's children selects
                        // the case below. The order is fifteen, thirty, forty-five, sixty minutes,
                        // then custom at index 4.
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        radioButton = dialog.findViewById(selectedId);
                        int index = radioGroup.indexOfChild(radioButton);
                        // Stays -1 when no case sets it.
                        int delaytime=-1;

                        switch (index) {
                            case 0: // first radio button
                                // 15 minutes is 15 * 60 * 1000 = 900000 ms; the other presets
                                // follow the same formula.
                                delaytime= 15*60*1000;
                                valid = true;
                                break;
                            case 1: // second radio button
                                delaytime= 30*60*1000;
                                valid = true;
                                break;
                            case 2: // third radio button
                                delaytime= 45*60*1000;
                                valid = true;
                                break;
                            case 3: // fourth radio button
                                delaytime= 60*60*1000;
                                valid = true;
                                break;
                            case 4: // fifth radio button

                                String customtimetext=customtime.getText().toString();
                                // An empty field marks the input invalid, and the break leaves the
                                // switch.
                                if(TextUtils.isEmpty(customtimetext)){
                                    valid = false;
                                    break;
                                }

                                int minutes;
                                try {
                                    // Text that is not a plain integer, or does not fit in an int,
                                    // ends up in the catch.
                                    minutes=Integer.parseInt(customtimetext);
                                } catch (NumberFormatException e) {
                                    // Too many digits for an int is also over the limit.
                                    valid = false;
                                    break;
                                }
                                // The limit is inclusive: 120 gives 120 * 60 * 1000 = 7200000 ms
                                // and is accepted, while 121 is rejected. Within this range the
                                // product cannot overflow an int.
                                if(minutes <=120) {
                                    delaytime=minutes*60*1000;
                                    valid = true;
                                }else
                                {
                                    valid = false;
                                }
                                break;

                        }
                            // The dialog closes only on valid input. Otherwise it stays open so
                            // the user can correct the value.
                            if(valid) {
                                InvokestartRecording(v, true, delaytime);
                                dialog.dismiss();
                            }
                            else{

                                // The same message appears for an empty, unparsable or oversized
                                // custom value.
                                Toast.makeText(context,"Custom duration should be less than 120 minutes",Toast.LENGTH_SHORT).show();

                            }
                    }
                });
                dialog.show();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    // Shows the recording indicators and asks the activity to start recording
    public void InvokestartRecording(View v,Boolean bIsTimer,int TimerSel){
            wave.setVisibility(View.VISIBLE);
            mike.setVisibility(View.VISIBLE);
            onStop();
            if (v.getId() == btnStart.getId()) {
                onStart();
            }
            // Forwards the timer flag and the delay in milliseconds unchanged to the activity.
            recorderCommunicator.startRecording(bIsTimer,TimerSel);
    }

}
