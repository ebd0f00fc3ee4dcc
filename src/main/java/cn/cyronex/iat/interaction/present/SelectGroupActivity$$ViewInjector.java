/*
 * Binds the select-group screen's views to the activity's fields by id and wires the back image's
 * click to the activity's onViewClicked. reset clears the same three fields.
 */
package cn.cyronex.iat.interaction.present;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class SelectGroupActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelectGroupActivity target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is missing, and the quoted
    // text names the field and method for that failure.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          target.onViewClicked(clicked);
        }
      });
    target.groupList = (ListView) finder.findRequiredView(source, R.id.group_list, "field 'groupList'");
    target.lessonLayout = (LinearLayout) finder.findRequiredView(source, R.id.lesson_layout, "field 'lessonLayout'");
  }

  public static void reset(SelectGroupActivity target) {
    target.imgBack = null;
    target.groupList = null;
    target.lessonLayout = null;
  }
}
