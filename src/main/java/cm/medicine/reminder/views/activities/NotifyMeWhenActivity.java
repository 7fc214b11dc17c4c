/*
 * Alarm screen with the same flow as NotifikasiActivity. It shows the title and content from the
 * intent and loads the ringtone chosen in the session. One second after creation it runs a
 * five-minute timer that vibrates and replays the sound each second. It inflates the same
 * activity_notifikasi layout and listens on the same local action, notification12345, so one
 * broadcast reaches every such screen whose receiver is registered. It adds its window flags
 * without FLAG_FULLSCREEN, so the status bar stays visible.
 */
package cm.medicine.reminder.views.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cm.medicine.reminder.R;
import cm.medicine.reminder.supports.Utils;
import cm.medicine.reminder.supports.data.SessionData;

public class NotifyMeWhenActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {

    String title = "", content = "";

    AppCompatButton buttonClose, buttonOpen;
    TextView name, text;
    Vibrator vibrator;
    CountDownTimer countDownTimer;
    Context context;
    MediaPlayer mp;
    boolean isMediaPlayerReady = false;
    Handler handler = new Handler();
    /**
     * Runs startCountDownTimer one second after being posted. stopCountDown removes it when it has
     * not run yet.
     */
    Runnable delayedStart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.Companion.setTheme(this);

        setContentView(R.layout.activity_notifikasi);
        SessionData sessionData = Utils.Companion.getSession(this);
        // Cleared again in onPause and onDestroy, so the flag is true only while this screen is in
        // front.
        sessionData.setNotificationActivityOpened(true);

        context = this;
        name = findViewById(R.id.name);
        text = findViewById(R.id.text);
        buttonClose = findViewById(R.id.button_close);
        buttonOpen = findViewById(R.id.button_open);

        // The saved index is shifted by one: a saved 2 becomes 3 and selects ringtone_3. Values
        // that land outside 1 to 10 hit no case and fall back to ringtone_1.
        int ringtoneNumber = Utils.Companion.getSession(context).getRingtoneSave() + 1;
        String rawName = "ringtone_1";

        switch (ringtoneNumber){
            case 2:
                rawName = "ringtone_2";
                break;
            case 3:
                rawName = "ringtone_3";
                break;
            case 4:
                rawName = "ringtone_4";
                break;
            case 5:
                rawName = "ringtone_5";
                break;
            case 6:
                rawName = "ringtone_6";
                break;
            case 7:
                rawName = "ringtone_7";
                break;
            case 8:
                rawName = "ringtone_8";
                break;
            case 9:
                rawName = "ringtone_9";
                break;
            case 10:
                rawName = "ringtone_10";
                break;
            case 1:
                rawName = "ringtone_1";
                break;
        }

        // The resource is looked up by name through getRawUri, so rawName must match a file in
        // res/raw.
        mp = MediaPlayer.create(this, getRawUri(rawName));
        mp.setOnPreparedListener(this);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // addFlags only sets these bits, so the flags already on the window stay as they are.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Without extras both strings stay empty. With extras, an absent key gives null, which the
        // TextView displays as empty.
        if (getIntent().getExtras() != null){
            title = getIntent().getStringExtra("title");
            content = getIntent().getStringExtra("content");
        }

        name.setText(title);
        text.setText(content);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountDown();
                finish();
            }
        });

        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm is silenced before switching to MainActivity, and this screen then
                // finishes.
                stopCountDown();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        registerBroadcast();

        delayedStart = new Runnable() {
            @Override
            public void run() {
                startCountDownTimer();
            }
        };
        // The alarm starts one second after creation, unless a button or onPause removes the post
        // first.
        handler.postDelayed(delayedStart, 1000);

    }

    void startCountDownTimer(){
        // Clearing the earlier state first means a repeat call restarts a full five minutes rather
        // than stacking timers.
        stopCountDown();
        // 300 one-second ticks in total. On each tick a 400 ms vibration is issued when the
        // vibration setting is enabled.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) { // adjust the milli seconds here
            public void onTick(long millisUntilFinished) {
                if (Utils.Companion.getSession(context).isVibration()){
                    int milliseconds = 400;
                    vibrator.vibrate(milliseconds);
                }

                // Starting only when the player is idle makes the ringtone start again after each
                // time it ends, until the timer is cancelled or runs out.
                if (isMediaPlayerReady && (!mp.isPlaying())){
                    mp.start();
                }

            }

            // When the five minutes run out nothing further is scheduled, and a ringtone already
            // playing plays to its end.
            public void onFinish() {
            }
        }.start();
    }

    void registerBroadcast(){
        // Registered once in onCreate; onPause and onDestroy unregister it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("notification12345"));
    }

    void stopCountDown(){
        handler.removeCallbacks(delayedStart);
        vibrator.cancel();

        // The player is rewound so the next start of the ringtone plays from its start.
        if (mp.isPlaying()){
            mp.pause();
            mp.seekTo(0);
        }

        // cancel leaves the reference in place, which is why onResume's null check fails after the
        // first timer.
        if (countDownTimer!= null){
            countDownTimer.cancel();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            title = intent.getStringExtra("title");
            content= intent.getStringExtra("content");

            name.setText(title);
            text.setText(content);

            // New title and content arrive from the broadcast, and the alarm restarts with a full
            // five minutes.
            startCountDownTimer();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A pause before the delayed start removed it, so it is posted again.
        if (countDownTimer == null) {
            // The pending start is removed before reposting, so at most one delayed start is
            // queued at a time.
            handler.removeCallbacks(delayedStart);
            handler.postDelayed(delayedStart, 1000);
        }
    }

    @Override
    protected void onPause() {
        SessionData sessionData = Utils.Companion.getSession(this);
        sessionData.setNotificationActivityOpened(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Pausing ends the alarm and detaches the receiver before the superclass call.
        stopCountDown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SessionData sessionData = Utils.Companion.getSession(this);
        sessionData.setNotificationActivityOpened(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        stopCountDown();
        // The player is released last, because stopCountDown above still queries it.
        mp.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Read by onTick, which starts the ringtone only once this is true.
        isMediaPlayerReady = true;
    }

    public Uri getRawUri(String resourceName) {
        // Builds an android.resource URI from the running package name and the raw resource name.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getPackageName() + "/raw/" + resourceName);
    }
}
