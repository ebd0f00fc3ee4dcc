/*
 * Binds the views of a TestActivity with ButterKnife: inject looks up six views by id in source,
 * stores each in its matching field of target, and routes clicks on the back image, the favorite3
 * image and the submit text to target.onClick, while the tab layout, pager and time text are bound
 * without listeners. reset sets the same six fields back to null, so target holds no view
 * references after it runs.
 */
package cn.cyronex.iat.interaction.common;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class TestActivity$$ViewInjector {
  /**
   * The third argument to each findRequiredView names the field and method it feeds, and appears
   * in the error raised when the layout lacks that id.
   */
  public static void inject(ButterKnife.Finder finder, final TestActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onClick'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.favorite3, "field 'favorite3' and method 'onClick'");
    target.favorite3 = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.submit, "field 'submit' and method 'onClick'");
    target.submit = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.testtl, "field 'testtl'");
    target.testtl = (TabLayout) view;
    view = finder.findRequiredView(source, R.id.testvp, "field 'testvp'");
    target.testvp = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.time, "field 'timeText'");
    target.timeText = (TextView) view;
  }

  public static void reset(TestActivity target) {
    target.imgBack = null;
    target.favorite3 = null;
    target.submit = null;
    target.testtl = null;
    target.testvp = null;
    target.timeText = null;
  }
}
