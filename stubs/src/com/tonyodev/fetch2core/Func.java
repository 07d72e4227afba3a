// Stand-in for Fetch's core library (not served on Maven Central): a one-result callback.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
