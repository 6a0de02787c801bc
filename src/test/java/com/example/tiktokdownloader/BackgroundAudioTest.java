package com.example.tiktokdownloader;

import static com.example.tiktokdownloader.MediaPlayerActivityTest.media;
import static com.example.tiktokdownloader.MediaPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioTest {

    private File first, second, third;
    private ServiceController<LocalMediaService> service;

    @Before
    public void downloads() throws Exception {
        first = media("CrazyTube/Audio/first.mp3", 3_000_000L);
        second = media("CrazyTube/Audio/second.m4a", 2_000_000L);
        third = media("CrazyTube/Audio/third.wav", 1_000_000L);
        LocalMediaService.isLooping = false;
        LocalMediaService.playbackSpeed = 1.0f;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Hands the intents the activity sent to the service, as the host would. */
    private void deliver() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LocalMediaService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    private MediaPlayerActivity start(File file) {
        Intent intent = new Intent().putExtra("file_path", file.getAbsolutePath());
        MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        deliver();
        return a;
    }

    private static void play(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void audioPlaysThroughTheServiceAndTheControlsActOnIt() {
        MediaPlayerActivity a = start(second);
        assertTrue(LocalMediaService.player.isPlaying());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("second.m4a", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        play(6);
        // The poller, every 400 ms, last read the service's player under a second ago.
        assertEquals("00:05", text(a, R.id.tvCurrentTime));
        assertEquals("01:00", text(a, R.id.tvTotalTime));
        assertEquals("TRACK 2 OF 3", text(a, R.id.tvTrackIndexBadge));

        a.findViewById(R.id.btnPlayPause).performClick();
        deliver();
        assertFalse(LocalMediaService.player.isPlaying());
        a.findViewById(R.id.btnPlayPause).performClick();
        deliver();
        assertTrue(LocalMediaService.player.isPlaying());

        a.findViewById(R.id.btnForward10).performClick();
        play(0);
        assertEquals(16000, LocalMediaService.player.getCurrentPosition());
        a.findViewById(R.id.btnRewind10).performClick();
        play(0);
        assertEquals(6000, LocalMediaService.player.getCurrentPosition());
        SeekBar bar = a.findViewById(R.id.playerSeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
        play(0);
        assertEquals(42000, LocalMediaService.player.getCurrentPosition());
    }

    @Test
    public void atATracksEndTheNextPlaysWrappingRoundUnlessRepeatIsOn() {
        MediaPlayerActivity a = start(second);
        play(61);
        assertEquals(2, LocalMediaService.currentIndex);
        assertEquals("third.wav", text(a, R.id.tvPlayerTitle));
        play(60);
        assertEquals(0, LocalMediaService.currentIndex);
        assertEquals("first.mp3", text(a, R.id.tvAudioCenterTitle));

        a.findViewById(R.id.btnLoopToggle).performClick();
        MediaPlayer before = LocalMediaService.player;
        play(60);
        assertEquals(0, LocalMediaService.currentIndex);
        assertNotSame(before, LocalMediaService.player);
        assertTrue(LocalMediaService.player.isPlaying());
    }

    @Test
    public void theAudioButtonMovesAPausedVideoToTheServiceAtItsPosition() throws Exception {
        File video = media("CrazyTube/Video/clip.mp4", 4_000_000L);
        MediaPlayerActivity a = start(video);
        VideoView view = a.findViewById(R.id.videoView);
        view.start();
        view.seekTo(12000);
        view.pause();
        a.findViewById(R.id.btnToggleAudioMode).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(video.getAbsolutePath(), sent.getStringExtra("file_path"));
        assertEquals(12000, sent.getIntExtra("seek_pos", 0));
        deliver();
        play(0);
        assertEquals(12000, LocalMediaService.player.getCurrentPosition());

        a.findViewById(R.id.btnToggleAudioMode).performClick();
        assertEquals(LocalMediaService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
