// Stand-in for the maker's cn.cyronex.sdk (not served here): shows a bitmap fitted to the view; pinch zooms (1x to 5x of the fit), one or two fingers drag it.
package cn.cyronex.sdk.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomImageView extends View {
    private static final float MAX_ZOOM = 5f;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private boolean fitted;
    private float fitScale = 1f;
    private float scale = 1f;
    private float lastFocusX, lastFocusY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                float f = target / scale;
                scale = target;
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                keepInView();
                invalidate();
                return true;
            }
        });
    }

    /** Shows bm fitted and centred; null clears the view. */
    public void setImage(Bitmap bm) {
        bitmap = bm;
        fitted = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitted = false;
    }

    private void fit() {
        float vw = getWidth(), vh = getHeight();
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        fitScale = Math.min(vw / bw, vh / bh);
        scale = fitScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((vw - bw * scale) / 2f, (vh - bh * scale) / 2f);
        fitted = true;
    }

    /** Centres a side smaller than the view and leaves no gap at the edges of a larger one. */
    private void keepInView() {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(r);
        float vw = getWidth(), vh = getHeight();
        float dx, dy;
        if (r.width() <= vw) dx = (vw - r.width()) / 2f - r.left;
        else dx = r.left > 0 ? -r.left : (r.right < vw ? vw - r.right : 0);
        if (r.height() <= vh) dy = (vh - r.height()) / 2f - r.top;
        else dy = r.top > 0 ? -r.top : (r.bottom < vh ? vh - r.bottom : 0);
        matrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (!fitted) fit();
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !fitted) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // The focus is the mean of the pointers that stay down; the picture follows its motion.
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            n++;
        }
        if (n == 0) return true;
        float fx = sumX / n, fy = sumY / n;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                lastFocusX = fx;
                lastFocusY = fy;
                break;
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(fx - lastFocusX, fy - lastFocusY);
                keepInView();
                lastFocusX = fx;
                lastFocusY = fy;
                invalidate();
                break;
        }
        return true;
    }
}
