/*
 * Shows one row per CommandTask, with its type, title, size, percentage, count and a progress bar,
 * plus a cancel button. Rows use the view-holder pattern: the holder is stored as the view's tag
 * and reused when the view is recycled. The holder remembers the task it last showed. A new task
 * resets the description and the bar's maximum, while the same task only refreshes changing
 * values. The cancel button aborts whichever task the holder showed most recently.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.operation.TaskProgress;

import java.util.List;

public class TaskProgressAdapter extends ArrayAdapter<CommandTask> {
    private Context context;

    public TaskProgressAdapter(Context context, List<CommandTask> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommandTask task = getItem(position);

        TaskViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_task_progress,
                    parent, false);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            holder = new TaskViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }

        holder.bind(task, position);

        return convertView;
    }

    /**
     * Inner, not static, so bind can reach the adapter's context and getContext.
     */
    public class TaskViewHolder {
        private TextView nameView;
        private TextView typeView;
        private TextView countView;
        private TextView sizeView;
        private TextView percentView;
        private ProgressBar totalProgress;
        private ImageButton cancelButton;
        /**
         * Holds the task's getType() value last shown, so the description is rewritten only when
         * the type changes.
         */
        private int lastTaskId;
        /**
         * The cancel listener reads this at click time, so after recycling it acts on the newly
         * bound task.
         */
        private CommandTask task;

        public TaskViewHolder(View itemView) {
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            typeView = (TextView) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_tv_progress_type);
            nameView = (TextView) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_tv_file_name);
            sizeView = (TextView) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_tv_progress_size);
            percentView = (TextView) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_tv_progress_percent);
            countView = (TextView) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_tv_progress_count);
            cancelButton = (ImageButton) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_ib_cancel);
            cancelButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    task.abort();
                }
            });
            totalProgress = (ProgressBar) itemView.findViewById(
                    com.explorer.filemanager.file.explorer.ex.R.id.file_progress_item_pb_total_progress);
        }

        public void bind(CommandTask task, int position) {
            // A null task leaves whatever the row showed before.
            if (task == null) {
                return;
            }

            TaskProgress stats = task.getStats();
            // Same task as before: only the description is refreshed, and only on a type change;
            // the bar's maximum is kept.
            if (this.task != null && this.task == task) {
                if (lastTaskId != task.getType()) {
                    lastTaskId = task.getType();

                    typeView.setText(task.getDescription());
                }
            } else {
                this.task = task;
                this.lastTaskId = task.getType();
                typeView.setText(task.getDescription());

                // The maximum is set only when a different task is bound, not on later binds of
                // the same task.
                totalProgress.setMax(stats.computeProgressValue());
            }

            // These values are rewritten on every bind, because they change as the task runs.
            nameView.setText(stats.getTitle());
            sizeView.setText(stats.getSizeSummary(getContext()));
            percentView.setText(stats.getProgressPercent());
            // The count summary is formatted into a string resource.
            countView.setText(context.getString(com.explorer.filemanager.file.explorer.ex.R.string.th,
                    stats.getCountSummary()));

            // Progress is set after any new maximum. For example, a maximum of 200 and progress of
            // 50 fills a quarter of the bar.
            totalProgress.setProgress(stats.getProgressValue());
        }
    }
}
