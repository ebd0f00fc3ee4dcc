package cn.cyronex.iat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.cyronex.iat.own.UpdateInfoActivity;
import cn.cyronex.iat.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check from the update file (version.xml) of the school server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * With a fixed port, a server already answering /_control/state there is reused instead of
     * started.
     */
    @ClassRule
    public static StandInServer server = new StandInServer(8080);

    /** Waits for the update dialog (the one with the version labels). */
    private static Dialog updateDialog() {
        // Checks before each second of looper, so a dialog already showing is returned at once;
        // after 20 tries it gives null.
        for (int i = 0; i < 20; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.curr2) != null)
                return latest;
            Start.run(1);
        }
        return null;
    }

    private static String item(ListView list, int position) {
        // Builds the row view from the adapter with no view to reuse and reads its item_tv.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_tv)).getText().toString();
    }

    /** The dialog names both versions and lists only the notes of the newer one (1.0.0.2 over the installed 1.0.0.1). */
    private static void assertNewerVersionNotes(Dialog dialog) {
        assertEquals("当前版本:1.0.0.1", ((TextView) dialog.findViewById(R.id.curr)).getText().toString());
        assertEquals("最新版本:1.0.0.2", ((TextView) dialog.findViewById(R.id.curr2)).getText().toString());
        ListView notes = dialog.findViewById(R.id.content_listview);
        // One header row for the version plus its two notes.
        assertEquals(3, notes.getAdapter().getCount());
        assertEquals("版本:1.0.0.2:", item(notes, 0));
        assertEquals("社区支持文章与提问", item(notes, 1));
        assertEquals("课后作业支持图片作答", item(notes, 2));
    }

    @Test
    public void onStartANewerVersionIsOfferedDownloadedAndRefusedForItsSignature() throws Exception {
        Activity main = Start.launch();
        Dialog dialog = updateDialog();
        assertNotNull(dialog);
        assertNewerVersionNotes(dialog);

        // The close button here starts the download: the latest dialog is then a ProgressDialog,
        // and the cast fails otherwise.
        dialog.findViewById(R.id.close).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits up to 20 seconds for the download to finish and the progress dialog to close.
        for (int i = 0; i < 20 && progress.isShowing(); i++)
            Start.run(1);
        assertFalse(progress.isShowing());
        File apk = new File(Utils.getDataPath(main), "updata.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/iat.apk")), Files.readAllBytes(apk.toPath()));
        // the stand-in's APK is not signed like the app: no install starts
        Intent next = shadowOf(main).getNextStartedActivity();
        // Either nothing was started or something other than an ACTION_VIEW install.
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void theSettingsCheckShowsTheNewerVersionOrSaysThereIsNone() {
        Activity main = Start.login(server.address(), "2023001", "123456");
        main.findViewById(R.id.nav_member).performClick();
        Start.run(1);
        main.findViewById(R.id.set_up).performClick();
        // The settings screen is built by hand from the intent the click recorded.
        Activity settings = Robolectric.buildActivity(UpdateInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Opening the settings screen already checks once; that dialog is dismissed so the click's
        // own dialog can be told apart from it.
        Dialog onStart = updateDialog();
        onStart.dismiss();

        settings.findViewById(R.id.update).performClick();
        assertEquals("开始检查新版本！", ShadowToast.getTextOfLatestToast());
        Dialog dialog = updateDialog();
        assertTrue(dialog != onStart);
        assertNewerVersionNotes(dialog);
        dialog.dismiss();

        // the newest version installed
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0.0.2";
        settings.findViewById(R.id.update).performClick();
        // Waits up to 20 seconds for a toast other than the start message.
        for (int i = 0; i < 20 && "开始检查新版本！".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        // No update dialog is left showing; the latest one is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
