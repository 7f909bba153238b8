/*
 * Holds the counters, byte totals and timing for one CommandTask and turns them into values for a
 * progress display. The task fills it through the modification methods, such as recordResult,
 * addProcessedBytes and setTotalItems, while it runs, and the query methods derive done and total
 * counts, percentages, speed and time left from those values. countMode chooses item counts or
 * bytes as the unit for progress, speed and time left, and the labels, paths and volumes are taken
 * from the owning task.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;
import android.os.SystemClock;

import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import java.util.ArrayList;

public class TaskProgress {

    private CommandTask owner;

    /**
     * Count of every recorded result, whether success, failure or skip.
     */
    private int totalCount;

    private int successCount;

    private int failureCount;

    private int skippedCount;

    private int totalItems;

    private long totalBytes;

    private long processedBytes;

    private boolean countMode;

    private int baseCount;

    /**
     * When non-zero, getTotalCount returns this value and getDoneCount subtracts baseCount from
     * totalCount.
     */
    private int overrideCount;

    private boolean paused;

    /**
     * Set by markStart; until then speed and elapsed time are measured from zero uptime.
     */
    private long startTime;

    private ArrayList<String> failedNames;

    private ArrayList<String> recycledPaths;

    public TaskProgress(CommandTask owner) {
        this.owner = owner;
        this.totalCount = 0;
        this.successCount = 0;
        this.failureCount = 0;
        this.skippedCount = 0;
        this.totalItems = 0;
        this.totalBytes = 0;
        this.processedBytes = 0;
        this.countMode = false;

        failedNames = new ArrayList<>();
        recycledPaths = new ArrayList<>();
    }

    public int getSuccessCount() {
        return successCount;
    }

    public ArrayList<String> getRecycledPaths() {
        return recycledPaths;
    }

    public StorageVolume2 getSourceFolder() {
        return owner.getTargetItem();
    }

    public String getSourceName() {
        return owner.getTargetDisplay();
    }

    public String getTargetName() {
        return owner.getTargetPath();
    }

    public int getTotalItems() {
        return totalItems;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getSpeed() {
        long elapsedTime = SystemClock.uptimeMillis() - startTime;

        if (elapsedTime <= 0) {
            // Avoid Divide by Zero error
            return 0;
        }

        // Count mode gives items per second times 1000: 10 items in 2000 ms yield 10,000,000 /
        // 2000 = 5000. Byte mode gives bytes per second: 4,000,000 bytes in 2000 ms yield
        // 2,000,000.
        return countMode ? totalCount * 1000L * 1000 / elapsedTime
                : processedBytes * 1000 / elapsedTime;
    }

    public void onTick(long elapsedTime) {
        // dummy
    }

    //region Modification
    public void setLimits(int scanProgress, int failureCount) {
        baseCount = scanProgress;

        overrideCount = failureCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCountMode(boolean countMode) {
        this.countMode = countMode;
    }

    public void markStart() {
        this.startTime = SystemClock.uptimeMillis();
    }

    public void setProcessedBytes(long bytes) {
        this.processedBytes = bytes;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void addFailedName(String url) {
        failedNames.add(url);
    }

    public void recordResult(TaskResult result, int count) {
        // Every result also adds to totalCount, so failures and skips advance getCountValue as
        // successes do.
        totalCount += count;
        switch (result) {
            case SUCCESS: {
                successCount += count;
                break;
            }

            case SKIPPED: {
                skippedCount += count;
                break;
            }

            case FAILURE: {
                failureCount += count;
                break;
            }
        }
    }

    public void addProcessedBytes(long byteCount) {
        processedBytes += byteCount;
    }

    public void addRecycledPath(String path) {
        recycledPaths.add(path);
    }

    public void addTotalItems(int count) {
        totalItems += count;
    }

    public void addTotalBytes(long byteCount) {
        totalBytes += byteCount;
    }
    //endregion

    //region Query
    public int getDoneCount() {
        // With baseCount 10, overrideCount 50 and totalCount 25, the summary reads 15 / 50.
        if (overrideCount != 0) {
            return (totalCount - baseCount);
        } else {
            return totalCount;
        }
    }

    public int getTotalCount() {
        return overrideCount != 0 ? overrideCount : totalItems;
    }

    public long getElapsedSeconds() {
        long timeSpent = SystemClock.uptimeMillis() - startTime;
        return timeSpent / 1000;
    }

    public ArrayList<String> getFailedNames() {
        return failedNames;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCountMode() {
        return countMode;
    }

    /**
     * Set only by computeProgressValue, so getProgressValue uses the right unit only after
     * computeProgressValue has run.
     */
    private boolean usesKilobytes;

    public int getProgressValue() {
        if (countMode) {
            return getCountValue();
        } else {
            return (int) (usesKilobytes ? processedBytes / 1024L : processedBytes);
        }
    }

    public int computeProgressValue() {
        if (countMode) {
            return getTotalItems();
        } else {
            long maxBytes;
            // Totals above 1 MiB are scaled to kilobytes to fit an int: 5,242,880 bytes give a
            // maximum of 5120, and 2,097,152 processed bytes then give a progress value of 2048.
            if (totalBytes > 0x100000) {
                maxBytes = totalBytes / 1024;
                usesKilobytes = true;
            } else {
                maxBytes = totalBytes;
                usesKilobytes = false;
            }

            return (int) maxBytes;
        }
    }

    public String getTitle() {
        return owner.getName();
    }

    public String getProgressPercent() {
        if (countMode) {
            if (totalItems > 0) {
                // Every recorded result counts toward the percentage: 3 results out of 4 items
                // give 75.00%.
                float donePercentage = ((float) getCountValue() / getTotalItems()) * 100;
                return String.format("%.2f%%", donePercentage);
            } else {
                return String.format("%d%%", 0);
            }
        } else {
            if (totalBytes > 0) {
                float donePercentage = ((float) getProcessedBytes() / getTotalBytes()) * 100;
                return String.format("%.2f%%", donePercentage);
            } else {
                return String.format("%d%%", 0);
            }
        }
    }

    public int getCountValue() {
        return totalCount;
    }

    public String getCountSummary() {
        return String.format("%1$d / %2$d", getDoneCount(), getTotalCount());
    }

    public long getProcessedBytes() {
        return processedBytes;
    }

    public String getSizeSummary(Context context) {
        if (isPaused()) {
            return "";
        } else if (totalBytes == -1) {
            return String.format("%s", FileUtils.formatSize(context, getProcessedBytes()));
        } else {
            return String.format("%1$s / %2$s", FileUtils.formatSize(context, getProcessedBytes()),
                    FileUtils.formatSize(context, getTotalBytes()));
        }
    }

    public long getSpeedOrRemaining() {
        long value;

        if (countMode) {
            long itemsLeft = totalItems - totalCount;
            long speed = getSpeed();
            if (speed == 0) {
                // -1 means the time left cannot be estimated yet.
                return -1;
            }

            // we're with speed in items/sec
            // and value is amount of items left
            value = (itemsLeft * 1000) / speed;
        } else {
            long dataLeft = totalBytes - processedBytes;
            long speed = getSpeed();
            if (speed == 0) {
                return -1;
            }

            // we're with speed in bytes/sec
            // and value is bytes left
            value = dataLeft / speed;
        }

        return value;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public StorageVolume2 getSourceTarget() {
        return owner.getSourceItem();
    }

    public String getSourceLabel() {
        return owner.getSourceDisplay();
    }

    public String getTargetLabel() {
        return owner.getSourcePath();
    }
    //endregion

    public static enum TaskResult {
        SUCCESS, FAILURE, SKIPPED
    }
}
