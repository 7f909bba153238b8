/*
 * Lists open-source projects and shows the tapped project's URL in a dialog. onCreate fills a
 * ListView from OssLicenses.getLicenses() through LicenseAdapter. A tap passes the OssLicense to
 * showLicense, which wraps it in a LicenseDialogFragment. The fragment saves the project and URL
 * as arguments, reads them back in readArguments, and builds an AlertDialog whose text opens the
 * URL when tapped.
 */
package com.velvatra.ezfiles.oss;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.OssLicenses;
import com.velvatra.ezfiles.dialog.BaseDialogFragment;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.List;

public class OssLicenseActivity extends AppCompatActivity {
    private void showLicense(OssLicense license) {
        LicenseDialogFragment dialog = LicenseDialogFragment.newInstance(license);
        AndroidUtils.showFragmentDialog(getSupportFragmentManager(), dialog, "OSS", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.explorer.filemanager.file.explorer.ex.R.layout.activity_oss_licenses);
        ListView listView = findViewById(com.explorer.filemanager.file.explorer.ex.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter, so the position maps to the same list the rows
                // were drawn from.
                OssLicense item = (OssLicense) parent.getAdapter().getItem(position);
                OssLicenseActivity.this.showLicense(item);
            }
        });
        listView.setAdapter(new LicenseAdapter(this, OssLicenses.getLicenses()));
    }

    private static class LicenseAdapter extends ArrayAdapter<OssLicense> {
        LicenseAdapter(Context context, List<OssLicense> licenses) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0, licenses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and does not reuse convertView; with a null root,
            // the row gets no layout params from the list.
            View view = LayoutInflater.from(getContext()).inflate(com.explorer.filemanager.file.explorer.ex.R.layout.item_oss_license, null, false);
            ((TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.license)).setText(getItem(position).project);
            return view;
        }
    }

    public static class LicenseDialogFragment extends BaseDialogFragment {
        private String projectName;
        private String url;

        static LicenseDialogFragment newInstance(OssLicense license) {
            // Values go into the arguments bundle, not fields, because fragment arguments are kept
            // when the system recreates the fragment.
            LicenseDialogFragment fragment = new LicenseDialogFragment();
            Bundle args = new Bundle();
            args.putString("PROJECT", license.project);
            args.putString("URL", license.url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void readArguments() {
            super.readArguments();
            Bundle args = getArguments();
            // Without arguments, both fields stay null.
            if (args != null) {
                this.url = args.getString("URL");
                this.projectName = args.getString("PROJECT");
            }
        }

        @Override
        public Dialog buildDialog() {
            View view = LayoutInflater.from(getContext()).inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_license_text, null, false);
            TextView textView = view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A detached fragment has no context, so the tap is ignored.
                    if (getContext() != null) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                            Toast.makeText(getContext(), com.explorer.filemanager.file.explorer.ex.R.string.go, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(this.projectName);
            SpannableString spannable = new SpannableString(this.url);
            // Mask 1 is Linkify.WEB_URLS, so only web addresses in the text become links.
            Linkify.addLinks(spannable, 1);
            textView.setText(spannable);
            builder.setView(view);
            builder.setCancelable(true);
            // The listener does nothing; AlertDialog closes itself when the button is pressed.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            return builder.create();
        }
    }
}
