/*
 * Shows the device's apps in two swipeable tabs, keyed "APPS_DOWNLOADED" and "APPS_ALL", and lets
 * the user back up, uninstall, share, open, inspect or look up selected apps. Each reload starts
 * an AppLoadTask that reads package data through ApkInfoReader on a background thread, sorts each
 * tab's list and hands it to the pager adapter. Spinner state is tracked per tab in loadedFlags
 * and applied through the handler, so only the visible tab drives the SwipeRefreshLayout. Checking
 * items in a tab's AppListLayout opens an action mode, which shows the bottom menu, locks paging
 * and disables the search field until it ends.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.activity.ResultESFileActivity;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.dialog.MessageDialog;
import com.velvatra.ezfiles.dialog.OptionSheetFragment;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.handlers.BackPressHandler;
import com.velvatra.ezfiles.listener.ItemSelectionListener;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.AppBackupStarter;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.UiHelper;
import com.velvatra.ezfiles.widget.AppListLayout;
import com.velvatra.ezfiles.widget.AppPagerAdapter;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.MyViewPager;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListFragment extends BaseFileFragment implements ItemSelectionListener, ViewPager.OnPageChangeListener,
		BackPressHandler {
	/**
	 * Pull-to-refresh is turned off in onViewCreated, so this layout only shows a spinner when
	 * code asks for it.
	 */
	private SwipeRefreshLayout swipeRefresh;
	private TabLayout tabLayout;
	private MyViewPager viewPager;
	private AppPagerAdapter adapter;
	private BottomMenu bottomMenu;
	/**
	 * Per-tab spinner state: the stored value goes straight to setRefreshing, so true means that
	 * tab shows the spinner. onAttach seeds both keys, so get() on either tab key never returns
	 * null.
	 */
	private HashMap<String, Boolean> loadedFlags = new HashMap<String, Boolean>();
	/**
	 * Built on the thread that creates the fragment, so every runnable posted here runs there,
	 * including those posted from AppLoadTask's background thread.
	 */
	private Handler handler = new Handler();
	private MenuItem searchItem;
	private EditText searchEdit;
	/**
	 * Holds the newest load only; reloadApps cancels it before starting another.
	 */
	private AppLoadTask loadTask;

	/**
	 * Refresh state asked for while the layout had no window; applied once when the layout
	 * attaches.
	 */
	private boolean pendingRefresh = false;

	/**
	 * Application context from onAttach, kept so toasts and activity starts still work after the
	 * fragment leaves its activity.
	 */
	private Context appContext2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.app_list_swipe_refresh_layout);
		swipeRefresh.setEnabled(false);
		// If the layout is not yet in a window, any pending spinner request is applied on attach;
		// the listener then removes itself so it fires only once.
		if (swipeRefresh.getWindowToken() == null) {
			swipeRefresh.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					if (pendingRefresh) {
						swipeRefresh.setRefreshing(true);
						pendingRefresh = false;
					}

					swipeRefresh.removeOnAttachStateChangeListener(this);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
				}
			});
		}

		viewPager = (MyViewPager) view.findViewById(R.id.app_tabs_vp_pager);
		tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		// Passing true lets the tabs rebuild when the adapter's data changes.
		tabLayout.setupWithViewPager(viewPager, true);

		viewPager.addOnPageChangeListener(this);
		adapter = new AppPagerAdapter(getActivity(), this);
		viewPager.setAdapter(adapter);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only the two known tab keys trigger a reset; on a switch, selection and search
				// from the old tab are dropped and the spinner is synced to the new tab's stored
				// flag.
				String tag = adapter.getTabKey(tab.getPosition());
				switch (tag) {
					case "APPS_DOWNLOADED":
					case "APPS_ALL":
						viewPager.setCurrentItem(tab.getPosition(), true);
						finishActionMode();
						collapseSearch();
						setSelectionMode(false);
						setRefreshing(loadedFlags.get(tag));
				}
			}
		});
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		View menuView = view.findViewById(R.id.bottom_menu_layout);
		bottomMenu = new BottomMenu((AppCompatActivity) getActivity(), menuView);

		ViewClickListener menuListener = new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				// Read from the visible tab only; uninstall gets the list unchecked because
				// uninstallApps handles null and empty itself.
				List<AppItem> checkedItems = currentListView().getCheckedItems();
				switch (v.getId()) {
					case R.id.bottom_menu_backup:
						if (checkedItems != null && !checkedItems.isEmpty()) {
							backupApps(checkedItems);
						}
						finishActionMode();
						break;
					case R.id.bottom_menu_uninstall:
						uninstallApps(checkedItems);
						finishActionMode();
						break;
					case R.id.bottom_menu_open:
						if (checkedItems != null && !checkedItems.isEmpty()) {
							// Open, share, info and store act on the first checked item only;
							// updateBottomMenu enables open, share and store only when exactly one
							// item is checked.
							openApp(checkedItems.get(0).getPackageName());
							finishActionMode();
						}
						break;
					case R.id.bottom_menu_share:
						if (checkedItems != null && !checkedItems.isEmpty()) {
							shareApp(checkedItems.get(0));
							finishActionMode();
						}
						break;
					case R.id.bottom_menu_info:
						if (checkedItems != null && !checkedItems.isEmpty()) {
							showAppInfo(checkedItems.get(0).getPackageName(), "bottombar");
							finishActionMode();
						}
						break;
					case R.id.bottom_menu_store:
						if (checkedItems != null && !checkedItems.isEmpty()) {
							openStore(checkedItems.get(0).getPackageName());
							finishActionMode();
						}
						break;
				}
			}
		};
		bottomMenu.addItem(R.id.bottom_menu_backup, R.string.md, R.drawable.e3, menuListener);
		bottomMenu.addItem(R.id.bottom_menu_uninstall, R.string.ny, R.drawable.ek, menuListener);
		bottomMenu.addItem(R.id.bottom_menu_share, R.string.nt, R.drawable.gb, menuListener);
		bottomMenu.addItem(R.id.bottom_menu_open, R.string.n8, R.drawable.fk, menuListener);
		bottomMenu.addItem(R.id.bottom_menu_store, R.string.nv, R.drawable.gj, menuListener);
		// Registers for options menu callbacks so the search and view-settings items get built.
		setHasOptionsMenu(true);

		// Undone in onDestroyView, which keeps the singleton from holding on to this fragment
		// after its views are gone.
		AppInitializer.getInstance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		AppInitializer.getInstance().removeListener(this);

		viewPager.removeOnPageChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public Context getAppContext() {
		return appContext2;
	}

	@Override
	public StorageLocation getFileLocation() {
		return StorageLocation.APP;
	}

	@Override
	public String getCurrentTitle() {
		// Title comes from the folder info, but isTitleVisible returns false, so it is not shown.
		return getFolderInfo().getDisplayName(getContext());
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

	@Override
	public int getLocationType() {
		return 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateMenu(inflater, menu, R.menu.w);

		MenuItem item = menu.findItem(R.id.menu_view_settings);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		searchItem = menu.findItem(R.id.menu_search);
		View searchView = searchItem.getActionView();
		// The search item's action view holds a plain EditText instead of a SearchView, so the
		// focus, keyboard and text listeners below are wired up by hand.
		searchEdit = (EditText) searchView.findViewById(R.id.edit);

		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View focused, boolean hasFocus) {
				if (getActivity() == null) {
					return;
				}

				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					// The keyboard is shown 100 ms after focus arrives, posted on the field
					// itself; focus loss hides it right away.
					focused.postDelayed(new Runnable() {
						@Override
						public void run() {
							imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 100);
				} else {
					imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		searchEdit.setFocusable(true);
		searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Tapping search while page 0 is showing moves to page 1.
				if (viewPager.getCurrentItem() == 0) {
					viewPager.setCurrentItem(1);
				}
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchEdit.clearComposingText();
				// Clearing the text fires the TextWatcher below, so filterApps("") runs and the
				// list is no longer filtered.
				searchEdit.setText("");
				searchEdit.clearFocus();

				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_app", "search");
				builder.putString("loc", getFileLocation().getCode());
				builder.send();

				// Focusing the field here makes the focus listener bring up the keyboard.
				searchEdit.requestFocus();
				return true;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every change, one keystroke at a time, without debouncing.
				filterApps(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_view_settings:
				AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_app", "view_settings");
				builder.putString("loc", getFileLocation().getCode());
				builder.send();

				openSettings();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (getActivity() == null) {
			return;
		}

		MenuItem viewSettings = menu.findItem(R.id.menu_view_settings);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (viewSettings != null && actionBar != null) {
			// The icon shows the view type saved for the app location, drawn with the action bar's
			// themed context so it matches the toolbar.
			int viewType = ViewPrefs.getViewType(getContext(), StorageLocation.APP, 0, null, false);
			viewSettings.setIcon(UiHelper.getModeIcon(actionBar.getThemedContext(), viewType));
		}
	}

	/**
	 * Open, share and store need exactly one app; backup and uninstall are left as they are, since
	 * they can take several.
	 */
	private void updateBottomMenu(boolean ontlyOneSelected) {
		if (ontlyOneSelected) {
			bottomMenu.setItemEnabled(R.id.bottom_menu_open, true);
		} else {
			bottomMenu.setItemEnabled(R.id.bottom_menu_open, false);
		}
		if (ontlyOneSelected) {
			bottomMenu.setItemEnabled(R.id.bottom_menu_share, true);
			bottomMenu.setItemEnabled(R.id.bottom_menu_store, true);
		} else {
			bottomMenu.setItemEnabled(R.id.bottom_menu_share, false);
			bottomMenu.setItemEnabled(R.id.bottom_menu_store, false);
		}
	}

	@Override
	public void onActionModeCreated(ActionMode mode, Menu menu) {
		if (getActivity() == null) {
			return;
		}

		// Paste is hidden while the clipboard holds items, since the app lists take no pasted
		// files.
		if (TransferClipboard.getInstance().hasItems()) {
			setPasteVisible(false);
		}

		prepareActionMode(mode, menu, R.menu.a);
		bottomMenu.animateIn();
		if (searchEdit != null) {
			// Search is disabled during selection so typing cannot re-filter the list while items
			// are checked.
			searchEdit.setEnabled(false);
		}

		int primaryColor = ContextCompat.getColor(getActivity(), R.color.ia);
		setStatusBarColor(primaryColor);

		int tabColor = ContextCompat.getColor(getActivity(), R.color.i9);
		tabLayout.setBackgroundColor(tabColor);

		getMainActivity().applyDarkToolbar();
	}

	/**
	 * Each tab's AppListLayout runs its own action mode, so all of them are checked; tabs the
	 * adapter has not built yet return null and are skipped.
	 */
	@Override
	public void finishActionMode() {
		for (int i = 0; i < adapter.getCount(); i++) {
			AppListLayout listLayout = adapter.getTabView(i);
			if (listLayout != null) {
				if (listLayout.isActionModeActive()) {
					listLayout.finishActionMode();
				}
			}
		}
	}

	/**
	 * Undoes onActionModeCreated: search comes back on, the status bar, tab background and toolbar
	 * are restored, and selection mode ends.
	 */
	@Override
	public void onActionModeDestroyed() {
		if (getActivity() == null) {
			return;
		}

		if (searchEdit != null) {
			searchEdit.setEnabled(true);
		}
		setStatusBarColor(getDefaultIcon());
		tabLayout.setBackgroundResource(R.drawable.ax);
		setSelectionMode(false);

		getMainActivity().resetToolbar();
	}

	/**
	 * Returns true when it handled the call by ending the action mode or, failing that, by
	 * collapsing an open search; false leaves the event to the caller.
	 */
	@Override
	public boolean canSelect() {
		if (isActionModeActive()) {
			finishActionMode();
			return true;
		}

		if (searchEdit != null && searchEdit.isShown()) {
			searchItem.collapseActionView();
			return true;
		}

		return false;
	}

	@Override
	public boolean isActionModeActive() {
		// Before onViewCreated builds the adapter there are no tabs, so no action mode can be
		// active.
		if (adapter == null) {
			return false;
		}

		boolean actionMode = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			AppListLayout listLayout = adapter.getTabView(i);
			if (listLayout != null) {
				if (listLayout.isActionModeActive()) {
					actionMode = true;
					break;
				}
			}
		}

		return actionMode;
	}

	@Override
	public void invalidateActionMode() {
		for (int i = 0; i < adapter.getCount(); i++) {
			AppListLayout listLayout = adapter.getTabView(i);
			if (listLayout != null) {
				if (listLayout.isActionModeActive()) {
					listLayout.invalidateActionMode();
				}
			}
		}
	}

	/**
	 * Only puts focus back on the pager; the data is reloaded by reloadApps.
	 */
	@Override
	public void refreshContent() {
		if (viewPager != null) {
			viewPager.requestFocus();
		}
	}

	private void collapseSearch() {
		if (searchItem != null) {
			if (searchItem.isActionViewExpanded()) {
				searchItem.collapseActionView();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void setSearchVisible(boolean visible) {
	}

	@Override
	public void setSearchQuery(String query) {
	}

	void filterApps(String newText) {
		// Only the tab keyed "APPS_ALL" is filtered; if that tab is not built yet the query is
		// dropped here, and onPostExecute applies it again after the next load.
		AppListLayout listLayout = adapter.getTabView(adapter.indexOfTab("APPS_ALL"));
		if (listLayout != null) {
			listLayout.applyFilter(newText.toString());
		}
	}

	/**
	 * Sends the backup command; the callback reloads both tabs first and then reports the result
	 * in a form that works whether or not the fragment is still attached.
	 */
	void backupApps(List<AppItem> apps) {
		AnalyticsTracker.getInstance().createEvent("menu_app", "app_backup").send();

		AppBackupStarter appBackupStarter = AppBackupStarter.create();
		appBackupStarter.start(apps, new Command.CommandListener() {
			@Override
			public void onResult(Command.CommandResult result, String msg, String detailMsg,
					final ArrayList<String> notifiedFiles) {
				reloadApps();
				switch (result) {
					case SUCCESS:
						// When detached there is no activity to hold a snackbar, so a toast with
						// the application context is used.
						if (!isAttached()) {
							Toast.makeText(getAppContext(), msg, Toast.LENGTH_LONG).show();
						} else {
							Snackbar snackbar = AndroidUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), msg,
									0);
							snackbar.setAction(getString(R.string.n8), new ViewClickListener() {
								@Override
								public void onViewClick(View v) {
									if (getActivity() == null) {
										return;
									}

									// The snackbar action opens the "apps" bookmark in the main
									// activity, so the user can go to where the backup ended up.
									Bookmark bookmark = Bookmark.fromActivity(getActivity());
									((MainESFileActivity) getActivity()).openBookmark(bookmark, "apps", null, null, null);
								}
							});
							snackbar.show();
						}
						break;
					case CANCELLED:
						if (!isAttached()) {
							Toast.makeText(getAppContext(), msg, Toast.LENGTH_LONG).show();
						} else {
							Snackbar snackbar = AndroidUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), msg,
									0);
							snackbar.show();
						}
						break;
					case FAILURE:
						if (!isAttached()) {
							// A failure seen after detaching opens a result screen from the
							// application context; FLAG_ACTIVITY_NEW_TASK is required when
							// starting an activity from a non-activity context.
							Intent intent = new Intent(getAppContext(), ResultESFileActivity.class);
							intent.putExtra(ResultESFileActivity.EXTRA_RESULT, result);
							intent.putExtra(ResultESFileActivity.EXTRA_SUMMARY, msg);
							intent.putExtra(ResultESFileActivity.EXTRA_MESSAGE, detailMsg);
							intent.putExtra(ResultESFileActivity.EXTRA_FAILED_LIST, notifiedFiles);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getAppContext().startActivity(intent);
						} else {
							MessageDialog dialog = MessageDialog.newInstance(R.string.fv, msg, detailMsg, notifiedFiles);
							showDialog(dialog, "result", false);
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onLaunched() {
			}
		});
		// The backup starts only here, after its listener is attached.
		startCommand(appBackupStarter, true);
	}

	/**
	 * Logs one of four results: "success", "failure" when the package has no launch intent,
	 * "failure2" when no activity handles it, "failure3" on a SecurityException.
	 */
	public void openApp(String packageName) {
		PackageManager manager = getActivity().getPackageManager();
		String result;
		try {
			Intent i = manager.getLaunchIntentForPackage(packageName);
			if (i != null) {
				startActivity(i);
				result = "success";
			} else {
				result = "failure";
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
			result = "failure2";
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
			result = "failure3";
		}

		AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_app", "app_open");
		builder.putString("result", result);
		builder.send();
	}

	/**
	 * Opens the system details screen for the package; launchLocation records which control asked
	 * for it ("bottombar", "list_item" or "button").
	 */
	public void showAppInfo(String packageName, String launchLocation) {
		Intent appSettings = FileIntents.appDetailsIntent(packageName);
		try {
			startActivity(appSettings);
		} catch (SecurityException | NullPointerException e) {
			AndroidUtils.makeSnackbarFromResource(getActivity().findViewById(android.R.id.content), R.string.go, Snackbar.LENGTH_LONG).show();
		} catch (ActivityNotFoundException e) {
			AndroidUtils.makeSnackbarFromResource(getActivity().findViewById(android.R.id.content), R.string.qb, Snackbar.LENGTH_LONG).show();
		}

		AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_app", "app_info");
		builder.putString("by", launchLocation);
		builder.send();
	}

	public void openStore(String packageName) {
		try {
			Intent i = FileIntents.createViewPathIntent(packageName);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// Uses the saved application context, so the toast still shows if the fragment has
			// lost its activity.
			Toast.makeText(appContext2, R.string.qb, Toast.LENGTH_LONG).show();
		}
	}

	public void openSettings() {
		OptionSheetFragment osf = OptionSheetFragment.newInstance(this, null, false);
		showDialog(osf, "settings", true);
	}

	private void uninstallApps(List<AppItem> apps) {
		if (apps == null || apps.isEmpty()) {
			return;
		}

		// One app for which isUpdatable() is false blocks the whole batch: a snackbar is shown and
		// nothing is uninstalled.
		if (hasUninstallableApp(apps)) {
			AndroidUtils
					.makeSnackbarFromResource(getActivity().findViewById(android.R.id.content), R.string.km, Snackbar.LENGTH_LONG)
					.show();
		} else {
			AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_app", "uninstall");
			builder.putLong("size", apps.size());
			builder.send();

			// Starts one system uninstall prompt per app, each for a "package:" URI; three
			// selected apps give three prompts in a row.
			for (AppItem item : apps) {
				if (item.isUpdatable()) {
					Intent i = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", item.getPackageName(), null));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getAppContext(), R.string.go, Toast.LENGTH_LONG).show();
						// A device with no activity for ACTION_DELETE is sent to the reporter as
						// well as toasted.
						ReportBuilder report = Reporter.create();
						report.setName("APP DELETE ACTIVITY NOT FOUND");
						report.send();
					}
				}
			}
		}
	}

	/**
	 * Returns true when any app reports isUpdatable() false, stopping at the first one; a null or
	 * empty list gives false.
	 */
	private boolean hasUninstallableApp(List<AppItem> apps) {
		if (apps == null || apps.isEmpty()) {
			return false;
		}

		boolean hasUninstallable = false;
		for (AppItem item : apps) {
			if (!item.isUpdatable()) {
				hasUninstallable = true;
				break;
			}
		}
		return hasUninstallable;
	}

	private void shareApp(AppItem app) {
		AnalyticsTracker.getInstance().createEvent("menu_app", "app_share").send();

		shareApkFile(app, app.getApkFile());
	}

	/**
	 * Does nothing when the app has no APK file on disk; otherwise it exposes the file through a
	 * content provider URI and shares it with the APK MIME type under the app's label.
	 */
	private void shareApkFile(AppItem app, File internalApkFile) {
		if (internalApkFile == null || !internalApkFile.exists()) {
			return;
		}
		Uri fileUri = FileIntents.providerFileUri(getContext(), internalApkFile);
		FileIntents.shareStream(getActivity(), "application/vnd.android.package-archive", fileUri, app.getLabel(), null);
	}

	@Override
	public void onItemSelected(AppItem app) {
		showAppInfo(app.getPackageName(), "list_item");
	}

	@Override
	public void onInfoClicked(AppItem app) {
		showAppInfo(app.getPackageName(), "button");
	}

	/**
	 * The argument is ignored; both tabs are reloaded in full.
	 */
	@Override
	public void refreshAppItem(String newText) {
		reloadApps();
	}

	/**
	 * Can return null when the adapter has not yet built the page at the current index.
	 */
	private AppListLayout currentListView() {
		return adapter.getTabView(viewPager.getCurrentItem());
	}

	/**
	 * Posted to the handler because AppLoadTask calls this from its background thread; the flag is
	 * always stored, but the spinner changes only when the tab is the one showing. While APPS_ALL
	 * is visible, a change for APPS_DOWNLOADED is only recorded and applied by onTabSelected
	 * later.
	 */
	private void setTabLoaded(final String name, final boolean loaded) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String tag = adapter.getTabKey(viewPager.getCurrentItem());
				loadedFlags.put(name, loaded);
				if (tag.equals(name)) {
					setRefreshing(loaded);
				}
			}
		});
	}

	/**
	 * Posts to the handler, which runs the change on the thread that created the fragment. While
	 * the layout has no window token, the requested state is parked in pendingRefresh instead.
	 */
	private void setRefreshing(final boolean refreshing) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no window token the spinner cannot animate yet, so the state waits for the
				// attach listener set up in onViewCreated.
				if (swipeRefresh.getWindowToken() == null) {
					pendingRefresh = refreshing;
				} else if (swipeRefresh.isRefreshing() != refreshing) {
					swipeRefresh.setRefreshing(refreshing);
				}
			}
		});
	}

	@Override
	public void onCheckedItemsChanged(List<AppItem> checkedItems) {
		if (checkedItems == null) {
			return;
		}

		// True only when exactly one app is checked; with two checked, open, share and store are
		// disabled.
		boolean everythingChecked = checkedItems.size() == 1;
		updateBottomMenu(everythingChecked);

		setSelectionMode(true);
	}

	private void setSelectionMode(boolean bSelectionMode) {
		if (bSelectionMode) {
			bottomMenu.setVisibility(View.VISIBLE);

			// Paging is locked so a swipe cannot move to another tab while items in this one are
			// checked.
			viewPager.setPagingEnabled(false);
			if (currentListView() != null) {
				final View listView = currentListView().getListView();
				final View gridView = currentListView().getGridView();
				// Focus links are set after the list has had a chance to lay out, and only if the
				// action mode is still active by then; negative ids become NO_ID so no focus
				// target is set.
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (isActionModeActive()) {
							int actionBarViewId = findActionBarViewId();
							int menuFirstId = bottomMenu.getFirstItemId();
							if (actionBarViewId < 0) {
								actionBarViewId = View.NO_ID;
							}
							if (menuFirstId < 0) {
								menuFirstId = View.NO_ID;
							}
							listView.setNextFocusLeftId(actionBarViewId);
							gridView.setNextFocusLeftId(actionBarViewId);
							listView.setNextFocusRightId(menuFirstId);
							gridView.setNextFocusRightId(menuFirstId);
						}
					}
				});
			}
		} else {
			bottomMenu.setVisibility(View.GONE);

			viewPager.setPagingEnabled(true);
			if (currentListView() != null) {
				View listView = currentListView().getListView();
				View gridView = currentListView().getGridView();
				// Leaving selection mode clears the left and right focus links so D-pad focus
				// moves normally again.
				listView.setNextFocusLeftId(View.NO_ID);
				gridView.setNextFocusLeftId(View.NO_ID);
				listView.setNextFocusRightId(View.NO_ID);
				gridView.setNextFocusRightId(View.NO_ID);
			}
		}
	}

	/**
	 * Reloads the app lists, reapplies each tab's view mode, and rebuilds the options menu so the
	 * view-settings icon matches.
	 */
	@Override
	public void onSearchStart() {
		reloadApps();
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getTabView(i).reloadViewMode();
		}
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Runs before any AppLoadTask exists, whose constructor reads this context through
		// getAppContext.
		appContext2 = activity.getApplicationContext();
		loadedFlags.put("APPS_DOWNLOADED", false);
		loadedFlags.put("APPS_ALL", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lists are reloaded on every resume, picking up apps installed or removed while the
		// fragment was away.
		reloadApps();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sorts the list in place by the saved sort type; when AppItem has no comparator for that name
	 * the order stays as loaded.
	 */
	private List<AppItem> sortApps(Context context, List<AppItem> appList) {
		String sortName = ViewPrefs.getSortType(context, StorageLocation.APP, 0, null, false);

		Comparator fileComparator = AppItem.comparatorFor(sortName);
		if (fileComparator != null) {
			try {
				Collections.sort(appList, fileComparator);
			} catch (IllegalArgumentException e) {
				ReportBuilder report = Reporter.create();
				report.setOnce();
				report.setName("APPINFO SORT ERROR");
				report.setThrowable(e);
				report.send();
			}
		}
		return appList;
	}

	@Override
	public void performPaste() {
	}

	/**
	 * Cancels any running load, resets both tab flags, then starts a new task; without an activity
	 * only the cancel happens.
	 */
	private void reloadApps() {
		if (loadTask != null) {
			loadTask.cancel();
		}

		if (getActivity() == null) {
			return;
		}

		loadedFlags.put("APPS_DOWNLOADED", false);
		loadedFlags.put("APPS_ALL", false);

		loadTask = new AppLoadTask(this);
		loadTask.execute(new Void[0]);
	}

	/**
	 * Background loader: reads package info, loads and sorts each tab's list, and hands each list
	 * to the UI thread through publishProgress.
	 */
	private class AppLoadTask extends PriorityAsyncTask<Void, Object, Void> {

		/**
		 * Written in doInBackground before any progress is published, then read on the UI thread
		 * in onProgressUpdate.
		 */
		Map<String, PackageInfo> packageInfos;
		AppListFragment owner;
		Context context;

		public AppLoadTask(AppListFragment fragment) {
			super(Priority.HIGHER);
			owner = fragment;
			// Takes the application context, so the task does not hold the activity while it runs.
			context = fragment.getAppContext();
		}

		@Override
		protected void onCancelledCleanup() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only show the refresh spinner if loading the package list takes a noticeable time.
			Runnable showSwipeTimer = new Runnable() {
				@Override
				public void run() {
					owner.setRefreshing(true);
				}
			};
			// The spinner shows only if loadPackages takes longer than 20 ms; a faster load
			// removes the timer before it fires.
			handler.postDelayed(showSwipeTimer, 20);
			loadPackages();
			handler.removeCallbacks(showSwipeTimer);

			// Both tabs are checked before either is loaded, so every tab without cached data gets
			// its spinner before the slower loads begin.
			checkInstalled("APPS_DOWNLOADED");
			checkInstalled("APPS_ALL");

			// Tabs load one after another; each clears its own spinner flag and publishes its list
			// as soon as it is done.
			loadTab("APPS_DOWNLOADED");
			loadTab("APPS_ALL");

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... status) {
			String tabName = (String) status[0];
			List<AppItem> data = (List<AppItem>) status[1];
			// A null or empty list leaves the tab's current contents as they were.
			if (data != null && !data.isEmpty()) {
				owner.adapter.updateTab(tabName, data, packageInfos);
			}
		}

		private void checkInstalled(String tag) {
			// A tag not yet cached by ApkInfoReader will take time to load, so its spinner flag is
			// set to true.
			if (!ApkInfoReader.getInstance(context).isCached(tag)) {
				owner.setTabLoaded(tag, true);
			}
		}

		private List<AppItem> loadTab(String tag) {
			List<AppItem> appList = ApkInfoReader.getInstance(context).getApps(tag);

			if (appList != null && !appList.isEmpty()) {
				sortApps(context, appList);
			}
			// Cleared before publishing, so the spinner stops as the list arrives; this happens
			// even when the list is null or empty.
			owner.setTabLoaded(tag, false);
			publishProgress(tag, appList);
			return appList;
		}

		private void loadPackages() {
			packageInfos = ApkInfoReader.getInstance(context).getPackageInfos();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (viewPager != null) {
				viewPager.requestFocus();
			}

			// Fresh data replaced the filtered list, so a non-blank query still in the search
			// field is applied again.
			if (searchEdit != null) {
				String query = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(query)) {
					filterApps(query);
				}
			}
		}
	}
}
