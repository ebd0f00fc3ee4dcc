/*
 * Runs a background loop that pulls incremental updates from a school server over HTTP and passes
 * each JSON reply to DataModule. The updates cover periods, classrooms, terms, courses, lessons,
 * per-lesson activities and answers. Each pass of run first checks network and stored credentials.
 * It then compares, for each data kind, the time since its last sync (kept in iApp) with a
 * configured interval, and calls downData when it is due. downData returns the server's "code" or
 * -1; run treats -9 by calling invalidlogin and -1 as failure, and both restart the pass after a
 * pause. Lessons queued in iApp.getUpdates() are shared by run and downData, and both remove
 * entries from that queue.
 */
package cn.cyronex.iat.interaction.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.bean.LogBean;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

//同步数据线程
public class SyncThread extends Thread {

    /**
     * iApp supplies the server address, credentials, session cookie, sync times, refresh config
     * and the lesson update queue; context is used for the connectivity service, DataModule
     * updates and posting to the UI thread.
     */
    private IatApplication iApp;
    private Activity context;

    /**
     * Precondition: context must be non-null, since run calls checkNotWorkConnect on it outside
     * any try block.
     */
    public SyncThread(IatApplication iApp, Activity context) {
        this.iApp = iApp;
        this.context = context;
    }

    //判断是否有网络
    private boolean checkNotWorkConnect() {
        // Returns true only when there is an active network and it reports itself available; with
        // no active network it returns false.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;
        boolean isConnect = false;
        networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            isConnect = networkInfo.isAvailable();
        }
        return isConnect;
    }

    //增量同步更新数据
    private int downData(String url, int type, Lesson lesson) {
        // Returns -1 when the reply is not HTTP 200 or an IOException, JSONException or
        // ParseException occurs before the code is read; otherwise returns the JSON "code". The
        // type picks the DataModule update: 3 term, 5 period, 7 classroom, 9 course, 10 answer, 11
        // lesson, 12 activity (the only one that uses lesson).
        InputStream is = null;
        BufferedReader br = null;
        int code = -1;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            if (conn != null) {
                // Only the connect phase is limited, to 5000 ms.
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestProperty("Content-Type", "text/xml");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                // The session cookie from an earlier login is sent when present; run treats a
                // reply code of -9 as needing a new login.
                if (Utils.isNoEmpty(iApp.getmSession())) {
                    conn.setRequestProperty("Cookie", iApp.getmSession());
                }
                conn.setRequestProperty("Charset", "UTF-8");
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    is = conn.getInputStream();
                } else {
                    conn.disconnect();
                    return code;
                }
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String content = "";
                String tmp;
                // Non-empty lines are trimmed and joined with no separator, so a body "{\n
                // \"code\": 0\n}" becomes "{\"code\": 0}" before parsing.
                while ((tmp = br.readLine()) != null) {
                    if (tmp.length() > 0) {
                        content += tmp.trim();
                    }
                }
                JSONObject jsonObject = new JSONObject(content);
                // A reply without a "code" field throws JSONException, which is caught below, so
                // -1 is returned.
                int responseCode2 = jsonObject.getInt("code");
                if (responseCode2 == 0 && context != null) {   //成功
                    if (type == 3) {   //刷新学期
                        DataModule.instance.updateTerm(content, context);
                    } else if (type == 5) { //刷新节次
                        DataModule.instance.updatePeriod(content, context);
                    } else if (type == 7) { //刷新教室
                        DataModule.instance.updateClassroom(content, context);
                    } else if (type == 9) { //刷新课程
                        DataModule.instance.updateCourse(content, context);
                    } else if (type == 10) {  //刷新答案
                        DataModule.instance.updateAnswer(content, context, iApp.getUserDataPath());
                    } else if (type == 11) {   //刷新课堂
                        // The lesson update and its success log entry run while holding the
                        // DataModule instance lock, so other code synchronizing on that instance
                        // sees both together.
                        synchronized (DataModule.instance) {
                            DataModule.instance.updateLesson(content, context);
                            LogBean log = new LogBean(2, true, System.currentTimeMillis());
                            iApp.addLog(log);
                        }
                    } else if (type == 12) {    //刷新活动
                        DataModule.instance.updateAct(content, lesson, context, iApp.getUserDataPath());
                        // On success the lesson is taken off the shared queue here; run's activity
                        // loop relies on this to move to the next queued lesson.
                        iApp.getUpdates().remove(lesson);
                        if (iApp.getUpdates().size() <= 0) {  //如果活动更新完毕 刷新课堂数据
                            // Data id 6 is the same id run reads with getLastSyncTime(6, termId),
                            // so the lesson sync time is recorded only once every queued activity
                            // update has been stored.
                            Utils.updateTime(iApp, 6, iApp.getTermId(), iApp.getLessonLastSyncTime());
                            if (type == 12) {
                                LogBean log = new LogBean(3, true, System.currentTimeMillis());
                                iApp.addLog(log);
                            }
                        }
                    }
                } else {
                    // Failures are logged only for lessons (log kind 2) and activities (log kind
                    // 3); other kinds just return the code.
                    if (type == 11) {
                        LogBean log = new LogBean(2, false, System.currentTimeMillis());
                        iApp.addLog(log);
                    }
                    if (type == 12) {
                        LogBean log = new LogBean(3, false, System.currentTimeMillis());
                        iApp.addLog(log);
                    }
                }
                // The returned value is the server code whether or not it was 0, so run can react
                // to -9 and other codes.
                code = jsonObject.getInt("code");
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether reading and parsing succeeded or threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    //根据dataid   termid  获取最后一次同步时间
    private long getLastSyncTime(int dataId, String termId) {
        // Linear scan over all sync records; if several match, the last one wins. With no match it
        // returns 0, so curTime minus 0 exceeds any interval and a full sync is requested.
        List<SyncTime> synctimes = iApp.getSyncTimes();
        long lastSyncTime = 0;
        for (int i = 0; i < synctimes.size(); i++) {
            if (synctimes.get(i).getDataId() == dataId && synctimes.get(i).getTermId().equals(termId)) {
                lastSyncTime = synctimes.get(i).getLastSyncTime();
            }
        }
        return lastSyncTime;
    }

    //重新登录
    private void invalidlogin() {
        // The login outcome arrives through the callback: -1 adds a failed login log (kind 1), -2
        // posts DataChangeEvent(8), success logs and posts DataChangeEvent(9).
        MyHttpUtils.getInstance().onlyLogin(iApp, context, new MyHttpUtils.OnListener3() {
            @Override
            public void onFailed(int code) {
                if (code == -1) {
                    LogBean logBean = new LogBean(1, false, System.currentTimeMillis());
                    iApp.addLog(logBean);
                } else if (code == -2) {
                    // The post is made from the UI thread, so EventBus subscribers using the
                    // default posting mode run on the main thread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new DataChangeEvent(8));
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String sesssion) {
                LogBean logBean = new LogBean(1, true, System.currentTimeMillis());
                iApp.addLog(logBean);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new DataChangeEvent(9));
                    }
                });
            }
        });
    }

    @Override
    public void run() {
        // The label lets the inner activity loop abandon the whole pass and start again from the
        // period check.
        syncLoop:
        while (!isInterrupted()) {
            // Waits 10 s and retries while offline, while server address or credentials are
            // missing, or while isBgLesson is true.
            if (!checkNotWorkConnect() || !Utils.isNoEmpty(iApp.getSchoolIp()) || !Utils.isNoEmpty(iApp.getLastStuId()) ||
                    !Utils.isNoEmpty(iApp.getLastStuPwd()) || iApp.isBgLesson()) {
                try {
                    // Thread.sleep keeps the monitor held, so any code synchronizing on this
                    // thread object blocks during the pause.
                    synchronized (this) {
                        sleep(10 * 1000);
                    }
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            try {
                // Captured once per pass, so every due-check below uses the same instant.
                long curTime = System.currentTimeMillis();
                int result;
                // Sync starts timeOut ms before the interval fully elapses: with periodRefresh
                // 600000, timeOut 30000 and the last sync 580000 ms ago, 580000 + 30000 = 610000 >
                // 600000, so periods are refreshed.
                if (curTime - getLastSyncTime(3, "common") + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getPeriodRefresh()) {
                    // Sync ids and downData types differ per kind: period 3/5, classroom 1/7, term
                    // 5/3, course 2/9, lesson 6/11, answer 4/10.
                    result = downData(String.format("http://%s/student/syncPeriod?last_sync_time=%s", iApp.getSchoolIp(), getLastSyncTime(3, "common")), 5, null);
                    // After starting a new login it waits 2 s (3 s for the other kinds) and
                    // restarts the pass from the top.
                    if (result == -9) {  // 需要重新登录
                        invalidlogin();
                        synchronized (this) {
                            sleep(2 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }

                if (curTime - getLastSyncTime(1, "common") + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getClassRoomRefresh()) {
                    result = downData(String.format("http://%s/student/syncClassroom?last_sync_time=%s", iApp.getSchoolIp(), getLastSyncTime(1, "common")), 7, null);
                    if (result == -9) {
                        invalidlogin();
                        synchronized (this) {
                            sleep(3 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }

                if (curTime - getLastSyncTime(5, "common") + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getTermRefresh()) {
                    result = downData(String.format("http://%s/student/syncTerm?last_sync_time=%s", iApp.getSchoolIp(), getLastSyncTime(5, "common")), 3, null);
                    if (result == -9) {
                        invalidlogin();
                        synchronized (this) {
                            sleep(3 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }

                // Term-scoped kinds are skipped while the term id is null or empty.
                if (curTime - getLastSyncTime(2, iApp.getTermId()) + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getCourseRefresh() && iApp.getTermId() != null
                        && !TextUtils.isEmpty(iApp.getTermId())) {
                    result = downData(String.format("http://%s/student/syncCourse?term_id=%s&last_sync_time=%s", iApp.getSchoolIp(), iApp.getTermId(), getLastSyncTime(2, iApp.getTermId())), 9, null);
                    if (result == -9) {
                        invalidlogin();
                        synchronized (this) {
                            sleep(3 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }

                // Lessons are refreshed only when no activity updates are queued, so a new lesson
                // list is not fetched while activities from the last one are still pending.
                if (curTime - getLastSyncTime(6, iApp.getTermId()) + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getLessonRefresh() && iApp.getTermId() != null
                        && !TextUtils.isEmpty(iApp.getTermId()) && iApp.getUpdates().size() <= 0) {
                    result = downData(String.format("http://%s/student/syncLesson?term_id=%s&last_sync_time=%s", iApp.getSchoolIp(), iApp.getTermId(), getLastSyncTime(6, iApp.getTermId())), 11, null);
                    if (result == -9) {
                        invalidlogin();
                        synchronized (this) {
                            sleep(3 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }

                //活动更新
                if (iApp.getUpdates().size() > 0) {
                    // Drains the queue one lesson at a time; lessons with isDel not 0 are dropped
                    // without a request.
                    while (iApp.getUpdates().size() > 0) {
                        Lesson lesson = iApp.getUpdates().get(0);
                        if (lesson.getIsDel() == 0) {
                            // Each activity request carries both of the lesson's sync times, as
                            // last_sync_time2 and last_sync_time.
                            String format = String.format("http://%s/student/syncAct?lesson_id=%s&last_sync_time2=%s&last_sync_time=%s", iApp.getSchoolIp(), lesson.getLessonId(),
                                    lesson.getCurLastSyncTime(), lesson.getAbLastSyncTime());
                            result = downData(format, 12, lesson);
                            if (result == -9) {
                                invalidlogin();
                                synchronized (this) {
                                    sleep(3 * 1000);
                                }
                                // The lesson stays at the head of the queue, so it is retried on
                                // the next pass.
                                continue syncLoop;
                            } else if (result == -1) {
                                synchronized (this) {
                                    sleep(10 * 1000);
                                }
                                continue syncLoop;
                            } else {
                                // For code 0 downData already removed the lesson; any other code
                                // removes it here, so the loop never repeats the same lesson, then
                                // pauses 500 ms before the next request.
                                if (result != 0) {
                                    iApp.getUpdates().remove(lesson);
                                }
                                synchronized (this) {
                                    sleep(500);
                                }
                            }
                        } else {
                            iApp.getUpdates().remove(lesson);
                        }
                    }
                }

                // Answers are checked last, after the activity queue has been drained.
                if (curTime - getLastSyncTime(4, iApp.getTermId()) + iApp.getSysConfig().getTimeOut() > iApp.getSysConfig().getAnswerRefresh() && iApp.getTermId() != null
                        && !TextUtils.isEmpty(iApp.getTermId())) {
                    result = downData(String.format("http://%s/student/syncAnswer?term_id=%s&last_sync_time=%s", iApp.getSchoolIp(), iApp.getTermId(), getLastSyncTime(4, iApp.getTermId())), 10, null);
                    if (result == -9) {
                        invalidlogin();
                        synchronized (this) {
                            sleep(3 * 1000);
                        }
                        continue;
                    } else if (result == -1) {
                        synchronized (this) {
                            sleep(10 * 1000);
                        }
                        continue;
                    }
                }
                // Pause of 10 s between full passes.
                synchronized (this) {
                    sleep(10 * 1000);
                }
            } catch (InterruptedException e) {
                // Interrupting a sleep clears the interrupt flag, so the explicit break is what
                // ends the thread when it is interrupted.
                break;
            } catch (Exception e) {
                // Any other exception is printed, followed by a 10 s pause, and the loop keeps
                // running.
                e.printStackTrace();
                try {
                    synchronized (this) {
                        sleep(10 * 1000);
                    }
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }
}
