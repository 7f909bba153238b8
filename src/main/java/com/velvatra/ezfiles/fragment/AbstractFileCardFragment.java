/*
 * Base fragment that shows the results of a storage scan as cards spread over ViewPager pages
 * inside a swipe-to-refresh layout. Subclasses supply the page count, the scanning loader, the
 * StorageAnalysis it fills and loadCards, which draws the current page. A refresh, from a swipe or
 * from setSearchVisible, resets the analysis, empties the current page and starts or restarts
 * loader 0. When the loader finishes, onLoadFinished stops the spinner and either calls loadCards
 * or shows a placeholder. The card, item and header helpers build views that subclasses add
 * through addViewToContainer, and setSearchQuery calls that arrive before the pages exist are held
 * in pendingRefresh until onResume.
 */
package com.velvatra.ezfiles.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageAnalysis.SizedEntry;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.widget.CardPagerAdapter;
import com.telralix.utilsone.reporter.Reporter;
import com.telralix.utilsone.reporter.ReportBuilder;

import java.util.List;

public abstract class AbstractFileCardFragment extends BaseFileFragment
        implements LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * Both views are looked up in onViewCreated, so they are null before the view exists, which
     * setSearchQuery checks for.
     */
    LinearLayout topContainer;
    ViewPager viewPager;

    private CardPagerAdapter pagerAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True while the selected page index is not 0; the swipe callback reads it to block
     * pull-to-refresh away from the first page.
     */
    boolean pageNotFirst;

    @Override
    public void onSearchStart() {}

    @Override
    public String getCurrentTitle() {
        return null;
    }

    /**
      * creates an adapter for the viewpager containing the required number of pages. The actual contents will be added later.
      * @param pageCount the amount of pages required
      * @return the new adapter
      */
     private CardPagerAdapter createPagerAdapter(int pageCount) {
         CardPagerAdapter adapter = new CardPagerAdapter(getContext());
         for (int i = 0; i < pageCount; i++) {
             // For a pageCount of 3 the pages get tags TAG0, TAG1 and TAG2; cards are later put
             // into each page's container, which getCardContainer returns.
             adapter.addPage(viewPager, "TAG"+i, "TITLE"+i);
         }
         return adapter;
     }

    protected abstract int getPageCount();

    /**
     * The value -1 means the arguments have not been read yet; a non-negative value read from
     * "location_key" is then returned without reading the arguments again.
     */
    private int cachedLocation = -1;

     @Override
    public int getLocationType() {
        if (cachedLocation < 0) {
            cachedLocation = getArguments().getInt("location_key");
        }
        return cachedLocation;
    }

    protected abstract AsyncTaskLoader<Boolean> createLoader();

    /**
     * Fills the current page with the cards once the files have been scanned.
     */
    protected abstract void loadCards();

    /**
     * The id and args are ignored, so every request gets a fresh loader from the subclass.
     */
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    /**
     * Null is ignored, which lets callers pass the null that createCardView returns for an empty
     * card. A view that already has a parent is detached first, because addView throws
     * IllegalStateException for a view with a parent.
     */
    protected void addViewToContainer(View view) {
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            getCurrentContainer().addView(view);
        }
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    public boolean canSelect() {
        return false;
    }

    /**
     * Called when the loader is done scanning for files.
     */
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {

        // Runs before the isAdded check, although setRefreshingState itself does nothing once the
        // fragment is detached.
        setRefreshingState(false);

        if (!isAdded()) {
            return;
        }

        // A null result counts as a failed scan, like false.
        boolean success = (result != null && result);
        if (success) {
            //Show cards as soon as they are done loading
            loadCards();
        } else {
            showPlaceholder();
        }

    }

    /**
     * Replaces everything on the current page with a header showing only string h4, since a sub
     * message id of 0 hides the second line, followed by the list-end layout.
     */
    protected void showPlaceholder() {
        LinearLayout parent = getCurrentContainer();
        parent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        parent.addView(createHeaderView(inflater, parent, R.string.h4, 0));
        parent.addView(inflater.inflate(R.layout.card_list_end, parent, false));
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        // Intentionally left blank
    }

    protected View createCardItemView(LayoutInflater inflater,
            ViewGroup parent, StorageAnalysis fileAdapter, SizedEntry file) {

        View itemView = inflater.inflate(R.layout.item_card_file, parent, false);

        String path = file.getPath();
        // Directories get the generic folder drawable, while files get an icon chosen from their
        // path.
        Drawable icon = file.isDirectory()
                ? StorageIcons.getFileDrawable(getContext(), null, true, false)
                : FileTypes.getFileIcon(getContext(), path, false);
        ImageView imageView = itemView.findViewById(R.id.icon);
        imageView.setImageDrawable(icon);

        // The root path is shown as a literal "/" instead of a name taken from the path.
        if ("/".equals(path)) {
            ((TextView) itemView.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) itemView.findViewById(R.id.name)).setText(PathUtils.getFileName(path));
        }

        ((TextView) itemView.findViewById(R.id.path)).setText(PathUtils.getParentPath(path));
        String size = formatFileSize(file.getSize());
        ((TextView) itemView.findViewById(R.id.size)).setText(size);

        return itemView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_cards, null);
    }

    protected View createCardView(LayoutInflater inflater,
                                  ViewGroup parent,
                                  StorageAnalysis fileAdapter,
                                  int cardName,
                                  String description,
                                  long sizeSum,
                                  List<SizedEntry> files,
                                  int maxFiles,
                                  boolean force) {
        // A card is built only when its total size is nonzero or force is set; otherwise null is
        // returned and addViewToContainer skips it.
        if (sizeSum != 0 || force) {
            View card = inflater.inflate(R.layout.card_files, parent, false);

            ((TextView) card.findViewById(R.id.title))
                    .setText(cardName);


            String size = formatSizeInfo(sizeSum);
            ((TextView) card.findViewById(R.id.size_info))
                    .setText(size);


            if (description != null)
                ((TextView) card.findViewById(R.id.card_description))
                        .setText(description);
            else
                ((TextView) card.findViewById(R.id.card_description))
                        .setVisibility(View.GONE);

            // List files
            LinearLayout filesContainer = (LinearLayout) card.findViewById(R.id.files_container);
            // Shows at most maxFiles rows and fewer when the list is shorter. For maxFiles 5 and 3
            // files, indexes 0 to 2 add rows and 3 and 4 add nothing.
            for (int i = 0; i < maxFiles; i++) {
                if (files.size() > i) {
                    SizedEntry file = files.get(i);
                    if(file!=null)
                        filesContainer.addView(createCardItemView(inflater, filesContainer, fileAdapter, file));
                    else {
                        // A null entry adds no row; instead a report carrying the list size and
                        // the index is sent.
                        ReportBuilder report= Reporter.create();
                        report.begin();
                        report.setName("!!!! CARD FRAGMENT LIST ITEM NULL !!!!");
                        report.setData("files : " + files.size() + ", i : " + i);
                        report.send();

                    }

                }
            }

            return card;
        }
        return null;
    }

    /**
     * Creates a header view with a main message and an optional sub message.
     * @param inflater the inflater to use
     * @param parent the parent this header is associated with
     * @param mainMessageResId the resource id of the string resource to display on the first line
     * @param subMessageResId the resource id of the string resource to display on the second line, or 0 to hide it
     * @return the inflated view
     */
    View createHeaderView(LayoutInflater inflater, ViewGroup parent,
                            int mainMessageResId, int subMessageResId) {
        View view = inflater.inflate(R.layout.card_header_message, parent, false);
        ((TextView) view.findViewById(R.id.main_message)).setText(mainMessageResId);
        TextView subMessageView = (TextView) view.findViewById(R.id.sub_message);
        if (subMessageResId != 0) {
            subMessageView.setVisibility(View.VISIBLE);
            subMessageView.setText(subMessageResId);
        } else {
            subMessageView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void performPaste() {
    }

    @Override
    public void refreshContent() {
    }

    /**
     * Draws the cards straight from the existing results when the analysis is complete and not
     * dirty. Otherwise it starts a rescan through setSearchVisible(false), which keeps the cache.
     */
    protected void updateContentState() {
        if (getFileAdapter().isCompleted()
                && !getFileAdapter().isDirty()) {
            loadCards();
        } else {
            setSearchVisible(false);
        }
    }

    /**
     * Card totals use the medium size format, while single rows use formatFileSize below.
     */
    String formatSizeInfo(long sizeSum) {
        return FileUtils.formatSizeMedium(getAppContext(), sizeSum);
    }

    String formatFileSize(long filesize) {
        return FileUtils.formatSize(getAppContext(), filesize);
    }

    protected abstract StorageAnalysis getFileAdapter();


    /**
     * The parameter carries the hidden flag, so false means the fragment has just been shown; the
     * cards are redrawn only if an analysis exists and has completed.
     */
    @Override
    public void onHiddenChanged(boolean menuVisible) {
        super.onHiddenChanged(menuVisible);
        if (!menuVisible) {
            if ((getFileAdapter() != null) && getFileAdapter().isCompleted()) {
                loadCards();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        topContainer = (LinearLayout) view.findViewById(R.id.top_container);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The adapter is created after viewPager is assigned because each addPage call receives
        // it.
        pagerAdapter = createPagerAdapter(getPageCount());
        viewPager.setAdapter(pagerAdapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A swipe passes true, so the analysis cache is deleted as well as reset before the
        // rescan.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setSearchVisible(true);
            }
        });
        // Returning true stops the layout from starting a refresh. On any page after the first
        // this is always the case; on the first page a refresh starts only when that page's view
        // cannot scroll further up (direction -1).
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                if (pageNotFirst) {
                    return true;
                }
                else {
                    View current = pagerAdapter.getPageView(viewPager.getCurrentItem());
                    return current.canScrollVertically(-1);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {
                pageNotFirst = (page != 0);
            }

            @Override
            public void onPageScrollStateChanged(int page) {

            }
        });

        // Asks the host to build the options menu for this fragment.
        setHasOptionsMenu(true);

    }

    /**
     * Cards, placeholders and clearing all go to the selected page only; the other pages keep
     * their contents.
     */
    protected LinearLayout getCurrentContainer() {
        return pagerAdapter.getCardContainer(viewPager.getCurrentItem());
    }

    /**
     * Posted to the layout's message queue so the change runs on the UI thread even when the
     * loader callback arrives mid-layout. It is applied only when the state actually differs.
     */
    protected void setRefreshingState(final boolean refreshing) {
        if (isAdded()) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefresh.isRefreshing() != refreshing) {
                        swipeRefresh.setRefreshing(refreshing);
                    }
                }
            });
        }
    }

    /**
     * Set when setSearchQuery arrives before the fragment is added and its pages are made (a
     * screen an intent opens from the activity's onCreate). Replayed once in onResume with an empty
     * query.
     */
    boolean pendingRefresh = false;

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the replay, so a second deferral inside setSearchQuery can
        // set it again.
        if (pendingRefresh) {
            pendingRefresh = false;
            setSearchQuery("");
        }
    }

    @Override
    public void setSearchQuery(String newText) {
        // A null viewPager means onViewCreated has not run yet, so there are no pages to draw
        // into.
        if (!isAdded() || viewPager == null) {
            // Deferred rather than dropped; onResume performs it later.
            pendingRefresh = true;
            return;
        }

        updateContentState();
    }

    @Override
    public void setSearchVisible(boolean visible) {
        // Without a context the fragment is detached, and nothing is reset or loaded.
        if (getContext() == null) {
            return;
        }
        getFileAdapter().reset();
        if (visible)
            getFileAdapter().deleteCache(getContext());
        // Only the visible page is emptied before the new scan.
        getCurrentContainer().removeAllViews();

        startLoader(true);
    }

    /**
     * The flag only drives the spinner. initLoader is used for the first scan and restartLoader
     * afterwards, so a new scan runs instead of an existing loader's finished result being
     * delivered again.
     */
    private void startLoader(boolean restart) {
        if (!isAdded()) {
            return;
        }
        setRefreshingState(restart);
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
