package com.velvatra.ezfiles.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.FileProgressHost;
import com.velvatra.ezfiles.dialog.FileProgressDialogFragment;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import androidx.fragment.app.Fragment;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.operation.TaskProgress;
import com.velvatra.ezfiles.ui.AppNotifications;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Runs every CommandTask of the app and is the Context the tasks work in. A fragment starts and
 * binds the service, hands a task over with runCommand and unbinds; the service then stays in the
 * foreground with the operation notification until its last task has finished.
 *
 * Tasks report their state changes here (onTaskPrepared, onTaskStarted, onTaskProgress,
 * onTaskFinished, onTaskCancelled), possibly from worker threads. The service passes them on to the
 * task's progress dialog, to the registered progress screens and to the notification. Dialogs a task
 * asks for (conflicts, retries) are shown on the activity that started it, or on a registered
 * progress screen; while neither can take them they wait until one can.
 */
public class CommandESFileService extends Service {
    private static final Logger LOG = FileManagerLog.getLogger(CommandESFileService.class);

    private static final int NOTIFICATION_ID = 1;

    private static CommandESFileService instance;

    public class CommandServiceBinder extends Binder {
        public CommandESFileService getService() {
            return CommandESFileService.this;
        }
    }

    private final IBinder binder = new CommandServiceBinder();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Changed on the main thread only: the progress list's adapter shows this list. */
    private final List<CommandTask> tasks = new CopyOnWriteArrayList<CommandTask>();

    private final Map<CommandTask, FileProgressDialogFragment> progressDialogs = new ConcurrentHashMap<CommandTask, FileProgressDialogFragment>();

    private final Map<CommandTask, DialogFragment> pendingDialogs = new HashMap<CommandTask, DialogFragment>();

    private final Map<CommandTask, WeakReference<Activity>> owners = new HashMap<CommandTask, WeakReference<Activity>>();

    private final List<FileProgressHost> listeners = new CopyOnWriteArrayList<FileProgressHost>();

    private volatile boolean foreground;

    private long lastNotificationTime;

    /** The id of the latest start, so a stop never ends a start that came after it. */
    private int lastStartId;

    public static CommandESFileService getInstance() {
        return instance;
    }

    /** True while a task of this service works on the given volume. */
    public static boolean hasRunningOperation(StorageVolume2 volume) {
        CommandESFileService service = instance;
        if (service == null || volume == null) {
            return false;
        }
        for (CommandTask task : service.tasks) {
            if (task.getItems().contains(volume)) {
                return true;
            }
        }
        return false;
    }

    /** True while a task of this service works on a volume of the given location type. */
    public static boolean isBusy(StorageLocation type) {
        CommandESFileService service = instance;
        if (service == null) {
            return false;
        }
        for (CommandTask task : service.tasks) {
            for (StorageVolume2 volume : task.getItems()) {
                if (volume != null && volume.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A start may come through startForegroundService, so the service goes to the foreground
        // at once; the notification turns into the progress one when a task reports.
        startInForeground(AppNotifications.getInstance(this).buildOperationNotification());
        if (tasks.isEmpty()) {
            // The task is handed over through the binding that follows the start. A service that
            // gets none stops once the binding is gone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            }, 10000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts the task. With popup the progress dialog is shown on the activity; either way the
     * activity takes the dialogs the task asks for while it is alive.
     */
    public void runCommand(Activity activity, Fragment fragment, CommandTask task, boolean popup) {
        if (activity == null && fragment != null) {
            activity = fragment.getActivity();
        }
        task.setService(this);
        tasks.add(task);
        owners.put(task, new WeakReference<Activity>(activity));
        if (!foreground) {
            startInForeground(AppNotifications.getInstance(this).buildOperationNotification());
        }
        refreshListeners();
        if (popup && activity != null) {
            showTask(activity, task);
        }
        task.launch();
    }

    public List<CommandTask> getTasks() {
        return tasks;
    }

    /** The running tasks of the given type that work on the given volume. */
    public List<CommandTask> getTasks(StorageVolume2 volume, int type) {
        List<CommandTask> result = new ArrayList<CommandTask>();
        for (CommandTask task : tasks) {
            if (task.getType() == type && task.getItems().contains(volume)) {
                result.add(task);
            }
        }
        return result;
    }

    /**
     * Shows the task on the activity: the dialog it waits on if there is one, otherwise its
     * progress dialog.
     */
    public void showTask(Activity activity, CommandTask task) {
        if (!tasks.contains(task)) {
            return;
        }
        FragmentManager fm = getFragmentManager(activity);
        if (fm == null) {
            return;
        }
        DialogFragment pending = pendingDialogs.remove(task);
        if (pending != null) {
            AndroidUtils.showFragmentDialog(fm, pending, "command_dialog" + System.identityHashCode(task), true);
            return;
        }
        FileProgressDialogFragment dialog = FileProgressDialogFragment.newInstance();
        dialog.setTask(task);
        if (task.getState() == CommandTask.TaskState.STARTED) {
            dialog.onTaskStarted(task);
        }
        progressDialogs.put(task, dialog);
        AndroidUtils.showFragmentDialog(fm, dialog, "command_progress" + System.identityHashCode(task), true);
    }

    public void registerListener(FileProgressHost host) {
        if (!listeners.contains(host)) {
            listeners.add(host);
        }
        showPendingDialogs();
    }

    public void unregisterListener(FileProgressHost host) {
        listeners.remove(host);
    }

    /** Called when a progress screen comes back: refreshes it and shows the dialogs that wait. */
    public void resumeUpdates() {
        refreshListeners();
        showPendingDialogs();
    }

    /**
     * Shows a dialog for the task (a conflict or retry question). The task waits for the answer
     * the dialog passes back to it.
     */
    public void showDialog(final CommandTask task, final DialogFragment dialog) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!tasks.contains(task)) {
                    return;
                }
                FragmentManager fm = findFragmentManager(task);
                if (fm != null) {
                    AndroidUtils.showFragmentDialog(fm, dialog, "command_dialog" + System.identityHashCode(task), true);
                } else {
                    pendingDialogs.put(task, dialog);
                }
            }
        });
    }

    public void onTaskPrepared(final CommandTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshListeners();
                updateNotification(task, true);
            }
        });
    }

    public void onTaskStarted(final CommandTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileProgressDialogFragment dialog = progressDialogs.get(task);
                if (dialog != null) {
                    dialog.onTaskStarted(task);
                }
                refreshListeners();
                updateNotification(task, true);
            }
        });
    }

    /** May come from a worker thread; the dialog and the list post their own view changes. */
    public void onTaskProgress(final CommandTask task, boolean force) {
        if (!tasks.contains(task)) {
            return;
        }
        FileProgressDialogFragment dialog = progressDialogs.get(task);
        if (dialog != null) {
            dialog.updateProgress(task, force);
        }
        int pos = tasks.indexOf(task);
        if (pos >= 0) {
            for (FileProgressHost host : listeners) {
                host.updateItemProgress(task, pos, false);
            }
        }
        updateNotification(task, force);
    }

    public void onTaskFinished(CommandTask task) {
        removeTask(task);
    }

    public void onTaskCancelled(CommandTask task) {
        removeTask(task);
    }

    private void removeTask(final CommandTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!tasks.remove(task)) {
                    return;
                }
                FileProgressDialogFragment dialog = progressDialogs.remove(task);
                if (dialog != null) {
                    dialog.onTaskDone(task);
                }
                pendingDialogs.remove(task);
                owners.remove(task);
                refreshListeners();
                if (tasks.isEmpty()) {
                    stopIfIdle();
                } else {
                    updateNotification(tasks.get(0), true);
                }
            }
        });
    }

    private void stopIfIdle() {
        if (!tasks.isEmpty()) {
            return;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        stopSelf(lastStartId);
    }

    private void refreshListeners() {
        for (FileProgressHost host : listeners) {
            host.refreshList();
        }
    }

    private void showPendingDialogs() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CommandTask task : new ArrayList<CommandTask>(pendingDialogs.keySet())) {
                    FragmentManager fm = findFragmentManager(task);
                    if (fm != null) {
                        AndroidUtils.showFragmentDialog(fm, pendingDialogs.remove(task), "command_dialog" + System.identityHashCode(task), true);
                    }
                }
            }
        });
    }

    /** The task's own activity while it can show dialogs, else a registered progress screen. */
    private FragmentManager findFragmentManager(CommandTask task) {
        WeakReference<Activity> ref = owners.get(task);
        FragmentManager fm = getFragmentManager(ref == null ? null : ref.get());
        if (fm != null) {
            return fm;
        }
        for (FileProgressHost host : listeners) {
            if (!host.hasPendingFragments()) {
                fm = getFragmentManager(host.getActivity());
                if (fm != null) {
                    return fm;
                }
            }
        }
        return null;
    }

    private static FragmentManager getFragmentManager(Activity activity) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return null;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        return fm;
    }

    /** The progress notification, at most once a second unless forced. */
    private void updateNotification(CommandTask task, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastNotificationTime < 1000) {
            return;
        }
        lastNotificationTime = now;
        TaskProgress stats = task.getStats();
        int percent = 0;
        if (stats.isCountMode()) {
            if (stats.getTotalItems() > 0) {
                percent = (int) (stats.getCountValue() * 100L / stats.getTotalItems());
            }
        } else if (stats.getTotalBytes() > 0) {
            percent = (int) (stats.getProcessedBytes() * 100L / stats.getTotalBytes());
        }
        String name = stats.getTitle();
        String message = name == null || name.length() == 0 ? task.getDescription()
                : task.getDescription() + ": " + name;
        Notification notification = AppNotifications.getInstance(this)
                .buildProgressNotification(message, Math.max(0, Math.min(100, percent)));
        if (foreground) {
            AppNotifications.getInstance(this).showNotification(NOTIFICATION_ID, notification);
        } else {
            startInForeground(notification);
        }
    }

    private void startInForeground(Notification notification) {
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }
}
