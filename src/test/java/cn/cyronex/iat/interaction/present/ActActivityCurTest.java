/*
 * Exercises the live-lesson answer screen, ActActivityCur, against the class-rule server, whose
 * classroom side listens one port above its own. A test enters the lesson through
 * PersentLessonActivityTest.enter, opens an act as the teacher through a /_teacher call, and then
 * taps the act's row to start the answer screen. After an answer is given, submit returns the
 * toast that reports the outcome. The test then compares that toast, the answer recorded in the
 * teacher's state and Act.current. Drafts are checked by destroying the screen and opening the act
 * again. After each test, the teardown of PersentLessonActivityTest runs.
 */
package cn.cyronex.iat.interaction.present;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.common.DrawImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Name order: the data folder (cached per process) lies under the class's first test, and the
 * camera and crop get FileProvider Uris into it, so the photo test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActActivityCurTest {
    /**
     * One server for the whole class, so every test reaches the same classroom side.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    @After
    public void leave() {
        // Each test ends by calling leave on a new PersentLessonActivityTest, reusing that class's
        // teardown.
        new PersentLessonActivityTest().leave();
    }

    /** The teacher opens act seq; the student taps its row in the live list and gets the answer screen. */
    private static ActivityController<ActActivityCur> open(PersentLessonActivity lesson, int seq) throws Exception {
        // Teacher controls live on the classroom port, server.port() + 1, not on the server's own
        // port.
        server.call(server.port() + 1, "/_teacher/open?act=" + seq);
        ListView list = (ListView) lesson.findViewById(R.id.lesson_act_list);
        // The act comes in through the live connection; this waits up to ten rounds for it to
        // appear.
        for (int i = 0; i < 10 && !hasAct(list, seq); i++)
            Start.run(1);
        // On failure, the message reports whether the lesson's client exists and what the last
        // toast said.
        assertTrue("act " + seq + " is not in the live list; connected: " + (PersentLessonActivity.client != null)
                + ", last toast: " + ShadowToast.getTextOfLatestToast(), hasAct(list, seq));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Act) list.getAdapter().getItem(i)).getSeqNum() == seq)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Sets up the answer screen from the intent that the lesson screen started on the tap.
        return Robolectric.buildActivity(ActActivityCur.class, shadowOf(lesson).getNextStartedActivity()).setup();
    }

    private static boolean hasAct(ListView list, int seq) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Act) list.getAdapter().getItem(i)).getSeqNum() == seq)
                return true;
        return false;
    }

    /** Taps submit and waits for the acknowledgement's toast. */
    private static String submit(ActActivityCur act) {
        // Kept so the loop below can tell a new toast from the one shown before the tap.
        String before = ShadowToast.getTextOfLatestToast();
        act.findViewById(R.id.submit_btn).performClick();
        // Keeps waiting while the latest toast is still the earlier one or the uploading notice,
        // for up to ten rounds.
        for (int i = 0; i < 10 && (ShadowToast.getTextOfLatestToast() == before || "正在上传资料，请稍候...".equals(ShadowToast.getTextOfLatestToast())); i++)
            Start.run(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private static JSONObject answers(int seq) throws Exception {
        // The teacher's state holds acts keyed by number, and each act holds answers keyed by
        // student id.
        return new JSONObject(server.call(server.port() + 1, "/_teacher/state")).getJSONObject("acts")
                .getJSONObject(String.valueOf(seq)).getJSONObject("answers");
    }

    @Test
    public void choiceAnswerGetsItsScore() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023001").get();
        ActivityController<ActActivityCur> screen = open(lesson, 2);
        // The remaining-time view is shown for this act.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.surplus_time).getVisibility());
        screen.get().findViewById(R.id.imgb).performClick();
        assertEquals("提交成功，答案正确，恭喜获得2分！", submit(screen.get()));
        // A successful submit finishes the screen.
        assertTrue(screen.get().isFinishing());
        assertEquals("010000", answers(2).getJSONObject("2023001").getString("answer"));
        // Held on to so the checks below look at this act object after the screen has been opened
        // again.
        Act act = Act.current;
        // a second answer is refused by the classroom PC
        screen = open(lesson, 2);
        screen.get().findViewById(R.id.imgc).performClick();
        assertEquals("服务器上已经有您的答案，不能重复作答！", submit(screen.get()));
        // the teacher closes it: the score reaches the act
        server.call(server.port() + 1, "/_teacher/close?act=2");
        // Closing arrives asynchronously; this waits up to five rounds for the act to turn
        // inactive.
        for (int i = 0; i < 5 && act.getIsActive() == 1; i++)
            Start.run(1);
        assertEquals(2, act.getContent().getGotScore());
        assertEquals("010000", act.getContent().getCorrect().getData());
        assertEquals("010000", act.getContent().getAnswer().getData());
    }

    @Test
    public void textAnswerDraftSurvivesLeavingAndIsKept() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023003").get();
        ActivityController<ActActivityCur> screen = open(lesson, 5);
        ((EditText) screen.get().findViewById(R.id.answer_text)).setText("差商的极限");
        screen.get().findViewById(R.id.img_back).performClick();
        // Drives the screen all the way to destroyed, so the draft can only come back from what
        // the app saved.
        screen.pause().stop().destroy();
        screen = open(lesson, 5);
        assertEquals("差商的极限", ((EditText) screen.get().findViewById(R.id.answer_text)).getText().toString());
        assertEquals("提交成功，等待老师给出评分！", submit(screen.get()));
        // The teacher's side stores the typed text unchanged under the student's id.
        assertEquals("差商的极限", answers(5).getJSONObject("2023003").getString("answer"));
        assertEquals("差商的极限", Act.current.getContent().getAnswer().getData());
    }

    @Test
    public void imageAnswerDrawnOnABlankCanvas() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023001").get();
        ActivityController<ActActivityCur> screen = open(lesson, 6);
        screen.get().findViewById(R.id.answer_img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking a blank canvas in the dialog starts DrawImageActivity.
        dialog.findViewById(R.id.blank).performClick();
        Intent draw = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(DrawImageActivity.class.getName(), draw.getComponent().getClassName());
        // An OK result with no data is enough for the screen to show the drawing.
        shadowOf(screen.get()).receiveResult(draw, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.draw).getVisibility());
        // the draft survives leaving the screen
        screen.pause().stop().destroy();
        screen = open(lesson, 6);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.draw).getVisibility());
        assertEquals("服务已经接受了你的答案。", submit(screen.get()));
        // For an image answer, only the extension is recorded as the answer.
        assertEquals(".jpg", answers(6).getJSONObject("2023001").getString("answer"));
        // The uploaded image can be fetched from the classroom side under the act and student id.
        assertTrue(server.call(server.port() + 1, "/LA006_2023001.jpg").length() > 0);
        assertEquals(".jpg", Act.current.getContent().getAnswer().getData());
    }

    /** Writes a w x h JPEG where a camera, gallery or crop app would. */
    private static void jpeg(File file, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; only the width and height matter to the tests.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void answersAPhotoPickedTakenCroppedAndRotated() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023002").get();
        ActivityController<ActActivityCur> controller = open(lesson, 6);
        ActActivityCur screen = controller.get();
        // The draft the answer screen keeps for this act in the course and lesson folder; the
        // gallery, the camera and the rotation all change this file.
        File draft = new File(((IatApplication) screen.getApplication()).getUserDataPath() + "/C001/L001/LA006_reply2.jpg");

        File picked = new File(draft.getParent(), "picked.jpg");
        jpeg(picked, 300, 200);
        screen.findViewById(R.id.choose_pic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked file's Uri comes back as the gallery result; the screen writes it into the
        // draft and shows the crop button.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(draft.length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.corp).getVisibility());

        screen.findViewById(R.id.choose_pic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Written before the result is delivered, so the draft holds a 400 by 300 image, as if the
        // camera had saved a photo.
        jpeg(draft, 400, 300);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.corp).performClick();
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app writes to the Uri given in EXTRA_OUTPUT; here that is a 200 by 100 image.
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 100);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);

        screen.findViewById(R.id.roll).performClick();
        Start.run(1);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the dimensions are decoded, so no bitmap is allocated.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(draft.getPath(), size);
        assertEquals(100, size.outWidth);
        // Rotating a 200 by 100 crop turns it on its side, so the draft is now 100 wide and 200
        // high.
        assertEquals(200, size.outHeight);

        assertEquals("服务已经接受了你的答案。", submit(screen));
        assertTrue(server.call(server.port() + 1, "/LA006_2023002.jpg").length() > 0);
    }

    @Test
    public void showsAcknowledgementCodes() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023002").get();
        ActivityController<ActActivityCur> screen = open(lesson, 4);
        screen.get().findViewById(R.id.imgb).performClick();
        // A choice act whose score is set later by the teacher is acknowledged as waiting for a
        // mark.
        assertEquals("提交成功，等待老师给出评分！", submit(screen.get()));
        assertEquals("010000", Act.current.getContent().getAnswer().getData());

        screen = open(lesson, 2);
        screen.get().findViewById(R.id.imga).performClick();
        assertEquals("提交成功，但答案错误！", submit(screen.get()));

        screen = open(lesson, 7);
        ((EditText) screen.get().findViewById(R.id.answer_text)).setText("速度");
        // The text answer to act 7 is refused with the course-login toast, and the test expects
        // exactly that message.
        assertEquals("您还没有登录课程！", submit(screen.get()));

        screen = open(lesson, 3);
        screen.get().findViewById(R.id.imga).performClick();
        // the teacher stops it before the student's tap reaches the classroom PC
        server.call(server.port() + 1, "/_teacher/update?act=3&active=0");
        // Gives the teacher's update time to reach the classroom side before the submit is sent.
        Thread.sleep(500);
        submit(screen.get());
        // Waits up to five rounds for the ended toast from the refused submit.
        for (int i = 0; i < 5 && !ShadowToast.showedToast("本题已经结束！"); i++)
            Start.run(1);
        assertTrue(ShadowToast.showedToast("本题已经结束！"));
        // The screen also shows the toast announcing that act 3 ended, and then closes.
        assertTrue(ShadowToast.showedToast("第3题已结束"));
        assertTrue(screen.get().isFinishing());
    }
}
