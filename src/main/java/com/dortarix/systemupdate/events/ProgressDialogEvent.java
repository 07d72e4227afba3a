/*
 * Immutable message for the progress dialog, handled by the application's onProgressDialogEvent on
 * the main thread. It reports either indeterminate progress or a numeric progress with a status
 * code, or, through dismiss, closes the dialog. The private constructor sets every field, and both
 * public constructors fix dismiss to false.
 */
package com.dortarix.systemupdate.events;

public class ProgressDialogEvent {
    private final boolean indeterminate;
    private final boolean dismiss;
    private final int progress;
    private final int status;

    private ProgressDialogEvent(boolean indeterminate, boolean dismiss, int progress, int status) {
        this.indeterminate = indeterminate;
        this.dismiss = dismiss;
        this.progress = progress;
        this.status = status;
    }

    /**
     * Defaults to progress = -1 and status = -1, without dismissing the dialog
     */
    public ProgressDialogEvent(boolean indeterminate) {
        this(indeterminate, false, -1, -1);
    }

    /**
     * The argument order differs from the private constructor: progress comes first here and
     * indeterminate second.
     */
    public ProgressDialogEvent(int progress, boolean indeterminate, int status) {
        this(indeterminate, false, progress, status);
    }

    /**
     * The -1 values match the single-argument constructor's defaults and mark that no progress or
     * status is carried.
     */
    public static ProgressDialogEvent dismiss() {
        return new ProgressDialogEvent(true, true, -1, -1);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public boolean isDismiss() {
        return dismiss;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ProgressDialogEvent{" +
                "indeterminate=" + indeterminate +
                ", dismiss=" + dismiss +
                ", progress=" + progress +
                ", status=" + status +
                '}';
    }
}
