/*
 * Builds the per-location display settings screen: view type, icon size, sort order, hidden files
 * and an optional "apply to all" toggle. Arguments choose the SharedPreferences file, and
 * updatePreferenceValues rekeys each preference to a folder-scoped or unscoped key. The view-type
 * and icon-size radio groups are wired in bind callbacks, while sort and hidden-file changes go
 * through change listeners. In apply-to-all mode each write calls clearPrefsWithPrefix with the
 * setting's key, stores the value with a null folder path and refreshes a parent
 * OptionSheetFragment. The updating flag makes onSharedPreferenceChanged skip these writes, and
 * that listener is registered only between onResume and onPause.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.RadioGroupPreference;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.dialog.OptionSheetFragment;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.UnknownFormatConversionException;

public class FileViewSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The storage location from the fragment arguments. It is passed to every ViewPrefs call and
     * checked against StorageLocation.APP to hide some settings.
     */
    private StorageLocation location;
    /**
     * Result of StorageLocation.sanitizeCount on the location and the "locationKey" argument. It
     * forms part of the prefs file name and is passed to every ViewPrefs call.
     */
    private int locationId;
    /**
     * Folder whose settings are edited. A null value, like showAnalysis being true, turns off
     * folder scoping.
     */
    private String folderPath;
    private boolean showAnalysis;
    /**
     * Set to true around bulk ViewPrefs writes so that onSharedPreferenceChanged returns early
     * instead of clearing and refreshing again.
     */
    private boolean updating;

    private RadioGroupPreference viewTypePref;
    private RadioGroup viewTypeGroup;
    /**
     * Radio button id checked when the group was last bound. The click listener compares taps
     * against it to catch a tap on the option already selected.
     */
    private int viewTypeChecked;
    private RadioGroupPreference iconSizePref;
    private RadioGroup iconSizeGroup;
    private int iconSizeChecked;
    private ListPreference sortPref;
    private CheckBoxPreference showHiddenPref;
    private CheckBoxPreference applyToAllPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences();
    }

    private void initPreferences() {
        // With no arguments the host activity is finished, and nothing is inflated or bound.
        Bundle bundle = getArguments();
        if (bundle == null) {
            getActivity().finish();
            return;
        }
        Object serObj = bundle.getSerializable("location");
        location = (StorageLocation)serObj;
        int locKey = bundle.getInt("locationKey");
        // locationId comes from sanitizeCount rather than straight from the "locationKey"
        // argument.
        locationId = StorageLocation.sanitizeCount(location, locKey);
        folderPath = bundle.getString("folderPath");
        showAnalysis = bundle.getBoolean("show_analysis", false);

        String prefName = ViewPrefs.buildPrefsName(location, locationId, showAnalysis);
        // The file name has to be set before addPreferencesFromResource, so the inflated
        // preferences read from and persist to the file that ViewPrefs.buildPrefsName chooses for
        // this location and mode.
        getPreferenceManager().setSharedPreferencesName(prefName);
        addPreferencesFromResource(R.xml.g);

        applyToAllPref = (CheckBoxPreference)findPreference("apply_to_all");
        viewTypePref = (RadioGroupPreference)findPreference("view_type");
        iconSizePref = (RadioGroupPreference)findPreference("icon_size");
        sortPref = (ListPreference)findPreference("sort_type");
        showHiddenPref = (CheckBoxPreference)findPreference("show_hidden");

        // For example, folderPath "/sdcard/Music" with showAnalysis false gives folder-scoped
        // keys. A null path or analysis mode keeps the XML keys and hides the apply-to-all toggle.
        if (isFolderScoped()) {
            // At creation the keys are always folder-scoped, even if the stored apply-to-all value
            // is checked.
            updatePreferenceValues(folderPath);
        } else {
            applyToAllPref.setVisible(false);
        }
        bindSortType();
        bindShowHidden();

        viewTypePref.setBindCallback(new RadioGroupPreference.OnBindCallback() {
            @Override
            public void onBind(PreferenceViewHolder holder) {
                bindViewTypeGroup(holder);
            }
        });
        iconSizePref.setBindCallback(new RadioGroupPreference.OnBindCallback() {
            @Override
            public void onBind(PreferenceViewHolder holder) {
                bindIconSizeGroup(holder);
            }
        });
        // The listener returns true in every case, so the checkbox always persists its new value.
        // Only Boolean values rekey the other preferences.
        applyToAllPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    boolean bool = (Boolean)newValue;
                    if (bool) {
                        onApplyToAllChanged(true);
                    } else {
                        onApplyToAllChanged(false);
                    }
                }
                return true;
            }
        });

        // Removal runs last, after all lookups and listeners are set up, so the earlier
        // findPreference calls still find these entries.
        hideAppOnlyPrefs();
        hideViewCategoryForAnalysis();
    }

    /**
     * Runs each time the icon-size row is bound. The row is made non-focusable and non-clickable,
     * and the radio group is re-read from ViewPrefs for the current folder.
     */
    private void bindIconSizeGroup(PreferenceViewHolder holder) {
        final Context context = getActivity().getApplicationContext();
        View items = holder.itemView;
        items.setFocusable(false);
        items.setClickable(false);

        int iconSize = ViewPrefs.getIconSize(context, location, locationId, folderPath, showAnalysis);

        iconSizeGroup = iconSizePref.getRadioGroup();
        // Without a radio group the bind sends a report and returns, so no check state or
        // listeners are applied for this bind.
        if (iconSizeGroup == null) {
            ReportBuilder bdr = Reporter.create();
            bdr.begin();
            bdr.setName("CRITICAL: onBindRadioGroup 2");
            bdr.send();
            return;
        }
        // A stored size of 4 selects large. Any other value, including the 2 that iconSizeFromId
        // gives for medium, selects medium.
        if (iconSize == 4) {
            iconSizeGroup.check(R.id.icon_large);
            iconSizeChecked = R.id.icon_large;
        } else {
            iconSizeGroup.check(R.id.icon_medium);
            iconSizeChecked = R.id.icon_medium;
        }

        RadioButton buttonMedium = (RadioButton) iconSizeGroup.findViewById(R.id.icon_medium);
        RadioButton buttonLarge = (RadioButton) iconSizeGroup.findViewById(R.id.icon_large);
        SdkVersions.applyRadioPaddingFix(buttonMedium);
        SdkVersions.applyRadioPaddingFix(buttonLarge);

        // Clicking the already checked option re-applies it to all folders
        ViewClickListener clickListener = new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // RadioGroup does not fire onCheckedChanged for a tap on the button already
                // checked. For example, with large checked at bind and apply-to-all on, tapping
                // large calls setIconSize(context, 4).
                if (iconSizeChecked == v.getId()) {
                    if (isApplyToAll()) {
                        int iconSize = iconSizeFromId(v.getId());
                        setIconSize(context, iconSize);
                    }
                }
            }
        };
        buttonMedium.setOnClickListener(clickListener);
        buttonLarge.setOnClickListener(clickListener);

        // Every real selection change is written through setIconSize, which picks the scoped or
        // the unscoped write from the toggle's current state.
        iconSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int iconSize = iconSizeFromId(checkedId);
                setIconSize(context, iconSize);
            }
        });
    }

    private void bindShowHidden() {
        // The initial checkbox state comes from ViewPrefs rather than from the preference's own
        // key, either for the folder or, in the else branch, with a null path.
        if (!isApplyToAll()) {
            showHiddenPref.setChecked(ViewPrefs.isShowHidden(getActivity(), location, locationId, folderPath, showAnalysis));
        } else {
            AssertUtils.failUnreachable();
            showHiddenPref.setChecked(ViewPrefs.isShowHidden(getActivity(), location, locationId, null, showAnalysis));
        }
        showHiddenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context ctx = getContext();
                if (ctx == null) {
                    return true;
                }
                if (!(newValue instanceof Boolean)) {
                    return true;
                }
                // In apply-to-all mode the listener writes the value itself and returns false, so
                // the Preference does not persist it under its current key. In every other case
                // true lets the default persistence run.
                if (isApplyToAll()) {
                    updating = true;
                    ViewPrefs.clearPrefsWithPrefix(ctx, location, locationId, showAnalysis, "show_hidden");
                    ViewPrefs.setShowHidden(ctx, location, locationId, null, showAnalysis, (Boolean) newValue);
                    updating = false;
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof OptionSheetFragment) {
                        ((OptionSheetFragment)fragment).refresh();
                    }
                    return false;
                }
                return true;
            }
        });
    }

    private void bindSortType() {
        String stringSort;
        if (!isApplyToAll()) {
            stringSort = ViewPrefs.getSortType(
                getActivity(), location, locationId, folderPath, showAnalysis);
        } else {
            AssertUtils.failUnreachable();
            stringSort = ViewPrefs.getSortType(
                getActivity(), location, locationId, null, showAnalysis);
        }
        // ListPreference.setValue also persists the value under the preference's current key. At
        // this point that key is the folder-scoped key or the XML default.
        sortPref.setValue(stringSort);
        sortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context ctx = getContext();
                if (ctx == null) {
                    return true;
                }
                if (!(newValue instanceof String)) {
                    return true;
                }

                // Same pattern as the hidden-files listener: clear and write unscoped, refresh the
                // parent sheet, then return false to block the default write.
                if (isApplyToAll()) {
                    updating = true;
                    ViewPrefs.clearPrefsWithPrefix(ctx, location, locationId, showAnalysis, "sort_type");
                    ViewPrefs.setSortType(ctx, location, locationId, null, showAnalysis, (String)newValue);
                    updating = false;
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof OptionSheetFragment) {
                        ((OptionSheetFragment)fragment).refresh();
                    }
                    return false;
                }
                return true;
            }
        });
    }
    
    /**
     * Mirrors bindIconSizeGroup for the three view types, reading the stored type for the current
     * folder on each bind.
     */
    private void bindViewTypeGroup(PreferenceViewHolder holder) {
        final Context context = getActivity().getApplicationContext();
        View items = holder.itemView;
        items.setFocusable(false);
        items.setClickable(false);

        int viewType = ViewPrefs.getViewType(context, location, locationId, folderPath, showAnalysis);

        viewTypeGroup = viewTypePref.getRadioGroup();
        if (viewTypeGroup == null) {
            ReportBuilder bdr = Reporter.create();
            bdr.begin();
            bdr.setName("CRITICAL: onBindRadioGroup");
            bdr.send();
            return;
        }
        // Stored values map 0 to list, 2 to grid and 1 to details. Any other value leaves the
        // group unchecked and viewTypeChecked unchanged.
        if (viewType == 0) {
            viewTypeGroup.check(R.id.view_list);
            viewTypeChecked = R.id.view_list;
        } else if (viewType == 2) {
            viewTypeGroup.check(R.id.view_grid);
            viewTypeChecked = R.id.view_grid;
        } else if (viewType == 1) {
            viewTypeGroup.check(R.id.view_details);
            viewTypeChecked = R.id.view_details;
        }

        RadioButton buttonList = (RadioButton) viewTypeGroup.findViewById(R.id.view_list);
        RadioButton buttonGrid = (RadioButton) viewTypeGroup.findViewById(R.id.view_grid);
        RadioButton buttonDetails = (RadioButton) viewTypeGroup.findViewById(R.id.view_details);
        SdkVersions.applyRadioPaddingFix(buttonList);
        SdkVersions.applyRadioPaddingFix(buttonGrid);
        SdkVersions.applyRadioPaddingFix(buttonDetails);

        // Clicking the already checked option re-applies it to all folders
        ViewClickListener clickListener = new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (viewTypeChecked == v.getId()) {
                    if (isApplyToAll()) {
                        int viewType = viewTypeFromId(v.getId());
                        setViewType(context, viewType);
                    }
                }
            }
        };
        buttonList.setOnClickListener(clickListener);
        buttonGrid.setOnClickListener(clickListener);
        buttonDetails.setOnClickListener(clickListener);

        viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int viewType = viewTypeFromId(checkedId);
                setViewType(context, viewType);
            }
        });
    }


    /**
     * Reads the checkbox's current checked state, so the result follows every toggle without any
     * cached copy.
     */
    private boolean isApplyToAll() {
        return applyToAllPref.isChecked();
    }

    /**
     * True only when a folder path was given and analysis mode is off. This matches the condition
     * that shows the apply-to-all toggle.
     */
    private boolean isFolderScoped() {
        return folderPath != null && !showAnalysis;
    }

    /**
     * Inverse of the bind mapping: medium gives 2 and large gives 4. An unknown id falls through
     * to 2.
     */
    private int iconSizeFromId(int id) {
        if (id == R.id.icon_medium) {
            return 2;
        } else if (id == R.id.icon_large) {
            return 4;
        }
        AssertUtils.failUnreachable();
        return 2;
    }

    /**
     * Inverse of bindViewTypeGroup's mapping. Its values are stored and read back by ViewPrefs, so
     * both mappings must change together.
     */
    private int viewTypeFromId(int id) {
        if (id == R.id.view_list) {
            return 0;
        } else if (id == R.id.view_details) {
            return 1;
        } else if (id == R.id.view_grid) {
            return 2;
        }
        AssertUtils.failUnreachable();
        return 0;
    }

    /**
     * For the APP location this removes the whole "settings_etc" category and the icon-size row.
     * The null checks let the XML omit either one.
     */
    private void hideAppOnlyPrefs() {
        if (location == StorageLocation.APP) {
            PreferenceGroup preferenceScreen = getPreferenceScreen();
            Preference etcCategory = getPreferenceManager().findPreference("settings_etc");
            if (etcCategory != null) {
                preferenceScreen.removePreference(etcCategory);
            }
            PreferenceCategory viewCategory = (PreferenceCategory) getPreferenceManager().findPreference("settings_view");
            if (viewCategory != null) {
                if (iconSizePref != null) {
                    viewCategory.removePreference(iconSizePref);
                }
            }
        }
    }

    /**
     * In analysis mode the entire "settings_view" category is removed from the screen.
     */
    private void hideViewCategoryForAnalysis() {
        if (showAnalysis) {
            PreferenceGroup preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(getPreferenceManager().findPreference("settings_view"));
        }
    }

    /**
     * Turning the toggle on moves the four preferences to unscoped keys (null folder path).
     * Turning it off moves them back to keys for folderPath.
     */
    private void onApplyToAllChanged(boolean applyToAll) {
        if (!isFolderScoped()) {
            AssertUtils.failUnreachable();
            updatePreferenceValues(null);
            applyToAllPref.setVisible(false);
            return;
        }
        if (applyToAll) {
            updatePreferenceValues(null);
        } else {
            updatePreferenceValues(folderPath);
        }
    }

    /**
     * The parameter shadows the field. Only the keys that each preference reads and persists
     * change here, built by ViewPrefs.scopedKey with the analysis flag.
     */
    private void updatePreferenceValues(String folderPath) {
        viewTypePref.setKey(ViewPrefs.scopedKey("view_type", folderPath, showAnalysis));
        iconSizePref.setKey(ViewPrefs.scopedKey("icon_size", folderPath, showAnalysis));
        sortPref.setKey(ViewPrefs.scopedKey("sort_type", folderPath, showAnalysis));
        showHiddenPref.setKey(ViewPrefs.scopedKey("show_hidden", folderPath, showAnalysis));
    }

    /**
     * In apply-to-all mode the icon_size prefix is cleared and one unscoped value is written
     * inside the updating guard, and then the parent sheet refreshes. Otherwise only the current
     * folder's value is written.
     */
    private void setIconSize(Context context, int iconSize) {
        if (isApplyToAll()) {
            updating = true;
            ViewPrefs.clearPrefsWithPrefix(getContext(), location, locationId, showAnalysis, "icon_size");
            ViewPrefs.setIconSize(context, location, locationId, null, showAnalysis, iconSize);
            updating = false;
            Fragment fragment = getParentFragment();
            if (fragment instanceof OptionSheetFragment) {
                ((OptionSheetFragment)fragment).refresh();
            }
            return;
        }
        ViewPrefs.setIconSize(context, location, locationId, folderPath, showAnalysis, iconSize);
    }
    /**
     * Same flow as setIconSize, for the "view_type" setting.
     */
    private void setViewType(Context context, int viewType) {
        if (isApplyToAll()) {
            updating = true;
            ViewPrefs.clearPrefsWithPrefix(getContext(), location, locationId, showAnalysis, "view_type");
            ViewPrefs.setViewType(context, location, locationId, null, showAnalysis, viewType);
            updating = false;
            Fragment fragment = getParentFragment();
            if (fragment instanceof OptionSheetFragment) {
                ((OptionSheetFragment)fragment).refresh();
            }
            return;
        }
        ViewPrefs.setViewType(context, location, locationId, folderPath, showAnalysis, viewType);
    }

    /**
     * Shows the label of the selected sort entry as the summary. An
     * UnknownFormatConversionException is ignored, and the summary is left as it was.
     */
    private void updateSortSummary() {
        try {
            sortPref.setSummary(sortPref.getEntry());
        } catch (UnknownFormatConversionException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips changes made inside this class's own bulk writes, which already clear and refresh
        // by themselves.
        if (updating) {
            return;
        }
        updateSortSummary();
        Fragment fragment = getParentFragment();
        if (fragment instanceof OptionSheetFragment) {
            // Here the prefix passed to clearPrefsWithPrefix is the changed key itself, not a
            // fixed setting name.
            if (isApplyToAll()) {
                updating = true;
                ViewPrefs.clearPrefsWithPrefix(getContext(), location, locationId, showAnalysis, key);
                updating = false;
            }
            ((OptionSheetFragment)fragment).refresh();
        }
    }

    @Override
    public void onPause() {
        // Unregister prefs change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is updated before registering, so changes made while paused are still shown.
        updateSortSummary();
        // Register prefs change listener
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
}
