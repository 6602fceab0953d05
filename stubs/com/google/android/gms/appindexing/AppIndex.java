package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google's app-indexing service (a Google service, not rebuilt here): start and end
 * report nothing anywhere; they only let LOGIN run.
 */
public final class AppIndex {

    public static final Object API = new Object();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {

        /**
         * Returns nothing here; in Play services this call returns a PendingResult.
         */
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
