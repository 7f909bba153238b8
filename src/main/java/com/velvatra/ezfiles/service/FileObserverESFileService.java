/*
 * Started service that watches one local file and broadcasts "check_file_update" through
 * LocalBroadcastHelper when the file is rewritten or deleted. The broadcast carries the path,
 * location and location key. Each start command replaces any earlier observer with one for the new
 * path. Open and create events refresh a stored modification time, and close-after-write counts
 * only when that time has changed. The service cannot be bound, and it stops itself when the
 * intent, path or file is missing.
 */
package com.velvatra.ezfiles.service;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;

import java.io.File;

public class FileObserverESFileService extends Service {
    private String watchedPath;
    /**
     * Baseline modification time, shared with the observer callback; CREATE and OPEN reset it, and
     * CLOSE_WRITE compares against it.
     */
    private long lastModifiedTime;
    private FileObserver observer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void broadcastUpdate(String path, StorageLocation location, int locationKey) {
        Intent sendIntent = new Intent("check_file_update");
        sendIntent.putExtra("location", location);
        sendIntent.putExtra("location_key", locationKey);
        sendIntent.putExtra("filepath", path);
        LocalBroadcastHelper.getInstance().send(sendIntent);
    }

    private void startWatching2(final File target, final StorageLocation location, final int locationKey) {
        // Stops the previous observer first, so only one file is watched at a time.
        stopWatching();
        final String path = watchedPath = target.getAbsolutePath();
        this.lastModifiedTime = target.lastModified();
        observer = new FileObserver(target.getAbsolutePath(), FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String st) {
                // Ignores events from an observer whose path no longer matches watchedPath, for
                // example one still delivering after a newer start.
                if (watchedPath != null && watchedPath.equals(path)) {
                    if (event == FileObserver.CLOSE_WRITE) {
                        File currentTarget = new File(target.getAbsolutePath());
                        // Example: the baseline is 1000 and a rewrite makes lastModified 2000, so
                        // a broadcast is sent. A close with no timestamp change sends nothing.
                        if (lastModifiedTime != currentTarget.lastModified()) {
                            broadcastUpdate(path, location, locationKey);
                        }
                    } else if (event == FileObserver.DELETE_SELF) {
                        broadcastUpdate(path, location, locationKey);
                    } else if (event == FileObserver.CREATE || event == FileObserver.OPEN) {
                        File currentTarget = new File(target.getAbsolutePath());
                        lastModifiedTime = currentTarget.lastModified();
                    }
                }
            }
        };
        observer.startWatching();
    }

    private void stopWatching() {
        if(observer!=null){
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent==null){
            stopSelf();
            return START_NOT_STICKY;
        }
        String filepath = intent.getStringExtra("filepath");
        StorageLocation location = (StorageLocation) intent.getSerializableExtra("location");
        // location is null when the extra is absent, and locationKey defaults to 0.
        int locationKey = intent.getIntExtra("location_key",0);
        if(filepath ==null){
            stopSelf();
            return START_NOT_STICKY;
        }
        File file = new File(filepath);
        if(!file.exists()){
            stopSelf();
            return START_NOT_STICKY;
        }
        startWatching2(file,location,locationKey);
        return START_NOT_STICKY;
    }
}
