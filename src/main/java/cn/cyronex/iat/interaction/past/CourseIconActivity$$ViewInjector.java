/*
 * Binds the back image of a CourseIconActivity into its imgBack field and sends its clicks to
 * onViewClicked; reset nulls the field again.
 */
package cn.cyronex.iat.interaction.past;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class CourseIconActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CourseIconActivity target, Object source) {
    View view;
    // The lookup is required, so inject fails if the layout lacks img_back.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onViewClicked(v);
        }
      });
  }

  public static void reset(CourseIconActivity target) {
    target.imgBack = null;
  }
}
