/*
 * Exercises YouTubeActivity and its BackgroundWebView through Robolectric's ShadowWebView, which
 * records URLs and evaluated JavaScript but runs no page. Tests therefore invoke the captured
 * WebViewClient and WebChromeClient callbacks by hand to mimic page events, and read
 * getLastEvaluatedJavascript to see what the activity injected. Timed work is advanced by idling
 * the paused main looper for a given duration. The cases cover browsing and back navigation, the
 * repeated ad-skip script, the action dock on watch pages, background mode with its notification
 * service, forwarding a video link to ShareReceiverActivity, and the sign-in redirect driven by a
 * saved email and the cookie store.
 */
package com.example.tiktokdownloader;

import static com.example.tiktokdownloader.MediaPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    /**
     * A /watch URL is what these tests treat as a video page; feed, results and home URLs are not.
     */
    private static final String WATCH = "https://m.youtube.com/watch?v=abc123";

    private YouTubeActivity activity;
    private BackgroundWebView web;
    private ShadowWebView page;

    /**
     * Each call builds a new activity and replaces all three fields, which lets one test restart
     * the screen while keeping preferences and cookies.
     */
    private void start() {
        activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        web = activity.findViewById(R.id.ytWebView);
        page = shadowOf(web);
    }

    /**
     * ShadowWebView fires no callbacks itself, so after loading, the page is reported as finished
     * by hand to run the activity's onPageFinished logic.
     */
    private void open(String url) {
        web.loadUrl(url);
        page.getWebViewClient().onPageFinished(web, url);
    }

    /**
     * idleFor moves the paused looper's clock forward and runs every delayed task that falls due
     * in that window; idle(0) runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void browsesMobileYouTube() {
        start();
        assertEquals("https://m.youtube.com", web.getUrl());
        ProgressBar progress = activity.findViewById(R.id.ytWebProgress);
        // A value below 100 must show the bar with that progress, and 100 must hide it.
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        page.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // The trailing " - YouTube" is expected to be stripped, so "Lofi Mix - YouTube" shows as
        // "Lofi Mix".
        page.getWebChromeClient().onReceivedTitle(web, "Lofi Mix - YouTube");
        assertEquals("Lofi Mix", text(activity, R.id.tvYtBarTitle));

        open(WATCH);
        activity.findViewById(R.id.btnYtHome).performClick();
        assertEquals("https://m.youtube.com", web.getUrl());
        // While the page can go back, the back button must call goBack once and keep the activity
        // open; once it cannot, a hardware back press finishes it.
        page.setCanGoBack(true);
        activity.findViewById(R.id.btnYtBack).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        // Both the down and up events are dispatched, as a real key press would produce them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAdSkipScriptGoesInOnEveryPageAndEvery800MsWithTheModesFlag() {
        start();
        open("https://m.youtube.com/feed/trending");
        // Every injected script starts by setting window._mgBgActive, which is false before
        // background mode has been switched on.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window._mgBgActive = false; (function() {"));
        assertTrue(page.getLastEvaluatedJavascript().contains(".ytp-ad-skip-button"));
        activity.findViewById(R.id.btnPlayBgAudio).performClick();
        // Evaluating "marker" overwrites whatever the toggle click injected, so the next check can
        // only pass if the 800 ms timer injected the script again, now carrying true.
        web.evaluateJavascript("marker", null);
        idle(800);
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window._mgBgActive = true; (function() {"));
    }

    @Test
    public void aVideoPageShowsTheDockWhichStaysMinimised() {
        start();
        assertEquals(View.GONE, visibility(R.id.ytActionDock));
        open(WATCH);
        assertEquals(View.VISIBLE, visibility(R.id.ytActionDock));
        // Minimising hides the dock only after the 800 ms wait, and the mini button brings it
        // back; a non-watch page then hides both.
        activity.findViewById(R.id.btnMinimizeDock).performClick();
        idle(800);
        assertEquals(View.GONE, visibility(R.id.ytActionDock));
        assertEquals(View.VISIBLE, visibility(R.id.btnShowDockMini));
        activity.findViewById(R.id.btnShowDockMini).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.ytActionDock));
        assertEquals(View.GONE, visibility(R.id.btnShowDockMini));
        open("https://m.youtube.com/results?search_query=lofi");
        assertEquals(View.GONE, visibility(R.id.ytActionDock));
        assertEquals(View.GONE, visibility(R.id.btnShowDockMini));
    }

    @Test
    public void backgroundModeShowsANotificationWhoseActionsReachThePage() throws Exception {
        start();
        open(WATCH);
        page.getWebChromeClient().onReceivedTitle(web, "Song A - YouTube");
        activity.findViewById(R.id.btnPlayBgAudio).performClick();
        assertEquals("🎧 Bg Mode: ON", text(activity, R.id.btnPlayBgAudio));
        assertTrue(BackgroundWebView.keepPlayingInBackground);
        // The toggle must start BgYouTubeAudioService with the stripped page title in "yt_title"
        // and set the static keepPlayingInBackground flag.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Song A", started.getStringExtra("yt_title"));

        // Robolectric only records started services, so the test builds the service with the
        // captured intent and delivers onStartCommand itself, raising the start id on each
        // delivery.
        ServiceController<BgYouTubeAudioService> service = Robolectric.buildService(BgYouTubeAudioService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Song A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        // The order of actions fixes the indexes used below: 2 is Next and 3 is Stop.
        assertEquals("[Prev, Play/Pause, Next, Stop]", java.util.Arrays.toString(titles));

        // Sending the action's PendingIntent only records a service start, so that intent is fed
        // to the same service, and idle(0) runs what it posts to the main thread, which must reach
        // the page as a click on the next button.
        n.actions[2].actionIntent.send();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        idle(0);
        assertTrue(page.getLastEvaluatedJavascript().contains("nextBtn.click()"));

        // Stop must switch background mode off in the activity, clear the static flag, cancel the
        // notification and stop the service.
        n.actions[3].actionIntent.send();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        idle(0);
        assertEquals("🎧 Bg Mode: OFF", text(activity, R.id.btnPlayBgAudio));
        assertFalse(BackgroundWebView.keepPlayingInBackground);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Exiting must finish the activity and also send the YT_BG_STOP action to the service.
        activity.findViewById(R.id.btnYtExit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("com.example.tiktokdownloader.YT_BG_STOP",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void theDownloadButtonHandsTheVideosLinkToTheShareReceiver() {
        start();
        activity.findViewById(R.id.btnDirectYtDownload).performClick();
        // With no video open, the button must only show this toast and start nothing.
        assertEquals("প্রথমে একটি ভিডিও ওপেন করুন!", ShadowToast.getTextOfLatestToast());
        open(WATCH);
        activity.findViewById(R.id.btnDirectYtDownload).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareReceiverActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(WATCH, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSavedEmailFillsGoogleSignInOrOpensItOnceWithoutASession() {
        // The email is committed before start() so that it is already stored when the activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("MediaGrabberAuth", Context.MODE_PRIVATE)
                .edit().putString("user_email", "me@example.com").commit();
        start();
        open("https://m.youtube.com");
        assertTrue(web.getUrl().startsWith("https://accounts.google.com/ServiceLogin?service=youtube"));
        // The @ in the saved email must be percent-encoded as %40 in the Email query parameter.
        assertTrue(web.getUrl().endsWith("&Email=me%40example.com"));
        // Finishing the sign-in page must inject a script that fills the email field with the
        // saved address.
        page.getWebViewClient().onPageFinished(web, web.getUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains("emailInput.value = 'me@example.com';"));
        // Within the same activity the redirect is not repeated, so a second visit stays on
        // YouTube.
        open("https://m.youtube.com");
        assertEquals("https://m.youtube.com", web.getUrl());

        // With a SAPISID cookie set for youtube.com, a fresh activity must skip the redirect even
        // though the email is still saved.
        CookieManager.getInstance().setCookie("https://www.youtube.com", "SAPISID=xyz");
        start();
        open("https://m.youtube.com");
        assertEquals("https://m.youtube.com", web.getUrl());
    }
}
