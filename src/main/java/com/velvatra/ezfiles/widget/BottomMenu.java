/*
 * Builds a bottom bar of icon-and-label buttons inside a container of the root view, plus an
 * optional "more" button that opens a popup menu of extra actions. Bar buttons are added with
 * addItem, and addMoreItem creates the popup; inflateMenu needs addMoreItem to have run first. The
 * setItem methods look an id up both among bar views and in the popup menu, update whichever holds
 * it, and report through AssertUtils when neither does. Popup selections go to menuListener, and a
 * long press on a bar button shows its label as a toast.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ImageViewCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.UiHelper;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class BottomMenu {

	private Context context;
	private PopupMenu popupMenu;
	private BottomMenuListener menuListener;
	/**
	 * Applied to both the label and the icon tint of every item added afterwards.
	 */
	private int textColor = Color.WHITE;
	private LayoutInflater inflater;
	private View rootView;
	private LinearLayout menuContainer;
	/**
	 * Alpha used to fade disabled bar items, read from the theme with 0.3 as fallback.
	 */
	private float disabledAlpha;

	public interface BottomMenuListener {
		/**
		 * Called when menu item is selected
		 * 
		 * @return Returns true if the event was handled, false otherwise
		 */
		boolean onItemSelected(int id);
	}

	public BottomMenu(AppCompatActivity activity, View rootView) {
		this.context = activity;
		this.rootView = rootView;
		this.menuContainer = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);

		// The activity must already have a support action bar; its themed context styles the
		// inflated items and supplies disabledAlpha.
		Context menuContext = activity.getSupportActionBar().getThemedContext();
		inflater = LayoutInflater.from(menuContext);
		disabledAlpha = UiHelper.getAttrFloat(menuContext, android.R.attr.disabledAlpha, 0.3f);
	}

	/**
	 * Add a new menu item
	 */
	public View addItem(int id, int title, int iconId, View.OnClickListener listener) {

		// Inflated without attaching so the container's layout params apply, then added explicitly
		// below.
		View item = inflater.inflate(R.layout.item_bottom_menu, menuContainer, false);
		// Setting the id lets the setItem methods find this view later by the same id.
		item.setId(id);

		TextView text = ((TextView) item.findViewById(R.id.text));
		text.setText(title);
		text.setTextColor(textColor);

		ImageView icon = ((ImageView) item.findViewById(R.id.icon));
		icon.setImageResource(iconId);
		ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(textColor));

		menuContainer.addView(item);

		item.setOnClickListener(listener);
		// Every item gets the shared label toast; addMoreItem replaces it on the more item.
		item.setOnLongClickListener(longClickListener);

		return item;
	}

	/**
	 * Adds "More" item to the menu and creates the popup menu.
	 * 
	 * @return The "more" item view
	 */
	public View addMoreItem() {
		// The more item's click goes to moreClickListener, which opens the popup.
		View moreItem = addItem(R.id.bottom_menu_more, R.string.n2, R.drawable.fd, moreClickListener);
		// A long press on the more item opens the popup instead of showing the label toast.
		moreItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPopup();
				return true;
			}
		});

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.f2);
		// The popup is anchored to the more item and styled through the theme wrapper.
		this.popupMenu = new PopupMenu(ctw, moreItem);

		this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The popup is dismissed before forwarding, so it closes even when no listener is
				// set; the listener's result becomes the handled flag.
				dismissMenu();
				if (menuListener != null) {
					return menuListener.onItemSelected(item.getItemId());
				} else {
					return false;
				}
			}
		});

		popupMenu.getMenu();

		return moreItem;
	}

	/**
	 * Dismiss popup menu
	 */
	public void dismissMenu() {
		if (popupMenu != null)
			popupMenu.dismiss();
	}

	/**
	 * Gets a view child at the specified index
	 * 
	 * @param index
	 *            The child index
	 * @return View
	 */
	public View getChild(int index) {
		return menuContainer.getChildAt(index);
	}

	public View.OnLongClickListener getLongClickListener() {
		return longClickListener;
	}

	/**
	 * Get the first menu item id.
	 * 
	 * @return menu item id
	 */
	public int getFirstItemId() {
		// Returns -1 when the bar has no items.
		View first = getChild(0);
		if (first != null)
			return first.getId();
		else
			return -1;
	}

	/**
	 * Gets the visibility of the root view
	 */
	public int getVisibility() {
		return this.rootView.getVisibility();
	}

	/**
	 * Load items from xml menu
	 */
	public void inflateMenu(int menuId) {
		// Clearing first makes repeated calls replace the popup entries rather than append to
		// them.
		popupMenu.getMenu().clear();
		popupMenu.inflate(menuId);
	}

	/**
	 * Set the menu listener
	 */
	public void setMenuListener(BottomMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	/**
	 * Enable/disable a menu item
	 */
	public void setItemEnabled(int id, boolean enabled) {

		// Stays false only if the id is in neither the bar nor the popup; when both hold it, both
		// are updated.
		boolean success = false;
		// Searches the whole root view, not only the item container.
		View view = rootView.findViewById(id);
		if (view != null) {
			if (enabled) {
				view.setAlpha(1f);
			} else {
				// Disabled bar items are faded as well as disabled, so the state is visible.
				view.setAlpha(disabledAlpha);
			}
			view.setEnabled(enabled);
			success = true;
		}

		if (popupMenu != null) {
			MenuItem item = popupMenu.getMenu().findItem(id);
			if (item != null) {
				item.setEnabled(enabled);
				success = true;
			}
		}

		if (!success) {
			AssertUtils.reportUnreachable("MenuItem not found");
		}
	}

	/**
	 * Change a menu item's icon
	 */
	public void setItemIcon(int id, int iconId) {

		boolean success = false;
		View view = menuContainer.findViewById(id);
		if (view != null) {
			// Expects the view to have an icon child, as items built by addItem do.
			ImageView icon = ((ImageView) view.findViewById(R.id.icon));
			icon.setImageResource(iconId);
			success = true;
		}

		if (popupMenu != null) {
			MenuItem item = popupMenu.getMenu().findItem(id);
			if (item != null) {
				item.setIcon(iconId);
				success = true;
			}
		}

		if (!success) {
			AssertUtils.reportUnreachable("MenuItem not found");
		}
	}

	/**
	 * Set a menu item's title
	 */
	public void setItemTitle(int id, int titleId) {

		boolean success = false;
		View view = rootView.findViewById(id);
		if (view != null) {
			TextView text = ((TextView) view.findViewById(R.id.text));
			text.setText(titleId);
			success = true;
		}

		if (popupMenu != null) {
			MenuItem item = popupMenu.getMenu().findItem(id);
			if (item != null) {
				item.setTitle(titleId);
				success = true;
			}
		}

		if (!success) {
			AssertUtils.reportUnreachable("MenuItem not found");
		}
	}

	/**
	 * Set a menu item's visibility
	 */
	public void setItemVisible(int id, boolean visibility) {

		boolean success = false;
		View view = menuContainer.findViewById(id);
		if (view != null) {
			if (visibility) {
				view.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the remaining items take up the freed space.
				view.setVisibility(View.GONE);
			}
			success = true;
		}

		if (popupMenu != null) {
			MenuItem item = popupMenu.getMenu().findItem(id);
			if (item != null) {
				item.setVisible(visibility);
				success = true;
			}
		}

		if (!success) {
			AssertUtils.reportUnreachable("MenuItem not found");
		}
	}

	/**
	 * Set a menu item's click listener
	 */
	public void setItemClickListener(int id, View.OnClickListener listener) {
		// The id must exist in the root view; popup entries are not searched here.
		View v = rootView.findViewById(id);
		v.setOnClickListener(listener);
	}

	/**
	 * Enable/disable the "more" item
	 */
	public void setMoreEnabled(boolean enabled) {
		setItemEnabled(R.id.bottom_menu_more, enabled);
	}

	/**
	 * Set the visibility of the bottom menu container view
	 */
	public void setVisibility(int visibility) {
		rootView.setVisibility(visibility);
	}

	/**
	 * Show the popup menu, assuming it has been initialized
	 */
	public void showPopup() {
		try {
			if (popupMenu != null) {
				// The popup is dismissed, then shown again; a BadTokenException, raised when the
				// window can no longer host it, is reported instead of propagating.
				popupMenu.dismiss();
				popupMenu.show();
			}
		} catch (WindowManager.BadTokenException e) {
			ReportBuilder report = Reporter.create();
			report.setName("BADTOKEN");
			report.setContent("activestate:");
			report.send();
		}
	}

	/**
	 * Run the enter animation on the bottom menu container
	 */
	public void animateIn() {
		Animation anim = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.af);

		// The animation is attached to the container and started at once.
		this.menuContainer.setAnimation(anim);
		anim.start();
	}

	public void updateMoreVisibility() {
		if (this.popupMenu != null) {
			// More is enabled only while the popup has at least one visible entry. Nothing happens
			// before addMoreItem has created the popup.
			if (this.popupMenu.getMenu().hasVisibleItems()) {
				setMoreEnabled(true);
			} else {
				setMoreEnabled(false);
			}
		}
	}

	/**
	 * Opens the popup for the more id; any other id is forwarded to menuListener, and its return
	 * value is ignored.
	 */
	private View.OnClickListener moreClickListener = new ViewClickListener(350L) {
		@Override
		public void onViewClick(View view) {

			if (view.getId() == R.id.bottom_menu_more) {
				showPopup();
			} else if (menuListener != null) {
				menuListener.onItemSelected(view.getId());
			}
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Reads the label from the text child, so it works only on views built by addItem.
			TextView t = (TextView) v.findViewById(R.id.text);
			Toast toast = Toast.makeText(rootView.getContext(), t.getText(), Toast.LENGTH_SHORT);
			// The toast appears at the item's left edge, raised by the item's bottom plus 20 dp.
			// If 20 dp is 40 px, an item whose bottom is at 56 px gets a y offset of 96.
			toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, v.getLeft(), v.getBottom() + AndroidUtils.dpToPx(rootView.getContext(), 20));
			toast.show();
			return true;
		}
	};
}
