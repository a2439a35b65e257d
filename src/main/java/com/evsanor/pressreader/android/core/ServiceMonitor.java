/*
 * Keeps a cached list of registered services that currently answer, refreshed by probe tasks that
 * run one at a time on a single-thread executor. A probe picks the reachable services by tier,
 * replaces the cache and notifies listeners when the set changes, then pings the general endpoint
 * to update the reachable flag. Probes start at construction, on connectivity changes while anyone
 * listens, on refresh calls, and from getServices and addListener when data is stale or missing.
 * Readers copy the cache under its lock, and the static getBestService picks one service for
 * requests.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.db.ServiceTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ServiceMonitor {
    /**
     * Latest selected set of reachable services; every access synchronizes on this list, and
     * notifyListeners runs while holding it.
     */
    final List<Service> cachedServices;
    public final TaskExecutor reachabilityExecutor;
    public final List<ServiceListener> listeners;
    public final NetworkUtils.ConnectivityListener connectivityListener;
    /**
     * Time of the latest probe run; zero until the first run, which makes that run seed the cache
     * from the registry.
     */
    long lastCheckTime;
    /**
     * Time of the latest endpoint ping; zero makes the next ping run regardless of age.
     */
    long lastProbeTime;
    /**
     * Result of the latest endpoint ping, false when offline.
     */
    boolean reachable;
    /**
     * True while a probe task runs.
     */
    volatile boolean busy;

    public ServiceMonitor() {
        cachedServices = new ArrayList<>();
        listeners = new ArrayList<>();
        // One core and one max thread, so probes run strictly in submission order and never
        // overlap.
        reachabilityExecutor = new TaskExecutor("ServiceReachability", 1, 1);
        // Connectivity changes re-probe only while at least one listener is registered; the
        // listener is kept so shutdown can remove it.
        connectivityListener = NetworkUtils.addListener(new NetworkUtils.ConnectivityListener() {
            @Override public final void onConnectivityChanged(boolean newState) {
                if (!listeners.isEmpty()) {
                    scheduleProbe(false);
                }
            }
        });
        scheduleProbe(false);
    }

    public final void refresh() {
        // Clearing the ping time and forcing the probe makes every group get a fresh ping instead
        // of relying on recent access.
        lastProbeTime = 0;
        scheduleProbe(true);
    }

    public final void refreshIfStale() {
        // Stale means more than 300000 ms since the last probe run; Math.abs also treats a clock
        // moved back by that much as stale.
        if (Math.abs(System.currentTimeMillis() - lastCheckTime) > 300000L) {
            scheduleProbe(false);
        }
    }

    /**
     * Returns false when offline, true when any cached and still registered service has no custom
     * URL or when nothing is registered, and otherwise the result of the last endpoint ping.
     */
    public final boolean isUnreachable() {
        if (!NetworkUtils.isConnected()) {
            return false;
        }

        for (Service s : getServices(false, false)) {
            if (!s.hasCustomUrl()) {
                return true;
            }
        }

        if (ServiceRegistry.getAll().isEmpty()) {
            return true;
        }

        return reachable;
    }

    /**
     * Queues a probe that captures isForce; when the queue is full, TaskExecutor.submit prints the
     * rejection and the probe is dropped.
     */
    final void scheduleProbe(boolean isForce) {
        reachabilityExecutor.submit(new TaskExecutor.Task("ServiceReachable") {
            @Override public final void run() {
                busy = true;
                try {
                    runProbe();
                } finally {
                    busy = false;
                }
            }

            private void runProbe() {
                // On the first run only, the cache is seeded with every registered service so the
                // comparison below has a baseline.
                if (lastCheckTime == 0) {
                    synchronized (cachedServices) {
                        cachedServices.addAll(ServiceRegistry.getAll());
                    }
                }

                lastCheckTime = System.currentTimeMillis();

                // Old and new sets are compared only by the sum of their ids; the cache is
                // replaced and listeners told only when the sums differ.
                long oldIds;
                synchronized (cachedServices) {
                    oldIds = ServiceRegistry.sumIds(cachedServices);
                }

                // A forced run clears the ping time so the closing probe(false) pings again.
                if (isForce) {
                    lastProbeTime = 0;
                }
                List<Service> selected = selectReachable(isForce);
                if (oldIds != ServiceRegistry.sumIds(selected)) {
                    // A changed set gets an immediate ping, which stamps lastProbeTime so the
                    // closing probe(false) normally skips.
                    probe(true);
                    synchronized (cachedServices) {
                        cachedServices.clear();
                        cachedServices.addAll(selected);
                        // Listeners are called holding the cache lock and then the listener lock,
                        // so the locks are always taken in that order here.
                        notifyListeners();
                    }
                }

                // Each selected custom-URL service without a hash gets one from
                // WebServiceApi.getBaseUrl and is saved; any failure leaves it empty, so a later
                // probe tries again.
                for (Service s : selected) {
                    if (s.hasCustomUrl() && TextUtils.isEmpty(s.hash)) {
                        try {
                            s.hash = WebServiceApi.getBaseUrl(s);
                            ServiceTable.updateService(s);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                probe(false);
            }

            // Pings the general endpoint at most every five minutes unless forced.
            private void probe(boolean isForce) {
                if (isForce || Math.abs(System.currentTimeMillis() - lastProbeTime) > 300000L) {
                    if (NetworkUtils.isConnected()) {
                        reachable = WebServiceApi.pingService(null, 10000);
                    } else {
                        reachable = false;
                    }
                    lastProbeTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Returns an empty list when offline; otherwise the first nonempty tier in the order customUrlGroup,
     * globalGroup, optedOutGroup.
     */
    static List<Service> selectReachable(boolean isForce) {
        List<Service> services = ServiceRegistry.getAll();

        List<Service> result = new ArrayList<>();
        Map<String, List<Service>> customUrlGroup = new HashMap<>();
        Map<String, List<Service>> optedOutGroup = new HashMap<>();
        Map<String, List<Service>> globalGroup = new HashMap<>();

        // The offline check returns the empty result before any registration attempt or ping.
        if (!NetworkUtils.isConnected()) {
            return result;
        }

        // Without a default service, one is registered and the registry re-read only when
        // registration returned something; an invalid response is printed and the current list is
        // used.
        if (ServiceRegistry.getDefault() == null) {
            try {
                if (PressReaderApplication.instance.getDownloadManager().registerDefault() != null) {
                    services = ServiceRegistry.getAll();
                }
            } catch (HttpRequestHelper.InvalidResponseException e) {
                e.printStackTrace();
            }
        }

        // Services are grouped by server; each group is checked through its first member.
        for (Service service : services) {
            // Example: custom-URL services A and B on one server plus a global service G give
            // customUrlGroup with one entry holding A and B; if A answers, the result is A and B,
            // and G is never pinged.
            String serverUrl = HttpRequestHelper.getServerUrl(service);
            if (!service.hasCustomUrl()) {
                addToGroup(globalGroup, serverUrl, service);
            } else if (service.optedOut) {
                addToGroup(optedOutGroup, serverUrl, service);
            } else {
                addToGroup(customUrlGroup, serverUrl, service);
            }
        }

        addGroup(result, customUrlGroup, isForce);
        if (result.isEmpty()) {
            addGroup(result, globalGroup, isForce);
        }
        if (result.isEmpty()) {
            addGroup(result, optedOutGroup, isForce);
        }
        return result;
    }

    /**
     * Only the first member of each group is pinged, and the whole group is added or skipped on
     * that result; HashMap iteration leaves the group order unspecified. With force, recent access
     * does not count.
     */
    private static void addGroup(List<Service> selected, Map<String, List<Service>> grouped, boolean force) {
        for (List<Service> system : grouped.values()) {
            Service s = system.get(0);
            if (force) {
                if (WebServiceApi.pingService(s, 3000)) {
                    selected.addAll(system);
                }
            } else if (Math.abs(s.lastAccess - System.currentTimeMillis()) <= 300000L
                    || WebServiceApi.pingService(s, 3000)) {
                // Recently accessed groups are accepted without a ping.
                selected.addAll(system);
            }
        }
    }

    /**
     * Invalid services are dropped; each LinkedList keeps registry order, so the first valid
     * service on a server stands for it in addGroup.
     */
    private static void addToGroup(Map<String, List<Service>> group, String key, Service service) {
        if (service.valid) {
            if (!group.containsKey(key)) {
                group.put(key, new LinkedList<Service>());
            }
            group.get(key).add(service);
        }
    }

    /**
     * A listener that throws stops the remaining listeners; the error is printed and not passed to
     * the caller.
     */
    final void notifyListeners() {
        try {
            synchronized (listeners) {
                for (ServiceListener l : listeners) {
                    l.onServicesChanged();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The first listener to register triggers a staleness check; null and listeners already
     * present are ignored.
     */
    public final void addListener(ServiceListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                refreshIfStale();
            }
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(ServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Stops watching the connectivity and ends the probe thread.
     */
    public final void shutdown() {
        NetworkUtils.removeListener(connectivityListener);
        reachabilityExecutor.shutdown();
    }

    public final boolean isAvailable(Service service) {
        boolean contains;
        synchronized (cachedServices) {
            contains = cachedServices.contains(service);
        }
        return contains;
    }

    /**
     * Returns a fresh copy of the cache minus services no longer registered, so callers may change
     * it without touching the cache.
     */
    public final List<Service> getServices(boolean onlyCustomUrls, boolean refreshIfEmpty) {
        List<Service> current;
        synchronized (cachedServices) {
            current = new ArrayList<>(cachedServices);
        }
        List<Service> services = ServiceRegistry.getAll();

        boolean hasCustomUrls = false;
        boolean hasRemoved = false;

        // Drop cached services that are no longer registered.
        for (int i = 0; i < current.size(); ) {
            Service s = current.get(i);
            if (!services.contains(s)) {
                current.remove(i);
                hasRemoved = true;
                continue;
            }
            hasCustomUrls |= s.hasCustomUrl();
            i++;
        }

        // The empty test reads the shared cache, not the filtered copy; a probe is scheduled only
        // when asked, otherwise dropping a service triggers a staleness check.
        if (refreshIfEmpty && cachedServices.isEmpty()) {
            scheduleProbe(false);
        } else if (hasRemoved) {
            refreshIfStale();
        }

        // The custom-URL filter applies only when at least one custom-URL service remains: a
        // global and a custom service give just the custom one, but a lone global service is kept.
        if (onlyCustomUrls && hasCustomUrls && !current.isEmpty()) {
            for (int i = 0; i < current.size(); ) {
                Service s = current.get(i);
                if (!s.hasCustomUrl()) {
                    current.remove(i);
                    continue;
                }
                i++;
            }
        }

        return current;
    }

    /**
     * Sorts the given list in place, adding targetService when absent. The stable sort keeps
     * original order within each class and puts cached services after uncached ones; a cached
     * targetService is then moved to the front, otherwise it stays where the sort put it.
     */
    public final List<Service> sortByReachability(List<Service> services, final Service targetService) {
        final List<Service> alive = getServices(false, false);
        if (targetService != null && !services.contains(targetService)) {
            services.add(targetService);
        }
        Collections.sort(services, new Comparator<Service>() {
            @Override public final int compare(Service service, Service service1) {
                boolean alive1 = alive.contains(service);
                boolean alive2 = alive.contains(service1);
                if (alive1 == alive2) {
                    return 0;
                }
                if (alive1) {
                    return 1;
                }
                return -1;
            }
        });
        if (targetService != null && alive.contains(targetService)) {
            services.remove(targetService);
            services.add(0, targetService);
        }

        return services;
    }

    /**
     * True when a registered custom-URL service is also in the cache.
     */
    public final boolean hasAvailableService() {
        for (Service s : ServiceRegistry.getAll()) {
            if (s.hasCustomUrl() && isAvailable(s)) {
                return true;
            }
        }
        return false;
    }

    public interface ServiceListener {
        void onServicesChanged();
    }

    /**
     * Picks the first custom-URL service in the session manager's filtered list when one is
     * available; otherwise the default or the latest service if that list contains them, then the
     * list's first entry; with an empty list, the default, else the latest, which may be null.
     */
    public static Service getBestService() {
        List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(true, false);
        Service result;
        if (PressReaderApplication.instance.getSessionManager().hasAvailableService()) {
            for (Service s : services) {
                if (s.hasCustomUrl()) {
                    return s;
                }
            }
        }

        Service defaultService = ServiceRegistry.getDefault();
        Service latest = ServiceRegistry.getLatest();
        if (!services.isEmpty()) {
            if (services.contains(defaultService)) {
                result = defaultService;
            } else if (services.contains(latest)) {
                result = latest;
            } else {
                result = services.get(0);
            }
        } else if (defaultService != null) {
            result = defaultService;
        } else {
            result = latest;
        }
        return result;
    }
}
