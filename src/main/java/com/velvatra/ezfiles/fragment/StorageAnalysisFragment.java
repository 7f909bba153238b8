/*
 * Shows the storage analysis of one volume as cards: a summary with usage and per-category sizes,
 * then cards for large files, the recycle bin and app caches, whose clicks open the matching
 * location through MainESFileActivity.openBookmark. refreshAnalysis takes the StorageAnalysis for
 * the current volume, acquires it once and records it in analyses, and onDetach releases them all.
 * StorageLoader runs analyze in the background, and loadCards draws nothing until the analysis
 * reports completion. For location type 0 with sdcard recycle available, a tab header switches
 * between main storage and SD card over a two-page pager. An ad card may be placed after the
 * summary.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.tabs.TabLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.ads.AdManager;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.DeleteRequest;
import com.velvatra.ezfiles.receiver.StorageCheckReceiver;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class StorageAnalysisFragment extends AbstractFileCardFragment
{
    /**
     * The analysis now shown; refreshAnalysis replaces it whenever the location changes.
     */
    private StorageAnalysis storageAnalysis;

    /**
     * Filled lazily by getCurrentLocation; a tab selection overwrites it through setLocation.
     */
    private StorageVolume2 currentLocation;
    /**
     * Every analysis this fragment has acquired, kept so each one is acquired once and released
     * once in onDetach, even after switching tabs back and forth.
     */
    private List<StorageAnalysis> analyses = new ArrayList<StorageAnalysis>();
    /**
     * Stays null unless setupAds passes all its checks; loadCards inserts it only when set.
     */
    private CardView adCard;
    private View adProgress;
    private View adContainer;
    /**
     * Read from RemoteConfig on attach; decides whether the ad card starts visible with its
     * progress indicator or starts gone.
     */
    private boolean adLoaded;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Runs on attach, before the view and loader are created, so storageAnalysis is set by the
        // time they use getFileAdapter; on the first attach this also fills currentLocation.
        refreshAnalysis();
        adLoaded = RemoteConfig.getInstance().isAnalysisShowProgress();
    }

    @Override
    public StorageLocation getFileLocation()
    {
        return StorageLocation.STORAGE_ANALYSIS;
    }

    @Override
    protected void loadCards()
    {
        StorageAnalysis analysis = getFileAdapter();
        // While the analysis is incomplete the method returns before clearing, so any cards
        // already drawn stay on screen.
        if (!analysis.isCompleted())
        {
            return;
        }

        LinearLayout container = getCurrentContainer();
        // Cleared first so a reload replaces the cards instead of adding a second set.
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View storageSummary = createStorageSummary(inflater, container, analysis);
        storageSummary.requestFocus();
        addViewToContainer(storageSummary);

        // The ad is added only if setupAds created it and the ads policy still allows analysis ads
        // at this moment.
        if (adCard != null &&
                AdsPolicy.shouldShowAnalysisAds())
        {
            addViewToContainer(adCard);
        }

        // On screen the order is: large files, recycle bin, app caches, then the list end. A
        // builder's null result is passed on unchanged.
        addViewToContainer(createLargeFilesCard(inflater, container, analysis));
        addViewToContainer(createRecycleBinCard(inflater, container, analysis));
        addViewToContainer(createAppCachesCard(inflater, container, analysis));
        addViewToContainer(inflater.inflate(
                R.layout.card_list_end, container, false));
    }

    @Override
    protected StorageAnalysis getFileAdapter()
    {
        return storageAnalysis;
    }

    @Override
    protected androidx.loader.content.AsyncTaskLoader<Boolean> createLoader()
    {
        return new StorageLoader(getActivity(), getCurrentLocation());
    }

    @Override
    protected boolean isAdEligible()
    {
        // Always false here; this fragment's ad card comes from setupAds instead.
        return false;
    }

    @Override
    protected int getPageCount()
    {
        // Two pages, one per tab, only under the same condition under which onViewCreated builds
        // the tab header; otherwise a single page.
        if (shouldShowAds())
        {
            return 2;
        }
        return 1;
    }

    View createStorageSummary(LayoutInflater inflater, ViewGroup container,
                              StorageAnalysis analysis)
    {
        // Final so the click listener below can capture it.
        final StorageVolume2 location = analysis.getLocation();

        View storageSummary = inflater.inflate(
                R.layout.card_storage_summary, container, false);

        ((TextView)storageSummary.findViewById(R.id.title)).setText(
                location.getDisplayName(getAppContext())
        );

        FileStats stats = analysis.getVolumeInfo();

        // A null FileStats counts as a 0-byte volume, so progress and percent both show 0 and the
        // division below is skipped.
        long total = stats == null ? 0 : stats.totalSize;
        long used = stats == null ? 0 : stats.usedSize;

        long available = total - used;
        // Progress is in tenths of a percent to match setMax(1000). For example, 30 GB used of 64
        // GB gives 30000/64 = 468, and the label gets 46.875 percent.
        int progress = total == 0 ? 0 : (int)(used * 1000L / total);
        String percentage = AndroidUtils.formatPercent(total == 0 ? 0f : (float)(used * 100.0 / total));
        // The size line shows free space (total minus used), not the used amount.
        String sizeInfo = FileUtils.formatSizeLabel(
                getAppContext(), available, FileUtils.SizeFormat.NORMAL);

        ((TextView)storageSummary.findViewById(R.id.size_info)).setText(sizeInfo);
        ((ProgressBar)storageSummary.findViewById(R.id.used_progress)).setMax(1000);
        ((ProgressBar)storageSummary.findViewById(R.id.used_progress)).setProgress(progress);
        ((TextView)storageSummary.findViewById(R.id.used_percent)).setText(percentage);

        ((TextView)storageSummary.findViewById(R.id.size_image)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.IMAGE)));
        ((TextView)storageSummary.findViewById(R.id.size_music)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.AUDIO)));
        ((TextView)storageSummary.findViewById(R.id.size_video)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.VIDEO)));
        ((TextView)storageSummary.findViewById(R.id.size_document)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.GROUP_DOCUMENT)));
        ((TextView)storageSummary.findViewById(R.id.size_archive)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.ARCHIVE)));
        ((TextView)storageSummary.findViewById(R.id.size_others)).
                setText(formatFileSize(analysis.getCategorySize(FileCategory2.OTHERS)));

        // The same listener is set on the more button and on the whole card; both open a bookmark
        // for this volume with the source tag analysis.
        ViewClickListener listener = new ViewClickListener()
        {
            @Override
            public void onViewClick(View v)
            {
                Bookmark bookmark = Bookmark.createForVolume(getActivity(), location);
                ((MainESFileActivity)getActivity()).openBookmark(getFolderInfo(), true, bookmark, "analysis");
            }
        };
        storageSummary.findViewById(R.id.more).setOnClickListener(listener);
        storageSummary.setOnClickListener(listener);
        return storageSummary;
    }

    View createLargeFilesCard(LayoutInflater inflater, ViewGroup container,
                              StorageAnalysis analysis)
    {
        // The subtitle is formatted with 10*1024*1024 = 10,485,760 bytes.
        View largeFilesCard = createCardView(inflater, container, analysis,
                R.string.kt,
                getString(R.string.ku,
                        formatFileSize(10 * 1024 * 1024)),
                analysis.getLargeFilesSize(),
                analysis.getLargeFiles(), 2, false);
        // A null card gets no listeners and is returned as null.
        if (largeFilesCard != null)
        {
            ViewClickListener listener = new ViewClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    // getStorageId turns the current volume into its key, so the bookmark targets
                    // the volume of the selected tab.
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.LARGE_FILES,
                            getStorageId());
                    ((MainESFileActivity)getActivity()).openBookmark(getFolderInfo(), true, bookmark, "analysis");
                }
            };
            largeFilesCard.findViewById(R.id.more).setOnClickListener(listener);
            largeFilesCard.setOnClickListener(listener);
        }

        return largeFilesCard;
    }

    View createRecycleBinCard(LayoutInflater inflater, ViewGroup container,
                              final StorageAnalysis analysis)
    {
        // Unlike the large files card, this one has no subtitle and is filled from the top files
        // list and its size.
        View recycleBinCard = createCardView(inflater, container, analysis,
                R.string.s4,
                null,
                analysis.getTopFilesSize(),
                analysis.getTopFiles(),
                2, false);

        if (recycleBinCard != null)
        {
            Button clearButton = recycleBinCard.findViewById(R.id.clear);
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setText(R.string.mr);
            clearButton.setOnClickListener(new ViewClickListener(350)
            {
                @Override
                public void onViewClick(View v)
                {
                    // When requestSdcardAccess returns true, nothing is emptied on this click.
                    if (requestSdcardAccess(getCurrentLocation()))
                    {
                        return;
                    }
                    emptyRecycleBin();
                }
            });

            ViewClickListener listener = new ViewClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.RECYCLE_BIN,
                            getStorageId());
                    ((MainESFileActivity)getActivity()).openBookmark(getFolderInfo(), true, bookmark, "analysis");
                }
            };
            recycleBinCard.findViewById(R.id.more).setOnClickListener(listener);
            recycleBinCard.setOnClickListener(listener);
        }

        return recycleBinCard;
    }

    View createAppCachesCard(LayoutInflater inflater, ViewGroup container,
                             final StorageAnalysis analysis)
    {
        // This size is both the figure shown on the card and the test for showing it: 0 returns
        // null and no card is drawn.
        long mediaFolderSize = analysis.getUsedSize();
        final List<StorageAnalysis.SizedEntry> folders = analysis.getMediaFolders();

        if (mediaFolderSize == 0)
        {
            return null;
        }

        View appCachesCard = inflater.inflate(
                R.layout.card_files, container, false);
        ((TextView)appCachesCard.findViewById(R.id.title)).setText(
                R.string.ak);

        String sizeInfo = formatSizeInfo(mediaFolderSize);
        ((TextView)appCachesCard.findViewById(R.id.size_info)).setText(sizeInfo);
        ((TextView)appCachesCard.findViewById(R.id.card_description)).setText(
                R.string.al);

        LinearLayout container2 =
                (LinearLayout)appCachesCard.findViewById(R.id.files_container);

        // At most two cache folders are listed: the first one whatever its size, the second only
        // if its size is above 0.
        if (folders.size() > 0)
        {
            StorageAnalysis.SizedEntry entry = folders.get(0);
            View fileItem = createFileItemView(inflater, container2, analysis,
                    entry.getPath(), entry.getSize());
            container2.addView(fileItem);
        }

        if (folders.size() > 1)
        {
            StorageAnalysis.SizedEntry entry = folders.get(1);
            if (entry.getSize() > 0)
            {
                View fileItem = createFileItemView(inflater, container2, analysis,
                        entry.getPath(), entry.getSize());
                container2.addView(fileItem);
            }
        }

        Button clearButton = appCachesCard.findViewById(R.id.clear);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setText(R.string.mh);
        clearButton.setOnClickListener(new ViewClickListener(350)
        {
            @Override
            public void onViewClick(View v)
            {
                if (requestSdcardAccess(getCurrentLocation()))
                {
                    return;
                }
                // Uses the analysis this card was built from, captured as final, not whatever
                // storageAnalysis holds when clicked.
                deleteAllCache(analysis);
            }
        });

        if (appCachesCard != null)
        {
            ViewClickListener listener = new ViewClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.APP_CACHES,
                            getStorageId());
                    ((MainESFileActivity)getActivity()).openBookmark(getFolderInfo(), true, bookmark, "analysis");
                }
            };
            appCachesCard.findViewById(R.id.more).setOnClickListener(listener);
            appCachesCard.setOnClickListener(listener);
        }

        return appCachesCard;
    }

    View createFileItemView(LayoutInflater inflater, ViewGroup container,
                            StorageAnalysis analysis, String fullFolderPath,
                            long size)
    {
        // The path is reduced with extractPackageName to look up an installed app. When no app
        // matches, the reduced string itself is shown with a generic icon.
        String folderPath = ApkInfoReader.extractPackageName(fullFolderPath);

        View fileItem = inflater.inflate(
                R.layout.item_app_cache, container, false);

        ApkInfoReader apkInfoReader = ApkInfoReader.getInstance(getContext());
        AppItem appItem = apkInfoReader.findApp(folderPath);
        if (appItem != null)
        {
            ((ImageView)fileItem.findViewById(R.id.icon)).setImageDrawable(
                    appItem.getIcon());
            ((TextView)fileItem.findViewById(R.id.name)).setText(appItem.getLabel());
        }
        else
        {
            ((ImageView)fileItem.findViewById(R.id.icon)).setImageResource(
                    R.drawable.hx);
            ((TextView)fileItem.findViewById(R.id.name)).setText(folderPath);
        }

        String sizeInfo = formatFileSize(size);
        ((TextView)fileItem.findViewById(R.id.size)).setText(sizeInfo);

        return fileItem;
    }

    private boolean shouldShowAds()
    {
        // Gates both the tab header and the second page: the all-storage view (location type 0),
        // with LocalManager reporting sdcard recycle available.
        return isAllStorage() && LocalManager.getInstance().isSdcardRecycleAvailable();
    }

    private void setupAds()
    {
        // Each early return leaves adCard null: no context, low memory, or a policy that disallows
        // analysis ads.
        if (getContext() == null)
        {
            return;
        }
        if (UiHelper.isLowMemory(getContext()))
        {
            return;
        }

        if (!AdsPolicy.shouldShowAnalysisAds())
        {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with the current container for layout params but not attached; loadCards adds
        // it later.
        adCard = (CardView)inflater.inflate(
                R.layout.card_native_ad,
                getCurrentContainer(),
                false);
        adProgress = adCard.findViewById(R.id.ads_progress);
        if (adLoaded)
        {
            adCard.setVisibility(View.VISIBLE);
            if (adProgress != null)
            {
                adProgress.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            adCard.setVisibility(View.GONE);
        }
        AdManager.AdListener2 listener = new AdManager.AdListener2()
        {
        };
        AdManager.showAd(getActivity(), listener);
    }

    private void setupTabs()
    {
        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.storage_tabs_header, topContainer, false);

        TabLayout tabLayout = headerView.findViewById(R.id.tab_layout);

        // Tab positions match pager pages: 0 is main storage and 1 is SD card. Each tab's tag
        // carries the volume that onTabSelected switches to.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.lj);
        tab.setTag(StorageVolume2.mainStorage);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText(R.string.lt);
        tab.setTag(StorageVolume2.sdCard);
        tabLayout.addTab(tab);

        // Selecting the SD tab here, before the listener is added, reflects an earlier SD choice
        // without running onTabSelected.
        if (getCurrentLocation() == StorageVolume2.sdCard)
        {
            tab.select();
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Moves the pager, then switches location (acquiring that analysis if new), then
                // updates content state, in that order.
                viewPager.setCurrentItem(tab.getPosition(), true);
                StorageVolume2 location = (StorageVolume2)tab.getTag();
                setLocation(location);
                updateContentState();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }
        });

        if (headerView != null)
        {
            // Index 0 puts the tabs above anything already in topContainer.
            topContainer.addView(headerView, 0);
        }

        // keep the selected tab in sync with pager swipes
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public void onDestroy()
    {
        // detach the ad view before the fragment view goes away
        if (adContainer != null)
        {
            AdManager.detachAd(adContainer, getContext());
            adCard.removeView(adContainer);
            adContainer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Ads are set up before the tabs, and the header is built only when getPageCount also
        // reports two pages.
        setupAds();
        if (shouldShowAds())
        {
            setupTabs();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checks the volume of the selected tab, not always main storage.
        StorageCheckReceiver.checkStorage(getContext(), getCurrentLocation());
    }

    private StorageVolume2 getCurrentLocation()
    {
        // For location type 0 the default is main storage. Otherwise the volume is derived once
        // from the location type with locationFromKey. After that the cached value holds until
        // setLocation replaces it.
        if (isAllStorage())
        {
            if (currentLocation == null)
            {
                currentLocation = StorageVolume2.mainStorage;
            }
            return currentLocation;
        }

        if (currentLocation == null)
        {
            currentLocation = StorageAnalysis.locationFromKey(getLocationType());
        }
        return currentLocation;
    }

    private int getStorageId()
    {
        // Maps the current volume to a key with locationToKey; every bookmark and file session
        // opened here uses this id.
        return StorageAnalysis.locationToKey(getCurrentLocation());
    }

    private boolean isAllStorage()
    {
        return getLocationType() == 0;
    }

    private void refreshAnalysis()
    {
        storageAnalysis = StorageAnalysis.getInstance(getCurrentLocation());
        // The contains check keeps one acquire per analysis: going main, SD, main again acquires
        // the main analysis only once.
        if (!analyses.contains(storageAnalysis))
        {
            storageAnalysis.acquire();
            analyses.add(storageAnalysis);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Releases every analysis acquired here, including those of tabs no longer shown, and
        // clears the list, so a later attach starts from nothing.
        for (StorageAnalysis analysis : analyses)
        {
            analysis.release();
        }
        analyses.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflateMenu(inflater, menu, R.menu.a2);
    }

    private void setLocation(StorageVolume2 location)
    {
        currentLocation = location;
        refreshAnalysis();
    }

    private void deleteAllCache(StorageAnalysis analysis)
    {
        // Records the event with the location code before any deletion starts.
        AnalyticsTracker.EventBuilder eventBuilder = AnalyticsTracker.getInstance().createEvent("menu_analysis",
                "delete_all_cache");
        eventBuilder.putString("loc", getFileLocation().getCode());
        eventBuilder.send();

        List<FileItem> fileCacheItems = new ArrayList<>();
        List<StorageAnalysis.SizedEntry> fileCaches = analysis.getMediaFolders();
        FileSession fs = FileSessionFactory.getSession(StorageLocation.APP_CACHES, getStorageId());
        // Only folders with a size above 0 become FileItems, each converted with toRelativePath
        // and looked up in an APP_CACHES session for this volume. A folder whose lookup throws is
        // left out of the list.
        for (StorageAnalysis.SizedEntry fileCache : fileCaches)
        {
            if (fileCache.getSize() > 0)
            {
                try
                {
                    String fullPath = analysis.toRelativePath(fileCache.getPath());
                    FileItem fileItem = fs.getItem(fullPath);
                    fileCacheItems.add(fileItem);
                }
                catch (Exception e)
                {
                }
            }
        }
        // The collected items and the same session go to DeleteRequest. Whatever the result,
        // onResult hides the search.
        DeleteRequest.startDelete(this, fs, fileCacheItems,
                1, true, R.string.cl,
                R.string.ck,
                new Command.CommandListener()
                {
                    @Override
                    public void onResult(Command.CommandResult result,
                                               String targetDir,
                                               String safOperationId,
                                               ArrayList<String> targetFiles)
                    {
                        setSearchVisible(false);
                    }

                    @Override
                    public void onLaunched()
                    {
                    }
                });
    }

    private void emptyRecycleBin()
    {
        AnalyticsTracker.getInstance().createEvent("menu_analysis", "empty_recycle_bin").send();
        // The recycle bin of the current volume goes through DeleteRequest.confirmDelete, and as
        // in deleteAllCache the result only hides the search.
        DeleteRequest.confirmDelete(this, getCurrentLocation(), new Command.CommandListener()
        {
            @Override
            public void onResult(Command.CommandResult result,
                                       String targetDir,
                                       String safOperationId,
                                       ArrayList<String> targetFiles)
            {
                setSearchVisible(false);
            }

            @Override
            public void onLaunched()
            {
            }
        });
    }

    /**
     * Makes sure one volume's analysis is computed. The result is true when it completes, false
     * when analyze throws FileException, and null when the loader has no context.
     */
    public static class StorageLoader extends androidx.loader.content.AsyncTaskLoader<Boolean>
    {
        StorageVolume2 storage;

        public StorageLoader(Context context, StorageVolume2 storage)
        {
            super(context);
            this.storage = storage;
        }

        @Override
        protected void onStartLoading()
        {
            // Forces a load on every start, so loadInBackground runs each time; an already
            // completed analysis returns at once.
            forceLoad();
        }

        @Override
        public Boolean loadInBackground()
        {
            if (getContext() == null)
            {
                return null;
            }

            // A completed analysis is not recomputed; otherwise analyze runs on the loader's
            // worker thread.
            if (StorageAnalysis.getInstance(this.storage).isCompleted())
            {
                return true;
            }
            else
            {
                try
                {
                    StorageAnalysis.getInstance(this.storage).analyze();
                    return true;
                }
                catch (FileException ex)
                {
                    return false;
                }
            }
        }
    }

    static
    {
        // Calls FileManagerLog.getLogger when the class loads; the returned logger is not kept.
        FileManagerLog.getLogger(StorageAnalysisFragment.class);
    }

}
