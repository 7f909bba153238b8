/*
 * Confirmation dialog that removes the accounts of a list of storage volumes. newInstance splits
 * each StorageVolume2 into its type and index and stores them as two parallel argument lists,
 * which readArguments reads back. On OK, PurgeTask shows an indeterminate progress dialog and
 * calls removeAccount on StorageProvider.forType for each pair, in order. It posts each processed
 * location to the target fragment and, when done, passes it the count, but only if that fragment
 * implements LocationListener.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.LocationListener;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PurgeItemsDialog extends BaseDialogFragment {

    /**
     * Parallel to keys: entry i of each list describes the same volume.
     */
    private List<StorageLocation> items;
    private List<Integer> keys;

    /**
     * Main-looper handler, so notifications sent from the background loop reach the target
     * fragment on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static PurgeItemsDialog newInstance(List<StorageVolume2> objects){
        PurgeItemsDialog dialog=new PurgeItemsDialog();
        Bundle args=new Bundle();
        ArrayList<StorageLocation> types=new ArrayList<>();
        ArrayList<Integer> keys=new ArrayList<>();
        for(StorageVolume2 object:objects){
            types.add(object.getType());
            keys.add(object.getIndex());
        }
        args.putSerializable("locations",types);
        args.putIntegerArrayList("keys",keys);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // The cast holds because newInstance stores an ArrayList of StorageLocation under this
        // key.
        items= (List<StorageLocation>) getArguments().getSerializable("locations");
        keys=getArguments().getIntegerArrayList("keys");
    }

    @Override
    public Dialog buildDialog() {
        // The message uses the volume count; for example, 2 volumes picks the plural form for 2
        // and fills in 2.
        int size=items.size();
        String message=
                getActivity().getResources().getQuantityString(R.plurals.a,
                        size,size);
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fs);
        builder.setMessage(message);
        // ClickOnceListener keeps a double tap from starting two PurgeTasks over the same
        // accounts.
        builder.setPositiveButton(android.R.string.ok, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                new PurgeTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        return builder.create();
    }

    private class PurgeTask extends PriorityAsyncTask<Void,Void,Void> {

        /**
         * Both fields are set when the task is constructed on the UI thread; the background loop
         * uses only the application context.
         */
        private Context context=getActivity().getApplicationContext();
        private int processedCount=0;
        private ProgressDialog progressDialog=new ProgressDialog(getActivity());

        public PurgeTask(){
            super(Priority.HIGH);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.dp));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        void notifyItemProcessed(final StorageLocation location,final int key){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The target fragment is checked when each posted notification runs, so a
                    // notification is dropped if the fragment does not implement LocationListener.
                    if(getTargetFragment() instanceof LocationListener){
                        ((LocationListener)getTargetFragment()).onLocationProcessed(location,key);
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Pairs are processed in list order; an exception from removeAccount is not caught and
            // ends the loop.
            for(int i=0;i<items.size();i++){
                StorageLocation item=items.get(i);
                int index=keys.get(i);
                StorageProvider.forType(context,item).removeAccount(index);
                notifyItemProcessed(item,index);
                // Counts each pair whose removeAccount call returned; onPostExecute reports this
                // count.
                processedCount++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog is closed before the target fragment hears that processing has
            // finished.
            progressDialog.dismiss();
            if(getTargetFragment() instanceof LocationListener){
                ((LocationListener)getTargetFragment()).onProcessingFinished(processedCount);
            }
            super.onPostExecute(aVoid);
        }
    }
}
