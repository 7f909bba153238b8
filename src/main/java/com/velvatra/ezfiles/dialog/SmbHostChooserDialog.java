/*
 * Shows SMB hosts found on the network in a list the user can pick from. Each scan runs in a
 * SmbHostScanTask. The task first lists hosts through SMB browsing on a single worker thread, then
 * probes the local subnet with SmbHostScanner, merging both kinds of result through addHost.
 * Progress updates copy the task's list into the dialog's own hosts list, which backs the adapter,
 * and the final result replaces it again. A scan starts in onStart and from the Refresh button.
 * Starting a new scan, picking a host, pressing the positive button or destroying the dialog each
 * cancel the running task. Every task acquires the shared SMB FileSession before it runs and
 * releases it when it finishes or is cancelled.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.network.NetworkStateManager;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.SmbHostScanner;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbException;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SmbHostChooserDialog extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener {
  private SmbHostAdapter adapter;

  private FileSession fileSource;

  private View progressView;

  private TextView emptyView;

  private ListView hostList;

  /**
   * This is the same List instance the adapter displays. It is changed only on the main thread, in
   * onProgressUpdate and onPostExecute, followed by notifyDataSetChanged.
   */
  private List<SmbHostEntry> hosts;

  /**
   * This points to the most recent scan. Older cancelled tasks compare themselves against it
   * before touching the progress view.
   */
  private SmbHostScanTask scanTask;

  /**
   * @param smbFile An SmbFile representing a host in the local subnet.
   */
  private String resolveHostAddress(SmbFile smbFile) {
    try {
      // All NetBIOS names registered for the root's address are looked up. The first name that is
      // neither the address string itself nor a group name is returned. If none qualify, or the
      // lookup throws, the result is null.
      String host = smbFile.getURL().getHost();
      for (jcifs.netbios.NbtAddress ip : jcifs.netbios.NbtAddress.getAllByAddress(host)) {
        if (ip.getHostName().equals(host) || ip.isGroupAddress()) {
          continue;
        }
        return ip.getHostName();
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return null;
  }

  /*
   * Looks up the name registered for the given host.
   * Returns the argument unchanged if nothing can be found.
   */
  public static String resolveHost(String host) {
    String result = null;
    try {
        // If this lookup throws, the catch below leaves result null and the input host is
        // returned.
        jcifs.netbios.NbtAddress addr = jcifs.netbios.NbtAddress.getByName(host, 32, null);
        jcifs.netbios.NbtAddress addrs[] = jcifs.netbios.NbtAddress.getAllByAddress(addr);
        if (addrs != null && addrs.length>0) {
            boolean islocal = false;
            // The first non-group name wins. Example: names [WORKGROUP (group), FILESRV] resolve
            // to FILESRV.
            for (jcifs.netbios.NbtAddress addr1 : addrs) {
                if (addr1.isGroupAddress()) { // continue searching
                    islocal = true;
                } else { // use this one
                    result = addr1.getHostName();
                    break;
                }
            }

            // If every registered name is a group name, the first one is used rather than falling
            // back to the raw host.
            if (result == null && islocal) result = addrs[0].getHostName();

        }
    } catch (UnknownHostException uhe) { // can't resolve the host
    }
    if (result != null) {
      return result;
    } else {
      return host;
    }
  }

  private void hideProgress() {
    progressView.setVisibility(View.GONE);
  }

  private void startScan() {
    // Cancelling first keeps two tasks from feeding the same list when Refresh is pressed during a
    // scan.
    if (scanTask != null && !scanTask.isCancelled()) {
      scanTask.cancel();
    }
    showProgress();
    scanTask = new SmbHostScanTask();
    scanTask.executeParallel();
  }

  private void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  /*
   * Shows the empty text or the host list.
   */
  private void showEmptyState(boolean empty) {
    if (empty) {
      hostList.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
      hostList.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    androidx.appcompat.app.AlertDialog.Builder builder =
      new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    RelativeLayout layout = (RelativeLayout) inflater
      .inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_choose_smb, null);

    hostList =
      (ListView) layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_smb_lv_smb);
    progressView = layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.progressbar);
    emptyView =
      (TextView) layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_smb_tv_empty);
    ProgressBar loading =
      (ProgressBar) layout
        .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_smb_pb_loading);

    // This session is held across each scan: the task acquires it in onPreExecute and releases it
    // in onPostExecute or onCancelled.
    fileSource = FileSessionFactory.getSession(
      StorageLocation.SMB, 0);

    hosts = new ArrayList<>();
    // The adapter wraps the dialog's hosts list directly, so refreshing the display only needs a
    // change to that list followed by notifyDataSetChanged.
    adapter = new SmbHostAdapter(getActivity(), hosts);
    hostList.setAdapter(adapter);
    hostList.setOnItemClickListener(this);

    // Null listeners are placeholders. The real handlers are set in onStart, so these buttons do
    // not close the dialog on their own.
    builder.setPositiveButton(com.explorer.filemanager.file.explorer.ex.R.string.dy, null);
    builder.setNegativeButton(com.explorer.filemanager.file.explorer.ex.R.string.dv, null);
    builder.setNeutralButton(com.explorer.filemanager.file.explorer.ex.R.string.menu_refresh, null);
    builder.setView(layout);
    builder.setTitle(com.explorer.filemanager.file.explorer.ex.R.string.lg);

    return builder.create();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // Cancelling here stops the background probing once the dialog is gone. Task callbacks also
    // check getActivity() for the same reason.
    if (scanTask != null && !scanTask.isCancelled()) {
      scanTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The scan is cancelled before the host is reported, but the dialog does not dismiss itself.
    if (getActivity() instanceof MainESFileActivity) {
      if (scanTask != null && !scanTask.isCancelled()) {
        scanTask.cancel();
      }
      ((MainESFileActivity)getActivity()).getSmbHostSelectedListener().onHostSelected(
        adapter.getItem(position));
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The dialog exists and is shown only after super.onStart, so getButton must be called after
    // it.
    androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) getDialog();
    if (alertDialog != null) {
        Button networkSet = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button reports a choice with a null host instead of a list entry.
        networkSet.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (getActivity() instanceof MainESFileActivity) {
                    if (scanTask != null && !scanTask.isCancelled()) {
                        scanTask.cancel();
                    }
                    ((MainESFileActivity) getActivity()).getSmbHostSelectedListener().onHostSelected(null);
                }
            }
        });


        Button refreshButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        refreshButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                startScan();
            }
        });
      }

    // A scan starts every time the dialog starts, so returning to it always runs a fresh scan and
    // replaces any task still running.
    startScan();
  }

  public interface OnSmbHostSelectedListener {
    void onHostSelected(SmbHostEntry host);
  }

  /**
   * Rows use a view holder, so recycled row views skip the findViewById lookups.
   */
  private class SmbHostAdapter extends ArrayAdapter<SmbHostEntry> {

    private Context context;

    public SmbHostAdapter(Context context, List<SmbHostEntry> hosts) {
      // The layout resource is 0 because getView inflates item_choose_path itself and never uses
      // ArrayAdapter's default row view.
      super(context, 0, hosts);
      this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      SmbHostEntry host = getItem(position);
      HostViewHolder holder;

      if (convertView == null) {
        convertView =
          LayoutInflater.from(context).inflate(
            com.explorer.filemanager.file.explorer.ex.R.layout.item_choose_path,
            parent, false);
        holder = new HostViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (HostViewHolder) convertView.getTag();
      }
      holder.bind(host);
      return convertView;
    }

    class HostViewHolder {
      private ImageView iconView;

      private TextView pathView;

      public HostViewHolder(View view) {
        bindViews(view);
      }

      private void bindViews(View view) {
        iconView =
          (ImageView) view
            .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_icon);
        pathView =
          (TextView) view
            .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_path);
      }

      void bind(SmbHostEntry host) {
        // Every row shows the same SMB icon and only the host's display name.
        iconView.setImageResource(StorageIcons
          .getLargeIconResId(StorageLocation.SMB, null));
        pathView.setText(host.host);
      }
    }

  }


  /**
   * host is the name shown in the list. sourceAddress is the probed address for entries from the
   * subnet scan, and null for entries from SMB browsing.
   */
  public static class SmbHostEntry {
    public String host;
    public String sourceAddress;

    SmbHostEntry(String host, String sourceAddress) {
      this.host = host;
      this.sourceAddress = sourceAddress;
    }
  }

  /**
   * The task keeps its own list so that workers add to it away from the list the adapter shows.
   */
  private class SmbHostScanTask
    extends PriorityAsyncTask<Void, Integer, List<SmbHostEntry>> {

    List<SmbHostEntry> hosts;

    public SmbHostScanTask() {
      super(PriorityAsyncTask.Priority.HIGH);
      // The list is synchronized because the SMB browsing thread and the scanner callback write to
      // it while the main thread copies it in onProgressUpdate.
      hosts = Collections.synchronizedList(new ArrayList<SmbHostEntry>());
    }

    /**
     * shutdown right after submit lets the one submitted job run to the end and then frees the
     * thread. The caller keeps the Future so it can wait on it.
     */
    private Future<Void> scanNetwork() {
      final Callable<Void> scanTask = new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          try {
            SmbFile[] roots =
              new SmbFile("smb://").listFiles();
            for (int j = 0; j < roots.length; j++) {
              try {
                SmbFile[] files = roots[j].listFiles();
                for (int k = 0; k < files.length; k++) {

                  String host = files[k].getURL().getHost();
                  if (host != null) {
                    addHost(new SmbHostEntry(host, null));
                  }
                }
              } catch (jcifs.smb.SmbAuthException e) {
                  e.printStackTrace();
                // SmbAuthException is caught ahead of its superclass SmbException. When a root
                // cannot be listed, a name is looked up for the root's own address instead.
                String resolvedIp = resolveHostAddress(roots[j]);
                if (resolvedIp != null) {
                  addHost(new SmbHostEntry(resolvedIp, null));
                }
              } catch (SmbException e) {
                e.printStackTrace();
              }
            }
          } catch (SmbException e) {
            e.printStackTrace();
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
          // A single update after browsing pushes everything found so far to the UI, even when
          // nothing was found.
          publishProgress();
          return null;
        }
      };

      ExecutorService executor = Executors.newFixedThreadPool(1);
      Future<Void> future = executor.submit(scanTask);
      executor.shutdown();
      return future;
    }

    private void scanHosts() {
      // If the fragment is already detached, nothing is scanned and doInBackground returns the
      // empty list.
      androidx.fragment.app.FragmentActivity context = getActivity();
      if (context == null) {
        return;
      }

      Future<Void> smbScanTask = scanNetwork();
      try {
        // The wait is capped at one second so a slow SMB browse does not hold up the subnet probe.
        // A timeout is ignored, and the browse goes on in parallel.
        smbScanTask.get(1000, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        // Ignored; the subnet scan goes on regardless.
      }

      byte[] localIp = NetworkStateManager.getIpAddressBytes(context);
      // The subnet is only scanned when there is a local IP.
      if (localIp[0] != 0) {
        SmbHostScanner.HostFoundListener listener = new SmbHostScanner.HostFoundListener() {
          @Override
          public void onHostFound(String host) {
            String resolved = resolveHost(host);
            addHost(new SmbHostEntry(resolved, host));
            publishProgress();
          }
        };

        // Each host the scanner reports is resolved to a NetBIOS name, stored with its probed
        // address and shown at once through publishProgress.
        List<Future<SmbHostScanner.ProbeResult>> futures = SmbHostScanner
          .scanSubnet(localIp, 500, 20, listener);
        List<Object> hosts = new ArrayList<Object>();
        // Waiting on each future in turn keeps the background thread alive until every probe ends.
        // After a cancel, the remaining probes are cancelled instead of awaited.
        for (Future<SmbHostScanner.ProbeResult> future : futures) {
          if (isCancelled()) {
            future.cancel(true);
            continue;
          }

          try {
            SmbHostScanner.ProbeResult result = future.get();
            if (result.reachable) {
              hosts.add(result.host);
            }
          } catch (ExecutionException e) {
              e.printStackTrace();
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
        }
      }

      // Wait for the SMB listing to finish.
      try {
        // This wait has no timeout, so the task ends only after SMB browsing ends, and the final
        // list includes its hosts.
        smbScanTask.get();
      } catch (InterruptedException e) {

      } catch (ExecutionException e) {

      }

    }

    @Override
    protected void onCancelled(List<SmbHostEntry> result) {
      fileSource.release();
      if (getActivity() == null) {
        return;
      }
      // A task replaced by a newer scan does not hide the progress view, which now belongs to the
      // new task.
      if (scanTask == this) {
        hideProgress();
      }
    }

    @Override
    protected void onPostExecute(List<SmbHostEntry> result) {
      fileSource.release();
      if (getActivity() == null) {
        return;
      }

      // The finished list fully replaces the displayed one, and the empty text is shown when no
      // host was found.
      if (result != null) {
        SmbHostChooserDialog.this.hosts.clear();
        SmbHostChooserDialog.this.hosts.addAll(result);
        adapter.notifyDataSetChanged();
        // Scrolls back to the first row, since the list content has just been replaced.
        hostList.setSelectionAfterHeaderView();
        if (!(SmbHostChooserDialog.this.hosts.size() > 0)) {
          showEmptyState(true);
        } else {
          showEmptyState(false);
        }
      } else {
        showEmptyState(true);
        Toast.makeText(getActivity(), com.explorer.filemanager.file.explorer.ex.R.string.gr, Toast.LENGTH_LONG).show();
      }
      hideProgress();
    }


    @Override
      protected void onProgressUpdate(Integer... progress) {
      if (getActivity() == null) {
        return;
      }
      SmbHostChooserDialog.this.hosts.clear();
      // Each update copies the whole current set rather than appending, so entries replaced in
      // addHost also change on screen.
      SmbHostChooserDialog.this.hosts.addAll(this.hosts);
      adapter.notifyDataSetChanged();
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Pairs with the release in onPostExecute or onCancelled.
      fileSource.acquire();
    }


  /*
   * Adds a host to the list of hosts. An existing entry with the same host
   * name is replaced only if it has a source address.
   */
    synchronized void addHost(SmbHostEntry newHost) {
      // Matching is by display name only. A new entry with a null name never matches and is always
      // appended.
      SmbHostEntry existingHost = null;
      for (SmbHostEntry host : this.hosts) {
        if (newHost.host != null && newHost.host.equals(host.host)) {
          existingHost = host;
          break;
        }
      }
      // Entries from SMB browsing have a null source address, so they are never replaced. Example:
      // ("FILESRV", null) from browsing stays when the subnet scan later resolves an address to
      // FILESRV, and the scan's entry is dropped.
      if (existingHost != null) {
        if (existingHost.sourceAddress != null) {
          this.hosts.remove(existingHost);
          this.hosts.add(newHost);
        }
      } else {
        this.hosts.add(newHost);
      }
    }


    @Override
    protected List<SmbHostEntry> doInBackground(Void... value) {
      // The list is cleared first so that no entries from a previous run of this task remain.
      hosts.clear();
      scanHosts();
      return this.hosts;
    }

  }

}
