/*
 * Drives a Robolectric app start the way a device would. startToFirstScreen starts a StubServer
 * unless the test set one and launches the launcher activity with a deep link carrying the server
 * URL. It then keeps idling the main looper and starting every activity the app asked for, until a
 * non-launcher activity is live or time runs out. idleFor advances the looper clock alongside real
 * time, so delayed posts and background threads both progress. texts and savePng inspect a shown
 * screen, and stop shuts the server down.
 */
package com.evsanor.pressreader.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StubServer;

/**
 * The host's part of a start: a device's launcher and activity manager. It starts the launcher activity with the
 * deep link that points the app at the server replacement, starts each activity the app asks for, and runs the
 * main looper (and the time the app's background work takes) until a screen after the splash has shown.
 */
public final class AppHost {
    /** The server replacement the app is pointed at: a test's own, else one started here. */
    public StubServer server;
    /**
     * Every activity this host built, launcher first, in start order.
     */
    public final List<Activity> started = new ArrayList<Activity>();

    public Activity startToFirstScreen(Class<? extends Activity> launcher, long timeoutMs) throws IOException {
        if (server == null) server = StubServer.start();
        // The server URL is URL-encoded so its own separators stay inside the server parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pressreader://open/register-offline-server?server="
                + URLEncoder.encode(server.xmlUrl(), "UTF-8")));
        intent.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        Activity current = start(intent);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next intent the app passed to startActivity; an intent without a component
            // is consumed and dropped.
            Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                // Skips the wait, so a chain of starts is followed at once.
                continue;
            }
            // The launcher never counts even if it stays open, and a non-launcher activity that is
            // already finishing is waited past.
            if (current != null && !launcher.isInstance(current) && !current.isFinishing()) {
                // settle: let the screen's own loading finish for a while
                idleFor(Math.min(4000, end - System.currentTimeMillis()));
                return current;
            }
            idleFor(50);
        }
        // On timeout the last started activity is returned, which may still be the launcher.
        return current;
    }

    private Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the device on Wi-Fi (Robolectric's default network is mobile, where the Wi-Fi-only setting holds downloads). */
    public static void onWifi() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The main looper with its clock moving on for that long, as on a device. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Example: idleFor(50) runs about three rounds, moving the looper clock by about 60 ms
        // while about as much real time passes; an interrupt ends it early.
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves on with the time that passes, as on a device
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // INVISIBLE and GONE views drop out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView || view instanceof android.webkit.WebView) {
            // A WebView adds a placeholder with its URL, and its children are not visited.
            if (view instanceof android.webkit.WebView) { out.add("[web page " + ((android.webkit.WebView) view).getUrl() + "]"); return; }
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed, and blank texts are left out.
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static File savePng(View view, File file) throws IOException {
        // A view not yet laid out has no size, so it is drawn into a 480 by 800 bitmap instead.
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void stop() {
        // Stops the server whether this host started it or the test supplied it.
        if (server != null) server.stop();
    }
}
