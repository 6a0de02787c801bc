/*
 * Lets the user pick a gallery image, previews it, and writes a saturation-boosted JPEG copy into
 * the public Downloads folder. The layout is built in code: the pick button opens the gallery with
 * request code PICK_IMAGE, onActivityResult decodes the chosen image into currentBitmap, and the
 * enhance button reads that bitmap, so a pick must succeed before saving works.
 */
package com.example.tiktokdownloader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoEnhancerActivity extends AppCompatActivity {
    /**
     * Request code checked in onActivityResult to recognise the gallery result.
     */
    private static final int PICK_IMAGE = 202;
    private ImageView ivPreview;
    /**
     * Full-size decoded image shared by the preview and the save step; null until a pick succeeds.
     */
    private Bitmap currentBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        root.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(this);
        title.setText("✨ AI Photo HD Enhancer");
        title.setTextSize(20);
        title.setPadding(0, 0, 0, 24);
        root.addView(title);

        ivPreview = new ImageView(this);
        // The height is fixed at 650 pixels.
        ivPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 650));
        ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(ivPreview);

        TextView btnPick = new TextView(this);
        btnPick.setText("1. Select Photo from Gallery");
        btnPick.setPadding(24, 24, 24, 24);
        btnPick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, PICK_IMAGE);
        });
        root.addView(btnPick);

        TextView btnEnhance = new TextView(this);
        btnEnhance.setText("2. Enhance HD & Save to Downloads");
        btnEnhance.setPadding(24, 24, 24, 24);
        btnEnhance.setOnClickListener(v -> enhanceAndSave());
        root.addView(btnEnhance);

        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the previous bitmap in place; a decode failure only shows a
        // toast.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                ivPreview.setImageBitmap(currentBitmap);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void enhanceAndSave() {
        if (currentBitmap == null) {
            Toast.makeText(this, "Select a photo first", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Local enhancement: redraw the photo with boosted saturation
            Bitmap outBmp = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing the source through the filter onto a new ARGB_8888 bitmap of the same size
            // leaves currentBitmap unchanged, so repeated saves each start from the original.
            Canvas canvas = new Canvas(outBmp);
            Paint paint = new Paint();
            
            ColorMatrix cm = new ColorMatrix();
            // A saturation of 1 leaves colours as they are and 0 makes them grey; 1.22 pushes them
            // 22 percent further from grey.
            cm.setSaturation(1.22f); // Boost vibrant colors
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(currentBitmap, 0, 0, paint);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp in the name keeps successive saves from overwriting each
            // other.
            File f = new File(dir, "Photo_HD_" + System.currentTimeMillis() + ".jpg");
            
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // Quality 95 on the 0 to 100 JPEG scale.
                outBmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            }
            
            // Registers the new file with the media scanner so other apps can find it; no MIME
            // type or completion callback is given.
            MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, null);
            Toast.makeText(this, "✓ Saved HD Photo: " + f.getName(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
