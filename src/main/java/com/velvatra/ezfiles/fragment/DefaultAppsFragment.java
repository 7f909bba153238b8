/*
 * Lists the default apps saved in ResolverPrefs for each MIME type and lets the user remove them.
 * onViewCreated builds an AppListAdapter, whose constructor and refresh reload every saved default
 * through loadAppGroups, which turns each MIME key into one MimeEntry and sorts the entries by
 * type and then extension. getView draws one row per component from PackageManager data. Tapping
 * clear, or finding a component that no longer resolves, goes through setPreferredApp, which edits
 * the prefs and then reloads the whole list. A compatibility switch, hidden unless
 * SdkVersions.isSdkAtLeast24Gate7() holds, saves a mode flag. When the file URI plugin is missing,
 * it shows a dialog whose confirm action opens a store page instead.
 */
package com.velvatra.ezfiles.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.dialog.ConfirmDialog;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultAppsFragment extends Fragment implements ConfirmDialog.ConfirmListener {
    ListView listView;
    Switch compatibilitySwitch;

    /**
     * Assigned in onViewCreated before the adapter is created, so getView can rely on it; it is
     * null before onViewCreated has run.
     */
    PackageManager packageManager;

    /**
     * Caches the three child views of a row. getView stores it as the row's tag, so recycled rows
     * skip findViewById.
     */
    class ViewHolder {
        TextView mimeTypeView;
        TextView extensionView;
        LinearLayout componentContainer;

        ViewHolder(View fragment) {
            mimeTypeView = (TextView) fragment.findViewById(R.id.mimetype);
            extensionView = (TextView) fragment.findViewById(R.id.extension);
            componentContainer = (LinearLayout) fragment.findViewById(R.id.component_container);
        }
    }

    /**
     * Orders entries by MIME type and breaks ties by extension. Both use
     * AndroidUtils.compareNullable, so entries with a null type or extension can still be sorted.
     * For example, "image/png" sorts before "text/plain" whatever their extensions.
     */
    class EntryComparator implements Comparator<MimeEntry> {

        @Override
        public int compare(MimeEntry lhs, MimeEntry rhs) {
            int ret = AndroidUtils.compareNullable(lhs.mimeType, rhs.mimeType);

            if (ret == 0) {
                ret = AndroidUtils.compareNullable(lhs.extension, rhs.extension);
            }

            return ret;
        }

    }

    class MimeEntry {
        String mimeType;
        Set<ComponentName> components;
        String extension;

        /**
         * The set removes duplicates, so a component saved twice for one type shows once. The loop
         * overwrites extension for each record, so the last record's data wins; an empty list
         * leaves it null.
         */
        MimeEntry(String mime, List<ActionRecord> records) {
            mimeType = mime;

            components = new HashSet<>();
            for (ActionRecord record : records) {
                components.add(record.component);

                extension = record.data;
            }
        }
    }

    class AppListAdapter extends ArrayAdapter<MimeEntry> {

        AppListAdapter(Context context) {
            // The resource id is 0 because getView inflates its own layout and never uses the
            // ArrayAdapter default.
            super(context, 0);

            refresh();
        }

        /**
         * Clears the adapter and reloads every entry from prefs. It runs at construction and after
         * each removal, so the list always mirrors ResolverPrefs rather than being patched in
         * place.
         */
        void refresh() {
            clear();
            addAll(loadAppGroups(getContext()));
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_default_app_type, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MimeEntry entry = getItem(position);
            holder.mimeTypeView.setText(entry.mimeType);
            if (!TextUtils.isEmpty(entry.extension)) {
                // An extension "pdf" shows as ".pdf". The else branch blanks the text so a
                // recycled row does not keep the previous entry's extension.
                holder.extensionView.setText("." + entry.extension);
            } else {
                holder.extensionView.setText("");
            }
            // Recycled rows still hold the previous entry's component views, so they are removed
            // before this entry's views are added.
            holder.componentContainer.removeAllViews();
            if (entry.components.size() == 0) {
                AssertUtils.debugLog("no component default mimetype : " + entry.mimeType);
                // An entry with no components is removed by clearing all defaults for its type
                // (null component). The call is posted to the main looper so the adapter is not
                // cleared and reloaded while the list is still asking it for views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setPreferredApp(AppListAdapter.this, entry.mimeType, null);
                    }
                });
            } else {
                for (final ComponentName component : entry.components) {
                    try {
                        View componentView = inflater.inflate(R.layout.item_default_app_component,
                                holder.componentContainer, false);

                        ImageView icon = (ImageView) componentView.findViewById(R.id.icon);
                        TextView appNameView = (TextView) componentView.findViewById(R.id.app_name);
                        TextView activityNameView = (TextView) componentView.findViewById(R.id.activity_name);

                        // Throws NameNotFoundException when the component is no longer installed;
                        // the catch below handles that.
                        ActivityInfo ainfo = packageManager.getActivityInfo(component, 0);
                        CharSequence appname = null;
                        if (ainfo.applicationInfo != null) {
                            appname = ainfo.applicationInfo.loadLabel(packageManager);
                        }
                        CharSequence activityname = ainfo.loadLabel(packageManager);

                        icon.setImageDrawable(ainfo.loadIcon(packageManager));

                        activityNameView.setText(activityname);
                        // The app label shows only when it differs from the activity label. A null
                        // app label counts as different.
                        if (!activityname.equals(appname)) {
                            appNameView.setText(appname);
                            appNameView.setVisibility(View.VISIBLE);
                        } else {
                            appNameView.setText("");
                            appNameView.setVisibility(View.GONE);
                        }

                        // Clear removes only this component from the defaults for this MIME type,
                        // then the list reloads.
                        componentView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                setPreferredApp(AppListAdapter.this, entry.mimeType, component);
                            }
                        });

                        componentView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Returns false when detached, so the long press is not consumed.
                                if (getActivity() == null) {
                                    return false;
                                }
                                Intent intent = FileIntents.appDetailsIntent(component.getPackageName());
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Shown when no activity can handle the app details intent.
                                    Toast.makeText(getActivity(), R.string.qb, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        });
                        holder.componentContainer.addView(componentView);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A component that no longer resolves is removed from this type's
                        // defaults. The removal is deferred for the same reason as the empty-entry
                        // case above.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setPreferredApp(AppListAdapter.this, entry.mimeType, component);
                            }
                        });
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Creates one MimeEntry per key in ResolverPrefs.getAllDefaults. An empty map gives an empty
     * list, and the list's empty view then shows.
     */
    private List<MimeEntry> loadAppGroups(Context context) {
        List<MimeEntry> entries = new ArrayList<>();

        Map<String, List<ActionRecord>> defaults = ResolverPrefs.getAllDefaults(context);
        Set<String> keys = defaults.keySet();
        for (String key : keys) {
            List<ActionRecord> list = defaults.get(key);
            entries.add(new MimeEntry(key, list));
        }

        Collections.sort(entries, new EntryComparator());

        return entries;
    }

    /**
     * Loads the saved mode into the switch and then installs the listener. Both onViewCreated and
     * onStart call it, and each call replaces the earlier listener.
     */
    private void setupCompatibilitySwitch() {
        boolean enabled = ResolverPrefs.isCompatibilityMode(getContext());

        compatibilitySwitch.setChecked(enabled);
        compatibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (getContext() == null) {
                    return;
                }

                // Turning the switch on without the plugin shows the dialog and flips the switch
                // back. That setChecked(false) re-enters this listener with isChecked false, which
                // takes the else branch and saves false.
                if (isChecked && !FileIntents.isFileUriPluginInstalled(getContext())) {
                    if (!AndroidUtils.isFragmentReady(DefaultAppsFragment.this, true)) {
                        return;
                    }
                    showCompatibilityDialog();
                    compatibilitySwitch.setChecked(false);
                } else {
                    ResolverPrefs.setCompatibilityMode(getContext(), isChecked);
                }
            }
        });
    }

    private void showCompatibilityDialog() {
        ConfirmDialog dlg = ConfirmDialog.newInstance(0, R.string.or,
                R.string.mz, android.R.string.cancel, true);
        // The target fragment makes the dialog's result reach onConfirm and onDecline here.
        dlg.setTargetFragment(this, 0);
        AndroidUtils.showFragmentDialog(getFragmentManager(), dlg, "fileuri", true);
    }

    /**
     * A null component clears every default for the MIME type; otherwise only that component is
     * removed. It returns early when detached because the prefs need a context.
     */
    private void setPreferredApp(AppListAdapter adapter, String mime, ComponentName component) {
        if (getContext() == null) {
            return;
        }

        if (component == null) {
            ResolverPrefs.clearDefaults(getContext(), mime);
        } else {
            ResolverPrefs.removeDefault(getContext(), mime, component);
        }
        // Reloads the whole list from prefs, so removed rows disappear and any remaining
        // components are redrawn.
        adapter.refresh();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        packageManager = getContext().getPackageManager();
        Context context = getContext();

        listView = (ListView) v.findViewById(R.id.list);
        View emptyView = v.findViewById(R.id.empty);
        // The empty view appears automatically whenever the adapter has no entries.
        listView.setEmptyView(emptyView);

        compatibilitySwitch = (Switch) v.findViewById(R.id.compatibility_mode);
        if (!SdkVersions.isSdkAtLeast24Gate7()) {
            compatibilitySwitch.setVisibility(View.GONE);
        }

        AppListAdapter adapter = new AppListAdapter(context);
        listView.setAdapter(adapter);

        setupCompatibilitySwitch();
    }

    /**
     * Opens the plugin's store listing through a market: URI, and shows a toast if no app can
     * handle it.
     */
    @Override
    public void onConfirm(ConfirmDialog dialog) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.alphainventor.plugin.fileuri"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.qb, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing to do here, because the switch was already turned back off when the dialog was
     * shown.
     */
    @Override
    public void onDecline(ConfirmDialog dialog) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's layout_ attributes are not applied
        // against a container.
        return inflater.inflate(R.layout.fragment_default_apps, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the saved mode again each time the fragment starts, for example after the user
        // returns from the store.
        setupCompatibilitySwitch();
    }
}
