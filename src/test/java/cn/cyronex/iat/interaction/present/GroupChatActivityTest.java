/*
 * Exercises the group discussion screen, GroupChatActivity, against the class-rule server's
 * classroom side on the next port. chat() enters the lesson as a student, puts the student in
 * group 1, opens act 7 as the teacher and goes from the act screen to its chat. The tests cover
 * text, teacher messages, gallery images, and the long-press menu to copy, withdraw and delete.
 * They also cover the teacher's withdrawal and closing, a recorded voice clip, and paging in older
 * messages. Stored messages are read back through Act.current.getMsgs. Name order runs
 * loadsOlderMessages after discussesInTheGroup, which leaves the 22 messages it pages through.
 */
package cn.cyronex.iat.interaction.present;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.haibuzou.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.cyronex.iat.DeviceAudioRecord;
import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.ClazzMsg;
import cn.cyronex.iat.interaction.bean.Lesson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatActivityTest {
    /**
     * Shared by all tests, so messages sent in one test are still on the server in the next.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    @After
    public void leave() {
        // Reuses the teardown of PersentLessonActivityTest after every test.
        new PersentLessonActivityTest().leave();
    }

    private static int cls() {
        // The classroom side listens one port above the server.
        return server.port() + 1;
    }

    /** The shown message rows, waiting until there are n. */
    private static ListView rows(GroupChatActivity chat, int n) {
        // Rows live in the list wrapped by the pull-to-refresh view.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_listView)).getRefreshableView();
        // Waits up to ten rounds for at least n rows, then requires exactly n.
        for (int i = 0; i < 10 && list.getAdapter().getCount() < n; i++)
            Start.run(1);
        assertEquals(n, list.getAdapter().getCount());
        return list;
    }

    private static View row(ListView list, int i) {
        // Builds the row with no view to reuse, so it reflects only the message at i.
        return list.getAdapter().getView(i, null, list);
    }

    /** Long-presses a row's text and taps an item of the menu that opens. */
    private static void menu(ListView list, int i, int item) {
        row(list, i).findViewById(R.id.tv_chatcontent).performLongClick();
        // The menu is the application's latest popup window; item picks copy, withdraw or delete.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void discussesInTheGroup() throws Exception {
        GroupChatActivity chat = chat("2023001");
        IatApplication iApp = (IatApplication) chat.getApplication();
        assertEquals("第1组", ((TextView) chat.findViewById(R.id.team_name)).getText().toString());

        // text
        ((EditText) chat.findViewById(R.id.msg_edittext)).setText("大家好");
        chat.findViewById(R.id.msg_send).performClick();
        ListView list = rows(chat, 1);
        assertEquals("大家好", ((TextView) row(list, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
        // The input is cleared once the text has been sent.
        Start.expect("", () -> ((EditText) chat.findViewById(R.id.msg_edittext)).getText().toString());

        // the teacher's message arrives
        server.call(cls(), "/_teacher/chat?group=1&text=" + Uri.encode("请讨论"));
        list = rows(chat, 2);
        assertEquals("请讨论", ((TextView) row(list, 1).findViewById(R.id.tv_chatcontent)).getText().toString());
        assertEquals("王老师", ((TextView) row(list, 1).findViewById(R.id.chat_name)).getText().toString());

        // an image from the gallery
        File picked = new File(iApp.getUserDataPath(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 64 by 48 PNG in the data folder, given to the screen as the gallery's pick.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.choosepic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        list = rows(chat, 3);
        JSONArray sent = new JSONObject(server.call(cls(), "/_teacher/state")).getJSONArray("chat");
        // The image is the third message sent, index 2, and is sent with type "2".
        assertEquals("2", sent.getJSONObject(2).getString("type"));
        // The message content is the file name under the lesson's chatFile folder; the loop waits
        // up to 20 rounds for its bytes.
        File image = new File(iApp.getUserDataPath() + "/C001/L001/chatFile/" + sent.getJSONObject(2).getString("content"));
        for (int i = 0; i < 20 && image.length() == 0; i++)
            Start.run(1);
        assertTrue(image.length() > 0);

        // copy the teacher's message, withdraw one's own, delete one locally
        menu(list, 1, R.id.copy);
        assertEquals("请讨论", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        menu(list, 0, R.id.reback);
        // Waits up to five rounds until the first stored message is marked withdrawn.
        for (int i = 0; i < 5 && !Act.current.getMsgs(iApp.getEachDBManager()).get(0).getState().equals("CHEXIAO"); i++)
            Start.run(1);
        View revoked = row(list, 0).findViewById(R.id.chexiao);
        assertEquals(View.VISIBLE, revoked.getVisibility());
        assertEquals("你撤回了一条消息", ((TextView) revoked).getText().toString());
        // a row that reuses the withdrawn one's view shows its sender's name again
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, row(list, 0), list).findViewById(R.id.chat_name).getVisibility());
        menu(list, 1, R.id.delete);
        // Deleting is local only: three rows minus one leaves two, both on screen and in storage.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, Act.current.getMsgs(iApp.getEachDBManager()).size());

        // The reply to the first message carries its "num", which the withdrawal below needs.
        String first = server.call(cls(), "/_teacher/chat?group=1&text=m1");
        for (int i = 2; i <= 20; i++)
            server.call(cls(), "/_teacher/chat?group=1&text=m" + i);
        // Two kept rows plus m1 to m20 make 22.
        rows(chat, 22);
        // the teacher withdraws m1; m2's row, drawn in m1's view, still names the teacher
        server.call(cls(), "/_teacher/quash?num=" + new JSONObject(first).getInt("num"));
        // m1 is stored third, after the withdrawn text and the image, so index 2 turns withdrawn.
        Start.until(() -> Act.current.getMsgs(iApp.getEachDBManager()).get(2).getState().equals("CHEXIAO"));
        // Position 3 is m2, drawn into the view just used for m1 at position 2.
        View m2 = list.getAdapter().getView(3, row(list, 2), list);
        assertEquals(View.VISIBLE, m2.findViewById(R.id.chat_name).getVisibility());
        assertEquals("王老师", ((TextView) m2.findViewById(R.id.chat_name)).getText().toString());

        // the teacher closes the discussion with the group's mark: the input hides
        server.call(cls(), "/_teacher/close?act=7&score=6&group=1");
        // Closing reaches the screen asynchronously; the loop waits up to five rounds for the
        // input to hide.
        for (int i = 0; i < 5 && chat.findViewById(R.id.send_layout).getVisibility() == View.VISIBLE; i++)
            Start.run(1);
        assertEquals(View.GONE, chat.findViewById(R.id.send_layout).getVisibility());
        // The score from the close call, 6, is stored on the act.
        assertEquals(6, Act.current.getContent().getGotScore());
    }

    /** Holds the record button over a second: the clip goes to the PC and comes back as a voice item; a tap plays it. */
    @Test
    @Config(shadows = DeviceAudioRecord.class)
    public void recordsSendsAndPlaysAVoiceClip() throws Exception {
        GroupChatActivity chat = chat("2023001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        List<DataSource> played = new ArrayList<>();
        // Each source played is recorded, and every clip reports a duration of 1000 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        int before = ((PullToRefreshListView) chat.findViewById(R.id.chat_listView)).getRefreshableView().getAdapter().getCount();
        // Switches from text input to the record button.
        chat.findViewById(R.id.yuyinwenben_qiehuan).performClick();
        int[] at = new int[2];
        chat.findViewById(R.id.luyin_btn).getLocationInWindow(at);
        String dataPath = ((IatApplication) chat.getApplication()).getUserDataPath();

        // the recorder writes <start ms>.amr into the data folder; Robolectric's writes nothing
        long from = System.currentTimeMillis();
        // The presses land 5 pixels inside the button's top-left corner.
        chat.onTouchEvent(MotionEvent.obtain(from, from, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // Writes an .amr file for every millisecond since the press, so the name the recorder
        // picked exists whichever millisecond it used.
        for (long t = from; t <= System.currentTimeMillis(); t++)
            try (FileOutputStream out = new FileOutputStream(new File(dataPath, t + ".amr"))) {
                out.write("#!AMR\n".getBytes());
            }
        // Holds for 1.1 s, longer than the one second the clip needs.
        Thread.sleep(1100);
        chat.onTouchEvent(MotionEvent.obtain(from, from + 1100, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        // the popup stays with its hints hidden: nothing of it may darken the chat
        assertNull(chat.findViewById(R.id.rcChat_popup).getBackground());

        // The clip adds exactly one row.
        ListView list = rows(chat, before + 1);
        JSONArray sent = new JSONObject(server.call(cls(), "/_teacher/state")).getJSONArray("chat");
        JSONObject voice = sent.getJSONObject(sent.length() - 1);
        // Voice messages are sent with type "3".
        assertEquals("3", voice.getString("type"));
        assertEquals("2023001", voice.getString("creatorId"));
        View row = row(list, before);
        assertEquals(View.VISIBLE, row.findViewById(R.id.yuyin_layout).getVisibility());
        // The 1000 ms duration is shown as 1''.
        assertEquals("1''", ((TextView) row.findViewById(R.id.iea_tv_voicetime1)).getText().toString());
        File clip = new File(dataPath + "/C001/L001/chatFile/" + voice.getString("content"));
        for (int i = 0; i < 20 && !clip.exists(); i++)
            Start.run(1);
        assertTrue(clip.exists());

        // a tap plays the downloaded clip and animates the bubble
        row.findViewById(R.id.iea_iv_voiceLine).performClick();
        assertTrue(((ClazzMsg) list.getAdapter().getItem(before)).isPlaying());
        assertTrue(((AnimationDrawable) row.findViewById(R.id.iea_ll_singer).getBackground()).isRunning());
        assertEquals(DataSource.toDataSource(clip.getAbsolutePath()), played.get(played.size() - 1));
    }

    /** From the start: enters the lesson in group 1, opens the discussion act and its chat. */
    private static GroupChatActivity chat(String student) throws Exception {
        PersentLessonActivity lesson = PersentLessonActivityTest.enter(server, student).get();
        // Group 1 is set before act 7 opens, so the student joins the group discussion.
        server.call(cls(), "/_teacher/setgroup?student=" + student + "&group=1");
        server.call(cls(), "/_teacher/open?act=7");
        ListView acts = (ListView) lesson.findViewById(R.id.lesson_act_list);
        // Waits for the opened act and for the lesson to know the student's group.
        Start.until(() -> acts.getAdapter().getCount() > 0 && "1".equals(Lesson.current.getGroupId()));
        // Taps the first row, which the wait above guarantees exists.
        acts.performItemClick(acts.getAdapter().getView(0, null, acts), 0, 0);
        Activity screen = Robolectric.buildActivity(ActActivityCur.class, shadowOf(lesson).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.chat).performClick();
        // The chat screen is started by the act screen's chat button.
        return Robolectric.buildActivity(GroupChatActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** Runs after discussesInTheGroup (name order), in a new application as after a restart. */
    @Test
    public void loadsOlderMessages() throws Exception {
        GroupChatActivity chat = chat("2023001");
        PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.chat_listView);
        // Only the 20 newest of the 22 messages left by the earlier test show at first.
        assertEquals(20, pull.getRefreshableView().getAdapter().getCount());
        // Starting a refresh asks for older messages; the loop waits up to five rounds for the
        // success toast.
        pull.setRefreshing(true);
        for (int i = 0; i < 5 && !"加载成功".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        // The two older messages join the list: 20 + 2 = 22.
        assertEquals(22, pull.getRefreshableView().getAdapter().getCount());
    }
}
