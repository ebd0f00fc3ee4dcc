/*
 * Tests the group choice screen that the live lesson opens when the teacher asks for groups. Back
 * is blocked by a dialog until a group is joined. A join is refused when the server already holds
 * the group full. After a refusal the list reloads the group's members and disables join, and
 * raising the maximum enables it again. Joining group 2 updates Lesson.current, the server's
 * members map and, after a resume, the lesson's group label.
 */
package cn.cyronex.iat.interaction.present;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectGroupActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void choosesAGroupWhenTheTeacherAsks() throws Exception {
        ActivityController<PersentLessonActivity> lesson = PersentLessonActivityTest.enter(server, "2023001");
        int cls = server.port() + 1;
        server.call(cls, "/_teacher/groups");
        // Polls until the lesson has started a screen, then builds that screen from the intent.
        for (int i = 0; i < 5 && shadowOf(lesson.get()).peekNextStartedActivity() == null; i++)
            Start.run(1);
        SelectGroupActivity screen = Robolectric.buildActivity(SelectGroupActivity.class,
                shadowOf(lesson.get()).getNextStartedActivity()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.group_list);
        // One row per group; the server offers three.
        assertEquals(3, list.getChildCount());

        // no leaving before choosing
        screen.findViewById(R.id.img_back).performClick();
        // The dialog keeps the screen open.
        assertEquals("你当前还未选组，不能退出，请先选择加入一个组！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.class_room)).getText().toString());
        assertFalse(screen.isFinishing());

        // group 1 fills up before the list refreshes: the classroom PC refuses
        server.call(cls, "/_teacher/setgroup?student=2023002&group=1");
        // Group 1 now has two members, which the server treats as full until the maximum is raised
        // to 3. The click below uses the row from before these changes.
        server.call(cls, "/_teacher/setgroup?student=2023003&group=1");
        list.getChildAt(0).findViewById(R.id.join).performClick();
        for (int i = 0; i < 5 && !"该组人已满不可加入！".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("该组人已满不可加入！", ShadowToast.getTextOfLatestToast());
        // After the refusal the list reloads: row 0 lists both members and its join is disabled.
        Start.expect("李四、王五", () -> ((TextView) list.getChildAt(0).findViewById(R.id.names)).getText().toString());
        assertFalse(list.getChildAt(0).findViewById(R.id.join).isEnabled());
        // the teacher raises the maximum: the refreshed list lets the student in again
        server.call(cls, "/_teacher/groups?max=3");
        Start.expect(true, () -> list.getChildAt(0).findViewById(R.id.join).isEnabled());

        // Row index 1 is group 2.
        list.getChildAt(1).findViewById(R.id.join).performClick();
        for (int i = 0; i < 5 && !"成功加入到2组".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("成功加入到2组", ShadowToast.getTextOfLatestToast());
        Start.expect("2", () -> Lesson.current.getGroupId());
        assertEquals("2", new JSONObject(server.call(cls, "/_teacher/state")).getJSONObject("members").getString("2023001"));
        // Back finishes the screen once a group has been joined.
        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());
        // Pause then resume makes the lesson read its group label again.
        lesson.pause().resume();
        assertEquals("第2组", ((TextView) lesson.get().findViewById(R.id.group_id)).getText().toString());
        // Destroyed here because this class has no teardown of its own.
        lesson.pause().stop().destroy();
    }
}
