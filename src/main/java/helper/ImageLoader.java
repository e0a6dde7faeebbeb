/*
 * Singleton that sets the photo placeholder on an image view and, when an address is given, queues
 * a Volley ImageRequest on the app's request queue that replaces the placeholder with the decoded
 * bitmap.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.male.R;

/**
 * Loads pictures into image views through the app's request queue; the photo placeholder
 * stands until a picture arrives, and when there is none.
 */
public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, ImageView imageView) {
        imageView.setImageResource(R.drawable.icon_photo);
    }

    public void load(Context context, String url, ImageView imageView) {
        // The placeholder is set first, so a reused view does not keep showing an older picture
        // while the new one loads.
        load(context, imageView);
        if (!TextUtils.isEmpty(url)) {
            // A maximum width and height of 0 asks Volley for no downscaling. The error listener
            // is null, so a failed load leaves the placeholder in place.
            MyApp.instance.requestQueue.add(new ImageRequest(url, imageView::setImageBitmap, 0, 0,
                    ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, null));
        }
    }
}
