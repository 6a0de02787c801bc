package com.example.tiktokdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private File newest, middle, oldest;

    /** A one-minute media file under Downloads, registered with the host's stand-in decoder. */
    static File media(String path, long modified) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void downloads() throws Exception {
        newest = media("CrazyTube/Video/newest.mp4", 3_000_000L);
        middle = media("MediaGrabber/middle.MP4", 2_000_000L);
        oldest = media("CrazyTube/Audio/oldest.mp3", 1_000_000L);
        media("MediaGrabber/notes.txt", 4_000_000L);
    }

    private MediaPlayerActivity start(File file) {
        Intent intent = new Intent().putExtra("file_path", file.getAbsolutePath());
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheFileAmongDownloadsNewestFirstAndClosesWithoutOne() {
        MediaPlayerActivity a = start(middle);
        VideoView video = a.findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(middle).toString(), shadowOf(video).getVideoURIString());
        assertEquals("middle.MP4", text(a, R.id.tvPlayerTitle));
        assertEquals("2 / 3 • CrazyTube Player", text(a, R.id.tvPlayerCounter));

        assertTrue(Robolectric.buildActivity(MediaPlayerActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void aFileOutsideTheFoldersIsPutFirst() throws Exception {
        File elsewhere = File.createTempFile("shared", ".mp4");
        MediaPlayerActivity a = start(elsewhere);
        assertEquals("1 / 4 • CrazyTube Player", text(a, R.id.tvPlayerCounter));
        assertEquals(elsewhere.getName(), text(a, R.id.tvPlayerTitle));
    }

    @Test
    public void transportControlsTheVideo() throws Exception {
        MediaPlayerActivity a = start(newest);
        VideoView video = a.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(newest.getAbsolutePath());
        mp.prepare();
        shadow.getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isPlaying());
        assertEquals("01:00", text(a, R.id.tvTotalTime));

        a.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals("⏸", text(a, R.id.btnPlayPause));
        a.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals("▶", text(a, R.id.btnPlayPause));

        shadow.setDuration(60000);
        video.seekTo(55000);
        a.findViewById(R.id.btnForward10).performClick();
        assertEquals(60000, video.getCurrentPosition());
        a.findViewById(R.id.btnRewind10).performClick();
        assertEquals(50000, video.getCurrentPosition());
        SeekBar bar = a.findViewById(R.id.playerSeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals(30000, video.getCurrentPosition());
        assertEquals("00:30", text(a, R.id.tvCurrentTime));

        // A video's end moves on; next from the last wraps to the first, previous from it to the last.
        shadow.getOnCompletionListener().onCompletion(mp);
        assertEquals(Uri.fromFile(middle).toString(), shadow.getVideoURIString());
        a.findViewById(R.id.btnNextMedia).performClick();
        a.findViewById(R.id.btnNextMedia).performClick();
        assertEquals("newest.mp4", text(a, R.id.tvPlayerTitle));
        a.findViewById(R.id.btnPrevMedia).performClick();
        assertEquals("oldest.mp3", text(a, R.id.tvPlayerTitle));
    }

    @Test
    public void repeatReplaysTheVideoAndSpeedGoesRound() {
        MediaPlayerActivity a = start(newest);
        View loop = a.findViewById(R.id.btnLoopToggle);
        loop.performClick();
        assertEquals(1.0f, loop.getAlpha(), 0f);
        assertTrue(LocalMediaService.isLooping);
        assertEquals("🔁 Repeat Current Track: ON", ShadowToast.getTextOfLatestToast());
        VideoView video = a.findViewById(R.id.videoView);
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(Uri.fromFile(newest).toString(), shadowOf(video).getVideoURIString());

        String[] labels = new String[4];
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.btnSpeedToggle).performClick();
            labels[i] = text(a, R.id.btnSpeedToggle);
        }
        assertArrayEquals(new String[]{"1.25x", "1.5x", "2.0x", "1.0x"}, labels);
        assertEquals(1.0f, LocalMediaService.playbackSpeed, 0f);
    }

    @Test
    public void playlistDialogMarksTheCurrentFileAndPlaysThePickedOne() {
        MediaPlayerActivity a = start(middle);
        a.findViewById(R.id.btnOpenPlaylist).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("1. newest.mp4", list.getItemAtPosition(0));
        assertEquals("▶ middle.MP4", list.getItemAtPosition(1));
        assertEquals("3. oldest.mp3", list.getItemAtPosition(2));
        shadowOf(list).performItemClick(0);
        assertEquals(Uri.fromFile(newest).toString(), shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void tappingTheVideoTogglesTheBarsAndBackCloses() {
        MediaPlayerActivity a = start(newest);
        a.findViewById(R.id.videoContainer).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.playerTopBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.playerBottomControls).getVisibility());
        a.findViewById(R.id.videoContainer).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerTopBar).getVisibility());
        a.findViewById(R.id.btnPlayerBack).performClick();
        assertTrue(a.isFinishing());
    }
}
