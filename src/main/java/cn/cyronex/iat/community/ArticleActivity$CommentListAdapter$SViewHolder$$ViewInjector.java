/*
 * Binds the views of one reply row to an SViewHolder and clears them again. Lookups are confined
 * to source, the reply_son_item row passed to the holder's constructor, so the shared IDs time,
 * content, ding, cai, top and low match only inside that row.
 */
package cn.cyronex.iat.community;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ArticleActivity$CommentListAdapter$SViewHolder$$ViewInjector {
    /**
     * Called from the SViewHolder constructor; a row missing any ID fails here with that field's
     * name.
     */
    public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.ArticleActivity.CommentListAdapter.SViewHolder target, Object source) {
        target.nickname = (TextView) finder.findRequiredView(source, R.id.nickname, "field 'nickname'");
        target.time = (TextView) finder.findRequiredView(source, R.id.time, "field 'time'");
        target.content = (TextView) finder.findRequiredView(source, R.id.content, "field 'content'");
        target.delete = (ImageView) finder.findRequiredView(source, R.id.delete, "field 'delete'");
        target.ding = (ImageView) finder.findRequiredView(source, R.id.ding, "field 'ding'");
        target.cai = (ImageView) finder.findRequiredView(source, R.id.cai, "field 'cai'");
        target.top = (TextView) finder.findRequiredView(source, R.id.top, "field 'top'");
        target.low = (TextView) finder.findRequiredView(source, R.id.low, "field 'low'");
    }

    /**
     * Nulls the eight fields that inject set.
     */
    public static void reset(cn.cyronex.iat.community.ArticleActivity.CommentListAdapter.SViewHolder target) {
        target.nickname = null;
        target.time = null;
        target.content = null;
        target.delete = null;
        target.ding = null;
        target.cai = null;
        target.top = null;
        target.low = null;
    }
}
