/*
 * A Preference whose layout contains a RadioGroup. On each bind it looks the group up, caches it
 * and then runs an optional callback with the holder so callers can wire the group. getRadioGroup
 * returns null before the first bind and the last bound group after.
 */
package com.velvatra.ezfiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class RadioGroupPreference extends Preference {
    private RadioGroup radioGroup;
    private OnBindCallback bindCallback;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    public interface OnBindCallback {
        void onBind(PreferenceViewHolder holder);
    }

    public void setBindCallback(OnBindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Gives null if the layout lacks this id, and throws ClassCastException if the view is not
        // a RadioGroup.
        radioGroup = (RadioGroup) holder.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.radio_group);
        if (bindCallback != null) {
            bindCallback.onBind(holder);
        }
    }
}
