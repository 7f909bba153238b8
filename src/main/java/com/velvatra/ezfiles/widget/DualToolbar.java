/*
 * Keeps two inflated toolbars, dark and light, and shows one at a time in the container as the
 * activity's support action bar. Titles, subtitles, arrow, progress, insets and click listeners
 * are written to both toolbars, so switching with setStyle keeps them in step. The getters read
 * only the dark copy and rely on that mirroring. setStyle swaps the view in the container,
 * registers the new toolbar as the action bar and tints its menu, overflow and navigation icons.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.util.UiHelper;

public class DualToolbar {

	/**
	 * With DARK here, the constructor shows the dark toolbar first.
	 */
	public static final ToolbarStyle DEFAULT_STYLE = ToolbarStyle.DARK;

	public enum ToolbarStyle {
		DARK,

		LIGHT
	}

	AppCompatActivity activity;
	ViewGroup container;

	Toolbar darkToolbar;
	Toolbar lightToolbar;

	TextView darkTitle;
	TextView darkSubtitle;
	View darkProgress;
	View darkTitleContainer;
	View darkArrow;

	TextView lightTitle;
	TextView lightSubtitle;
	View lightProgress;
	View lightTitleContainer;
	View lightArrow;

	Toolbar currentToolbar;

	public DualToolbar(AppCompatActivity activity, ViewGroup container) {

		this.activity = activity;
		this.container = container;

		LayoutInflater inflater = activity.getLayoutInflater();

		// Inflate dark toolbar (theme)
		darkToolbar = (Toolbar) inflater.inflate(R.layout.toolbar_dark, container, false);
		// Both toolbars are inflated without attaching; only the current one is ever added to the
		// container.
		lightToolbar = (Toolbar) inflater.inflate(R.layout.toolbar_light, container, false);

		// Look up toolbar UI widgets
		darkTitle = (TextView) darkToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.title);
		darkSubtitle = (TextView) darkToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.subtitle);
		darkProgress = darkToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.toolbar_progress);
		darkTitleContainer = darkToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.title_container);
		darkArrow = darkToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.arrow_drop_down);

		lightTitle = (TextView) lightToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.title);
		lightSubtitle = (TextView) lightToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.subtitle);
		lightProgress = lightToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.toolbar_progress);
		lightTitleContainer = lightToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.title_container);
		lightArrow = lightToolbar.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.arrow_drop_down);

		// Setup main toolbar
		if (DEFAULT_STYLE == ToolbarStyle.DARK) {
			currentToolbar = darkToolbar;
		} else {
			currentToolbar = lightToolbar;
		}

		this.container.addView(currentToolbar);
		setupCurrentToolbar();
	}

	/**
	 * Sets up the current toolbar as the activity's action bar
	 */
	private void setupCurrentToolbar() {

		// Runs on every swap, so getSupportActionBar then wraps the newly shown toolbar.
		activity.setSupportActionBar(currentToolbar);

		ActionBar actionbar = activity.getSupportActionBar();
		actionbar.setElevation(0f);
		// The built-in title is turned off because the layouts' own title views show the text.
		actionbar.setDisplayShowTitleEnabled(false);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		// The options menu is rebuilt so its items land on the toolbar now in use.
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Sets the toolbar style
	 */
	public void setStyle(ToolbarStyle style) {

		// Swap views
		this.container.removeView(currentToolbar);
		// The old toolbar has been removed first, so the container never holds both at once.
		if (style == ToolbarStyle.DARK) {
			currentToolbar = darkToolbar;
		} else {
			currentToolbar = lightToolbar;
		}
		this.container.addView(currentToolbar);

		setupCurrentToolbar();
		tintIcons();
	}

	/**
	 * Tint the current toolbar's icons with the theme color.
	 */
	protected void tintIcons() {

		Toolbar toolbar = getToolbar();
		Menu menu = toolbar.getMenu();
		// Read through the toolbar's own context, so a theme set in its layout decides the color.
		int textColor = UiHelper.getAttrInt(toolbar.getContext(), com.explorer.filemanager.file.explorer.ex.R.attr.e7);

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			if (icon != null) {
				// mutate keeps the color filter from reaching other users of the same drawable
				// state.
				icon.mutate();
				icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
			}
		}

		Drawable overflowIcon = toolbar.getOverflowIcon();
		if (overflowIcon != null) {
			overflowIcon.mutate();
			overflowIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
		}

		Drawable navigationIcon = toolbar.getNavigationIcon();
		if (navigationIcon != null) {
			navigationIcon.mutate();
			navigationIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Gets the style of the current toolbar.
	 * 
	 * @return a toolbar style
	 */
	public ToolbarStyle getStyle() {
		// Anything other than the dark instance counts as LIGHT.
		return (currentToolbar == darkToolbar) ? ToolbarStyle.DARK : ToolbarStyle.LIGHT;
	}

	/**
	 * Get the current (visible) toolbar instance.
	 * 
	 * @return the currently visible toolbar
	 */
	public Toolbar getToolbar() {
		return currentToolbar;
	}

	public Context getContext() {
		return currentToolbar.getContext();
	}

	/**
	 * Get the current toolbar's menu
	 * 
	 * @return the current toolbar's menu
	 */
	public Menu getMenu() {
		return currentToolbar.getMenu();
	}

	/* Getters */

	public String getSubtitle() {

		// A hidden subtitle reads as empty, even if old text is still set on the view.
		if (darkSubtitle.getVisibility() != View.VISIBLE)
			return "";

		CharSequence text = darkSubtitle.getText();
		if (text == null) {
			return "";
		} else {
			return text.toString();
		}
	}

	public String getTitle() {

		// Only the dark copy is read; setters write both, so either copy holds the same text.
		CharSequence text = darkTitle.getText();
		if (text == null) {
			return "";
		} else {
			return text.toString();
		}
	}

	/* Setters */

	/**
	 * Clears the navigation icon of both toolbars.
	 */
	public void clearNavigationIcon() {
		darkToolbar.setNavigationIcon(null);
		lightToolbar.setNavigationIcon(null);
	}

	public void setArrowVisible(boolean visible) {
		if (visible) {
			darkArrow.setVisibility(View.VISIBLE);
			lightArrow.setVisibility(View.VISIBLE);
		} else {
			darkArrow.setVisibility(View.GONE);
			lightArrow.setVisibility(View.GONE);
		}
	}

	public void setContentInset(boolean hasDrawer) {

		if (hasDrawer) {
			// The dimension for the start inset depends on hasDrawer; both the absolute and the
			// relative insets are set, with an end inset of 0.
			int start = activity.getResources().getDimensionPixelSize(com.explorer.filemanager.file.explorer.ex.R.dimen.k1);
			darkToolbar.setContentInsetsAbsolute(start, 0);
			darkToolbar.setContentInsetsRelative(start, 0);
			lightToolbar.setContentInsetsAbsolute(start, 0);
			lightToolbar.setContentInsetsRelative(start, 0);
		} else {
			int start = activity.getResources().getDimensionPixelSize(com.explorer.filemanager.file.explorer.ex.R.dimen.k2);
			darkToolbar.setContentInsetsAbsolute(start, 0);
			darkToolbar.setContentInsetsRelative(start, 0);
			lightToolbar.setContentInsetsAbsolute(start, 0);
			lightToolbar.setContentInsetsRelative(start, 0);
		}
	}

	public void setSubtitle(String subtitle) {

		// Null hides the subtitle in both toolbars and leaves the old text in place.
		if (subtitle != null) {
			darkSubtitle.setText(subtitle);
			lightSubtitle.setText(subtitle);
			darkSubtitle.setVisibility(View.VISIBLE);
			lightSubtitle.setVisibility(View.VISIBLE);
		} else {
			darkSubtitle.setVisibility(View.GONE);
			lightSubtitle.setVisibility(View.GONE);
		}
	}

	public void setTitleResId(int resid) {
		darkTitle.setText(resid);
		lightTitle.setText(resid);
	}

	public void setTitleText(String text) {
		darkTitle.setText(text);
		lightTitle.setText(text);
	}

	public void setTitleEnabled(boolean enabled) {
		darkTitleContainer.setEnabled(enabled);
		lightTitleContainer.setEnabled(enabled);
	}

	public void setTitleClickListener(View.OnClickListener listener) {
		darkTitleContainer.setOnClickListener(listener);
		lightTitleContainer.setOnClickListener(listener);
		// The arrow shares the title's listener, so tapping either one acts the same.
		darkArrow.setOnClickListener(listener);
		lightArrow.setOnClickListener(listener);
	}

	/**
	 * Show or hide the title-bar progress spinner
	 */
	public void setProgressVisible(boolean visible) {
		if (visible) {
			darkProgress.setVisibility(View.VISIBLE);
			lightProgress.setVisibility(View.VISIBLE);
		} else {
			darkProgress.setVisibility(View.GONE);
			lightProgress.setVisibility(View.GONE);
		}
	}
}
