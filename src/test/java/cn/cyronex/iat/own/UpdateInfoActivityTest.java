/*
 * Drives the settings screen end to end under Robolectric against one StandInServer that the class
 * rule keeps for every test in the class. Each test logs a student in with Start.login, opens each
 * screen by clicking and then building the intent that the click started, and checks the toast,
 * the local tables and the server afterwards. Work that the app finishes after a click is waited
 * for with Start.run steps, capped at twenty, in tapForToast and in the loops of the sync and
 * log-out tests. Only the password test logs in as 2023003, and the log-out test compares against
 * a session count it reads first.
 */
package cn.cyronex.iat.own;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.LogListActivity;
import cn.cyronex.iat.LoginActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.past.SyncActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (UpdateInfoActivity) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoActivityTest {
    /**
     * A class rule, so one server runs for all tests here and keeps what earlier tests changed on
     * it; the tests reach it through server.address() and server.call.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Logs in, and from the member tab opens the settings. */
    private static Activity settings(String student, String password) {
        // Start.login returns the activity shown after logging in; set_up is clicked only after
        // the member tab is clicked and given one Start.run step.
        Activity main = Start.login(server.address(), student, password);
        main.findViewById(R.id.nav_member).performClick();
        Start.run(1);
        main.findViewById(R.id.set_up).performClick();
        return open(main, UpdateInfoActivity.class);
    }

    /** Builds the activity the given one started last, checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so open is called once per start,
        // right after the click; when nothing was started it returns null, and the next line then
        // fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with that intent, so its
        // views can be read at once.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps and waits for the toast that follows (after the given number shown at once). */
    private static String tapForToast(View view, int atOnce) {
        // Worked example: with 3 toasts so far and atOnce 1, toasts is 4, so the toast the tap
        // shows at once does not end the wait; only a fifth one does.
        int toasts = ShadowToast.shownToastCount() + atOnce;
        view.performClick();
        // Up to twenty Start.run steps; if no new toast comes, the loop ends anyway and the latest
        // older toast is returned, which then fails the caller's assertion.
        for (int i = 0; i < 20 && ShadowToast.shownToastCount() == toasts; i++)
            Start.run(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String tapForToast(View view) {
        return tapForToast(view, 0);
    }

    private static String stored(IatApplication iApp, String column, String student) {
        // Nickname and name are kept in the student table of getEachDBManager, keyed by id; only
        // the first row is read.
        Cursor c = iApp.getEachDBManager().rawQuery("student", new String[]{column}, "id = ?", new String[]{student}, null, null);
        c.moveToNext();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void theNicknameChangesOnTheServerAndIsStored() throws Exception {
        Activity settings = settings("2023001", "123456");
        IatApplication iApp = (IatApplication) settings.getApplication();
        settings.findViewById(R.id.set_nickname).performClick();
        InputActivity input = open(settings, InputActivity.class);
        assertEquals("修改昵称", text(input, R.id.input_name));
        input.findViewById(R.id.input_save).performClick();
        // An empty nickname is refused with an error on the field itself, not a toast, and the
        // activity stays open.
        assertEquals("昵称不能为空!", ((EditText) input.findViewById(R.id.nickorpwd)).getError().toString());

        type(input, R.id.nickorpwd, "阿张");
        assertEquals("昵称修改成功", tapForToast(input.findViewById(R.id.input_save)));
        assertTrue(input.isFinishing());
        assertEquals("阿张", stored(iApp, "nickname", "2023001"));
        assertEquals("阿张", iApp.getStudent().getNickname());
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOneAndTheSameNewOneTwice() throws Exception {
        Activity settings = settings("2023003", "123456");
        IatApplication iApp = (IatApplication) settings.getApplication();
        settings.findViewById(R.id.set_pwd).performClick();
        InputActivity input = open(settings, InputActivity.class);
        assertEquals("修改密码", text(input, R.id.input_name));

        type(input, R.id.nickorpwd, "123456");
        type(input, R.id.new_pwd, "abcdef");
        type(input, R.id.qr_pwd, "abcdeg");
        // A confirmation that differs from the new password is caught with a toast and qr_pwd is
        // emptied, so below only qr_pwd is typed again while new_pwd still holds abcdef.
        assertEquals("两次输入密码不一致！", tapForToast(input.findViewById(R.id.input_save)));
        assertEquals("", text(input, R.id.qr_pwd));

        type(input, R.id.nickorpwd, "999999");
        type(input, R.id.qr_pwd, "abcdef");
        // A wrong old password gives a toast starting with 修改失败 and leaves the stored last
        // password at 123456.
        assertTrue(tapForToast(input.findViewById(R.id.input_save)).startsWith("修改失败"));
        assertEquals("123456", iApp.getLastStuPwd());

        type(input, R.id.nickorpwd, "123456");
        assertEquals("密码修改成功", tapForToast(input.findViewById(R.id.input_save)));
        assertEquals("abcdef", iApp.getLastStuPwd());
        // The password is also kept in the user table of getComDBManager, keyed by student_id.
        Cursor c = iApp.getComDBManager().rawQuery("user", new String[]{"student_pwd"}, "student_id = ?", new String[]{"2023003"}, null, null);
        assertTrue(c.moveToNext());
        assertEquals("abcdef", c.getString(0));
        c.close();
        // the school server takes the new one
        assertEquals(LoginActivity.class, Start.login(server.address(), "2023003", "123456").getClass());
        assertEquals("2023003", ((IatApplication) Start.login(server.address(), "2023003", "abcdef").getApplication()).getLastStuId());
    }

    @Test
    public void withoutASchoolServerTheTrueNameIsChangedAndStored() {
        Activity main = Start.login(server.address(), "2023002", "123456");
        IatApplication iApp = (IatApplication) main.getApplication();
        // a student known only from the classroom: no school server address
        iApp.setSchoolIp("");
        main.findViewById(R.id.nav_member).performClick();
        Start.run(1);
        main.findViewById(R.id.set_up).performClick();
        UpdateInfoActivity settings = open(main, UpdateInfoActivity.class);
        settings.findViewById(R.id.set_pwd).performClick();
        InputActivity input = open(settings, InputActivity.class);
        assertEquals("修改姓名", text(input, R.id.input_name));
        type(input, R.id.nickorpwd, "李思");
        input.findViewById(R.id.input_save).performClick();
        // The toast is read right after the click with no Start.run step, so the change and its
        // toast are expected within the click.
        assertEquals("姓名修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isFinishing());
        assertEquals("李思", stored(iApp, "name", "2023002"));
    }

    @Test
    public void syncByHandLogAndAbout() {
        Activity settings = settings("2023001", "123456");
        IatApplication iApp = (IatApplication) settings.getApplication();
        // Waits up to twenty steps for the log list to hold two entries, the count checked on the
        // log screen below.
        for (int i = 0; i < 20 && iApp.getLogs().size() < 2; i++)
            Start.run(1);

        // SyncActivity: each table by hand; its label shows the new last-sync time
        settings.findViewById(R.id.sync).performClick();
        SyncActivity sync = open(settings, SyncActivity.class);
        SimpleDateFormat ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Each row is button id, time label id and data id; data id 2, the course row, is keyed by
        // the current term and the others by common.
        int[][] rows = {{R.id.sync_classroom, R.id.cl_time, 1}, {R.id.sync_period, R.id.ti_time, 3},
                {R.id.sync_term, R.id.te_time, 5}, {R.id.sync_course, R.id.co_time, 2}};
        for (int[] row : rows) {
            String term = row[2] == 2 ? iApp.getTermId() : "common";
            // lastSync gives 0 for a table never synced, so in that case after only has to be
            // positive.
            long before = lastSync(iApp, row[2], term);
            // atOnce 1: the tap shows one toast at once, and the wait is for the toast after it.
            assertEquals("更新成功！", tapForToast(sync.findViewById(row[0]), 1));
            long after = lastSync(iApp, row[2], term);
            assertTrue(after > before);
            // The label drops the first five characters, yyyy-, of the stamp, leaving month, day,
            // hours and minutes.
            assertEquals(ymdhm.format(new Date(after)).substring(5), text(sync, row[1]));
            // The button must be usable again once its sync has finished.
            assertTrue(sync.findViewById(row[0]).isEnabled());
        }

        // LogListActivity: the latest lesson and act syncs, newest first
        settings.findViewById(R.id.log).performClick();
        LogListActivity logs = open(settings, LogListActivity.class);
        ListView list = logs.findViewById(R.id.log_list);
        // Exactly two entries, newest first, so the act sync comes before the lesson sync.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("活动同步", ((TextView) first.findViewById(R.id.log_name)).getText().toString());
        assertEquals("课堂同步", ((TextView) second.findViewById(R.id.log_name)).getText().toString());
        assertEquals("成功", ((TextView) first.findViewById(R.id.log_state)).getText().toString());
        // Only the length is checked: 19 characters, as a yyyy-MM-dd HH:mm:ss stamp has.
        assertEquals(19, ((TextView) first.findViewById(R.id.log_time)).getText().length());

        // AboutActivity: the version name
        settings.findViewById(R.id.about).performClick();
        assertEquals("1.0.0.1", text(open(settings, AboutActivity.class), R.id.textView2));
    }

    private static long lastSync(IatApplication iApp, int dataId, String termId) {
        // Returns the first entry matching both data id and term id, and 0 when none matches.
        for (cn.cyronex.iat.interaction.bean.SyncTime t : iApp.getSyncTimes())
            if (t.getDataId() == dataId && t.getTermId().equals(termId))
                return t.getLastSyncTime();
        return 0;
    }

    private static int sessions() throws Exception {
        // The server's control path reports its open sessions as JSON; counts build up over the
        // class, so tests compare with a count read beforehand.
        return new JSONObject(server.call("/_control/state")).getInt("sessions");
    }

    @Test
    public void logOutTellsTheServerClearsTheLoginAndOpensTheLogin() throws Exception {
        Activity settings = settings("2023002", "123456");
        IatApplication iApp = (IatApplication) settings.getApplication();
        // Read before exit, so the drop by one can be checked whatever earlier tests left on the
        // server.
        int sessions = sessions();
        settings.findViewById(R.id.exit).performClick();
        // The exit click only opens a dialog; its close button confirms the log-out.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The whole flag set is compared, so any further flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", iApp.getLastStuId());
        Cursor c = iApp.getComDBManager().rawQuery("user", new String[]{"isLastLogin"}, "student_id = ?", new String[]{"2023002"}, null, null);
        assertTrue(c.moveToNext());
        assertEquals(0, c.getInt(0));
        c.close();
        // The session count may fall only later, so this waits up to twenty steps for it to drop
        // by one.
        for (int i = 0; i < 20 && sessions() != sessions - 1; i++)
            Start.run(1);
        assertEquals(sessions - 1, sessions());
    }
}
