/*
 * Lists running command tasks and shows their progress. onCreate sets up the list and binds to
 * CommandESFileService. When the connection arrives, the activity registers itself as a listener
 * and builds the adapter from the service's task list. refreshList and updateItemProgress are the
 * FileProgressHost callbacks; both post their work to the UI thread, so they can be called from
 * any thread. onResume asks a connected service to resume updates, and onDestroy unregisters and
 * unbinds.
 */
package com.velvatra.ezfiles.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvatra.ezfiles.listener.ItemClickListener;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.widget.TaskProgressAdapter;

/**
 * FileProgress activity used to display the progress of running commands.
 *
 */
public class FileProgressESFileActivity extends AppCompatActivity implements FileProgressHost {

    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so openItem,
     * unbindCommandService and onResume each check it before use.
     */
    private CommandESFileService service;
    /**
     * Created in onServiceConnected from the service's task list.
     */
    private TaskProgressAdapter adapter;

    private void openItem(int pos) {
        if (service == null) return;
        // Ignores a position the service's list no longer has; for example, a click on row 3 after
        // the list has shrunk to 2 tasks does nothing.
        if (pos < 0 || pos >= service.getTasks().size()) return;
        CommandTask commandTask = service.getTasks().get(pos);
        service.showTask(this, commandTask);
    }

    /**
     * Set when bindService is called, not when the connection arrives, so unbindCommandService
     * also releases a binding that is still pending. Clearing it on unbind stops a second
     * unbindService, which would throw IllegalArgumentException for an unregistered connection.
     */
    private boolean bound;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CommandESFileService.CommandServiceBinder commandBinder = (CommandESFileService.CommandServiceBinder) binder;
            service = commandBinder.getService();
            service.registerListener(FileProgressESFileActivity.this);

            // openItem indexes the same service.getTasks() list, so list positions match task
            // indices.
            adapter = new TaskProgressAdapter(FileProgressESFileActivity.this, service.getTasks());
            listView.setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private void bindCommandService() {
        bound = true;
        Intent commandIntent = new Intent(this, CommandESFileService.class);
        bindService(commandIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds even when the connection never arrived, so a late one is not delivered here.
     */
    public void unbindCommandService() {
        if (bound) {
            bound = false;
            if(service != null) {
                service.unregisterListener(this);
            }
            unbindService(serviceConnection);
        }
    }

    public void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void updateItemProgress(final CommandTask commandTask, final int pos, boolean done) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getChildAt takes an index among the visible rows, so the adapter position is
                // shifted by the first visible position: pos 7 with first visible 5 gives child 2.
                // A row scrolled off screen gives null and is skipped; its view comes from the
                // adapter again when it scrolls back in.
                View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                if (view != null) {
                    // The tag is the holder the adapter stored on the row view, and binding it
                    // redraws only this row rather than the whole list.
                    TaskProgressAdapter.TaskViewHolder viewHolder = (TaskProgressAdapter.TaskViewHolder) view.getTag();
                    viewHolder.bind(commandTask, pos);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.explorer.filemanager.file.explorer.ex.R.layout.activity_file_progress);

        // Keep the screen on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = (Toolbar) findViewById(com.explorer.filemanager.file.explorer.ex.R.id.toolbar);
        listView = (ListView) findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_lv_list);

        emptyView = (TextView) findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_empty);
        // ListView shows the empty view whenever its adapter is missing or empty, which also
        // covers the time before the service connects.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> adapter, View view, int position, long l) {
                openItem(position);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // BIND_AUTO_CREATE starts the service if it is not running, and the binding is then held
        // until onDestroy.
        bindCommandService();
    }

    @Override
    protected void onDestroy() {
        unbindCommandService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) {
            service.resumeUpdates();
        }
    }

    @Override
    public boolean hasPendingFragments() {
        // isStateSaved is true after the activity's state has been saved, when committing a
        // fragment transaction would throw IllegalStateException.
        return getSupportFragmentManager().isStateSaved();
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }
}
