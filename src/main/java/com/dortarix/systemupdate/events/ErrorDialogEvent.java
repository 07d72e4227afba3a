/*
 * Immutable event that either carries a message for the error dialog or, through the dismiss
 * factory, asks for that dialog to be closed; EventBusIndex routes it to the application's
 * onErrorDialogEvent on the main thread.
 */
package com.dortarix.systemupdate.events;

public class ErrorDialogEvent {
    private final boolean dismiss;
    private final String message;

    public ErrorDialogEvent(boolean dismiss, String message) {
        this.dismiss = dismiss;
        this.message = message;
    }

    /**
     * Defaults to {@link ErrorDialogEvent#dismiss} = false
     *
     * @param message The message to show in the dialog
     */
    public ErrorDialogEvent(String message) {
        this.dismiss = false;
        this.message = message;
    }

    /**
     * A dismiss event carries a null message, so subscribers should check isDismiss before reading
     * the text.
     */
    public static ErrorDialogEvent dismiss() {
        return new ErrorDialogEvent(true, null);
    }

    public boolean isDismiss() {
        return dismiss;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorDialogEvent{" +
                "dismiss=" + dismiss +
                ", message='" + message + '\'' +
                '}';
    }
}
