/*
 * Shows one lesson's interaction acts in a list, reading the lesson, course and tapped act from
 * the static Course.current, Lesson.current and Act.current. The list header holds two pie charts,
 * one for right and wrong answers and one for scores. For non-history terms, a three-tab strip
 * (before, during and after class) appears twice: once as a list header and once pinned above the
 * list while it is scrolled. Choosing a tab checks whether any act's content or answer is already
 * due by the device clock. If one is, syncTime fetches the server time and MyHandler builds the
 * adapter with it; otherwise the adapter is built at once with time 0.
 */
package cn.cyronex.iat.interaction.past;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Period;
import cn.cyronex.iat.interaction.common.ActListAdapter;
import cn.cyronex.iat.interaction.common.FileDisplayActivity;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.common.ReaderActivity;
import cn.cyronex.iat.interaction.common.TestActivity;
import cn.cyronex.iat.interaction.present.ActActivityCur;
import cn.cyronex.iat.utils.ChangeEvent;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.utils.MyHttpUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy. Course.current and
 * Lesson.current must be set before the activity starts, because onCreate dereferences both
 * without checks.
 */
@SuppressLint("NewApi")
public class PastLessonActivity extends AppCompatActivity implements
        View.OnClickListener {

    @InjectView(R.id.img_back)
    ImageView imgBack;

    @InjectView(R.id.subject_name)
    TextView subjectName;

    @InjectView(R.id.lesson_act_list)
    ListView lessonActList;

    @InjectView(R.id.lesson_header2)
    LinearLayout lessonHeader2;
    /**
     * Stats header that is always added as the first list row; initPie fills its two pie images
     * and their labels.
     */
    private View headerView;
    /**
     * Tab strip header, 50dp high. It is added only for non-history terms, as a non-selectable
     * row.
     */
    private View headerView2;
    private ActListAdapter adapter;
    /**
     * In each of these arrays, index 0, 1 and 2 hold the before-class, in-class and after-class
     * tab. The arrays ending in 2 hold the same tabs in the pinned lessonHeader2 strip. All eight
     * arrays stay null for history terms.
     */
    private LinearLayout[] layouts;
    private TextView[] tabs;
    private View[] points;
    private View[] lines;
    private LinearLayout[] layouts2;
    private TextView[] tabs2;
    private View[] points2;
    private View[] lines2;
    private IatApplication iApp;
    /**
     * Intent extra that picks the starting tab: "1" opens tab 0, "3" opens tab 2, and anything
     * else, null included, opens tab 1.
     */
    private String actType;
    /**
     * Lesson after the current one in course order, or null when the current one is last. It is
     * recomputed on resume, on data events and after a sync.
     */
    private Lesson nextLesson = null;
    private SimpleDateFormat ymdhm;
    /**
     * Server time from syncTime. It is 0 until a sync succeeds and -1 after a sync fails. It is
     * passed to the adapter and to the test and answer screens.
     */
    private long time;
    /**
     * Period timetable. Lesson period numbers are 1-based, so period n is read at index n - 1; a
     * lesson ending in period 3 uses periods.get(2).
     */
    private List<Period> periods;
    private Handler handler;
    /**
     * Per-lesson folder, built in onCreate as <user data path>/<courseId>/<lessonId>.
     */
    private String lessonPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so rotation never recreates the activity and repeats the
        // sync.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.past_lesson_activity);
        // Must follow setContentView so the injected fields find their views, including
        // lessonHeader2, which the scroll listener uses.
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        EventBus.getDefault().register(this);
        // iApp has to be set before getNextLesson below, which reads its database manager.
        iApp = (IatApplication) getApplication();
        // Parses strings built below as a lesson date, a space and a period time in HH:mm, in the
        // device's default time zone.
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        handler = new MyHandler(this);
        actType = getIntent().getStringExtra("actType");
        // Computed before periods is loaded; getNextLesson does not use the timetable.
        nextLesson = getNextLesson();
        time = 0;
        periods = DataModule.instance.getPeriods();
        // 根据该时间决定答案刷新间隔
        long endTime = 0;
        // endTime is the end of the next lesson's last period. When there is no next lesson, it is
        // the end of this lesson's last period plus two days (2 * 24 * 60 * 60 * 1000 =
        // 172,800,000 ms). Any parse or index failure is swallowed and leaves endTime at 0.
        try {
            if (nextLesson == null) {
                endTime = ymdhm.parse(
                        Lesson.current.getDate()
                                + " "
                                + periods
                                .get(Lesson.current.getEndNum() - 1)
                                .getEndTime()).getTime()
                        + 2 * 24 * 60 * 60 * 1000;
            } else {
                endTime = ymdhm.parse(
                        nextLesson.getDate()
                                + " "
                                + periods
                                .get(nextLesson.getEndNum() - 1)
                                .getEndTime()).getTime();
            }
        } catch (Exception e) {
        }
        // Only non-history terms get a refresh interval and a sync reset. Once endTime has passed,
        // answers refresh every 3,000,000 ms (50 minutes); before that, every 10,000 ms (10
        // seconds). If endTime was left at 0, the current time always exceeds it, so the 50-minute
        // value applies.
        if (!Course.current.getTermId().equals("history")) {
            // 不是历史课程
            if (System.currentTimeMillis() > endTime) {
                iApp.getSysConfig().setAnswerRefresh(3000000L);
            } else {
                iApp.getSysConfig().setAnswerRefresh(10000L);
            }
            // When this lesson is not yet in the application's update list, both of its last-sync
            // times are reset to 0 and the lesson is added. Later openings then find it and skip
            // the reset.
            if (!iApp.getUpdates().contains(Lesson.current)) {
                Lesson.current.setCurLastSyncTime(iApp.getEachDBManager(), 0);
                Lesson.current.setAbLastSyncTime(iApp.getEachDBManager(), 0);
                iApp.getUpdates().add(Lesson.current);
            }
        }

        // Image files for the list are resolved against this folder; downloaded documents use the
        // act's own lessonId instead.
        lessonPath = iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Lesson.current.getLessonId();
        imgBack.setOnClickListener(this);
        subjectName.setText(Course.current.getCourseName());

        // Both headers are inflated without a parent, so the tab strip needs explicit layout
        // params before it becomes a list row.
        headerView = LayoutInflater.from(this).inflate(
                R.layout.lesson_header, null);
        headerView2 = LayoutInflater.from(this).inflate(R.layout.act_header,
                null);
        // The 50dp height goes through dp2px. ListView.LayoutParams is required because the view
        // is added to the ListView as a row.
        headerView2.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, dp2px(50)));
        // Looks up the same id that the injector already bound.
        lessonActList = (ListView) findViewById(R.id.lesson_act_list);
        // The stats header is added before any adapter is set. Header rows carry null data, so the
        // item click handler receives null for them and does nothing.
        lessonActList.addHeaderView(headerView);

        boolean isHistory = Course.current.getTermId().equals(
                "history");
        try {

            // History terms show only the in-class acts, with time 0 and no tabs. They skip the
            // sync check, the tab arrays and the dots.
            if (isHistory) {
                List<Act> actList = Lesson.current
                        .getCActs(iApp.getEachDBManager(), -1);
                adapter = new ActListAdapter(PastLessonActivity.this, actList,
                        lessonPath, iApp, 0, periods, Lesson.current,
                        nextLesson);
                lessonActList.setAdapter(adapter);
            } else {
                // Tab views are looked up twice: inside headerView2 and inside the activity
                // layout. The two strips are kept in step through matching indices.
                tabs = new TextView[]{(TextView) headerView2
                        .findViewById(R.id.before), (TextView) headerView2
                        .findViewById(R.id.curr),
                        (TextView) headerView2.findViewById(R.id.after)};

                tabs2 = new TextView[]{(TextView) findViewById(R.id.before2),
                        (TextView) findViewById(R.id.curr2),
                        (TextView) findViewById(R.id.after2)};
                points = new View[]{
                        headerView2.findViewById(R.id.before_point),
                        headerView2.findViewById(R.id.curr_point),
                        headerView2.findViewById(R.id.after_point)};
                points2 = new View[]{findViewById(R.id.before2_point),
                        findViewById(R.id.curr2_point),
                        findViewById(R.id.after2_point)};
                lines = new View[]{headerView2.findViewById(R.id.before_line),
                        headerView2.findViewById(R.id.curr_line),
                        headerView2.findViewById(R.id.after_line)};
                lines2 = new View[]{findViewById(R.id.before2_line),
                        findViewById(R.id.curr2_line),
                        findViewById(R.id.after2_line)};

                layouts2 = new LinearLayout[]{
                        (LinearLayout) findViewById(R.id.bef_relayout2),
                        (LinearLayout) findViewById(R.id.cur_relayout2),
                        (LinearLayout) findViewById(R.id.aft_relayout2)};
                // The clickable tab containers; onClick matches the tapped view against these by
                // identity.
                layouts = new LinearLayout[]{
                        (LinearLayout) headerView2
                                .findViewById(R.id.bef_relayout),
                        (LinearLayout) headerView2
                                .findViewById(R.id.cur_relayout),
                        (LinearLayout) headerView2
                                .findViewById(R.id.aft_relayout)};
                // Added with null data and marked not selectable, so taps on the strip reach only
                // the tab layouts' own click listeners.
                lessonActList.addHeaderView(headerView2, null, false);
                // Both copies of a tab get this activity as their listener, and onClick treats a
                // tap on either copy as the same tab.
                for (int i = 0; i < layouts.length; i++) {
                    layouts[i].setOnClickListener(this);
                    layouts2[i].setOnClickListener(this);
                }
                lessonActList.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                        // firstVisibleItem is 0 while the stats header is on screen. Once it
                        // scrolls away, the pinned copy of the strip is shown so the tabs stay
                        // reachable.
                        if (firstVisibleItem > 0) {
                            lessonHeader2.setVisibility(View.VISIBLE);
                        } else {
                            lessonHeader2.setVisibility(View.GONE);
                        }
                    }
                });

                // One clock reading is shared by every act check below, so all of them compare
                // against the same instant.
                long currentTimeMillis = System.currentTimeMillis();
                // Tab 0 path: highlights the first tab in both strips, then scans the before-class
                // acts.
                if (actType != null && actType.equals("1")) {
                    tabs[0].setTextColor(Color.parseColor("#4782e0"));
                    lines[0].setBackgroundColor(Color.parseColor("#4782e0"));
                    tabs2[0].setTextColor(Color.parseColor("#4782e0"));
                    lines2[0].setBackgroundColor(Color.parseColor("#4782e0"));
                    boolean cFlag = false;
                    List<Act> actList = Lesson.current
                            .getBActs(iApp.getEachDBManager());
                    for (int i = 0; i < actList.size(); i++) {
                        try {
                            Act act = actList.get(i);
                            long vtime = act.getSecretTime();
                            long visible = act.getStartTime();
                            // cTime is the act's closing time.
                            long cTime = 0;
                            // An act without its own end time closes at the start of the lesson's
                            // first period minus getSecretBefore minutes; for example, 10 minutes
                            // subtracts 600,000 ms.
                            if (act.getEndTime() > 0) {
                                cTime = act.getEndTime();
                            } else {
                                cTime = ymdhm
                                        .parse(Lesson.current.getDate()
                                                + " "
                                                + periods
                                                .get(Lesson.current
                                                        .getStaNum() - 1)
                                                .getStartTime()).getTime()
                                        - Course.current.getSecretBefore()
                                        * 60 * 1000;
                            }
                            // An act needs server time in three cases. Its content is not
                            // immediately visible and its start time has passed. Or its answer is
                            // not immediately visible and its secret time has passed, or cTime
                            // when the secret time is 0. Or its answer is not immediately visible
                            // and cTime has passed. The first act that matches stops the scan.
                            if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                    // 可查看答案
                                    || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                    currentTimeMillis > vtime
                                            : // 没有统计后可见，按照截止时间
                                            cTime > 0 && currentTimeMillis > cTime))
                                    || (act.getVisibleCorrect() == 0 && cTime > 0 && currentTimeMillis > cTime)
                                    ) {
                                cFlag = true;
                                break;
                            }
                        } catch (Exception e) {
                            // A failed parse or period lookup skips only that act, and the scan
                            // goes on.
                            e.printStackTrace();
                        }
                    }
                    // syncTime takes 1-based tab numbers (1 before, 2 in class, 3 after), and
                    // MyHandler maps them back to the lists. With no match, the adapter is built
                    // at once with time 0 and the lists are queried again.
                    if (cFlag) {
                        syncTime(1);
                    } else {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getBActs(iApp
                                        .getEachDBManager()), lessonPath, iApp,
                                0, periods, Lesson.current, nextLesson);
                        lessonActList.setAdapter(adapter);
                    }
                } else if (actType != null && actType.equals("3")) {
                    tabs[2].setTextColor(Color.parseColor("#4782e0"));
                    lines[2].setBackgroundColor(Color.parseColor("#4782e0"));
                    tabs2[2].setTextColor(Color.parseColor("#4782e0"));
                    lines2[2].setBackgroundColor(Color.parseColor("#4782e0"));
                    List<Act> actList = Lesson.current
                            .getAActs(iApp.getEachDBManager());
                    boolean cFlag = false;
                    for (int i = 0; i < actList.size(); i++) {
                        try {
                            Act act = actList.get(i);
                            long vtime = act.getSecretTime();
                            long cTime = 0;
                            // An after-class act without its own end time closes at the next
                            // lesson's first period start minus getSecretBefore minutes. For the
                            // last lesson it closes at this lesson's end plus getSecretLast
                            // minutes, or plus 24 hours (86,400,000 ms) when getSecretLast is not
                            // positive.
                            if (act.getEndTime() > 0) {
                                cTime = act.getEndTime();
                            } else {
                                if (nextLesson == null) {
                                    if (Course.current.getSecretLast() > 0) {
                                        cTime = ymdhm
                                                .parse(Lesson.current
                                                        .getDate()
                                                        + " "
                                                        + periods
                                                        .get(Lesson.current
                                                                .getEndNum() - 1)
                                                        .getEndTime()).getTime()
                                                + Course.current
                                                .getSecretLast() * 60 * 1000;
                                    } else {
                                        cTime = ymdhm
                                                .parse(Lesson.current
                                                        .getDate()
                                                        + " "
                                                        + periods
                                                        .get(Lesson.current
                                                                .getEndNum() - 1)
                                                        .getEndTime()).getTime()
                                                + 24 * 60 * 60 * 1000;
                                    }
                                } else {
                                    cTime = ymdhm.parse(
                                            nextLesson.getDate()
                                                    + " "
                                                    + periods
                                                    .get(nextLesson
                                                            .getStaNum() - 1)
                                                    .getStartTime()).getTime()
                                            - Course.current.getSecretBefore()
                                            * 60 * 1000;
                                }
                            }
                            // An act without a start time counts as visible from the end of this
                            // lesson's last period.
                            long visible = act.getStartTime();
                            if (act.getStartTime() > 0) {
                                visible = act.getStartTime();
                            } else {
                                visible = ymdhm
                                        .parse(Lesson.current.getDate()

                                                + " "
                                                + periods
                                                .get(Lesson.current
                                                        .getEndNum() - 1)
                                                .getEndTime()).getTime();
                            }
                            if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                    // 可查看答案
                                    || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                    currentTimeMillis > vtime
                                            : // 没有统计后可见，按照截止时间
                                            cTime > 0 && currentTimeMillis > cTime))
                                    || (act.getVisibleCorrect() == 0 && cTime > 0 && currentTimeMillis > cTime)
                                    ) {
                                cFlag = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (cFlag) {
                        syncTime(3);
                    } else {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getAActs(iApp
                                        .getEachDBManager()), lessonPath, iApp,
                                0, periods, Lesson.current, nextLesson);
                        lessonActList.setAdapter(adapter);
                    }
                } else {
                    // Default path, tab 1: in-class acts use their own start, end and secret
                    // times, with no timetable fallback, so a value of 0 turns off the test that
                    // uses it.
                    tabs[1].setTextColor(Color.parseColor("#4782e0"));
                    lines[1].setBackgroundColor(Color.parseColor("#4782e0"));
                    tabs2[1].setTextColor(Color.parseColor("#4782e0"));
                    lines2[1].setBackgroundColor(Color.parseColor("#4782e0"));
                    List<Act> actList = Lesson.current.getCActs(
                            iApp.getEachDBManager(), -1);
                    boolean cFlag = false;
                    for (int i = 0; i < actList.size(); i++) {
                        try {
                            Act act = actList.get(i);
                            long visible = act.getStartTime();
                            long cTime = act.getEndTime();
                            long vtime = act.getSecretTime();
                            if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                    // 可查看答案
                                    || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                    currentTimeMillis > vtime
                                            : // 没有统计后可见，按照截止时间
                                            cTime > 0 && currentTimeMillis > cTime))
                                    || (act.getVisibleCorrect() == 0 && cTime > 0 && currentTimeMillis > cTime)
                                    ) {
                                cFlag = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (cFlag) {
                        syncTime(2);
                    } else {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getCActs(iApp
                                        .getEachDBManager(), -1), lessonPath,
                                iApp, 0, periods, Lesson.current, nextLesson);
                        lessonActList.setAdapter(adapter);
                    }
                }

                // Runs only here, after the dot arrays exist, so a history term never reaches it
                // from onCreate.
                initPoint();
            }
        } catch (Exception e) {
            // An exception anywhere in the list setup is printed, and the item click listener
            // below is still set.
            e.printStackTrace();
        }

        lessonActList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A real row's Act becomes Act.current, which stays set after this screen opens
                // another.
                Act.current = (Act) ((ListView) parent).getItemAtPosition(position);
                if (Act.current != null) {
                    // Acts with status AS_DISABLED show a toast and open nothing.
                    if (Act.current.getStatus() != null && Act.current.getStatus().equals("AS_DISABLED")) {
                        Toast.makeText(PastLessonActivity.this, "该互动已删除,不可查看", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only acts that pass checkSate are marked read, and only while they are
                        // still unread, which updates the cached database record.
                        if (checkSate(Act.current)) {
                            if (Act.current.getReaded() == 0) {
                                // 修改缓存数据库里的状态
                                Act.current.setReaded(iApp.getEachDBManager());
                            }
                            // 判断是否下载
                            Intent intent;
                            // The content's data string picks the route. Office and PDF extensions
                            // go through the local download check. .xlsx and names ending in pptx
                            // go to FileDisplayActivity. Everything else is routed by content type
                            // and act type.
                            String file = Act.current.getContent().getData()
                                    .getData();
                            if (file.endsWith(".doc") || file.endsWith(".docx")
                                    || file.endsWith(".xls")
                                    || file.endsWith(".ppt")
                                    || file.endsWith(".pdf")) {
                                // The download path is the data string before its first dot; for
                                // example, "notes.v2.pdf" gives "notes".
                                String filePathOld = (Act.current.getContent()
                                        .getData().getData().split("\\."))[0];
                                // The local copy lives at <user data path>/<courseId>/<act's
                                // lessonId>/<data string>.
                                File file2 = new File(iApp.getUserDataPath()
                                        + "/"
                                        + Course.current
                                        .getCourseId()
                                        + "/"
                                        + Act.current.getLessonId()
                                        + "/" + file);
                                // A missing file starts a download and returns without opening
                                // anything; the user has to tap again later.
                                if (!file2.exists()) {
                                    // 没有下载
                                    Toast.makeText(PastLessonActivity.this,
                                            "资料未下载，请检查网络连接,或稍后重试！",
                                            Toast.LENGTH_SHORT).show();
                                    downFile(file2, filePathOld,
                                            Act.current.getContent());
                                    return;
                                } else {
                                    // A recorded length of 0 opens the reader without comparing
                                    // sizes. No extras are put on the reader intents.
                                    if (Act.current.getContent().getLen() == 0) {
                                        intent = new Intent(
                                                PastLessonActivity.this,
                                                ReaderActivity.class);
                                        startActivity(intent);
                                    } else {
                                        // The local size must equal the recorded length exactly.
                                        // If it differs and a download is running, only a toast is
                                        // shown; otherwise the partial file is deleted and fetched
                                        // again.
                                        long length2 = file2.length();
                                        if (length2 == Act.current.getContent()
                                                .getLen()) {
                                            // 已经下载
                                            intent = new Intent(
                                                    PastLessonActivity.this,
                                                    ReaderActivity.class);
                                            startActivity(intent);
                                        } else {
                                            // 判断是否正在下载
                                            if (Act.current.getContent()
                                                    .isDown()) {
                                                // 在下载中
                                                Toast.makeText(
                                                        PastLessonActivity.this,
                                                        "资料正在下载，请稍后重试！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                file2.delete();
                                                Toast.makeText(
                                                        PastLessonActivity.this,
                                                        "资料未下载，请检查网络连接,或稍后重试！",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                downFile(file2, filePathOld,
                                                        Act.current.getContent());
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else if (file.endsWith(".xlsx")||file.endsWith("pptx")) {
                                // Opens the built path directly, without checking that the file
                                // exists.
                                FileDisplayActivity.show(PastLessonActivity.this, iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Act.current.getLessonId() + "/" + file);

                            } else {

                                // 进入考试界面 或者 知识拓展 ，知识批改
                                if (Act.current.getContent().getType()
                                        .equals("4")) {
                                    // 测试
                                    intent = new Intent(
                                            PastLessonActivity.this,
                                            TestActivity.class);
                                    // Passes the synced time: 0 before any sync and -1 after a
                                    // failed one.
                                    intent.putExtra("time", time);
                                    startActivity(intent);
                                    return;
                                } else if (Act.current.getContent().getType()
                                        .equals("1")
                                        && (Act.current.getContent().getData()
										.getData().endsWith(".jpg") || Act.current
                                        .getContent().getData().getData()
										.endsWith(".jpeg") || Act.current
                                        .getContent().getData().getData()
										.endsWith(".png"))
                                        && Act.current.getContent().getData()
										.getType().equals("2")) {
                                    // Type "1" content with a .jpg, .jpeg or .png name and data
                                    // type "2" opens the image viewer on that file under
                                    // lessonPath.
                                    intent = new Intent(
                                            PastLessonActivity.this,
                                            ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file", lessonPath + "/"
                                            + Act.current.getContent().getData()
											.getData());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                                // Act type "2" goes to ActActivityCur. Types "1" and "3" go to
                                // ActActivityAB with the synced time. Any other type falls through
                                // and nothing opens.
                                if (Act.current.getActType().equals("2")) {
                                    // 即时反馈
                                    intent = new Intent(
                                            PastLessonActivity.this,
                                            ActActivityCur.class);
                                    startActivity(intent);
                                    return;
                                }
                                if (Act.current.getActType().equals("1")
                                        || Act.current.getActType().equals("3")) {
                                    intent = new Intent(
                                            PastLessonActivity.this,
                                            ActActivityAB.class);
                                    intent.putExtra("time", time);
                                    startActivity(intent);
                                    return;
                                }
                            }
                        } else {
                            // Reached when checkSate rejects the act.
                            Toast.makeText(PastLessonActivity.this, "不可作答！",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        });
    }

    /**
     * Hands the path, the target file and the content to MyHttpUtils.downFile. Both callbacks do
     * nothing, so a finished download shows up only when the row is tapped again and the size
     * check passes.
     */
    private void downFile(File file, String path, Content content) {
        MyHttpUtils.getInstance().downFile(path, file,
                content, iApp, null, new MyHttpUtils.OnListener() {

                    @Override
                    public void onSuccess(String msg) {
                        return;
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

    /**
     * Loads the course's lessons, passing 1 and the period start map, and returns the entry after
     * the one whose lessonId matches Lesson.current. It returns null when the current lesson is
     * last or not in the list; for example, with lessons A, B, C and current B, it returns C.
     */
    private Lesson getNextLesson() {

        List<Lesson> lessonList = null;
        Map<Integer, String> periodStaMap = DataModule.instance
                .getPeriodStaMap();
        lessonList = Course.current.getLessons(iApp.getEachDBManager(),
                1, periodStaMap);
        // The loop keeps going after a match on the last element, so only a match that has a
        // successor returns early.
        int size = lessonList.size();
        for (int i = 0; i < size; i++) {
            Lesson lesson = lessonList.get(i);
            if (lesson.getLessonId().equals(Lesson.current.getLessonId())) {
                if (i + 1 < size) {
                    return lessonList.get(i + 1);
                }
            }
        }
        return null;
    }

    private void syncTime(final int tabIndex) {

        if (checkNotworkConnect()) {

            String url = String.format("http://%s/student/syncTime",
                    iApp.getSchoolIp());
            MyHttpUtils.getInstance().get(url, iApp, PastLessonActivity.this, new MyHttpUtils.OnListener() {
                @Override
                public void onFailed() {
                    Message msg = new Message();
                    msg.what = -1;
                    msg.arg1 = tabIndex;
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(String obj) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = tabIndex;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
            });

        } else {
            // With no usable network, the failure message is posted at once, so the list is still
            // built, with time -1.
            Message msg = new Message();
            msg.what = -1;
            msg.arg1 = tabIndex;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only when there is an active network and it reports itself available; with no
     * active network it returns false.
     */
    private boolean checkNotworkConnect() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            result = cm.getActiveNetworkInfo().isAvailable();
        }
        return result;
    }

    /**
     * For each tab, shows the dot in both strips when any act in that tab's list still has readed
     * 0, and hides it otherwise. Needs points and points2, which exist only for non-history terms;
     * onResume checks for them.
     */
    private void initPoint() {

        // 课前有未读互动则显示提示点，否则隐藏
        boolean bExist = false;

        List<Act> actList = Lesson.current.getBActs(iApp.getEachDBManager());

        // Stops at the first unread act, so an empty list leaves the dot hidden.
        for (int i = 0; i < actList.size(); i++) {
            if (actList.get(i).getReaded() == 0) {
                bExist = true;
                break;
            }
        }
        if (bExist) {
            points[0].setVisibility(View.VISIBLE);
            points2[0].setVisibility(View.VISIBLE);
        } else {
            points[0].setVisibility(View.GONE);
            points2[0].setVisibility(View.GONE);
        }
        // 课堂
        bExist = false;
        actList = Lesson.current.getCActs(iApp.getEachDBManager(), -1);
        for (int i = 0; i < actList.size(); i++) {
            if (actList.get(i).getReaded() == 0) {
                bExist = true;
                break;
            }
        }
        if (bExist) {
            points[1].setVisibility(View.VISIBLE);
            points2[1].setVisibility(View.VISIBLE);
        } else {
            points[1].setVisibility(View.GONE);
            points2[1].setVisibility(View.GONE);
        }
        // 课后
        bExist = false;
        actList = Lesson.current.getAActs(iApp.getEachDBManager());
        for (int i = 0; i < actList.size(); i++) {
            if (actList.get(i).getReaded() == 0) {
                bExist = true;
                break;
            }
        }
        if (bExist) {
            points[2].setVisibility(View.VISIBLE);
            points2[2].setVisibility(View.VISIBLE);
        } else {
            points[2].setVisibility(View.GONE);
            points2[2].setVisibility(View.GONE);
        }
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel. 50dp at density 1.5 gives 75.5, so 75; at density 2.75 it gives 138.
     */
    private int dp2px(float dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }
    /**
     * Type "2" acts can always be opened. Types "1" and "3" can be opened only when visibleContent
     * is 1. Any other type cannot.
     */
    private boolean checkSate(Act act) {


        if (act.getActType().equals("2")) {
            //即时反馈
            return true;
        } else if (act.getActType().equals("1") || act.getActType().equals("3")) {
            if (act.getVisibleContent() == 1) {
                //立即可见
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The back arrow finishes the activity. Any of the six tab layouts highlights that tab in both
     * strips and rebuilds the list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;

            case R.id.bef_relayout:
            case R.id.cur_relayout:
            case R.id.aft_relayout:
            case R.id.bef_relayout2:
            case R.id.cur_relayout2:
            case R.id.aft_relayout2:
                // The tapped tab is colored blue #4782e0 in both strips; the others get grey text
                // #626262 and light lines #eeeeee.
                for (int i = 0; i < layouts.length; i++) {
                    tabs[i].setTextColor(Color
                            .parseColor(layouts[i] == v || layouts2[i] == v ? "#4782e0"
                                    : "#626262"));
                    lines[i].setBackgroundColor(Color
                            .parseColor(layouts[i] == v || layouts2[i] == v ? "#4782e0"
                                    : "#eeeeee"));
                    tabs2[i].setTextColor(Color
                            .parseColor(layouts[i] == v || layouts2[i] == v ? "#4782e0"
                                    : "#626262"));
                    lines2[i].setBackgroundColor(Color
                            .parseColor(layouts[i] == v || layouts2[i] == v ? "#4782e0"
                                    : "#eeeeee"));
                }
                // One clock reading serves the whole scan for the tapped tab.
                long currentTimeMillis = System.currentTimeMillis();
                // Finds the index of the tapped tab and repeats onCreate's visibility scan for it.
                // Every case returns, so the final break runs only when no layout matched.
                for (int i = 0; i < layouts.length; i++) {
                    if (layouts[i] == v || layouts2[i] == v) {
                        switch (i) {
                            case 0:
                                List<Act> cActs = Lesson.current
                                        .getBActs(iApp.getEachDBManager());
                                //同步数据
                                boolean cFlag2 = false;
                                for (int j = 0; j < cActs.size(); j++) {
                                    try {
                                        Act act = cActs.get(j);
                                        long vtime = act.getSecretTime();
                                        long visible = act.getStartTime();
                                        long cTime = 0;
                                        // Same before-class closing time as in onCreate: first
                                        // period start minus getSecretBefore minutes.
                                        if (act.getEndTime() > 0) {
                                            cTime = act.getEndTime();
                                        } else {
                                            cTime = ymdhm
                                                    .parse(Lesson.current
                                                            .getDate()
                                                            + " "
                                                            + periods
                                                            .get(Lesson.current
                                                                    .getStaNum() - 1)
                                                            .getStartTime())
                                                    .getTime()
                                                    - Course.current
                                                    .getSecretBefore()
                                                    * 60 * 1000;
                                        }
                                        // Same three-way test as in onCreate; one matching act is
                                        // enough to ask for server time.
                                        if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                                // 可查看答案
                                                || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                                currentTimeMillis > vtime
                                                        : // 没有统计后可见，按照截止时间
                                                        cTime > 0
                                                                && currentTimeMillis > cTime))
                                                || (act.getVisibleCorrect() == 0
                                                && cTime > 0 && currentTimeMillis > cTime)
                                                ) {
                                            cFlag2 = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The sync number is the tab index plus one.
                                if (cFlag2) {
                                    syncTime(1);
                                } else {
                                    adapter = new ActListAdapter(
                                            PastLessonActivity.this,
                                            Lesson.current
                                                    .getBActs(iApp.getEachDBManager()),
                                            lessonPath, iApp, 0, periods,
                                            Lesson.current, nextLesson);
                                    lessonActList.setAdapter(adapter);
                                }

                                return;
                            case 1:
                                List<Act> cActs1 = Lesson.current
                                        .getCActs(iApp.getEachDBManager(), -1);
                                //同步数据
                                boolean cFlag1 = false;
                                for (int j = 0; j < cActs1.size(); j++) {
                                    try {
                                        Act act = cActs1.get(j);
                                        long visible = act.getStartTime();
                                        // In-class acts use their stored times directly, as in
                                        // onCreate.
                                        long cTime = act.getEndTime();
                                        long vtime = act.getSecretTime();
                                        if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                                // 可查看答案
                                                || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                                currentTimeMillis > vtime
                                                        : // 没有统计后可见，按照截止时间
                                                        cTime > 0
                                                                && currentTimeMillis > cTime))
                                                || (act.getVisibleCorrect() == 0
                                                && cTime > 0 && currentTimeMillis > cTime)
                                                ) {
                                            cFlag1 = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (cFlag1) {
                                    syncTime(2);
                                } else {
                                    adapter = new ActListAdapter(
                                            PastLessonActivity.this,
                                            Lesson.current
                                                    .getCActs(iApp.getEachDBManager(), -1),
                                            lessonPath, iApp, 0, periods,
                                            Lesson.current, nextLesson);
                                    lessonActList.setAdapter(adapter);
                                }

                                return;
                            case 2:
                                List<Act> aActs = Lesson.current
                                        .getAActs(iApp.getEachDBManager());
                                //同步数据
                                boolean aFlag = false;
                                for (int j = 0; j < aActs.size(); j++) {
                                    try {
                                        Act act = aActs.get(j);
                                        long vtime = act.getSecretTime();
                                        long cTime = 0;
                                        // Same after-class fallbacks as in onCreate: next lesson
                                        // start minus getSecretBefore, or this lesson's end plus
                                        // getSecretLast minutes or plus 24 hours.
                                        if (act.getEndTime() > 0) {
                                            cTime = act.getEndTime();
                                        } else {
                                            if (nextLesson == null) {
                                                if (Course.current.getSecretLast() > 0) {
                                                    cTime = ymdhm
                                                            .parse(Lesson.current
                                                                    .getDate()
                                                                    + " "
                                                                    + periods
                                                                    .get(Lesson.current
                                                                            .getEndNum() - 1)
                                                                    .getEndTime())
                                                            .getTime()
                                                            + Course.current
                                                            .getSecretLast()
                                                            * 60 * 1000;
                                                } else {
                                                    cTime = ymdhm
                                                            .parse(Lesson.current
                                                                    .getDate()
                                                                    + " "
                                                                    + periods
                                                                    .get(Lesson.current
                                                                            .getEndNum() - 1)
                                                                    .getEndTime())
                                                            .getTime()
                                                            + 24 * 60 * 60 * 1000;
                                                }
                                            } else {
                                                cTime = ymdhm
                                                        .parse(nextLesson
                                                                .getDate()
                                                                + " "
                                                                + periods
                                                                .get(nextLesson
                                                                        .getStaNum() - 1)
                                                                .getStartTime())
                                                        .getTime()
                                                        - Course.current
                                                        .getSecretBefore()
                                                        * 60 * 1000;
                                            }
                                        }
                                        // A missing start time falls back to the end of this
                                        // lesson's last period.
                                        long visible = act.getStartTime();
                                        if (act.getStartTime() > 0) {
                                            visible = act.getStartTime();
                                        } else {
                                            visible = ymdhm
                                                    .parse(Lesson.current
                                                            .getDate()

                                                            + " "
                                                            + periods
                                                            .get(Lesson.current
                                                                    .getEndNum() - 1)
                                                            .getEndTime())
                                                    .getTime();
                                        }
                                        if ((act.getVisibleContent() == 0 && visible > 0 && currentTimeMillis > visible)
                                                // 可查看答案
                                                || (act.getVisibleCorrect() == 0 && (vtime > 0 ? // 如果有统计后可见，按照设定的时间
                                                currentTimeMillis > vtime
                                                        : // 没有统计后可见，按照截止时间
                                                        cTime > 0
                                                                && currentTimeMillis > cTime))
                                                || (act.getVisibleCorrect() == 0
                                                && cTime > 0 && currentTimeMillis > cTime)
                                                ) {
                                            aFlag = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A match requests server time for tab 3. Otherwise the
                                // after-class list is shown with time 0.
                                if (aFlag) {
                                    syncTime(3);
                                } else {
                                    adapter = new ActListAdapter(
                                            PastLessonActivity.this,
                                            Lesson.current
                                                    .getAActs(iApp.getEachDBManager()),
                                            lessonPath, iApp, 0, periods,
                                            Lesson.current, nextLesson);
                                    lessonActList.setAdapter(adapter);
                                }
                                return;

                        }
                    }
                }

                break;
        }
    }

    /**
     * Counts scored questions as right or wrong and sums their scores. It then draws two 300×300
     * pies on the calling thread and posts the bitmaps and labels to headerView on the UI thread.
     * refreshPie calls it on an executor thread.
     */
    public void initPie(final List<Act> actList, final int isOn) {
        int correct = 0;
        int gotScore = 0;
        int noGotScore = 0;
        int cuozu = 0;

        // Mode 0 counts only choice questions (type "2") with a positive score, whatever the
        // visibility flags. An answer equal to the correct data counts as right unless it is
        // "000000"; an empty answer counts as wrong.
        if (isOn == 0) {
            for (int i = 0; i < actList.size(); i++) {
                Content content = actList.get(i).getContent();
                if (content.getType().equals("2") && content.getScore() > 0) {
                    // 选择题,并且有分值
                    // 已经得分
                    if (content.getGotScore() > 0) {
                        // Only a positive got score is added, while the full score always adds to
                        // the total.
                        gotScore += content.getGotScore();
                    }
                    // 累计总分值
                    noGotScore += content.getScore();
                    // 每道题答对了是否
                    if ((content.getAnswer().getData() != null
                            && !TextUtils.isEmpty(content.getAnswer().getData()) && content
                            .getAnswer().getData()
                            .equals(content.getCorrect().getData()))
                            && !content.getAnswer().getData().equals("000000")) {
                        // 答对了
                        correct += 1;
                    } else {
                        // 答错了
                        cuozu += 1;
                    }
                }
            }
        } else {
            for (int i = 0; i < actList.size(); i++) {
                Act act = actList.get(i);
                Content content = act.getContent();
                // Mode 1 also counts subjective questions (type "3"). A question counts as right,
                // and its score as got, only when visibleContent and visibleCorrect are both 1.
                // Otherwise it counts as wrong, while its full score still adds to the total.
                if ((content.getType().equals("2") || content.getType().equals("3"))
                        && content.getScore() > 0) {
                    // 选择题或主观题,并且有分值

                    // 每道题答对了是否
                    if (content.getType().equals("2")) {
                        if ((content.getAnswer().getData() != null && !TextUtils.isEmpty(content.getAnswer().getData()) && content.getAnswer()
                                .getData().equals(content.getCorrect().getData()))
                                && !content.getAnswer().getData().equals("000000")
                                && act.getVisibleContent() == 1
                                && act.getVisibleCorrect() == 1) {
                            // 答对了
                            correct += 1;

                        } else {
                            // 答错了
                            cuozu += 1;
                        }
                    } else {
                        // A subjective question counts as right when any score was got.
                        if (content.getGotScore() > 0 && act.getVisibleContent() == 1
                                && act.getVisibleCorrect() == 1) {
                            // 答对了
                            correct += 1;
                        } else {
                            // 答错了
                            cuozu += 1;
                        }
                    }

                    // 已经得分
                    if (content.getGotScore() > 0 && act.getVisibleContent() == 1
                            && act.getVisibleCorrect() == 1) {
                        gotScore += content.getGotScore();
                    }
                    // 累计总分值
                    noGotScore += content.getScore();
                } else if (content.getType().equals("4")) {
                    // Type "4" tests add their child contents, each judged the same way under the
                    // parent act's visibility flags.
                    List<Content> contents = content.getContents(iApp
                            .getEachDBManager());
                    for (int j = 0; j < contents.size(); j++) {
                        Content childCon = contents.get(j);
                        if ((childCon.getType().equals("2") || childCon.getType()
                                .equals("3")) && childCon.getScore() > 0) {
                            // 选择题或主观题,并且有分值

                            if (childCon.getType().equals("2")) {
                                // For children, a null correct value also makes the answer count
                                // as wrong.
                                if ((childCon.getAnswer().getData() != null
                                        && !TextUtils.isEmpty(childCon.getAnswer().getData())
                                        && childCon.getCorrect().getData() != null
                                        && childCon.getCorrect().getData()
                                        .equals(childCon.getAnswer().getData())

                                        && !childCon.getAnswer().getData()

                                        .equals("000000")
                                        && act.getVisibleContent() == 1 && act.getVisibleCorrect() == 1)) {
                                    correct += 1;
                                } else {
                                    // 答错了
                                    cuozu += 1;
                                }

                            } else {
                                // 已经得分
                                if ((childCon.getGotScore() > 0

                                        && act.getVisibleContent() == 1 && act.getVisibleCorrect() == 1)) {
                                    correct += 1;
                                } else {
                                    cuozu += 1;
                                }
                            }
                            if (childCon.getGotScore() > 0

                                    && act.getVisibleContent() == 1

                                    && act.getVisibleCorrect() == 1) {
                                gotScore += childCon.getGotScore();

                            }

                            // 累计总分值
                            noGotScore += childCon.getScore();
                        }
                    }
                }
            }
        }


        // 设置数据
        final Bitmap bitmap2 = Bitmap.createBitmap(300, 300,
                Bitmap.Config.ARGB_8888);
        // Angles start at 0°, the 3 o'clock position, and run clockwise. With 3 right and 1 wrong,
        // the wrong slice starts at 270° and sweeps 90°, then the right slice is drawn from 0°
        // over 270°.
        Canvas cas2 = new Canvas(bitmap2);

        RectF mOval = new RectF(1f, 1f, 300f, 300f);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // With no wrong answers, or no questions at all, a full disc is drawn in the right-answer
        // color.
        if (cuozu > 0 && correct + cuozu > 0) {
            mPaint.setColor(ContextCompat
                    .getColor(this, R.color.legend_y));
            cas2.drawArc(mOval, 360f * correct / (correct + cuozu),
                    360f * cuozu / (correct + cuozu), true, mPaint);
            if (correct > 0) {
                mPaint.setColor(ContextCompat.getColor(this,
                        R.color.title_back_ground));
                cas2.drawArc(mOval, 0f,
                        360f * correct / (correct + cuozu), true,
                        mPaint);
            }
        } else {

            mPaint.setColor(ContextCompat.getColor(this,
                    R.color.title_back_ground));
            cas2.drawArc(mOval, 0f, 360f, true, mPaint);
        }
        final Bitmap bitmap = Bitmap.createBitmap(300, 300,
                Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bitmap);
        RectF mOval1 = new RectF(1, 1, 300f, 300f);
        Paint mPaint1 = new Paint();
        mPaint1.setAntiAlias(true);
        mPaint1.setStyle(Paint.Style.FILL);
        // With 6 of 10 points got, the lost slice starts at 216° and sweeps 144°, and the got
        // slice covers 0° to 216°. When nothing is lost, or the total is 0, a full disc is drawn
        // in the got color.
        if (noGotScore - gotScore > 0 && noGotScore > 0) {
            mPaint1.setColor(ContextCompat
                    .getColor(this, R.color.legend_y));
            cas.drawArc(mOval1, 360f * gotScore / (noGotScore),
                    360f * (noGotScore - gotScore) / (noGotScore),
                    true, mPaint1);
            if (gotScore > 0) {
                mPaint1.setColor(ContextCompat.getColor(
                        this, R.color.title_back_ground));
                cas.drawArc(mOval1, 0f, 360f * gotScore
                        / (noGotScore), true, mPaint1);
            }

        } else {
            mPaint1.setColor(ContextCompat.getColor(this,
                    R.color.title_back_ground));
            cas.drawArc(mOval1, 0f, 360f, true, mPaint1);
        }
        // Final copies let the UI Runnable read the counts.
        final int finalCorrect = correct;
        final int finalCuozu = cuozu;
        final int finalNoGotScore = noGotScore;
        final int finalGotScore = gotScore;
        // The header views may only be touched on the UI thread, so the finished bitmaps and
        // numbers are handed over here.
        runOnUiThread(new Runnable() {

            public void run() {

                ((ImageView) headerView
                        .findViewById(R.id.lesson_header_cnt_pie))
                        .setImageBitmap(bitmap2);
                // The percentage is truncated to an integer: 2 right out of 3 gives 66, and the
                // error label shows 34. With no questions, 0/0f is NaN and casts to 0, but the
                // zero branch below sets both labels to 0.0% anyway.
                int d = (int) (finalCorrect / ((float) finalCorrect + finalCuozu) * 100f);

                if (finalCorrect + finalCuozu == 0) {
                    ((TextView) headerView
                            .findViewById(R.id.lesson_header_cnt_error))
                            .setText("错误:0.0%");
                    ((TextView) headerView
                            .findViewById(R.id.lesson_header_cnt_correct))
                            .setText("正确:0.0%");
                } else {
                    ((TextView) headerView
                            .findViewById(R.id.lesson_header_cnt_correct))
                            .setText("正确:" + d + "%");
                    ((TextView) headerView
                            .findViewById(R.id.lesson_header_cnt_error))
                            .setText("错误:" + (100 - d) + "%");

                }
                ((TextView) headerView
                        .findViewById(R.id.lesson_header_cnt_sum))
                        .setText(String.format("分值题(%d)",
                                finalCorrect + finalCuozu));
                ((ImageView) headerView
                        .findViewById(R.id.lesson_header_score_pie))
                        .setImageBitmap(bitmap);
                ((TextView) headerView
                        .findViewById(R.id.lesson_header_score_got))
                        .setText(String.format("已得分: %d", finalGotScore));
                ((TextView) headerView
                        .findViewById(R.id.lesson_header_score_lost))
                        .setText(String.format("未得分: %d",
                                finalNoGotScore - finalGotScore));
                ((TextView) headerView
                        .findViewById(R.id.lesson_header_score_sum))
                        .setText(String.format("总分(%d)", finalNoGotScore));

            }
        });
    }

    /**
     * Unregisters from EventBus and sets the answer refresh interval to 86,400,000 ms (24 hours).
     * It also removes queued handler messages, so a sync result already waiting in the queue
     * cannot rebuild the list afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        iApp.getSysConfig().setAnswerRefresh(86400000L);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created in onCreate with no looper argument, so its messages are handled on the main thread.
     * arg1 names the tab: 1 before, 2 in class, 3 after.
     */
    private class MyHandler extends Handler {
        // WeakReference to the outer class's instance.
        private WeakReference<PastLessonActivity> activityWeakReference;

        public MyHandler(PastLessonActivity activity) {

            activityWeakReference = new WeakReference<PastLessonActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Does nothing once the activity has been garbage-collected.
            PastLessonActivity activity = activityWeakReference.get();
            if (activity != null) {
                if (msg.what == 0) {
                    // 同步时间成功
                    try {
                        // Recomputes the next lesson and reads the long "time" field from the JSON
                        // body; optLong gives 0 when the field is absent. It then builds the
                        // adapter for the tab with that time. Malformed JSON is printed and the
                        // list is left unchanged.
                        nextLesson = activity.getNextLesson();
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        activity.time = jsonObject.optLong("time");
                        if (msg.arg1 == 1) {
                            adapter = new ActListAdapter(
                                    PastLessonActivity.this,
                                    Lesson.current
                                            .getBActs(activity.iApp.getEachDBManager()),
                                    activity.lessonPath, activity.iApp,
                                    activity.time, activity.periods,
                                    Lesson.current, nextLesson);
                        } else if (msg.arg1 == 3) {
                            adapter = new ActListAdapter(
                                    PastLessonActivity.this,
                                    Lesson.current
                                            .getAActs(activity.iApp.getEachDBManager()),
                                    activity.lessonPath, activity.iApp,
                                    activity.time, activity.periods,
                                    Lesson.current, nextLesson);
                        } else if (msg.arg1 == 2) {
                            adapter = new ActListAdapter(
                                    PastLessonActivity.this,
                                    Lesson.current.getCActs(
                                            activity.iApp.getEachDBManager(),
                                            -1), activity.lessonPath,
                                    activity.iApp, activity.time,
                                    activity.periods, Lesson.current,
                                    nextLesson);
                        }
                        // An arg1 other than 1, 2 or 3 sets the previous adapter again.
                        lessonActList.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == -1) {
                    // 同步失败
                    time = -1;
                    // After a failure, time becomes -1 and the tab's adapter is built with -1.
                    // nextLesson is not recomputed on this path.
                    if (msg.arg1 == 1) {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getBActs(activity.iApp.getEachDBManager()),
                                activity.lessonPath, activity.iApp,
                                -1L, activity.periods, Lesson.current,
                                nextLesson);
                    } else if (msg.arg1 == 3) {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getAActs(activity.iApp.getEachDBManager()),
                                activity.lessonPath, activity.iApp,
                                -1L, activity.periods, Lesson.current,
                                nextLesson);
                    } else if (msg.arg1 == 2) {
                        adapter = new ActListAdapter(PastLessonActivity.this,
                                Lesson.current.getCActs(activity.iApp.getEachDBManager(),
                                        -1), activity.lessonPath,
                                activity.iApp, -1L, activity.periods,
                                Lesson.current, nextLesson);
                    }
                    lessonActList.setAdapter(adapter);
                }
            }
        }
    }


    /**
     * Runs on the main thread. Once an adapter exists, a ChangeEvent with state 10 recomputes the
     * next lesson and refreshes the rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChangeEvent msg) {
        if (msg.getState() == 10 && adapter != null) {
            nextLesson = getNextLesson();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Uses EventBus's default thread mode, so it runs on whichever thread posted the event. A
     * DataChangeEvent with state 7 redraws the pies and refreshes the rows.
     */
    @Subscribe
    public void onEventMainThread(DataChangeEvent changeEvent) {

        if (changeEvent.getDataState() == 7) {
            refreshPie();
            if (adapter != null) {
                nextLesson = getNextLesson();
                adapter.notifyDataSetChanged();
            }
        }

    }


    /**
     * Computes the pies on MainActivity.executorService. History terms count their in-class acts
     * in mode 0; other terms count all of the lesson's acts in mode 1. When the executor is null,
     * nothing is drawn.
     */
    private void refreshPie() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                try {
                    if (Course.current.getTermId().equals(
                            "history")) {
                        initPie(
                                Lesson.current.getCActs(iApp
                                        .getEachDBManager(), -1), 0);

                    } else {

                        initPie(
                                Lesson.current.getActs(iApp
                                        .getEachDBManager()), 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(runnable);
        }
    }

    /**
     * Redraws the pies and the tab dots, the dots only when their arrays exist, which means
     * non-history terms. Then it refreshes the rows with a recomputed next lesson, so changes made
     * in the screens this one opened show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshPie();
        if (!(Course.current.getTermId().equals(
                "history")) && points != null && points2 != null) {
            initPoint();
        }
        if (adapter != null) {
            nextLesson = getNextLesson();
            adapter.notifyDataSetChanged();
        }
    }
}
