/*
 * Drives the group-marking screen from a live lesson. A mark request sent to the classroom PC port
 * makes the lesson start GroupMarkActivity, and the ask helper builds that screen from the started
 * intent. The test sets the groups and waits for the student's own group. It then checks the range
 * text, the hidden own-group field, rejected input, a blocked submit and the scores stored by the
 * server. Later asks reuse the same lesson for a 10 to 20 range and for marking students, where
 * back asks for confirmation.
 */
package cn.cyronex.iat.interaction.present;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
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
import cn.cyronex.iat.interaction.bean.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupMarkActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** The teacher asks for marks; the live lesson opens the marking screen. */
    private static GroupMarkActivity ask(PersentLessonActivity lesson, String query) throws Exception {
        server.call(server.port() + 1, "/_teacher/mark?" + query);
        // Polls for at most five rounds. peek leaves the intent queued, so the get that follows
        // can still take it.
        for (int i = 0; i < 5 && shadowOf(lesson).peekNextStartedActivity() == null; i++)
            Start.run(1);
        // getNextStartedActivity removes the intent, so each ask consumes exactly one started
        // screen. setup runs create through resume before any view is read.
        return Robolectric.buildActivity(GroupMarkActivity.class, shadowOf(lesson).getNextStartedActivity()).setup().get();
    }

    @Test
    public void marksTheOtherGroupsWithinTheRange() throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, "2023001").get();
        // The classroom PC listens one port above the server; every /_teacher request in this test
        // goes there.
        int cls = server.port() + 1;
        server.call(cls, "/_teacher/setgroup?student=2023002&group=2");
        server.call(cls, "/_teacher/setgroup?student=2023003&group=3");
        server.call(cls, "/_teacher/setgroup?student=2023001&group=1");
        // Waits until the lesson knows the student is in group 1, so that group's field (mark1) is
        // the one hidden on the marking screen.
        for (int i = 0; i < 5 && !"1".equals(Lesson.current.getGroupId()); i++)
            Start.run(1);
        GroupMarkActivity mark = ask(lesson, "type=group&min=1&max=5");
        assertEquals("请为其他组评分！ 1 ~ 5 分", ((TextView) mark.findViewById(R.id.max_min)).getText().toString());
        assertEquals("李四", ((TextView) mark.findViewById(R.id.names2)).getText().toString());
        assertEquals(View.GONE, mark.findViewById(R.id.mark1).getVisibility());
        EditText group2 = (EditText) mark.findViewById(R.id.mark2);
        EditText group3 = (EditText) mark.findViewById(R.id.mark3);
        // 9 is above the 1 to 5 range, so the field refuses it and stays empty, as the next
        // assertion shows.
        group2.setText("9");
        assertEquals("", group2.getText().toString());
        group2.setText("4");
        // Group 3 is still empty, so submitting puts an error on that field and the screen stays
        // open.
        mark.findViewById(R.id.submit_mark).performClick();
        assertEquals("请输入正确的分数", group3.getError().toString());
        assertFalse(mark.isFinishing());

        group3.setText("5");
        mark.findViewById(R.id.submit_mark).performClick();
        // Submission completes asynchronously, so this polls until the screen finishes.
        for (int i = 0; i < 5 && !mark.isFinishing(); i++)
            Start.run(1);
        assertTrue(mark.isFinishing());
        assertEquals("评分成功！", ShadowToast.getTextOfLatestToast());
        // The first entry under marks is this submission: one score per other group, in group
        // order, here 4 for group 2 and 5 for group 3.
        JSONArray scores = new JSONObject(server.call(cls, "/_teacher/state")).getJSONArray("marks")
                .getJSONObject(0).getJSONArray("scores");
        assertEquals("[{\"group\":\"2\",\"score\":4},{\"group\":\"3\",\"score\":5}]", scores.toString());

        // a range from 10: a mark is typed digit by digit
        mark = ask(lesson, "type=group&min=10&max=20");
        group2 = (EditText) mark.findViewById(R.id.mark2);
        // The first digit 1 is below the minimum of 10 but is kept, so the second digit can
        // complete 15, which lies inside 10 to 20.
        group2.append("1");
        group2.append("5");
        assertEquals("15", group2.getText().toString());

        // marking classmates: leaving asks first
        server.call(cls, "/_teacher/setgroup?student=2023002&group=1");
        // With the classmate moved into the student's own group 1, type=student lists that
        // classmate in the second row.
        mark = ask(lesson, "type=student&min=0&max=10");
        assertEquals("李四", ((TextView) mark.findViewById(R.id.names2)).getText().toString());
        // Back with nothing marked shows a confirmation dialog instead of finishing.
        mark.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(mark.isFinishing());
        assertEquals("你当前还未给其他组打分，确定退出？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.class_room)).getText().toString());
        // Clicking the dialog's close view confirms leaving, and the screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertTrue(mark.isFinishing());
    }
}
