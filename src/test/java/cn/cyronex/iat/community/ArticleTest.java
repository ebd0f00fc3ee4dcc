package cn.cyronex.iat.community;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.haibuzou.library.PullToRefreshListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Logs in as 张三 and goes group tab → 高等数学讨论组 → more → 文章. */
    private static ArticleListActivity openList() {
        Activity main = Start.login(server.address(), "2023001", "123456");
        main.findViewById(R.id.nav_group).performClick();
        Start.run(1);
        ((ListView) GroupFragment.current.getView().findViewById(R.id.group_list)).performItemClick(null, 0, 0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.more).performClick();
        popup().findViewById(R.id.article).performClick();
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        waitForList(list);
        return list;
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private static ListView listView(ArticleListActivity list) {
        return ((PullToRefreshListView) list.findViewById(R.id.article_listview)).getRefreshableView();
    }

    private static void waitForList(ArticleListActivity list) {
        for (int i = 0; i < 10 && list.findViewById(R.id.article_progressBar).getVisibility() == View.VISIBLE; i++)
            Start.run(1);
    }

    private static String titles(ArticleListActivity list) {
        StringBuilder s = new StringBuilder();
        for (Article a : ArticleListActivity.articles)
            s.append(a.getTitle()).append('|');
        return s.toString();
    }

    private static ArticleActivity open(ArticleListActivity list, String title) {
        ListView view = listView(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Article && ((Article) item).getTitle().equals(title)) {
                view.performItemClick(null, i, 0);
                ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
                Start.run(1);
                return article;
            }
        }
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
        for (int i = 1; i <= 21; i++)
            server.call("/_control/as?call=articleSave&studentNo=2023002&teamId=G1&type=ARTICLE&title="
                    + URLEncoder.encode("练习" + i, "UTF-8") + "&summary=x");
        ArticleListActivity list = openList();
        assertEquals(20, ArticleListActivity.articles.size());
        TextView more = (TextView) list.findViewById(R.id.question_loading_tv);
        assertEquals("点击加载更多", more.getText().toString());
        more.performClick();
        Start.run(2);
        assertEquals(23, ArticleListActivity.articles.size());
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
}
