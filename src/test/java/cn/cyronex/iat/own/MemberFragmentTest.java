/*
 * Tests the member tab: a logged-in student's profile and head picture, and replacing that
 * picture. The memberTab helper logs in, opens the tab and waits until head.jpg exists in the user
 * data path. The first test checks the profile fields and the downloaded bytes, and shows that a
 * later initData leaves an existing head.jpg untouched. The second test runs the gallery path and
 * the camera path into the crop intent. cropAndUpload then supplies the cropped file, waits for
 * the success toast, and checks head.jpg and the stored head_pic_url. A cancelled crop is checked
 * last.
 */
package cn.cyronex.iat.own;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member tab: the profile with its head picture, and changing that picture. FileProvider's
 * roots follow each test's own folder while the app keeps the data path of the class's first
 * test, so the test that hands out files runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemberFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * A path relative to the test's working directory.
     */
    private static final String PHOTO = "stubs/server/files/pic1.jpg";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in, opens the member tab and waits for the head picture of the login. */
    private static Activity memberTab(String student) {
        Activity main = Start.login(server.address(), student, "123456");
        main.findViewById(R.id.nav_member).performClick();
        File head = new File(((IatApplication) main.getApplication()).getUserDataPath(), "head.jpg");
        // Up to 20 rounds for the head picture download to write head.jpg.
        for (int i = 0; i < 20 && !head.exists(); i++)
            Start.run(1);
        return main;
    }

    @Test
    public void theProfileShowsTheStudentAndKeepsTheHeadPictureOnceDownloaded() throws IOException {
        Activity main = memberTab("2023001");
        assertEquals("小张", text(main, R.id.nickname));
        assertEquals("张三", text(main, R.id.stu_name));
        assertEquals("2023001", text(main, R.id.stu_id));
        assertEquals("男", text(main, R.id.stu_sex));
        assertEquals("计算机学院", text(main, R.id.stu_college));
        assertEquals("计算机科学与技术", text(main, R.id.stu_major));
        assertEquals("计科2101", text(main, R.id.stu_clazz));
        File head = new File(((IatApplication) main.getApplication()).getUserDataPath(), "head.jpg");
        // head.jpg holds exactly the bytes served as head1.png.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/head1.png")), Files.readAllBytes(head.toPath()));

        // A marker modification time. If initData downloaded again and rewrote the file, the time
        // would change.
        head.setLastModified(1000000L);
        // MemberFragment.current is the fragment the tab shows.
        MemberFragment.current.initData();
        Start.run(2);
        assertEquals(1000000L, head.lastModified());
    }

    /** Plays the crop screen on the intent the app started, waits for the upload, checks what is kept. */
    private static void cropAndUpload(Activity main, String student) throws IOException {
        IatApplication iApp = (IatApplication) main.getApplication();
        Intent crop = shadowOf(main).getNextStartedActivity();
        // The crop may start only after asynchronous work, so this polls up to ten rounds.
        for (int i = 0; i < 10 && crop == null; i++) {
            Start.run(1);
            crop = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // EXTRA_OUTPUT is the file the cropper writes to.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copying head2.jpg to the output plays the cropper: the cropped result equals its input.
        Files.copy(Paths.get(iApp.getUserDataPath(), "head2.jpg"), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
        byte[] cropped = Files.readAllBytes(Paths.get(out.getPath()));
        // Noting the toast count lets the loop below wait for a new toast rather than an old one.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        for (int i = 0; i < 20 && ShadowToast.shownToastCount() == toasts; i++)
            Start.run(1);
        assertEquals("头像修改成功！", ShadowToast.getTextOfLatestToast());

        // The cropped bytes replaced head.jpg after the upload.
        assertArrayEquals(cropped, Files.readAllBytes(Paths.get(iApp.getUserDataPath(), "head.jpg")));
        Cursor c = iApp.getEachDBManager().rawQuery("student", new String[]{"head_pic_url"}, "id = ?", new String[]{student}, null, null);
        assertTrue(c.moveToNext());
        // the stand-in names an upload u1, u2, ...
        assertTrue(c.getString(0), c.getString(0).matches("u\\d+"));
        c.close();
    }

    @Test
    public void aHeadPictureFromTheGalleryOrTheCameraIsCroppedUploadedAndShown() throws IOException {
        Activity main = memberTab("2023002");
        main.findViewById(R.id.imghead).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        // The album choice starts a gallery pick; its result carries the photo as a file URI.
        choose.findViewById(R.id.album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The photo is copied into the cache directory so the URI points at a readable file.
        File photo = new File(main.getCacheDir(), "DCIM.jpg");
        Files.copy(Paths.get(PHOTO), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        cropAndUpload(main, "2023002");

        main.findViewById(R.id.imghead).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its photo where EXTRA_OUTPUT points: head2.jpg
        Files.copy(Paths.get("stubs/server/files/head1.png"), Paths.get(((IatApplication) main.getApplication()).getUserDataPath(), "head2.jpg"),
                StandardCopyOption.REPLACE_EXISTING);
        // The camera result carries no data, because the photo is already in the output file.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        cropAndUpload(main, "2023002");

        // a crop given up leaves the photo in head2.jpg: the screen made anew opens no crop
        main.findViewById(R.id.imghead).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        capture = shadowOf(main).getNextStartedActivity();
        Files.copy(Paths.get("stubs/server/files/head1.png"), Paths.get(((IatApplication) main.getApplication()).getUserDataPath(), "head2.jpg"),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // Takes the crop intent and answers it as cancelled.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        main.recreate();
        // Two rounds give the recreated screen time to start anything it would start.
        Start.run(2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
