/*
 * Renders a one-page card view of the recycle bin, backed by the global recycle-bin
 * StorageAnalysis held from onAttach to onDestroy. createLoader gives RecycleBinInfoLoader that
 * analysis and the shared RefreshState. In the background the loader refreshes top files if the
 * analysis is incomplete and, when loadRecycleBinCard has set pending, waits up to 1500 ms on the
 * latch. onLoadFinished then checks whether the bin is empty; if it is, it may show a toast and
 * closes the fragment. loadCards rebuilds the container as the recycle-bin card, an optional ad
 * card and an end marker. The card's clear button leads to a confirmed delete, and tapping the
 * card opens the full recycle bin through a bookmark.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.ads.AdManager;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.DeleteRequest;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.UiHelper;
import com.velvatra.ezfiles.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A fragment display recycle bin cards, different from general file list.
 *
 */
public class RecycleBinCardFragment extends AbstractFileCardFragment {

    static {
        FileManagerLog.getLogger(RecycleBinCardFragment.class);
    }

    /**
     * Null until onAttach, which is why onDestroy checks it before calling release.
     */
    private StorageAnalysis analysis;
    /**
     * Set in onAttach and cleared after the first refreshed load, so the empty toast can appear
     * only on that first load.
     */
    private boolean pendingEmptyToast;

    private void emptyRecycleBin() {

        // The analytics event is sent before the confirmation, so it is logged even if the user
        // cancels.
        AnalyticsTracker.getInstance().createEvent("menu_recycle_bin",
                "empty_recycle_bin").send();

        // Null is passed as the storage here. On FAILURE with NEED_STORAGE_PERMISSION it requests
        // SD-card access and returns; any other result hides search.
        DeleteRequest.confirmDelete(this, null, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result,
                    String errCode, String msg, ArrayList<String> target) {
                if (result == Command.CommandResult.FAILURE && "NEED_STORAGE_PERMISSION".equals(errCode)) {
                    RecycleBinCardFragment.this.requestSdcardAccess(StorageVolume2.sdCard);
                    return;
                }
                RecycleBinCardFragment.this.setSearchVisible(false);
            }

            @Override
            public void onLaunched() {
            }
        });
    }

    /**
     * A null top-files list is reported as unreachable and treated as empty. Otherwise the bin
     * counts as empty only when the total size and the list length are both 0. For example, one
     * zero-byte file gives size 0 and length 1, so the bin is not empty.
     */
    public static boolean isRecycleBinEmpty(StorageAnalysis analysis) {
        List<StorageAnalysis.SizedEntry> files = analysis.getTopFiles();
        if (files == null) {
            AssertUtils.reportUnreachable("no recycle bin info in analysis");
            return true;
        }
        return analysis.getTopFilesSize() == 0 && analysis.getTopFiles().size() == 0;
    }

    private CardView cardView;
    private View headerView;

    private void loadRecycleBinCard() {
        if (getContext() == null) {
            return;
        }

        // The method bails out with no context, on low memory, or when policy forbids recycle-bin
        // ads. In those cases cardView stays null and pending stays false, so the loader never
        // waits.
        if (UiHelper.isLowMemory(getContext())) {
            return;
        }
        if (!AdsPolicy.shouldShowRecycleBinAds()) {
            return;
        }
        // Setting pending makes the next loadInBackground wait on the latch before it returns.
        refreshState.pending = true;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false and hidden as GONE. loadCards adds it to the container
        // later.
        cardView = (CardView) inflater.inflate(
                R.layout.card_native_ad,
                getCurrentContainer(), false);
        cardView.setVisibility(View.GONE);

        // An empty AdListener2 is passed, so this call reacts to no ad callbacks.
        AdManager.pauseAd(getActivity(), new AdManager.AdListener2() {
        });
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        loadRecycleBinCard();
    }

    /* package */ static class RefreshState {
        // true while the loader should wait on the latch
        boolean pending;
        /**
         * A CountDownLatch cannot be reset. With a count of 1, a single countDown releases every
         * waiter, current and later.
         */
        CountDownLatch latch = new CountDownLatch(1);
    }

    /**
     * The class is static, so it holds no reference to the fragment; it reads the analysis and
     * state passed to its constructor.
     */
    public static class RecycleBinInfoLoader extends AsyncTaskLoader<Boolean> {

        StorageAnalysis analysis;
        RefreshState state;

        public RecycleBinInfoLoader(Context context,
                                    StorageAnalysis analysis,
                                    RefreshState state) {
            super(context);
            this.analysis = analysis;
            this.state = state;
        }

        @Override
        public Boolean loadInBackground() {
            if (getContext() == null) {
                // A null result is treated by onLoadFinished as not refreshed.
                return null;
            }
            // Defaults to true, so an already completed analysis counts as refreshed without doing
            // any work.
            boolean refreshed = true;
            if (!analysis.isCompleted()) {
                refreshed = analysis.refreshTopFiles();
            }
            if (state.pending) {
                try {
                    // Returns on countdown or after 1500 ms, whichever comes first. A timeout or
                    // an interrupt both carry on to the next step.
                    state.latch.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                // Cleared so that later loads do not wait again unless pending is set anew.
                state.pending = false;
            }
            return refreshed;
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh load on every start, with no cached result delivered first.
            forceLoad();
        }
    }

    /**
     * loadRecycleBinCard writes pending on the UI thread, and RecycleBinInfoLoader reads and
     * clears it on the loader's background thread.
     */
    RefreshState refreshState = new RefreshState();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Re-armed on every attach so the first load after attaching may show the empty toast.
        pendingEmptyToast = true;
        // This is always the global recycle-bin analysis, whatever the location key. It is
        // acquired here and released in onDestroy.
        this.analysis = StorageAnalysis.getRecycleBinAnalysis();
        analysis.acquire();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.RECYCLE_BIN_CARD;
    }

    @Override
    protected void loadCards() {
        LinearLayout rootView = getCurrentContainer();

        //先清空当前内容
        rootView.removeAllViews();

        // getFileAdapter returns the analysis field that was set in onAttach.
        StorageAnalysis appAnalysis = getFileAdapter();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View recycleBinView = this.createRecycleBinView(inflater,
                rootView, appAnalysis);
        recycleBinView.requestFocus();
        addViewToContainer(recycleBinView);
        // cardView is non-null only if loadRecycleBinCard passed all its checks. The ads policy is
        // checked again here, so a card inflated earlier is left out if the policy now says no.
        if (cardView != null) {
            if (AdsPolicy.shouldShowRecycleBinAds()) {
                addViewToContainer(cardView);
            }
        }

        // The list-end view is always added last, after the optional ad card.
        View endView = inflater.inflate(R.layout.card_list_end,
                rootView, false);
        addViewToContainer(endView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.a2);
    }

    @Override
    public String getCurrentTitle() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public void onDestroyView() {
        // The header is passed to AdManager.attachAd and removed from cardView before the base
        // teardown. This assumes cardView is set whenever headerView is.
        if (headerView != null) {
            AdManager.attachAd(headerView, getContext());
            cardView.removeView(headerView);
            headerView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (analysis != null) {
            analysis.release();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // The analysis is reset each time the menu becomes visible; hiding the menu leaves it
        // untouched.
        if (visible) {
            getFileAdapter().reset();
        }
    }

    @Override
    protected StorageAnalysis getFileAdapter() {
        return analysis;
    }

    @Override
    protected AsyncTaskLoader<Boolean> createLoader() {
        // The loader shares this fragment's refreshState, which is how pending and the latch reach
        // the background thread.
        return new RecycleBinInfoLoader(getActivity(), getFileAdapter(), refreshState);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean refreshed) {
        super.onLoadFinished(loader, refreshed);

        // A null result (no context) or false (refresh failed) stops here. In that case there is
        // no empty check and pendingEmptyToast keeps its value.
        if (refreshed == null || !refreshed) {
            return;
        }

        if (isRecycleBinEmpty(getFileAdapter())) {
            // The toast needs both the first-load flag and isInitialized. finishSelf runs for
            // every empty result, with or without the toast.
            if (pendingEmptyToast && isInitialized()) {
                Toast.makeText(getContext(), R.string.s6, Toast.LENGTH_LONG).show();
            }
            this.finishSelf("empty_recycle_bin");
        }
        // Cleared after any refreshed load, so a later empty result closes the fragment silently.
        pendingEmptyToast = false;
    }

    View createRecycleBinView(LayoutInflater inflater, ViewGroup container,
                              StorageAnalysis analysis) {

        View v;
        // The two branches differ only in the subtitle: the s6 text when empty, null otherwise.
        // The literal 4 and true go to createCardView unchanged in both.
        if (isRecycleBinEmpty(analysis)) {
            v = this.createCardView(inflater, container, analysis,
                    R.string.s4, getString(R.string.s6),
                    analysis.getTopFilesSize(), analysis.getTopFiles(),
                    4, true);
        } else {
            v = this.createCardView(inflater, container, analysis,
                    R.string.s4, null,
                    analysis.getTopFilesSize(), analysis.getTopFiles(),
                    4, true);
        }

        // createCardView may return null, in which case no listeners are wired and null is
        // returned.
        if (v != null) {
            Button mClear = v.findViewById(R.id.clear);
            mClear.setVisibility(View.VISIBLE);
            mClear.setText(R.string.mr);
            // For a nonzero location key, SD-card access is requested first and a true result
            // aborts the tap. Key 0 goes straight to emptyRecycleBin.
            mClear.setOnClickListener(new ViewClickListener(350) {

                @Override
                public void onViewClick(View v) {
                    if (getLocationType() != 0) {
                        StorageVolume2 volume = StorageAnalysis.locationFromKey(getLocationType());
                        if (requestSdcardAccess(volume)) {
                            return;
                        }
                    }
                    emptyRecycleBin();
                }
            });


            // The more link and the whole card share this listener. It builds a RECYCLE_BIN
            // bookmark for the current location and opens it via the host, which must be a
            // MainESFileActivity or the cast throws ClassCastException.
            ViewClickListener listener = new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    Bookmark bookmark = Bookmark.create(getActivity(),
                            StorageLocation.RECYCLE_BIN, getLocationType());
                    ((MainESFileActivity) getActivity()).openBookmark(getFolderInfo(),
                            true, bookmark, "recycle_bin_card");
                }
            };

            View mMore = v.findViewById(R.id.more);
            mMore.setOnClickListener(listener);
            v.setOnClickListener(listener);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isAdEligible() {
        return false;
    }

    @Override
    protected int getPageCount() {
        // The single page holds the recycle-bin card, the optional ad card and the end marker
        // built in loadCards.
        return 1;
    }
}
