// Stand-in for the Fetch download library (not served on Maven Central): the errors this
// stand-in reports.
package com.tonyodev.fetch2;

public enum Error {
    /** No error. */
    NONE,
    /** I/O failure while connecting, reading or writing (also a truncated body). */
    UNKNOWN,
    /** The server answered with an HTTP status of 400 or more. */
    REQUEST_NOT_SUCCESSFUL,
    /** enqueue only: a download for the same file is already tracked (remove it first). */
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST
}
