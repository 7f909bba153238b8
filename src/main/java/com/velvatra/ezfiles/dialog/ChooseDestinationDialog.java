/*
 * Builds a dialog where the user picks a cloud or remote service to open. Two lists, each backed
 * by its own ServiceListAdapter, sit inside a two-page ViewPager under a TabLayout. Tabs and pages
 * are kept in step in both directions. A tap on a list row passes that row's type and extra to the
 * host MainESFileActivity's service selection listener and then closes the dialog. The pager's
 * height is fixed up front from the longer of the two lists.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.widget.ServiceListAdapter;

public class ChooseDestinationDialog extends androidx.fragment.app.DialogFragment {
  /**
   * The tab's tag holds the plain title string. Its visible text comes from the string resource
   * passed as iconRes, and its icon comes from the drawable resource passed as showAction.
   */
  private void addTab(
    TabLayout tabs, String title, int iconRes, int showAction) {
    Context context = getContext();
    TabLayout.Tab newTab = tabs.newTab();
    newTab.setTag(title);
    newTab.setText(iconRes);
    newTab.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, showAction));
    tabs.addTab(newTab);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    androidx.appcompat.app.AlertDialog.Builder builder =
      new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    Context context = builder.getContext();

    // Both adapters are created with the builder's themed context, so rows inflate with the
    // dialog's theme rather than the bare activity's.
    final ServiceListAdapter cloudAdapter =
      ServiceListAdapter.createCloudServices(context);

    final ServiceListAdapter networkAdapter =
      ServiceListAdapter.createNetworkServices(context);

    LayoutInflater inflater = LayoutInflater.from(context);
    View contentView =
      inflater.inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_choose_destination, null,
        false);

    ListView cloudList =
      (ListView) contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.list1);
    cloudList.setAdapter(cloudAdapter);
    // The row index from the click goes straight to cloudAdapter.getItem, so this listener must
    // stay attached only to the list that uses cloudAdapter.
    cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        ServiceListAdapter.ServiceItem serviceItem =
          cloudAdapter.getItem(index);

        // The listener is only reached while isAdded() holds and the host is a MainESFileActivity. dismissAllowingStateLoss()
        // still runs on every click either way.
        if(isAdded() && (getActivity() instanceof MainESFileActivity)) {
          ((MainESFileActivity)getActivity()).getServiceSelectionListener().onServiceSelected(
            serviceItem.type, serviceItem.extra);
        }
        dismissAllowingStateLoss();
      }
    });

    ListView networkList = (
      ListView) contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.list2);
    networkList.setAdapter(networkAdapter);
    // This listener mirrors the cloud one, but reads its item from networkAdapter.
    networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        ServiceListAdapter.ServiceItem serviceItem =
          networkAdapter.getItem(index);

        if(isAdded() && (getActivity() instanceof MainESFileActivity)) {
          ((MainESFileActivity)getActivity()).getServiceSelectionListener().onServiceSelected(
            serviceItem.type, serviceItem.extra);
        }
        dismissAllowingStateLoss();
      }
    });

    // show the tabs programatically
    TabLayout tabLayout = (TabLayout) contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.tab_layout);
    // Tabs are added in pager order, so tab position 0 maps to list1 (cloud) and position 1 maps
    // to list2 (remote). Both listeners below rely on that match.
    addTab(tabLayout, "CLOUD", com.explorer.filemanager.file.explorer.ex.R.string.l6,
      com.explorer.filemanager.file.explorer.ex.R.drawable.l4);
    addTab(tabLayout, "REMOTE", com.explorer.filemanager.file.explorer.ex.R.string.ls,
      com.explorer.filemanager.file.explorer.ex.R.drawable.lj);

    builder.setView(contentView);
    builder.setCancelable(true);


    final ViewPager viewPager = (ViewPager) contentView.findViewById(
      com.explorer.filemanager.file.explorer.ex.R.id.view_pager);

    // update the height of the wrapper view
    ViewGroup.LayoutParams layoutParams =
      viewPager.getLayoutParams();
    // The pager is sized for the longer list so that switching tabs never changes the dialog
    // height. Example: 3 cloud rows and 5 network rows give 10 + 5 × 48 = 250 dp.
    int entries = Math.max(
      cloudAdapter.getCount(),
      networkAdapter.getCount());
    layoutParams.height = AndroidUtils.dpToPx(context, 10 + entries * 48);

    // configure the view pager
    final ChoosePagerAdapter pagerAdapter =
      new ChoosePagerAdapter();
    // With only two pages and a limit of 2, both lists stay attached, and the pager does not ask
    // to rebuild them while the user swipes.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);

    // setup tab selection
    viewPager.addOnPageChangeListener(
      new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    // The page change listener above moves the tab indicator when the user swipes. This listener
    // handles the other direction and moves the pager when a tab is tapped.
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {}

      @Override
      public void onTabReselected(TabLayout.Tab tab) {}

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
      }
    });

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The adapter inflates nothing. Its pages are the two lists that already live inside the
   * inflated layout.
   */
  public static class ChoosePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    ChoosePagerAdapter() {

    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object) {
      container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The lists are looked up by id among the container's descendants rather than created.
      // Positions 0 and 1 follow the tab order set in onCreateDialog.
      switch(position) {
        case 0:
          return container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.list1);
        case 1:
          return container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.list2);
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // Identity comparison works because instantiateItem returns the page view itself as the key
      // object.
      return view == o;
    }
  }
}
