/*
 * Binds NoticeActivity's five views by id into its fields, and reset sets them back to null.
 * findRequiredView fails when an id is missing from the source, and its message names the field.
 * inject must run after the layout is set, because it looks views up in that layout.
 */
package cn.cyronex.iat.community;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class NoticeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, NoticeActivity target, Object source) {
    target.noticeTitle = (TextView) finder.findRequiredView(source, R.id.notice_title, "field 'noticeTitle'");
    target.createrName = (TextView) finder.findRequiredView(source, R.id.creater_name, "field 'createrName'");
    target.noticeTime = (TextView) finder.findRequiredView(source, R.id.notice_time, "field 'noticeTime'");
    target.noticeData = (TextView) finder.findRequiredView(source, R.id.notice_data, "field 'noticeData'");
    target.imgBack = (ImageView) finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
  }

  public static void reset(NoticeActivity target) {
    target.noticeTitle = null;
    target.createrName = null;
    target.noticeTime = null;
    target.noticeData = null;
    target.imgBack = null;
  }
}
