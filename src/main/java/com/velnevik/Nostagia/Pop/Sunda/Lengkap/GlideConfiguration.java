/*
 * A Glide module whose applyOptions sets the builder to prefer ARGB_8888 decoding. Its
 * registerComponents is empty, so it adds no loaders or other components.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom Glide configuration that decodes images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
