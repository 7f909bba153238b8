package com.velvatra.ezfiles.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Implemented by FileProgressESFileActivity.
 *
 */
public interface FileProgressHost {

    public boolean hasPendingFragments();

    /**
     * Gives callers that only hold this interface the host as an activity.
     */
    AppCompatActivity getActivity();
}
