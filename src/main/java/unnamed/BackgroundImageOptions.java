/*
 * Glide options that center-crop an image to fill its view.
 */
package unnamed;

import com.bumptech.glide.request.RequestOptions;

public class BackgroundImageOptions extends RequestOptions {
    public BackgroundImageOptions() {
        centerCrop();
    }
}
