/*
 * Binds the eight widgets of a nested reply row into an SViewHolder, and clears them. inject looks
 * up each id under the inflated child row and casts it to the field's type, and reset nulls the
 * same eight fields. Several ids are shared with the top-level row, but each lookup is scoped to
 * source, so each holder gets its own row's views.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class QuestionActivity$ReplyListAdapter$SViewHolder$$ViewInjector {
  /**
   * Every id is required, so the child row layout must also hold a delete ImageView, an id the
   * top-level holder does not look up.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.QuestionActivity.ReplyListAdapter.SViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nickname, "field 'nickname'");
    target.nickname = (TextView) view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = (TextView) view;
    view = finder.findRequiredView(source, R.id.delete, "field 'delete'");
    target.delete = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ding, "field 'ding'");
    target.ding = (ImageView) view;
    view = finder.findRequiredView(source, R.id.cai, "field 'cai'");
    target.cai = (ImageView) view;
    view = finder.findRequiredView(source, R.id.top, "field 'top'");
    target.top = (TextView) view;
    view = finder.findRequiredView(source, R.id.low, "field 'low'");
    target.low = (TextView) view;
  }

  public static void reset(cn.cyronex.iat.community.QuestionActivity.ReplyListAdapter.SViewHolder target) {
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
