/*
 * The YouTube page's WebView. While keepPlayingInBackground is set (YouTubeActivity's background
 * mode) a hidden window is not handed on to WebView, so the page is not paused and keeps playing;
 * otherwise it behaves as a plain WebView.
 */
package com.example.tiktokdownloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class BackgroundWebView extends WebView {

    public static boolean keepPlayingInBackground = false;

    public BackgroundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (keepPlayingInBackground && visibility != View.VISIBLE) return;
        super.onWindowVisibilityChanged(visibility);
    }
}
