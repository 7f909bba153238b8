/*
 * Shows a non-cancelable progress dialog for a CommandTask. The owner calls setTask before the
 * dialog is shown, then onTaskStarted, updateProgress repeatedly and finally onTaskDone. The view
 * starts as a "preparing" message and switches to a panel with paths, sizes, counts, rate and
 * times. Updates are throttled to one per 100 ms unless forced and are posted to the UI thread,
 * while a one-second timer advances the time labels in between. pendingUpdate defers dismissal to
 * onResume when the fragment cannot close yet. The cancel button asks for confirmation, and
 * confirming aborts the task.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.operation.TaskProgress;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.logging.Logger;

public class FileProgressDialogFragment extends DialogFragment  implements ConfirmDialog.ConfirmListener{
	private static final Logger LOG = Logger.getLogger("FileManager.FileProgressDialog");
	/**
	 * Must be set through setTask before any view is built, because most methods use it without a
	 * null check.
	 */
	private CommandTask task;

	private View sizeContainer;
	private TextView titleView;
	private TextView prepareView;
	private TextView fromView;
	private TextView toView;

	private TextView fromLabelView;
	private TextView toLabelView;
	private TextView percentView;
	private TextView sizeView;
	private TextView countView;
	private ProgressBar progressBar;
	private LinearLayout contentLayout;
	private TextView rateView;
	private TextView elapsedView;
	private TextView remainingView;
	private ConfirmDialog confirmDialog;
	/**
	 * A task type code that selects labels and text in the switches. Type 1 is re-read on each
	 * update and can become 13.
	 */
	private int operationType;
	/**
	 * The uptime of the last accepted updateProgress. 0 means there has been no update yet, so
	 * tickTimer does nothing.
	 */
	private long lastUpdateTime;
	/**
	 * Snapshots from the last update that tickTimer counts forward from. Negative values mean
	 * unknown, and the timer then leaves that label alone.
	 */
	private long elapsedSeconds;
	private long remainingSeconds;
	/**
	 * Set false by setTask and true by onTaskStarted. onCreateView shows the preparing text while
	 * it is false and the progress panel once it is true.
	 */
	private boolean taskPreparing;
	/**
	 * When true, onResume dismisses the dialog.
	 */
	private boolean pendingUpdate;

	private void cancelTask() {
		task.abort();
	}

	public static FileProgressDialogFragment newInstance() {
		return new FileProgressDialogFragment();
	}

	private void setElapsedTime(long sec) {
		// A negative value renders as an empty time.
		String timeStr = sec < 0 ? "" : AndroidUtils.formatDuration(sec);
		elapsedView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.rs, timeStr));
	}

	private void setTitle(String title) {
		titleView.setText(title);
	}

	private void setRemainingTime(long sec) {
		String timeStr = sec < 0 ? "" : AndroidUtils.formatDuration(sec);
		remainingView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.rx, timeStr));

	}

	/**
	 * Types 0, 1, 2, 8 and 12 keep both the from and to rows. Types 3, 4, 5, 7, 9, 10, 11 and 13
	 * hide the to row. Any other code leaves the labels as they are.
	 */
	private void updateLabels(int operationType) {
		switch(operationType) {
			case 0:
			case 1:
			case 2:
			case 8:
			case 12:
				fromLabelView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.jx, ""));
				toLabelView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.uk, ""));
				break;
			case 3:
			case 4:
			case 5:
			case 7:
			case 9:
			case 10:
			case 11:
			case 13:
				toView.setVisibility(View.GONE);
				toLabelView.setVisibility(View.GONE);
				break;


		}

	}

	/**
	 * Bound to the main looper so that timer ticks touch views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			tickTimer();
			// Reschedules itself every second until stopTimer removes it.
			handler.postDelayed(this, 1000);
		}
	};

	private void showCancelConfirm() {
		// The confirmation is shown through the parent fragment manager, which needs this fragment
		// to be attached.
		if(!isAdded()) {
			return;
		}
		confirmDialog = ConfirmDialog.newInstance(0, com.explorer.filemanager.file.explorer.ex.R.string.o6, com.explorer.filemanager.file.explorer.ex.R.string.v2, com.explorer.filemanager.file.explorer.ex.R.string.qa, false);
		// Targets this fragment, which implements ConfirmListener through onConfirm and onDecline.
		confirmDialog.setTargetFragment(this, 0);
		AndroidUtils.showFragmentDialog(this.getParentFragmentManager(), confirmDialog, "confirmcancel", true);
	}

	private void showPreparing() {
		contentLayout.setVisibility(View.GONE);
		prepareView.setVisibility(View.VISIBLE);
		updateSizeVisibility();
		if(operationType == 0||operationType == 1){
			prepareView.setText(com.explorer.filemanager.file.explorer.ex.R.string.rl);
		}else {
			prepareView.setText(com.explorer.filemanager.file.explorer.ex.R.string.rm);
		}
	}

	private void showProgress() {
		contentLayout.setVisibility(View.VISIBLE);
		prepareView.setVisibility(View.GONE);
		updateSizeVisibility();
		updateLabels(operationType);
		// The maximum is set before the forced update so that the first setProgress lands on the
		// right scale.
		progressBar.setMax(task.getStats().computeProgressValue());
		updateProgress(task, true);
		startTimer();
	}

	private void startTimer() {
		if(getActivity() == null) {
			return;
		}
		// Removing any pending tick first keeps repeated showProgress calls from stacking several
		// tick chains.
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed(tickRunnable,1000);
	}

	private void stopTimer() {
		handler.removeCallbacks(tickRunnable);
	}

	// Advances the elapsed and remaining time labels between progress updates
	private void tickTimer() {
		if(lastUpdateTime == 0) {
			return;
		}

		long now = SystemClock.uptimeMillis();
		// A local that shadows the field and holds the whole seconds since the last update. With
		// the field at 20, remainingSeconds at 30 and 3.4 s passed, this is 3, so the labels show
		// 23 and 27. A remaining value of 2 would clamp to 0.
		long elapsedSeconds = (now - lastUpdateTime) / 1000;
		if(elapsedSeconds <= 0) {
			return;
		}

		if (elapsedView != null && this.elapsedSeconds >= 0) {
			setElapsedTime(this.elapsedSeconds + elapsedSeconds);
		}

		if (remainingView != null && remainingSeconds >= 0) {
			long remaining = remainingSeconds-elapsedSeconds;
			setRemainingTime(remaining >= 0 ? (remaining) : 0);
		}
	}

	private void updateSizeVisibility() {
		if(task.getStats().isPaused()) {
			sizeContainer.setVisibility(View.GONE);
		} else {
			sizeContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		pendingUpdate = false;
		// Back presses and outside touches cannot close it, so the cancel button with its
		// confirmation is the only way out.
		setCancelable(false);

		View contentView = LayoutInflater.from(getActivity()).inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_file_progress, null, false);
		contentLayout = (LinearLayout)contentView. findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_ll_file_path);
		prepareView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_prepare);
		fromView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_from);
		toView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_to);
		percentView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_progress_percent);
		sizeView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_progress_size);
		countView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_progress_count);
		progressBar = (ProgressBar)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_pb_total_progress);
		rateView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_transfer_rate);
		elapsedView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_elapsed_time);
		remainingView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_remaining_time);
		titleView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_title);

		fromLabelView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_from_label);
		toLabelView = (TextView)contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_tv_to_label);
		sizeContainer = contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_progress_size_container);

		Dialog dialog = null;
		// Phone screens get the themed, full-screen dialog, and other screens are sized by
		// DialogSizer.
		if(DialogSizer.isPhoneScreen(getActivity())) {
			dialog = new ProgressDialog2(getContext(), com.explorer.filemanager.file.explorer.ex.R.style.fi, contentView);
		} else {
			dialog =new ProgressDialog2(getContext(), 0, contentView);
		}

		contentView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.cancel).setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				showCancelConfirm();
			}
		});


		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().addFlags(128);
		return dialog;
	}

	/**
	 * Wraps the content view already inflated in onCreateDialog. fullScreen is true whenever a
	 * nonzero theme is given.
	 */
	private class ProgressDialog2 extends Dialog{
		View contentView;
		boolean fullScreen;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(contentView);
			getWindow().setGravity(Gravity.CENTER);
			if(fullScreen) {
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}else {
				DialogSizer.applySize(getContext(), getWindow());
			}
		}

		private ProgressDialog2(@NonNull Context context,  int theme, View contentView) {
			super(context, theme);
			if(theme != 0){
				fullScreen = true;
			}else {
				fullScreen = false;
			}
			this.contentView = contentView;

		}
	}

	@Override
	public void onConfirm(ConfirmDialog dialog2) {
		cancelTask();
		confirmDialog = null;
	}

	@Override
	public void onDecline(ConfirmDialog dialog) {
		confirmDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// With no task there is nothing to show, so pendingUpdate makes onResume dismiss the
		// dialog at once.
		if(task == null) {
			pendingUpdate = true;
			return null;
		}
		setTitle(task.getDescription());
		if(!taskPreparing) {
			showPreparing();
		} else {
			showProgress();
		}

		// The real content comes from onCreateDialog, so the base result is returned unchanged.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the tick chain so the handler stops calling into a destroyed fragment.
		stopTimer();
	}

	public void onTaskDone(final CommandTask task) {
		// A forced final refresh comes first so the last numbers show even inside the 100 ms
		// throttle.
		updateProgress(task, true);
		stopTimer();
		// Dismissing needs a resumed fragment, so otherwise the close is left for onResume.
		if(!isResumed()) {
			pendingUpdate = true;
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isAdded()) {
					return;
				}

				// Fills the count and the bar to the maximum before closing. For example, with a
				// max of 250 the count shows 250.
				int total = progressBar.getMax();
				countView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.rp, String.valueOf(total)));
				progressBar.setProgress(total);
				dismiss();
			}
		});
	}

	public void setTask(CommandTask task) {
		// Resetting this means a rebuilt view shows "preparing" until onTaskStarted. The type is
		// captured once here.
		taskPreparing = false;
		this.task = task;	
		operationType = task.getType();
	}

	public void onTaskStarted(CommandTask task) {
		taskPreparing = true;
		// If not yet attached, only the flag is recorded, and onCreateView will show the progress
		// panel later.
		if(!isAdded()) {
			return;
		}

		showProgress();
	}

	public void updateProgress(final CommandTask task, boolean force) {
		final TaskProgress progress = task.getStats();

		long now = SystemClock.uptimeMillis();
		// Unforced calls within 100 ms of the last accepted one are dropped. With the last at
		// 5000, a call at 5080 is skipped and one at 5101 proceeds.
		if(!force && (now - lastUpdateTime) <= 100) {
			return;
		}

		if(getActivity() == null) {
			return;
		}

		// Stamped on the calling thread before posting, so the throttle counts from when the
		// update was accepted.
		lastUpdateTime = now;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment may be removed between posting and running, so attachment is
				// checked again here.
				if(!isAdded()) {
					return;
				}
				sizeView.setText(progress.getSizeSummary(getContext()));
				percentView.setText(progress.getProgressPercent());
				countView.setText(getString(com.explorer.filemanager.file.explorer.ex.R.string.rp, progress.getCountSummary()));
				progressBar.setProgress(progress.getProgressValue());

				// A byte rate is shown only when progress is measured by size, not by item count.
				if(rateView != null && !progress.isCountMode()) {
					String str = FileUtils.formatSizeShort(getContext(), progress.getSpeed()) + "/s";
					rateView.setText(str);
				}

				if (elapsedView != null) {
					long sec = progress.getElapsedSeconds();
					// Stored so that tickTimer can count forward from these values.
					elapsedSeconds = sec;
					setElapsedTime(sec);
				}
				if(remainingView != null) {
					long sec = progress.getSpeedOrRemaining();
					remainingSeconds = sec;
					setRemainingTime(sec);
				}

				// While the type is 1, it is re-read from the task. If it turns into 13, the title
				// and labels are refreshed and the switch below takes the single-line branch.
				if(operationType == 1){
					operationType = task.getType();
					if(operationType == 13) {
						setTitle(FileProgressDialogFragment.this.task.getDescription());
						updateLabels(operationType);
					}
				}

				switch(operationType) {
					case 0:
					case 1:
					case 8:
					case 12:
					{
						// A null volume leaves no prefix, so the line is just the label or name.
						StorageVolume2 sv0 = progress.getSourceTarget();
						StorageVolume2 sv1 = progress.getSourceFolder();
						String from = sv0 != null ? sv0.getDisplayName(getContext()) + " " : "";
						String to = sv1 != null ? sv1.getDisplayName(getContext()) + " ": "";

						fromView.setText(from + progress.getTargetLabel());
						toView.setText(to + progress.getTargetName());						
						break;
					}
					case 2:
					{
						fromView.setText(progress.getSourceLabel());
						toView.setText(progress.getSourceName());
						break;
					}
					// Only the from row is filled here, because updateLabels hid the to row for
					// these types.
					case 3:
					case 4:
					case 5:
					case 7:
					case 9:
					case 10:
					case 11:
					case 13:
					{
						fromView.setText(progress.getTitle());
						break;
					}
				}
			}
		});
	}

	/**
	 * Lets the owner ask for dismissal at the next resume.
	 */
	public void setPendingUpdate(boolean pending) {
		pendingUpdate = pending;		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closes any open cancel confirmation together with this dialog so it is not left on
		// screen on its own.
		if(confirmDialog != null && confirmDialog.isAdded()) {
			confirmDialog.dismissAllowingStateLoss();
			confirmDialog = null;	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Carries out a dismissal that was deferred by onTaskDone or onCreateView.
		if(pendingUpdate) {
			pendingUpdate = false;
			dismiss();
		}
	}
	
}
