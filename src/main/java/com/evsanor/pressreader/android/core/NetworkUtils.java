/*
 * Answers connectivity questions from the system ConnectivityManager and WifiManager, and pushes
 * settled connectivity changes to registered listeners. Loading the class registers a broadcast
 * receiver on the application instance, which must already exist. release() unregisters that
 * receiver and drops all listeners. The receiver dispatches isConnected(), which also reports
 * false in the app's offline mode. The Wi‑Fi-only data setting feeds isConnectionUsable and
 * isCellularConnected.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Observable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NetworkUtils
{
    /**
     * Shared by every caller; registration and dispatch both lock its internal list.
     */
    private static final ObserverList observers = new ObserverList();
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            final NetworkInfo.State state = getNetworkState();
            // Broadcasts in CONNECTING or DISCONNECTING are skipped, so listeners only hear a
            // settled state; a null state still dispatches false.
            if (state == NetworkInfo.State.CONNECTING || state == NetworkInfo.State.DISCONNECTING)
            {
                return;
            }

            boolean available = NetworkUtils.isConnected();
            observers.dispatch(available);
        }
    };

    /**
     * Runs once, on first use of the class; PressReaderApplication.instance must be set by then or
     * this throws.
     */
    static
    {
        final IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        PressReaderApplication.instance.registerReceiver(
                connectivityReceiver, filter);
    }

    @SuppressWarnings("deprecation")
    private static boolean isWifiConnected()
    {
        final ConnectivityManager manager = (ConnectivityManager) PressReaderApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null)
        {
            return false;
        }

        try
        {
            // getActiveNetworkInfo can throw SecurityException without the network-state
            // permission. That case and a missing manager both count as not on Wi‑Fi.
            final NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            return activeNetworkInfo != null
                    && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && activeNetworkInfo.isConnected();
        }
        catch (SecurityException ex)
        {
        }

        return false;
    }

    /**
     * After release the receiver is not registered again, because the static block does not run a
     * second time.
     */
    public static void release()
    {
        observers.unregisterAll();
        PressReaderApplication.instance
                .unregisterReceiver(connectivityReceiver);
    }

    public static boolean isConnectionUsable()
    {
        // When data is not restricted to Wi‑Fi, this returns true even with no network at all;
        // otherwise it requires a connected, active Wi‑Fi network.
        if (!PressReaderApplication.instance.getSettings().isDataAccessWifi())
        {
            return true;
        }

        return isWifiConnected();
    }

    public static boolean isConnected()
    {
        // Offline mode forces false before the system state is consulted.
        if (PressReaderApplication.instance.getAppConfig().isOfflineMode())
        {
            return false;
        }
        // The constant comes first, so a null state compares as false.
        return NetworkInfo.State.CONNECTED == getNetworkState();
    }

    public static NetworkInfo.State getNetworkState()
    {
        final ConnectivityManager manager = (ConnectivityManager) PressReaderApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null)
        {
            try
            {
                final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork != null)
                {
                    return activeNetwork.getState();
                }
            }
            catch (SecurityException ex)
            {
                // no permissions to read
            }
        }

        // null means there is no manager, no active network or no permission.
        return null;
    }

    public static ConnectivityListener addListener(ConnectivityListener listener)
    {
        // Registering the same listener twice throws IllegalStateException from Observable. The
        // listener is returned so the caller can keep it in one step.
        observers.registerObserver(listener);
        return listener;
    }

    public static void removeListener(ConnectivityListener listener)
    {
        try
        {
            observers.unregisterObserver(listener);
        }
        catch (IllegalStateException ex)
        {
            // wasn't registered
            ex.printStackTrace();
        }
    }

    public static String getWifiSsid()
    {
        if (!isWifiConnected())
        {
            return null;
        }

        final WifiManager manager = (WifiManager) PressReaderApplication.instance
                .getSystemService(Context.WIFI_SERVICE);
        if (manager != null)
        {
            final WifiInfo wifiInfo = manager.getConnectionInfo();
            // The SSID is returned exactly as WifiInfo reports it, without stripping quotes; an
            // empty value becomes null.
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()))
            {
                return wifiInfo.getSSID();
            }
        }

        return null;
    }

    public static List<ScanResult> getScanResults2()
    {
        List<ScanResult> results = null;
        try
        {
            WifiManager manager = (WifiManager) PressReaderApplication.instance.getSystemService(Context.WIFI_SERVICE);
            // A missing manager or a permission error throws and is caught below, giving an empty
            // list. A null from getScanResults is returned as null.
            results = manager.getScanResults();
            if (results != null && !results.isEmpty())
            {
                Collections.sort(results, new Comparator<ScanResult>()
                {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs)
                    {
                        // compareSignalLevel is negative when the first signal is weaker, so the
                        // list ends up ordered weakest first.
                        return WifiManager.compareSignalLevel(lhs.level, rhs.level);
                    }
                });
            }
        }
        catch (Throwable ex)
        {
            results = new ArrayList<ScanResult>();
        }

        return results;
    }

    public static String getWifiBssid()
    {
        WifiManager wifiManager = (WifiManager) PressReaderApplication.instance.getSystemService(Context.WIFI_SERVICE);
        try
        {
            // Reads the BSSID without checking that Wi‑Fi is active; errors are logged and end in
            // the fallback return below.
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null)
            {
                return info.getBSSID();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean isCellularConnected()
    {
        // True only when the Wi‑Fi-only setting is on, Wi‑Fi is not the active connection, and
        // isConnected still reports a connection.
        return PressReaderApplication.instance.getSettings().isDataAccessWifi() && !isWifiConnected() && isConnected();
    }

    public static interface ConnectivityListener
    {
        void onConnectivityChanged(boolean available);
    }

    private static final class ObserverList
            extends Observable<ConnectivityListener>
    {
        public final void dispatch(boolean available)
        {
            // The lock stops other threads from changing the list mid-loop. Each listener's
            // exception is logged, so the remaining listeners still get the update.
            synchronized (mObservers)
            {
                for (final ConnectivityListener observer : mObservers)
                {
                    try
                    {
                        observer.onConnectivityChanged(available);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
