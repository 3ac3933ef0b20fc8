package com.brineno.Mp3.Dangdut.Koplo.Offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Cấu hình Glide giải mã ảnh ở định dạng ARGB_8888.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(final f_2 builder) {
        // Prefer ARGB_8888 decoding, which uses four bytes per pixel and keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
