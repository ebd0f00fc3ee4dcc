/*
 * Binds the question screen's fourteen widgets from the inflated layout into QuestionActivity's
 * fields, and clears them again. inject looks up each view by its resource id through
 * ButterKnife's Finder and casts it to the field's declared type. reset nulls the same fields.
 * inject has to run after the layout is set and before any of these fields is read.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;
import cn.cyronex.iat.community.view.MyExpandableListView;
import cn.cyronex.iat.community.view.MyWebView;

public class QuestionActivity$$ViewInjector {
  /**
   * Each lookup is required, so a layout that lacks one of these ids stops injection at that view,
   * and the quoted text names the field in the error. The casts assume the layout's view types
   * match: R.id.reply_listview must be a MyExpandableListView and R.id.question_wv a MyWebView, or
   * a ClassCastException follows.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.QuestionActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
    target.imgBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.quote, "field 'quote'");
    target.quote = (ImageView) view;
    view = finder.findRequiredView(source, R.id.question_title, "field 'questionTitle'");
    target.questionTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.creater_nickname, "field 'createrNickname'");
    target.createrNickname = (TextView) view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.close_state, "field 'closeState'");
    target.closeState = (TextView) view;
    view = finder.findRequiredView(source, R.id.question_wv, "field 'questionWv'");
    target.questionWv = (MyWebView) view;
    view = finder.findRequiredView(source, R.id.question_delete, "field 'questionDelete'");
    target.questionDelete = (ImageView) view;
    view = finder.findRequiredView(source, R.id.favorite_num, "field 'favoriteNum'");
    target.favoriteNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.reply_list, "field 'replyList'");
    target.replyList = (TextView) view;
    view = finder.findRequiredView(source, R.id.reply, "field 'reply'");
    target.reply = (TextView) view;
    view = finder.findRequiredView(source, R.id.reply_listview, "field 'replyListview'");
    target.replyListview = (MyExpandableListView) view;
    view = finder.findRequiredView(source, R.id.labels, "field 'labels'");
    target.labels = (TextView) view;
    view = finder.findRequiredView(source, R.id.favorite_img, "field 'favoriteImg'");
    target.favoriteImg = (ImageView) view;
  }

  /**
   * Nulls exactly the fields that inject fills, so the activity no longer holds any view
   * references and every one of these fields reads as null afterwards.
   */
  public static void reset(cn.cyronex.iat.community.QuestionActivity target) {
    target.imgBack = null;
    target.quote = null;
    target.questionTitle = null;
    target.createrNickname = null;
    target.time = null;
    target.closeState = null;
    target.questionWv = null;
    target.questionDelete = null;
    target.favoriteNum = null;
    target.replyList = null;
    target.reply = null;
    target.replyListview = null;
    target.labels = null;
    target.favoriteImg = null;
  }
}
