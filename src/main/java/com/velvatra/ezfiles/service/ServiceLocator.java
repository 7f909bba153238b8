package com.velvatra.ezfiles.service;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * What the local HTTP server needs from the app: the port it listens on, the sessions it reads
 * files through, and a place to report how many clients are connected.
 * <p>
 * Browsers of locations that need the server register their session while they show it; the
 * server serves a location through the registered session, or through the factory's session of
 * that location when none is registered.
 */
public class ServiceLocator {

    /** Told when the number of open client connections changes. */
    public interface ConnectionListener {
        void onConnectionCountChanged(int count);
    }

    private static ServiceLocator instance;

    private final Context context;
    private final Map<String, FileSession> sessions = new HashMap<>();
    private final Map<String, Integer> registrations = new HashMap<>();
    private int port = -1;
    private int connectionCount;
    private ConnectionListener listener;

    public static synchronized ServiceLocator getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceLocator(context.getApplicationContext());
        }
        return instance;
    }

    private ServiceLocator(Context context) {
        this.context = context;
    }

    private static String keyOf(StorageLocation location, int locationKey) {
        return location.getCode() + ":" + locationKey;
    }

    /**
     * The media port (ServerSettings "media_port"). It is read once and then kept, so a running
     * server, which holds the port, does not make it look taken.
     */
    public synchronized int getPort() {
        if (port <= 0) {
            port = ServerSettings.getMediaPort(context);
        }
        return port;
    }

    /** Forgets the kept port, e.g. after the server failed to listen on it. */
    public synchronized void resetPort() {
        port = -1;
    }

    public synchronized void register(FileSession session) {
        String key = keyOf(session.getLocation(), session.getLocationKey());
        Integer count = registrations.get(key);
        registrations.put(key, count == null ? 1 : count + 1);
        sessions.put(key, session);
    }

    public synchronized void unregister(FileSession session) {
        String key = keyOf(session.getLocation(), session.getLocationKey());
        Integer count = registrations.get(key);
        if (count == null || count <= 1) {
            registrations.remove(key);
            sessions.remove(key);
        } else {
            registrations.put(key, count - 1);
        }
    }

    /** The session the server reads the location's files through. */
    public synchronized FileSession getSession(StorageLocation location, int locationKey) {
        if (location == null) {
            return null;
        }
        FileSession session = sessions.get(keyOf(location, locationKey));
        if (session != null) {
            return session;
        }
        return FileSessionFactory.getSession(location, locationKey);
    }

    public void updateConnectionCount(int count) {
        ConnectionListener current;
        synchronized (this) {
            connectionCount = count;
            current = listener;
        }
        if (current != null) {
            current.onConnectionCountChanged(count);
        }
    }

    public synchronized int getConnectionCount() {
        return connectionCount;
    }

    public synchronized void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }
}
