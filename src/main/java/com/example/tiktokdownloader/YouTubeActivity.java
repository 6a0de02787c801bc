package com.example.tiktokdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class YouTubeActivity extends AppCompatActivity {

    private BackgroundWebView ytWebView;
    private ProgressBar ytWebProgress;

    private LinearLayout ytActionDock;
    private TextView btnPlayBgAudio;
    private TextView btnDirectYtDownload;
    private TextView tvYtBarTitle;
    private TextView btnShowDockMini;

    private String currentVideoUrl = "";
    private String currentPageTitle = "YouTube";
    private String loggedInUserEmail = "";

    private boolean isBgModeEnabled = false;
    // ⚡ ইউজার ডক মিনিমাইজ করেছে কি না মনে রাখে, যাতে ভিডিও ডিটেকশনের সময় ডক নিজে নিজে বড় না হয়
    private boolean userMinimizedDock = false;

    // অটো লগইন পেজ যেন বারবার লোড না হয় এর জন্য ফ্ল্যাগ
    private boolean hasPromptedLogin = false;

    private final BroadcastReceiver notifControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ytWebView == null || intent == null) return;
            String cmd = intent.getStringExtra("cmd");
            if (cmd == null) return;

            switch (cmd) {
                case "NEXT":
                    ytWebView.evaluateJavascript("(function(){" +
                            "  window._mgManualPause = false;" +
                            "  var nextBtn = document.querySelector('.ytp-next-button, a[aria-label*=\"Next\"], ytm-compact-video-renderer a, ytm-video-with-context-renderer a');" +
                            "  if (nextBtn) { nextBtn.click(); }" +
                            "})();", null);
                    break;
                case "PREV":
                    ytWebView.evaluateJavascript("(function(){" +
                            "  window._mgManualPause = false;" +
                            "  var v = document.querySelector('video');" +
                            "  if (v && v.currentTime > 5) { v.currentTime = 0; v.play(); }" +
                            "  else { var prevBtn = document.querySelector('.ytp-prev-button, a[aria-label*=\"Previous\"]'); if (prevBtn) prevBtn.click(); else window.history.back(); }" +
                            "})();", null);
                    break;
                case "PLAY_PAUSE":
                    ytWebView.evaluateJavascript("(function(){" +
                            "  var v = document.querySelector('video');" +
                            "  if (v) {" +
                            "    if (v.paused) { window._mgManualPause = false; v.play(); }" +
                            "    else { window._mgManualPause = true; v.pause(); }" +
                            "  }" +
                            "})();", null);
                    break;
                case "STOP":
                    isBgModeEnabled = false;
                    BackgroundWebView.keepPlayingInBackground = false;
                    btnPlayBgAudio.setText("🎧 Bg Mode: OFF");
                    btnPlayBgAudio.setBackgroundResource(R.drawable.bg_grab_pill_soft);
                    btnPlayBgAudio.setTextColor(Color.parseColor("#4F46E5"));
                    ytWebView.evaluateJavascript("window._mgBgActive = false; var v=document.querySelector('video'); if(v) v.pause();", null);
                    break;
            }
        }
    };

    private static final String YT_PRIME_AND_ADBLOCK_JS =
            "(function() {" +
                    "  try {" +
                    "    /* ১. অটো YouTube Ad Skip ও Fast-Forward */" +
                    "    var skipSelectors = [" +
                    "      '.ytp-ad-skip-button', '.ytp-ad-skip-button-modern', '.ytp-skip-ad-button'," +
                    "      'button[class*=\"skip\"]', '.videoAdUiSkipButton', '[id^=\"skip-button\"]'" +
                    "    ];" +
                    "    for (var s = 0; s < skipSelectors.length; s++) {" +
                    "      var btn = document.querySelector(skipSelectors[s]);" +
                    "      if (btn) { btn.click(); }" +
                    "    }" +
                    "    var adOverlayClose = document.querySelector('.ytp-ad-overlay-close-button');" +
                    "    if (adOverlayClose) { adOverlayClose.click(); }" +
                    "    function adShowing() {" +
                    "      var player = document.querySelector('#movie_player, .html5-video-player');" +
                    "      return player && (player.classList.contains('ad-showing') || player.classList.contains('ad-interrupting'));" +
                    "    }" +
                    "    var isAd = adShowing();" +
                    "    var videos = document.querySelectorAll('video');" +
                    "    if (videos.length > 1) {" +
                    "      for (var i = 1; i < videos.length; i++) { videos[i].pause(); videos[i].muted = true; }" +
                    "    }" +
                    "    var v = document.querySelector('video.html5-main-video') || videos[0];" +
                    "    if (v) {" +
                    "      if (isAd) {" +
                    "        v.muted = true; v.dataset.mgAdMuted = '1';" +
                    "        if (!isNaN(v.duration) && v.duration > 0) { v.currentTime = v.duration; }" +
                    "        v.playbackRate = 16.0;" +
                    "      } else {" +
                    "        if (v.playbackRate > 2.0) { v.playbackRate = 1.0; }" +
                    "        if (v.dataset.mgAdMuted) { v.muted = false; delete v.dataset.mgAdMuted; }" +
                    "      }" +
                    "      /* ২. ব্যাকগ্রাউন্ড প্লেব্যাক ও অটো-নেক্সট */" +
                    "      if (window._mgBgActive) {" +
                    "        Object.defineProperty(document, 'hidden', { get: function() { return false; }, configurable: true });" +
                    "        Object.defineProperty(document, 'visibilityState', { get: function() { return 'visible'; }, configurable: true });" +
                    "        if (v.paused && !v.ended && v.currentTime > 0 && !window._mgManualPause) { v.play(); }" +
                    "      }" +
                    "      if (!v.dataset.mgHooked) {" +
                    "        v.dataset.mgHooked = '1';" +
                    "        v.addEventListener('ended', function() {" +
                    "          if (!adShowing()) {" +
                    "            var nextBtn = document.querySelector('.ytp-next-button, a[aria-label*=\"Next\"], ytm-compact-video-renderer a, ytm-video-with-context-renderer a');" +
                    "            if (nextBtn) { nextBtn.click(); }" +
                    "          }" +
                    "        });" +
                    "      }" +
                    "    }" +
                    "  } catch(e) {}" +
                    "})();";

    private final Handler urlWatcher = new Handler(Looper.getMainLooper());
    private final Runnable checkUrlTask = new Runnable() {
        @Override
        public void run() {
            detectCurrentVideoPage();
            // ⚡ প্রতি ৮০০ মিলিসেকেন্ডে পেজ চেক করে অ্যাড-স্কিপ ও ব্যাকগ্রাউন্ড স্ক্রিপ্ট আবার ইনজেক্ট করা হয়
            if (ytWebView != null) {
                String bgFlag = isBgModeEnabled ? "window._mgBgActive = true; " : "window._mgBgActive = false; ";
                ytWebView.evaluateJavascript(bgFlag + YT_PRIME_AND_ADBLOCK_JS, null);
            }
            urlWatcher.postDelayed(this, 800);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        stopService(new Intent(this, LocalMediaService.class));

        IntentFilter filter = new IntentFilter("com.example.tiktokdownloader.YT_REMOTE_CONTROL");
        registerReceiver(notifControlReceiver, filter);

        // ⚡ SharedPreferences থেকে বর্তমান ইউজারের ইমেইল আইডি লোড করা হচ্ছে
        android.content.SharedPreferences prefs = getSharedPreferences("MediaGrabberAuth", MODE_PRIVATE);
        loggedInUserEmail = prefs.getString("user_email", "");

        ytWebView = findViewById(R.id.ytWebView);
        ytWebProgress = findViewById(R.id.ytWebProgress);
        ytActionDock = findViewById(R.id.ytActionDock);
        btnPlayBgAudio = findViewById(R.id.btnPlayBgAudio);
        btnDirectYtDownload = findViewById(R.id.btnDirectYtDownload);
        tvYtBarTitle = findViewById(R.id.tvYtBarTitle);
        btnShowDockMini = findViewById(R.id.btnShowDockMini);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(ytWebView, true);
        }

        findViewById(R.id.btnYtBack).setOnClickListener(v -> {
            if (ytWebView.canGoBack()) ytWebView.goBack();
            else finish();
        });

        findViewById(R.id.btnYtExit).setOnClickListener(v -> {
            BackgroundWebView.keepPlayingInBackground = false;
            stopBgService();
            finish();
        });

        findViewById(R.id.btnYtHome).setOnClickListener(v ->
                ytWebView.loadUrl("https://m.youtube.com")
        );

        findViewById(R.id.btnMinimizeDock).setOnClickListener(v -> {
            userMinimizedDock = true; // ⚡ ইউজার হাইড করেছে, প্রম্পট চেক চালানোর সময় যেন এটি বড় না হয়ে যায়
            ytActionDock.setVisibility(View.GONE);
            btnShowDockMini.setVisibility(View.VISIBLE);
        });

        btnShowDockMini.setOnClickListener(v -> {
            userMinimizedDock = false; // ⚡ ইউজার বড় করেছে, এবার ডিটেকশন শো করলে বড় হবে
            btnShowDockMini.setVisibility(View.GONE);
            ytActionDock.setVisibility(View.VISIBLE);
        });

        WebSettings ws = ytWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setSupportZoom(false);
        ws.setUserAgentString("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");

        ytWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ytWebProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                ytWebProgress.setProgress(newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title != null && !title.isEmpty()) {
                    currentPageTitle = title.replace(" - YouTube", "").trim();
                    tvYtBarTitle.setText(currentPageTitle);
                    if (isBgModeEnabled) {
                        startBgService();
                    }
                }
            }
        });

        ytWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                detectCurrentVideoPage();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                detectCurrentVideoPage();
                CookieManager.getInstance().flush();

                String bgFlag = isBgModeEnabled ? "window._mgBgActive = true; " : "window._mgBgActive = false; ";
                ytWebView.evaluateJavascript(bgFlag + YT_PRIME_AND_ADBLOCK_JS, null);

                // ⚡ পেজ লোড শেষ হলে লগইন আছে কি না চেক করবে
                if (!loggedInUserEmail.isEmpty()) {
                    handleAutoGoogleLoginSync(url);
                }
            }
        });

        btnPlayBgAudio.setOnClickListener(v -> {
            isBgModeEnabled = !isBgModeEnabled;
            BackgroundWebView.keepPlayingInBackground = isBgModeEnabled;

            if (isBgModeEnabled) {
                stopService(new Intent(this, LocalMediaService.class));

                btnPlayBgAudio.setText("🎧 Bg Mode: ON");
                btnPlayBgAudio.setBackgroundResource(R.drawable.bg_grab_primary_btn);
                btnPlayBgAudio.setTextColor(Color.WHITE);

                ytWebView.evaluateJavascript("window._mgBgActive = true; window._mgManualPause = false; " + YT_PRIME_AND_ADBLOCK_JS, null);
                startBgService();

                Toast.makeText(this, "🎧 Background Mode চালু! এখন নোটিফিকেশন থেকেও গান বদলাতে পারবেন।", Toast.LENGTH_LONG).show();
            } else {
                btnPlayBgAudio.setText("🎧 Bg Mode: OFF");
                btnPlayBgAudio.setBackgroundResource(R.drawable.bg_grab_pill_soft);
                btnPlayBgAudio.setTextColor(Color.parseColor("#4F46E5"));

                ytWebView.evaluateJavascript("window._mgBgActive = false;", null);
                stopBgService();
                Toast.makeText(this, "Background Mode বন্ধ করা হয়েছে", Toast.LENGTH_SHORT).show();
            }
        });

        btnDirectYtDownload.setOnClickListener(v -> {
            if (currentVideoUrl.isEmpty()) {
                Toast.makeText(this, "প্রথমে একটি ভিডিও ওপেন করুন!", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent dlIntent = new Intent(this, ShareReceiverActivity.class);
            dlIntent.setAction(Intent.ACTION_SEND);
            dlIntent.setType("text/plain");
            dlIntent.putExtra(Intent.EXTRA_TEXT, currentVideoUrl);
            startActivity(dlIntent);
        });

        ytWebView.loadUrl("https://m.youtube.com");
        urlWatcher.post(checkUrlTask);
    }

    /**
     * ⚡ অটো গুগল / ইউটিউব লগইন সিঙ্ক্রোনাইজেশন ইঞ্জিন
     * Google-এ লগইন করার সময় পূর্বের সেভ করা ইমেইল আইডিটি অটো ইনপুট ফিল্ডে বসিয়ে দিবে
     */
    private void handleAutoGoogleLoginSync(String url) {
        if (url == null) return;

        // ১. যদি ইউজার সরাসরি গুগল অ্যাকাউন্ট লগইন পেজে আসে (accounts.google.com)
        if (url.contains("accounts.google.com")) {
            // ⚡ স্ক্রিপ্টের স্ট্রিং ভাঙা না যায় তাই ব্যাকস্ল্যাশ ও সিঙ্গেল কোটেশন চিহ্ন এস্ক্যাপ করা
            String safeEmail = loggedInUserEmail.replace("\\", "\\\\").replace("'", "\\'");

            // গুগলের ইমেইল টাইপিং ইনপুট বক্সের অটো-ফেলিং JS স্ক্রিপ্ট
            String autoFillJs = "(function() {" +
                "  var emailInput = document.querySelector('input[type=\"email\"]');" +
                "  if (emailInput && !emailInput.value) {" +
                "    emailInput.value = '" + safeEmail + "';" +
                "    emailInput.dispatchEvent(new Event('input', { bubbles: true }));" +
                "    setTimeout(function() {" +
                "      var nextBtn = document.querySelector('#identifierNext button, button[type=\"button\"]');" +
                "      if (nextBtn) nextBtn.click();" +
                "    }, 600);" +
                "  }" +
                "})();";
            ytWebView.evaluateJavascript(autoFillJs, null);
        }
        // ২. ইউটিউব পেজে থাকলে, চেক করবে ইউটিউবের অ্যাকাউন্ট সেশন কুকি বা লগ ইন অবস্থা আছে কি না
        else if (!hasPromptedLogin && url.contains("m.youtube.com")) {
            String cookies = CookieManager.getInstance().getCookie("https://www.youtube.com");
            boolean isAlreadySignedIn = cookies != null && (cookies.contains("SAPISID=") || cookies.contains("SSID="));

            if (!isAlreadySignedIn) {
                // ⚡ যদি ইউটিউবে না থাকে, তবে অটো অ্যাকাউন্ট লিঙ্ক করার জন্য অটো-লগইন ফ্লো ট্রিগার করুন
                hasPromptedLogin = true;
                // ই-মেইলটি কুয়েরি প্যারামিটার হিসেবে দিয়েও পাঠানো হচ্ছে যাতে গুগল অটোমেটেকালি প্রো-ফিল করে
                String loginUrl = "https://accounts.google.com/ServiceLogin?service=youtube&uilel=3&passive=true&continue=https%3A%2F%2Fm.youtube.com%2Fsignin%3Faction_handle_signin%3Dtrue&Email=" + Uri.encode(loggedInUserEmail);
                ytWebView.loadUrl(loginUrl);
            }
        }
    }

    private void startBgService() {
        Intent serviceIntent = new Intent(this, BgYouTubeAudioService.class);
        serviceIntent.setAction("com.example.tiktokdownloader.YT_BG_START");
        serviceIntent.putExtra("yt_title", currentPageTitle);
        serviceIntent.putExtra("is_playing", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void stopBgService() {
        Intent stopIntent = new Intent(this, BgYouTubeAudioService.class);
        stopIntent.setAction("com.example.tiktokdownloader.YT_BG_STOP");
        startService(stopIntent);
    }

    private void detectCurrentVideoPage() {
        String url = ytWebView.getUrl();
        if (url != null && (url.contains("watch?v=") || url.contains("/shorts/") || url.contains("youtu.be/"))) {
            currentVideoUrl = url;

            // ⚡ প্রম্পট ডিটেকশন দেখানোর সময় ইউজার আগে ডকটি মিনিমাইজ করে রাখলে সেটি নিজে নিজেই বড় হবে না
            if (userMinimizedDock) {
                ytActionDock.setVisibility(View.GONE);
                btnShowDockMini.setVisibility(View.VISIBLE);
            } else {
                ytActionDock.setVisibility(View.VISIBLE);
                btnShowDockMini.setVisibility(View.GONE);
            }
        } else {
            currentVideoUrl = "";
            ytActionDock.setVisibility(View.GONE);
            btnShowDockMini.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();

        if (isBgModeEnabled && ytWebView != null) {
            ytWebView.onResume();
            ytWebView.resumeTimers();

            ytWebView.postDelayed(() -> {
                if (ytWebView != null && isBgModeEnabled) {
                    ytWebView.evaluateJavascript("window._mgBgActive = true; " + YT_PRIME_AND_ADBLOCK_JS, null);
                }
            }, 300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBgModeEnabled && ytWebView != null) {
            ytWebView.onResume();
            ytWebView.resumeTimers();

            ytWebView.postDelayed(() -> {
                if (ytWebView != null && isBgModeEnabled) {
                    ytWebView.evaluateJavascript("window._mgBgActive = true; " + YT_PRIME_AND_ADBLOCK_JS, null);
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {
        if (ytWebView.canGoBack()) ytWebView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(notifControlReceiver);
        } catch (Exception ignored) {}

        BackgroundWebView.keepPlayingInBackground = false;
        urlWatcher.removeCallbacks(checkUrlTask);
        if (isBgModeEnabled) stopBgService();
        if (ytWebView != null) ytWebView.destroy();
        super.onDestroy();
    }
}
