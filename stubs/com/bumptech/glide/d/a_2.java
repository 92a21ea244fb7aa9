/*
 * Stand-in for Glide's GlideModule under its shrunken name (com.bumptech.glide.d.a_2), written for
 * this project. a(builder) applies the module's options to a builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {

    void a(f_2 builder);
}
