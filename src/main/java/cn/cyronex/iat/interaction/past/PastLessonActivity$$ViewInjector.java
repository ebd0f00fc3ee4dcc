/*
 * Wires the four view fields of PastLessonActivity to the views found by resource id in a source
 * object, and sets them back to null in reset; inject has to run before the activity touches those
 * fields.
 */
package cn.cyronex.iat.interaction.past;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class PastLessonActivity$$ViewInjector {
  /**
   * Every lookup is required, so a layout that lacks any of the four ids fails here instead of
   * leaving a field null.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.interaction.past.PastLessonActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
    target.imgBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.subject_name, "field 'subjectName'");
    target.subjectName = (TextView) view;
    view = finder.findRequiredView(source, R.id.lesson_act_list, "field 'lessonActList'");
    target.lessonActList = (ListView) view;
    view = finder.findRequiredView(source, R.id.lesson_header2, "field 'lessonHeader2'");
    target.lessonHeader2 = (LinearLayout) view;
  }

  public static void reset(cn.cyronex.iat.interaction.past.PastLessonActivity target) {
    target.imgBack = null;
    target.subjectName = null;
    target.lessonActList = null;
    target.lessonHeader2 = null;
  }
}
