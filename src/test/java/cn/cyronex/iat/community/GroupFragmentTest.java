/*
 * Tests the group tab's team list against one server instance shared by the whole class through
 * the class rule. Each test logs in as 2023001, taps the group tab and reads rows through row and
 * text, which build fresh row views from the adapter. The first test posts chat messages and
 * changes the term through the server's control calls and checks each row's preview, time and red
 * dot. The second relaunches the main screen and checks that article counts alone light the dots
 * in the list, in the chat screen and in its more popup.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {
    /**
     * A ClassRule is applied once around the whole class, so both tests talk to the same server
     * and can see what the other left behind.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Passing no recycled view makes the adapter build a new row from its current data, so this
     * works even when the ListView has not laid out its children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTeamsWithLiveMessagesUnreadCountsAndDotsAndSwitchesTheTerm() throws Exception {
        Activity main = Start.login(server.address(), "2023001", "123456");
        main.findViewById(R.id.nav_group).performClick();
        Start.run(2);
        View group = GroupFragment.current.getView();
        ListView list = (ListView) group.findViewById(R.id.group_list);
        // The logged-in student belongs to three teams; row 0 is the class discussion team that
        // receives the messages below.
        Start.expect(3, () -> list.getCount());
        assertEquals("高等数学讨论组", text(row(list, 0), R.id.group_name_tv));

        // another member writes twice; the messages come over the chat WebSocket
        server.call("/_control/as?call=chatSave&studentNo=2023002&toId=G1&data=" + URLEncoder.encode("第一条", "UTF-8"));
        // Both messages come from student 2023002 into team G1, so for 2023001 they are unread.
        server.call("/_control/as?call=chatSave&studentNo=2023002&toId=G1&data=" + URLEncoder.encode("第二条", "UTF-8"));
        // Polls at most 20 turns and stops as soon as row 0's preview shows the second message.
        for (int i = 0; i < 20 && !text(row(list, 0), R.id.group_msg_tv).contains("第二条"); i++)
            Start.run(1);
        // The preview is the unread count in brackets, then the sender's name and the latest text.
        // Two messages give "[2条]".
        assertEquals("[2条] 李四: 第二条", text(row(list, 0), R.id.group_msg_tv));
        // one chat socket, and the app holds it (for its heartbeat)
        assertTrue(GroupFragment.wsManager.isWsConnected());
        // The server's state call counts open sockets. 1 means the list and the chat share a
        // single connection.
        assertEquals(1, new JSONObject(server.call("/_control/state")).getInt("sockets"));
        // The time column is two digits, a colon and two digits, e.g. "14:05".
        assertTrue(text(row(list, 0), R.id.group_time_tv).matches("\\d\\d:\\d\\d"));
        // Only the team that got new messages shows the dot; row 1 received nothing.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.group_red_point).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.group_red_point).getVisibility());

        // the wheel picks the old term: no teams there, and the class team belongs to the current term only
        group.findViewById(R.id.choose_term).performClick();
        // The term picker is the dialog the choose_term click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) dialog.findViewById(R.id.term_view);
        // Position 0 on the wheel is the older term, as the label asserted below shows.
        wheel.setSelection(0);
        dialog.findViewById(R.id.term_sure).performClick();
        // Polls at most 10 turns until the list empties.
        for (int i = 0; i < 10 && list.getCount() > 0; i++)
            Start.run(1);
        assertEquals("2025-2026学年第二学期", ((TextView) group.findViewById(R.id.choose_term)).getText().toString());
        assertEquals(0, list.getCount());
    }

    @Test
    public void afterARestartArticleCountsLightTheDots() throws Exception {
        Activity main = Start.login(server.address(), "2023001", "123456");
        // Building a new MainActivity from the launcher intent starts the app again while the
        // login stays stored.
        Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Start.run(3);
        main.findViewById(R.id.nav_group).performClick();
        Start.run(1);
        ListView list = (ListView) GroupFragment.current.getView().findViewById(R.id.group_list);
        // articleCnts: 高等数学讨论组 has others' new article, question and notice; 程序设计小组 nothing new
        Start.expect(View.VISIBLE, () -> row(list, 0).findViewById(R.id.group_red_point).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.group_red_point).getVisibility());
        list.performItemClick(null, 0, 0);
        // The chat screen is built from the intent the main screen started when the row was
        // tapped.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The dot on the more button sums up the three dots asserted inside its popup.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.more_red_point).getVisibility());
        chat.findViewById(R.id.more).performClick();
        View more = CommunityScreens.popup();
        assertEquals(View.VISIBLE, more.findViewById(R.id.art_red_point).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.quiz_red_point).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.not_red_point).getVisibility());
    }
}
