package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom Glide configuration that decodes images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Four bytes per pixel: a 1000x1000 image needs about 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
