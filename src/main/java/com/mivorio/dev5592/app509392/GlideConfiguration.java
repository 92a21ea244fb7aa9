package com.mivorio.dev5592.app509392;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Only the bitmap decode format is set. Every other builder setting is left unchanged.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps as ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
