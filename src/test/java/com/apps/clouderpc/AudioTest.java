/*
 * Drives the audio page through the tab activity under Robolectric. A local HTTP server serves a
 * two-track feed for the first tab, and the shadow media player is told each track's length. The
 * tests tap list rows or panel buttons, then check the player, the panel texts, the seek bar and
 * the notification manager. Time passes only when a test idles the main looper, so elapsed-time
 * checks follow the idle durations. The second tab's feed url is never served, which gives the
 * failure case.
 */
package com.apps.clouderpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private HttpServer server;
    private AppsBuilderFragmentActivityTab activity;
    private MediaPlayer player;
    private NotificationManager notifications;

    @Before
    public void startTheApp() throws Exception {
        // The items' "content" urls are the same data sources that get media info below, and their
        // title and description are what the panel shows.
        server = TestSupport.serve(Collections.singletonMap("/feed.json", ("{\"items\": ["
                + "{\"title\": \"A\", \"description\": \"First\", \"thumb\": \"\", \"content\": \"http://127.0.0.1/a.mp3\"},"
                + "{\"title\": \"B\", \"description\": \"Second\", \"thumb\": \"\", \"content\": \"http://127.0.0.1/b.mp3\"}]}").getBytes("UTF-8")));
        // MediaInfo takes a duration and a preparation delay in milliseconds: track a lasts 200 s
        // (03:20) and track b 100 s, and both are ready at once.
        ShadowMediaPlayer.addMediaInfo(track("a"), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(track("b"), new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Only /feed.json is in the served map, so the "Lost" tab's request for /lost.json fails.
        TestSupport.definition("[{\"nome\": \"Podcast\", \"img\": \"\", \"type\": \"audio\", \"url\": \"/feed.json\"},"
                + "{\"nome\": \"Lost\", \"img\": \"\", \"type\": \"audio\", \"url\": \"/lost.json\"}]");
        activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
        // Setup waits until the feed response has been bound and the list shows both rows.
        TestSupport.idleUntil(() -> list().getChildCount() == 2);
        player = TestSupport.app().getMediaPlayer();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopTheServer() {
        server.stop(0);
    }

    private static DataSource track(String name) {
        return DataSource.toDataSource(TestSupport.app(), Uri.parse("http://127.0.0.1/" + name + ".mp3"));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.content_frame).findViewById(android.R.id.list);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void play(int item) {
        TestSupport.tap(list().getChildAt(item));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedItemPlaysWithItsPanelAndAnOngoingNotification() {
        assertEquals("B", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_infos).getVisibility());

        play(0);
        assertTrue(player.isPlaying());
        assertEquals(track("a"), shadowOf(player).getDataSource());
        assertEquals("A", text(R.id.audio_title));
        assertEquals("First", text(R.id.audio_description));
        // Nothing has elapsed yet, so the remaining time is the full 200000 ms, shown as 03:20.
        assertEquals("03:20", text(R.id.missingTime));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds into a 200 s track, elapsed shows 00:04 and progress is 4000 / 200000 × 100
        // = 2, so the bar counts in percent.
        assertEquals("00:04", text(R.id.elapsedTime));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.track_bar)).getProgress());
    }

    @Test
    public void playPausesResumesAndStartsOverAfterTheEnd() {
        play(1);
        click(R.id.audio_play);
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        click(R.id.audio_play);
        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // 201 s is longer than either track (100 s and 200 s), so playback has ended; play then
        // starts again from the feed's first item, A.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertFalse(player.isPlaying());
        click(R.id.audio_play);
        assertTrue(player.isPlaying());
        assertEquals("A", text(R.id.audio_title));
    }

    @Test
    public void nextAndPreviousStayWithinTheFeed() {
        play(0);
        // Previous on the first item keeps track a, and next on the last item keeps B playing:
        // neither end wraps around.
        click(R.id.audio_prev);
        assertEquals(track("a"), shadowOf(player).getDataSource());
        click(R.id.audio_next);
        assertEquals("B", text(R.id.audio_title));
        click(R.id.audio_next);
        assertEquals("B", text(R.id.audio_title));
        assertTrue(player.isPlaying());
        click(R.id.audio_prev);
        assertEquals("A", text(R.id.audio_title));
    }

    @Test
    public void theSeekBarSeeksByPercentAlsoWhilePaused() {
        play(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.track_bar);
        // The listener is called as the user would call it: 30% of 200000 ms is 60000 ms. After
        // pausing, 50% gives 100000 ms, so seeking does not depend on playback.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, player.getCurrentPosition());

        click(R.id.audio_play);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100000, player.getCurrentPosition());
    }

    @Test
    public void pauseStopsTheClockOfEveryTrackStarted() {
        play(0);
        // Two tracks are started in turn. After 10 s, progress is 10 (10 s of b's 100 s), and it
        // must stay at 10 through 2 s of pause, so no clock left from the first start is still
        // running.
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        click(R.id.audio_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.track_bar)).getProgress());
    }

    @Test
    public void theNotificationAndARingingCallStopPlaybackAndPlayGoesOn() {
        play(0);
        Notification notification = shadowOf(notifications).getNotification(0);
        // Building the service activity from the notification's content intent acts as a tap on
        // the notification: playback stops and the notification is cleared, yet play still
        // resumes.
        Robolectric.buildActivity(AppsBuilderFragmentAudio.AppsBuilderAudioService.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create();
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        click(R.id.audio_play);
        assertTrue(player.isPlaying());

        play(1);
        // A ringing call, set on the shadow telephony manager, must stop playback and clear the
        // notification in the same way.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "0200000000");
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        click(R.id.audio_play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aFeedThatFailsReportsFailedAndLeavesTheListEmpty() throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final AppsBuilderApplication.ABResult[] result = new AppsBuilderApplication.ABResult[1];
        AppsBuilderFragmentFeed lost = (AppsBuilderFragmentFeed) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A swapped-in listener records the result instead of binding items, and the feed is then
        // requested again.
        lost.contentPrepared = success -> result[0] = success;
        lost.updateNextFeed();
        TestSupport.idleUntil(() -> result[0] != null);
        assertEquals(AppsBuilderApplication.ABResult.FAILED, result[0]);
        assertEquals(0, list().getCount());
    }
}
