/*
 * Drives the past-lesson screen in Robolectric against the class-rule server. Each test logs in
 * and opens a course and a lesson through PastScreens, then checks which acts each phase tab
 * lists, how a tapped act downloads and opens its material, and that read materials are reported
 * back. The last test checks Docx.convert directly on a hand-built .docx and on a broken file. The
 * helpers acts, shownActs, read and text turn the screens and the converted page into strings that
 * the assertions compare.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.common.FileDisplayActivity;
import cn.cyronex.iat.interaction.common.ReaderActivity;
import cn.cyronex.iat.poi.Docx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app keeps its data path in a static for the process; FileProvider roots follow each test's
// folder. The test handing a file to another app runs first, while the two still agree.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PastLessonActivityTest {
    /**
     * A ClassRule wraps the whole class, so every test talks to the same server and the same
     * address.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Set by openLesson and read later in the first test, which builds a second lesson screen from
     * the course screen's context; it is null until openLesson has run.
     */
    private Activity course;

    /** From the start: past tab, the course, then the lesson of that number. */
    private Activity openLesson(String courseName, int lessonSeq) {
        course = PastScreens.openCourse(server.address(), courseName);
        // Uses the course screen just stored in the field, so the field and the returned lesson
        // always come from the same walk through the screens.
        return PastScreens.openLesson(course, lessonSeq);
    }

    private static List<String> acts(Activity lesson, int tab) {
        // showTab waits until the list's adapter is replaced, so the ids read next belong to the
        // new tab and not to the tab shown before.
        PastScreens.showTab(lesson, tab);
        return shownActs(lesson);
    }

    private static List<String> shownActs(Activity lesson) {
        ListView list = (ListView) lesson.findViewById(R.id.lesson_act_list);
        List<String> ids = new ArrayList<>();
        // Starts after the header rows, which hold no Act; with one header and three acts,
        // getCount is 4 and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            ids.add(((Act) list.getItemAtPosition(i)).getActId());
        return ids;
    }

    /** The converted page as it stands; a converter writes it piece by piece, so callers wait for what they check. */
    private static String read(File file) {
        try {
            // Reads the whole file again on each call, so a caller polling through Start.expect
            // sees whatever the converter has written so far.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException notYet) {
            // A file that does not exist yet lands here; the exception is wrapped because read is
            // called inside lambdas that declare no checked exception.
            throw new UncheckedIOException(notYet);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheActsByPhaseAfterAskingTheServerTime() {
        // The list as first shown holds only A002; the before and after tabs are then opened one
        // after the other.
        Activity lesson = openLesson("高等数学", 1);
        assertEquals("[A002]", shownActs(lesson).toString());
        assertEquals("[A001]", acts(lesson, R.id.bef_relayout).toString());
        assertEquals("[A004, A003]", acts(lesson, R.id.aft_relayout).toString());
        // after-class acts past their cutoff: the list waited for the server's time, which the act screen gets
        Intent act = PastScreens.tap(lesson, "A004");
        assertEquals(ActActivityAB.class.getName(), act.getComponent().getClassName());
        // The server's time is passed on to the act screen, so it must lie within a minute of the
        // clock the test runs on.
        assertTrue(Math.abs(act.getLongExtra("time", 0) - System.currentTimeMillis()) < 60000);

        // a notification of an after-class act opens the lesson on that phase
        Activity fromNotice = Robolectric.buildActivity(PastLessonActivity.class,
                new Intent(course, PastLessonActivity.class).putExtra("actType", "3")).setup().get();
        // The phase comes from the actType extra alone, because no tab is tapped on this screen
        // before the list is read.
        Start.expect("[A004, A003]", () -> shownActs(fromNotice).toString());
        // scores count once their results are visible: A002's 2 and A004's marked 4 of 11
        assertEquals("总分(11)", text(fromNotice, R.id.lesson_header_score_sum));
        // The got score adds A002's 2 and A004's 4, giving 6, out of the total of 11.
        assertEquals("已得分: 6", text(fromNotice, R.id.lesson_header_score_got));
    }

    @Test
    public void aMaterialIsDownloadedFirstThenOpensInItsViewer() throws Exception {
        Activity lesson = openLesson("程序设计", 1);
        IatApplication iApp = (IatApplication) lesson.getApplication();
        // Materials land under the user data path, then the course folder and the lesson folder,
        // so this is the file the list starts downloading.
        File docx = new File(iApp.getUserDataPath() + "/C003/L021/d1.docx");
        assertEquals("[A020, A024, A023, A021]", acts(lesson, R.id.bef_relayout).toString());
        // The download runs in the background; the loop stops once the file exists or after ten
        // rounds.
        for (int i = 0; i < 10 && !docx.exists(); i++)
            Start.run(1);
        // Taken as the full size, for the redownload check below.
        long whole = docx.length();
        // half downloaded: the tap throws it away and downloads again; the next tap opens it
        try (RandomAccessFile f = new RandomAccessFile(docx, "rw")) {
            // Cutting the file to half its length makes it look like an interrupted download.
            f.setLength(whole / 2);
        }
        // A partial file opens nothing; the tap shows a toast instead of starting a screen.
        assertEquals(null, PastScreens.tap(lesson, "A023"));
        assertEquals("资料未下载，请检查网络连接,或稍后重试！", ShadowToast.getTextOfLatestToast());
        // Waits until the file is back to its full length, which shows it was downloaded again.
        for (int i = 0; i < 10 && docx.length() != whole; i++)
            Start.run(1);
        Intent intent = PastScreens.tap(lesson, "A023");
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Every reader converts into this same tmp0.html, so each later check reads what the
        // latest conversion wrote.
        File html = new File(iApp.getUserDataPath() + "/tmp/tmp0.html");
        Start.expect(true, () -> read(html).contains("<b>求导法则</b>"));

        intent = PastScreens.tap(lesson, "A021");
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        Activity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // the pdf's pages as images (Robolectric's PdfRenderer has none to give); the .docx page began "<!DOCTYPE>"
        Start.expect(true, () -> read(html).startsWith("<html>"));
        assertEquals("m1.pdf", text(reader, R.id.reader_title));
        // a Word 97 .doc through poi's HWPF
        File doc = new File(iApp.getUserDataPath() + "/C003/L021/d2.doc");
        // Waits until the downloaded .doc is as long as the server's copy under
        // stubs/server/files.
        for (int i = 0; i < 10 && doc.length() != new File("stubs/server/files/d2.doc").length(); i++)
            Start.run(1);
        intent = PastScreens.tap(lesson, "A020");
        Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        Start.expect(true, () -> read(html).contains("<b>链式法则</b>"));
        // The converted .doc must not close two font tags back to back.
        assertFalse(read(html).contains("</font></font>"));

        // the sync names an .xlsx ".xls": the reader hands it to another app through FileDisplayActivity
        ComponentName sheets = new ComponentName("com.example.sheets", "com.example.sheets.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.ms-excel");
        shadowOf(iApp.getPackageManager()).addActivityIfNotPresent(sheets);
        // Registers a viewer activity whose filter matches ACTION_VIEW, CATEGORY_DEFAULT and the
        // Excel MIME type, so the package manager can resolve the view intent.
        shadowOf(iApp.getPackageManager()).addIntentFilterForActivity(sheets, filter);
        intent = PastScreens.tap(lesson, "A024");
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // The reader renders nothing for this file; it starts FileDisplayActivity, which is read
        // from the reader's started activities.
        intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(FileDisplayActivity.class.getName(), intent.getComponent().getClassName());
        Activity display = Robolectric.buildActivity(FileDisplayActivity.class, intent).setup().get();
        assertEquals("t1.xls", text(display, R.id.file_name));
        Intent view = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The outgoing intent carries the same MIME type that the registered filter accepts.
        assertEquals("application/vnd.ms-excel", view.getType());
    }

    @Test
    public void readMaterialIsReportedToTheServer() throws Exception {
        Activity lesson = openLesson("程序设计", 1);
        // Shows the before tab, so A021's row is in the list when it is tapped.
        acts(lesson, R.id.bef_relayout);
        PastScreens.tap(lesson, "A021");
        // the course screen reports read materials when it opens
        Robolectric.buildActivity(CourseActivity.class).setup();
        for (int i = 0; i < 10 && !server.call("/_control/state").contains("A021"); i++)
            Start.run(1);
        // The server's state maps "readed" to arrays keyed by student id; the quotes make the
        // check match the whole id A021.
        assertTrue(new JSONObject(server.call("/_control/state")).getJSONObject("readed").getJSONArray("2023001").toString().contains("\"A021\""));
    }

    /** A .docx as Word writes one: each picture names its image through the relationships. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wordPicturesShowTheImagesTheyNameAndABrokenFileGivesNoPage() throws IOException {
        // A temporary folder kept apart from the app's data path, so this test needs no login or
        // server.
        File dir = Files.createTempDirectory("docx").toFile();
        File docx = new File(dir, "p.docx");
        // %s takes the relationship id that names the picture's image.
        String pic = "<w:r><w:drawing><pic:pic><pic:blipFill><a:blip r:embed=\"%s\"/></pic:blipFill></pic:pic></w:drawing></w:r>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            // Three pictures in one paragraph, naming rId2, rId1 and rId2 in that order.
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
                    + " xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\""
                    + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
                    + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><w:body><w:p>"
                    + String.format(pic, "rId2") + String.format(pic, "rId1") + String.format(pic, "rId2")
                    + "</w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
            // Maps rId1 to image1.png and rId2 to image2.png.
            zip.write(("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Target=\"media/image1.png\"/><Relationship Id=\"rId2\" Target=\"media/image2.png\"/>"
                    + "</Relationships>").getBytes(StandardCharsets.UTF_8));
            // width 2 writes image1.png and width 3 writes image2.png, so an output image's width
            // tells which image it came from.
            for (int width = 2; width <= 3; width++) {
                zip.putNextEntry(new ZipEntry("word/media/image" + (width - 1) + ".png"));
                Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        File out = new File(dir, "tmp");
        Docx.convert(docx.getPath(), out.getPath(), null);
        List<Integer> widths = new ArrayList<>();
        // Collects 0.jpg, 1.jpg and so on until the first missing number, which keeps document
        // order.
        for (int i = 0; new File(out, i + ".jpg").exists(); i++)
            widths.add(BitmapFactory.decodeFile(new File(out, i + ".jpg").getPath()).getWidth());
        // image2, image1, then image2 again
        assertEquals("[3, 2, 3]", widths.toString());

        // not a zip: no tmp0.html, which the reader shows as "文件解析失败！"
        Files.write(docx.toPath(), "PK broken".getBytes(StandardCharsets.UTF_8));
        Docx.convert(docx.getPath(), out.getPath(), null);
        assertFalse(new File(out, "tmp0.html").exists());
    }
}
