/*
 * Confirmation dialog that takes a list of storage volumes and calls removeAccount for each
 * through StorageProvider.forProtocol. newInstance stores each volume's type and index as two
 * parallel argument lists, and readArguments reads them back in the same order. Pressing OK starts
 * RestoreTask, which shows an indeterminate progress dialog, walks the pairs in the background,
 * and posts each processed location to the target fragment through a main-looper handler. When the
 * loop ends, the progress dialog closes and the target fragment receives the processed count if it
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

public class RestoreItemsDialog extends BaseDialogFragment {

    /**
     * Index i here and in keys always refers to the same volume, as newInstance fills both lists
     * together.
     */
    private List<StorageLocation> items;
    private List<Integer> keys;
    /**
     * Bound to the main looper, so per-item callbacks are delivered on the UI thread while
     * doInBackground runs elsewhere.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static com.velvatra.ezfiles.dialog.RestoreItemsDialog newInstance(List<StorageVolume2> locations){
        com.velvatra.ezfiles.dialog.RestoreItemsDialog dialog = new com.velvatra.ezfiles.dialog.RestoreItemsDialog();
        Bundle args=new Bundle();
        ArrayList<StorageLocation> types=new ArrayList<StorageLocation>();
        ArrayList<Integer> keys=new ArrayList<Integer>();
        for (StorageVolume2 volume2: locations) {
            types.add(volume2.getType());
            keys.add(volume2.getIndex());
        }
        args.putSerializable("locations",types);
        args.putIntegerArrayList("keys",keys);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Safe to cast because newInstance puts an ArrayList of StorageLocation under locations.
        items= (List<StorageLocation>) getArguments().getSerializable("locations");
        keys=getArguments().getIntegerArrayList("keys");
    }

    @Override
    public Dialog buildDialog() {
        // The quantity string is picked and filled using the number of volumes, for example 4
        // volumes giving the plural form for 4 with 4 inserted.
        int size=items.size();
        String message = getActivity().getResources().getQuantityString(R.plurals.a,
                size,size);
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fs);
        builder.setMessage(message);
        // Wrapped in ClickOnceListener so repeated OK clicks start only one RestoreTask.
        builder.setPositiveButton(android.R.string.ok, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                new RestoreTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        return builder.create();
    }

    private class RestoreTask extends PriorityAsyncTask<Void,Void,Void> {

        private int processedCount = 0;
        /**
         * Captured when the task is built on the UI thread; the background loop passes only this
         * application context to StorageProvider.
         */
        Context context = getActivity().getApplicationContext();
        private ProgressDialog progressDialog=new ProgressDialog(getActivity());

        public RestoreTask() {
            super(Priority.HIGH);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.dp));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        void notifyItemProcessed(final StorageLocation location, final int key){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Evaluated when the posted runnable runs; without a LocationListener target
                    // the notification is skipped.
                    if(getTargetFragment() instanceof LocationListener){
                        ((LocationListener)getTargetFragment()).onLocationProcessed(location,key);
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs in list order; nothing here catches an exception from forProtocol or
            // removeAccount, so one failure stops the remaining pairs.
            for(int i=0;i<items.size();i++){
                StorageLocation item = items.get(i);
                int index = keys.get(i);
                StorageProvider.forProtocol(context,item).removeAccount(index);
                notifyItemProcessed(item,index);
                // Counts only the pairs whose removeAccount call completed; this is the number
                // passed to onProcessingFinished.
                processedCount++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The spinner goes away first, and then the target fragment is given the final count.
            progressDialog.dismiss();
            if(getTargetFragment() instanceof LocationListener){
                ((LocationListener)getTargetFragment()).onProcessingFinished(processedCount);
            }
            super.onPostExecute(aVoid);
        }
    }
}
