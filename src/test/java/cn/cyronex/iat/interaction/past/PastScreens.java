package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;

import cn.cyronex.iat.R;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;

import static org.robolectric.Shadows.shadowOf;

/** The way the past tab's tests reach a course, a lesson and an act, as a student taps them. */
final class PastScreens {
    private PastScreens() {
    }

    /** From the start as 张三: past tab, then the course of that name. */
    static Activity openCourse(String school, String courseName) {
        Activity main = Start.login(school, "2023001", "123456");
        main.findViewById(R.id.nav_past).performClick();
        ListView courses = (ListView) main.findViewById(R.id.past_list);
        Start.until(() -> courses.getCount() > 0);
        for (int i = 0; i < courses.getCount(); i++)
            if (((Course) courses.getItemAtPosition(i)).getCourseName().equals(courseName))
                courses.performItemClick(null, i, 0);
        Activity course = Robolectric.buildActivity(CourseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitForPie(course);
        return course;
    }

    /** The course screen's lessons, header and pie come from a worker thread, the pie last. */
    static void waitForPie(Activity course) {
        Start.until(() -> {
            ImageView pie = (ImageView) course.findViewById(R.id.subject_header_pie);
            return pie != null && pie.getDrawable() != null;
        });
    }

    /** Opens the course's lesson of that number. */
    static Activity openLesson(Activity course, int lessonSeq) {
        ListView lessons = (ListView) course.findViewById(R.id.lesson_list);
        for (int i = 1; i < lessons.getCount(); i++)
            if (((Lesson) lessons.getItemAtPosition(i)).getSeqNum() == lessonSeq)
                lessons.performItemClick(null, i, 0);
        Activity lesson = Robolectric.buildActivity(PastLessonActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
        Start.run(1);
        return lesson;
    }

    /** Shows the phase tab and taps the act's row; returns what it started. */
    static Intent tapAct(Activity lesson, int tab, String actId) {
        showTab(lesson, tab);
        return tap(lesson, actId);
    }

    /** Shows the phase tab: a tab whose acts have come due lists them once the server's time has come. */
    static void showTab(Activity lesson, int tab) {
        ListView acts = (ListView) lesson.findViewById(R.id.lesson_act_list);
        Object shown = acts.getAdapter();
        lesson.findViewById(tab).performClick();
        Start.until(() -> acts.getAdapter() != shown);
    }

    /** Taps the act's row in the shown tab; returns what it started. */
    static Intent tap(Activity lesson, String actId) {
        ListView acts = (ListView) lesson.findViewById(R.id.lesson_act_list);
        shadowOf(lesson).clearNextStartedActivities();
        for (int i = acts.getHeaderViewsCount(); i < acts.getCount(); i++)
            if (((Act) acts.getItemAtPosition(i)).getActId().equals(actId)) {
                // scrolled to, as the student does: a row shows its act before it can be opened
                acts.setSelection(i);
                Start.run(1);
                acts.performItemClick(null, i, 0);
            }
        return shadowOf(lesson).getNextStartedActivity();
    }
}
