package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * Process-wide instance made when the application starts.
 */
final class StartupManager {
    private StartupManager() {
    }

    static final class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
