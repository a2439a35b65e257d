/*
 * Wraps the stock Robolectric WifiManager shadow so a test that sets scan results still gets them,
 * and otherwise getScanResults() hands back an empty list instead of null.
 */
package com.evsanor.pressreader.android.host;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part: a device's WifiManager answers getScanResults() with a list, empty when nothing was scanned;
 * Robolectric's answers null until a test sets results.
 */
@Implements(WifiManager.class)
public class ShadowHostWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        // A new empty list is made on each null call, so a caller that adds to it changes nothing
        // later calls see.
        return results != null ? results : new ArrayList<ScanResult>();
    }
}
