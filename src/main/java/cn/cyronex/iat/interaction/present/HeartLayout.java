/*
 * Shows tap-to-like hearts that float up and vanish. addHeart builds a HeartView whose size comes
 * from HEART_DP and the screen density, and pins it at the bottom centre through FrameLayout
 * gravity. A ViewPropertyAnimator then raises it, drifts it sideways, grows it from 0.6 to full
 * scale and fades it out, and the end action removes the view. HeartView draws a filled shape from
 * four cubic curves scaled to its own width and height, so it fits whatever size it is given.
 */
package cn.cyronex.iat.interaction.present;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * 点赞动画层：每颗心从底部中间出现，向上飘并淡出，结束后移除
 */
public class HeartLayout extends FrameLayout {

    /**
     * Side of each heart in dp; at density 2.0 this gives 56 px.
     */
    private static final int HEART_DP = 28;
    /**
     * Length in milliseconds of one heart's rise, drift, growth and fade, which all run together.
     */
    private static final long DURATION = 2500;

    private final Random random = new Random();

    public HeartLayout(Context context) {
        super(context);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a heart of the given color at the bottom centre; it floats up with a small random
     * sideways drift, fades out and removes itself.
     */
    public void addHeart(int color) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (HEART_DP * density);
        final HeartView heart = new HeartView(getContext(), color);
        addView(heart, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // 高度未知(尚未布局)时按 200dp 上升
        float rise = getHeight() > size ? getHeight() - size : 200 * density;
        // nextFloat() is in [0, 1), so the drift lies in [-40dp, 40dp); e.g. at density 2 a draw
        // of 0.75 gives 0.25 * 80 * 2 = 40 px to the right.
        float drift = (random.nextFloat() - 0.5f) * 80 * density;
        heart.setScaleX(0.6f);
        heart.setScaleY(0.6f);
        heart.animate()
                .translationY(-rise)
                .translationX(drift)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(0f)
                .setDuration(DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Without this removal every finished, fully transparent heart would stay
                        // a child of the layout and pile up with each tap.
                        removeView(heart);
                    }
                })
                .start();
    }

    /**
     * 用 Path 画的一颗实心心形
     */
    private static class HeartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        HeartView(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The same Path object is reused on every draw, so it must be reset first or each
            // redraw would add another outline to the old ones.
            path.reset();
            // The outline starts at the notch (w/2, h/5), runs down the left lobe to the point at
            // (w/2, h), then climbs the mirror-image right lobe back to the notch; each x on the
            // right equals w minus the matching x on the left, e.g. 5w/14 and 9w/14.
            path.moveTo(w / 2f, h / 5f);
            path.cubicTo(5 * w / 14f, 0, 0, h / 15f, w / 28f, 2 * h / 5f);
            path.cubicTo(w / 14f, 2 * h / 3f, 3 * w / 7f, 5 * h / 6f, w / 2f, h);
            path.cubicTo(4 * w / 7f, 5 * h / 6f, 13 * w / 14f, 2 * h / 3f, 27 * w / 28f, 2 * h / 5f);
            path.cubicTo(w, h / 15f, 9 * w / 14f, 0, w / 2f, h / 5f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
