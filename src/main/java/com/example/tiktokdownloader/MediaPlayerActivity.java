/*
 * Plays a list of downloaded media files either in an on-screen VideoView or, in audio-only mode,
 * through LocalMediaService, which the activity starts with intents and reads and tunes through
 * its static fields. onCreate builds the playlist from the intent's file path, wires the controls
 * and starts the chosen item. playMediaAtIndex is the single entry point that picks the mode,
 * refreshes the titles and hands playback to one side while stopping the other. A repeating
 * main-thread task polls whichever player is active every 400 ms to move the seek bar, time labels
 * and play/pause glyph. The fields currentIndex, isAudioOnlyMode, isLooping and currentSpeed are
 * shared by every handler and copied into the service before it is started.
 */
package com.example.tiktokdownloader;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaPlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    private FrameLayout videoContainer;
    private LinearLayout audioModeContainer;
    private LinearLayout playerTopBar;
    private LinearLayout playerBottomControls;

    private TextView tvPlayerTitle, tvPlayerCounter, tvAudioCenterTitle, tvAudioSubInfo;
    private TextView tvTrackIndexBadge, btnToggleAudioMode, btnPlayPause;
    private TextView tvCurrentTime, tvTotalTime;
    private SeekBar playerSeekBar;
    private TextView btnLoopToggle, btnSpeedToggle;

    /**
     * Set from the VideoView's prepared callback and null until the first video prepares;
     * applyPlaybackSpeed changes the speed on this player in video mode.
     */
    private MediaPlayer activeVideoPlayer;

    private final List<File> playlistFiles = new ArrayList<>();
    /**
     * Position in playlistFiles of the item shown; playMediaAtIndex wraps it into range, and in
     * audio mode the poller may overwrite it with the service's index.
     */
    private int currentIndex = 0;
    /**
     * True when sound goes through the service instead of the VideoView; playMediaAtIndex forces
     * it on for audio file extensions.
     */
    private boolean isAudioOnlyMode = false;
    private boolean isLooping = false;
    private boolean controlsVisible = true;
    /**
     * Cycles 1.0, 1.25, 1.5, 2.0 and back; the exact float comparisons in the speed button hold
     * because only these literals are ever assigned.
     */
    private float currentSpeed = 1.0f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // In audio mode the playback state lives in the service's static player, so it is read
            // from there; any exception from that player is swallowed so the loop keeps running.
            if (isAudioOnlyMode) {
                MediaPlayer bgPlayer = LocalMediaService.player;
                if (bgPlayer != null) {
                    try {
                        int pos = bgPlayer.getCurrentPosition();
                        int dur = bgPlayer.getDuration();
                        // A zero or negative duration, as before the media is ready, leaves the
                        // bar and labels as they were instead of setting a max of 0.
                        if (dur > 0) {
                            playerSeekBar.setMax(dur);
                            playerSeekBar.setProgress(pos);
                            tvCurrentTime.setText(formatTime(pos));
                            tvTotalTime.setText(formatTime(dur));
                        }
                        btnPlayPause.setText(bgPlayer.isPlaying() ? "⏸" : "▶");
                        
                        // When the service has moved to another index, the local index follows it
                        // so the titles match; an empty service playlist skips this.
                        if (!LocalMediaService.playlist.isEmpty() && LocalMediaService.currentIndex != currentIndex) {
                            currentIndex = LocalMediaService.currentIndex;
                            syncAudioTitlesFromPlaylist();
                        }
                    } catch (Exception ignored) {}
                }
            } else if (videoView != null && videoView.isPlaying()) {
                int pos = videoView.getCurrentPosition();
                int dur = videoView.getDuration();
                if (dur > 0) {
                    playerSeekBar.setMax(dur);
                    playerSeekBar.setProgress(pos);
                    tvCurrentTime.setText(formatTime(pos));
                    tvTotalTime.setText(formatTime(dur));
                }
            }
            // Reposts itself every time, making a 400 ms loop that only onDestroy removes.
            handler.postDelayed(this, 400);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        videoView = findViewById(R.id.videoView);
        videoContainer = findViewById(R.id.videoContainer);
        audioModeContainer = findViewById(R.id.audioModeContainer);
        playerTopBar = findViewById(R.id.playerTopBar);
        playerBottomControls = findViewById(R.id.playerBottomControls);

        tvPlayerTitle = findViewById(R.id.tvPlayerTitle);
        tvPlayerCounter = findViewById(R.id.tvPlayerCounter);
        tvAudioCenterTitle = findViewById(R.id.tvAudioCenterTitle);
        tvAudioSubInfo = findViewById(R.id.tvAudioSubInfo);
        tvTrackIndexBadge = findViewById(R.id.tvTrackIndexBadge);
        btnToggleAudioMode = findViewById(R.id.btnToggleAudioMode);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        playerSeekBar = findViewById(R.id.playerSeekBar);
        btnLoopToggle = findViewById(R.id.btnLoopToggle);
        btnSpeedToggle = findViewById(R.id.btnSpeedToggle);

        // file_path is required; start_as_audio defaults to false, so the activity opens in video
        // mode unless told otherwise.
        String initialPath = getIntent().getStringExtra("file_path");
        isAudioOnlyMode = getIntent().getBooleanExtra("start_as_audio", false);

        // Without a path there is nothing to play, so the activity closes before any listeners or
        // the poller are set up.
        if (initialPath == null || initialPath.isEmpty()) {
            finish();
            return;
        }

        // The playlist must exist first: playMediaAtIndex returns at once on an empty list and
        // reads the currentIndex set here.
        buildCrazyTubePlaylist(initialPath);
        setupControls();
        playMediaAtIndex(currentIndex, 0);

        handler.post(progressUpdater);
    }

    /**
     * Collects .mp4, .mkv, .mp3, .m4a and .wav files, matched case-insensitively, from three
     * folders under the public Downloads directory; a missing or unreadable folder lists as null
     * and is skipped. If the requested file is not among them it is inserted at index 0 so it
     * still plays; with three scanned files and a path elsewhere, the list becomes that path
     * followed by the three.
     */
    private void buildCrazyTubePlaylist(String initialPath) {
        playlistFiles.clear();
        File initialFile = new File(initialPath);

        // Scan the download folders for media files
        File[] folders = {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CrazyTube/Video"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CrazyTube/Audio"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MediaGrabber")
        };

        for (File dir : folders) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        String n = f.getName().toLowerCase(Locale.US);
                        if (n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".wav")) {
                            playlistFiles.add(f);
                        }
                    }
                }
            }
        }

        // The comparator puts b before a, so larger lastModified values, the newer files, come
        // first.
        Collections.sort(playlistFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        currentIndex = -1;
        for (int i = 0; i < playlistFiles.size(); i++) {
            // Matching is by absolute path string only.
            if (playlistFiles.get(i).getAbsolutePath().equals(initialFile.getAbsolutePath())) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex == -1) {
            playlistFiles.add(0, initialFile);
            currentIndex = 0;
        }
    }

    /**
     * Refreshes the top title, the centre title, the counter and the badge from currentIndex, and
     * does nothing for an out-of-range index. Positions are 1-based: index 2 of 5 gives "3 / 5"
     * and "TRACK 3 OF 5".
     */
    private void syncAudioTitlesFromPlaylist() {
        if (playlistFiles.isEmpty() || currentIndex < 0 || currentIndex >= playlistFiles.size()) return;
        File file = playlistFiles.get(currentIndex);
        String name = file.getName();
        
        tvPlayerTitle.setText(name);
        tvAudioCenterTitle.setText(name);
        tvPlayerCounter.setText((currentIndex + 1) + " / " + playlistFiles.size() + " • Background Audio Active");
        tvTrackIndexBadge.setText("TRACK " + (currentIndex + 1) + " OF " + playlistFiles.size());
    }

    /**
     * Wraps out-of-range indexes, so previous from 0 goes to the last item and next from the last
     * goes to 0; startPosMs is the offset to resume from, non-zero only when the mode toggle
     * passes one.
     */
    private void playMediaAtIndex(int index, int startPosMs) {
        if (playlistFiles.isEmpty()) return;

        if (index < 0) index = playlistFiles.size() - 1;
        if (index >= playlistFiles.size()) index = 0;
        currentIndex = index;

        File file = playlistFiles.get(currentIndex);
        String name = file.getName();
        String lower = name.toLowerCase(Locale.US);

        // Audio-only files force audio mode and hide the toggle, since there is no picture to
        // switch to; video files keep the current mode.
        boolean isPureAudio = lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a");
        if (isPureAudio) {
            isAudioOnlyMode = true;
            btnToggleAudioMode.setVisibility(View.GONE);
            tvAudioSubInfo.setText("Background Audio Active • Plays Even When App Closed");
        } else {
            btnToggleAudioMode.setVisibility(View.VISIBLE);
            tvAudioSubInfo.setText("Video Playing as Background Audio");
        }

        // Titles and container visibility are set before playback starts so both branches share
        // one UI refresh.
        syncAudioTitlesFromPlaylist();
        applyAudioVideoModeUI();

        // The VideoView is stopped so the two players do not sound at once, then the loop and
        // speed settings, the playlist and currentIndex are copied into the service's static fields
        // before the path and seek_pos are sent with ACTION_PLAY_INDEX.
        if (isAudioOnlyMode) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            
            // Configure and launch LocalMediaService
            LocalMediaService.isLooping = isLooping;
            LocalMediaService.playbackSpeed = currentSpeed;
            LocalMediaService.playlist = new ArrayList<>(playlistFiles);
            LocalMediaService.currentIndex = currentIndex;
            
            Intent svcIntent = new Intent(this, LocalMediaService.class);
            svcIntent.setAction("com.example.tiktokdownloader.ACTION_PLAY_INDEX");
            svcIntent.putExtra("file_path", file.getAbsolutePath());
            svcIntent.putExtra("seek_pos", startPosMs);
            
            // From Android O a service started this way must go through startForegroundService;
            // older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svcIntent);
            } else {
                startService(svcIntent);
            }
            btnPlayPause.setText("⏸");
        } else {
            // Stop the background service while the video player takes over
            stopService(new Intent(this, LocalMediaService.class));

            // Replaces the counter text set by syncAudioTitlesFromPlaylist with the video-mode
            // label.
            tvPlayerCounter.setText((currentIndex + 1) + " / " + playlistFiles.size() + " • CrazyTube Player");
            // Stopping first releases the previous media before the new URI is set.
            videoView.stopPlayback();
            videoView.setVideoURI(Uri.fromFile(file));
            
            // Playback starts only once the media is prepared, since the seek and speed change
            // need the prepared MediaPlayer, which is kept in activeVideoPlayer.
            videoView.setOnPreparedListener(mp -> {
                activeVideoPlayer = mp;
                applyPlaybackSpeed();
                if (startPosMs > 0) mp.seekTo(startPosMs);
                mp.start();
                btnPlayPause.setText("⏸");
                playerSeekBar.setMax(mp.getDuration());
                tvTotalTime.setText(formatTime(mp.getDuration()));
            });

            // Looping replays the same index from 0; otherwise a list of more than one item
            // advances, wrapping to the first after the last, and a single item just shows the
            // play glyph.
            videoView.setOnCompletionListener(mp -> {
                if (isLooping) {
                    playMediaAtIndex(currentIndex, 0);
                } else if (playlistFiles.size() > 1) {
                    playMediaAtIndex(currentIndex + 1, 0); // Auto-next routing
                } else {
                    btnPlayPause.setText("▶");
                }
            });
        }
    }

    /**
     * Audio mode shows the audio panel and forces the bars visible, because tapping the video
     * area, the only way to bring them back, works only in video mode; the toggle label names the
     * mode a tap switches to.
     */
    private void applyAudioVideoModeUI() {
        if (isAudioOnlyMode) {
            audioModeContainer.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            btnToggleAudioMode.setText("🎬 Video");
            setControlsVisible(true);
        } else {
            audioModeContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            btnToggleAudioMode.setText("🎧 Audio");
        }
    }

    private void setupControls() {
        findViewById(R.id.btnPlayerBack).setOnClickListener(v -> finish());

        videoContainer.setOnClickListener(v -> {
            if (!isAudioOnlyMode) {
                setControlsVisible(!controlsVisible);
            }
        });

        // Switch between Video & Audio mode, keeping the current position
        btnToggleAudioMode.setOnClickListener(v -> {
            // Takes the offset from whichever player is active so the other side resumes there,
            // playing or paused.
            int currentPos = 0;
            if (!isAudioOnlyMode) {
                currentPos = videoView.getCurrentPosition();
            } else if (LocalMediaService.player != null) {
                try { currentPos = LocalMediaService.player.getCurrentPosition(); } catch (Exception ignored) {}
            }
            // Flipped before the call so playMediaAtIndex takes the other branch.
            isAudioOnlyMode = !isAudioOnlyMode;
            playMediaAtIndex(currentIndex, currentPos);
            Toast.makeText(this, isAudioOnlyMode ? "🎧 Background Audio Mode On" : "🎬 Video Mode On", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btnOpenPlaylist).setOnClickListener(v -> showPlaylistDialog());

        // In audio mode the activity keeps no play state of its own; it sends ACTION_TOGGLE_PLAY
        // and the poller updates the glyph from the service's player.
        btnPlayPause.setOnClickListener(v -> {
            if (isAudioOnlyMode) {
                Intent svcIntent = new Intent(this, LocalMediaService.class);
                svcIntent.setAction("com.example.tiktokdownloader.ACTION_TOGGLE_PLAY");
                startService(svcIntent);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    btnPlayPause.setText("▶");
                } else {
                    videoView.start();
                    btnPlayPause.setText("⏸");
                }
            }
        });

        findViewById(R.id.btnPrevMedia).setOnClickListener(v -> playMediaAtIndex(currentIndex - 1, 0));
        findViewById(R.id.btnNextMedia).setOnClickListener(v -> playMediaAtIndex(currentIndex + 1, 0));

        // Jumps back 10 000 ms, clamped at 0, so at 7 s the target is 0; with no service player it
        // falls back to the VideoView.
        findViewById(R.id.btnRewind10).setOnClickListener(v -> {
            if (isAudioOnlyMode && LocalMediaService.player != null) {
                int target = Math.max(0, LocalMediaService.player.getCurrentPosition() - 10000);
                LocalMediaService.player.seekTo(target);
            } else {
                int target = Math.max(0, videoView.getCurrentPosition() - 10000);
                videoView.seekTo(target);
            }
        });

        findViewById(R.id.btnForward10).setOnClickListener(v -> {
            if (isAudioOnlyMode && LocalMediaService.player != null) {
                // Clamped at the duration, so at 55 s of a 60 s track the target is 60 000 rather
                // than 65 000.
                int target = Math.min(LocalMediaService.player.getDuration(), LocalMediaService.player.getCurrentPosition() + 10000);
                LocalMediaService.player.seekTo(target);
            } else {
                int target = Math.min(videoView.getDuration(), videoView.getCurrentPosition() + 10000);
                videoView.seekTo(target);
            }
        });

        // The flag is copied into the service too so audio playback follows it; the alpha dims the
        // button while looping is off.
        btnLoopToggle.setOnClickListener(v -> {
            isLooping = !isLooping;
            LocalMediaService.isLooping = isLooping;
            btnLoopToggle.setAlpha(isLooping ? 1.0f : 0.45f);
            Toast.makeText(this, isLooping ? "🔁 Repeat Current Track: ON" : "Auto-Next Playlist: ON", Toast.LENGTH_SHORT).show();
        });

        btnSpeedToggle.setOnClickListener(v -> {
            // Any value other than 1.0, 1.25 or 1.5 resets to 1.0, so 2.0x wraps round.
            if (currentSpeed == 1.0f) currentSpeed = 1.25f;
            else if (currentSpeed == 1.25f) currentSpeed = 1.5f;
            else if (currentSpeed == 1.5f) currentSpeed = 2.0f;
            else currentSpeed = 1.0f;
            
            LocalMediaService.playbackSpeed = currentSpeed;
            // Float concatenation gives labels such as "1.25x" and "1.0x".
            btnSpeedToggle.setText(currentSpeed + "x");
            applyPlaybackSpeed();
        });

        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the poller's setProgress calls arrive with fromUser false
                // and so never feed back into a seek.
                if (fromUser) {
                    if (isAudioOnlyMode && LocalMediaService.player != null) {
                        LocalMediaService.player.seekTo(progress);
                    } else {
                        videoView.seekTo(progress);
                    }
                    tvCurrentTime.setText(formatTime(progress));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Audio mode calls LocalMediaService.applySpeed after playbackSpeed has been updated; video
     * mode needs API 23 for PlaybackParams and a prepared player. Any exception is ignored.
     */
    private void applyPlaybackSpeed() {
        try {
            if (isAudioOnlyMode) {
                LocalMediaService.applySpeed();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activeVideoPlayer != null) {
                activeVideoPlayer.setPlaybackParams(activeVideoPlayer.getPlaybackParams().setSpeed(currentSpeed));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows or hides both bars together and records the state so the next tap on the video flips
     * it correctly.
     */
    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        int vis = visible ? View.VISIBLE : View.GONE;
        playerTopBar.setVisibility(vis);
        playerBottomControls.setVisibility(vis);
    }

    /**
     * Lists each file with its 1-based number, marking the current one with a play glyph instead;
     * picking an item plays it from the start.
     */
    private void showPlaylistDialog() {
        if (playlistFiles.isEmpty()) return;
        
        String[] titles = new String[playlistFiles.size()];
        for (int i = 0; i < playlistFiles.size(); i++) {
            String prefix = (i == currentIndex) ? "▶ " : (i + 1) + ". ";
            titles[i] = prefix + playlistFiles.get(i).getName();
        }

        new AlertDialog.Builder(this)
                .setTitle("🎵 CrazyTube Playlist (" + playlistFiles.size() + ")")
                .setItems(titles, (dialog, which) -> playMediaAtIndex(which, 0))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Whole seconds, truncated, as mm:ss: 125 400 ms gives 125 s and "02:05". Minutes are not
     * capped at 59, so 3 723 000 ms shows "62:03", and negative input shows "00:00".
     */
    private String formatTime(int ms) {
        int totalSec = Math.max(0, ms / 1000);
        int min = totalSec / 60;
        int sec = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poller; the VideoView is stopped only in video mode, so audio handed to the
        // service is not stopped here when the activity closes.
        handler.removeCallbacks(progressUpdater);
        if (!isAudioOnlyMode && videoView != null) {
            videoView.stopPlayback();
        }
    }
}
