package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * Process-wide instance made when the application starts.
 */
final class StartupRegistry {
    private StartupRegistry() {
    }

    static final class Holder {
        static final StartupRegistry INSTANCE = new StartupRegistry();
    }
}
