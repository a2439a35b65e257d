/*
 * Boots the app through AppHost from the launcher activity and checks what start-up leaves behind.
 * The first screen must be the local store. The launcher must be the first started activity and
 * must be finishing. A default service of either type must be registered. The host is stopped
 * after each test.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.LocalStore;
import com.evsanor.pressreader.android.se.Main;

/** Job 1, start-up: the splash registers the device with the server it is pointed at and opens the store. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startsFromTheLauncherRegistersTheDeviceAndOpensTheStore() throws Exception {
        Activity screen = host.startToFirstScreen(Main.class, 60000);

        assertEquals(LocalStore.class, screen.getClass());
        // host.started lists the activities in the order they started, so index 0 is the launcher.
        assertTrue(host.started.get(0) instanceof Main);
        assertTrue(host.started.get(0).isFinishing());
        Service service = ServiceRegistry.getDefault();
        assertNotNull("the device is registered", service);
        // Either service type passes; the test checks only that registration produced one.
        assertTrue(service.isFirstType() || service.isSecondType());
    }
}
