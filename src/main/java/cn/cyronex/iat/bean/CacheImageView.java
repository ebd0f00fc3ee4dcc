/*
 * An ImageView that loads images by URI through the shared Universal Image Loader singleton. Every
 * constructor runs init, which sets up default options and a first-display listener. All load
 * overloads end in displayImage with this view as the target, and callers may swap the options or
 * listener for one call or for the whole view. The nested listener keeps one process-wide list of
 * URIs already shown, so its fade call runs once per URI across all views.
 */
package cn.cyronex.iat.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CacheImageView extends ImageView {
    protected ImageLoader imageLoader;
    protected DisplayImageOptions.Builder optionsBuilder;
    protected DisplayImageOptions options;
    protected CacheImageView.AnimateFirstDisplayListener firstListener;

    public CacheImageView(Context context) {
        super(context);
        init();
    }

    public CacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        this.imageLoader = ImageLoader.getInstance();
        this.optionsBuilder = new DisplayImageOptions.Builder();
        // Defaults: memory and disk caching, EXIF orientation honoured, a 1000 ms wait before each
        // load, power-of-two downsampling, and the old image kept in view until the new one
        // arrives.
        this.options = this.optionsBuilder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).delayBeforeLoading(1000).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(false).displayer(new SimpleBitmapDisplayer()).build();
        this.firstListener = new CacheImageView.AnimateFirstDisplayListener();
    }

    public CacheImageView.AnimateFirstDisplayListener getFirstListener() {
        return this.firstListener;
    }

    public void load(String uri) {
        this.imageLoader.displayImage(uri, this, this.options, this.firstListener);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The wait here comes in addition to the options' own pre-load delay.
     */
    public void load(final String uri, long delayInMillis) {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                CacheImageView.this.imageLoader.displayImage(uri, CacheImageView.this, CacheImageView.this.options, CacheImageView.this.firstListener);
            }
        }, delayInMillis);
    }

    /**
     * Null arguments fall back to the view's current options and listener, so load(uri, null,
     * null) behaves like load(uri).
     */
    public void load(String uri, DisplayImageOptions options, CacheImageView.AnimateFirstDisplayListener firstListener) {
        if(options == null) {
            options = this.options;
        }

        if(firstListener == null) {
            firstListener = this.firstListener;
        }

        this.imageLoader.displayImage(uri, this, options, firstListener);
    }

    public void setFirstListener(CacheImageView.AnimateFirstDisplayListener firstListener) {
        this.firstListener = firstListener;
    }

    /**
     * A null argument is ignored, so the field keeps the options it already has.
     */
    public void setOptions(DisplayImageOptions options) {
        if(options != null) {
            this.options = options;
        }

    }

    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so it is shared by all listeners and views. Nothing here clears
         * it, so a URI counts as displayed for the rest of the process.
         */
        static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

        public AnimateFirstDisplayListener() {
        }

        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if(loadedImage != null) {
                ImageView imageView = (ImageView)view;
                if(!displayedUris.contains(imageUri)) {
                    // With a 0 ms duration the fade finishes at once. Later loads of the same URI
                    // skip it.
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedUris.add(imageUri);
                }
            }

        }
    }
}
