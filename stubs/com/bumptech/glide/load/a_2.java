/*
 * Stand-in for Glide's DecodeFormat under its shrunken name (com.bumptech.glide.load.a_2), written
 * for this project. Only the format GlideConfiguration names is here.
 */
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
