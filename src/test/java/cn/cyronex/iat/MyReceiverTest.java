/*
 * Checks that a custom message broadcast with the JPush received action makes the app post a
 * notification with id 1, whose ticker, text, title and tap target depend on the "type" and other
 * fields of the JSON extra. Each test logs a student in through Start.login against the class's
 * server and keeps the main screen in the static field. Delivery goes through deliver, which
 * broadcasts and then runs the looper until notification 1 is a different object. Lesson.current
 * and Team.current are static state that both the tests and the deliveries change, so the order of
 * deliveries inside a test matters.
 */
package cn.cyronex.iat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.NoticeListActivity;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.past.PastLessonActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JPush custom messages, delivered as the JPush service broadcasts them, become one notification. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    /**
     * One server process serves all three tests of the class.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Set by each test from its login; deliver and shown read it, so a test must log in before
     * calling them.
     */
    private static Activity main;

    /**
     * The category and package limit the broadcast to this app's receivers; title and message text
     * are fixed, and only the JSON extra changes per call.
     */
    private static Intent message(String action, String extra) {
        return new Intent(action).addCategory("cn.cyronex.iat").setPackage("cn.cyronex.iat")
                .putExtra("cn.jpush.android.TITLE", "高等数学").putExtra("cn.jpush.android.MESSAGE", "请查看")
                .putExtra("cn.jpush.android.EXTRA", extra);
    }

    /** Broadcasts the message and returns the notification it posts (null when none). */
    private static Notification deliver(String extra) {
        return deliver(message("cn.jpush.android.intent.MESSAGE_RECEIVED", extra));
    }

    /**
     * Only id 1 is watched: a new Notification object there counts as a post, and the same object
     * as before counts as none. The looper runs up to 10 times one second; a broadcast that posts
     * nothing therefore costs the full 10 seconds and returns null.
     */
    private static Notification deliver(Intent intent) {
        ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification before = nm.getNotification(1);
        main.getApplication().sendBroadcast(intent);
        for (int i = 0; i < 10 && nm.getNotification(1) == before; i++)
            Start.run(1);
        return nm.getNotification(1) == before ? null : nm.getNotification(1);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent tap(Notification n) {
        // The shadow keeps the intent the PendingIntent was built from, so the target screen is
        // checked without starting it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Counts every posted notification; a count of 1 after several deliveries shows they all reuse
     * id 1.
     */
    private static int shown() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void aPushedExerciseNotifiesAndItsTapOpensTheLessonOnItsTab() {
        main = Start.login(server.address(), "2023001", "123456");
        Notification n = deliver("{\"type\":\"PUSH\",\"courseId\":\"C001\",\"lessonId\":\"L002\",\"actTypeId\":\"1\",\"num\":3}");
        assertNotNull(n);
        assertEquals("老师下发了习题", n.tickerText.toString());
        // The "num" of 3 from the JSON appears in the text.
        assertEquals("老师下发了3道课前习题！", text(n));
        assertEquals(PastLessonActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("1", tap(n).getStringExtra("actType"));
        // Delivery itself makes L002 the current lesson.
        assertEquals("L002", Lesson.current.getLessonId());
        assertEquals(1, shown());
    }

    @Test
    public void eachTypePicksItsTextAndScreenInTheOneNotification() {
        main = Start.login(server.address(), "2023002", "123456");
        Notification n = deliver("{\"type\":\"REMIND\",\"courseId\":\"C001\",\"lessonId\":\"L003\",\"actTypeId\":\"3\"}");
        assertEquals("老师提醒你还有课后习题未完成！", text(n));
        assertEquals(PastLessonActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("3", tap(n).getStringExtra("actType"));

        // Same id 1 again: deliver sees the new object that replaces the REMIND notification.
        n = deliver("{\"type\":\"MARK\",\"courseId\":\"C001\",\"lessonId\":\"L003\",\"actTypeId\":\"2\"}");
        assertEquals("老师批阅了你的课中习题！", text(n));
        assertEquals(PastLessonActivity.class.getName(), tap(n).getComponent().getClassName());

        // a course the student does not have, and no lesson opened before: the main screen
        Lesson.current = null;
        n = deliver("{\"type\":\"MARK\",\"courseId\":\"C999\",\"lessonId\":\"L999\",\"actTypeId\":\"1\"}");
        assertEquals("老师批阅了你的课前习题！", text(n));
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());

        // a notice of the student's team, once the group tab has its teams
        for (int i = 0; i < 20 && DataModule.instance.getTeam("G1") == null; i++)
            Start.run(1);
        // Team G1 is loaded by the loop above, so the NOTICE can find it.
        n = deliver("{\"type\":\"NOTICE\",\"teamId\":\"G1\"}");
        // For NOTICE the notification takes the message's own text and title, the fixed values set
        // in message.
        assertEquals("请查看", text(n));
        assertEquals("高等数学", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(NoticeListActivity.class.getName(), tap(n).getComponent().getClassName());

        // JPush's registration broadcast posts nothing
        assertTrue(deliver(message("cn.jpush.android.intent.REGISTRATION", null)) == null);
        // Five deliveries, one notification: each replaced the one before.
        assertEquals(1, shown());
    }

    @Test
    public void whatTheOpenScreensDoNotHoldOpensTheMainScreen() {
        main = Start.login(server.address(), "2023001", "123456");
        // A lesson is opened first, so Lesson.current is set when the unknown course arrives.
        assertEquals(PastLessonActivity.class.getName(), tap(deliver("{\"type\":\"PUSH\",\"courseId\":\"C001\",\"lessonId\":\"L002\",\"actTypeId\":\"1\",\"num\":1}")).getComponent().getClassName());
        // a course the student does not have, after a lesson was opened: not that lesson
        Notification n = deliver("{\"type\":\"REMIND\",\"courseId\":\"C999\",\"lessonId\":\"L999\",\"actTypeId\":\"1\"}");
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        // The unknown course also clears the lesson opened before.
        assertNull(Lesson.current);

        // a notice of the other team while G1's screens are open: G1 stays current
        Start.until(() -> DataModule.instance.getTeam("G2") != null);
        // G1 is made current as if its screens were open; the G2 notice must not replace it.
        Team.current = DataModule.instance.getTeam("G1");
        n = deliver("{\"type\":\"NOTICE\",\"teamId\":\"G2\"}");
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("G1", Team.current.getTeamId());

        // a type this app does not know still notifies
        n = deliver("{\"type\":\"SURVEY\"}");
        assertNotNull(n);
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }
}
