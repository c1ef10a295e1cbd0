package com.ralletor.bg.core.server.utl;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The {@link ExpirationCache} is a simple structure that is used to keep objects in memory, which automatically get removed after a certain
 * timeout
 */
public class ExpirationCache<T> {

    /**
     * List with all the cached objects/
     */
    private final Map<String, T> iObjects = Collections.synchronizedMap(new HashMap<String, T>());
    /**
     * List cache expire times.
     */
    private final Map<String, Long> iExpireMap = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * The default timeout of this cache.
     */
    private final long iDefaultExpire;

    /**
     * One daemon sweeper per cache, started by the constructor and never stopped; being a daemon
     * it does not keep the JVM alive.
     */
    private final Thread iThread;

    /**
     * Create an {@link ExpirationCache} with the default 100 seconds timeout
     */
    public ExpirationCache() {
        this(100);
    }

    /**
     * Create an {@link ExpirationCache} with the specified default timeout
     */
    public ExpirationCache(long defaultExpire) {
        iDefaultExpire = defaultExpire;
        iThread = new Thread(removeExpired(), getClass().getSimpleName());
        iThread.setDaemon(true);
        iThread.start();
    }

    /**
     * A thread that automatically removes all the objects that are expired.
     */
    private Runnable removeExpired() {
        return new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Sleeps half the default expiry, seconds times 500 ms, so the default 100
                        // s sweeps every 50 s. Entries can outlive their time until then, but get
                        // checks the time itself.
                        Thread.sleep(iDefaultExpire * 500);
                        // expire all entries that are expired
                        synchronized (iExpireMap) {
                            Iterator<Map.Entry<String, Long>> iter = iExpireMap.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry<String, Long> entry = iter.next();
                                if (System.currentTimeMillis() > entry.getValue()) {
                                    iObjects.remove(entry.getKey());
                                    iter.remove();
                                }
                            }
                        }
                    } catch (ConcurrentModificationException ex) {
                        // can happen, no problem
                    } catch (InterruptedException ex) {
                        // no problem
                    }
                }
            }
        };
    }

    /**
     * @return the default expire time of this {@link ExpirationCache}
     */
    public long getExpire() {
        return iDefaultExpire;
    }

    /**
     * Put an object with the specified name and expires after the default timeout. If an object with the same name exists, it will be replaced.
     *
     * @param name The name to identify the object
     * @param obj The object to be stored.
     */
    public void put(String name, T obj) {
        put(name, obj, iDefaultExpire);
    }

    /**
     * Put an object with the specified name and expires after the time. If an object with the same name exists, it will be replaced.
     *
     * @param name The name to identify the object
     * @param obj The object to be stored.
     * @param expireTime The time in seconds after which the object expires.
     */
    public void put(String name, T obj, long expireTime) {
        // Both maps change under one lock so no reader sees a key in one map only. Seconds become
        // milliseconds: 30 gives now + 30000.
        synchronized (iExpireMap) {
            iObjects.put(name, obj);
            iExpireMap.put(name, System.currentTimeMillis() + expireTime * 1000);
        }
    }

    /**
     * @param name The object with the specified name from this cache.
     *
     * @return The object with the specified name from this cache.
     */
    public T get(String name) {

        // Returns null both for unknown names and for expired ones, which are removed here.
        synchronized (iExpireMap) {
            Long expireTime = iExpireMap.get(name);
            if (expireTime == null) {
                return null;
            }
            if (System.currentTimeMillis() > expireTime) {
                iObjects.remove(name);
                iExpireMap.remove(name);
                return null;
            }
            return iObjects.get(name);
        }
    }

    /**
     * @param name The object with the specified name is returned from this cache, cast to the specified interface.
     *
     * @return The object with the specified name is returned from this cache, cast to the specified interface.
     */
    public <R extends T> R get(String name, Class<R> type) {
        // Unchecked cast; a wrong type fails where the caller uses the result, not here.
        return (R) get(name);
    }
}
