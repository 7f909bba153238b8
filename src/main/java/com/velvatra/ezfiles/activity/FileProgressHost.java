package com.velvatra.ezfiles.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.operation.CommandTask;

/** Implemented by FileProgressESFileActivity.
 *
 */
public interface FileProgressHost {

    public boolean hasPendingFragments();

    /**
     * Gives callers that only hold this interface the host as an activity.
     */
    AppCompatActivity getActivity();

    /** The list of running tasks changed. */
    void refreshList();

    /** The task at this position of the list made progress. */
    void updateItemProgress(CommandTask commandTask, int pos, boolean done);
}
