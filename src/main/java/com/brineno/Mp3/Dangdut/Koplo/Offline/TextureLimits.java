package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * Largest bitmap size a hardware canvas takes, as MaxTextureSizeLinearLayout recorded it; 0 until
 * then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
