/*
 * Drives the photo enhancer screen through Robolectric. Clicking save before any photo is picked
 * must only show a toast and write nothing. After a picked image loads into the preview, the same
 * click must write exactly one file to the public Downloads folder, and that file must begin with
 * the JPEG start-of-image marker.
 */
package com.example.tiktokdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoEnhancerActivityTest {

    @Test
    public void savesTheEnhancedPickedPhotoAsAJpegInDownloads() throws Exception {
        PhotoEnhancerActivity a = Robolectric.buildActivity(PhotoEnhancerActivity.class).setup().get();
        // Views are found by position under the content root: child 1 is the preview ImageView,
        // child 2 opens the picker and child 3 saves, so reordering the layout breaks every lookup
        // in this test.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        root.getChildAt(3).performClick();
        assertEquals("Select a photo first", ShadowToast.getTextOfLatestToast());
        // Downloads may not exist before anything is saved, so a missing folder counts as zero
        // files rather than failing on a null list.
        assertEquals(0, downloads.exists() ? downloads.list().length : 0);

        root.getChildAt(2).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The shadow hands the pick result straight back as if the gallery had returned this
        // content URI, which must put a drawable into the preview.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertNotNull(((ImageView) root.getChildAt(1)).getDrawable());

        root.getChildAt(3).performClick();
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertEquals("✓ Saved HD Photo: " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        // Only the first two bytes are compared, because 0xFF 0xD8 opens every JPEG stream
        // whatever its size.
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
    }
}
