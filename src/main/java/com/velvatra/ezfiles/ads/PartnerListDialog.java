/*
 * Shows an expandable list of ad partners, where each row has a button that opens a privacy policy
 * page. onCreateDialog first calls buildPartnerList, which fills companies with the group rows and
 * partnersByCompany with each group's child rows. The adapter keeps both collections and finds a
 * group's children by looking up the group's company string in the map. Group rows and child rows
 * click the same way: the button starts an ACTION_VIEW intent for that row's url.
 */
package com.velvatra.ezfiles.ads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.AdProvider;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.ClickOnceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerListDialog extends DialogFragment {
    /**
     * Group rows in display order; each company string is also the key for that group's children
     * in partnersByCompany.
     */
    List<PartnerInfo> companies;
    /**
     * Must hold a key for every company in companies, or getChildrenCount and getChild throw a
     * NullPointerException when that group is drawn or expanded.
     */
    Map<String, List<PartnerInfo>> partnersByCompany;

    private void buildPartnerList() {
        companies = new ArrayList<PartnerInfo>();

        companies.add(new PartnerInfo("Google", "https://www.google.com/about/company/user-consent-policy.html"));
        companies.add(new PartnerInfo("MoPub (Twitter)", "https://www.adnetwork.example/legal/privacy/"));

        // Each provider from the consent library becomes a child of the Google group, so with no
        // providers the Google group expands to zero rows.
        List<AdProvider> providers = GdprConsentHelper.getInstance().getProviders();
        List<PartnerInfo> googlePartners = new ArrayList<>();

        for(AdProvider p: providers)
            googlePartners.add(new PartnerInfo(p.getName(), p.getPrivacyPolicyUrlString()));

        // Keys must match the group names above exactly, including the part in parentheses of the
        // second name.
        partnersByCompany = new HashMap<>();
        partnersByCompany.put("Google", googlePartners);
        List<PartnerInfo> mopub = new ArrayList<>();
        mopub.add(new PartnerInfo("MoPub Partners", "https://www.adnetwork.example/legal/partners/"));
        partnersByCompany.put("MoPub (Twitter)", mopub);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Runs each time the dialog is created, rebuilding both collections before they are handed
        // to the adapter.
        buildPartnerList();

        @SuppressLint("ResourceType")
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_partner_list, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.ff);

        ((ExpandableListView) view.findViewById(R.id.list)).setAdapter(new PartnerListAdapter(activity, companies, partnersByCompany));

        // Does nothing on click; the dialog still closes because AlertDialog dismisses itself
        // after a button press.
        builder.setPositiveButton(android.R.string.ok, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
            }
        });

        builder.setView(view);
        // Set on the fragment and on the dialog, so both a back press and a touch outside close
        // it.
        setCancelable(true);

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * One row: company is the text shown (a provider name for child rows) and url is the page its
     * button opens.
     */
    private static class PartnerInfo {
        String company;
        String url;

        private PartnerInfo(String company, String url) {
            this.company = company;
            this.url = url;
        }
    }

    /**
     * Keeps the list and map references it is given, so later changes to those collections show up
     * in the rows.
     */
    private static class PartnerListAdapter extends BaseExpandableListAdapter {
        Context context;
        List<PartnerInfo> groups;
        Map<String, List<PartnerInfo>> partners;

        PartnerListAdapter(Context context, List<PartnerInfo> groups, Map<String, List<PartnerInfo>> partners) {
            this.context = context;
            this.groups = groups;
            this.partners = partners;
        }

        private Context getContext() {
            return context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Resolves the group's company name, then indexes that company's list; for example,
            // group 0 ("Google") with child 2 reads the third provider.
            PartnerInfo pi = (PartnerInfo) getGroup(groupPosition);
            return partners.get(pi.company).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions within a group, so two groups can share a child id; hasStableIds
            // reports false to match.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView.
            @SuppressLint("ResourceType")
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_partner_child, null, false);

            PartnerInfo pi = (PartnerInfo) getChild(groupPosition, childPosition);

            ((TextView)view.findViewById(R.id.company)).setText(pi.company);

            view.findViewById(R.id.open_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // pi is the row this call built, so each button opens its own url.
                    browserIntent.setData(Uri.parse(pi.url));
                    // Any exception from startActivity, such as no app being able to view the url,
                    // is ignored and the click has no effect.
                    try {
                        getContext().startActivity(browserIntent);
                    } catch (Exception ex) {
                        // pass
                    }
                }
            });

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            PartnerInfo pi = (PartnerInfo) getGroup(groupPosition);
            // Uses the same map lookup as getChild, so the count is the length of that company's
            // list.
            return partners.get(pi.company).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            @SuppressLint("ResourceType")
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_partner_group, null, false);

            PartnerInfo pi = (PartnerInfo) getGroup(groupPosition);

            ((TextView)view.findViewById(R.id.company)).setText(pi.company);

            // The group row has its own policy button, which opens the company's url rather than a
            // partner's.
            view.findViewById(R.id.open_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(pi.url));
                    try {
                        getContext().startActivity(browserIntent);
                    } catch (Exception ex) {
                        // pass
                    }
                }
            });

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected; the only interaction is through the open_url button.
            return false;
        }
    }
}
