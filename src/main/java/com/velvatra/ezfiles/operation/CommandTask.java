/*
 * Base of the work behind a command. A CommandESFileService is attached with setService, and
 * start, markPrepared, markFinished and cancel record a TaskState and report the change to it.
 * launch calls the listener's onLaunched and then the subclass's onLaunch; abort and complete
 * reach their subclass hooks only until setResult marks the task finished. finish runs onFinish,
 * passes the result and a path list to the listener, then runs onCleanup. Caught FileExceptions
 * become numeric codes, and getErrorText turns those codes into string resource text.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.exception.CauseWrapperException;
import com.velvatra.ezfiles.exception.ConfigurationException;
import com.velvatra.ezfiles.exception.EncryptedFileException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileTooLargeException;
import com.velvatra.ezfiles.exception.InvalidArgumentException;
import com.velvatra.ezfiles.exception.LockedException;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.NoSpaceException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.ReadOnlyFileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.exception.WrappedIOException;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command.CommandListener;
import com.velvatra.ezfiles.operation.Command.CommandResult;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

//抽象任务类
public abstract class CommandTask {
    /**
     * Adds byte progress to the task's TaskProgress and limits service updates. It notifies once
     * 256 KiB (262144 bytes) has passed since the last notification, when progress drops below
     * that point, or at max. E.g. from 0, progress 200000 only adds bytes, but 300000 notifies.
     */
    class ProgressListener implements ProgressCallback {
        long lastNotified = 0;
        long lastBytes = 0;

        @Override
        public void onProgress(long progress, long max) {
            // Only the change since the previous callback is added, so progress must be
            // cumulative; a lower value gives a negative difference.
            long bytesDiff = progress - lastBytes;
            lastBytes = progress;

            getStats().addProcessedBytes(bytesDiff);

            long diff = progress - lastNotified;
            if (diff >= 256*1024 || diff<0 || progress == max) {
                lastNotified = progress;
                notifyProgress(false);
            }
        }
    }   

    public static enum TaskState {
		NONE, PREPARED, STARTED, FINISHED, CANCELLED
	}
    private CommandResult result = CommandResult.UNDEFINED;
    private boolean launched = false;
    private boolean finished = false;
	/**
	 * Set only at the end of finish, so a second finish call sends a report and returns without
	 * calling any hooks.
	 */
	private boolean completed = false;
    /**
     * Zero means no code is recorded, and getMessageResource maps 0 to no resource.
     */
    private int errorCode;
    private String errorMessage;
    private ArrayList<StorageVolume2> items = new ArrayList<StorageVolume2>();
	private TaskState state = TaskState.NONE;
	private CommandESFileService service;
	final TaskProgress stats = new TaskProgress(this);
	final CommandListener listener;
	
	public CommandTask(CommandListener listener) {
		this.listener = listener;
	}
	
	/**
	 * On SDK exactly 19 with the flag set, codes 30, 90 and 100 and any code without its own
	 * resource all share one string. E.g. code 50 there keeps its own resource, while 0 gets the
	 * shared one.
	 */
	private int getMessageResource(int errorCode, boolean android19) {
		int resourceId = getMessageResource(errorCode);
		if (SdkVersions.isSdkExactly19() && android19) {
			if (errorCode == 30 ||
					errorCode == 100 ||
					errorCode == 90 ||
					resourceId == 0) {
				return R.string.h3;
			}
		}
		return resourceId;
	}
	
	/**
	 * The first instanceof match wins, so a subclass checked after its parent type would get the
	 * parent's code. Any other FileException gives 0.
	 */
	private int errorCodeOf(FileException e) {
		if (e instanceof NoSpaceException) {
			return 10;
		} else if (e instanceof PermissionDeniedException) {
			return 30;
		} else if (e instanceof StorageException) {
			return 20;
		} else if (e instanceof InvalidArgumentException) {
			return 40;
		} else if (e instanceof ConfigurationException) {
			return 120;
		} else if (e instanceof NetworkException) {
			return 50;
		} else if (e instanceof CauseWrapperException) {
			return 60;
		} else if (e instanceof FileTooLargeException) {
			return 70;
		} else if (e instanceof EncryptedFileException) {
			return 80;
		} else if (e instanceof LockedException) {
			return 90;
		} else if (e instanceof ReadOnlyFileException) {
			return 100;
		} else if (e instanceof WrappedIOException) {
			return 110;
		}
		return 0;
	}
	
	private String getErrorMessage() {
		return errorMessage;
	}

	public boolean isFinished() {
		return finished;
	}
	
	protected boolean isRunning(PriorityAsyncTask task) {
		return task != null && !task.isCancelled() && task.getStatus() == PriorityAsyncTask.Status2.RUNNING;
	}
	
    public boolean isLaunched() {
		return launched;
	}

	/**
	 * Both callback branches depend on setResult having run first; otherwise the listener receives
	 * UNDEFINED.
	 */
	protected void finish() {
    	if (completed) {
			ReportBuilder b = Reporter.create();
			b.error("COMOP CALL AGAIN");
			b.withStackTrace();
			b.send();
        	
    		return;
    	}
        onFinish();
        
		// 通知命令的状态执行结果回调接口
		if (listener != null) {
			// On SUCCESS the listener gets the paths TaskProgress recorded as recycled; for any
			// other result, including UNDEFINED, it gets the failed names.
			ArrayList<String> paths = getResult() == CommandResult.SUCCESS ?
					getStats().getRecycledPaths() : getStats().getFailedNames();
			listener.onResult(getResult(), getSourceName(), getTargetName(), paths);
		}		
		
		onCleanup();
        completed = true;
	}
	/**
	 * These four methods need setService to have been called first, because service is used
	 * without a null check.
	 */
	public void cancel() {
		state = TaskState.CANCELLED;
		service.onTaskCancelled(this);
	}
	public void markFinished() {
		state = TaskState.FINISHED;
		service.onTaskFinished(this);
	}
	public void markPrepared() {
		state = TaskState.PREPARED;
		service.onTaskPrepared(this);
	}
	public void start() {
		// The start time is recorded before the service hears STARTED, so any stats it reads
		// already have a start time.
		stats.markStart();
		state = TaskState.STARTED;
		service.onTaskStarted(this);
	}
	/**
	 * This method and setResult both lock the task, so once setResult returns, no later call
	 * reaches the service.
	 */
	public synchronized void notifyProgress(boolean force) {
		if (finished) {
			return;
		}
		service.onTaskProgress(this, force);
	}
	public void setService(CommandESFileService service) {
		this.service = service;
	}

	/**
	 * The code is stored only for a known type, so an unknown type keeps any earlier code. The
	 * message is always replaced, e.g. "NoSpaceException:msg:causeMsg" when there is a cause. The
	 * method returns 0 for an unknown type.
	 */
	protected int handleException(FileException e) {
		int errorCode = errorCodeOf(e);
		if (errorCode != 0) {
			setErrorCode(errorCode);
		}
		errorMessage = e.getClass().getSimpleName() + ":" + e.getMessage();
		if (e.getCause() != null) {
			errorMessage += ":" + e.getCause().getMessage();
		}
		return errorCode;
	}
	
	protected void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Setting any result marks the task finished, which turns abort, complete and notifyProgress
	 * into no-ops.
	 */
	public synchronized void setResult(CommandResult result) {
		this.result = result;
		this.finished = true;
	}
	
	public void launch() {
		launched = true;
		if (listener != null) {
			listener.onLaunched();
		}
		onLaunch();
	}
	
	public void addItem(StorageVolume2 item) {
		items.add(item);
	}
	
	public final void abort() {
		if (isFinished()) {
			return;
		}
		onAbort();
	}

	public final void complete() {
		if (isFinished()) {
			return;
		}
		onComplete();
	}

	// Cancels the running work
	protected abstract void onAbort();
	// Sets the result once the work is done
	protected abstract void onComplete();
	// Starts the work
	public abstract void onLaunch();
	// 执行任务执行完成的设置
	public abstract void onFinish();
	// 执行任务的清理工作
	public abstract void onCleanup();
	// 返回任务源文件的名字
	protected abstract String getSourceName();
	// 返回任务目标文件的名字
	protected abstract String getTargetName();

	// 返回任务的名字
	public abstract String getName();

	public abstract int getType();
	// 返回任务对象的文字描述
	public abstract String getDescription();
	// 返回任务源文件对象
	public abstract StorageVolume2 getSourceItem();
	// 返回任务源文件的路径
	public abstract String getSourcePath();
	// 返回任务目标文件对象
	public abstract StorageVolume2 getTargetItem();
	// 返回任务目标文件的路径
	public abstract String getTargetPath();
	
	public CommandESFileService getService() {
		return service;
	}
	/**
	 * The service itself serves as the Context, so this is null until setService.
	 */
	public Context getContext() {
		return service;
	}
	protected int getErrorCode() {
		return errorCode;
	}
	/**
	 * With a recorded message and debug mode on, the result is the resource text and the raw
	 * message joined by a newline, or the message alone if there is no resource. Otherwise it is
	 * the resource text, or "" when there is none.
	 */
	protected String getErrorText(boolean android19) {
		int resId = 0;
		
		if (android19) {
			resId = getMessageResource(getErrorCode(), android19);
		} else {
			resId = getMessageResource(getErrorCode());
		}
		if (getErrorMessage() != null && AppPrefs.isDebugMode(getContext())) {
			if (resId != 0) {
				return getContext().getResources().getString(resId) + "\n" + getErrorMessage();
			} else {
				return getErrorMessage();
			}
		} else {
			if (resId != 0) {
				return getContext().getResources().getString(resId);
			} else {
				return "";
			}
		}
	}
	public TaskProgress getStats() {
		return stats;
	}
	// 返回任务的文件列表
	public List<StorageVolume2> getItems() {
		return items;
	}
	
	public TaskState getState() {
		return state;
	}
	public CommandResult getResult() {
		return result;
	}
	
    public String getSourceDisplay() {
		// TextUtils.isEmpty treats null as empty, so a null path gives "".
		if (!(TextUtils.isEmpty(getSourcePath()) == true)){
			return PathUtils.getFileName(getSourcePath());
		}
    	return "";
    }
    
    public String getTargetDisplay() {
		if (!(TextUtils.isEmpty(getTargetPath()) == true)){
			return PathUtils.getFileName(getTargetPath());
		}
    	return "";
    }     

	// 错误码对应的提示文字资源
	private int getMessageResource(int errorCode) {
		int resId = 0;
		
		switch (errorCode) {
		case 50:
			resId =  R.string.h6;
			break;
		case 70:
			resId =  R.string.gy;
			break;
		case 30:
			resId =  R.string.gp;
			break;
		case 10:
			resId =  R.string.h9;
			break;	
		case 90:
			resId =  R.string.hj;
			break;
		case 80:
			resId =  R.string.ho;
			break;
		case 100:
			resId =  R.string.hk;
			break;
		case 60:
			resId =  R.string.hp;
			break;
		case 120:
			resId =  R.string.h5;
			break;
		case 40:
			resId =  R.string.h1;
			break;			
		case 110:
			resId =  R.string.gt;
			break;
		case 20:
			resId =  R.string.gv;
			break;
        case 130:
            resId = R.string.of;
            break;
        case 140:
            resId = R.string.oc;
            break;
        }
		return resId;
	}
	
	public static enum ConflictAction {
		NORMAL, SKIP, RENAME, OVERWRITE, CANCEL
	}
}
