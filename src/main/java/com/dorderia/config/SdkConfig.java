package com.dorderia.config;

/**
 * Process-wide SDK settings.
 */
public final class SdkConfig {

    /**
     * When true, log and report tasks run on the calling thread instead of the SDK's worker threads.
     */
    public static volatile boolean runInline = false;

    /**
     * Base address of the Dorderia server, such as "http://127.0.0.1:8080". The app sets it before
     * initializing the SDK; server calls fail while it is unset.
     */
    public static volatile String serverUrl = null;

    private SdkConfig() {
    }
}
