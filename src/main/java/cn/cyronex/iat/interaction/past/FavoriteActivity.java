/*
 * Shows the current course's favorite acts grouped by lesson and opens the matching viewer when
 * one is tapped. onCreate loads the course's lessons, init fills listMap with each lesson's
 * favorite acts, and CategoryAdapter flattens that map into a single list of lesson header rows
 * followed by their act rows. Files that an act refers to but that are not yet on disk are fetched
 * in the background through MyHttpUtils. Each Content's down flag is set before a fetch and
 * cleared in both callbacks, so rebinding rows does not start duplicate downloads. onResume
 * rebinds all rows so read and download state changes show up.
 */
package cn.cyronex.iat.interaction.past;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.common.ReaderActivity;
import cn.cyronex.iat.interaction.common.TestActivity;
import cn.cyronex.iat.interaction.present.ActActivityCur;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate calls Course.current.getCourseName() outside its try block, so Course.current must be
 * set before this screen starts.
 */
@SuppressLint("NewApi")
public class FavoriteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate; supplies the database manager and user data path used by loading, drawing
     * and the download helpers.
     */
    private IatApplication iApp;

    private ListView actListView;
    /**
     * Stays null when loading in onCreate throws, which is why onResume checks it.
     */
    private CategoryAdapter actAdapter;

    /**
     * Lesson id to that lesson's favorite acts; the same map object is handed to the adapter, so
     * init's clear and put are seen by the adapter without re-creating it.
     */
    private Map<String, List<Act>> listMap;
    /**
     * Fetches httpUrl into outputFile for a document act; the caller has already set content's
     * down flag. A failure deletes the partial file, so the next getView finds it missing and can
     * try again.
     */
    private void downFile(final File outputFile, final String httpUrl, final Content content) {
        MyHttpUtils.getInstance().downFile(httpUrl, outputFile, content, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                content.setDown(false);
                outputFile.delete();
            }

            @Override
            public void onSuccess(String response) {
                content.setDown(false);
            }
        });
    }

    /**
     * Same fetch as downFile, but for an image row: on success it also sizes and loads the
     * finished file into the row's ImageView.
     */
    private void downImg(final ImageView view, final File outputFile, final String httpUrl, final Content content) {
        MyHttpUtils.getInstance().downFile(httpUrl, outputFile, content, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                content.setDown(false);
                outputFile.delete();
            }

            @Override
            public void onSuccess(String response) {
                content.setDown(false);
                // The view work is posted with runOnUiThread rather than done directly, so it runs
                // on the UI thread whichever thread delivers the callback.
                FavoriteActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.setImgHight(view, iApp, outputFile.getAbsolutePath());
                        Glide.with(FavoriteActivity.this).load(outputFile).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
                    }
                });
            }
        });
    }

    /**
     * Flattens lessons into rows: each lesson with isDel not 1 and at least one favorite gives a
     * header row followed by one row per act. Example: lesson A with 2 favorites, B with 0, C with
     * 1 gives 0 header A, 1–2 A's acts, 3 header C, 4 C's act, count 5.
     */
    public class CategoryAdapter extends BaseAdapter {
        /**
         * Row kinds returned by getItemViewType; headers use favorite_lesson_item, acts use
         * act_item.
         */
        private static final int TYPE_CATEGORY_ITEM = 0;
        private static final int TYPE_ITEM = 1;
        private Context context;
        private List<Lesson> lessons;
        private Map<String, List<Act>> listMap;
        private String userDataPath;

        public CategoryAdapter(Map<String, List<Act>> listMap, Context context, List<Lesson> lessons, String userDataPath) {
            this.context = context;
            this.lessons = lessons;
            this.listMap = listMap;
            this.userDataPath = userDataPath;
        }

        /**
         * Header rows report disabled, so ListView does not deliver clicks for them and
         * onItemClick only meets act rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_CATEGORY_ITEM;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Lessons marked deleted or with no favorites add nothing. The try sits inside the loop,
         * so a lesson whose id has no list in listMap throws, is skipped, and counting continues
         * with the next lesson.
         */
        @Override
        public int getCount() {
            int childNum = 0;
            if (lessons != null) {
                for (Lesson m : lessons) {
                    if (m.getIsDel() != 1) {
                        try {
                            int size = listMap.get(m.getLessonId()).size();
                            if (size > 0) {
                                childNum = childNum + size + 1;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            return childNum;
        }

        @Override
        public Object getItem(int i) {
            // Walks the same layout as getCount, with pre as the position of the current lesson's
            // header. With the A/B/C example, i=2 gives 2−0<3, so A's act at index 1; i=4 gives
            // pre=3 after A, 4−3<2, so C's act at index 0. Here the try wraps the whole loop, so a
            // missing list returns null for every later position.
            if (lessons != null && i >= 0 && i <= getCount()) {
                try {
                    int pre = 0;
                    for (Lesson m : lessons) {
                        if (m.getIsDel() != 1) {
                            int size = listMap.get(m.getLessonId()).size();
                            if (size > 0) {
                                if ((i - pre) < 1) return m;
                                if ((i - pre) < (size + 1)) {
                                    return listMap.get(m.getLessonId()).get(i - pre - 1);
                                }
                                pre = pre + size + 1;
                            }
                        }
                    }
                } catch (Exception e) {
                }

            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions; they are not stable across data changes.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two types make ListView hand back only a convertView of the same kind, which is what
            // lets getView cast its tag to the right holder class.
            return 2;
        }

        /**
         * A position equal to pre is a header; otherwise pre jumps past the lesson's acts and a
         * position below it is an act. Positions past the end, null lessons and exceptions all
         * fall through to TYPE_ITEM.
         */
        @Override
        public int getItemViewType(int i) {
            if (lessons != null && i >= 0 && i <= getCount()) {
                try {
                    int pre = 0;
                    for (Lesson m : lessons) {
                        if (m.getIsDel() != 1) {
                            int size = listMap.get(m.getLessonId()).size();
                            if (size > 0) {
                                if (i - pre == 0) {
                                    return TYPE_CATEGORY_ITEM;
                                }
                                pre += (size + 1);
                                if (i < pre) {
                                    return TYPE_ITEM;
                                }
                            }
                        }
                    }
                    return TYPE_ITEM;
                } catch (Exception e) {
                }
            }
            return TYPE_ITEM;
        }


        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            int type = getItemViewType(i);
            switch (type) {
                case TYPE_CATEGORY_ITEM:
                    ViewHolderGroup holderGroup;
                    // A fresh header view gets its three text views looked up once and cached in
                    // the tag; recycled ones reuse the tag.
                    if (convertView == null) {
                        holderGroup = new ViewHolderGroup();
                        convertView = LayoutInflater.from(context).inflate(R.layout.favorite_lesson_item, null);
                        holderGroup.groupNum = (TextView) convertView.findViewById(R.id.lesson_act_group_num);
                        holderGroup.groupWeek = (TextView) convertView.findViewById(R.id.lesson_act_group_week);
                        holderGroup.groupTime = (TextView) convertView.findViewById(R.id.lesson_act_group_time);
                        convertView.setTag(holderGroup);
                    } else {
                        holderGroup = (ViewHolderGroup) convertView.getTag();
                    }
                    // getItem can return null, in which case the recycled header keeps whatever
                    // text it had.
                    Lesson m1 = (Lesson) getItem(i);
                    if (m1 != null) {
                        holderGroup.groupNum.setText(m1.getSeqNum() + "");
                        holderGroup.groupWeek.setText(m1.getWeekday());
                        holderGroup.groupTime.setText(m1.getDate());
                    }
                    break;
                case TYPE_ITEM:
                    // When act is null, content stays null and only the last branch below is
                    // reached, which then sets nothing.
                    Act act = (Act) getItem(i);
                    Content content = null;
                    if (act != null) {
                        content = act.getContent();
                    }
                    int seqNum = 0;
                    // Favorites are numbered down from their lesson's count, e.g. 3, 2 and 1.
                    if (act != null) {
                        List<Act> favorites = listMap.get(act.getLessonId());
                        seqNum = favorites.size() - favorites.indexOf(act);
                    }
                    ViewHolder holder;
                    // act_item holds all three sub-layouts at once; the branches below show
                    // exactly one of them and hide the other two.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.act_item, null, false);
                        holder = new ViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // Layout choice: data type "1" with content type not "4" uses the text layout
                    // (actItem3); an image file name with data type "2" and type not "4" uses the
                    // image layout (actItem2); everything else uses the file/test layout
                    // (actItem1).
                    if (content != null && content.getData().getType().equals("1") && !content.getType().equals("4")) {
                        holder.actItem1.setVisibility(View.GONE);
                        holder.actItem2.setVisibility(View.GONE);
                        holder.actItem3.setVisibility(View.VISIBLE);
                        // Title rules: type "2" with a nonzero score gives a single- or
                        // multiple-choice label with the score, e.g. seqNum 2, score 5, allowMult
                        // "1" gives "2. 【多选题】  (5分)"; a zero score gives the survey label. Type
                        // "3" appends the score only when it is positive.
                        String prefix = "  (";
                        String suffix = "分)";
                        if (content.getType().equals("1")) {
                            holder.numTitle3.setText(seqNum + ". 【下发资料】");
                        } else if (content.getType().equals("2")) {
                            if (content.getScore() != 0) {
                                if (content.getAllowMult().equals("1")) {
                                    prefix = ". 【多选题】  (";
                                } else {
                                    prefix = ". 【单选题】  (";
                                }
                                holder.numTitle3.setText(seqNum + prefix + content.getScore() + suffix);
                            } else {
                                holder.numTitle3.setText(seqNum + ". 【问卷调查】");
                            }
                        } else if (content.getType().equals("3")) {
                            if (content.getScore() > 0) {
                                suffix = "  (" + content.getScore() + "分)";
                            } else {
                                suffix = "";
                            }
                            holder.numTitle3.setText(seqNum + ". 【主观题】" + suffix);
                        }
                        // The empty case still sets the text, so a recycled row never shows the
                        // previous act's text.
                        if (content.getData().getData().length() > 0) {
                            holder.str3.setText(content.getData().getData());
                        } else {
                            holder.str3.setText("");
                        }
                        // Badges: the favorite icon is always hidden here, the red point shows
                        // while readed is 0, and the write icon shows while isActive is 1.
                        holder.favorite3Img.setVisibility(View.GONE);
                        holder.redPoint3.setVisibility(act.getReaded() == 0 ? View.VISIBLE : View.GONE);
                        holder.write3.setVisibility((act.getIsActive() == 1 ? View.VISIBLE : View.GONE));
                    } else if (content != null && (content.getData().getData().endsWith(".jpg") || content.getData().getData().endsWith(".jpeg") || content.getData().getData().endsWith(".png")) && content.getData().getType().equals("2") && !content.getType().equals("4")) {
                        holder.actItem1.setVisibility(View.GONE);
                        holder.actItem2.setVisibility(View.VISIBLE);
                        holder.actItem3.setVisibility(View.GONE);
                        String prefix = "  (";
                        String suffix = "分)";
                        if (content.getType().equals("1")) {
                            holder.numTitle2.setText(seqNum + ". 【下发资料】");
                        } else if (content.getType().equals("2")) {
                            if (content.getScore() != 0) {
                                if (content.getAllowMult().equals("1")) {
                                    prefix = ". 【多选题】  (";
                                } else {
                                    prefix = ". 【单选题】  (";
                                }
                                holder.numTitle2.setText(seqNum + prefix + content.getScore() + suffix);
                            } else {
                                holder.numTitle2.setText(seqNum + ". 【问卷调查】");
                            }
                        } else if (content.getType().equals("3")) {
                            if (content.getScore() > 0) {
                                suffix = "  (" + content.getScore() + "分)";
                            } else {
                                suffix = "";
                            }
                            holder.numTitle2.setText(seqNum + ". 【主观题】" + suffix);
                        }
                        // Local files live under userDataPath/courseId/lessonId/fileName;
                        // onItemClick builds the same path, so a file downloaded here is the one
                        // it opens.
                        String filePath = userDataPath + "/" + Course.current.getCourseId() + "/" + act.getLessonId();
                        File content2 = new File(filePath + "/" + content.getData().getData());
                        if (content2.exists()) {
                            Utils.setImgHight(holder.content2Img, iApp, content2.getAbsolutePath());
                            Glide.with(context).load(content2).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.content2Img);
                        } else {
                            // The lesson directory is created first so the download has a parent
                            // directory to write into.
                            File lesson = new File(filePath);
                            if (!lesson.exists()) {
                                lesson.mkdirs();
                            }
                            // The placeholder replaces any image left from a recycled row while
                            // the file is missing.
                            holder.content2Img.setImageResource(R.drawable.pic_loading);
                            // Downloads only while Persent.current is null and no fetch is already
                            // running for this content. The flag is set before starting, so
                            // redrawing this row during the fetch does not start another. The URL
                            // argument is the file name up to its first dot, e.g. "abc.png" gives
                            // "abc".
                            if (Persent.current == null && !content.isDown()) {
                                content.setDown(true);
                                downImg(holder.content2Img, content2, content.getData().getData().split("\\.")[0], content);
                            }
                        }
                        holder.favorite2Img.setVisibility(View.GONE);
                        holder.redPoint2.setVisibility(act.getReaded() == 0 ? View.VISIBLE : View.GONE);
                        holder.write2.setVisibility((act.getIsActive() == 1 ? View.VISIBLE : View.GONE));
                    } else {
                        if (content != null) {
                            holder.actItem3.setVisibility(View.GONE);
                            holder.actItem2.setVisibility(View.GONE);
                            holder.actItem1.setVisibility(View.VISIBLE);
                            // Test acts show an exam icon and the question count read from the
                            // database on every bind.
                            if (content.getType().equals("4")) {
                                holder.numTitle.setText(seqNum + ". 【试卷】测试");
                                holder.dataImg.setImageResource(R.drawable.exam_icon);
                                holder.dataType.setText("共" + content.getContents(iApp.getEachDBManager()).size() + "题");
                            } else if (content.getType().equals("1")) {
                                // Document acts download a missing file using the same path and
                                // URL rules as images, guarded by the down flag.
                                File content1 = new File(userDataPath + "/" + Course.current.getCourseId() + "/" + act.getLessonId() + "/" + content.getData().getData());
                                if (!content1.exists() && !content.isDown()) {
                                    content.setDown(true);
                                    downFile(content1, content.getData().getData().split("\\.")[0], content);
                                }
                                holder.numTitle.setText(seqNum + ". 【下发资料】");
                                // The icon and label follow the extension; other extensions set
                                // neither.
                                if (content.getData().getData().endsWith(".doc") || content.getData().getData().endsWith(".docx")) {
                                    holder.dataImg.setImageResource(R.drawable.word_icon);
                                    holder.dataType.setText("word文档");
                                } else if (content.getData().getData().endsWith(".xls") || content.getData().getData().endsWith(".xlsx")) {
                                    holder.dataImg.setImageResource(R.drawable.excel_icon);
                                    holder.dataType.setText("excel文档");
                                } else if (content.getData().getData().endsWith(".ppt") || content.getData().getData().endsWith(".pptx")) {
                                    holder.dataImg.setImageResource(R.drawable.ppt_icon);
                                    holder.dataType.setText("ppt文档");
                                } else if (content.getData().getData().endsWith(".pdf")) {
                                    holder.dataImg.setImageResource(R.drawable.pdf_icon);
                                    holder.dataType.setText("pdf文档");
                                }
                            }
                            // The red point shows only for unread acts (readed 0).
                            holder.redPoint1.setVisibility(act.getReaded() == 0 ? View.VISIBLE : View.GONE);
                            holder.favoriteImg.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Filled by hand with findViewById in getView, not by injection.
         */
        private class ViewHolderGroup {
            TextView groupNum;
            TextView groupWeek;
            TextView groupTime;
        }

        /**
         * Fields are filled by the generated injector through ButterKnife.inject in the
         * constructor.
         */
        class ViewHolder {
            @InjectView(R.id.numtitle)                    TextView numTitle;
            @InjectView(R.id.dataType)                    TextView dataType;
            @InjectView(R.id.dataimg)                     ImageView dataImg;
            @InjectView(R.id.favoriteimg)                 ImageView favoriteImg;
            @InjectView(R.id.red_point1)                  View      redPoint1;
            @InjectView(R.id.act_item1)                   RelativeLayout actItem1;
            @InjectView(R.id.numtitle2)                    TextView numTitle2;
            @InjectView(R.id.write2)                      ImageView write2;
            @InjectView(R.id.content2img)                      ImageView content2Img;
            @InjectView(R.id.favorite2img)                ImageView favorite2Img;
            @InjectView(R.id.red_point2)                  View      redPoint2;
            @InjectView(R.id.act_item2)                   RelativeLayout actItem2;
            @InjectView(R.id.numtitle3)                    TextView numTitle3;
            @InjectView(R.id.write3)                      ImageView write3;
            @InjectView(R.id.str3)                         TextView str3;
            @InjectView(R.id.favorite3img)                ImageView favorite3Img;
            @InjectView(R.id.red_point3)                  View      redPoint3;
            @InjectView(R.id.act_item3)                   RelativeLayout actItem3;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    /**
     * Rebuilds listMap from every lesson given, deleted ones included, reading each lesson's
     * favorite acts from the database. The map is cleared rather than replaced, so an adapter
     * already holding it sees the new lists. A null lessons list throws, which onCreate's try
     * catches.
     */
    private void init(List<Lesson> lessons) {
        if (listMap == null) {
            listMap = new HashMap<String, List<Act>>();
        }
        listMap.clear();
        for (int i = 0; i < lessons.size(); i++) {
            List<Act> acts = lessons.get(i).getFavoriteActs(iApp.getEachDBManager());
            listMap.put(lessons.get(i).getLessonId(), acts);
        }
    }

    /**
     * Only the back button is registered here; it closes the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.favorite_activity);
        // getSupportActionBar() is called without a null check, so this theme must provide an
        // action bar.
        getSupportActionBar().hide();
        iApp = (IatApplication) getApplication();

        findViewById(R.id.img_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.subject_name)).setText(Course.current.getCourseName());

        actListView = (ListView) findViewById(R.id.favorite_act_list);
        actListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, so this is an Act; it can be
                // null when getItem could not resolve the position.
                ListView listView = (ListView) parent;
                Act s = (Act) listView.getItemAtPosition(position);
                // The selection is kept in static Act.current; no act data goes into the intent
                // except the image path below.
                Act.current = s;
                if (Act.current != null) {
                    // Marks the act read through the database; the refresh in onResume redraws
                    // badges when the user comes back.
                    if (Act.current.getReaded() == 0) {
                        Act.current.setReaded(iApp.getEachDBManager());
                    }
                    String data = Act.current.getContent().getData().getData();
                    Intent intent = null;
                    // A document extension wins over the content type. A missing file is refused
                    // first; a file that exists while its download is still running is also
                    // refused, because it may be incomplete.
                    if (data.endsWith(".doc") || data.endsWith(".docx") || data.endsWith(".xls") || data.endsWith(".xlsx") || data.endsWith(".ppt") || data.endsWith(".pptx") || data.endsWith(".pdf")) {
                        File file = new File(iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Act.current.getLessonId() + "/" + data);
                        if (!file.exists()) {
                            Toast.makeText(FavoriteActivity.this, "资料未下载，请检查网络连接！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (Act.current.getContent().isDown()) {
                            Toast.makeText(FavoriteActivity.this, "资料正在下载，请稍后！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        intent = new Intent(FavoriteActivity.this, ReaderActivity.class);
                    } else if (Act.current.getContent().getType().equals("4")) {
                        intent = new Intent(FavoriteActivity.this, TestActivity.class);
                    } else if (Act.current.getContent().getType().equals("1")) {
                        if ((Act.current.getContent().getData().getData().endsWith(".jpg") || Act.current.getContent().getData().getData().endsWith(".jpeg") || Act.current.getContent().getData().getData().endsWith(".png")) && Act.current.getContent().getData().getType().equals("2")) {
                            intent = new Intent(FavoriteActivity.this, ImageViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("file", iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Act.current.getLessonId() + "/" + Act.current.getContent().getData().getData());
                            intent.putExtras(bundle);
                        } else {
                            intent = new Intent(FavoriteActivity.this, ActActivityCur.class);
                        }
                    } else {
                        intent = new Intent(FavoriteActivity.this, ActActivityCur.class);
                    }
                    startActivity(intent);
                }
            }
        });
        // Any failure while loading leaves actAdapter null and the list empty; the error is only
        // printed.
        try {
            Map<Integer, String> map = DataModule.instance.getPeriodStaMap();
            List<Lesson> lessons = Course.current.getLessons(iApp.getEachDBManager(), 2, map);
            init(lessons);
            // The adapter receives the same listMap that init just filled, plus the user data path
            // used to build local file paths.
            actAdapter = new CategoryAdapter(listMap, this, lessons, iApp.getUserDataPath());
            actListView.setAdapter(actAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds every row when the screen returns to the foreground. This also runs right after
     * onCreate, and is skipped when loading failed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (actAdapter != null) {
            actAdapter.notifyDataSetChanged();
        }
    }
}
