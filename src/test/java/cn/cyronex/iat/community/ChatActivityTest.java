/*
 * Drives the group chat screen against a class-wide server rule. Each test logs in as student
 * 2023001, opens the first team on the group tab, and works the chat through clicks, long clicks,
 * touch events and activity results. Other members' messages are injected with the server's
 * chatSave control call and arrive over the socket held by GroupFragment.wsManager, so tests wait
 * on socket state and row counts rather than fixed delays. The server keeps messages between
 * tests, so a chat may open with older history. For that reason, checks count rows relative to a
 * count taken first.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.haibuzou.library.PullToRefreshListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import cn.cyronex.iat.DeviceAudioRecord;
import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.community.bean.Msg;
import cn.cyronex.iat.interaction.common.ImageViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * One server serves the whole class, so chat history posted by one test is still stored when
     * the next one logs in.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Logs in as 张三 (or restarts the app) and opens the chat of 高等数学讨论组 from the group tab. */
    private static ChatActivity openChat(Activity main) {
        main.findViewById(R.id.nav_group).performClick();
        // the chat socket opens, then the history missed since the last run (other tests of this class) is fetched
        for (int i = 0; i < 20 && (GroupFragment.wsManager == null || !GroupFragment.wsManager.isWsConnected()); i++)
            Start.run(1);
        Start.run(2);
        ListView teams = (ListView) GroupFragment.current.getView().findViewById(R.id.group_list);
        Start.until(() -> teams.getCount() > 0);
        teams.performItemClick(null, 0, 0);
        // Clicking row 0 makes the main activity start ChatActivity, which is built here from the
        // intent it started.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Reads the row count each round and stops once two reads in a row agree. Because n starts
        // at -1, at least two rounds run: for example, reads of 12 and then 12 end the loop. The
        // loop runs ten rounds at most.
        for (int n = -1, i = 0; i < 10 && list(chat).getAdapter().getCount() != n; i++) {
            n = list(chat).getAdapter().getCount();
            Start.run(2);
        }
        return chat;
    }

    private static ListView list(ChatActivity chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.chat_listView)).getRefreshableView();
    }

    private static View row(ChatActivity chat, int position) {
        ListView list = list(chat);
        // Creates a fresh row view for the position, with no view to reuse, so its text matches
        // the adapter's data at the moment of the call.
        return list.getAdapter().getView(position, null, list);
    }

    private static View last(ChatActivity chat) {
        return row(chat, list(chat).getCount() - 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void post(String studentNo, String data, String more) throws Exception {
        // Adds a message from the given student to team G1 through the server's control call. The
        // text is URL-encoded, and more carries any extra query parameters, such as a message
        // type.
        server.call("/_control/as?call=chatSave&studentNo=" + studentNo + "&toId=G1&data=" + URLEncoder.encode(data, "UTF-8") + more);
    }

    /** Waits until the list shows at least count rows (history from other tests may add older ones). */
    private static void waitFor(ChatActivity chat, int count) {
        for (int i = 0; i < 20 && list(chat).getCount() < count; i++)
            Start.run(1);
        // Only a lower bound is asserted, because older history can add rows.
        assertTrue(list(chat).getCount() >= count);
    }

    /** Type and data of every message the chat holds. */
    private static String messages(ChatActivity chat) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
            Msg msg = (Msg) list(chat).getAdapter().getItem(i);
            // Renders each message as type:data|, so checks can look for a message's text or type
            // prefix anywhere in the chat.
            s.append(msg.getType()).append(':').append(msg.getData()).append('|');
        }
        return s.toString();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.msg_edittext)).setText(text);
        chat.findViewById(R.id.msg_send).performClick();
    }

    private static View popupItem(int id) {
        return CommunityScreens.popup().findViewById(id);
    }

    @Test
    public void readsAMembersMessageSendsTextAndWithdrawsIt() throws Exception {
        ChatActivity chat = openChat(Start.login(server.address(), "2023001", "123456"));
        assertEquals("高等数学讨论组", ((TextView) chat.findViewById(R.id.team_name)).getText().toString());
        post("2023002", "有人在吗", "");
        Start.expect("有人在吗", () -> text(last(chat), R.id.tv_chatcontent));
        assertEquals("李四", text(last(chat), R.id.chat_name));

        send(chat, "在的");
        Start.expect("在的", () -> text(last(chat), R.id.tv_chatcontent));
        // the row comes over the socket, the box is cleared when the send's own answer comes
        Start.expect("", () -> ((EditText) chat.findViewById(R.id.msg_edittext)).getText().toString());

        // an own message under two minutes old can be withdrawn; everyone then sees the notice
        last(chat).findViewById(R.id.tv_chatcontent).performLongClick();
        popupItem(R.id.reback).performClick();
        for (int i = 0; i < 10 && last(chat).findViewById(R.id.chexiao).getVisibility() != View.VISIBLE; i++)
            Start.run(1);
        assertEquals(View.VISIBLE, last(chat).findViewById(R.id.chexiao).getVisibility());
        assertEquals(View.GONE, last(chat).findViewById(R.id.tv_chatcontent).getVisibility());
        Start.expect("消息撤销成功！", ShadowToast::getTextOfLatestToast);
        // another member's message offers no withdrawal
        row(chat, list(chat).getCount() - 2).findViewById(R.id.tv_chatcontent).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.reback).getVisibility());
        // the next own message, drawn in the withdrawn row's view, shows its sender's name again
        send(chat, "好的");
        Start.expect("好的", () -> text(last(chat), R.id.tv_chatcontent));
        // Passing the withdrawn row's view as the convert view reproduces list recycling. This
        // checks that getView sets the name's visibility for the new message instead of keeping
        // the withdrawn row's state.
        View reused = list(chat).getAdapter().getView(list(chat).getCount() - 1, row(chat, list(chat).getCount() - 2), list(chat));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.chat_name).getVisibility());

        // a message posted while the socket was down (as when a sent one did not come back) shows with the reconnect's catch-up
        GroupFragment.wsManager.stopConnect();
        post("2023002", "刚才断线了", "");
        GroupFragment.current.webSocketConnect();
        Start.expect("刚才断线了", () -> text(last(chat), R.id.tv_chatcontent));
    }

    @Test
    public void pullingDownLoadsOlderMessagesAfterARestart() throws Exception {
        Activity main = Start.login(server.address(), "2023001", "123456");
        ChatActivity chat = openChat(main);
        // before counts history from earlier tests, so the 25 posts are awaited relative to it,
        // while stored records the full total for the expected count after the pull.
        int before = list(chat).getCount();
        for (int i = 1; i <= 25; i++)
            post("2023002", "第" + i + "条", "");
        waitFor(chat, before + 25);
        int stored = list(chat).getCount();
        chat.finish();

        // started again, the chat holds the newest 20; a pull brings the next older ones
        Intent launcher = chat.getPackageManager().getLaunchIntentForPackage(chat.getPackageName());
        chat = openChat(Robolectric.buildActivity(cn.cyronex.iat.MainActivity.class, launcher).setup().get());
        assertEquals(20, list(chat).getCount());
        assertEquals("第25条", text(last(chat), R.id.tv_chatcontent));
        ((PullToRefreshListView) chat.findViewById(R.id.chat_listView)).setRefreshing(true);
        for (int i = 0; i < 10 && list(chat).getCount() == 20; i++)
            Start.run(1);
        // The pull adds up to 20 older messages. With stored at 33, the list grows from 20 to 33;
        // with 40 or more, it stops at 40.
        assertEquals(Math.min(40, stored), list(chat).getCount());
        assertEquals("加载成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textMustBeNonEmptyAndWithinThreeHundredChineseCharacters() throws Exception {
        ChatActivity chat = openChat(Start.login(server.address(), "2023001", "123456"));
        int before = list(chat).getCount();
        // An empty text is refused with a toast before anything is sent.
        send(chat, "");
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 301; i++)
            s.append("字");
        // 301 Chinese characters exceed the limit; after two rounds, that text must not be among
        // the chat's messages.
        send(chat, s.toString());
        assertEquals("超过字数限制(300)", ShadowToast.getTextOfLatestToast());
        Start.run(2);
        assertFalse(messages(chat).contains(s.toString()));
        // 300 Chinese characters, or 600 ASCII ones, fit
        send(chat, s.substring(1));
        // Each accepted send is awaited as one more row: before + 1, then before + 2.
        waitFor(chat, before + 1);
        StringBuilder a = new StringBuilder();
        for (int i = 0; i < 600; i++)
            a.append('a');
        send(chat, a.toString());
        waitFor(chat, before + 2);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Builds an event at the given window coordinates, with down time and event time both set
        // to now and no meta state; callers pass it straight to the chat's onTouchEvent.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    @Config(shadows = DeviceAudioRecord.class)
    public void voiceClipsUnderASecondOrSlidUpAreDroppedAndHeldOnesAreSent() throws Exception {
        ChatActivity chat = openChat(Start.login(server.address(), "2023001", "123456"));
        // Recording needs RECORD_AUDIO granted, and the recorder runs under the DeviceAudioRecord
        // shadow set by @Config.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // every clip reads as 2.3 s long, as a device's player would report it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2300, 0));
        int before = list(chat).getCount();
        // The switch button has to make luyin_btn visible, which is checked before any touch is
        // sent.
        chat.findViewById(R.id.yuyinwenben_qiehuan).performClick();
        Start.run(1);
        View button = chat.findViewById(R.id.luyin_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Touches land 5 px inside the button's top-left corner in window coordinates, so they
        // fall on the button.
        float x = at[0] + 5, y = at[1] + 5;
        String dataPath = ((IatApplication) chat.getApplication()).getUserDataPath();

        // let go at once: too short
        chat.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rcChat_popup).getVisibility());
        chat.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals("录音时间过短", ((TextView) chat.findViewById(R.id.shanghua2)).getText().toString());

        // slide up off the button: cancelled
        Start.run(1);
        chat.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // After holding for 1.1 s, moving to 50 px above the button's top switches the hint to
        // cancel. Lifting there hides the popup, and two rounds later no type 3 message has been
        // added.
        Thread.sleep(1100);
        chat.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, at[1] - 50));
        assertEquals("手指松开,取消发送", ((TextView) chat.findViewById(R.id.shanghua2)).getText().toString());
        chat.onTouchEvent(touch(MotionEvent.ACTION_UP, x, at[1] - 50));
        assertEquals(View.GONE, chat.findViewById(R.id.rcChat_popup).getVisibility());
        Start.run(2);
        assertFalse(messages(chat).contains("3:"));

        // held over a second: sent as a voice message (the recorder writes <start ms>.amr)
        long from = System.currentTimeMillis();
        chat.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        long to = System.currentTimeMillis();
        for (long t = from; t <= to; t++)
            try (FileOutputStream out = new FileOutputStream(new File(dataPath, t + ".amr"))) {
                out.write("#!AMR\n".getBytes());
            }
        // 1.1 s is past the one-second minimum, so the up that follows sends the clip.
        Thread.sleep(1100);
        chat.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        // the popup stays with its hints hidden: nothing of it may darken the chat
        assertNull(chat.findViewById(R.id.rcChat_popup).getBackground());
        // it is shown once its length is read from the downloaded file; a tap plays it
        waitFor(chat, before + 1);
        // The duration text is checked repeatedly until it is filled; the player reports 2300 ms,
        // which is shown as 3''.
        Start.until(() -> !text(last(chat), R.id.iea_tv_voicetime1).isEmpty());
        assertEquals(View.VISIBLE, last(chat).findViewById(R.id.yuyin_layout).getVisibility());
        assertEquals("3''", text(last(chat), R.id.iea_tv_voicetime1));
        // Tapping the voice line is expected to mark that message as playing.
        last(chat).findViewById(R.id.iea_iv_voiceLine).performClick();
        assertTrue(((Msg) list(chat).getAdapter().getItem(list(chat).getCount() - 1)).isPlaying());
    }

    @Test
    public void sendsAGalleryImageAndOpensItFullScreen() throws Exception {
        ChatActivity chat = openChat(Start.login(server.address(), "2023001", "123456"));
        int before = list(chat).getCount();
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        // Writes a 64 by 48 JPEG at quality 90 into the cache dir to serve as the image picked
        // from the gallery.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.choosepic).performClick();
        // The album choice in the dialog starts an activity for result. Its intent is answered
        // with RESULT_OK and the file's URI, as a gallery app would answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(chat, before + 1);
        View image = last(chat).findViewById(R.id.chat_img);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen view receives the image as a URL on the server's chatFile download path.
        assertTrue(full.getStringExtra("url").contains("/control/control/chatFile?chatId="));
    }

    @Test
    public void profileCopyDeleteSharedArticleAndClearingTheHistory() throws Exception {
        ChatActivity chat = openChat(Start.login(server.address(), "2023001", "123456"));
        int before = list(chat).getCount();
        post("2023002", "复制我", "");
        // The second post carries type 4 and articleId R1; the checks below treat it as a
        // shared-article message whose link opens R1.
        post("2023002", "导数的定义与几何意义", "&type=4&articleId=R1");
        waitFor(chat, before + 2);

        // the sender's profile
        row(chat, list(chat).getCount() - 2).findViewById(R.id.iv_userhead).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("姓名: 李四", ((TextView) profile.findViewById(R.id.det_name)).getText().toString());
        assertEquals("班级: 计科2101", ((TextView) profile.findViewById(R.id.det_claz)).getText().toString());

        // copy, then delete on this phone only
        row(chat, list(chat).getCount() - 2).findViewById(R.id.tv_chatcontent).performLongClick();
        popupItem(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clip.getText().toString());
        // A fresh long click opens the popup again for delete, which removes the message only from
        // this chat's list.
        row(chat, list(chat).getCount() - 2).findViewById(R.id.tv_chatcontent).performLongClick();
        popupItem(R.id.delete).performClick();
        assertFalse(messages(chat).contains("复制我"));

        // the shared article opens from its link
        assertEquals("[文章] 导数的定义与几何意义", text(last(chat), R.id.aq_title));
        last(chat).findViewById(R.id.art_quiz_layout).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("R1", open.getStringExtra("art_id"));

        // clear the history from the "more" menu
        chat.findViewById(R.id.more).performClick();
        // The del item in the more popup asks for confirmation, and the dialog's close button
        // confirms; the list must then be empty.
        popupItem(R.id.del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertEquals(0, list(chat).getCount());
    }
}
