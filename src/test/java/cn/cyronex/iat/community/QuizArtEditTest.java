/*
 * Tests the editor that writes an article into team G1. openEditor walks to the article list,
 * keeps its controller in the static listController and opens the editor from the list's add
 * button. The first test picks labels from the tree, fills the title, abstract and body, inserts a
 * gallery picture, submits, and then resumes the same list to open the new article and read its
 * stored HTML. The second test submits after each field is filled and checks the order of the
 * editor's checks through the toast that submit returns. chips, pick and repeat read the label
 * chips, tap tree rows by packed position and build long inputs.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.community.bean.Article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizArtEditTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Set by every openEditor call; kept so the first test can pause and resume the very list the
     * editor came from.
     */
    private static ActivityController<ArticleListActivity> listController;

    /** Logs in as 张三, opens 高等数学讨论组 → more → 文章 → write. */
    private static QuizArtEditActivity openEditor() {
        listController = CommunityScreens.openFromChat(Start.login(server.address(), "2023001", "123456"),
                R.id.article, ArticleListActivity.class).setup();
        Start.run(1);
        ArticleListActivity list = listController.get();
        list.findViewById(R.id.add_article).performClick();
        QuizArtEditActivity edit = Robolectric.buildActivity(QuizArtEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Start.run(1);
        return edit;
    }

    /**
     * Joins the chips' texts in layout order, each followed by "|", e.g. "导数定义|第二章 积分|".
     */
    private static String chips(QuizArtEditActivity edit) {
        LinearLayout labels = (LinearLayout) edit.findViewById(R.id.label_sv);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < labels.getChildCount(); i++)
            s.append(((TextView) labels.getChildAt(i).findViewById(R.id.label_item_tv)).getText()).append('|');
        return s.toString();
    }

    /**
     * A packed position names a group or child. getFlatListPosition turns it into the visible row,
     * which depends on which groups are expanded.
     */
    private static void pick(ExpandableListView tree, long packed) {
        tree.performItemClick(null, tree.getFlatListPosition(packed), 0);
    }

    /**
     * Returns the latest toast, which may be an older one if this click showed none.
     */
    private static String submit(QuizArtEditActivity edit) {
        edit.findViewById(R.id.submit).performClick();
        Start.run(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append(s);
        return b.toString();
    }

    @Test
    public void composesAnArticleWithLabelsTextAndAPictureAndTheListShowsIt() throws Exception {
        QuizArtEditActivity edit = openEditor();
        assertEquals("新建文章", ((TextView) edit.findViewById(R.id.add_type)).getText().toString());

        // the label tree from syncLabels; a group lower down is picked right after one above is expanded
        edit.findViewById(R.id.add_label).performClick();
        ExpandableListView tree = (ExpandableListView) CommunityScreens.popup().findViewById(R.id.label_listview);
        // The label tree holds three top-level groups.
        assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
        tree.expandGroup(1);
        // With group 1 expanded, group 2's flat row comes after group 1's children. pick accounts
        // for this through the packed position.
        pick(tree, ExpandableListView.getPackedPositionForGroup(2));
        assertEquals("第二章 积分|", chips(edit));
        pick(tree, ExpandableListView.getPackedPositionForChild(1, 0));
        // The child label is listed before the group picked earlier.
        assertEquals("导数定义|第二章 积分|", chips(edit));
        pick(tree, ExpandableListView.getPackedPositionForChild(1, 0));
        // Picking the same label twice is refused, and the chips stay as they were.
        assertEquals("已选择该标签", ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.question_title)).setText("极限的四则运算");
        ((EditText) edit.findViewById(R.id.article_abstract)).setText("和差积商的极限");
        // The body is the rich editor's text component; focus and a caret at the end decide where
        // the picture goes.
        EditText body = (EditText) edit.richEditor.findViewById(R.id.id_item_text_component);
        body.requestFocus();
        body.setText("先看和的极限。");
        body.setSelection(body.length());
        // A real 40×30 JPEG in the cache directory, handed back below as the gallery's pick.
        File picked = new File(edit.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        edit.findViewById(R.id.add_pic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        // The gallery was started for a result; receiveResult delivers the file's URI to the
        // editor.
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(3, edit.richEditor.getmDatas().size());

        edit.findViewById(R.id.submit).performClick();
        // Polls at most 10 turns until the editor finishes after the upload.
        for (int i = 0; i < 10 && !edit.isFinishing(); i++)
            Start.run(1);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // back in the list the new article is there, and its body holds the text and the picture
        listController.pause().resume();
        Start.run(2);
        ArticleListActivity list = listController.get();
        ListView view = ((com.haibuzou.library.PullToRefreshListView) list.findViewById(R.id.article_listview)).getRefreshableView();
        int at = -1;
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (view.getAdapter().getItem(i) instanceof Article && ((Article) view.getAdapter().getItem(i)).getTitle().equals("极限的四则运算"))
                at = i;
        // at stays -1 if no row carries the new title.
        assertTrue(at >= 0);
        view.performItemClick(null, at, 0);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Labels appear in brackets, in the order the chips showed them.
        assertEquals("标签:[第二章 积分] [导数定义] ", ((TextView) article.findViewById(R.id.labels)).getText().toString());
        // The article's HTML is stored under the user's data path, in G1/articleHtml, named by the
        // article's data. The loop polls at most 20 turns until the file has content.
        File copy = new File(((IatApplication) article.getApplication()).getUserDataPath() + "/G1/articleHtml/" + Article.current.getData() + ".html");
        for (int i = 0; i < 20 && copy.length() == 0; i++)
            Start.run(1);
        String html = new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8");
        assertTrue(html.contains("先看和的极限。"));
        // The picked JPEG is embedded in the HTML as a base64 PNG data URI.
        assertTrue(html.contains("<img src='data:image/png;base64,"));
    }

    @Test
    public void checksTitleLabelsAbstractAndBodyBeforePublishing() {
        QuizArtEditActivity edit = openEditor();
        // Checks run in this order: empty title, title over 50, no label, empty abstract, abstract
        // over 300, empty body. Each submit reports only the first failure.
        assertEquals("标题不能为空", submit(edit));
        ((EditText) edit.findViewById(R.id.question_title)).setText(repeat("长", 51));
        // 51 characters fail; the 50 set next pass on to the label check.
        assertEquals("标题不能超过50字", submit(edit));
        ((EditText) edit.findViewById(R.id.question_title)).setText(repeat("长", 50));
        assertEquals("请选择所属知识点", submit(edit));
        edit.findViewById(R.id.add_label).performClick();
        pick((ExpandableListView) CommunityScreens.popup().findViewById(R.id.label_listview), ExpandableListView.getPackedPositionForGroup(0));
        assertEquals("摘要不能为空", submit(edit));
        ((EditText) edit.findViewById(R.id.article_abstract)).setText(repeat("摘", 301));
        assertEquals("摘要不能超过300字", submit(edit));
        ((EditText) edit.findViewById(R.id.article_abstract)).setText(repeat("摘", 300));
        assertEquals("内容不能为空", submit(edit));
        // Rejected submits leave the button enabled.
        assertTrue(edit.findViewById(R.id.submit).isEnabled());
    }
}
