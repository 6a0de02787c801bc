/*
 * The app's start on this machine: Android is the host and Robolectric stands in for it. Not a
 * test (surefire's default includes skip the name); README.md shows how to run it. It starts the
 * activity named by -Dactivity (default YouTubeActivity) with -Daction, -Dtype and -Dextra.NAME
 * (true/false become booleans; a leading Downloads/ is the host's Downloads folder), runs the services it starts as the host would, plays the steps in
 * -Dsteps ('|' between them) and prints the screen, toasts, notifications and Downloads.
 * Steps: click:ID-or-text, wait:SECONDS, page:URL, title:TEXT, notify:ACTION, item:N, result:FILE,
 * back. -Ddownloads=DIR is copied into the host's Downloads first; its media, and file_path, are
 * registered with the host's stand-in decoder at -Dmedia_seconds (default 60).
 */
package com.example.tiktokdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity activity;
    private String lastToast;
    private Intent lastStarted;

    @Test
    public void start() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (System.getProperty("downloads") != null) copyTree(new File(System.getProperty("downloads")), downloads);
        register(downloads);

        Intent intent = new Intent(System.getProperty("action"));
        if (System.getProperty("type") != null) intent.setType(System.getProperty("type"));
        for (String key : System.getProperties().stringPropertyNames()) {
            if (!key.startsWith("extra.")) continue;
            String value = System.getProperty(key).replaceFirst("^Downloads/", downloads + "/");
            if (value.equals("true") || value.equals("false")) intent.putExtra(key.substring(6), Boolean.parseBoolean(value));
            else intent.putExtra(key.substring(6), value);
        }
        if (intent.getStringExtra("file_path") != null) register(new File(intent.getStringExtra("file_path")));
        Class<?> cls = Class.forName("com.example.tiktokdownloader." + System.getProperty("activity", "YouTubeActivity"));
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        // Work on the app's own threads (a download) is waited for, ten seconds at most.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && !t.isDaemon())) break;
        }
        settle("start " + cls.getSimpleName());

        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            String arg = step.substring(step.indexOf(':') + 1);
            View decor = activity.getWindow().getDecorView();
            WebView web = (WebView) find(decor, v -> v instanceof WebView);
            if (step.startsWith("click:")) {
                int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
                View v = id != 0 ? decor.findViewById(id)
                        : find(decor, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(arg));
                if (v == null) throw new IllegalArgumentException("no view " + arg);
                v.performClick();
            } else if (step.startsWith("wait:")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
            } else if (step.startsWith("page:")) {
                web.loadUrl(arg);
                shadowOf(web).getWebViewClient().onPageFinished(web, arg);
            } else if (step.startsWith("title:")) {
                shadowOf(web).getWebChromeClient().onReceivedTitle(web, arg);
            } else if (step.startsWith("notify:")) {
                for (Notification n : notifications()) {
                    for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                        if (a.title.toString().equals(arg)) a.actionIntent.send();
                    }
                }
            } else if (step.startsWith("item:")) {
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                shadowOf(list).performItemClick(Integer.parseInt(arg));
            } else if (step.startsWith("result:")) {
                Intent data = new Intent().setData(Uri.fromFile(new File(arg)));
                shadowOf(activity).receiveResult(lastStarted, Activity.RESULT_OK, data);
            } else if (step.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            settle(step);
        }

        System.out.println("== screen" + (activity.isFinishing() ? " (finished)" : ""));
        printViews(activity.getWindow().getDecorView());
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < list.getCount(); i++) System.out.println("  dialog item " + i + ": " + list.getItemAtPosition(i));
        }
        for (Notification n : notifications()) {
            StringBuilder actions = new StringBuilder();
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) actions.append(" [").append(a.title).append(']');
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        System.out.println("== Downloads");
        printTree(downloads, downloads);
    }

    /** Runs what the step queued, starts and stops services as the host would, and logs it. */
    private void settle(String step) {
        System.out.println("-- " + step);
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                lastStarted = i;
                System.out.println("   started activity " + describe(i));
            }
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("   started service " + describe(i));
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    try {
                        c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, c);
                }
                c.withIntent(i).startCommand(0, 1);
                if (shadowOf(c.get()).isStoppedBySelf()) services.remove(name).destroy();
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("   toast: " + (lastToast = toast));
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.getComponent() == null ? String.valueOf(i) : i.getComponent().getShortClassName());
        if (i.getAction() != null) s.append(' ').append(i.getAction());
        Bundle extras = i.getExtras();
        if (extras != null) for (String k : extras.keySet()) s.append(' ').append(k).append('=').append(extras.get(k));
        return s.toString();
    }

    private static Iterable<Notification> notifications() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications();
    }

    private void printViews(View v) {
        if (!v.isShown()) return;
        String id = v.getId() == View.NO_ID ? null : activity.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView && (id != null || ((TextView) v).getText().length() > 0)) {
            System.out.println("  " + (id == null ? "-" : id) + ": " + ((TextView) v).getText());
        } else if (v instanceof VideoView) {
            System.out.println("  " + id + ": " + shadowOf((VideoView) v).getVideoURIString()
                    + " state " + shadowOf((VideoView) v).getCurrentVideoState());
        } else if (v instanceof WebView) {
            String js = shadowOf((WebView) v).getLastEvaluatedJavascript();
            System.out.println("  " + id + ": " + ((WebView) v).getUrl() + (js == null ? "" : ", last script: "
                    + js.substring(0, Math.min(90, js.length()))));
        } else if (id != null && !(v instanceof ViewGroup)) {
            System.out.println("  " + id + " (" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i));
        }
    }

    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void register(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) register(child);
        } else if (f.getName().matches("(?i).*\\.(mp4|mkv|mp3|m4a|wav)")) {
            int ms = Integer.parseInt(System.getProperty("media_seconds", "60")) * 1000;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
    }

    private static void copyTree(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copyTree(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static void printTree(File root, File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) printTree(root, child);
        } else {
            System.out.println("  " + root.toPath().relativize(f.toPath()) + " (" + f.length() + " bytes)");
        }
    }
}
