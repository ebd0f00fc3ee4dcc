/*
 * Screen where the user re-fetches four data sets from the school server and sees when each was
 * last synced. Each button disables itself, sends a GET through MyHttpUtils and, on success,
 * passes the body to the matching DataModule.instance update method. Callbacks only post a message
 * code to MyHandler. The handler shows the result, re-enables buttons and re-runs init to redraw
 * the times from the application's SyncTime list. onCreate must inject views and set the formatter
 * and handler before init or any click runs.
 */
package cn.cyronex.iat.interaction.past;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.utils.MyHttpUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SyncActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout syncClassroom;
    private LinearLayout syncPeriod;
    private LinearLayout syncCourse;
    private LinearLayout syncTerm;
    /**
     * Created in onCreate on the main thread, so its messages run there whatever thread
     * MyHttpUtils calls back on.
     */
    private Handler handler;
    /**
     * Must be set before init, which formats every time with it.
     */
    private SimpleDateFormat ymdhm;
    private IatApplication iApp;

    /**
     * These four labels are filled by ButterKnife.inject in onCreate.
     */
    @InjectView(R.id.ti_time)
    TextView tiTime;

    @InjectView(R.id.cl_time)
    TextView clTime;

    @InjectView(R.id.te_time)
    TextView teTime;

    @InjectView(R.id.co_time)
    TextView coTime;

    //获取最近同步时间
    private long getLastSyncTime(int dataId, String termId) {
        List<SyncTime> syncTimes = iApp.getSyncTimes();
        // Stays 0 when nothing matches both ids. The scan has no break, so with duplicate entries
        // the last match wins.
        long lastSyncTime = 0;

        for (int i = 0; i < syncTimes.size(); i++)
            if (syncTimes.get(i).getDataId() == dataId && syncTimes.get(i).getTermId().equals(termId))
                lastSyncTime = syncTimes.get(i).getLastSyncTime();

        return lastSyncTime;
    }

    //初始化
    private void init() {
        // A label is only written when a time exists, so labels never synced keep their layout
        // text. The pattern is yyyy-MM-dd HH:mm, and substring(5) drops the four-digit year and
        // its dash, leaving MM-dd HH:mm.
        long lastSyncTime;

        lastSyncTime = getLastSyncTime(3, "common");
        if (lastSyncTime > 0)
            tiTime.setText(ymdhm.format(new Date(lastSyncTime)).substring(5));

        lastSyncTime = getLastSyncTime(1, "common");
        if (lastSyncTime > 0)
            clTime.setText(ymdhm.format(new Date(lastSyncTime)).substring(5));

        lastSyncTime = getLastSyncTime(5, "common");
        if (lastSyncTime > 0)
            teTime.setText(ymdhm.format(new Date(lastSyncTime)).substring(5));

        // The three lookups above use the "common" term id, while this one uses the application's
        // current term.
        lastSyncTime = getLastSyncTime(2, iApp.getTermId());
        if (lastSyncTime > 0)
            coTime.setText(ymdhm.format(new Date(lastSyncTime)).substring(5));
    }

    @Override
    public void onClick(View v) {
        // Each sync button stays disabled until its reply has been handled, so the same data
        // cannot be requested twice at once.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.sync_classroom:
                Toast.makeText(SyncActivity.this, "开始同步教室表", Toast.LENGTH_SHORT).show();
                syncClassroom.setEnabled(false);
                // Classroom, period and term requests always send last_sync_time=0. Only the
                // course sync below passes a stored time.
                MyHttpUtils.getInstance().get(String.format("http://%s/student/syncClassroom?last_sync_time=0",
                        iApp.getSchoolIp()), iApp, SyncActivity.this,
                        new MyHttpUtils.OnListener() {
                            @Override
                            public void onFailed() {
                                // Failure code 0 re-enables all four buttons, not just this one.
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onSuccess(String result) {
                                // If the update throws, the failure message is sent, which
                                // re-enables all four buttons.
                                try {
                                    DataModule.instance.updateClassroom(result, SyncActivity.this);
                                    // Code 7 re-enables the classroom button and redraws the
                                    // times.
                                    handler.sendEmptyMessage(7);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
                break;
            case R.id.sync_period:
                Toast.makeText(SyncActivity.this, "开始同步时间表", Toast.LENGTH_SHORT).show();
                syncPeriod.setEnabled(false);
                MyHttpUtils.getInstance().get(String.format("http://%s/student/syncPeriod?last_sync_time=0",
                        iApp.getSchoolIp()), iApp, SyncActivity.this,
                        new MyHttpUtils.OnListener() {
                            @Override
                            public void onFailed() {
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    DataModule.instance.updatePeriod(result, SyncActivity.this);
                                    // Code 5 re-enables the period button and redraws the times.
                                    handler.sendEmptyMessage(5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
                break;
            case R.id.sync_term:
                Toast.makeText(SyncActivity.this, "开始同步学期表", Toast.LENGTH_SHORT).show();
                syncTerm.setEnabled(false);
                MyHttpUtils.getInstance().get(String.format("http://%s/student/syncTerm?last_sync_time=0",
                        iApp.getSchoolIp()), iApp, SyncActivity.this,
                        new MyHttpUtils.OnListener() {
                            @Override
                            public void onFailed() {
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    DataModule.instance.updateTerm(result, SyncActivity.this);
                                    // Code 3 re-enables the term button and redraws the times.
                                    handler.sendEmptyMessage(3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
                break;
            case R.id.sync_course:
                Toast.makeText(SyncActivity.this, "开始同步选课表", Toast.LENGTH_SHORT).show();
                syncCourse.setEnabled(false);
                // Course sync is per term: it sends the current term id and that term's stored
                // sync time, which is 0 when none is stored.
                MyHttpUtils.getInstance().get(String.format("http://%s/student/syncCourse?term_id=%s&last_sync_time=%s",
                        iApp.getSchoolIp(), iApp.getTermId(), getLastSyncTime(2, iApp.getTermId())),
                        iApp, SyncActivity.this,
                        new MyHttpUtils.OnListener() {
                            @Override
                            public void onFailed() {
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    DataModule.instance.updateCourse(result, SyncActivity.this);
                                    // Code 9 re-enables the course button and redraws the times.
                                    handler.sendEmptyMessage(9);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so rotating the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_sync);
        // Must follow setContentView so the four time labels can be found.
        ButterKnife.inject(this);
        iApp = (IatApplication) getApplication();

        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden; the layout's img_back view acts as the back control.
        actionBar.hide();

        findViewById(R.id.img_back).setOnClickListener(this);
        syncPeriod = (LinearLayout) findViewById(R.id.sync_period);
        syncClassroom = (LinearLayout) findViewById(R.id.sync_classroom);
        syncTerm = (LinearLayout) findViewById(R.id.sync_term);
        syncCourse = (LinearLayout) findViewById(R.id.sync_course);

        syncPeriod.setOnClickListener(this);
        syncClassroom.setOnClickListener(this);
        syncTerm.setOnClickListener(this);
        syncCourse.setOnClickListener(this);

        // Handler and formatter are set before init and before any click can post a result.
        handler = new MyHandler(this);
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending result messages so none are handled after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Turns result codes into toasts, button re-enables and an init redraw. A message is handled
     * only while the weak reference still holds the activity.
     */
    private class MyHandler extends Handler {
        private WeakReference<SyncActivity> activityWeakReference;

        public MyHandler(SyncActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    // 0 is the shared failure code for all four syncs. 3, 5, 7 and 9 are the
                    // success codes for term, period, classroom and course.
                    case 0:
                        Toast.makeText(SyncActivity.this, "更新失败，请稍后从新尝试！", Toast.LENGTH_SHORT).show();
                        syncTerm.setEnabled(true);
                        syncClassroom.setEnabled(true);
                        syncPeriod.setEnabled(true);
                        syncCourse.setEnabled(true);
                        break;
                    case 3:
                        Toast.makeText(SyncActivity.this, "更新成功！", Toast.LENGTH_SHORT).show();
                        syncTerm.setEnabled(true);
                        //设置最近同步时间
                        init();
                        break;
                    case 5:
                        Toast.makeText(SyncActivity.this, "更新成功！", Toast.LENGTH_SHORT).show();
                        syncPeriod.setEnabled(true);
                        //设置最近同步时间
                        init();

                        break;
                    case 7:
                        Toast.makeText(SyncActivity.this, "更新成功！", Toast.LENGTH_SHORT).show();
                        syncClassroom.setEnabled(true);
                        //设置最近同步时间
                        init();
                        break;
                    case 9:
                        Toast.makeText(SyncActivity.this, "更新成功！", Toast.LENGTH_SHORT).show();
                        syncCourse.setEnabled(true);
                        //设置最近同步时间
                        init();
                        break;
                }
            }
        }
    }
}
