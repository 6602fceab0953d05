package com.google.android.gms.appindexing;

/**
 * Stand-in for Google's app-indexing Action (a Google service, not rebuilt here): LOGIN builds one
 * for AppIndex, which reports it nowhere.
 */
public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    /**
     * Ignores all arguments, unlike Google's builder.
     */
    public static class Builder {

        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
