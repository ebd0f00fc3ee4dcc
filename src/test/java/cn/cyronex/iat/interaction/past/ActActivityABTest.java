package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.common.DrawImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActActivityABTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    private Activity lesson;

    /** From the start: past tab, the course, its lesson, a phase tab; then taps the act. */
    private Intent tapAct(String course, int lessonSeq, int tab, String actId) {
        if (lesson == null) {
            Activity main = Start.login(server.address(), "2023001", "123456");
            main.findViewById(R.id.nav_past).performClick();
            Start.run(1);
            ListView courses = (ListView) main.findViewById(R.id.past_list);
            for (int i = 0; i < courses.getCount(); i++)
                if (((cn.cyronex.iat.interaction.bean.Course) courses.getItemAtPosition(i)).getCourseName().equals(course))
                    courses.performItemClick(null, i, 0);
            Activity c = Robolectric.buildActivity(CourseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            Start.run(2);
            ListView lessons = (ListView) c.findViewById(R.id.lesson_list);
            for (int i = 1; i < lessons.getCount(); i++)
                if (((cn.cyronex.iat.interaction.bean.Lesson) lessons.getItemAtPosition(i)).getSeqNum() == lessonSeq)
                    lessons.performItemClick(null, i, 0);
            lesson = Robolectric.buildActivity(PastLessonActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
            Start.run(1);
        }
        lesson.findViewById(tab).performClick();
        Start.run(2);
        ListView acts = (ListView) lesson.findViewById(R.id.lesson_act_list);
        for (int i = acts.getHeaderViewsCount(); i < acts.getCount(); i++)
            if (((Act) acts.getItemAtPosition(i)).getActId().equals(actId)) {
                // scrolled to, as the student does: a row shows its act before it can be opened
                acts.setSelection(i);
                Start.run(1);
                acts.performItemClick(null, i, 0);
            }
        return shadowOf(lesson).getNextStartedActivity();
    }

    private static int answers() throws Exception {
        return new JSONObject(server.call("/_control/state")).getInt("answers");
    }

    private static void waitToast(String text) {
        for (int i = 0; i < 10 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersAChoiceAndPostsItToTheServer() throws Exception {
        int before = answers();
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A025")).setup().get();
        assertEquals("【多选题】  (3分)", ((TextView) act.findViewById(R.id.act_title)).getText().toString());
        act.findViewById(R.id.imga).performClick();
        act.findViewById(R.id.imgb).performClick();
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(before + 1, answers());
        assertEquals("110000", Act.current.getContent().getAnswer().getData());
    }

    @Test
    public void singleChoiceKeepsOneAndAnEmptyChoiceIsRefused() {
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A026")).setup().get();
        act.findViewById(R.id.submit_btn).performClick();
        Start.run(1);
        assertEquals("答案不能为空", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.imga).performClick();
        act.findViewById(R.id.imgb).performClick();
        assertFalse(act.findViewById(R.id.imga).isSelected());
        assertTrue(act.findViewById(R.id.imgb).isSelected());
    }

    @Test
    public void answersWithText() throws Exception {
        int before = answers();
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A027")).setup().get();
        ((EditText) act.findViewById(R.id.answer_text)).setText("未初始化的指针");
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(before + 1, answers());
    }

    @Test
    public void answersWithAnImageDrawnOnABlankCanvasThenRotated() throws Exception {
        int before = answers();
        int uploads = new JSONObject(server.call("/_control/state")).getInt("uploads");
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A028")).setup().get();
        act.findViewById(R.id.choose_pic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.former).getVisibility());
        dialog.findViewById(R.id.blank).performClick();
        Intent drawIntent = shadowOf(act).getNextStartedActivity();
        Activity draw = Robolectric.buildActivity(DrawImageActivity.class, drawIntent).setup().get();
        draw.findViewById(R.id.save_btn).performClick();
        shadowOf(act).receiveResult(drawIntent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        String reply = drawIntent.getStringExtra("replyFile");
        act.findViewById(R.id.roll).performClick();
        Start.run(1);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reply, o);
        assertEquals(1080, o.outWidth);
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(before + 1, answers());
        assertEquals(uploads + 1, new JSONObject(server.call("/_control/state")).getInt("uploads"));
    }

    @Test
    public void pastTheDeadlineAnsweringIsClosed() {
        Intent intent = tapAct("程序设计", 1, R.id.aft_relayout, "A026");
        // the server's clock (synced by the lesson screen) says three days later: past the next lesson's start
        intent.putExtra("time", System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        Activity act = Robolectric.buildActivity(ActActivityAB.class, intent).setup().get();
        assertEquals(View.GONE, act.findViewById(R.id.submit_btn).getVisibility());
        assertFalse(act.findViewById(R.id.imga).isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.favorite3).getVisibility());
    }

    @Test
    public void aClosedChoiceIsGradedAndAWrongOneFavourited() {
        // A003's correct answer is visible: closed; 2023001 never answered it
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("高等数学", 1, R.id.aft_relayout, "A003")).setup().get();
        assertEquals("正确答案: AC", ((TextView) act.findViewById(R.id.new_correct_tv)).getText().toString().trim());
        assertEquals("得分：0", ((TextView) act.findViewById(R.id.new_score)).getText().toString());
        assertEquals(1, Act.current.getIsFavorite());
        assertEquals(View.GONE, act.findViewById(R.id.submit_btn).getVisibility());
    }
}
