/*
 * Binds the views of a PersentLessonActivity layout to fields on the activity, and later clears
 * them. inject looks up each view by resource id in source through the ButterKnife finder, casts
 * it to the field's type and stores it on target. reset sets the same fourteen fields to null.
 * inject must therefore run before any of these fields are used.
 */
package cn.cyronex.iat.interaction.present;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;
import cn.cyronex.sdk.ClearEditText;

public class PersentLessonActivity$$ViewInjector {
  /**
   * source is whatever the finder searches, such as the activity or a root view. findRequiredView
   * throws, naming the given description, when an id is missing. A layout without one of these ids
   * stops injection at that view and leaves the later fields unset.
   */
  public static void inject(ButterKnife.Finder finder, final PersentLessonActivity target, Object source) {
    target.backText = (TextView) finder.findRequiredView(source, R.id.text_back, "field 'textBack'");
    target.subjectName = (TextView) finder.findRequiredView(source, R.id.subject_name, "field 'subjectName'");
    target.lessonActList = (ListView) finder.findRequiredView(source, R.id.lesson_act_list, "field 'lessonActList'");
    target.lessonSwitch = (ImageButton) finder.findRequiredView(source, R.id.lesson_switch, "field 'lessonSwitch'");
    target.lessonQuestion = (ClearEditText) finder.findRequiredView(source, R.id.lesson_question, "field 'lessonQuestion'");
    target.lessonHandup = (Button) finder.findRequiredView(source, R.id.lesson_handup, "field 'lessonHandup'");
    target.groupId = (TextView) finder.findRequiredView(source, R.id.group_id, "field 'groupId'");
    target.lessonBottom = (RelativeLayout) finder.findRequiredView(source, R.id.lesson_bottom, "field 'lessonBottom'");
    target.lessonLayout = (RelativeLayout) finder.findRequiredView(source, R.id.lesson_layout, "field 'lessonLayout'");
    target.videoView = (ImageView) finder.findRequiredView(source, R.id.video, "field 'video'");
    target.screenOpt = (ImageView) finder.findRequiredView(source, R.id.screen_opt, "field 'screenOpt'");
    // Assigned without a cast, so the declared type of toupingRed must accept any View.
    target.toupingRed = finder.findRequiredView(source, R.id.touping_red, "field 'toupingRed'");
    target.heartLayout = (HeartLayout) finder.findRequiredView(source, R.id.heart_layout, "field 'heartLayout'");
    target.heartButton = (ImageView) finder.findRequiredView(source, R.id.heart_btn, "field 'heartBtn'");
  }

  /**
   * Leaves the views themselves untouched and only drops the activity's references, so any of
   * these fields read after this call is null.
   */
  public static void reset(PersentLessonActivity target) {
    target.backText = null;
    target.subjectName = null;
    target.lessonActList = null;
    target.lessonSwitch = null;
    target.lessonQuestion = null;
    target.lessonHandup = null;
    target.groupId = null;
    target.lessonBottom = null;
    target.lessonLayout = null;
    target.videoView = null;
    target.screenOpt = null;
    target.toupingRed = null;
    target.heartLayout = null;
    target.heartButton = null;
  }
}
