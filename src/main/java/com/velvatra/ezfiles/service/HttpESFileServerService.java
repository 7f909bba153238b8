/*
 * Keeps FileHttpServer listening on the ServiceLocator's port for as long as the service lives.
 * The static start builds the request. onStartCommand goes to the foreground when asked, holds the
 * requested location's FileSession, starts the server unless it is already running, and arms the
 * idle timer. ServiceLocator reports connection counts through onConnectionCountChanged, which
 * arms or cancels that timer on the main thread. onDestroy stops the server, releases every held
 * session and leaves the foreground.
 */
package com.velvatra.ezfiles.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the local HTTP server (FileHttpServer) that streams files of any location to players and
 * other apps, at http://localhost:port/scheme/index/path (buildUri).
 * <p>
 * start(...) extras: the location and volume index whose session is held while the service runs;
 * restart stops a running server first; notify runs it in the foreground with a notification that
 * reopens contentIntent; autoStop lets it stop itself once no client has been connected for
 * IDLE_TIMEOUT_MS (a start without autoStop keeps it until stop()).
 */
public class HttpESFileServerService extends Service implements ServiceLocator.ConnectionListener {

    private static final Logger logger = FileManagerLog.getLogger(HttpESFileServerService.class);

    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_LOCATION_KEY = "location_key";
    public static final String EXTRA_RESTART = "restart";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_AUTO_STOP = "auto_stop";
    public static final String EXTRA_CONTENT_INTENT = "content_intent";

    static final long IDLE_TIMEOUT_MS = 60 * 1000L;
    private static final String CHANNEL_ID = "media_server";
    private static final int NOTIFICATION_ID = 0x4854;

    /**
     * True from onCreate to onDestroy, even when the server failed to listen.
     */
    private static volatile boolean running;

    private FileHttpServer server;
    private ServiceLocator locator;
    private final List<FileSession> heldSessions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once any start arrives without autoStop, this stays true for the life of the service and
     * idleStop never stops it.
     */
    private boolean keepRunning;
    private boolean foreground;

    private final Runnable idleStop = new Runnable() {
        @Override
        public void run() {
            // Checked again when the timer fires, because a client may have connected since it was
            // posted.
            if (!keepRunning && locator.getConnectionCount() == 0) {
                logger.fine("HTTP server idle, stopping");
                stopSelf();
            }
        }
    };

    public static void start(Context context, StorageLocation location, int locationKey, boolean restart,
            boolean notify, boolean autoStop, Intent contentIntent) {
        Intent intent = new Intent(context, HttpESFileServerService.class);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_LOCATION_KEY, locationKey);
        intent.putExtra(EXTRA_RESTART, restart);
        intent.putExtra(EXTRA_NOTIFY, notify);
        intent.putExtra(EXTRA_AUTO_STOP, autoStop);
        if (contentIntent != null) {
            intent.putExtra(EXTRA_CONTENT_INTENT, contentIntent);
        }
        // startForegroundService is used only when notify is set on API 26 and above, because only
        // then does onStartCommand call startForeground.
        if (notify && Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, HttpESFileServerService.class));
    }

    public static boolean isRunning() {
        return running;
    }

    /** The server URL of the item on the given port. */
    public static Uri buildUri(int port, FileItem item) {
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority("localhost:" + port)
                .path(FileHttpServer.buildPath(item))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        locator = ServiceLocator.getInstance(this);
        // The locator is shared and this service registers as its connection listener; onDestroy
        // clears the listener.
        locator.setConnectionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Restarted by the system without a request: nothing to serve.
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean notify = intent.getBooleanExtra(EXTRA_NOTIFY, false);
        if (notify) {
            Intent contentIntent = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
            // Each start with notify posts the notification again, with that start's content
            // intent.
            startForeground(NOTIFICATION_ID, buildNotification(contentIntent));
            foreground = true;
        }
        if (intent.getBooleanExtra(EXTRA_RESTART, false)) {
            // The old server is stopped before startServer, so startServer creates a new one;
            // sessions held earlier are kept.
            stopServer();
        }
        if (!intent.getBooleanExtra(EXTRA_AUTO_STOP, false)) {
            keepRunning = true;
        }

        StorageLocation location = (StorageLocation) intent.getSerializableExtra(EXTRA_LOCATION);
        if (location != null) {
            // The key defaults to 0. Sessions pile up across starts, and holdSession keeps each
            // one only once.
            holdSession(locator.getSession(location, intent.getIntExtra(EXTRA_LOCATION_KEY, 0)));
        }

        if (!startServer()) {
            // stopSelf leads to onDestroy, which releases any session this start just acquired.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each successful start restarts the idle countdown; with keepRunning set it only cancels
        // a pending stop.
        scheduleIdleStop();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind; the service is driven only through start and stop.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Pending callbacks are dropped first, so idleStop cannot run after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        locator.setConnectionListener(null);
        stopServer();
        for (FileSession session : heldSessions) {
            session.release();
        }
        heldSessions.clear();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionCountChanged(final int count) {
        // The count may arrive on a server thread, so it is handled on the main handler that owns
        // idleStop. A count of 0 starts the 60-second countdown; any other count cancels it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    scheduleIdleStop();
                } else {
                    handler.removeCallbacks(idleStop);
                }
            }
        });
    }

    private void scheduleIdleStop() {
        // Any pending stop is removed first, so repeated calls leave at most one stop waiting.
        handler.removeCallbacks(idleStop);
        if (!keepRunning) {
            handler.postDelayed(idleStop, IDLE_TIMEOUT_MS);
        }
    }

    private void holdSession(FileSession session) {
        if (session != null && !heldSessions.contains(session)) {
            // Each distinct session is acquired once here and released once in onDestroy.
            session.acquire();
            heldSessions.add(session);
        }
    }

    private boolean startServer() {
        // A live server is reused; a server that has died is replaced.
        if (server != null && server.isAlive()) {
            return true;
        }
        int port = locator.getPort();
        try {
            server = new FileHttpServer(locator, port);
            // The read timeout comes from NanoHTTPD, and false starts the listener on a non-daemon
            // thread.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            logger.fine("HTTP server listening on " + port);
            return true;
        } catch (IOException e) {
            logger.severe("HTTP server cannot listen on " + port + ": " + e.getMessage());
            // The kept port is dropped so the next start picks a free one.
            locator.resetPort();
            server = null;
            return false;
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private Notification buildNotification(Intent contentIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only if it does not exist yet, at low importance.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.media_server_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_media_note)
                .setContentTitle(getString(R.string.media_server_running))
                .setOngoing(true)
                .setShowWhen(false);
        if (contentIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later start replaces the extras of
            // the previous pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
