/*
 * Stand-in for Glide's GlideBuilder under its shrunken name (com.bumptech.glide.f_2), written for
 * this project. Only the field that GlideConfiguration sets is here: g, the bitmap decode format,
 * unset (null) until a module sets it.
 */
package com.bumptech.glide;

public class f_2 {

    /** The bitmap decode format. */
    public com.bumptech.glide.load.a_2 g;
}
