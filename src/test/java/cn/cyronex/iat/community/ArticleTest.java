/*
 * Drives the article screens of the community module against a class-wide HTTP server rule. Each
 * test logs in as student 2023001, opens team G1's article list from the chat screen and works it
 * through clicks. Articles and password changes are set up with the server's /_control calls.
 * Because one server serves every test of the class, data posted in one test can show up in
 * another. The helpers repeatedly call Start.run until a progress bar hides, a toast appears or a
 * count is reached, so assertions see the result of asynchronous loads.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.haibuzou.library.PullToRefreshListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.community.bean.Article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * A class rule, so one server lives for all tests of the class. This is why the last test puts
     * back the password it changes, keeping later logins working.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Logs in as 张三 and goes group tab → 高等数学讨论组 → more → 文章. */
    private static ArticleListActivity openList() {
        ArticleListActivity list = CommunityScreens.openFromChat(Start.login(server.address(), "2023001", "123456"),
                R.id.article, ArticleListActivity.class).setup().get();
        waitForList(list);
        return list;
    }

    private static ListView listView(ArticleListActivity list) {
        return ((PullToRefreshListView) list.findViewById(R.id.article_listview)).getRefreshableView();
    }

    private static void waitForList(ArticleListActivity list) {
        // Calls Start.run(1) at most ten times while the progress bar is visible, so a load that
        // never finishes ends the wait instead of hanging; callers then assert on whatever has
        // loaded.
        for (int i = 0; i < 10 && list.findViewById(R.id.article_progressBar).getVisibility() == View.VISIBLE; i++)
            Start.run(1);
    }

    private static String titles(ArticleListActivity list) {
        // Joins the titles from the static ArticleListActivity.articles, each followed by '|'. An
        // empty list therefore yields "", and a check such as startsWith(title + "|") cannot match
        // a longer title.
        StringBuilder s = new StringBuilder();
        for (Article a : ArticleListActivity.articles)
            s.append(a.getTitle()).append('|');
        return s.toString();
    }

    private static ArticleActivity open(ArticleListActivity list, String title) {
        ListView view = listView(list);
        // The adapter can hold rows that are not articles, hence the instanceof check. Clicking
        // the matching position makes the list start ArticleActivity, whose intent is taken from
        // the shadow and used to build and set up the activity.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Article && ((Article) item).getTitle().equals(title)) {
                view.performItemClick(null, i, 0);
                ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
                Start.run(1);
                return article;
            }
        }
        // The failure message lists the titles present, showing what the list held instead.
        throw new AssertionError("no " + title + " in " + titles(list));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTwentyAPageFiltersSortsSearchesAndOpensOne() throws Exception {
        // Posts 21 articles by student 2023002 to G1. The expected total of 23 after a second page
        // counts these 21 plus two already stored: one page of 20, then 3 more.
        for (int i = 1; i <= 21; i++)
            server.call("/_control/as?call=articleSave&studentNo=2023002&teamId=G1&type=ARTICLE&title="
                    + URLEncoder.encode("练习" + i, "UTF-8") + "&summary=x");
        ArticleListActivity list = openList();
        assertEquals(20, ArticleListActivity.articles.size());
        TextView more = (TextView) list.findViewById(R.id.question_loading_tv);
        assertEquals("点击加载更多", more.getText().toString());
        // Clicking the footer fetches the next page. Once the total reaches 23 the footer is
        // expected to be GONE, since nothing is left to load.
        more.performClick();
        Start.expect(23, () -> ArticleListActivity.articles.size());
        assertEquals(View.GONE, more.getVisibility());

        // most liked first: 导数的定义与几何意义 has the only like
        list.findViewById(R.id.zan_order).performClick();
        waitForList(list);
        assertTrue(titles(list).startsWith("导数的定义与几何意义|"));
        // mine, then my favourites (none yet)
        list.findViewById(R.id.my_layout).performClick();
        waitForList(list);
        assertEquals("求导法则小结|", titles(list));
        list.findViewById(R.id.favorite_layout).performClick();
        waitForList(list);
        assertEquals("", titles(list));
        // keyword search over all
        list.findViewById(R.id.all_layout).performClick();
        waitForList(list);
        ((EditText) list.findViewById(R.id.serach_edittext)).setText("导数");
        list.findViewById(R.id.serach_btn).performClick();
        waitForList(list);
        assertEquals("导数的定义与几何意义|", titles(list));

        ArticleActivity article = open(list, "导数的定义与几何意义");
        assertEquals("导数的定义与几何意义", text(article, R.id.article_title));
        assertEquals("作者:小李", text(article, R.id.creater_nickname));
        assertEquals("标签:[导数定义] ", text(article, R.id.labels));
    }
    private static View group(ExpandableListView list, int position) {
        // Builds a fresh group view from the adapter on each call, so reads after a change see the
        // adapter's current data instead of a view already drawn.
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    private static void comment(ArticleActivity article, View anchor, String text) {
        // Clicking the anchor opens the comment popup. After send, it waits at most ten rounds for
        // the 评论成功 toast, then runs one more round before returning.
        anchor.performClick();
        View box = CommunityScreens.popup();
        ((EditText) box.findViewById(R.id.comment_edit)).setText(text);
        box.findViewById(R.id.comment_send).performClick();
        for (int i = 0; i < 10 && !"评论成功".equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        Start.run(1);
    }

    @Test
    public void readsFavouritesLikesOnceCommentsRepliesVotesAndShares() throws Exception {
        ArticleListActivity list = openList();
        ArticleActivity article = open(list, "导数的定义与几何意义");
        // Both counts are read first, so the checks below work from whatever the server holds
        // instead of fixed numbers.
        String favourites = text(article, R.id.favorite_num);
        String likes = text(article, R.id.fabulou_num);
        // reading keeps an offline copy of the body
        File copy = new File(((IatApplication) article.getApplication()).getUserDataPath() + "/G1/articleHtml/art1.html");
        for (int i = 0; i < 20 && !copy.exists(); i++)
            Start.run(1);
        assertTrue(copy.exists());

        // A second tap on the favourite icon undoes the first, so the count goes up by one and
        // then back to the value read above.
        article.findViewById(R.id.favorite_img).performClick();
        Start.expect(String.valueOf(Integer.parseInt(favourites) + 1), () -> text(article, R.id.favorite_num));
        article.findViewById(R.id.favorite_img).performClick();
        Start.expect(favourites, () -> text(article, R.id.favorite_num));
        // a like counts once
        article.findViewById(R.id.fabulou_img).performClick();
        String liked = String.valueOf(Integer.parseInt(likes) + 1);
        Start.expect(liked, () -> text(article, R.id.fabulou_num));
        // The second like is refused with a toast, and the count stays one above its starting
        // value.
        article.findViewById(R.id.fabulou_img).performClick();
        Start.expect("你已经赞过", () -> ShadowToast.getTextOfLatestToast());
        assertEquals(liked, text(article, R.id.fabulou_num));

        // comments, and the replies under one
        ExpandableListView comments = (ExpandableListView) article.findViewById(R.id.comment_listview);
        ExpandableListAdapter adapter = comments.getExpandableListAdapter();
        assertEquals("评论列表(1)", text(article, R.id.comment_list));
        assertEquals("讲得很清楚，谢谢！", text(group(comments, 0), R.id.content));
        // The more button loads the replies under the first comment; the single comment and its
        // single reply come from the server's stored data.
        group(comments, 0).findViewById(R.id.more).performClick();
        Start.expect(1, () -> adapter.getChildrenCount(0));
        assertEquals("不客气", text(adapter.getChildView(0, 0, true, null, comments), R.id.content));
        // up-vote once; a second vote is refused
        group(comments, 0).findViewById(R.id.top).performClick();
        Start.expect("(2)", () -> text(group(comments, 0), R.id.top));
        group(comments, 0).findViewById(R.id.low).performClick();
        assertEquals("你已经顶过", ShadowToast.getTextOfLatestToast());

        // comment, reply, then delete the own comment
        comment(article, article.findViewById(R.id.comment), "写得好");
        assertEquals("评论列表(2)", text(article, R.id.comment_list));
        assertEquals("写得好", text(group(comments, 1), R.id.content));
        comment(article, group(comments, 0).findViewById(R.id.content), "同意");
        assertEquals(2, adapter.getChildrenCount(0));
        // Only the own comment at position 1 is deleted. The dialog's close button confirms the
        // deletion, and the heading drops back to a count of one.
        group(comments, 1).findViewById(R.id.del_accept).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Start.expect("评论列表(1)", () -> text(article, R.id.comment_list));
        assertEquals(1, adapter.getGroupCount());

        // share into 程序设计小组: its row in the group tab shows the link
        article.findViewById(R.id.quote).performClick();
        // QuoteActivity is built from the intent the quote button started. Row 1 of its team list
        // is the team the article is shared into, and send in the dialog posts it.
        QuoteActivity quote = Robolectric.buildActivity(QuoteActivity.class, shadowOf(article).getNextStartedActivity()).setup().get();
        Start.run(1);
        ((ListView) quote.findViewById(R.id.team_list)).performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Start.expect("引用成功！", () -> ShadowToast.getTextOfLatestToast());
        // GroupFragment.current is the group tab left open by the login. Its row 1 is checked
        // repeatedly until the last message shown ends with the link text.
        ListView teams = (ListView) GroupFragment.current.getView().findViewById(R.id.group_list);
        // the toast comes with the send's answer, the team row's last message over the socket
        Start.expect(true, () -> text(teams.getAdapter().getView(1, null, teams), R.id.group_msg_tv).endsWith("[文章链接] 导数的定义与几何意义"));
    }

    @Test
    public void deletesAnOwnArticleAndAnOfflineCopy() throws Exception {
        ArticleListActivity list = openList();
        ArticleActivity article = open(list, "导数的定义与几何意义");
        String copy = ((IatApplication) article.getApplication()).getUserDataPath() + "/G1/articleHtml/art1.html";
        // Waits at most five rounds for the offline copy, then finishes the article so the list is
        // in front again.
        for (int i = 0; i < 5 && !new File(copy).exists(); i++)
            Start.run(1);
        article.finish();

        // the offline copy is listed under 本地 and can be deleted, file and all
        list.findViewById(R.id.local_layout).performClick();
        assertTrue(titles(list).contains("导数的定义与几何意义|"));
        article = open(list, "导数的定义与几何意义");
        article.findViewById(R.id.quote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertTrue(article.isFinishing());
        assertFalse(new File(copy).exists());
        list.findViewById(R.id.local_layout).performClick();
        assertFalse(titles(list).contains("导数的定义与几何意义|"));

        // an own article can be deleted; others' offer no delete
        server.call("/_control/as?call=articleSave&studentNo=2023001&teamId=G1&type=ARTICLE&title=draft");
        list.findViewById(R.id.all_layout).performClick();
        waitForList(list);
        // An article by another author keeps its delete button GONE.
        assertEquals(View.GONE, open(list, "导数的定义与几何意义").findViewById(R.id.article_delete).getVisibility());
        article = open(list, "draft");
        article.findViewById(R.id.article_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Start.expect("文章删除成功！", () -> ShadowToast.getTextOfLatestToast());
        // The title leaves the list right after the toast and stays gone after the list reloads
        // from the server.
        assertFalse(titles(list).contains("draft|"));
        list.findViewById(R.id.all_layout).performClick();
        waitForList(list);
        assertFalse(titles(list).contains("draft|"));

        // replies that fail to load before any comment box was opened: a message, and the app goes on
        article = open(list, "导数的定义与几何意义");
        ExpandableListView comments = (ExpandableListView) article.findViewById(R.id.comment_listview);
        Start.until(() -> comments.getExpandableListAdapter().getGroupCount() > 0);
        // After the password is changed and /_control/expire is called, loading replies fails and
        // the toast is checked. The password is then set back because the same server serves the
        // other tests.
        server.call("/_control/password?studentNo=2023001&password=changed");
        server.call("/_control/expire");
        group(comments, 0).findViewById(R.id.more).performClick();
        Start.expect("评论失败，请稍后重试！", () -> ShadowToast.getTextOfLatestToast());
        server.call("/_control/password?studentNo=2023001&password=123456");
    }
}
