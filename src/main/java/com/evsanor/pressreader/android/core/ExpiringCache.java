package com.evsanor.pressreader.android.core;

import android.support.v4.util.LruCache;

import java.util.Date;

/**
 * Keyed cache of at most 10 entries, where each entry carries its own absolute expiry time.
 */
public final class ExpiringCache<T> {
    /**
     * Every access locks on this map, so the cache can be shared between threads.
     */
    final LruCache<String, CacheEntry> entries = new LruCache<>(10);

    private final class CacheEntry {
        public final long expiresAt;
        public final T value;

        public CacheEntry(long expiresAt, T value) {
            this.expiresAt = expiresAt;
            this.value = value;
        }
    }

    // returns null if no value with given key or if it's expired
    public final T get(String key) {
        synchronized (entries) {
            CacheEntry entry = entries.get(key);
            // An expiresAt of zero or below means the entry never expires.
            if (entry != null && entry.expiresAt > 0 && entry.expiresAt < new Date().getTime()) {
                // Expired entries are removed only when read, not ahead of time.
                entries.remove(key);
                return null;
            }
            return entry != null ? entry.value : null;
        }
    }

    // expiresAt must be in milliseconds from Unix epoch time
    public final void put(String key, long expiresAt, T value) {
        synchronized (entries) {
            // Putting an existing key replaces its value and expiry.
            entries.put(key, new CacheEntry(expiresAt, value));
        }
    }
}
