/*
 * Tracks whether the current Wi-Fi network offers sponsored access and pushes that status to
 * registered listeners. When the hotspot hub is enabled, the constructor downloads a Bloom filter
 * on an I/O thread, checks its checksum, stores it on the main thread and then triggers a reload.
 * Each reload runs on the common task queue. It sends the connected BSSID plus any scanned BSSIDs
 * the filter might contain, maps the returned sponsorship attribute to a Status, and reschedules
 * itself from the server's call interval. Network changes, connectivity changes and new observers
 * holding stale data post a debounced reload message to a main-thread handler, which acts only
 * while observers are registered.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.database.Observable;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.hotzone.bloom.BloomFilter;
import android.util.Base64;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.io.InvalidObjectException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.xml.sax.Attributes;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class HotzoneController {

    // Handler message that triggers a status reload
    private static final int MSG_HOTZONE_RELOAD = 1;

    /**
     * Listener set; whether it is empty gates every scheduled reload and decides when the session
     * listener is attached or detached.
     */
    final StatusObservable observers = new StatusObservable();
    /**
     * Polling period in milliseconds from the server's call-interval element; it stays 0 until the
     * first such element is parsed. These fields are volatile because the reload task writes them
     * off the main thread.
     */
    volatile int callIntervalMs;
    public volatile Status status = Status.NotAvailable;
    /**
     * SSID recorded at the start of the last reload; addObserver compares it with the current SSID
     * to detect a network switch.
     */
    volatile String networkId;
    volatile long lastLoadTime;
    /**
     * Set before a reload task is queued and cleared when it finishes, so calls made in between
     * return without queueing a second task.
     */
    volatile boolean reloading;
    /**
     * Keeps its previous value when the attribute is missing or not a number.
     */
    volatile long radiantExpiration;
    /**
     * True when the last status change happened with no observers, so the next observer served
     * from cache in addObserver is told this is an initial notification.
     */
    volatile boolean initialNotify;
    /**
     * Attributes.getValue returns null when the attribute is absent, so a response without it
     * clears this field.
     */
    public volatile String currentCountry;
    /**
     * Null until the downloaded filter is delivered; while null, reload sends no hotspot
     * candidates.
     */
    BloomFilter bloomFilter;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HOTZONE_RELOAD) {
                // With no observers the message is dropped, so periodic polling stops until
                // addObserver schedules a new reload.
                if (!observers.hasNoObservers()) {
                    reload();
                }
            }
            super.handleMessage(msg);
        }
    };

    private final ServiceMonitor.ServiceListener networkListener = new ServiceMonitor.ServiceListener() {
        @Override
        public void onServicesChanged() {
            if (!observers.hasNoObservers()) {
                // Removing before re-posting collapses a burst of service changes into one reload,
                // 250 ms after the last change.
                handler.removeMessages(MSG_HOTZONE_RELOAD);
                handler.sendEmptyMessageDelayed(MSG_HOTZONE_RELOAD, 250);
            }
        }
    };

    public HotzoneController() {
        PressReaderApplication.instance.getSessionManager().addListener(networkListener);

        NetworkUtils.addListener(new NetworkUtils.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean available) {
                // Same debounce as the service listener; this callback does nothing once all
                // observers are gone.
                if (!observers.hasNoObservers()) {
                    handler.removeMessages(MSG_HOTZONE_RELOAD);
                    handler.sendEmptyMessageDelayed(MSG_HOTZONE_RELOAD, 250);
                }
            }
        });

        if (PressReaderApplication.instance.getAppConfig().hotspotHubEnabled) {
            rx.Observable.create(new rx.Observable.OnSubscribe<BloomFilter>() {
                @Override
                public void call(final Subscriber<? super BloomFilter> subscriber) {
                    HttpRequestHelper request = new HttpRequestHelper("get-bloom-filter");
                    request.strictService = false;
                    request.responseElement.getChild("bf").setEndTextElementListener(new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            try {
                                byte[] data = Base64.decode(body, Base64.DEFAULT);

                                ByteBuffer buffer = ByteBuffer.wrap(data);
                                // Header layout is big-endian: a 2-byte checksum, a 2-byte inverse
                                // false positive rate, a 4-byte entry count, then the filter bits.
                                buffer.order(ByteOrder.BIG_ENDIAN);

                                short cmp = buffer.getShort();
                                short i = buffer.getShort();
                                int entries = buffer.getInt();

                                // The checksum and the filter cover only the bytes after the
                                // 8-byte header.
                                data = Arrays.copyOfRange(data, buffer.position(), data.length);
                                CRC32 crc32 = new CRC32();
                                crc32.update(data);
                                long cs = crc32.getValue();

                                // Folds the 32-bit CRC into 16 bits by XORing its halves: CRC
                                // 0x12345678 gives 0x5678 ^ 0x1234 = 0x444C. Both sides are signed
                                // shorts, so values at or above 0x8000 still compare equal.
                                short cs16 = (short) ((cs ^ (cs >> 16)) & (long) 0xffff);
                                if (cs16 != cmp) {
                                    throw new InvalidObjectException("Bad checksum");
                                }
                                // i is the inverse rate, so i = 100 builds a filter with rate
                                // 0.01. The constructor also checks the remaining byte count
                                // against entries and throws a RuntimeException, which the catch
                                // below does not intercept.
                                subscriber.onNext(new BloomFilter(data, entries, 1/(double)i));
                            } catch (InvalidObjectException e) {
                                subscriber.onError(e);
                            }
                        }
                    });
                    try {
                        // The end() callback above fires while the response is parsed inside this
                        // call.
                        request.send(ServiceRegistry.getDefault());
                    }
                    catch (Exception ex) {
                        subscriber.onError(ex);
                    }
                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BloomFilter>() {
                        @Override
                        public void onNext(BloomFilter bloomFilter) {
                            // Runs on the main thread; reloading right away lets the next status
                            // request include hotspot candidates.
                            HotzoneController.this.bloomFilter = bloomFilter;
                            reload();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        @Override
                        public void onCompleted() {
                            unsubscribe();
                        }
                    });
        }
    }

    public void reload() {
        if (reloading) {
            return;
        }
        if (!PressReaderApplication.instance.getAppConfig().hotspotHubEnabled) {
            return;
        }
        reloading = true;
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("HotzoneController RELOAD") {
            @Override
            public void run() {
                // Stays NotAvailable if the request fails or the sponsorship value is outside 0 to
                // 4.
                final Holder<Status> holder = new Holder<>(Status.NotAvailable);

                ServiceMonitor sessionManager = PressReaderApplication.instance.getSessionManager();
                // The same service authenticates and carries the status request.
                Service service = sessionManager.getBestService();

                // Both values are recorded before the request, so even a failed request counts as
                // a fresh load for addObserver's staleness test.
                networkId = NetworkUtils.getWifiSsid();
                lastLoadTime = System.currentTimeMillis();

                StringBuilder macAddresses = new StringBuilder();

                String currentMac = NetworkUtils.getWifiBssid();
                // The connected BSSID is always sent; it is 0 when there is none or it cannot be
                // parsed.
                macAddresses.append("<CurrentMACAddress>");
                macAddresses.append(parseMac(currentMac));
                macAddresses.append("</CurrentMACAddress>");

                StringBuilder hsMacAddresses = new StringBuilder();

                for (ScanResult result : NetworkUtils.getScanResults2()) {
                    BigInteger mac = parseMac(result.BSSID);
                    // Each BSSID is tested as the bytes of its decimal string. For example,
                    // 00:00:00:00:01:0a becomes 266, and the bytes of "266" are tested.
                    boolean contains = bloomFilter != null && bloomFilter.mightContain(
                            String.valueOf(mac).getBytes());

                    if (contains) {
                        // A comma goes only between entries, giving a list such as 266,4097.
                        if (hsMacAddresses.length() != 0) {
                            hsMacAddresses.append(",");
                        }
                        hsMacAddresses.append(mac);
                    }
                }

                // The element is left out entirely when no scanned BSSID matched.
                if (hsMacAddresses.length() != 0) {
                    macAddresses.append("<HotSpotMACAddresses>");
                    macAddresses.append(hsMacAddresses);
                    macAddresses.append("</HotSpotMACAddresses>");
                }

                HttpRequestHelper request = new HttpRequestHelper("get-hotspot-status")
                        .withAuthentication(service, macAddresses.toString());
                request.responseElement.getChild("account-status").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        // parseInt throws when the attribute is absent or not numeric; holder then
                        // keeps its default.
                        int sponsorship = Integer.parseInt(attributes.getValue("sponsorship"));

                        // Codes 2 and 3 both map to Busy. Any other code leaves holder at
                        // NotAvailable.
                        switch (sponsorship) {
                            case 0:
                                holder.value = Status.NotAvailable;
                                break;
                            case 1:
                                holder.value = Status.Active;
                                break;
                            case 2:
                            case 3:
                                holder.value = Status.Busy;
                                break;
                            case 4:
                                holder.value = Status.Disabled;
                                break;
                        }

                        currentCountry = attributes.getValue("current-country");
                        try {
                            radiantExpiration = Long.parseLong(attributes.getValue("radiant-expiration"));
                        } catch (Exception e) {
                            // missing or malformed expiration is ignored
                        }
                    }
                });
                request.responseElement.getChild("call-interval").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        // The server gives seconds: "60" becomes 60000 ms.
                        callIntervalMs = Integer.valueOf(body) * 1000;

                        // Re-arms the periodic reload. The handler skips it when no observers
                        // remain, which ends polling.
                        handler.removeMessages(MSG_HOTZONE_RELOAD);
                        handler.sendEmptyMessageDelayed(MSG_HOTZONE_RELOAD, callIntervalMs);
                    }
                });

                try {
                    // The listeners above run on this task thread during send. A failure is
                    // printed, and holder keeps whatever was set before it.
                    request.send(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the status is unchanged, neither the cache is cleared nor listeners are
                // told.
                boolean statusChanged = status != holder.value;
                if (statusChanged) {
                    // Cached web service responses are dropped whenever sponsorship status
                    // changes.
                    WebServiceApi.clearCache();

                    status = holder.value;
                    // Remembered so that the first observer to arrive later learns this change was
                    // not yet delivered.
                    initialNotify = observers.hasNoObservers();
                    observers.notifyStatus(status);

                    String message = "";
                    if (!TextUtils.isEmpty(message) && observers.hasNoObservers()) {
                        PressReaderApplication.instance.getWidgetHelper();
                        UiHelper.showNotification(PressReaderApplication.instance, null, "", "");
                    }
                }
                // Cleared last, so any reload requested during the task was ignored rather than
                // queued.
                reloading = false;
            }

            // Strips colons and reads hex, so 00:00:00:00:01:0a yields 266. Null, empty or
            // malformed input yields 0.
            private BigInteger parseMac(String mac) {
                if (!TextUtils.isEmpty(mac)) {
                    try {
                        return new BigInteger(mac.replace(":", ""), 16);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return new BigInteger("0");
            }
        });
    }

    public void addObserver(StatusListener listener) {
        // Observers are ignored when the hub is disabled, so they never receive a status.
        if (!PressReaderApplication.instance.getAppConfig().hotspotHubEnabled) {
            return;
        }
        try {
            // The first observer reattaches the session listener that removeObserver detaches when
            // the last one leaves.
            if (observers.hasNoObservers()) {
                PressReaderApplication.instance.getSessionManager().addListener(networkListener);
            }
            // Registering the same listener twice throws IllegalStateException; the catch below
            // then returns without sending it a status.
            observers.registerObserver(listener);
            // Data counts as stale when the SSID differs from the one at the last load, or when
            // more than the call interval has passed since then. Because lastLoadTime starts at 0,
            // the first observer always triggers a reload.
            if (!ParseUtils.equalsOrBothEmpty(networkId, NetworkUtils.getWifiSsid()) ||
                    System.currentTimeMillis() - lastLoadTime > callIntervalMs) {
                handler.removeMessages(MSG_HOTZONE_RELOAD);
                handler.sendEmptyMessageDelayed(MSG_HOTZONE_RELOAD, 250);
            }
            else {
                // Fresh data is delivered at once on the caller's thread. Clearing initialNotify
                // means only this first observer sees true.
                listener.onStatusChanged(status, initialNotify);
                initialNotify = false;
            }
        } catch (IllegalStateException e) {
            // listener was already registered
        }
    }

    public void removeObserver(StatusListener listener) {
        try {
            observers.unregisterObserver(listener);
            // Only the session listener is detached; the connectivity listener stays registered
            // but does nothing without observers.
            if (observers.hasNoObservers()) {
                PressReaderApplication.instance.getSessionManager().removeListener(networkListener);
            }
        } catch (IllegalStateException e) {
            // listener was not registered
        }
    }

    /**
     * Blocks on the caller's thread and returns null on any send failure. Elements missing from
     * the response leave sponsorship at 0 and logoUrl at null.
     */
    public HotzoneInfo fetchHotzoneInfo(Service service) {
        final HotzoneInfo info = new HotzoneInfo();

        HttpRequestHelper request = new HttpRequestHelper("get-hotzone-info");

        request.responseElement.getChild("sponsorship").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                info.sponsorship = Integer.valueOf(body);
            }
        });
        request.responseElement.getChild("hotzone-logo").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                info.logoUrl = body;
            }
        });

        try {
            request.send(service);
        } catch (Exception e) {
            return null;
        }

        return info;
    }

    public interface StatusListener {
        /**
         * initialNotify is true for broadcasts from reload, and for the first cached delivery
         * after a change that happened while no one was listening.
         */
        void onStatusChanged(Status status, boolean initialNotify);
    }

    /**
     * Server sponsorship codes map as 0 NotAvailable, 1 Active, 2 or 3 Busy, 4 Disabled.
     */
    public enum Status {
        NotAvailable,
        Active,
        Disabled,
        Busy
    }

    private final class StatusObservable extends Observable<StatusListener> {

        public void notifyStatus(Status status) {
            // Locking the observer list keeps registrations from changing it during iteration.
            synchronized(mObservers) {
                for(StatusListener listener : mObservers) {
                    try {
                        listener.onStatusChanged(status, true);
                    }
                    catch(Exception ex) {
                        // A failing listener is printed and skipped, so the remaining listeners
                        // are still notified.
                        ex.printStackTrace();
                    }
                }
            }
        }

        public boolean hasNoObservers() {
            // Read without the lock, so it can briefly disagree with a concurrent registration.
            return mObservers.isEmpty();
        }
    }

}
