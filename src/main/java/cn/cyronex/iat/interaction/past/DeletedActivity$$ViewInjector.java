/*
 * Binds a DeletedActivity's back image, course name text and lesson list into its fields and sends
 * back-image clicks to onClick; reset nulls all three fields.
 */
package cn.cyronex.iat.interaction.past;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class DeletedActivity$$ViewInjector {
  /**
   * Each lookup is required, so inject fails with the quoted field description if the layout lacks
   * one of these ids, and each cast assumes the view's type matches its field.
   */
  public static void inject(ButterKnife.Finder finder, final DeletedActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onClick'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.subject_name, "field 'subjectName'");
    target.subjectName = (TextView) view;
    view = finder.findRequiredView(source, R.id.lesson_list, "field 'lessonList'");
    target.lessonList = (ListView) view;
  }

  public static void reset(DeletedActivity target) {
    target.imgBack = null;
    target.subjectName = null;
    target.lessonList = null;
  }
}
