/*
 * One test drives an AppHost from the launcher to its first screen and writes the screen class and
 * every visible text to standard output. If a dialog is still showing on top, its texts are
 * printed under it. The window's root view is then saved as a PNG, and the host is stopped in
 * finally whatever happens.
 */
package com.evsanor.pressreader.android.host;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.evsanor.pressreader.android.se.Main;

/**
 * The start (README): runs the app from its launcher se.Main against the server replacement, prints what its first
 * screen after the splash shows and saves a PNG of it. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.startToFirstScreen(Main.class, 60000);
            View root = screen.getWindow().getDecorView();
            System.out.println("First screen: " + screen.getClass().getName());
            for (String text : AppHost.texts(root)) System.out.println("  " + text);
            // ShadowDialog keeps the latest dialog even after it closes, so the isShowing check
            // keeps a dismissed dialog out of the output.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + dialog.getClass().getName());
                for (String text : AppHost.texts(dialog.getWindow().getDecorView())) System.out.println("  " + text);
            }
            // The path is relative to the process's working directory; the printed absolute path
            // shows where the file actually landed.
            System.out.println("PNG: " + AppHost.savePng(root, new File("target/start/first-screen.png")).getAbsolutePath());
        } finally {
            // Stopping in finally releases the host even when start-up times out or reading the
            // screen throws.
            host.stop();
        }
    }
}
