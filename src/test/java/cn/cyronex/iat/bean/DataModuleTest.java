/*
 * Exercises DataModule against Robolectric's application object. init copies the bundled iatdb.db
 * under the app data path. JSON term and lesson payloads then go in through updateTerm and
 * updateLesson, and the stored rows are read back with raw queries on the application's database
 * manager. Each step builds on the rows written before it, and the final reopen expects every
 * earlier write to survive a second init on the same file.
 */
package cn.cyronex.iat.bean;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataModuleTest {

    @Test
    public void bundledDatabasesAreCopiedAndAnswerTheBeansQueries() throws Exception {
        IatApplication app = (IatApplication) RuntimeEnvironment.getApplication();
        // updateTerm and updateLesson take an Activity, so a created one is built here only to be
        // passed to them.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String root = Utils.getDataPath(app);
        Utils.makeDir(root);
        DataModule.init(root, app, app, 1);
        assertTrue(new File(root, "iatdb.db").exists());

        long now = System.currentTimeMillis();
        // Only t2 contains the current time. t1 runs from 1000 to 2000 ms after the epoch, while
        // t2 runs from one second before now to 100 seconds after, so getCurrTermId() must come
        // out as t2.
        DataModule.instance.updateTerm("{\"terms\":[{\"termId\":\"t1\",\"termName\":\"old\",\"startDate\":1000,\"endDate\":2000},"
                + "{\"termId\":\"t2\",\"termName\":\"now\",\"startDate\":" + (now - 1000) + ",\"endDate\":" + (now + 100000) + "}],"
                + "\"last_sync_time\":5}", activity);
        assertEquals("t2", app.getCurrTermId());
        DataModule.instance.updateLesson("{\"lessons\":[{\"course_id\":\"c1\",\"lessonId\":\"l1\",\"seq_num\":1,\"date\":\"2026-12-01\"},"
                + "{\"course_id\":\"c1\",\"lessonId\":\"l2\",\"seq_num\":2,\"date\":\"2026-12-08\"}],\"updates\":[],\"last_sync_time\":7}", activity);

        List<Lesson> lessons = DataModule.instance.getAllLessons(app.getEachDBManager());
        assertEquals(2, lessons.size());
        // an update names a stored lesson whose course is not cached (c1 has no course row): it is marked unread
        DataModule.instance.updateLesson("{\"lessons\":[],\"updates\":[{\"lessonId\":\"l1\"}],\"last_sync_time\":7}", activity);
        // A readed value of 0 is the unread state the update above must leave on l1.
        Cursor r = app.getEachDBManager().rawQuery("lesson", new String[]{"readed"}, "lesson_id = ?", new String[]{"l1"}, null, null);
        assertTrue(r.moveToNext());
        assertEquals(0, r.getInt(0));
        r.close();

        // 重新打开：升级后的库保留数据，当前学期从 sysconfig 读回
        app.getEachDBManager().closeDatabase();
        app.setEachDBManager(null);
        app.setCurrTermId(null);
        DataModule.init(root, app, app, 0);
        assertEquals("t2", app.getCurrTermId());
        // Expects the last_sync_time of 5 that came with the terms, not the lessons' 7, in the
        // synctime row with data_id 5 under the common term.
        Cursor c = app.getEachDBManager().rawQuery("synctime", new String[]{"last_sync_time"}, "data_id = ? and term_id = ?",
                new String[]{"5", "common"}, null, null);
        assertTrue(c.moveToNext());
        assertEquals(5, c.getLong(0));
        c.close();
    }
}
