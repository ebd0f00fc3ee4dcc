/*
 * Shows one course's lessons in a list, with a header that has one layout for courses whose term
 * id is "history" and another for every other course. onCreate takes the course from the static
 * Course.current. For a non-history course it may first sync lessons from the school server and
 * report read items, then builds the header and calls refresh. refresh rebuilds the adapter:
 * history lessons are loaded on the UI thread and the score pie is drawn on the shared executor.
 * Current-term lessons are gathered into the shared lessons field on the executor, under that
 * list's lock, and the adapter, header and pie are then set on the UI thread. The static
 * refreshStat decides whether onResume rebuilds the list or only redraws it, and a DataChangeEvent
 * with state 6 also triggers refresh.
 */
package cn.cyronex.iat.interaction.past;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.bean.LogBean;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Course.current must be set before this activity starts, because onCreate dereferences it at
 * once. onDestroy clears it again, so code that runs after the screen closes uses the course field
 * instead.
 */
@SuppressLint("NewApi")
public class CourseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static flag checked by onResume. Zero means only redraw the existing rows, and any other
     * value means call refresh. onCreate resets it to 0, and the current-term refresh sets it back
     * to 0 when it was 1.
     */
    public static int refreshStat = 0;
    /**
     * Lessons gathered by initNewLessons for a current term. Lessons are only ever added, and
     * contains checks keep out duplicates. Writers hold this list's monitor. initNewPie reads it
     * on the UI thread.
     */
    private List<Lesson> lessons;
    private IatApplication iApp;
    /**
     * Header for history courses only; it stays null otherwise, so initHistoryHeader and
     * initHistoryPie may only run for history courses.
     */
    private View headerView1;
    /**
     * Header for current-term courses only; it stays null for history courses, which initNewHeader
     * and initNewPie rely on not meeting.
     */
    private View headerView2;
    private CourseListAdapter adapter;
    /**
     * Count of lessons whose start time has passed. initNewLessons raises it only when such a
     * lesson is newly added to lessons, so a repeated refresh does not count a lesson twice.
     */
    private int compPeriod;
    /**
     * Number of lessons returned for this course by the last initNewLessons call.
     */
    private int allPeriod;
    /**
     * The delete confirmation dialog currently shown; kept in a field so the completion step
     * posted from the executor can dismiss it.
     */
    private Dialog ddialog;
    private ListView lessonListView;
    /**
     * Copied from Course.current in onCreate, so executor tasks still have the course after
     * onDestroy sets the static to null.
     */
    private Course course;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.course_activity);
        // Registers for onEventMainThread; it must be matched by the unregister in onDestroy, or
        // the bus keeps a reference to this finished activity.
        EventBus.getDefault().register(this);

        getSupportActionBar().hide();
        // Clears any value left in the static flag by an earlier instance of this screen.
        refreshStat = 0;

        iApp = (IatApplication) getApplication();
        course = Course.current;

        // A sync runs only for a current term and only when a previous sync time above zero is
        // stored. For example, a stored time of 0 means no request is sent from here.
        if (!Course.current.getTermId().equals("history")) {
            if(Utils.getLastSyncTime(iApp, 6, iApp.getTermId()) > 0){
                syncLesson(String.format("http://%s/student/syncLesson?term_id=%s&last_sync_time=%s",
                        iApp.getSchoolIp(), iApp.getTermId(), Utils.getLastSyncTime(iApp, 6, iApp.getTermId())));
            }
        }
        // The list has one header view added below, so adapter positions are shifted by one.
        lessonListView = (ListView)this.findViewById(R.id.lesson_list);

        this.findViewById(R.id.img_back).setOnClickListener(this);
        this.findViewById(R.id.favorite).setOnClickListener(this);

        TextView title = (TextView) this.findViewById(R.id.subject_name);
        lessons = new ArrayList<Lesson>();

        //显示课程头部信息 历史课程以及最新课程
        if (Course.current.getTermId().equals("history")) {
            headerView1 = LayoutInflater.from(this).inflate(R.layout.course_old_header, null);
            lessonListView.addHeaderView(headerView1,null,false);
        } else {
            headerView2 = LayoutInflater.from(this).inflate(R.layout.course_new_header, null);
            lessonListView.addHeaderView(headerView2,null,false);
        }
        title.setText(Course.current.getCourseName());

        lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the header wrapper, so a tap on the header yields
                // null and is ignored. The chosen lesson is stored in the static Lesson.current
                // for PastLessonActivity to use.
                Lesson.current = (Lesson)((ListView)parent).getItemAtPosition(position);
                if (Lesson.current != null){
                    // Creates the per-lesson folder <user data path>/<course id>/<lesson id>
                    // before the lesson screen opens. The delete task below removes the same path.
                    Utils.makeDir(iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Lesson.current.getLessonId());

                    Intent intent = new Intent(CourseActivity.this, PastLessonActivity.class);
                    startActivity(intent);
                }
            }
        });

        // A long press on a lesson that is not yet marked deleted asks for confirmation before
        // deleting it.
        lessonListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Lesson lesson = (Lesson)((ListView)parent).getItemAtPosition(position);
                if (lesson != null){
                    if (lesson.getIsDel() != 1){
                        // Reuses the lesson detail dialog layout and relabels its fields as a
                        // yes/no prompt.
                        ddialog = new Dialog(CourseActivity.this,
                                R.style.Dialog_FS);
                        View dview = LayoutInflater.from(CourseActivity.this).inflate(R.layout.lesson_detailed_dialog, null);// 获得自定义对话框
                        final TextView ziliao = (TextView) dview.findViewById(R.id.ziliao);// 获得视图组件
                        final TextView sub = (TextView) dview.findViewById(R.id.sub_name);
                        final TextView class_room = (TextView) dview.findViewById(R.id.class_room);
                        final TextView teaname = (TextView)dview.findViewById(R.id.tea_name);
                        final TextView close = (TextView) dview.findViewById(R.id.close);// 获得视图组件
                        sub.setText("课时删除");
                        // The warning text depends on the lesson's term: the history text says
                        // deletion cannot be undone, while the other text says the lesson can be
                        // restored.
                        if (lesson.getTermId().equals("history")){
                            class_room.setText("删除操作将删除当前课时及相关文件，并不可恢复。请谨慎执行！");
                        }else{
                            class_room.setText("删除操作将删除当前课时及相关文件，删除后单击可恢复！");
                        }

                        // The teacher line is hidden, ziliao becomes the cancel button and close
                        // becomes the confirm button.
                        teaname.setVisibility(View.GONE);
                        ziliao.setText("取消");
                        close.setText("确定");
                        ziliao.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ddialog.dismiss();
                            }
                        });
                        close.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Toast.makeText(CourseActivity.this, "正在删除", Toast.LENGTH_SHORT).show();
                                // The database and file work runs on the executor so the UI thread
                                // is not blocked.
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The order matters: the lesson is marked deleted and both
                                        // of its sync times are reset to 0 before its rows and
                                        // files are removed.
                                        lesson.setDel(1, iApp.getEachDBManager());
                                        lesson.setCurLastSyncTime(iApp.getEachDBManager(), 0);
                                        lesson.setAbLastSyncTime(iApp.getEachDBManager(), 0);
                                        String lessonpath = iApp.getUserDataPath()
                                                + "/" + course.getCourseId()
                                                + "/" + lesson.getLessonId();
                                        lesson.delete(iApp.getEachDBManager(), lessonpath);
                                        // The toast, the list rebuild and the dialog dismissal
                                        // touch views, so they are posted back to the UI thread.
                                        CourseActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Toast.makeText(CourseActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                                    // refresh builds a new adapter, and the adapter
                                                    // drops lessons marked deleted, so the removed
                                                    // lesson leaves the list.
                                                    refresh();

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                ddialog.dismiss();
                                            }
                                        });
                                    }
                                };
                                // If the executor has not been created, the "deleting" toast still
                                // shows but nothing is deleted and the dialog stays open.
                                if (MainActivity.executorService != null) {
                                    MainActivity.executorService.execute(task);
                                }
                            }
                        });

                        ddialog.setContentView(dview);
                        ddialog.setCanceledOnTouchOutside(true);
                        ddialog.show();
                    }

                }
                // Returning true consumes the long press, so the normal item click does not also
                // open the lesson.
                return true;
            }
        });
        refresh();
        if (!Course.current.getTermId().equals("history")) {
            subReaded();
        }
    }

    /**
     * Reports read items to the server. On the executor it collects acts whose content type is
     * "1", read is 1 and isSub is 0, from both getBActs and getAActs of every lesson. It sends
     * their ids in one GET request and, on success, marks each one submitted so later calls skip
     * it. On failure nothing is marked, so the same acts are sent again next time.
     */
    private void subReaded() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final List<Act> readActs = new ArrayList<>();
                // This local list hides the lessons field, so the shared list and its lock are not
                // touched here.
                List<Lesson> lessons = course.getLessons(iApp.getEachDBManager(), 1, DataModule.instance.getPeriodStaMap());
                for (int i = 0; i < lessons.size(); i++){
                    Lesson lesson = lessons.get(i);
                    List<Act> bActs = lesson.getBActs(iApp.getEachDBManager());
                    for (int j = 0; j < bActs.size(); j++){
                        Act act = bActs.get(j);
                        if ((act.getContent().getType().equals("1"))){
                            if (act.getReaded() == 1 && act.getIsSub() == 0) readActs.add(act);
                        }
                    }

                    List<Act> aActs = lesson.getAActs(iApp.getEachDBManager());
                    for (int j = 0; j < aActs.size(); j++){
                        Act act = aActs.get(j);
                        if ((act.getContent().getType().equals("1"))){
                            if (act.getReaded() == 1 && act.getIsSub() == 0) readActs.add(act);
                        }
                    }

                }
                List<String> actIds = new ArrayList<>();
                for (int i = 0; i < readActs.size(); i++){
                    Act act = readActs.get(i);
                    actIds.add(act.getActId());
                }
                // Gson turns the ids into a JSON string, and JSONArray.toString then puts that
                // text into the query. For example, ids a1 and a2 give act_id=["a1","a2"].
                String json = new Gson().toJson(actIds);
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String url = String.format("http://%s/student/subReaded?act_id=%s", iApp.getSchoolIp(), jsonArray);
                // readActs is final, so the success callback marks exactly the acts whose ids were
                // sent.
                MyHttpUtils.getInstance().get(url, iApp, CourseActivity.this, new MyHttpUtils.OnListener() {
                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onSuccess(String json) {
                        // Marks only the acts from this request as submitted.
                        for (int i = 0; i < readActs.size(); i++){
                            Act act = readActs.get(i);
                            act.setSub(iApp.getEachDBManager());
                        }
                    }
                });
            }
        };
        // As elsewhere in this class, the task is skipped entirely when the executor is null.
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(task);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static selection. Tasks still running use the course field, which keeps its
        // value.
        Course.current = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called for every DataChangeEvent posted on the default bus. Only state 6 rebuilds the list.
     */
    @Subscribe
    public void onEventMainThread(DataChangeEvent event){
        if (event.getDataState() == 6){
            refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lesson.current is the lesson last opened from this list; setFlag is applied to it each
        // time this screen comes back.
        if (Lesson.current != null) {
            Lesson.current.setFlag(iApp.getEachDBManager());
        }
        // With refreshStat at 0, the existing rows are only redrawn. getView queries each lesson's
        // acts again, so counts and read dots can still change without rebuilding the adapter.
        if (refreshStat == 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }else {
            refresh();
        }
        // For history courses the header icon and names are reloaded on every resume from
        // Course.current.getIconIdx() and the course fields.
        if(Course.current.getTermId().equals("history")) {
            initHistoryHeader();
        }
    }

    /**
     * For history terms the list is built synchronously on the calling thread. For current terms
     * it is built on the executor from this.lessons. The adapter copies its list, so it is rebuilt
     * each time.
     */
    public void refresh() {
        // Catches exceptions from the synchronous history part; failures inside the tasks are
        // handled in the tasks themselves.
        try {
            // History lessons are queried on the calling thread. The adapter is replaced, not
            // updated, and it keeps its own filtered copy of the list.
            if(Course.current.getTermId().equals("history")) {
                initHistoryHeader();
                Map<Integer, String> map = DataModule.instance.getPeriodStaMap();
                adapter = new CourseListAdapter(Course.current.getLessons(iApp.getEachDBManager(), 2, map), this);
                lessonListView.setAdapter(adapter);
            }
            // The history pie and the whole current-term rebuild run off the UI thread.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (course.getTermId().equals("history")) {
                        try {
                            initHistoryPie();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Holds the lessons lock while initNewLessons appends, and while the UI
                        // update is posted, so two refreshes cannot append at the same time.
                        synchronized (lessons) {
                            final Lesson lesson = initNewLessons();
                            CourseActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is built on the UI thread from the shared list,
                                    // filtering out deleted lessons and duplicates.
                                    adapter = new CourseListAdapter(lessons, CourseActivity.this);
                                    lessonListView.setAdapter(adapter);
                                    // The header is filled in after the adapter so it shows the
                                    // compPeriod and allPeriod values set by initNewLessons.
                                    initNewHeader(lesson);
                                    try {
                                        initNewPie();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A pending rebuild request of 1 is consumed here, so the next
                                    // onResume only redraws.
                                    if (refreshStat == 1) {
                                        refreshStat = 0;
                                    }
                                }
                            });
                        }
                    }
                }
            };
            if (MainActivity.executorService != null) {
                MainActivity.executorService.execute(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches changed lessons from url. Every result is logged with type 2 and a success flag and
     * the current time. On success the JSON is passed to DataModule.updateLesson while holding the
     * DataModule lock, and parse errors are printed instead of thrown.
     */
    private void syncLesson(String url) {
        MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                LogBean logBean = new LogBean(2, false, System.currentTimeMillis());
                iApp.addLog(logBean);
            }

            @Override
            public void onSuccess(String json) {
                try {
                    synchronized (DataModule.instance) {
                        DataModule.instance.updateLesson(json, CourseActivity.this);
                        LogBean logBean = new LogBean(2, true, System.currentTimeMillis());
                        iApp.addLog(logBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches the two buttons registered in onCreate; other ids are ignored.
        switch (view.getId()) {
            case R.id.favorite:
                // The favorite button opens a small popup with two entries, one leading to
                // FavoriteActivity and one to DeletedActivity; each closes the popup after
                // starting its screen.
                View contentView = LayoutInflater.from(this).inflate(R.layout.favorite_del, null, false);
                final PopupWindow popupWindow = new PopupWindow(contentView,
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                View see = contentView.findViewById(R.id.favorite);
                View ulike = contentView.findViewById(R.id.del);
                see.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CourseActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                        popupWindow.dismiss();
                    }
                });
                ulike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CourseActivity.this, DeletedActivity.class);
                        startActivity(intent);
                        popupWindow.dismiss();
                    }
                });

                // A focusable, outside-touchable popup with a background drawable closes when the
                // user taps outside it. ColorDrawable(0) keeps that background fully transparent.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Shows the popup just under the button, shifted down by 15 pixels.
                popupWindow.showAsDropDown(view, 0, 15);

                // Restores full window opacity when the popup closes, undoing the dimming set
                // below.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });

                // Lowers the window alpha to 0.8 while the popup is open.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.8f;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                break;
            case R.id.img_back:
                this.finish();
                break;
        }
    }

    /**
     * Fills the history header from Course.current. The icon is the asset Subject<iconIdx>.png, so
     * for example iconIdx 3 loads Subject3.png. If loading fails, the error is printed and the
     * image is left unchanged. The stream is closed in every case.
     */
    public void initHistoryHeader() {
        InputStream inputStream = null;
        ImageView imageView = (ImageView) headerView1.findViewById(R.id.subject_header_icon);
        try {
            inputStream = this.getResources().getAssets().open(String.format("Subject%d.png", Course.current.getIconIdx()));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        // Tapping the icon opens CourseIconActivity.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseActivity.this, CourseIconActivity.class);
                startActivity(intent);
            }
        });
        TextView textView = (TextView) headerView1.findViewById(R.id.subject_header_subject);
        textView.setText(Course.current.getCourseName());
        textView = (TextView) headerView1.findViewById(R.id.subject_header_teacher);
        textView.setText(Course.current.getTeacherName());
    }

    /**
     * Runs on the executor. It totals the positive scores of every act whose content type is "2",
     * and adds each positive got score to the earned total. It draws a 300 by 300 pie and posts
     * the image and three labels to the UI thread. It queries lessons itself rather than using the
     * lessons field.
     */
    public void initHistoryPie() {
        Map<Integer, String> map = DataModule.instance.getPeriodStaMap();
        List<Lesson> lessons = course.getLessons(iApp.getEachDBManager(), 2, map);
        int sumScore = 0;
        int gotScore = 0;
        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            List<Act> acts = lesson.getActs(iApp.getEachDBManager());
            for (int j = 0; j < acts.size(); j++) {
                Act act = acts.get(j);
                if (act.getContent().getType().equals("2")) {
                    // Acts with a score of zero or less count toward neither total; a non-positive
                    // got score counts only toward the sum.
                    if (act.getContent().getScore() > 0) {
                        if (act.getContent().getGotScore() > 0) {
                            gotScore += act.getContent().getGotScore();
                        }
                        sumScore += act.getContent().getScore();
                    }
                }
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF oval3 = new RectF(1, 1, 300, 300);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Example: sum 10 and got 10 give lost 0, so the whole disc is drawn in the earned color.
        // A sum of 0 also draws the full disc.
        final int lostScoreFinal = sumScore - gotScore;
        if (lostScoreFinal <= 0 || sumScore <= 0) {
            paint.setColor(ContextCompat.getColor(this, R.color.title_back_ground));
            canvas.drawArc(oval3, 0, 360, true, paint);// 画弧，第一个参数是RectF：该类是第二个参数是角度的开始，第三个参数是多少度，第四个参数是真的时候画扇形，是假的时候画弧线
        } else {
            // The disc is first painted in the legend_y color, then the earned slice is drawn over
            // it.
            paint.setColor(ContextCompat.getColor(this, R.color.legend_y));

            // The earned slice angle scales got to 360 degrees. For example, got 3 of sum 12 gives
            // 90 degrees.
            float gotAngle = gotScore * 360.0f / sumScore;
            canvas.drawArc(oval3, gotAngle,
                    sumScore * 360.0f - gotScore / sumScore, true, paint);
            // The earned slice starts at angle 0 and covers gotAngle degrees; with nothing earned
            // it is not drawn.
            if (gotScore > 0) {
                paint.setColor(ContextCompat.getColor(this, R.color.title_back_ground));

                canvas.drawArc(oval3, 0, gotAngle, true, paint);
            }
        }
        // A final copy is needed for the UI runnable. The total label shows got plus lost, which
        // equals the sum.
        final int gotScoreFinal = gotScore;
        CourseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView2 = (ImageView) headerView1.findViewById(R.id.subject_header_pie);
                imageView2.setImageBitmap(bitmap);
                TextView textView = (TextView) headerView1.findViewById(R.id.subject_header_score_got);
                textView.setText(String.format("已得分: %d", gotScoreFinal));
                textView = (TextView) headerView1.findViewById(R.id.subject_header_score_lost);
                textView.setText(String.format("未得分: %d", lostScoreFinal));
                textView = (TextView) headerView1.findViewById(R.id.subject_header_score_sum);
                textView.setText(String.format("总分(%d)", gotScoreFinal + lostScoreFinal));

            }
        });

    }

    /**
     * Fills the lessons field for a current term and returns the lesson at index compPeriod of the
     * queried list, or null. Each lesson's start is "date start-time", with the start time looked
     * up in the period start map by getStaNum, parsed as yyyy-MM-dd HH:mm. A lesson whose start
     * has passed is added and counted as completed. A later one is added only if the act table has
     * a row for it. With an empty period map, every lesson counts as completed and all are added.
     */
    private Lesson initNewLessons() {
        Lesson currentLesson = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<Integer, String> map = DataModule.instance.getPeriodStaMap();
        List<Lesson> lessons = course.getLessons(iApp.getEachDBManager(), 1, map);
        allPeriod = lessons.size();
        if(lessons.size() > 0) {
            if (map.size() > 0) {
                for (int i = 0; i < lessons.size(); i++) {
                    Lesson lesson = lessons.get(i);
                    try {
                        // A missing map entry makes the text end in "null". That fails to parse,
                        // so the lesson is skipped and its error is printed.
                        String seqNumorStr = map.get(lesson.getStaNum());
                        String date_seqNum = lesson.getDate() + " " + seqNumorStr;
                        // Example: a lesson dated d with start time 08:00 is parsed from "d 08:00"
                        // and compared with the current time in milliseconds.
                        if (System.currentTimeMillis() > sdf.parse(date_seqNum).getTime() && !this.lessons.contains(lesson)) {
                            this.lessons.add(lesson);
                            compPeriod++;
                        } else {
                            // Any row in the act table with this lesson_id is enough; the cursor
                            // is closed right after the first moveToNext.
                            Cursor c = iApp.getEachDBManager().rawQuery("act", null,
                                    "lesson_id = ?", new String[]{lesson.getLessonId()}, null, null);
                            if (c.moveToNext()) {
                                if (!this.lessons.contains(lesson)){
                                    this.lessons.add(lesson);
                                }
                            }
                            c.close();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                compPeriod = allPeriod;
                this.lessons.addAll(lessons);
            }
            // Sorts the shared list by seqNum in descending order, so the highest lesson number
            // comes first.
            Collections.sort(this.lessons, new Comparator<Lesson>() {
                @Override
                public int compare(Lesson lh, Lesson rh) {
                    if (rh.getSeqNum() > lh.getSeqNum()) {
                        return 1;
                    } else if (rh.getSeqNum() == lh.getSeqNum()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Uses the list as returned by getLessons, not the sorted field. For example, 10
            // lessons with 4 completed return the fifth one. When every lesson is completed, null
            // is returned.
            if(allPeriod != compPeriod){
                currentLesson = lessons.get(compPeriod);
            }
        }
        return currentLesson;
    }

    /**
     * Shows the completed and total lesson counts, then for a non-null lesson its weekday, start
     * and end times from the two period maps, and its classroom. Any failure, such as a date that
     * does not parse, is printed and leaves the rest of the header unchanged.
     */
    public void initNewHeader(Lesson currentLesson) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            ((TextView) headerView2.findViewById(R.id.comPeriod)).setText("完成" + compPeriod + "课时");
            ((TextView) headerView2.findViewById(R.id.allPeriod)).setText("共" + allPeriod + "课时");
            Map<Integer, String> seqNumMapE = DataModule.instance.getPeriodEndMap();
            Map<Integer, String> seqNumMapS = DataModule.instance.getPeriodStaMap();
            if(currentLesson != null) {
                Calendar cal = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives a
                // 0-based index into Utils.weekdays.
                cal.setTime(sdf.parse(currentLesson.getDate()));
                ((TextView) headerView2.findViewById(R.id.weekandtime)).setText(Utils.weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
                + " " + seqNumMapS.get(currentLesson.getStaNum()) + "~"
                + seqNumMapE.get(currentLesson.getEndNum()));
                ((TextView) headerView2.findViewById(R.id.classroom)).setText("教室： " + DataModule.instance.getClassRoomMap().get(currentLesson.getClassRoomId()));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread from refresh. It reads the lessons field and counts acts with
     * non-null content of type "2" or "3" and a positive score. Type "4" content is expanded one
     * level through getContents, using the same rules. Got scores are added only when the act has
     * both visibleContent and visibleCorrect equal to 1. Example: two acts each scored 5 and got
     * 5, one of them with visibleCorrect 0, give sum 10, got 5, lost 5, and a 180 degree earned
     * slice.
     */
    public void initNewPie() {

        int sumScore = 0;
        int gotScore = 0;
        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            List<Act> acts = lesson.getActs(iApp.getEachDBManager());
            for (int j = 0; j < acts.size(); j++) {
                Act act = acts.get(j);
                Content content = act.getContent();
                // Content that is null, of another type, or scored zero or less adds nothing to
                // either total.
                if (content != null && (content.getType().equals("2") || content.getType().equals("3")) && content.getScore() > 0) {
                    if(content.getGotScore() > 0) {
                        if (act.getVisibleContent() == 1 && act.getVisibleCorrect() == 1) {
                            gotScore += content.getGotScore();
                        }
                    }
                    // The score enters the total even when the got score is hidden or zero, so
                    // hidden results count as not earned.
                    sumScore += content.getScore();
                } else if (content != null && content.getType().equals("4")) {
                    List<Content> contents = content.getContents(iApp.getEachDBManager());
                    for (int k = 0; k < contents.size(); k++) {
                        Content content1 = contents.get(k);
                        if ((content1.getType().equals("2") || content1.getType().equals("3"))) {
                            if (content1.getScore() > 0) {
                                if(content1.getGotScore() > 0) {
                                    if (act.getVisibleContent() == 1 && act.getVisibleCorrect() == 1) {
                                        gotScore += content1.getGotScore();
                                    }
                                }
                                sumScore += content1.getScore();
                            }
                        }
                    }
                }
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF oval3 = new RectF(1, 1, 300, 300);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Same pie rules as initHistoryPie: nothing lost, or a sum of zero, draws a full earned
        // disc.
        final int lostScoreFinal = sumScore - gotScore;
        if (lostScoreFinal <= 0 || sumScore <= 0) {
            paint.setColor(ContextCompat.getColor(this, R.color.title_back_ground));
            canvas.drawArc(oval3, 0, 360, true, paint);// 画弧，第一个参数是RectF：该类是第二个参数是角度的开始，第三个参数是多少度，第四个参数是真的时候画扇形，是假的时候画弧线
        } else {
            paint.setColor(ContextCompat.getColor(this, R.color.legend_y));

            float gotAngle = gotScore * 360.0f / sumScore;
            canvas.drawArc(oval3, gotAngle,
                    sumScore * 360.0f - gotScore / sumScore, true, paint);
            if (gotScore > 0) {
                paint.setColor(ContextCompat.getColor(this, R.color.title_back_ground));

                canvas.drawArc(oval3, 0, gotAngle, true, paint);
            }
        }
        final int gotScoreFinal = gotScore;
        // This method already runs on the UI thread, and runOnUiThread then executes the runnable
        // immediately.
        CourseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView2 = (ImageView) headerView2.findViewById(R.id.subject_header_pie);
                imageView2.setImageBitmap(bitmap);
                TextView textView = (TextView) headerView2.findViewById(R.id.subject_header_score_got);
                textView.setText(String.format("已得分: %d", gotScoreFinal));
                textView = (TextView) headerView2.findViewById(R.id.subject_header_score_lost);
                textView.setText(String.format("未得分: %d", lostScoreFinal));
                textView = (TextView) headerView2.findViewById(R.id.subject_header_score_sum);
                textView.setText(String.format("总分(%d)", gotScoreFinal + lostScoreFinal));

            }
        });
    }


    /**
     * Keeps its own copy of the lessons passed in, skipping any marked deleted and any already
     * added, using equals. Rows are laid out in that order, and the item id is the position.
     */
    public class CourseListAdapter extends BaseAdapter {

        private List<Lesson> items;
        private Context context;

        public CourseListAdapter(List<Lesson> items, Context context) {
            // items is always null at this point, so every adapter starts with a new empty list.
            if (this.items == null) {
                this.items = new ArrayList<Lesson>();
            }
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIsDel() != 1 && !this.items.contains(items.get(i))) {
                    this.items.add(items.get(i));
                }
            }
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id, so ids are not stable when the list changes.
            return i;
        }

        /**
         * Reuses recycled row views through a ViewHolder kept in the view's tag. Each bind queries
         * the lesson's acts again.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            Lesson lesson = items.get(i);
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.lesson_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.numView = (TextView) view.findViewById(R.id.lesson_item_num);
                viewHolder.weekView = (TextView) view.findViewById(R.id.lesson_item_week);
                viewHolder.timeView = (TextView) view.findViewById(R.id.lesson_item_time);
                viewHolder.redPoint = view.findViewById(R.id.red_point);
                viewHolder.dateView = (TextView) view.findViewById(R.id.lesson_date);
                view.setTag(viewHolder);
            } else viewHolder = (ViewHolder) view.getTag();

            if (lesson != null) {
                viewHolder.weekView.setText(lesson.getWeekday());

                List<Act> acts = lesson.getActs(iApp.getEachDBManager());
                int actsCount = 0;
                for (int j = 0; j < acts.size(); j++){
                    Act act = acts.get(j);
                    // Counts only acts whose status is not "AS_DISABLED"; when the count is zero
                    // the label is hidden.
                    if (!act.getStatus().equals("AS_DISABLED")){
                        actsCount++;
                    }
                }
                if(actsCount > 0){
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText(actsCount + "条资料");
                }else{
                    viewHolder.timeView.setVisibility(View.GONE);
                }

                viewHolder.numView.setText("" + (lesson.getSeqNum()));
                // History rows never show the unread dot and show only the first 16 characters of
                // the date, so such dates must be at least that long.
                if (lesson.getTermId().equals("history")) {
                    viewHolder.redPoint.setVisibility(View.GONE);
                    viewHolder.dateView.setText(lesson.getDate().substring(0, 16));
                } else {
                    // The red dot marks a current-term lesson whose readed value is not 1.
                    viewHolder.redPoint.setVisibility(lesson.getReaded() == 1 ? View.GONE : View.VISIBLE);
                    viewHolder.dateView.setText(lesson.getDate());
                }
                int icon = R.drawable.lesson_icon_style;
                // The background is set in both branches, so a recycled row never keeps the
                // previous lesson's icon.
                if (lesson.getIsDel() == 1) {
                    icon = R.drawable.lesson_del_icon_style;
                    viewHolder.numView.setBackgroundResource(icon);
                }else{
                    viewHolder.numView.setBackgroundResource(icon);

                }
            }
            return view;
        }

        /**
         * Caches the row's views so getView avoids calling findViewById on every bind.
         */
        private class ViewHolder {
            TextView numView;
            TextView weekView;
            TextView dateView;
            TextView timeView;
            View redPoint;
        }

    }
}
