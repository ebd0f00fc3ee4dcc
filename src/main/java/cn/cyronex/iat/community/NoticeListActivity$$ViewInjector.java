/*
 * Generated ButterKnife binding that wires NoticeListActivity's views. inject looks up the
 * required views in the source, stores them in the activity's fields and routes back-button clicks
 * to onViewClicked; reset clears those fields again.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class NoticeListActivity$$ViewInjector {
  /**
   * Each findRequiredView call fails with the given description if the id is absent, so a layout
   * lacking either id cannot be bound.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.NoticeListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    target.noticeListview = (ListView) finder.findRequiredView(source, R.id.notice_listview, "field 'noticeListview'");
  }

  /**
   * Drops the activity's references to both views.
   */
  public static void reset(cn.cyronex.iat.community.NoticeListActivity target) {
    target.imgBack = null;
    target.noticeListview = null;
  }
}
