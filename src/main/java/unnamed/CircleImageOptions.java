/*
 * Glide options that crop an image into a circle.
 */
package unnamed;

import com.bumptech.glide.request.RequestOptions;

public class CircleImageOptions extends RequestOptions {
    public CircleImageOptions() {
        circleCrop();
    }
}
