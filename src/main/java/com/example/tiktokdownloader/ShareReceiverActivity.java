/*
 * Share target for text links, also reached from YouTubeActivity's download button. It takes the
 * first http or https link in the shared text, downloads it on a background thread into
 * Downloads/MediaGrabber, one of the folders MediaPlayerActivity lists, and opens the saved file
 * there. The single status line is built in code.
 */
package com.example.tiktokdownloader;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareReceiverActivity extends AppCompatActivity {

    // Apps wrap shared links in words, so the first link is taken out of the text.
    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        setContentView(status);

        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        Matcher m = LINK.matcher(text == null ? "" : text);
        if (!m.find()) {
            Toast.makeText(this, "No link found in the shared text", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String link = m.group();
        status.setText("⬇ Downloading " + link);
        new Thread(() -> download(link)).start();
    }

    /**
     * A timestamped name keeps downloads apart; on any failure the partial file is deleted.
     */
    private void download(String link) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MediaGrabber");
        File f = new File(dir, "Video_" + System.currentTimeMillis() + ".mp4");
        try {
            if (!dir.exists()) dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            runOnUiThread(() -> openSaved(f));
        } catch (Exception e) {
            f.delete();
            runOnUiThread(() -> {
                Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }

    private void openSaved(File f) {
        MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, null);
        Toast.makeText(this, "✓ Saved: " + f.getName(), Toast.LENGTH_LONG).show();
        Intent play = new Intent(this, MediaPlayerActivity.class);
        play.putExtra("file_path", f.getAbsolutePath());
        startActivity(play);
        finish();
    }
}
