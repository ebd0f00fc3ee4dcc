/*
 * An ImageView that shows a bitmap clipped to the shape of a bubble drawable. setLocalImageBitmap
 * shrinks the bitmap to fit a box sized from screen density, paints the bubble onto a new
 * transparent canvas, then draws the bitmap with SRC_IN. Only the pixels the bubble covers remain.
 */
package cn.cyronex.iat.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 聊天图片：图片按气泡背景的形状裁剪后显示
 */
public class BubbleImageView extends ImageView {

    // 气泡图片的最大宽高(dp)
    private static final int MAX_WIDTH_DP = 160;
    private static final int MAX_HEIGHT_DP = 200;

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows bitmap clipped to the shape of the bubble drawable bubbleBgResId. The bubble is drawn
     * as a mask and the bitmap is painted over it with SRC_IN, scaled down to at most
     * 160 x 200 dp. A null bitmap clears the image.
     */
    public void setLocalImageBitmap(Bitmap bitmap, int bubbleBgResId) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        Drawable bubble = null;
        // If the resource cannot be loaded, the bitmap is shown without clipping.
        try {
            bubble = ContextCompat.getDrawable(getContext(), bubbleBgResId);
        } catch (Exception e) {
            // 资源不存在时直接显示原图
        }
        if (bubble == null) {
            setImageBitmap(bitmap);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int maxW = (int) (MAX_WIDTH_DP * density);
        int maxH = (int) (MAX_HEIGHT_DP * density);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The scale is capped at 1, so small images are never enlarged. For example, at density 2
        // the box is 320 x 400 px; an 800 x 600 bitmap gets min(0.4, 0.667) = 0.4 and becomes 320
        // x 240.
        float scale = Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
        // The floor of 1 keeps createBitmap from getting a zero size when a very thin image rounds
        // down.
        w = Math.max(1, Math.round(w * scale));
        h = Math.max(1, Math.round(h * scale));

        // ARGB_8888 carries alpha; the area outside the bubble must stay transparent for SRC_IN to
        // clip against it.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // 先画气泡作为遮罩
        bubble.setBounds(0, 0, w, h);
        bubble.draw(canvas);
        // 再用 SRC_IN 画图片，只保留气泡覆盖的部分
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source rect covers the whole original bitmap and the destination rect is the scaled
        // size, so the draw does the scaling, smoothed by FILTER_BITMAP_FLAG.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, w, h), paint);
        setImageBitmap(out);
    }
}
