/*
 * Robolectric tests of the past-terms tab and the course screens reached from it. Each test logs a
 * different student in to the shared server and opens the past tab. rows renders every list row
 * through the adapter and appends " *" when the red dot shows, so list contents can be compared as
 * strings. The course screen is kept in courseController so the After hook can tear it down. Sync
 * results are awaited by polling Start.run until the update list empties or a database count is
 * reached. Name-ascending order makes the test that writes files under the data path run first.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The older version's data must be found by the first start of the JVM (the data path is kept
// in a static): that test sorts first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PastFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    private Activity main;
    private ActivityController<CourseActivity> courseController;

    /** A course screen left open would refresh against the next test's course, as no screen does. */
    @After
    public void closeCourse() {
        if (courseController != null)
            courseController.pause().stop().destroy();
    }

    private ListView pastTab(String student) {
        // Every student logs in with the same password. The method returns once the list has a row
        // beyond its headers.
        main = Start.login(server.address(), student, "123456");
        main.findViewById(R.id.nav_past).performClick();
        ListView list = (ListView) main.findViewById(R.id.past_list);
        Start.until(() -> list.getCount() > list.getHeaderViewsCount());
        return list;
    }

    /** Each row's text of the given view, with " *" when its red dot shows. */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Starts after the header views, so index 0 of the result is the first non-header row.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText()
                    + (row.findViewById(R.id.red_point).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return texts;
    }

    private Activity openCourse(ListView list, String name) {
        // Clicks each row whose subject text starts with the name. The course screen is then built
        // from the main activity's last started intent, and the method waits for its pie before
        // returning.
        for (int i = 0; i < list.getCount(); i++)
            if (rows(list, R.id.item_clazz_subject).get(i).startsWith(name))
                list.performItemClick(null, i, 0);
        courseController = Robolectric.buildActivity(CourseActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PastScreens.waitForPie(courseController.get());
        return courseController.get();
    }

    /** Taps every act of each phase, as a student reading the whole lesson. */
    private static void readAllActs(Activity lesson) {
        // the opened lesson's acts come with the sync thread's next round, which marks each act
        // unread: read them after it
        IatApplication iApp = (IatApplication) lesson.getApplication();
        // Waits at most 30 rounds.
        for (int i = 0; i < 30 && !iApp.getUpdates().isEmpty(); i++)
            Start.run(1);
        ListView acts = (ListView) lesson.findViewById(R.id.lesson_act_list);
        // Visits the before, current and after tabs in that order. In each it clicks every act row
        // below the headers.
        for (int tab : new int[]{R.id.bef_relayout, R.id.cur_relayout, R.id.aft_relayout}) {
            PastScreens.showTab(lesson, tab);
            Start.run(1);
            for (int i = acts.getHeaderViewsCount(); i < acts.getCount(); i++)
                acts.performItemClick(null, i, 0);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aHistoryCourseOfAnOlderVersionHasItsOwnHeaderAndItsIconChanges() throws Exception {
        // what an older version left on the phone, moved into the student's data at the start
        String root = Utils.getDataPath(RuntimeEnvironment.getApplication());
        // The folder name joins the subject, class and teacher with underscores, the same three
        // fields as the Subject.json entry.
        String folder = root + "/物理_计科2101_王老师";
        new File(folder).mkdirs();
        Files.write(new File(root + "/member.json").toPath(), "{\"id\":\"2023001\",\"truename\":\"张三\"}".getBytes(StandardCharsets.UTF_8));
        // The iconIdx of 2 is why the grid cell at position 2 must show as checked below.
        Files.write(new File(root + "/Subject.json").toPath(), ("[{\"subject\":\"物理\",\"clazz\":\"计科2101\",\"teacher\":\"王老师\","
                + "\"lastTime\":1600000000000,\"iconIdx\":2}]").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder + "/Lessons.json").toPath(), "[{\"num\":1,\"lessonTime\":\"2020-09-07 08:00:00\"}]".getBytes(StandardCharsets.UTF_8));

        ListView list = pastTab("2023001");
        // after the current term's courses, without a dot
        Start.expect("物理", () -> rows(list, R.id.item_clazz_subject).get(3));
        Activity course = openCourse(list, "物理");
        assertEquals("王老师", text(course, R.id.subject_header_teacher));
        // One lesson numbered 1 is listed. Its time is shown to the minute, without seconds.
        assertEquals("[1]", rows((ListView) course.findViewById(R.id.lesson_list), R.id.lesson_item_num).toString());
        assertEquals("2020-09-07 08:00", text(course, R.id.lesson_date));

        course.findViewById(R.id.subject_header_icon).performClick();
        Activity icons = Robolectric.buildActivity(CourseIconActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
        android.widget.GridView grid = (android.widget.GridView) icons.findViewById(R.id.subject_icon_grid);
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.subject_icon_cell_checked).getVisibility());
        assertNotNull(((ImageView) cell.findViewById(R.id.subject_icon_cell_img)).getDrawable());
        // Picking cell 5 closes the icon screen. It also stores iconIdx 5 on the course row whose
        // term_id is "history", which the query below reads back.
        grid.performItemClick(null, 5, 5);
        assertTrue(icons.isFinishing());
        Cursor c = ((IatApplication) course.getApplication()).getEachDBManager().rawQuery("course", new String[]{"iconIdx"}, "term_id = ?", new String[]{"history"}, null, null);
        assertTrue(c.moveToNext());
        assertEquals(5, c.getInt(0));
        c.close();
    }

    @Test
    public void listsTheTermsCoursesWithRedDotsAndFollowsTheWheel() {
        ListView list = pastTab("2023002");
        List<String> courses = rows(list, R.id.item_clazz_subject);
        // Sorted so the comparison does not depend on list order.
        Collections.sort(courses);
        assertEquals("[大学英语, 高等数学]", courses.toString());

        // a course whose lesson is unread gets its dot once looked at; reading the lesson clears it
        Activity course = openCourse(list, "大学英语");
        course.finish();
        // Calling onResume on the static PastFragment.current makes the fragment reload its rows
        // without a real lifecycle change.
        PastFragment.current.onResume();
        Start.expect(true, () -> rows(list, R.id.item_clazz_subject).contains("大学英语 *"));
        course = openCourse(list, "大学英语");
        ListView lessons = (ListView) course.findViewById(R.id.lesson_list);
        // Starts at 1 to skip the header row. Each lesson is opened and all its acts are read. The
        // course controller is then paused and resumed so the course screen refreshes before the
        // next lesson.
        for (int i = 1; i < lessons.getCount(); i++) {
            lessons.performItemClick(null, i, 0);
            readAllActs(Robolectric.buildActivity(PastLessonActivity.class, shadowOf(course).getNextStartedActivity()).setup().get());
            courseController.pause().resume();
            Start.run(1);
        }
        course.finish();
        // Re-resumes the fragment for up to 30 rounds until the row appears without " *".
        for (int i = 0; i < 30 && !rows(list, R.id.item_clazz_subject).contains("大学英语"); i++) {
            PastFragment.current.onResume();
            Start.run(1);
        }
        assertTrue(rows(list, R.id.item_clazz_subject).contains("大学英语"));

        TextView chooseTerm = (TextView) main.findViewById(R.id.choose_term);
        assertEquals("2026-2027学年第一学期", chooseTerm.getText().toString());
        // The term chooser must be laid out to the right of the title.
        assertTrue(chooseTerm.getLeft() >= main.findViewById(R.id.past_title).getRight());
        // the wheel opens once the opened lessons' acts are synced
        Dialog dialog = null;
        // A click may show no dialog yet, so the test clicks again each round and takes the latest
        // dialog, for up to 30 rounds.
        for (int i = 0; i < 30 && dialog == null; i++) {
            Start.run(1);
            chooseTerm.performClick();
            dialog = ShadowDialog.getLatestDialog();
        }
        ((WheelView) dialog.findViewById(R.id.term_view)).setSelection(0);
        dialog.findViewById(R.id.term_sure).performClick();
        // Selection 0 on the wheel is the other term, and confirming shows it in the chooser.
        assertEquals("2025-2026学年第二学期", chooseTerm.getText().toString());
        // the sync thread fetches the chosen term's courses on its next round
        for (int i = 0; i < 25 && list.getCount() < 2; i++)
            Start.run(1);
        courses = rows(list, R.id.item_clazz_subject);
        Collections.sort(courses);
        assertEquals("[大学物理, 线性代数]", courses.toString());
    }

    @Test
    public void courseShowsStartedLessonsCountsNextLessonAndScores() {
        ListView list = pastTab("2023001");
        // the pie counts the acts that the sync thread has stored with their answers: all ten of L021
        IatApplication iApp = (IatApplication) main.getApplication();
        // Waits up to 30 rounds until L021 has ten stored acts and the update list is empty.
        for (int i = 0; i < 30 && (acts(iApp, "L021") < 10 || !iApp.getUpdates().isEmpty()); i++)
            Start.run(1);
        Activity course = openCourse(list, "程序设计");
        // L022 is two days ahead and has no acts: counted, not listed, and named as the next lesson
        ListView lessons = (ListView) course.findViewById(R.id.lesson_list);
        // Only lesson 1 is listed, with a dot. The counts show one lesson completed out of two.
        assertEquals("[1 *]", rows(lessons, R.id.lesson_item_num).toString());
        assertEquals("完成1课时", text(course, R.id.comPeriod));
        assertEquals("共2课时", text(course, R.id.allPeriod));
        assertTrue(text(course, R.id.weekandtime).endsWith(" 14:00~15:40"));
        assertEquals("教室： 教二202", text(course, R.id.classroom));
        assertEquals("总分(21)", text(course, R.id.subject_header_score_sum));
    }

    @Test
    public void deletesALessonLocallyAndRestoresItFromTheServer() {
        Activity course = openCourse(pastTab("2023003"), "程序设计");
        IatApplication iApp = (IatApplication) course.getApplication();
        // A lesson's files live under the user data path, in a folder for the course id and then
        // one for the lesson id.
        File folder = new File(iApp.getUserDataPath() + "/C003/L021");
        ListView lessons = (ListView) course.findViewById(R.id.lesson_list);
        // A long click on position 1, the first row below the header, asks for confirmation. The
        // dialog's close button confirms the deletion.
        lessons.getOnItemLongClickListener().onItemLongClick(lessons, null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("删除操作将删除当前课时及相关文件，删除后单击可恢复！", ((TextView) dialog.findViewById(R.id.class_room)).getText().toString());
        dialog.findViewById(R.id.close).performClick();
        Start.expect("删除成功", () -> ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());
        // Deleting removes both the lesson's folder and its act rows in the database.
        assertEquals(0, acts(iApp, "L021"));
        // the course's list drops the lesson: only the header row is left
        Start.expect(1, () -> lessons.getCount());

        // The popup from the same favourite button also holds the deleted-lessons entry, which
        // opens DeletedActivity.
        course.findViewById(R.id.favorite).performClick();
        PopupWindow popup = shadowOf(course.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.del).performClick();
        Activity deleted = Robolectric.buildActivity(DeletedActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
        ListView list = (ListView) deleted.findViewById(R.id.lesson_list);
        // Only the deleted lesson is listed. Clicking it and confirming the dialog restores it
        // from the server.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        // Waits up to 10 rounds for the sync success toast.
        for (int i = 0; i < 10 && !"同步成功！".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("同步成功！", ShadowToast.getTextOfLatestToast());
        // Once restored, the lesson leaves the deleted list and all ten of L021's acts are back.
        assertEquals(0, list.getCount());
        assertEquals(10, acts(iApp, "L021"));
    }

    /**
     * Counts the act rows with a matching lesson_id and closes the cursor before returning.
     */
    private static int acts(IatApplication iApp, String lessonId) {
        Cursor c = iApp.getEachDBManager().rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
