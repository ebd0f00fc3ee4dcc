/*
 * Lets the user draw on or drag a picture in a portrait, title-less screen, change stroke colour
 * and width, undo, and save the result. onCreate wires a radio group that switches DrawImageView
 * between draw and drag modes, plus four buttons, and loads the image named by the replyFile
 * intent extra last. The activity returns RESULT_OK only after saveToFile succeeds. Two inner
 * classes render the icons on the colour and width buttons, each by redrawing one reused bitmap on
 * every call.
 */
package cn.cyronex.iat.interaction.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.cyronex.iat.R;
import cn.cyronex.sdk.img.ColorPickerDialog;
import cn.cyronex.sdk.img.DrawImageView;
import cn.cyronex.sdk.img.DrawImageView.OptState;

import java.io.File;

/**
 * 画图界面
 */
@SuppressLint("NewApi")
public class DrawImageActivity extends AppCompatActivity implements
        RadioGroup.OnCheckedChangeListener {
    private DrawImageView drawImageView;
    private RadioGroup optNavigation = null;
    private Button colorBtn;
    private Button widthBtn;
    private Button undoBtn;
    private Button saveBtn;
    /**
     * Path of the image being edited; set near the end of onCreate and used by the save button to
     * write the result over the same file.
     */
    private String file;
    ColorBtnDrawable colorDrawable;
    WidthBtnDrawable widthDrawable;
    /**
     * Side of the button icons in dp; both icon builders turn it into pixels with dip2px.
     */
    private int SIDE_LENGTH = 60;
    public DrawImageActivity() {
    }

    /**
     * dp（设备独立像素）值转换为px（像素）值，保证尺寸大小不变，满足高分辨率适应
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest instead of truncating; 10 dp at density
        // 1.75 gives 17.5 + 0.5 = 18 rather than 17.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.draw_image_activity);

        drawImageView = (DrawImageView) findViewById(R.id.drawImageView);
        // 操作类型导航
        optNavigation = (RadioGroup) findViewById(R.id.opt_navigation);
        // The manual call below sets the initial draw mode directly, without relying on which
        // button the group has checked.
        optNavigation.setOnCheckedChangeListener(this);
        // 默认选择画笔
        onCheckedChanged(optNavigation, R.id.draw_btn);
        // 颜色画笔切换
        colorDrawable = new ColorBtnDrawable(this);
        colorBtn = (Button) findViewById(R.id.color_btn);
        // The literal has no alpha bits, but get forces alpha to 255, so the icon shows as opaque
        // red.
        Drawable top = colorDrawable.get(0xFF0000);
        colorBtn.setCompoundDrawables(null, top, null, null);
        colorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(
                        DrawImageActivity.this,
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // The icon is rebuilt only when the picked colour differs from the
                                // current drawing colour.
                                if (color != drawImageView.getDrawingColor()) {
                                    drawImageView.setDrawingColor(color);
                                    Drawable top = colorDrawable.get(color);
                                    colorBtn.setCompoundDrawables(null, top, null, null);
                                }
                            }
                        }, drawImageView.getDrawingColor()).show();
            }
        });
        widthDrawable = new WidthBtnDrawable(this);
        widthBtn = (Button) findViewById(R.id.width_btn);
        // Level 5 highlights the second of the four bars, since (5+2)/3-1 = 1.
        top = widthDrawable.get(5);
        widthBtn.setCompoundDrawables(null, top, null, null);
        widthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NumberPicker widthPicker = new NumberPicker(DrawImageActivity.this);
                widthPicker.setMinValue(1);
                widthPicker.setMaxValue(9);
                // Picker levels 1 to 9 map to stroke widths of level*2 (2 to 18); dividing the
                // current width by 2 reverses that, so width 10 shows level 5.
                widthPicker.setValue(((int) drawImageView.getStrokeWidth() / 2));
                widthPicker.setOnValueChangedListener(new OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        drawImageView.setStrokeWidth(newVal * 2);
                        Drawable top = widthDrawable.get(newVal);
                        widthBtn.setCompoundDrawables(null, top, null, null);
                    }

                });
                // Width changes take effect as the picker scrolls; the positive button has a null
                // listener and only closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(DrawImageActivity.this)
                        .setTitle("线宽").setView(widthPicker)
                        .setPositiveButton("确定", null).create();
                alertDialog.show();

            }
        });
        // 撤销
        undoBtn = (Button) findViewById(R.id.undo_btn);
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawImageView.undo();
            }
        });
        // 保存
        saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Writes the edited image over the path it was loaded from; on any exception
                    // the activity stays open and shows a toast.
                    drawImageView.saveToFile(file);
                    Intent intent = getIntent();
                    // Returns the launching intent as the result, so the caller gets its own
                    // extras, including replyFile, back.
                    intent.putExtras(new Bundle());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(DrawImageActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // 加载图片
        Intent intent = getIntent();
        file = intent.getStringExtra("replyFile");
        // If the file is missing or BitmapFactory cannot decode it and returns null, a toast is
        // shown and the activity finishes without setting a result, so the caller sees
        // RESULT_CANCELED.
        if (new File(file).exists()) {
            Bitmap bm = BitmapFactory.decodeFile(file);
            if (bm != null) {
                drawImageView.setImage(bm);
                return;
            }
        }
        Toast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int id) {
        // Any other id is ignored and leaves the current mode unchanged.
        switch (id) {
            case R.id.draw_btn:
                drawImageView.setOptState(OptState.DRAW);
                break;
            case R.id.drag_btn:
                drawImageView.setOptState(OptState.DRAG);
                break;
        }
    }

    /**
     * Builds the width-button icon: a translucent white square with four horizontal bars of
     * growing thickness, one of them red for the current level.
     */
    public class WidthBtnDrawable {
        Context context;
        Paint paint;
        Canvas canvas;
        Bitmap bitmap;
        RectF rect;
        int size;

        public WidthBtnDrawable(Context ctx) {
            context = ctx;
            size = dip2px(context, SIDE_LENGTH);
            rect = new RectF(0, 0, size - 1, size - 1);
            paint = new Paint();
            paint.setAntiAlias(true);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        public BitmapDrawable get(int level) {
            // The same bitmap is redrawn on each call, so it is first cleared to fully
            // transparent.
            bitmap.eraseColor(0);
            paint.setARGB(127, 0xff, 0xff, 0xff);
            canvas.drawRect(rect, paint);

            // Leaves a 16 px margin; bar i starts at 2 + i*range/3 and is 3*(i+1) px tall, so bars
            // are 3, 6, 9 and 12 px. With size 90, range is 74 and the bars start at 2, 26, 51 and
            // 76.
            int range = size - 4 * 4;
            for (int i = 0; i < 4; ++i) {
                // 当前线宽所在的那一档高亮
                if ((level + 2) / 3 - 1 == i) {
                    paint.setARGB(255, 0xff, 0x00, 0x00);
                } else {
                    paint.setARGB(127, 0x00, 0x00, 0x00);
                }

                RectF rect = new RectF(0, 2 + i * range / 3, size, 2 + i * range / 3
                        + 3 * (i + 1));
                canvas.drawRect(rect, paint);

            }

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // setCompoundDrawables uses the drawable's bounds as given, so they must be set here
            // or nothing is drawn.
            drawable.setBounds(1, 1, size, size);
            return drawable;
        }
    }

    /**
     * Builds the colour-button icon as a ring of four quarter arcs in the chosen colour, with the
     * top-left and bottom-right quarters opaque and the other two half transparent.
     */
    public class ColorBtnDrawable {
        Context context;
        Paint paint;
        Canvas canvas;
        RectF arcRect;
        Bitmap bitmap;

        public ColorBtnDrawable(Context ctx) {
            context = ctx;

            int size = dip2px(context, SIDE_LENGTH);
            int corner = size / 2;
            int width = size / 4;
            // The stroke is size/4 wide and centred on this rect, whose half-side is 1.5*width +
            // 1; with size 90, corner 45 and width 22, the rect spans 11 to 79, so the stroke
            // covers 0 to 90, the full bitmap.
            arcRect = new RectF(corner - width - width / 2 - 1, corner - width - width / 2
                    - 1, corner + width + width / 2 + 1, corner + width + width / 2 + 1);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        public BitmapDrawable get(int color) {
            bitmap.eraseColor(0);
            // setColor also takes alpha from the colour's top byte, so setAlpha must come after it
            // to override that alpha.
            paint.setColor(color);
            paint.setAlpha(255);
            // Angles start at the right and run clockwise, so 180 to 270 is the top-left quarter
            // and 0 to 90 the bottom-right.
            canvas.drawArc(arcRect, 180, 90, false, paint);
            canvas.drawArc(arcRect, 0, 90, false, paint);
            paint.setAlpha(127);
            canvas.drawArc(arcRect, 90, 90, false, paint);
            canvas.drawArc(arcRect, 270, 90, false, paint);

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setBounds(1, 1, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        }
    }

}
