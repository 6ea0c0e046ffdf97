/*
 * Plays an audio feed in which each entry of items is one track, using the MediaPlayer owned by
 * the application. Selecting an item from the list, the next and previous buttons, or the play
 * button at the end of a track resets the player and prepares that track asynchronously.
 * onPrepared then calls start, which fills in the track details, starts a once-a-second clock for
 * the elapsed time and seek bar, and posts an ongoing notification. pause stops the player and the
 * clock and cancels that notification. Playback is also paused when the phone rings, and when the
 * notification is tapped through AppsBuilderAudioService.
 */
package com.apps.clouderpc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;

public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed implements
        MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    /**
     * Milliseconds per second, used both as the clock period and to convert positions to seconds.
     */
    private static final int ONE_SECOND = 1000;
    /**
     * The shared application player, set in onActivityCreated; every control here goes through it.
     */
    private MediaPlayer player;
    private TextView title;
    private TextView desc;
    private ImageView thumb;
    private ImageView play;
    private ImageView prev;
    private ImageView next;
    private TextView elapsedTime;
    private TextView missingTime;
    private String titleItemPlaying;
    private String descItemPlaying;
    private String thumbItemPlaying;
    private SeekBar trackBar;
    /**
     * Index in items of the current track; next and prev step from it.
     */
    private int trackNumber;
    private boolean running;
    private ImageView imageSpeaker;
    /**
     * Main-thread handler that runs the clock in updateTimeMedia.
     */
    private Handler mediaHandler = new Handler();
    /**
     * The clock of the latest start. It is removed on pause, on the next start and on destroy.
     */
    private Runnable updateTimeMedia;
    private PhoneStateListener phoneStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        feedType = "audio";
        view = super.onCreateView(inflater, container, savedInstanceState);
        thumb = (ImageView) view.findViewById(R.id.audio_thumb);
        title = (TextView) view.findViewById(R.id.audio_title);
        desc = (TextView) view.findViewById(R.id.audio_description);
        play = (ImageView) view.findViewById(R.id.audio_play);
        prev = (ImageView) view.findViewById(R.id.audio_prev);
        next = (ImageView) view.findViewById(R.id.audio_next);
        elapsedTime = (TextView) view.findViewById(R.id.elapsedTime);
        missingTime = (TextView) view.findViewById(R.id.missingTime);
        trackBar = (SeekBar) view.findViewById(R.id.track_bar);
        // The previous and next buttons are made visible only on tablets; elsewhere they keep the
        // layout's visibility.
        if (Utilities.isTablet(getActivity())) {
            prev.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        }
        trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is a percentage of the duration. For a 200000 ms track, progress 30
                    // seeks to 200000 / 100 * 30 = 60000 ms, also while paused.
                    int trackBarStep = player.getDuration() / 100 * progress;
                    player.seekTo(trackBarStep);
                }
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If playing, pause. If stopped mid-track, resume. At the end, where position
                // equals duration, it plays item 0: after the last track finishes, play starts the
                // first track.
                if (player.isPlaying()) {
                    pause();
                } else {
                    if (player.getDuration() != player.getCurrentPosition()) {
                        start();
                    } else {
                        onItemClick(null, null, 0, 0);
                    }
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next never goes past the last item.
                onItemClick(null, null, (trackNumber + 1 < items.length()) ? trackNumber + 1 : items.length() - 1, 0);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous never goes below the first item.
                onItemClick(null, null, (trackNumber - 1 < 0) ? 0 : trackNumber - 1, 0);
            }
        });
        view.findViewById(R.id.audio_infos).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
        // The player belongs to the application, so pausing it from the notification's activity
        // also affects this fragment.
        player = app.getMediaPlayer();
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                // Only ringing pauses playback, so play resumes it; all other call states are
                // ignored.
                case TelephonyManager.CALL_STATE_RINGING:
                    if (player.isPlaying()) {
                        pause();
                    }
                    break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        // Listens for call state until onDestroyView unregisters the listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // A bad index or a missing key throws before the player is reset, so the current track
            // keeps playing. The index is already stored by then, and failures are only printed.
            trackNumber = position;
            JSONObject it = items.getJSONObject(position);
            String url = it.getString("content");
            titleItemPlaying = it.getString("title");
            descItemPlaying = it.getString("description");
            thumbItemPlaying = it.getString("thumb");
            // reset returns the player to its idle state, which setDataSource needs before it can
            // take a new source.
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(url));
            player.setOnPreparedListener(this);
            trackBar.setProgress(0);
            // Prepares without blocking; onPrepared, registered just above, then calls start.
            player.prepareAsync();
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // The buffered percentage is shown as the bar's secondary progress, on the
                    // same 0 to 100 scale as the main progress.
                    trackBar.setSecondaryProgress(percent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the clock so that it no longer posts once the fragment is destroyed.
        mediaHandler.removeCallbacks(updateTimeMedia);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    @Override
    public void start() {
        player.start();
        running = true;
        // Captured once at start and used by the clock. If it reads 0, the clock skips the bar
        // update and never divides by it.
        final int trackDuration = getDuration();
        title.setText(titleItemPlaying);
        // Shows the total length in whole seconds: 200000 ms gives 200 s, formatted as 3:20.
        missingTime.setText(DateUtils.formatElapsedTime(null, getDuration() / ONE_SECOND));
        play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
        // The clock of an earlier start goes, so only one runs.
        mediaHandler.removeCallbacks(updateTimeMedia);
        updateTimeMedia = new Runnable() {
            @Override
            public void run() {
                elapsedTime.setText(DateUtils.formatElapsedTime(null, getCurrentPosition() / ONE_SECOND));
                if (trackDuration != 0) {
                    // Bar progress is the percentage played: at 60000 ms of 200000 ms it is
                    // 6000000 / 200000 = 30.
                    trackBar.setProgress((getCurrentPosition() * 100) / trackDuration);
                }
                // Reposts itself, so it ticks every second until removed.
                mediaHandler.postDelayed(this, ONE_SECOND);
            }
        };
        mediaHandler.postDelayed(updateTimeMedia, ONE_SECOND);
        desc.setText(descItemPlaying);
        Utilities.setImageView(getActivity(), (NetworkImageView) thumb, thumbItemPlaying);
        // Each start posts the notification again with the current title under the same id,
        // replacing the earlier one.
        createAudioNotification();
    }

    @Override
    public void pause() {
        player.pause();
        running = false;
        play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
        mediaHandler.removeCallbacks(updateTimeMedia);
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the id createAudioNotification posts under, so this removes that notification.
        mNotificationManager.cancel(0);
    }

    /**
     * Posts a notification titled with the current item. Tapping it opens AppsBuilderAudioService,
     * which pauses playback.
     */
    public void createAudioNotification() {
        Intent intent = new Intent(getActivity(), AppsBuilderAudioService.class);
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // build notification
        NotificationCompat.Builder audioNotification = new NotificationCompat.Builder(getActivity());
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // Matches the id that pause and AppsBuilderAudioService cancel.
        int NotificationID = 0;
        // setProgress(100, 1, true) shows an indeterminate bar, not the track position.
        Notification notification = audioNotification.setContentTitle(titleItemPlaying).setContentIntent(pIntent)
                .setSmallIcon(R.drawable.icon).setLargeIcon(icon).setProgress(100, 1, true).build();
        // These flags keep the notification from being cleared by the user, so it stays until it
        // is cancelled with id 0.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NotificationID, notification);
    }

    // Opened from the notification: pauses the shared player, so play resumes it, and removes the
    // notification
    public static class AppsBuilderAudioService extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
            MediaPlayer mp = app.getMediaPlayer();
            mp.pause();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(0);
            // Closes at once, so the tap only pauses playback and shows nothing.
            finish();
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering goes to the seek bar through the buffering listener; this method reports 0
        // instead.
        return 0;
    }

    @Override
    public int getDuration() {
        // Returns 0 while paused or stopped, so progress values are based on 0 then.
        return (player.isPlaying()) ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
