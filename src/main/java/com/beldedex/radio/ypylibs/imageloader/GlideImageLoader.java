/*
 * Static helpers that load an image URL into an ImageView through Glide, optionally applying extra
 * request options such as the crop options classes. The short overload passes no options.
 */
package com.beldedex.radio.ypylibs.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

public final class GlideImageLoader {
    /**
     * The private constructor leaves only the static methods in use.
     */
    private GlideImageLoader() {
    }

    public static void displayImage(Context ctx, ImageView iv, String url, int placeholderRes) {
        displayImage(ctx, iv, url, null, placeholderRes);
    }

    // A null or broken url shows the placeholder, since it doubles as the error image.
    public static void displayImage(Context ctx, ImageView iv, String url, RequestOptions options, int placeholderRes) {
        RequestBuilder<Drawable> request = Glide.with(ctx).load(url);
        if (options != null) {
            request = request.apply(options);
        }
        // The placeholder and error image are set after the options are applied, so they override
        // any images the options carry.
        request.placeholder(placeholderRes).error(placeholderRes).into(iv);
    }
}
