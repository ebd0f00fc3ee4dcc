/*
 * Binds the about screen's views into an AboutActivity: inject finds the back image and the
 * version text in the given source, stores them in the activity's fields and sends back-image
 * clicks to the activity's onClick, while reset clears both fields.
 */
package cn.cyronex.iat.own;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class AboutActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.own.AboutActivity target, Object source) {
    View view;
    // The description string names the field and method bound to this id, so a missing view can be
    // reported against them.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onClick'");
    target.backImage = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.textView2, "field 'textView2'");
    target.versionText = (TextView) view;
  }

  public static void reset(cn.cyronex.iat.own.AboutActivity target) {
    target.backImage = null;
    target.versionText = null;
  }
}
