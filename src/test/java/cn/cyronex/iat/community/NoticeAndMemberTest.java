/*
 * Tests the team notice list and the member grid. openNotices creates the notice screen only as
 * far as onCreate, waits in waitForNotices until the adapter holds the expected number of notices,
 * and only then runs the rest of the lifecycle. The notice test seeds notices on the server, reads
 * one across recreation and restoration, then relaunches the main screen twice to check how many
 * notices the stored list shows and what its footer loads. The member test finds a member by name,
 * checks the details dialog and follows the head picture into the image viewer until the download
 * is complete.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;

import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Notice;
import cn.cyronex.iat.interaction.common.ImageViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeAndMemberTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** The notice list is shown once its sync has stored the notices (see waitForNotices). */
    private static NoticeListActivity openNotices(Activity main, int count) throws InterruptedException {
        // Only create() runs here; start, postCreate, resume and visible follow once the wait
        // below has seen the count.
        ActivityController<NoticeListActivity> notices = CommunityScreens.openFromChat(main, R.id.notice, NoticeListActivity.class).create();
        waitForNotices((ListView) notices.get().findViewById(R.id.notice_listview), count);
        return notices.start().postCreate(null).resume().visible().get();
    }

    /** Lets the main looper run until the list holds count notices. */
    private static void waitForNotices(ListView list, int count) throws InterruptedException {
        // ListView wraps its adapter when footers exist, so the loading footer is counted by
        // getCount and has to be taken off. The loop polls at most 50 turns.
        for (int i = 0; i < 50 && list.getAdapter().getCount() - list.getFooterViewsCount() < count; i++)
            Start.run(1);
        // Fails with the exact count if the polling ran out before reaching it.
        assertEquals(count, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void syncsNoticesReadsOneAndLoadsOlderOnesFromTheStore() throws Exception {
        // Seeds titles 通知1 to 通知25 for team G1. The list below expects 26, so one notice is
        // already on the server.
        for (int i = 1; i <= 25; i++)
            server.call("/_control/notice?teamId=G1&title=" + URLEncoder.encode("通知" + i, "UTF-8") + "&data=" + URLEncoder.encode("内容" + i, "UTF-8"));
        Activity main = Start.login(server.address(), "2023001", "123456");
        NoticeListActivity notices = openNotices(main, 26);
        ListView list = (ListView) notices.findViewById(R.id.notice_listview);
        Start.run(1);
        // Position 0 holds the newest notice, 通知25.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("通知25", text(first, R.id.notice_title));

        list.performItemClick(null, 0, 0);
        ActivityController<NoticeActivity> reading = Robolectric.buildActivity(NoticeActivity.class, shadowOf(notices).getNextStartedActivity()).setup();
        // turned to portrait, the screen is made anew and still shows the notice
        NoticeActivity notice = reading.recreate().get();
        assertEquals("通知25", ((TextView) notice.findViewById(R.id.notice_title)).getText().toString());
        assertEquals("内容25", ((TextView) notice.findViewById(R.id.notice_data)).getText().toString());
        notice.finish();
        // restored after the process was gone, it has no notice to show and closes
        Notice.current = null;
        assertTrue(Robolectric.buildActivity(NoticeActivity.class, notice.getIntent()).setup(new Bundle()).get().isFinishing());
        notices.finish();

        // started again, the newest 20 come from the store and the footer brings the rest
        Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Start.run(2);
        // 26 notices are stored, but the first page lists 20. Tapping the footer brings the
        // remaining 6, so the total is 26.
        notices = openNotices(main, 20);
        list = (ListView) notices.findViewById(R.id.notice_listview);
        Start.run(1);
        notices.findViewById(R.id.question_loading_tv).performClick();
        waitForNotices(list, 26);
        Start.run(2);

        // 20 newer ones synced on top of the stored 20: the footer goes on after the 40 listed
        for (int i = 26; i <= 45; i++)
            server.call("/_control/notice?teamId=G1&title=" + URLEncoder.encode("通知" + i, "UTF-8") + "&data=" + URLEncoder.encode("内容" + i, "UTF-8"));
        notices.finish();
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Start.run(2);
        notices = openNotices(main, 40);
        list = (ListView) notices.findViewById(R.id.notice_listview);
        notices.findViewById(R.id.question_loading_tv).performClick();
        waitForNotices(list, 46);
    }

    @Test
    public void showsTheTeamsMembersWithDetailsAndHeadPicture() {
        Activity main = Start.login(server.address(), "2023001", "123456");
        TeamMemberActivity members = CommunityScreens.openFromChat(main, R.id.member, TeamMemberActivity.class).setup().get();
        // The title carries the member count, 3 for this team.
        Start.expect("成员信息(3)", () -> ((TextView) members.findViewById(R.id.member_title)).getText().toString());
        GridView grid = (GridView) members.findViewById(R.id.member_gridview);
        // at stays -1 when no member matches, and the click below then targets position -1.
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Member) grid.getAdapter().getItem(i)).getTruename().equals("李四"))
                at = i;
        grid.performItemClick(null, at, at);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("姓名: 李四", text(details.getWindow().getDecorView(), R.id.det_name));
        assertEquals("昵称: 小李", text(details.getWindow().getDecorView(), R.id.det_nickname));
        assertEquals("班级: 计科2101", text(details.getWindow().getDecorView(), R.id.det_claz));
        details.findViewById(R.id.det_img).performClick();
        Intent head = shadowOf(members).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), head.getComponent().getClassName());
        // The viewer gets a url for the member's head resource and, in the file extra, a local
        // path to keep it in.
        assertTrue(head.getStringExtra("url").endsWith("dataResourceId=head2"));
        // no copy on the phone yet: the viewer downloads the picture into the file it was given
        // (a missing file decodes to null, as on a phone, not to Robolectric's stand-in bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File file = new File(head.getStringExtra("file"));
        assertFalse(file.exists());
        Robolectric.buildActivity(ImageViewActivity.class, head).setup();
        // The served file's length is the target. The loop polls at most 30 turns until the local
        // copy matches it byte count for byte count.
        long served = new File("stubs/server/files/head2.png").length();
        for (int i = 0; i < 30 && file.length() != served; i++)
            Start.run(1);
        assertEquals(served, file.length());
    }
}
