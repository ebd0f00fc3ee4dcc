// Stand-in for the maker's cn.cyronex.sdk (not served here): shows a picture fitted to the view; in DRAW mode touch draws strokes over it, in DRAG mode touch moves it; saves picture plus strokes as JPEG.
package cn.cyronex.sdk.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawImageView extends View {

    public enum OptState {
        DRAW, DRAG
    }

    /** One stroke, kept in picture coordinates so it can be drawn onto the saved picture. */
    private static class Stroke {
        final Path path = new Path();
        final int color;
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    private Bitmap image;
    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    private final Matrix matrix = new Matrix();   // picture -> view
    private final Matrix inverse = new Matrix();  // view -> picture
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean fitted;
    private float scale = 1f;                     // view pixels per picture pixel

    private OptState optState = OptState.DRAW;
    private int drawingColor = Color.RED;
    private float strokeWidth = 10f;              // in view pixels
    private float lastX, lastY;

    public DrawImageView(Context context) {
        this(context, null);
    }

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Shows bm fitted and centred, dropping earlier strokes. */
    public void setImage(Bitmap bm) {
        image = bm;
        strokes.clear();
        currentStroke = null;
        fitted = false;
        invalidate();
    }

    public void setOptState(OptState state) {
        optState = state;
    }

    public int getDrawingColor() {
        return drawingColor;
    }

    public void setDrawingColor(int color) {
        drawingColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            currentStroke = null;
            invalidate();
        }
    }

    /** Writes the picture at its own size with the strokes as JPEG to path. */
    public void saveToFile(String path) throws IOException {
        if (image == null) throw new IOException("no image");
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(image, 0, 0, bitmapPaint);
        drawStrokes(canvas);
        OutputStream os = new FileOutputStream(path);
        try {
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("JPEG encoding failed");
            }
            os.flush();
        } finally {
            os.close();
            out.recycle();
        }
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke s : strokes) {
            strokePaint.setColor(s.color);
            strokePaint.setStrokeWidth(s.width);
            canvas.drawPath(s.path, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitted = false;
    }

    private boolean fit() {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0
                || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (!fitted) {
            float vw = getWidth(), vh = getHeight();
            scale = Math.min(vw / image.getWidth(), vh / image.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((vw - image.getWidth() * scale) / 2f, (vh - image.getHeight() * scale) / 2f);
            matrix.invert(inverse);
            fitted = true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!fit()) return;
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(image, 0, 0, bitmapPaint);
        drawStrokes(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fit()) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        if (optState == OptState.DRAG) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                matrix.postTranslate(x - lastX, y - lastY);
                matrix.invert(inverse);
                invalidate();
            }
            lastX = x;
            lastY = y;
            return true;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(drawingColor, strokeWidth / scale);
                currentStroke.path.moveTo(p[0], p[1]);
                // A tap without a move still leaves a dot.
                currentStroke.path.lineTo(p[0] + 0.1f, p[1]);
                strokes.add(currentStroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        float[] hp = {event.getHistoricalX(h), event.getHistoricalY(h)};
                        inverse.mapPoints(hp);
                        currentStroke.path.lineTo(hp[0], hp[1]);
                    }
                    currentStroke.path.lineTo(p[0], p[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                break;
        }
        invalidate();
        return true;
    }
}
