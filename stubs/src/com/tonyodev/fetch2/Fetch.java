// Stand-in for the Fetch download library (not served on Maven Central): the download
// manager interface. The work is done by FetchImpl (in memory, one download at a time).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;
import java.util.Set;

public interface Fetch {

    final class Impl {
        private Impl() {
        }

        /** Each call makes a new, independent instance; the app keeps one. */
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }
    }

    /** onEnqueued gets the request; onError only fires when the request could not be enqueued. */
    Fetch enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError);

    Fetch getDownloadsInGroup(int group, Func<List<Download>> callback);

    Fetch removeGroup(int group);

    Fetch remove(int id);

    Fetch resumeAll();

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Set<FetchListener> getListenerSet();

    Fetch setGlobalNetworkType(NetworkType networkType);
}
