/*
 * Turns push broadcasts into status-bar notifications for teacher notices, exercise pushes,
 * reminders and markings. onReceive caches the notification manager and the application, then
 * hands message-received broadcasts to receivingNotification, which queues a task on
 * MainActivity's shared executor. The task reads a title, a message and a JSON extra from the
 * bundle. It sets the static current team, course or lesson that the opened screen reads, and it
 * picks the activity that a tap opens. Every notification uses id 1 and request code 1 with
 * FLAG_CANCEL_CURRENT, so each one replaces the previous notification and voids its pending
 * intent.
 */
package cn.cyronex.iat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.community.NoticeListActivity;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.past.PastFragment;
import cn.cyronex.iat.interaction.past.PastLessonActivity;
import cn.cyronex.iat.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Filled on the first broadcast and reused by later calls on the same receiver instance. The
     * queued task posts its notification through it.
     */
    private NotificationManager nm;
    private IatApplication iApp;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (iApp == null) {
            iApp = (IatApplication) context.getApplicationContext();
        }
        Bundle bundle = intent.getExtras();
        // Only the message-received action produces a notification. Registration and all other
        // actions do nothing beyond the caching above.
        if (!"cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())
                && "cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            receivingNotification(context, bundle);
        }
    }

    private void receivingNotification(final Context context, final Bundle bundle) {
        // Runs on the executor thread, not the broadcast thread, so the static current fields
        // below are written from that thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String title = bundle.getString("cn.jpush.android.TITLE");
                String message = bundle.getString("cn.jpush.android.MESSAGE");
                String data = bundle.getString("cn.jpush.android.EXTRA");
                // Only the small icon is set before parsing. A malformed extra therefore still
                // yields a notification, with no title or text, that opens MainActivity.
                Notification.Builder bui = new Notification.Builder(context);
                Intent intent = null;
                bui.setSmallIcon(R.mipmap.ic_launcher);
                try {
                    // The extra is a JSON object whose "type" selects NOTICE, PUSH, REMIND or
                    // MARK. optString returns "" for a missing key, so a missing or unknown type
                    // matches no branch, and the tap opens the main screen.
                    JSONObject jsonObject = new JSONObject(data);
                    String type = jsonObject.optString("type");
                    if (type.equals("NOTICE")) {
                        bui.setTicker("老师下发了新通知");
                        bui.setContentTitle(title);
                        bui.setContentText(message);

                        String teamId = jsonObject.optString("teamId");
                        // The team is only looked up when none is current; a current team (its
                        // screens may be open) is kept.
                        if (Team.current == null && DataModule.instance != null) {
                            Team.current = DataModule.instance.getTeam(teamId);
                        }
                        // The notice list opens only when the current team is the notice's, the
                        // school address is set and a GroupFragment is live; otherwise the main
                        // screen opens.
                        if (Team.current != null && Team.current.getTeamId().equals(teamId)
                                && Utils.isNoEmpty(iApp.getSchoolIp()) && GroupFragment.current != null) {
                            intent = new Intent(context, NoticeListActivity.class);
                        } else {
                            intent = new Intent(context, MainActivity.class);
                        }
                    } else if (type.equals("PUSH")) {
                        bui.setTicker("老师下发了习题");
                        bui.setContentTitle(title);
                        String lessonId = jsonObject.optString("lessonId");
                        String courseId = jsonObject.optString("courseId");
                        String actTypeId = jsonObject.optString("actTypeId");

                        // A missing num reads as 0. For example, num 3 with actTypeId "1" gives
                        // 老师下发了3道课前习题！. Any actTypeId other than "1" reads as after-class.
                        int anInt = jsonObject.optInt("num");
                        bui.setContentText("老师下发了" + anInt + "道" + (actTypeId.equals("1") ? "课前" : "课后") + "习题！");
                        if (DataModule.instance != null) {
                            // Overwritten on every PUSH, even when a course is already current,
                            // unlike the team in the NOTICE branch.
                            Course.current = DataModule.instance.getCourse(courseId);
                        }

                        // Without a course, Lesson.current is cleared.
                        if (Course.current != null && iApp != null) {
                            Lesson.current = Course.current.getLesson(lessonId, iApp.getEachDBManager());
                        } else {
                            Lesson.current = null;
                        }
                        // PastLessonActivity opens only when a lesson has been resolved and a
                        // PastFragment is live. If either is missing, the tap falls back to the
                        // main screen.
                        if (Lesson.current == null || PastFragment.current == null) {
                            intent = new Intent(context, MainActivity.class);
                        } else {
                            // When a school address is set, the lesson is queued in the
                            // application's update list. The contains check keeps the same lesson
                            // from being added twice.
                            if (Utils.isNoEmpty(iApp.getSchoolIp()) && iApp.getUpdates() != null && !iApp.getUpdates().contains(Lesson.current)) {
                                iApp.getUpdates().add(Lesson.current);
                            }
                            intent = new Intent(context, PastLessonActivity.class);
                            intent.putExtra("actType", actTypeId);
                        }
                    } else if (type.equals("REMIND")) {
                        bui.setTicker("老师提醒");
                        bui.setContentTitle(title);
                        String lessonId = jsonObject.optString("lessonId");
                        String courseId = jsonObject.optString("courseId");
                        String actTypeId = jsonObject.optString("actTypeId");

                        bui.setContentText("老师提醒你还有" + (actTypeId.equals("1") ? "课前" : "课后") + "习题未完成！");
                        if (DataModule.instance != null) {
                            Course.current = DataModule.instance.getCourse(courseId);
                        }

                        if (Course.current != null && iApp != null) {
                            Lesson.current = Course.current.getLesson(lessonId, iApp.getEachDBManager());
                        } else {
                            Lesson.current = null;
                        }
                        if (Lesson.current == null || PastFragment.current == null) {
                            intent = new Intent(context, MainActivity.class);
                        } else {
                            if (Utils.isNoEmpty(iApp.getSchoolIp()) && iApp.getUpdates() != null && !iApp.getUpdates().contains(Lesson.current)) {
                                iApp.getUpdates().add(Lesson.current);
                            }
                            intent = new Intent(context, PastLessonActivity.class);
                            intent.putExtra("actType", actTypeId);
                        }
                    } else if (type.equals("MARK")) {
                        bui.setTicker("老师批阅了你的答案");
                        bui.setContentTitle(title);
                        String lessonId = jsonObject.optString("lessonId");
                        String courseId = jsonObject.optString("courseId");
                        String actTypeId = jsonObject.optString("actTypeId");

                        // actTypeId "1" reads as pre-class and "3" as after-class. Anything else,
                        // including a missing id, reads as in-class; for example "2" gives 课中.
                        bui.setContentText("老师批阅了你的" + (actTypeId.equals("1") ? "课前" : actTypeId.equals("3") ? "课后" : "课中") + "习题！");
                        if (DataModule.instance != null) {
                            Course.current = DataModule.instance.getCourse(courseId);
                        }

                        if (Course.current != null && iApp != null) {
                            Lesson.current = Course.current.getLesson(lessonId, iApp.getEachDBManager());
                        } else {
                            Lesson.current = null;
                        }

                        // 课时已缓存且学校地址已设置时才进入课时页面
                        if (Lesson.current == null || !Utils.isNoEmpty(iApp.getSchoolIp()) || PastFragment.current == null) {
                            intent = new Intent(context, MainActivity.class);
                        } else {
                            intent = new Intent(context, PastLessonActivity.class);
                            intent.putExtra("actType", actTypeId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when parsing failed or when the type matched no branch.
                if (intent == null) {
                    intent = new Intent(context, MainActivity.class);
                }
                // FLAG_CANCEL_CURRENT cancels the earlier pending intent with request code 1, so
                // the new intent and its extras are the ones delivered.
                PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                bui.setContentIntent(pi);
                bui.setAutoCancel(true);
                Notification notification = bui.build();
                // Because the id is fixed, a new notification replaces the one on screen and only
                // the latest push stays visible.
                nm.notify(1, notification);
            }
        };
        // When the executor is null, the task never runs and the push shows no notification.
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(task);
        }
    }
}
