/*
 * Full-screen alarm for a reminder. onCreate reads the title and content from the launching
 * intent, picks a ringtone from the saved session setting and wakes the screen over the lock
 * screen. One second later it starts a five-minute timer whose ticks vibrate and replay the
 * ringtone. While the screen is open, a local broadcast on notification12345 can replace the text
 * and restart the timer. stopCountDown is the shared shutdown step used by both buttons, by
 * onPause and onDestroy, and before every new timer.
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

public class NotifikasiActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {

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
     * Posted with a one-second delay in onCreate and onResume. stopCountDown removes it, so a
     * screen closed within that second never starts the alarm.
     */
    Runnable delayedStart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.Companion.setTheme(this);

        setContentView(R.layout.activity_notifikasi);
        SessionData sessionData = Utils.Companion.getSession(this);
        // Set true here and back to false in onPause and onDestroy, so the session shows whether
        // this screen is in front.
        sessionData.setNotificationActivityOpened(true);

        context = this;
        name = findViewById(R.id.name);
        text = findViewById(R.id.text);
        buttonClose = findViewById(R.id.button_close);
        buttonOpen = findViewById(R.id.button_open);

        // The stored setting is offset by one to match the resource names. A saved 0 gives 1 and
        // ringtone_1; a saved 4 gives 5 and ringtone_5. A result outside 1 to 10, such as a saved
        // 10 giving 11, matches no case and keeps the default ringtone_1.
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

        // The player is built from a URI that names the raw resource by string, so the name chosen
        // above must match a file in res/raw.
        mp = MediaPlayer.create(this, getRawUri(rawName));
        mp.setOnPreparedListener(this);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Show over the lock screen, wake the screen and keep it on
        int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        // Passing the same value as flags and mask turns on exactly these bits and leaves the
        // window's other flags unchanged.
        getWindow().setFlags(windowFlags, windowFlags);

        // Title and content stay empty strings unless the intent carries extras. A key missing
        // from a present bundle still yields null, which the TextView shows as empty.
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
                stopCountDown();
                // Stopping first keeps the sound and vibration from running on while MainActivity
                // opens. finish then drops this screen.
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
        // Nothing rings during the first second; the alarm begins only when delayedStart runs.
        handler.postDelayed(delayedStart, 1000);

    }

    void startCountDownTimer(){
        // The earlier timer, the pending start, the vibration and the playback are all stopped
        // first. A repeat call, as from the receiver, therefore restarts the five minutes instead
        // of running two timers.
        stopCountDown();
        // Five minutes of one-second ticks, so up to 300 ticks. Each tick gives a 400 ms buzz
        // while the session's vibration setting is on.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) { // adjust the milli seconds here
            public void onTick(long millisUntilFinished) {
                if (Utils.Companion.getSession(context).isVibration()){
                    int milliseconds = 400;
                    vibrator.vibrate(milliseconds);
                }

                // A ringtone that has ended is started again on the next tick, so the sound
                // repeats for as long as the timer runs.
                if (isMediaPlayerReady && (!mp.isPlaying())){
                    mp.start();
                }

            }

            // Nothing happens at the end: the ticks stop, and a ringtone already playing runs to
            // its end.
            public void onFinish() {
            }
        }.start();
    }

    void registerBroadcast(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("notification12345"));
    }

    void stopCountDown(){
        handler.removeCallbacks(delayedStart);
        vibrator.cancel();

        // Rewinding after the pause makes the next start play the ringtone from the beginning.
        if (mp.isPlaying()){
            mp.pause();
            mp.seekTo(0);
        }

        // The field is cancelled but never cleared, so once a timer has been created it stays
        // non-null for the life of the activity.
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

            // A new reminder that arrives while this screen is open replaces the shown text and
            // restarts the full five-minute alarm.
            startCountDownTimer();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A pause before the delayed start removed it, so it is posted again.
        if (countDownTimer == null) {
            // Removing before posting leaves only one pending start, since on first launch
            // onCreate has already posted one.
            handler.removeCallbacks(delayedStart);
            handler.postDelayed(delayedStart, 1000);
        }
    }

    @Override
    protected void onPause() {
        SessionData sessionData = Utils.Companion.getSession(this);
        sessionData.setNotificationActivityOpened(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Leaving the screen, even for a moment, silences the alarm and cancels the pending start.
        stopCountDown();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SessionData sessionData = Utils.Companion.getSession(this);
        sessionData.setNotificationActivityOpened(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        stopCountDown();
        // Released after stopCountDown, which still queries the player; nothing may use mp after
        // this.
        mp.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isMediaPlayerReady = true;
    }

    public Uri getRawUri(String resourceName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getPackageName() + "/raw/" + resourceName);
    }
}
