/*
 * Binds the ten widgets of a top-level reply row into a GViewHolder, and clears them. inject finds
 * each view by id under source, which is the row view passed to the holder's constructor, and
 * casts it to the field's type. reset nulls the same ten fields. getGroupView sets text, images
 * and listeners on these fields after the holder is built.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class QuestionActivity$ReplyListAdapter$GViewHolder$$ViewInjector {
  /**
   * The row layout must contain all ten ids. The ding and cai ids are cast to ImageView while top
   * and low are cast to TextView, so changing those view types in the layout breaks the cast.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.QuestionActivity.ReplyListAdapter.GViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.num_nickname, "field 'numNickname'");
    target.numNickname = (TextView) view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = (TextView) view;
    view = finder.findRequiredView(source, R.id.caina, "field 'caina'");
    target.caina = (TextView) view;
    view = finder.findRequiredView(source, R.id.more, "field 'more'");
    target.more = (TextView) view;
    view = finder.findRequiredView(source, R.id.del_accept, "field 'delAccept'");
    target.delAccept = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ding, "field 'ding'");
    target.ding = (ImageView) view;
    view = finder.findRequiredView(source, R.id.cai, "field 'cai'");
    target.cai = (ImageView) view;
    view = finder.findRequiredView(source, R.id.top, "field 'top'");
    target.top = (TextView) view;
    view = finder.findRequiredView(source, R.id.low, "field 'low'");
    target.low = (TextView) view;
  }

  public static void reset(cn.cyronex.iat.community.QuestionActivity.ReplyListAdapter.GViewHolder target) {
    target.numNickname = null;
    target.time = null;
    target.content = null;
    target.caina = null;
    target.more = null;
    target.delAccept = null;
    target.ding = null;
    target.cai = null;
    target.top = null;
    target.low = null;
  }
}
