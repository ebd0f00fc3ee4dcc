/*
 * Tests the live lesson screen, PersentLessonActivity, against a server whose classroom PC answers
 * one port above its own. The enter and open helpers go from login through the present tab to a
 * built lesson. They poll until the static PersentLessonActivity.client is set or the screen
 * finishes, and callers tell a refusal from a success by isFinishing and the latest toast. Every
 * opened controller is recorded so that leave() can destroy it after each test, because client and
 * the server's online list persist across tests. The tests send /_teacher requests and check the
 * lesson's list, its views, the local database and the server's /_teacher/state JSON.
 */
package cn.cyronex.iat.interaction.present;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.common.ImageViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersentLessonActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Static because enter and open are static and are also called from other test classes.
     * leave() empties the list after each test here.
     */
    private static final List<ActivityController<PersentLessonActivity>> opened = new ArrayList<>();

    /** Leaves the lessons a test entered, as the system ends them, so the next test starts outside. */
    @After
    public void leave() {
        // Skips lessons that a test has already destroyed itself.
        for (ActivityController<PersentLessonActivity> lesson : opened)
            if (!lesson.get().isDestroyed())
                lesson.pause().stop().destroy();
        opened.clear();
    }

    /**
     * From the start as a student: logs in, picks today's lesson on the present tab, types the
     * classroom PC's address and enters. Returns the live lesson's controller once logged in there.
     */
    public static ActivityController<PersentLessonActivity> enter(StandInServer server, String student) {
        // Every student logs in with the same password on this server.
        Activity main = Start.login(server.address(), student, "123456");
        ListView list = (ListView) main.findViewById(R.id.present_list);
        // The lesson list fills asynchronously, so this waits until it has an entry before
        // clicking the first one.
        Start.until(() -> list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The address is the classroom PC port, the server's port plus one.
        return open(main, "127.0.0.1:" + (server.port() + 1));
    }

    private static ActivityController<PersentLessonActivity> open(Activity main, String address) {
        ((EditText) main.findViewById(R.id.present_ip)).setText(address);
        main.findViewById(R.id.present_enter).performClick();
        // The enter button only queues an intent; the lesson is built from it here, and setup runs
        // create through resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PersentLessonActivity> lesson = Robolectric.buildActivity(PersentLessonActivity.class, intent).setup();
        // Recorded before the wait, so a lesson that is refused and finishes is still torn down.
        opened.add(lesson);
        // Up to 20 rounds: a set client means the lesson connected, and finishing means it was
        // refused.
        for (int i = 0; i < 20 && PersentLessonActivity.client == null && !lesson.get().isFinishing(); i++)
            Start.run(1);
        return lesson;
    }

    @Test
    public void entersTheLiveLessonAndLeaves() throws Exception {
        ActivityController<PersentLessonActivity> lesson = enter(server, "2023001");
        IatApplication iApp = (IatApplication) lesson.get().getApplication();
        assertNotNull(PersentLessonActivity.client);
        assertTrue(iApp.isBgLesson());
        assertEquals("高等数学", ((TextView) lesson.get().findViewById(R.id.subject_name)).getText().toString());
        assertEquals("未分组", ((TextView) lesson.get().findViewById(R.id.group_id)).getText().toString());
        // online() is the JSON text of the server's online array, so contains checks for the
        // student number as a substring.
        assertTrue(online().contains("2023001"));
        // the re-login prompt waits while in the lesson
        int prompts = prompts(iApp);
        // The count of showing dialogs is compared before and after the event.
        EventBus.getDefault().post(new DataChangeEvent(8));
        assertEquals(prompts, prompts(iApp));

        // Back only finishes the lesson. The controller is then driven to destroy, after which the
        // background flag and client are cleared.
        lesson.get().findViewById(R.id.text_back).performClick();
        assertTrue(lesson.get().isFinishing());
        lesson.pause().stop().destroy();
        assertFalse(iApp.isBgLesson());
        assertNull(PersentLessonActivity.client);
        // The server drops the student from online asynchronously, so this polls for up to five
        // rounds.
        for (int i = 0; i < 5 && online().contains("2023001"); i++)
            Start.run(1);
        assertFalse(online().contains("2023001"));
        EventBus.getDefault().post(new DataChangeEvent(8));
        // Once out of the lesson, the same event shows at least one more dialog.
        assertTrue(prompts(iApp) > prompts);
    }

    @Test
    public void teacherOpensUpdatesAndClosesActs() throws Exception {
        ActivityController<PersentLessonActivity> lesson = enter(server, "2023002");
        IatApplication iApp = (IatApplication) lesson.get().getApplication();
        int cls = server.port() + 1;
        server.call(cls, "/_teacher/open?act=1");
        // The list shows the newest act first: act 2 at index 0 and act 1 at index 1.
        server.call(cls, "/_teacher/open?act=2");
        ListView list = (ListView) lesson.get().findViewById(R.id.lesson_act_list);
        // The slide file lives under the user data path, by course and lesson. Polling on its
        // length waits until the download has written bytes.
        File slide = new File(iApp.getUserDataPath() + "/C001/L001/live-slide1.png");
        for (int i = 0; i < 10 && slide.length() == 0; i++)
            Start.run(1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2. 【单选题】  (2分)", ((TextView) list.getChildAt(0).findViewById(R.id.numtitle3)).getText().toString());
        assertEquals("1. 【下发资料】", ((TextView) list.getChildAt(1).findViewById(R.id.numtitle2)).getText().toString());
        assertTrue(slide.length() > 0);
        // write3 shows while the choice act is active.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.write3).getVisibility());

        // The same Act object is read after each request, so the updates arrive on this instance
        // and the loops can poll it.
        Act choice = Lesson.current.getAct(iApp.getEachDBManager(), "LA002");
        server.call(cls, "/_teacher/update?act=2&active=0");
        for (int i = 0; i < 5 && choice.getIsActive() == 1; i++)
            Start.run(1);
        assertEquals(0, choice.getIsActive());
        server.call(cls, "/_teacher/update?act=2&active=1");
        for (int i = 0; i < 5 && choice.getIsActive() == 0; i++)
            Start.run(1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.write3).getVisibility());
        // After max, the act turns inactive, write3 hides, and the correct answer data is filled
        // in.
        server.call(cls, "/_teacher/max?act=2");
        for (int i = 0; i < 5 && choice.getIsActive() == 1; i++)
            Start.run(1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.write3).getVisibility());
        assertEquals("010000", choice.getContent().getCorrect().getData());

        server.call(cls, "/_teacher/open?act=2");
        Start.expect(1, () -> choice.getIsActive());
        server.call(cls, "/_teacher/close?act=2");
        for (int i = 0; i < 5 && choice.getIsActive() == 1; i++)
            Start.run(1);
        // Reads the act table directly to show that closing stored isActive 0, not only the value
        // in memory.
        Cursor row = iApp.getEachDBManager().rawQuery("act", new String[]{"isActive"}, "act_id = ?", new String[]{"LA002"}, null, null);
        assertTrue(row.moveToNext());
        assertEquals(0, row.getInt(0));
        row.close();
        // Closing keeps the correct answer data that max filled in.
        assertEquals("010000", choice.getContent().getCorrect().getData());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.write3).getVisibility());
    }

    @Test
    public void refusedEntriesAndLessonEnd() throws Exception {
        Activity main = Start.login(server.address(), "2023003", "123456");
        // Enter with no lesson picked is refused with a toast.
        main.findViewById(R.id.present_enter).performClick();
        assertEquals("请先选择要进入的课程", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) main.findViewById(R.id.present_list);
        Start.until(() -> list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((EditText) main.findViewById(R.id.present_ip)).setText("127.0.0.1");
        main.findViewById(R.id.present_enter).performClick();
        assertEquals("请输入教室电脑地址，如 192.168.1.10:8081", ShadowToast.getTextOfLatestToast());

        // Nothing listens on port 1, so the lesson finishes with the cannot-connect toast.
        assertTrue(open(main, "127.0.0.1:1").get().isFinishing());
        assertEquals("无法连接教室电脑，请检查地址", ShadowToast.getTextOfLatestToast());
        int cls = server.port() + 1;
        String address = "127.0.0.1:" + cls;
        // A lesson the student is not in makes the lesson finish with the not-in-this-lesson
        // toast.
        server.call(cls, "/_teacher/start?lessonId=L999");
        assertTrue(open(main, address).get().isFinishing());
        assertEquals("您不在本节课的课堂中！", ShadowToast.getTextOfLatestToast());
        // An ended lesson is refused with its own toast.
        server.call(cls, "/_teacher/end");
        assertTrue(open(main, address).get().isFinishing());
        assertEquals("本节课已经结束！", ShadowToast.getTextOfLatestToast());

        server.call(cls, "/_teacher/start");
        ActivityController<PersentLessonActivity> lesson = open(main, address);
        assertNotNull(PersentLessonActivity.client);
        // Ending the lesson while the student is inside finishes the screen with the class-over
        // toast.
        server.call(cls, "/_teacher/end");
        for (int i = 0; i < 5 && !lesson.get().isFinishing(); i++)
            Start.run(1);
        assertTrue(lesson.get().isFinishing());
        assertEquals("下课了", ShadowToast.getTextOfLatestToast());
        // The class rule shares one server across tests, so the lesson is started again for the
        // tests that follow.
        server.call(cls, "/_teacher/start");
    }

    private static String online() throws Exception {
        // Returns the array as text, so callers can search it with contains.
        return new JSONObject(server.call(server.port() + 1, "/_teacher/state")).getJSONArray("online").toString();
    }

    @Test
    public void raisesAHandAsksSendsHeartsAndSeesTheCastScreen() throws Exception {
        PersentLessonActivity lesson = enter(server, "2023003").get();
        int cls = server.port() + 1;
        lesson.findViewById(R.id.lesson_handup).performClick();
        for (int i = 0; i < 5 && !"已举手".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("已举手", ShadowToast.getTextOfLatestToast());

        // The switch shows the question field in place of the other input.
        lesson.findViewById(R.id.lesson_switch).performClick();
        EditText question = (EditText) lesson.findViewById(R.id.lesson_question);
        assertEquals(View.VISIBLE, question.getVisibility());
        // An empty question is refused by a toast after one round.
        question.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Start.run(1);
        assertEquals("问题不能为空", ShadowToast.getTextOfLatestToast());
        question.setText("导数和微分有什么区别？");
        question.onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (int i = 0; i < 5 && !"问题已发送".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        // A sent question clears the field.
        assertEquals("", question.getText().toString());

        ViewGroup hearts = (ViewGroup) lesson.findViewById(R.id.heart_layout);
        lesson.findViewById(R.id.heart_btn).performClick();
        // The heart view is added at once, before the server has seen it.
        assertEquals(1, hearts.getChildCount());
        // a heart waits for no answer: the classroom PC's state shows when it has come
        for (int i = 0; i < 20 && !server.call(cls, "/_teacher/state").contains("\"hearts\":{\"2023003\":1}"); i++)
            Start.run(1);
        JSONObject state = new JSONObject(server.call(cls, "/_teacher/state"));
        // The state now holds the raised hand, the question and one heart, each under this
        // student's number.
        assertEquals("2023003", state.getJSONArray("hands").getJSONObject(0).getString("studentNo"));
        assertEquals("导数和微分有什么区别？", state.getJSONArray("questions").getJSONObject(0).getString("content"));
        assertEquals(1, state.getJSONObject("hearts").getInt("2023003"));

        // the teacher casts a screen, then stops
        server.call(cls, "/_teacher/screen?name=screen.png");
        // A cast screen shows touping_red.
        for (int i = 0; i < 5 && lesson.findViewById(R.id.touping_red).getVisibility() != View.VISIBLE; i++)
            Start.run(1);
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.touping_red).getVisibility());
        // While a screen is cast, the video button opens ImageViewActivity on the classroom PC
        // address joined with the cast file's name.
        lesson.findViewById(R.id.video).performClick();
        Intent screen = shadowOf(lesson).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + cls + "/screen.png", screen.getStringExtra("url"));
        // A screen request without a name stops the cast, and touping_red hides again.
        server.call(cls, "/_teacher/screen");
        for (int i = 0; i < 5 && lesson.findViewById(R.id.touping_red).getVisibility() == View.VISIBLE; i++)
            Start.run(1);
        assertEquals(View.GONE, lesson.findViewById(R.id.touping_red).getVisibility());
        // With no cast, the same button only shows a toast.
        lesson.findViewById(R.id.video).performClick();
        Start.expect("老师没有投屏", () -> ShadowToast.getTextOfLatestToast());
    }

    /** Dialogs showing in this test's application (main screens of earlier tests stay subscribed). */
    private static int prompts(IatApplication iApp) {
        // Counts only dialogs that are still showing, because getShownDialogs also keeps ones
        // shown earlier.
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps ContextWrapper layers until an Activity appears or no wrapper is left.
            while (!(context instanceof Activity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();

            // Matching the application drops dialogs raised by main screens of earlier tests.
            if (dialog.isShowing() && context instanceof Activity && ((Activity) context).getApplication() == iApp)
                n++;
        }
        return n;
    }
}
