/*
 * Drives recording from one button: a click stops whichever of ServiceCall or ServiceRecorder is
 * running, and otherwise starts a ServiceRecorder recording, first asking for a name through
 * DialogRecordName when the "name_prefix" preference is on. The services answer with local
 * broadcasts: on start the chronometer takes the service's time base and the file name becomes the
 * action bar subtitle; on stop a readable file is added to the activity's recordings and a toast
 * reports the outcome. The retained instance keeps chronometer text and title across view
 * rebuilds, and onStart/onStop move the active service out of or into the foreground.
 */
package com.example.modernrecorder;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.File;

public class FragmentRecorder extends Fragment implements
        View.OnClickListener, Chronometer.OnChronometerTickListener {

    private ImageButton ib_record;
    private Chronometer ch;
    private Animation mRecordAnim;
    /**
     * File name of the current recording, null until the first "RECORDER_STARTED"; onCreateView
     * reapplies it as the subtitle after each rebuild.
     */
    private String AB_TITLE;

    public static FragmentRecorder newInstance() {
        FragmentRecorder fragment = new FragmentRecorder();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECORDER_STARTED");
        intentFilter.addAction("RECORDER_STOPPED");
        // Registered here and removed only in onDestroy, so broadcasts reach the retained instance
        // across view rebuilds.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceReceiver, intentFilter);

        mRecordAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.recorder_button_bounce);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);

        // GET TYPEFACE
        Typeface thin = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");

        // SAVE OLD TEXT
        String chrono = "00:00";
        // On a rebuild the old chronometer's last text carries over; the first time "00:00" shows.
        if (ch != null) {
            chrono = ch.getText().toString();
        }

        // BUTTON
        ib_record = (ImageButton) view.findViewById(R.id.recordImage);
        ib_record.setOnClickListener(this);

        // CHRONOMETER
        ch = (Chronometer) view.findViewById(R.id.chronometer);
        ch.setOnChronometerTickListener(this);
        ch.setTypeface(thin);
        ch.setText(chrono);

        // SET SUBTITLE, GET PARENT
        getParent().getActionBar().setSubtitle(AB_TITLE);
        getParent().onCreateRecorderView(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A running call recording takes priority over the plain recorder; only when neither runs
        // does a click start a new recording.
        if (ServiceCall.isRunning) {
            startServiceCall("SERVICE_STOP");
        } else if (ServiceRecorder.isRunning) {
            startServiceRecorder("SERVICE_STOP");
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getBoolean("name_prefix", false)) {
                DialogRecordName dialogCustomName = DialogRecordName.newInstance(this);
                dialogCustomName.show(getFragmentManager(), "CUSTOM_NAME");
            } else {
                // With the preference off the name comes from Helper.getDefaultName with no
                // prompt.
                startRecording(Helper.getDefaultName());
            }
        }
    }

    public void startRecording(String fileName) {
        // The name travels through a static field on ServiceRecorder, not the intent, so it must
        // be set before the start command goes out.
        ServiceRecorder.FILE_NAME = fileName;
        startServiceRecorder("SERVICE_START");
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Each tick replays the bounce, so the button pulses only while the chronometer runs.
        ib_record.startAnimation(mRecordAnim);
    }

    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent.getAction() != null) {
                action = intent.getAction();
            } else {
                action = "";
            }

            if (action.equals("RECORDER_STARTED")) {
                onServiceStart(intent);
            } else if (action.equals("RECORDER_STOPPED")) {
                onServiceStop(intent);
            }
        }
    };

    public void onServiceStart(Intent intent) {
        // GET DATA
        AB_TITLE = intent.getStringExtra("FILE_NAME");
        // The time base is used directly as the chronometer base, so the elapsed time counts from
        // the service's value, not from when this broadcast arrived; a missing extra gives 0.
        long timeBase = intent.getLongExtra("TIME_BASE", 0);

        // SET UP CHRONOMETER
        ch.setBase(timeBase);
        ch.start();

        // SET SUBTITLE
        if (getParent().getViewPager().getCurrentItem() == 0) {
            getParent().getActionBar().setSubtitle(AB_TITLE);
        }
    }

    /**
     * The "FILE" extra counts as saved only if non-null, existing and readable; that one test
     * decides both whether it joins the recordings list and which toast text appears.
     */
    public void onServiceStop(Intent intent) {
        // GET DATA
        File file = (File) intent.getSerializableExtra("FILE");

        // STOP CHRONOMETER
        ch.stop();

        // ADD FILE TO FRAGMENT
        if (file != null) {
            if (file.exists() && file.canRead()) {
                getParent().getRecordings().addItem(new ModelFile(file));
            }
        }

        // SHOW TOAST
        if (ActivityMain.isVisible || ActivitySettings.isVisible) {
            String msg;
            if (file != null) {
                if (file.exists() && file.canRead()) {
                    msg = getString(R.string.recorder_notification_save_complete_toast) +
                            " " + file.getName();
                } else {
                    msg = getString(R.string.recorder_notification_save_fail_toast);
                }
            } else {
                msg = getString(R.string.recorder_notification_save_fail_toast);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void startServiceCall(String action) {
        Intent intent = new Intent(getActivity(), ServiceCall.class);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    /**
     * Commands carry only an action; the recording name goes separately through
     * ServiceRecorder.FILE_NAME.
     */
    public void startServiceRecorder(String action) {
        Intent intent = new Intent(getActivity(), ServiceRecorder.class);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    public ActivityMain getParent() {
        return (ActivityMain) getActivity();
    }

    public String getTitle() {
        return AB_TITLE;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A call service is moved only while it is recording; otherwise a running ServiceRecorder
        // is, and onStop mirrors this with SERVICE_START_FOREGROUND.
        if (ServiceCall.isRunning && ServiceCall.isRecording) {
            startServiceCall("SERVICE_STOP_FOREGROUND");
        } else if (ServiceRecorder.isRunning) {
            startServiceRecorder("SERVICE_STOP_FOREGROUND");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ServiceCall.isRunning && ServiceCall.isRecording) {
            startServiceCall("SERVICE_START_FOREGROUND");
        } else if (ServiceRecorder.isRunning) {
            startServiceRecorder("SERVICE_START_FOREGROUND");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceReceiver);
    }
}
