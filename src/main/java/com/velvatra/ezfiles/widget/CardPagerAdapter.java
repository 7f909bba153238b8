/*
 * Serves card pages to a ViewPager. Each page is built up front by addPage and kept in four
 * parallel lists indexed by position: key, title, root view and the card container inside it.
 * instantiateItem reattaches the stored view and destroyItem only detaches it, so each page view
 * is reused for as long as the adapter lives. Callers fill a page by adding views to
 * getCardContainer(position).
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.explorer.filemanager.file.explorer.ex.R;

import java.util.ArrayList;

public class CardPagerAdapter extends PagerAdapter {

	private final ArrayList<Object> pageKeys;
	private final ArrayList<String> pageTitles;
	private final ArrayList<View> pageViews;
	private final ArrayList<LinearLayout> cardContainers;
	private final Context context;

	public CardPagerAdapter(Context context) {

		this.context = context;
		this.pageKeys = new ArrayList<Object>();
		this.pageTitles = new ArrayList<String>();
		this.pageViews = new ArrayList<View>();
		this.cardContainers = new ArrayList<LinearLayout>();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in pageViews so the page can be attached again later.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// addPage grows all four lists together, so any index below this count is valid in each of
		// them.
		return this.pageKeys.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return this.pageTitles.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same stored view is returned as the page object, which isViewFromObject matches by
		// identity.
		View view = this.pageViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Add a new card page
	 */
	public void addPage(ViewGroup container, String key, String title) {

		pageKeys.add(key);
		pageTitles.add(title);

		// Inflated without attaching; the pager attaches it later in instantiateItem.
		View child = LayoutInflater.from(this.context).inflate(R.layout.card_page, container, false);
		pageViews.add(child);

		LinearLayout cardContainer = (LinearLayout) child.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.card_container);
		cardContainers.add(cardContainer);

		// Tells the pager about the new count so the page can be shown.
		notifyDataSetChanged();
	}

	/**
	 * Get the card container view for the page
	 */
	public LinearLayout getCardContainer(int position) {
		return cardContainers.get(position);
	}

	/**
	 * Gets the page's root view
	 */
	public View getPageView(int position) {
		return pageViews.get(position);
	}
}
