/*
 * Shows a playback bar for ServicePlayer. It listens for the service's local broadcasts and
 * mirrors its state in a seek bar, time labels, name, icon and a play/pause button pair, and it
 * sends user commands back as service intents. The fragment is retained, so its widget fields
 * outlive a view rebuild; onCreateView reads the old widgets before replacing them. The bar starts
 * invisible and is shown or hidden through slide animations whose listener callbacks set the final
 * visibility. onStart and onStop move a playing service out of or into the foreground.
 */
package com.example.modernrecorder;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

public class FragmentPlayer extends Fragment implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        Animation.AnimationListener {

    private SeekBar sb;
    private TextView tv_current;
    private TextView tv_total;
    private TextView tv_name;
    private ImageView iv_icon;
    private ImageButton ib_play;
    private ImageButton ib_pause;
    /**
     * Both animations report to this fragment; onAnimationStart and onAnimationEnd tell them apart
     * by identity.
     */
    private Animation mAnimationIn, mAnimationOut;

    public static FragmentPlayer newInstance() {
        FragmentPlayer fragment = new FragmentPlayer();
        // Retaining the instance keeps these fields across activity recreation, which lets
        // onCreateView copy state out of the previous widgets.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PLAYER_PREPARED");
        intentFilter.addAction("PLAYER_COMPLETED");
        intentFilter.addAction("PLAYER_FOCUS_LOST");
        intentFilter.addAction("PLAYER_UPDATED");
        intentFilter.addAction("PLAYER_STOP_FOREGROUND");
        intentFilter.addAction("PLAYER_DESTROYED");
        // Registered once here and removed in onDestroy, so the receiver lives across view
        // rebuilds; its handlers use the widget fields set by onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceListener, intentFilter);

        mAnimationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.player_in);
        mAnimationIn.setAnimationListener(this);
        mAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.player_out);
        mAnimationOut.setAnimationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        // GET TYPEFACE
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        // BUTTON PLAY
        ib_play = (ImageButton) view.findViewById(R.id.player_play);
        ib_play.setOnClickListener(this);

        // BUTTON PAUSE
        ib_pause = (ImageButton) view.findViewById(R.id.player_pause);
        ib_pause.setOnClickListener(this);

        // COPY OLD BITMAP
        Drawable icon = null;
        // On first creation every field is null, so defaults apply: no icon, empty name, "0:00"
        // and a seek bar with progress and max 0.
        if (iv_icon != null) {
            icon = iv_icon.getDrawable();
        }

        // IMAGE VIEW
        iv_icon = (ImageView) view.findViewById(R.id.player_icon);
        iv_icon.setImageDrawable(icon);

        // COPY OLD TEXT
        String name = "";
        if (tv_name != null) {
            name = tv_name.getText().toString();
        }

        // NAME VIEW
        tv_name = (TextView) view.findViewById(R.id.player_name);
        tv_name.setTypeface(light);
        tv_name.setText(name);

        // COPY OLD TEXT
        String current = "0:00";
        if (tv_current != null) {
            current = tv_current.getText().toString();
        }

        // CURRENT VIEW
        tv_current = (TextView) view.findViewById(R.id.player_current);
        tv_current.setTypeface(light);
        tv_current.setText(current);

        // COPY OLD DATA
        int progress = 0;
        if (sb != null) {
            progress = sb.getProgress();
        }
        int max = 0;
        if (sb != null) {
            max = sb.getMax();
        }

        // SEEKBAR
        sb = (SeekBar) view.findViewById(R.id.player_seekbar);
        sb.setOnSeekBarChangeListener(this);
        // Max goes in before progress so the restored progress is not clamped to a smaller range;
        // the listener is already attached, so a changed progress also rewrites the current-time
        // label.
        sb.setMax(max);
        sb.setProgress(progress);

        // COPY OLD TEXT
        String total = "0:00";
        if (tv_total != null) {
            total = tv_total.getText().toString();
        }

        // TOTAL VIEW
        tv_total = (TextView) view.findViewById(R.id.player_total);
        tv_total.setTypeface(light);
        tv_total.setText(total);

        // SET VISIBILITY, GET PARENT
        view.setVisibility(View.INVISIBLE);
        getParent().onCreatePlayerView(this);

        return view;
    }

    /**
     * Acts only when the service is running and not playing, and swaps the buttons at once rather
     * than waiting for a broadcast.
     */
    public void play() {
        if (ServicePlayer.isRunning) {
            if (!ServicePlayer.isPlaying) {
                startService("SERVICE_PLAY", 0);

                // HIDE PLAY, SHOW PAUSE
                ib_play.setVisibility(View.INVISIBLE);
                ib_pause.setVisibility(View.VISIBLE);
            }
        }
    }

    public void pause() {
        if (ServicePlayer.isRunning) {
            if (ServicePlayer.isPlaying) {
                startService("SERVICE_PAUSE", 0);

                // SHOW PLAY, HIDE PAUSE
                ib_play.setVisibility(View.VISIBLE);
                ib_pause.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null action becomes the empty string, which matches no branch, so such an intent is
     * ignored.
     */
    public BroadcastReceiver mServiceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent.getAction() != null) {
                action = intent.getAction();
            } else {
                action = "";
            }

            if (action.equals("PLAYER_PREPARED")) {
                onServicePrepared(intent);
            } else if (action.equals("PLAYER_COMPLETED")) {
                onServiceComplete();
            } else if (action.equals("PLAYER_FOCUS_LOST")) {
                onServiceFocusLost();
            } else if (action.equals("PLAYER_UPDATED")) {
                onServiceUpdate(intent);
            } else if (action.equals("PLAYER_STOP_FOREGROUND")) {
                onServiceStopForeground(intent);
            } else if (action.equals("PLAYER_DESTROYED")) {
                onServiceDestroy();
            }
        }
    };

    /**
     * Without a "DURATION" extra the seek range is 0. setVisible(true) then slides the bar in only
     * if the service is running and the view is not already shown.
     */
    public void onServicePrepared(Intent intent) {
        // GET DATA
        ModelFile item = intent.getParcelableExtra("ITEM");
        int duration = intent.getIntExtra("DURATION", 0);

        // SET UP PLAYER
        sb.setMax(duration);
        iv_icon.setImageResource(item.getIcon());
        tv_name.setText(item.getName());
        tv_total.setText(item.getDuration());

        // SHOW PAUSE, HIDE PLAY
        ib_play.setVisibility(View.INVISIBLE);
        ib_pause.setVisibility(View.VISIBLE);

        // SHOW PLAYER
        setVisible(true);
    }

    /**
     * Progress is left alone while the thumb is held, so a finished track does not jump the drag
     * back to 0.
     */
    public void onServiceComplete() {
        if (!sb.isPressed()) {
            sb.setProgress(0);
        }

        // SHOW PLAY, HIDE PAUSE
        ib_play.setVisibility(View.VISIBLE);
        ib_pause.setVisibility(View.INVISIBLE);
    }

    public void onServiceFocusLost() {
        // SHOW PLAY, HIDE PAUSE
        ib_play.setVisibility(View.VISIBLE);
        ib_pause.setVisibility(View.INVISIBLE);
    }

    public void onServiceUpdate(Intent intent) {
        int progress = intent.getIntExtra("PROGRESS", 0);

        // SET PROGRESS
        sb.setProgress(progress);
    }

    /**
     * Same setup as onServicePrepared but without showing the bar; it refills the widgets when the
     * service leaves the foreground, which onStart requests.
     */
    public void onServiceStopForeground(Intent intent) {
        // GET DATA
        ModelFile item = intent.getParcelableExtra("ITEM");
        int duration = intent.getIntExtra("DURATION", 0);

        // SET UP PLAYER
        sb.setMax(duration);
        iv_icon.setImageResource(item.getIcon());
        tv_name.setText(item.getName());
        tv_total.setText(item.getDuration());

        // SHOW PAUSE, HIDE PLAY
        ib_play.setVisibility(View.INVISIBLE);
        ib_pause.setVisibility(View.VISIBLE);
    }

    /**
     * setVisible(false) returns false when the view was not shown and no slide-out started; the
     * explicit INVISIBLE covers that case.
     */
    public void onServiceDestroy() {
        // HIDE PLAYER
        sb.setProgress(0);
        ib_play.setVisibility(View.VISIBLE);
        ib_pause.setVisibility(View.INVISIBLE);
        if (!setVisible(false)) {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for service updates alike, so the current-time label always
        // follows the thumb.
        tv_current.setText(Helper.getDuration(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The service is told when a drag begins; on release the thumb's progress is sent as the
        // "POSITION" to seek to.
        if (ServicePlayer.isRunning) {
            startService("SERVICE_SEEK_START", 0);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (ServicePlayer.isRunning) {
            startService("SERVICE_SEEK_STOP", sb.getProgress());
        }
    }

    /**
     * The action names the command; "POSITION" is always set, and callers pass 0 when no position
     * applies.
     */
    public void startService(String action, int position) {
        Intent intent = new Intent(getActivity(), ServicePlayer.class);
        intent.setAction(action);
        intent.putExtra("POSITION", position);
        getActivity().startService(intent);
    }

    /**
     * Returns true only when an animation started. Any call that cannot show, including true while
     * the service is stopped, hides a shown view: setVisible(true) with the service stopped and
     * the view shown slides it out and returns true.
     */
    public boolean setVisible(boolean visibility) {
        if (visibility && ServicePlayer.isRunning) {
            if (!getView().isShown()) {
                getView().startAnimation(mAnimationIn);
                return true;
            }
        } else {
            if (getView().isShown()) {
                getView().startAnimation(mAnimationOut);
                return true;
            }
        }
        return false;
    }

    /**
     * The view turns visible as the slide-in starts so the animation is drawn; on slide-out it is
     * hidden only in onAnimationEnd.
     */
    @Override
    public void onAnimationStart(Animation anim) {
        if (anim.equals(mAnimationIn)) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        if (anim.equals(mAnimationOut)) {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    public ActivityMain getParent() {
        return (ActivityMain) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_play:
                play();
                break;
            case R.id.player_pause:
                pause();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While this fragment is started the playing service stays out of the foreground; onStop
        // asks for the foreground again.
        if (ServicePlayer.isRunning && ServicePlayer.isPlaying) {
            startService("SERVICE_STOP_FOREGROUND", 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ServicePlayer.isRunning && ServicePlayer.isPlaying) {
            startService("SERVICE_START_FOREGROUND", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A service that is running but paused is stopped here, while a playing one is left
        // running.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceListener);
        if (ServicePlayer.isRunning && !ServicePlayer.isPlaying) {
            startService("SERVICE_STOP", 0);
        }
    }
}
