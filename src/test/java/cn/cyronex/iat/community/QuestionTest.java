/*
 * Tests the team's question list and a question's screen. as posts a question or an answer on the
 * server for a given student number and returns its articleId; openList logs in as 2023001 and
 * walks to the question list; waitForList waits for the progress bar to go. titles joins the
 * static QuestionListActivity.questions into one string, open finds a row by title and builds the
 * question screen from the started intent, and answer sends text through the comment popup. The
 * first test covers search, the own-questions filter, paging of answers and acceptance. The second
 * covers favourites, answers, replies, votes, deletion and sharing.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.haibuzou.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.community.bean.Question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * The query is appended as it is, so callers start it with "&" and encode values with enc.
     * optString gives "" when the reply has no articleId.
     */
    private static String as(String studentNo, String query) throws Exception {
        return new JSONObject(server.call("/_control/as?call=articleSave&studentNo=" + studentNo + query)).optString("articleId");
    }

    /**
     * Form encoding in UTF-8: a space becomes "+" and a "+" becomes "%2B", so "1+1" is sent as
     * "1%2B1" and the server reads the plus as typed.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Logs in as 张三 and goes group tab → 高等数学讨论组 → more → 提问. */
    private static QuestionListActivity openList() {
        QuestionListActivity list = CommunityScreens.openFromChat(Start.login(server.address(), "2023001", "123456"),
                R.id.question, QuestionListActivity.class).setup().get();
        waitForList(list);
        return list;
    }

    private static void waitForList(QuestionListActivity list) {
        // Polls at most 10 turns while the progress bar is visible. It does not fail if the bar
        // stays up, so callers check the result themselves.
        for (int i = 0; i < 10 && list.findViewById(R.id.question_progressBar).getVisibility() == View.VISIBLE; i++)
            Start.run(1);
    }

    /**
     * Every title is followed by "|"; e.g. two questions "a" and "b" give "a|b|", so
     * contains("b|") matches a title that ends in "b".
     */
    private static String titles() {
        StringBuilder s = new StringBuilder();
        for (Question q : QuestionListActivity.questions)
            s.append(q.getTitle()).append('|');
        return s.toString();
    }

    /**
     * The pull-to-refresh widget wraps the real ListView. Its adapter can hold rows that are not
     * questions, hence the instanceof check before comparing titles.
     */
    private static QuestionActivity open(QuestionListActivity list, String title) {
        ListView view = ((PullToRefreshListView) list.findViewById(R.id.question_listview)).getRefreshableView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Question && ((Question) item).getTitle().equals(title)) {
                view.performItemClick(null, i, 0);
                // Built from the intent the list started on the click, then given one turn to
                // load.
                QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
                Start.run(1);
                return question;
            }
        }
        // The message lists every title present, to show what the list held instead.
        throw new AssertionError("no " + title + " in " + titles());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null convertView makes the adapter build a fresh group view from its current data.
     */
    private static View group(ExpandableListView list, int position) {
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    /**
     * The anchor's click opens the comment popup. After sending, it polls at most 10 turns for the
     * "回复成功" toast and then allows one more turn for the list to update.
     */
    private static void answer(View anchor, String text) {
        anchor.performClick();
        View box = CommunityScreens.popup();
        ((EditText) box.findViewById(R.id.comment_edit)).setText(text);
        box.findViewById(R.id.comment_send).performClick();
        for (int i = 0; i < 10 && !"回复成功".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        Start.run(1);
    }

    @Test
    public void listsSearchesPagesAnswersAndTheAskerAcceptsOne() throws Exception {
        // 2023001 asks one question; 2023002 asks another and posts 21 answers under the first
        // through pId.
        String id = as("2023001", "&teamId=G1&type=QUESTION&title=" + enc("极限怎么求"));
        as("2023002", "&teamId=G1&type=QUESTION&title=" + enc("1+1等于几"));
        for (int i = 1; i <= 21; i++)
            as("2023002", "&pId=" + id + "&txt=" + enc("答" + i));
        QuestionListActivity list = openList();
        // This question is not created in the test, so it is already on the server.
        assertTrue(titles().contains("链式法则什么时候用？|"));
        assertTrue(titles().contains("极限怎么求|"));
        ((EditText) list.findViewById(R.id.serach_edittext)).setText("链式");
        list.findViewById(R.id.serach_btn).performClick();
        waitForList(list);
        // Searching "链式" leaves exactly one title.
        assertEquals("链式法则什么时候用？|", titles());
        // what is searched reaches the server as typed
        ((EditText) list.findViewById(R.id.serach_edittext)).setText("1+1");
        list.findViewById(R.id.serach_btn).performClick();
        waitForList(list);
        assertEquals("1+1等于几|", titles());
        ((EditText) list.findViewById(R.id.serach_edittext)).setText("");
        // With the search box emptied, my_layout lists only the questions of 2023001, which here
        // is the one posted above.
        list.findViewById(R.id.my_layout).performClick();
        waitForList(list);
        assertEquals("极限怎么求|", titles());

        // answers come 20 at a time; the next tap brings the 21st
        QuestionActivity question = open(list, "极限怎么求");
        ExpandableListView answers = (ExpandableListView) question.findViewById(R.id.reply_listview);
        ExpandableListAdapter adapter = answers.getExpandableListAdapter();
        // 21 answers exist, but the first page holds 20.
        Start.expect(20, () -> adapter.getGroupCount());
        question.findViewById(R.id.question_loading_tv).performClick();
        Start.expect(21, () -> adapter.getGroupCount());
        // Group 20 is the 21st answer, brought in by the footer tap.
        assertEquals("答21", text(group(answers, 20), R.id.content));

        // the asker accepts one: it moves to the top and the question closes
        assertEquals("未关闭", text(question, R.id.close_state));
        // Group 4 is the fifth answer, "答5". The dialog's close button confirms the acceptance.
        group(answers, 4).findViewById(R.id.caina).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Start.expect("采纳回复成功！", () -> ShadowToast.getTextOfLatestToast());
        assertEquals("已关闭", text(question, R.id.close_state));
        // The accepted answer moves from index 4 to index 0 and its button reads "已采纳".
        assertEquals("答5", text(group(answers, 0), R.id.content));
        assertEquals("已采纳", text(group(answers, 0), R.id.caina));
        // Once the question is closed, voting on another answer is refused with a toast.
        group(answers, 1).findViewById(R.id.top).performClick();
        assertEquals("提问已关闭,不可操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersRepliesVotesFavouritesDeletesAndShares() throws Exception {
        // Gives 2023001 a question of his own to delete at the end.
        as("2023001", "&teamId=G1&type=QUESTION&title=draft");
        QuestionListActivity list = openList();
        QuestionActivity question = open(list, "链式法则什么时候用？");
        ExpandableListView answers = (ExpandableListView) question.findViewById(R.id.reply_listview);
        ExpandableListAdapter adapter = answers.getExpandableListAdapter();
        Start.until(() -> adapter.getGroupCount() > 0);
        // The count before answering: the new own answer lands at index before, which the deletion
        // below uses.
        int before = adapter.getGroupCount();
        assertEquals("求复合函数的导数时用。", text(group(answers, 0), R.id.content));

        // 张三 has it among his favourites: unfavourite, then favourite again
        assertEquals("1", text(question, R.id.favorite_num));
        question.findViewById(R.id.favorite_img).performClick();
        Start.expect("0", () -> text(question, R.id.favorite_num));
        question.findViewById(R.id.favorite_img).performClick();
        Start.expect("1", () -> text(question, R.id.favorite_num));

        answer(question.findViewById(R.id.reply), "用于复合函数");
        // One group more as soon as answer has returned.
        assertEquals(before + 1, adapter.getGroupCount());
        // a reply under the first answer, shown when its replies are expanded
        answer(group(answers, 0).findViewById(R.id.content), "补充一下");
        group(answers, 0).findViewById(R.id.more).performClick();
        // The reply is the last child of group 0 once more expands it.
        Start.expect("补充一下", () -> text(adapter.getChildView(0, adapter.getChildrenCount(0) - 1, true, null, answers), R.id.content));
        // votes: one per answer
        String low = text(group(answers, 0), R.id.low);
        group(answers, 0).findViewById(R.id.low).performClick();
        Start.expect("(" + (Integer.parseInt(low.replaceAll("\\D", "")) + 1) + ")", () -> text(group(answers, 0), R.id.low));
        // After a down vote, the up vote on the same answer is refused.
        group(answers, 0).findViewById(R.id.top).performClick();
        assertEquals("你已经踩过", ShadowToast.getTextOfLatestToast());
        // delete the own answer
        group(answers, before).findViewById(R.id.del_accept).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Start.expect(before, () -> adapter.getGroupCount());

        // share into a team chat
        question.findViewById(R.id.quote).performClick();
        Intent share = shadowOf(question).getNextStartedActivity();
        assertEquals(QuoteActivity.class.getName(), share.getComponent().getClassName());
        // The share intent carries the current question's id.
        assertEquals(Question.current.getQuestionId(), share.getStringExtra("quiz_id"));

        // an own question can be deleted
        question.finish();
        QuestionActivity draft = open(list, "draft");
        draft.findViewById(R.id.question_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Start.expect("提问删除成功！", () -> ShadowToast.getTextOfLatestToast());
        // Deletion also removes the title from the static list that titles reads.
        assertFalse(titles().contains("draft|"));
    }
}
