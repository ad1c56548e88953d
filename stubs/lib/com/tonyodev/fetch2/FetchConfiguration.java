// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import android.content.Context;

/** Settings for a Fetch engine. Only the namespace, concurrent limit and file-exist checks act. */
public final class FetchConfiguration {
    public static final String DEFAULT_NAMESPACE = "LibGlobalFetchLib";

    private final Context context;
    private final String namespace;
    private final int concurrentLimit;
    private final boolean fileExistChecks, autoStart, hashCheck, logging, retryOnNetworkGain;
    private final FetchNotificationManager notificationManager;

    private FetchConfiguration(Builder b) {
        context = b.context;
        namespace = b.namespace;
        concurrentLimit = b.concurrentLimit;
        fileExistChecks = b.fileExistChecks;
        autoStart = b.autoStart;
        hashCheck = b.hashCheck;
        logging = b.logging;
        retryOnNetworkGain = b.retryOnNetworkGain;
        notificationManager = b.notificationManager;
    }

    public Context getContext() { return context; }

    public String getNamespace() { return namespace; }

    public int getConcurrentLimit() { return concurrentLimit; }

    public boolean getFileExistChecksEnabled() { return fileExistChecks; }

    public boolean getAutoStart() { return autoStart; }

    public boolean getHashCheckingEnabled() { return hashCheck; }

    public boolean getLoggingEnabled() { return logging; }

    public boolean getRetryOnNetworkGain() { return retryOnNetworkGain; }

    public FetchNotificationManager getNotificationManager() { return notificationManager; }

    public static final class Builder {
        private final Context context;
        /**
         * Fixed to the default: this builder has no setNamespace as Fetch2's does, so every
         * configuration built here shares one engine in Fetch.Impl.
         */
        private final String namespace = DEFAULT_NAMESPACE;
        private int concurrentLimit = 1;
        private boolean fileExistChecks, autoStart = true, hashCheck, logging, retryOnNetworkGain;
        private FetchNotificationManager notificationManager;

        public Builder(Context context) {
            // A null context is kept as null here, whereas Fetch2's builder, a Kotlin class with a
            // non-null parameter, throws on null.
            this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder enableFileExistChecks(boolean enabled) { fileExistChecks = enabled; return this; }

        public Builder enableAutoStart(boolean enabled) { autoStart = enabled; return this; }

        /** Most downloads running at once; values below 1 count as 1. */
        public Builder setDownloadConcurrentLimit(int limit) { concurrentLimit = Math.max(1, limit); return this; }

        public Builder enableHashCheck(boolean enabled) { hashCheck = enabled; return this; }

        public Builder enableLogging(boolean enabled) { logging = enabled; return this; }

        public Builder enableRetryOnNetworkGain(boolean enabled) { retryOnNetworkGain = enabled; return this; }

        public Builder setNotificationManager(FetchNotificationManager manager) { notificationManager = manager; return this; }

        public FetchConfiguration build() { return new FetchConfiguration(this); }
    }
}
