/*
 * Status report for the update flow, handled by UpdateApplication on a background thread and by
 * MainActivity and NewUpdateFragment on the main thread. The one-argument constructor leaves
 * progress and engineStatus at 0 and indeterminate false. The update file and the Fetch download
 * are attached afterwards through setters, so a single event can be filled in step by step before
 * it is posted.
 */
package com.dortarix.systemupdate.events;

import com.dortarix.systemupdate.models.Status;
import com.tonyodev.fetch2.Download;

import java.io.File;

public class UpdateStatusEvent {
    /**
     * These fields are package-private, unlike engineStatus, so other classes in this package can
     * read and write them directly.
     */
    Status status;
    File updateFile;
    Download currentDownload;
    boolean indeterminate;
    int progress;
    private int engineStatus;

    public UpdateStatusEvent(Status status) {
        this.status = status;
    }

    public UpdateStatusEvent(Status status, boolean indeterminate, int progress, int engineStatus) {
        this.status = status;
        this.indeterminate = indeterminate;
        this.progress = progress;
        this.engineStatus = engineStatus;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns this so that a status change can be chained straight into posting the event.
     */
    public UpdateStatusEvent setStatus(Status status) {
        this.status = status;
        return this;
    }

    public File getUpdateFile() {
        return updateFile;
    }

    public void setUpdateFile(File updateFile) {
        this.updateFile = updateFile;
    }

    public Download getCurrentDownload() {
        return currentDownload;
    }

    public void setCurrentDownload(Download currentDownload) {
        this.currentDownload = currentDownload;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public int getProgress() {
        return progress;
    }

    public int getEngineStatus() {
        return engineStatus;
    }

    @Override
    public String toString() {
        return "UpdateStatusEvent{" +
                "status=" + status +
                ", updateFile=" + updateFile +
                ", currentDownload=" + currentDownload +
                ", indeterminate=" + indeterminate +
                ", progress=" + progress +
                ", engineStatus=" + engineStatus +
                '}';
    }
}
