/*
 * Maps each update state to a fixed integer code and back. The codes form three gaps-separated
 * runs (0–7, 10–17, 20–21), and NOT_CHECKED carries 16 although it is declared before ADDED, so a
 * constant's ordinal differs from its code.
 */
package com.dortarix.systemupdate.models;

public enum Status {
    NONE(0),
    LATEST(1),
    NEW(2),
    DOWNLOADING(3),
    DOWNLOADED(4),
    READY_TO_UPDATE(5),
    UPDATING(6),
    UNKNOWN(7),
    NOT_CHECKED(16),
    ADDED(10),
    QUEUED(11),
    FAILED(12),
    PAUSED(13),
    CANCELLED(14),
    COMPLETED(15),
    RESUMED(17),
    INSTALLING(20),
    READY_TO_REBOOT(21);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String) to turn a stored code back into a constant. Any code
     * not listed falls through to NONE, so valueOf(0), valueOf(9) and valueOf(99) all return NONE
     * instead of throwing.
     */
    public static Status valueOf(int value) {
        switch (value) {
            case 1:
                return LATEST;
            case 2:
                return NEW;
            case 3:
                return DOWNLOADING;
            case 4:
                return DOWNLOADED;
            case 5:
                return READY_TO_UPDATE;
            case 6:
                return UPDATING;
            case 7:
                return UNKNOWN;
            case 10:
                return ADDED;
            case 11:
                return QUEUED;
            case 12:
                return FAILED;
            case 13:
                return PAUSED;
            case 14:
                return CANCELLED;
            case 15:
                return COMPLETED;
            case 16:
                return NOT_CHECKED;
            case 17:
                return RESUMED;
            case 20:
                return INSTALLING;
            case 21:
                return READY_TO_REBOOT;
            default:
                return NONE;
        }
    }
}
