/*
 * Lists either cloud or network services, depending on the StorageLocation stored by the factory
 * used, and opens the one picked. onAttach reads the location, and onCreateDialog then builds both
 * the adapter and the title from it. Picking a row asks the hosting MainESFileActivity's navigator
 * to open that service with the row's type and extra.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.widget.ServiceListAdapter;

public class LocationChoiceDialog extends DialogFragment {
    private StorageLocation location;

    public static LocationChoiceDialog newCloudInstance() {
        LocationChoiceDialog fragment = new LocationChoiceDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("LOCATION", StorageLocation.CLOUD);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static LocationChoiceDialog newRemoteInstance() {
        LocationChoiceDialog fragment = new LocationChoiceDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("LOCATION", StorageLocation.REMOTE);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only CLOUD gets the cloud list; REMOTE or any other value, null included, gets the
        // network list.
        final ServiceListAdapter listAdapter = location == StorageLocation.CLOUD
                ? ServiceListAdapter.createCloudServices(builder.getContext())
                : ServiceListAdapter.createNetworkServices(builder.getContext());

        builder.setAdapter(listAdapter, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialogInterface, int i) {
                // Ignores the click once the fragment is detached, when there is no activity to
                // navigate in.
                if (!isAdded()) return;
                ServiceListAdapter.ServiceItem item = listAdapter.getItem(i);
                FragmentActivity parent = LocationChoiceDialog.this.getActivity();
                // Only a MainESFileActivity host can navigate; under any other activity, pressing
                // a row just closes the list.
                if (parent instanceof MainESFileActivity) {
                    ((MainESFileActivity) parent).getNavigator().openLocation(
                            item.type, item.extra);
                }
            }
        });

        // The title follows the same CLOUD test as the adapter, so the title and list always
        // agree.
        if (location == StorageLocation.CLOUD) {
            builder.setTitle(R.string.fh);
        } else {
            builder.setTitle(R.string.fi);
        }


        builder.setCancelable(true);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
