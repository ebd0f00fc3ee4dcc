/*
 * Shows a portrait grid of twenty course icons loaded from the app's assets and lets the user pick
 * one for the current course. onCreate builds the asset names, hands them to CourseIconAdapter
 * with the current icon index so that cell shows its check mark, and on a tap saves the tapped
 * position as the icon of Course.current through the application's database manager, then closes.
 * The back image also just closes the screen.
 */
package cn.cyronex.iat.interaction.past;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Course;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CourseIconActivity extends AppCompatActivity {


    @InjectView(R.id.img_back)
    ImageView imgBack;

    private CourseIconAdapter adapter;
    private IatApplication iApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.course_icon_activity);
        // Must follow setContentView so that img_back exists when the fields are bound.
        ButterKnife.inject(this);
        getSupportActionBar().hide();

        iApp=(IatApplication)getApplication();
        GridView gridView = (GridView) findViewById(R.id.subject_icon_grid);
        List<String> course = new ArrayList<>();

        // Names run from Subject0.png to Subject19.png, so a grid position equals the number in
        // its file name; that is why the position alone can be saved as the icon index.
        for (int i = 0; i < 20; i++)
            course.add(String.format("Subject%d.png", i));
        adapter = new CourseIconAdapter(course, this, Course.current.getIconIdx());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the fourth cell saves 3, which maps back to Subject3.png.
                Course.current.setIcon(position, iApp.getEachDBManager());
                finish();
            }
        });

    }

    @OnClick(R.id.img_back)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * Adapter over asset file names; currIcon is fixed at construction, so the check mark stays on
     * that cell for the adapter's lifetime.
     */
    public class CourseIconAdapter extends BaseAdapter {

        private List<String> icons;
        private Context context;
        private int currIcon;

        public CourseIconAdapter(List<String> icons, Context context, int currIcon) {
            this.icons = icons;
            this.context = context;
            this.currIcon = currIcon;
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String path = icons.get(position);
            ViewHolder viewHolder = null;

            // Recycled cells reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a cell is first inflated.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.course_icon_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) view.findViewById(R.id.subject_icon_cell_img);
                viewHolder.checked = (ImageView) view.findViewById(R.id.subject_icon_cell_checked);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Set on every bind, not only on inflate, because a recycled cell may have shown the
            // check for another position.
            viewHolder.checked.setVisibility(position != currIcon ? View.GONE : View.VISIBLE);
            InputStream ins = null;
            // Any failure opening or decoding the asset is swallowed and leaves the image
            // unchanged, which for a recycled cell is the previous icon; the stream is closed in
            // finally either way.
            try {
                ins = context.getResources().getAssets().open(path);
                // 根据输入流转换为bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(ins);
                viewHolder.image.setImageBitmap(bitmap);
            } catch (Exception e) {
            } finally {
                try {
                    if (ins != null)
                        ins.close();
                } catch (IOException e) {
                }
            }

            return view;
        }

        private class ViewHolder {
            ImageView image;
            ImageView checked;
        }
    }
}
