package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' API client (a Google service, not rebuilt here): it connects
 * to nothing and only lets LOGIN's app-indexing calls run.
 */
public class GoogleApiClient {

    /**
     * Does nothing here; in Play services this starts an asynchronous connection.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
