/*
 * Video player settings, kept in VideoPlayerPrefs' own SharedPreferences file. Turning on
 * use_custom_codec starts CodecTestTask, which installs the codec from its zip in the background.
 * If that fails and the libraries are still missing, the preference is reset and a toast shows;
 * otherwise the codec is loaded and a hosting VideoPlayerESFileActivity is notified. Turning it
 * off resets the ffmpeg state and loads the default codec if it is installed. The change listener
 * is active only between onResume and onPause.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.user.VideoPlayerPrefs;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.viewer.CodecLoader;
import com.velvatra.ezfiles.viewer.VideoPlayerESFileActivity;

import java.util.logging.Logger;

public class VideoPlayerSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static Logger log = Logger.getLogger("FileManager.SettingsVideoPlayerFragment");

    class CodecTestTask extends PriorityAsyncTask<Void, Integer, Boolean> {

        private Context context;

        CodecTestTask(Context context) {
            super(Priority.HIGH);

            this.context = context;

        }

        @Override
        protected Boolean doInBackground(Void... paramVarArgs) {
            // Returns the result of installing from the codec zip; false sends onPostExecute into
            // the library check.
            return CodecLoader.installCustomCodec(context, CodecLoader.getCodecZipPath());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // The codec may be installed already. Check again.
                if (!CodecLoader.areLibrariesPresent(context)) {
                    if (getActivity() != null) {
                        // Unchecking the box fires the change listener again while it is
                        // registered, which runs the disable path. When detached, the preference
                        // is written directly instead.
                        CheckBoxPreference custom = (CheckBoxPreference)
                                findPreference("use_custom_codec");
                        custom.setChecked(false);
                    } else {
                        VideoPlayerPrefs.setUseCustomCodec(context, false);
                    }
                    Toast.makeText(context, R.string.gu, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached after a successful install, or when a failed install still left the
            // libraries present.
            CodecLoader.loadCustomCodec(context);

            if (getActivity() instanceof VideoPlayerESFileActivity) {
                ((VideoPlayerESFileActivity) getActivity()).onCodecChanged();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setPreferencesFromResource, so the screen reads and writes
        // VideoPlayerPrefs' file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(VideoPlayerPrefs.getPrefsName());

        setPreferencesFromResource(R.xml.l, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        if ("use_custom_codec".equals(key)) {
            boolean enable = VideoPlayerPrefs.isUseCustomCodec(context);
            if (enable) {
                if (SdkVersions.isRuntimeOverrideOff()) {
                    SdkVersions.ignoreSdkLevel(Build.VERSION_CODES.P);
                }
                new CodecTestTask(context).executeParallel();
            } else {
                CodecLoader.resetFfmpegState();
                if (CodecLoader.isDefaultCodecInstalled(context)) {
                    CodecLoader.loadDefaultCodec(context);
                }
                // Only a VideoPlayerESFileActivity host is notified. Any other host is treated as
                // unreachable.
                if (getActivity() instanceof VideoPlayerESFileActivity) {
                    ((VideoPlayerESFileActivity) getActivity()).onCodecChanged();
                } else {
                    AssertUtils.failUnreachable();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so changes made elsewhere do not start codec work here.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

}
