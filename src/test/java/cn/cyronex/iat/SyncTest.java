/*
 * Exercises the background sync that runs after a login: the numbered entries it adds to the
 * application's log list, the rows it writes into the student's own database, and what it does
 * when the server refuses the session. Helpers count rows with raw SQL, find a log entry by number
 * under the list's lock, and poll up to about 40 seconds for one. The control paths of the server
 * expire sessions or change a password mid-test. After that, the answer refresh interval is set to
 * 10 seconds so a request reaches the server soon.
 */
package cn.cyronex.iat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.cyronex.iat.bean.LogBean;
import cn.cyronex.iat.interaction.past.PastFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background sync (SyncThread) after a login, its log, and how it meets a refused session. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * The query must return at least one row; only column 0 of the first row is read, so it serves
     * count(*) and also a single value such as gotScore.
     */
    private static int count(IatApplication iApp, String sql) {
        Cursor c = iApp.getEachDBManager().getReadableDatabase().rawQuery(sql, null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static LogBean log(IatApplication iApp, int num) {
        // Iterates while holding the list's own monitor, so it does not overlap other code that
        // locks the same list.
        synchronized (iApp.getLogs()) {
            for (LogBean log : iApp.getLogs())
                if (log.getNum() == num)
                    return log;
        }
        return null;
    }

    /**
     * Up to 40 rounds of one second of looper and real time; returns null if no entry with that
     * number has appeared by then.
     */
    private static LogBean waitLog(IatApplication iApp, int num) {
        for (int i = 0; i < 40 && log(iApp, num) == null; i++)
            Start.run(1);
        return log(iApp, num);
    }

    @Test
    public void syncsTheStudentsDataIntoTheUserDatabaseAfterTheRestart() {
        // Sync threads alive before this login, removed later so only the one this login starts is
        // counted.
        List<Thread> before = Start.syncs();
        Activity main = Start.login(server.address(), "2023001", "123456");
        IatApplication iApp = (IatApplication) main.getApplication();
        assertTrue(waitLog(iApp, 3).isSuccess());
        // Read without waiting, once entry 3 is present.
        assertTrue(log(iApp, 2).isSuccess());
        assertTrue(iApp.getUserDataPath().endsWith("/2023001"));
        assertEquals(2, count(iApp, "select count(*) from term"));
        assertEquals(10, count(iApp, "select count(*) from period"));
        assertEquals(2, count(iApp, "select count(*) from classroom"));
        assertEquals(3, count(iApp, "select count(*) from course"));
        assertTrue(count(iApp, "select count(*) from lesson") > 0);
        assertTrue(count(iApp, "select count(*) from act") > 0);
        // seeded and marked answers of 2023001
        assertEquals(4, count(iApp, "select gotScore from content where content_id = 'A004C'"));

        // the restart's old screen, destroyed after the new one started, leaves it one running sync and its tabs
        List<Thread> started = Start.syncs();
        started.removeAll(before);
        // Login builds two main screens (launch and the restart), but only one sync thread remains
        // running.
        assertEquals(1, started.size());
        assertTrue(started.get(0) == MainActivity.thread);
        main.findViewById(R.id.nav_past).performClick();
        Start.run(1);
        assertTrue(PastFragment.current.isVisible());
    }

    @Test
    public void aRefusedSessionLogsInAgain() throws Exception {
        Activity main = Start.login(server.address(), "2023002", "123456");
        IatApplication iApp = (IatApplication) main.getApplication();
        waitLog(iApp, 3);
        // The server drops its sessions; the app's next request is refused.
        server.call("/_control/expire");
        // in a lesson the answers are fetched every 10 s (PastLessonActivity)
        iApp.getSysConfig().setAnswerRefresh(10000L);
        // Entry 1 succeeding after the expiry shows the app logged in again, and the server's
        // state then reports one session.
        assertTrue(waitLog(iApp, 1).isSuccess());
        assertTrue(server.call("/_control/state").contains("\"sessions\":1"));
    }

    @Test
    public void aPasswordChangedElsewhereAsksToLogInAgain() throws Exception {
        Activity main = Start.login(server.address(), "2023003", "123456");
        IatApplication iApp = (IatApplication) main.getApplication();
        waitLog(iApp, 3);
        // The server now holds a new password, so logging in again with the stored one fails.
        server.call("/_control/password?studentNo=2023003&password=654321");
        server.call("/_control/expire");
        iApp.getSysConfig().setAnswerRefresh(10000L);
        Dialog prompt = null;
        // Polls up to 90 seconds for a showing dialog that has the class_room view, the prompt
        // layout.
        for (int i = 0; i < 90 && prompt == null; i++) {
            Start.run(1);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.class_room) != null)
                prompt = latest;
        }
        assertNotNull(prompt);
        assertEquals("服务器验证失败,请到登录界面重新验证", ((TextView) prompt.findViewById(R.id.class_room)).getText().toString());
        // Closing the prompt starts the login screen in a cleared task and empties the stored
        // student id.
        prompt.findViewById(R.id.close).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", iApp.getLastStuId());
    }
}
