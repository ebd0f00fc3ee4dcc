/*
 * Robolectric tests of a past course's act screens, run against a server shared by the whole
 * class. Each test opens a course through PastScreens and opens a lesson, then waits for the
 * application's update list to empty. It then taps an act and builds whichever activity that act's
 * intent names. The favourite screen is reached through the course's favourite button and its
 * popup, and its list is read back as act ids. Effects on the server are checked by polling
 * "/_control/state" while Start.run advances the app, for a bounded number of rounds.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.common.TestActivity;
import cn.cyronex.iat.interaction.present.ActActivityCur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * The course screen opened last. openLesson and favorites both read it, so openCourse must run
     * first in each test.
     */
    private Activity course;

    private Activity openCourse(String courseName) {
        course = PastScreens.openCourse(server.address(), courseName);
        return course;
    }

    /** Opens the lesson of that number and waits until its acts are synced again (as opening does). */
    private Activity openLesson(int lessonSeq) {
        Activity lesson = PastScreens.openLesson(course, lessonSeq);
        // Runs at most 25 rounds of Start.run(1) while the update list is non-empty. If the list
        // never empties, the loop just stops and the test goes on.
        for (int i = 0; i < 25 && !((IatApplication) course.getApplication()).getUpdates().isEmpty(); i++)
            Start.run(1);
        return lesson;
    }

    /** Shows the phase tab and taps the act (scrolled to first); returns the screen it opened. */
    private static Activity tapAct(Activity lesson, int tab, String actId) throws Exception {
        Intent intent = PastScreens.tapAct(lesson, tab, actId);
        // The intent only names the target screen's class, so the activity is built by reflection
        // from that class name with the same intent. The extra Start.run lets its posted work
        // settle.
        Activity act = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        Start.run(1);
        return act;
    }

    private Activity favorites() {
        // Tapping the course's favourite button shows a popup window. Its favourite entry starts
        // FavoriteActivity, which is built from the course's next started intent.
        course.findViewById(R.id.favorite).performClick();
        shadowOf(course.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.favorite).performClick();
        return Robolectric.buildActivity(FavoriteActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
    }

    private static List<String> favoriteActs(Activity favorites) {
        ListView list = (ListView) favorites.findViewById(R.id.favorite_act_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            ids.add(list.getItemAtPosition(i) instanceof Act ? ((Act) list.getItemAtPosition(i)).getActId() : "|");
        return ids;
    }

    @Test
    public void anImageOpensFullScreenCanBeFavouritedAndIsReportedRead() throws Exception {
        openCourse("高等数学");
        Activity image = tapAct(openLesson(2), R.id.bef_relayout, "A005");
        assertTrue(image instanceof ImageViewActivity);
        // The image screen receives a file path as an extra, and that file must already exist on
        // disk.
        assertTrue(new File(image.getIntent().getStringExtra("file")).exists());
        View favorite = image.findViewById(R.id.favorite3);
        assertEquals(View.VISIBLE, favorite.getVisibility());
        favorite.performClick();
        assertEquals(1, Act.current.getIsFavorite());
        // Polls up to 20 rounds until "A005" appears anywhere in the state. It then checks that
        // the id sits in the read list under the key "2023001".
        for (int i = 0; i < 20 && !server.call("/_control/state").contains("A005"); i++)
            Start.run(1);
        assertTrue(new JSONObject(server.call("/_control/state")).getJSONObject("readed").getJSONArray("2023001").toString().contains("\"A005\""));
    }

    @Test
    public void favouritesAreListedByLessonOpenInTheirScreensAndGoWhenRemoved() throws Exception {
        openCourse("高等数学");
        tapAct(openLesson(2), R.id.bef_relayout, "A005").findViewById(R.id.favorite3).performClick();
        Activity ab = tapAct(openLesson(1), R.id.aft_relayout, "A004");
        assertTrue(ab instanceof ActActivityAB);
        ab.findViewById(R.id.favorite3).performClick();

        // a scored choice without points is a favourite from the sync on: A003
        Activity favorites = favorites();
        // The order is one "|" row per lesson, then lesson 2's A005, then lesson 1's A004 and
        // A003.
        assertEquals("[|, A005, |, A004, A003]", favoriteActs(favorites).toString());
        ListView list = (ListView) favorites.findViewById(R.id.favorite_act_list);
        // the list numbers a lesson's favourites down from their count; the acts keep their own
        assertTrue(find(list.getAdapter().getView(3, null, list), "2. 【主观题】  (5分)") != null);
        // Act.current still reports the act's own sequence number, 4.
        assertEquals(4, Act.current.getSeqNum());
        // Gives the expected screen for each list position. null marks the "|" rows, which are
        // skipped rather than clicked.
        String[] screens = {null, ImageViewActivity.class.getName(), null, ActActivityCur.class.getName(),
                ActActivityCur.class.getName()};
        for (int i = 1; i < screens.length; i++)
            if (screens[i] != null) {
                list.performItemClick(null, i, 0);
                assertEquals(screens[i], shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
            }

        // unfavourited in the screens opened from here: gone from the list
        list.performItemClick(null, 1, 0);
        Robolectric.buildActivity(ImageViewActivity.class, shadowOf(favorites).getNextStartedActivity()).setup().get()
                .findViewById(R.id.favorite3).performClick();
        list.performItemClick(null, 4, 0);
        Robolectric.buildActivity(ActActivityCur.class, shadowOf(favorites).getNextStartedActivity()).setup().get()
                .findViewById(R.id.favorite3).performClick();
        assertEquals("[|, A004]", favoriteActs(favorites()).toString());
    }

    @Test
    public void aTestActHasAPagePerQuestionTheTimeLeftAndIsSubmitted() throws Exception {
        // Read before submitting, so the last assertion can expect exactly the two new answers.
        int before = new JSONObject(server.call("/_control/state")).getInt("answers");
        openCourse("程序设计");
        Activity test = tapAct(openLesson(1), R.id.aft_relayout, "A029");
        assertTrue(test instanceof TestActivity);
        // One tab for each of the two questions.
        assertEquals(2, ((TabLayout) test.findViewById(R.id.testtl)).getTabCount());
        // open until the next lesson (L022) begins
        assertTrue(((TextView) test.findViewById(R.id.time)).getText().toString().startsWith("截止："));
        test.findViewById(R.id.submit).performClick();
        // Submitting with nothing answered is refused with a toast that names the first empty
        // question.
        assertEquals("第1题答案不能为空", ShadowToast.getTextOfLatestToast());

        // A question's page is the parent of the TextView showing its text. Clicking that page's
        // child at index 3 answers the first question.
        ViewGroup page1 = (ViewGroup) ((ViewGroup) find(test.findViewById(R.id.testvp), "int *p; p 的类型是？").getParent());
        page1.getChildAt(3).performClick();
        findEdit((ViewGroup) find(test.findViewById(R.id.testvp), "写出取地址运算符。").getParent()).setText("&");
        test.findViewById(R.id.submit).performClick();
        // Waits up to 10 rounds for the success toast before asserting it.
        for (int i = 0; i < 10 && !"提交成功".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, new JSONObject(server.call("/_control/state")).getInt("answers"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly. Returns null
     * when no view matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Checks only direct children and returns the first EditText, or null if there is none.
     */
    private static EditText findEdit(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof EditText)
                return (EditText) group.getChildAt(i);
        return null;
    }
}
