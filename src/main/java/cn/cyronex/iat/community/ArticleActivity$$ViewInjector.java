/*
 * Binds the nineteen views that ArticleActivity marks with @InjectView to its fields, and can
 * clear them again. inject looks up each view by resource ID through the ButterKnife Finder
 * against source and casts it to the field's type. reset sets the same fields back to null.
 * ButterKnife.inject(this) in ArticleActivity.onCreate reaches this class, so the activity's
 * layout must already be set by then.
 */
package cn.cyronex.iat.community;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;
import cn.cyronex.iat.community.view.MyExpandableListView;
import cn.cyronex.iat.community.view.MyWebView;

/**
 * ButterKnife finds this class for ArticleActivity by its name: the target class name followed by
 * "$$ViewInjector".
 */
public class ArticleActivity$$ViewInjector {
    /**
     * When an ID is absent from source, findRequiredView raises an error naming the field given in
     * its last argument. A layout without one of these IDs therefore fails here instead of leaving
     * a null field. Each cast must match the view class the layout declares for that ID.
     */
    public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.ArticleActivity target, Object source) {
        target.imgBack = (ImageView) finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
        target.quote = (ImageView) finder.findRequiredView(source, R.id.quote, "field 'quote'");
        target.articleTitle = (TextView) finder.findRequiredView(source, R.id.article_title, "field 'articleTitle'");
        target.createrNickname = (TextView) finder.findRequiredView(source, R.id.creater_nickname, "field 'createrNickname'");
        target.time = (TextView) finder.findRequiredView(source, R.id.time, "field 'time'");
        target.state = (TextView) finder.findRequiredView(source, R.id.state, "field 'state'");
        target.articleAbstract = (TextView) finder.findRequiredView(source, R.id.article_abstract1, "field 'articleAbstract'");
        target.articleWv = (MyWebView) finder.findRequiredView(source, R.id.article_wv, "field 'articleWv'");
        target.articleDelete = (ImageView) finder.findRequiredView(source, R.id.article_delete, "field 'articleDelete'");
        target.favoriteNum = (TextView) finder.findRequiredView(source, R.id.favorite_num, "field 'favoriteNum'");
        target.commentList = (TextView) finder.findRequiredView(source, R.id.comment_list, "field 'commentList'");
        target.comment = (TextView) finder.findRequiredView(source, R.id.comment, "field 'comment'");
        target.commentListview = (MyExpandableListView) finder.findRequiredView(source, R.id.comment_listview, "field 'commentListview'");
        target.labels = (TextView) finder.findRequiredView(source, R.id.labels, "field 'labels'");
        target.fabulouNum = (TextView) finder.findRequiredView(source, R.id.fabulou_num, "field 'fabulouNum'");
        // linet and lineb are declared as plain View, so their lookups need no cast.
        target.linet = finder.findRequiredView(source, R.id.linet, "field 'linet'");
        target.lineb = finder.findRequiredView(source, R.id.lineb, "field 'lineb'");
        target.favoriteImg = (ImageView) finder.findRequiredView(source, R.id.favorite_img, "field 'favoriteImg'");
        target.fabulouImg = (ImageView) finder.findRequiredView(source, R.id.fabulou_img, "field 'fabulouImg'");
    }

    /**
     * Nulls every field that inject set, which drops the target's references to the views of its
     * layout.
     */
    public static void reset(cn.cyronex.iat.community.ArticleActivity target) {
        target.imgBack = null;
        target.quote = null;
        target.articleTitle = null;
        target.createrNickname = null;
        target.time = null;
        target.state = null;
        target.articleAbstract = null;
        target.articleWv = null;
        target.articleDelete = null;
        target.favoriteNum = null;
        target.commentList = null;
        target.comment = null;
        target.commentListview = null;
        target.labels = null;
        target.fabulouNum = null;
        target.linet = null;
        target.lineb = null;
        target.favoriteImg = null;
        target.fabulouImg = null;
    }
}
