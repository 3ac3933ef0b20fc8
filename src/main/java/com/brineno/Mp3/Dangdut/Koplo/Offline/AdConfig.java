package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class AdConfig {
    private AdConfig() {
    }

    /**
     * Where a screen places its banner.
     */
    enum AdPlacement {
        NONE
    }
}
