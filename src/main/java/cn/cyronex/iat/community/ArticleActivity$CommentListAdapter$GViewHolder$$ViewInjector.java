/*
 * Binds the views of one top-level comment row to a GViewHolder and clears them again. Each lookup
 * runs within source, the row view passed to the holder's constructor. IDs such as time and
 * content, which the activity's layout also uses, therefore resolve inside this row only.
 */
package cn.cyronex.iat.community;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ArticleActivity$CommentListAdapter$GViewHolder$$ViewInjector {
    /**
     * Runs from the GViewHolder constructor for each newly inflated reply_parent_item row. A
     * missing ID fails with the field name given in the last argument.
     */
    public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.ArticleActivity.CommentListAdapter.GViewHolder target, Object source) {
        target.numNickname = (TextView) finder.findRequiredView(source, R.id.num_nickname, "field 'numNickname'");
        target.time = (TextView) finder.findRequiredView(source, R.id.time, "field 'time'");
        target.content = (TextView) finder.findRequiredView(source, R.id.content, "field 'content'");
        target.more = (TextView) finder.findRequiredView(source, R.id.more, "field 'more'");
        target.delAccept = (ImageView) finder.findRequiredView(source, R.id.del_accept, "field 'delAccept'");
        target.ding = (ImageView) finder.findRequiredView(source, R.id.ding, "field 'ding'");
        target.cai = (ImageView) finder.findRequiredView(source, R.id.cai, "field 'cai'");
        target.top = (TextView) finder.findRequiredView(source, R.id.top, "field 'top'");
        target.low = (TextView) finder.findRequiredView(source, R.id.low, "field 'low'");
    }

    /**
     * Nulls all nine holder fields that inject set.
     */
    public static void reset(cn.cyronex.iat.community.ArticleActivity.CommentListAdapter.GViewHolder target) {
        target.numNickname = null;
        target.time = null;
        target.content = null;
        target.more = null;
        target.delAccept = null;
        target.ding = null;
        target.cai = null;
        target.top = null;
        target.low = null;
    }
}
